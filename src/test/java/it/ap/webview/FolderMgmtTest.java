/*
 * Drives the conf parser directly: each case writes a conf into webview/f, parses it with a logger
 * that collects its messages, and checks the resulting fields and warnings.
 */
package it.ap.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FolderMgmtTest {
	/**
	 * Messages from the parser in arrival order; logged searches them by substring.
	 */
	private final List<String> log = new ArrayList<String>();
	private final ILogFacility logger = new ILogFacility() {
		@Override
		public void log(final String message) {
			log.add(message);
		}
	};

	@Before
	public void setUp() throws Exception {
		Pages.clear();
	}

	/**
	 * Rewrites the same folder f on each call, so only the latest conf text is parsed.
	 */
	private FolderMgmt.Config config(final String conf) throws Exception {
		return FolderMgmt.getConfig(Pages.folder("f", conf), logger);
	}

	private boolean logged(final String part) {
		for (String line: log) {
			if (line.contains(part)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void valuesKeepTheirCaseWithKeysInAnyCase() throws Exception {
		// Keys match in any case and the spaces around the equals sign are dropped, but values
		// keep their own case.
		final FolderMgmt.Config cfg = config("URL = http://localhost:8080/App.html\nTiTle=Alpha App\nSOCK=1\n");
		assertEquals("http://localhost:8080/App.html", cfg.url);
		assertEquals("Alpha App", cfg.title);
		assertTrue(cfg.socketIf);
	}

	@Test
	public void keysAndLines() throws Exception {
		// bzoom is not read as zoom, a value must be exactly 1, # and blank lines are skipped
		FolderMgmt.Config cfg = config("# url=http://localhost/no.html\n\nbzoom=1\naudio=true\nhttp://localhost/Bare.html\n");
		assertFalse(cfg.zoom);
		assertTrue(cfg.builtinZoom);
		assertFalse(cfg.audioIf);
		assertEquals("http://localhost/Bare.html", cfg.url);
		// the first key that matches takes the line
		cfg = config("url=title=X\n");
		assertEquals("title=X", cfg.url);
		assertNull(cfg.title);
	}

	@Test
	public void badNumbersAndOrientation() throws Exception {
		// An unparsable number falls back to 0 and logs a warning naming the key; orientation
		// accepts p or l in either case.
		FolderMgmt.Config cfg = config("url=u\nfs=x\nkeepscreenon=on\norientation=P\n");
		assertEquals(0, cfg.fullscreen);
		assertEquals(0, cfg.keepScreenOn);
		assertTrue(logged("invalid fs value"));
		assertTrue(logged("invalid keepscreenon value"));
		assertEquals(Integer.valueOf(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT), cfg.orientation);
		assertEquals(Integer.valueOf(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE), config("url=u\norientation=l\n").orientation);
		// Any other orientation letter leaves the field null and logs a warning.
		assertNull(config("url=u\norientation=x\n").orientation);
		assertTrue(logged("invalid orientation value"));
	}

	@Test
	public void withoutUrlTheIndexFileOrNothing() throws Exception {
		// A conf with no url and no index file gives no config at all.
		assertNull(config("title=T\n"));
		// Adding home.htm to the folder makes its file URI the URL.
		final File f = Pages.write(Pages.folder("f", "title=T\n"), "home.htm", "");
		assertEquals(new File(f, "home.htm").toURI().toASCIIString(), FolderMgmt.getConfig(f, logger).url);
	}
}
