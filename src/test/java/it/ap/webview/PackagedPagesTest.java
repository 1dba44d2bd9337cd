package it.ap.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class PackagedPagesTest {

	/**
	 * Reads the whole stream as one token, since \A matches only at the input's start; an empty
	 * stream yields no token, so the empty string is returned.
	 */
	private static String read(final InputStream in) {
		final Scanner s = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return s.hasNext() ? s.next() : "";
	}

	@Test
	public void assetConfOpensPackagedPages() throws Exception {
		// The test's assets come in an apk of their own (see pom.xml), added as the app's assets
		final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
		// addAssetPath is called by reflection; the apk path comes from the test.assets.apk system
		// property.
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, System.getProperty("test.assets.apk"));

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(FolderMgmt.ASSETS_FAKE, intent.getStringExtra(WebViewActivity.FOLDER_PARAM));

		final WebViewActivity web = Pages.open(intent);
		final WebView webview = web.getWebView();
		assertEquals("file:///assets/Index.html", shadowOf(webview).getLastLoadedUrl());
		assertNotNull(shadowOf(webview).getJavascriptInterface("Android"));

		final WebViewClient client = shadowOf(webview).getWebViewClient();
		WebResourceResponse r = client.shouldInterceptRequest(webview, "file:///assets/style.css");
		assertEquals("text/css", r.getMimeType());
		assertEquals("body { color: black; }\n", read(r.getData()));
		r = client.shouldInterceptRequest(webview, "file:///assets/Index.html");
		assertEquals("text/html", r.getMimeType());
		// A missing asset still gets a response, typed by its extension and with an empty body.
		r = client.shouldInterceptRequest(webview, "file:///assets/missing.js");
		assertEquals("application/javascript", r.getMimeType());
		assertEquals("", read(r.getData()));
		assertNull(client.shouldInterceptRequest(webview, "http://localhost/style.css"));
	}
}
