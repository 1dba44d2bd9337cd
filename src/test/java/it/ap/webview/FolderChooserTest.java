/*
 * Checks the launcher's folder chooser end to end: content folders written under the scanned
 * storage root become buttons, and a tap starts the web view screen on that folder with the conf's
 * URL and script objects applied.
 */
package it.ap.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import it.velbetec.webview.viral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FolderChooserTest {

	@Before
	public void setUp() throws Exception {
		// Each test starts from an empty webview folder, so folders left by an earlier test add no
		// buttons.
		Pages.clear();
	}

	@Test
	public void buttonPerFolderOpensItsPage() throws Exception {
		final File alpha = Pages.folder("alpha", "title=Alpha App\nurl=http://localhost:8080/App.html\nsock=1\n");
		// Beta has no conf file, only an index page, and sits beside alpha under the same webview
		// folder.
		final File beta = Pages.write(new File(alpha.getParentFile(), "beta"), "index.html", "<html></html>");

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final LinearLayout panel = (LinearLayout) main.findViewById(R.id.btnPanel);
		assertEquals(2, panel.getChildCount());
		final Button first = (Button) panel.getChildAt(0);
		final Button second = (Button) panel.getChildAt(1);
		// The panel's order is not relied on; the two buttons are told apart by the conf title.
		final Button alphaBtn = "Alpha App".equals(first.getText().toString()) ? first : second;
		final Button betaBtn = alphaBtn == first ? second : first;
		assertEquals("Alpha App", alphaBtn.getText().toString());
		// A folder without a title in a conf is labelled with its absolute path.
		assertEquals(beta.getAbsolutePath(), betaBtn.getText().toString());

		alphaBtn.performClick();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(alpha.getAbsolutePath(), intent.getStringExtra(WebViewActivity.FOLDER_PARAM));

		final WebViewActivity web = Pages.open(intent);
		final WebView webview = web.getWebView();
		assertEquals("http://localhost:8080/App.html", shadowOf(webview).getLastLoadedUrl());
		// sock=1 in alpha's conf exposes Socket, while Android, not switched on, stays absent.
		assertNotNull(shadowOf(webview).getJavascriptInterface("Socket"));
		assertNull(shadowOf(webview).getJavascriptInterface("Android"));
	}
}
