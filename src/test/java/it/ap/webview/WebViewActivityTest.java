/*
 * Covers the web view screen itself: how conf flags shape the window and views, the debug bar's
 * loading dialog, tabs, console and reload, what opens when no folder is given, and how Back
 * leaves. Most cases open the screen through Pages.open, which also finishes the page; debugBar
 * builds the activity directly so that the state before the page finishes can be seen.
 */
package it.ap.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.velbetec.webview.viral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

	@Before
	public void setUp() throws Exception {
		Pages.clear();
	}

	/**
	 * Returns View.VISIBLE, INVISIBLE or GONE for the view found by id; an id missing from the
	 * layout would throw a NullPointerException here.
	 */
	private static int visibility(final WebViewActivity web, final int id) {
		return web.findViewById(id).getVisibility();
	}

	@Test
	public void confFlagsAreApplied() throws Exception {
		// With this conf the window is fullscreen without a title, the debug bar and console are
		// hidden, and the folder's index.html becomes the URL since the conf gives none.
		final File f = Pages.write(Pages.folder("full", "fs=2\nkeepscreenon=1\norientation=l\nandroid=1\n"), "index.html", "");
		final WebViewActivity web = Pages.open(f);

		final int flags = web.getWindow().getAttributes().flags;
		assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
		assertTrue(web.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, web.getRequestedOrientation());
		assertEquals(View.GONE, visibility(web, R.id.buttons));
		assertEquals(View.GONE, visibility(web, R.id.console_container));
		assertEquals(new File(f, "index.html").toURI().toASCIIString(), shadowOf(web.getWebView()).getLastLoadedUrl());
		assertNotNull(shadowOf(web.getWebView()).getJavascriptInterface("Android"));
		// a page from a file reads no other files and no other origins
		assertFalse(web.getWebView().getSettings().getAllowFileAccessFromFileURLs());
		assertFalse(web.getWebView().getSettings().getAllowUniversalAccessFromFileURLs());
	}

	@Test
	public void debugBar() throws Exception {
		final File f = Pages.folder("page", "url=http://localhost:8080/page.html\nsock=1\n");
		final Intent intent = new Intent().putExtra(WebViewActivity.FOLDER_PARAM, f.getAbsolutePath());
		// Built without Pages.open, so onPageFinished has not run yet and the loading state can
		// still be checked.
		final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		final WebView webview = web.getWebView();

		// the loading dialog stays until the page finishes
		final Dialog loading = ShadowDialog.getLatestDialog();
		assertTrue(loading.isShowing());
		assertFalse(webview.isEnabled());
		// Finishing the page dismisses the dialog, enables the WebView and shows the debug bar.
		shadowOf(webview).getWebViewClient().onPageFinished(webview, "http://localhost:8080/page.html");
		assertFalse(loading.isShowing());
		assertTrue(webview.isEnabled());
		assertEquals(View.VISIBLE, visibility(web, R.id.buttons));

		// the toggles show one view at a time
		web.findViewById(R.id.btn_console).performClick();
		assertEquals(View.VISIBLE, visibility(web, R.id.console_container));
		assertEquals(View.GONE, visibility(web, R.id.webview));
		assertEquals(View.GONE, visibility(web, R.id.help_scroll));
		web.findViewById(R.id.btn_help).performClick();
		assertEquals(View.GONE, visibility(web, R.id.console_container));
		assertEquals(View.VISIBLE, visibility(web, R.id.help_scroll));
		// The help text documents the conf format and the script objects' methods.
		final String help = ((TextView) web.findViewById(R.id.help)).getText().toString();
		assertTrue(help.contains("URL file format specs"));
		assertTrue(help.contains("orientation=[l|p]"));
		assertTrue(help.contains("boolean registerListener(String sensor, String callback)"));
		web.findViewById(R.id.btn_webview).performClick();
		assertEquals(View.VISIBLE, visibility(web, R.id.webview));
		assertEquals(View.GONE, visibility(web, R.id.help_scroll));

		// console lines in alternating colours, then Clear
		shadowOf(webview).getWebViewClient().onLoadResource(webview, "http://localhost:8080/a.js");
		shadowOf(webview).getWebChromeClient().onConsoleMessage("hello", 3, "a.js");
		assertEquals(Arrays.asList("Loading URL: http://localhost:8080/a.js", "hello\na.js:3"), Pages.console(web));
		final LinearLayout console = (LinearLayout) web.findViewById(R.id.console);
		// Line backgrounds alternate between white and light grey, starting with white.
		assertEquals(Color.WHITE, ((ColorDrawable) console.getChildAt(0).getBackground()).getColor());
		assertEquals(0xFFC0C0C0, ((ColorDrawable) console.getChildAt(1).getBackground()).getColor());
		web.findViewById(R.id.btn_clear_console).performClick();
		assertTrue(Pages.console(web).isEmpty());

		// Reload drops the script objects and loads the page again
		final Object socket = shadowOf(webview).getJavascriptInterface("Socket");
		web.findViewById(R.id.btn_reload).performClick();
		// Reload shows the loading dialog again.
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		assertEquals("http://localhost:8080/page.html", shadowOf(webview).getLastLoadedUrl());
		assertNotSame(socket, shadowOf(webview).getJavascriptInterface("Socket"));

		// A load error is reported as a toast of the form "Connection Error (code): description",
		// here with code -2.
		shadowOf(webview).getWebViewClient().onReceivedError(webview, -2, "no route", "http://localhost:8080/page.html");
		assertEquals("Connection Error (-2): no route", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void noFolderTakesActiveFolderOrLoadsNothing() throws Exception {
		// no content folder: the launcher opens the screen with no folder
		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// With the webview folder emptied by setUp, MainActivity starts the screen at once and
		// without the folder extra.
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertFalse(intent.hasExtra(WebViewActivity.FOLDER_PARAM));
		WebViewActivity web = Pages.open(intent);
		// No folder means no URL is loaded, yet the debug bar and help still work.
		assertNull(shadowOf(web.getWebView()).getLastLoadedUrl());
		assertEquals(View.VISIBLE, visibility(web, R.id.buttons));
		web.findViewById(R.id.btn_help).performClick();
		assertEquals(View.VISIBLE, visibility(web, R.id.help_scroll));
		assertTrue(((TextView) web.findViewById(R.id.help)).getText().toString().contains("URL file format specs"));

		// the webview folder holding "active" is taken
		final File app = new File(Pages.root(), FolderMgmt.APP_FOLDER);
		// An "active" marker file makes the webview folder itself the content folder when the
		// intent names none.
		Pages.write(app, "active", "");
		Pages.write(app, "index.html", "");
		web = Pages.open(new Intent());
		assertEquals(new File(app, "index.html").toURI().toASCIIString(), shadowOf(web.getWebView()).getLastLoadedUrl());
	}

	@Test
	public void backLeavesTheScreen() throws Exception {
		final WebViewActivity web = Pages.open(Pages.folder("back", "url=http://localhost/\nandroid=1\n"));
		// With no page callback set for keys, Back finishes the activity.
		web.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(web.isFinishing());
	}
}
