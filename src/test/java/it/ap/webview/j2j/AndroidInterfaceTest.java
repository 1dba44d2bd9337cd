/*
 * Exercises the Android script object exposed when the conf has android=1: reported versions, a
 * key-value store that outlives reload, vibration, quitting, and forwarding of key events to page
 * callbacks.
 */
package it.ap.webview.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;

import it.ap.webview.Pages;
import it.ap.webview.WebViewActivity;
import it.velbetec.webview.viral.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidInterfaceTest {
	private WebViewActivity web;

	@Before
	public void setUp() throws Exception {
		Pages.clear();
		web = Pages.open(Pages.folder("android", "url=http://localhost/\nandroid=1\n"));
	}

	/**
	 * Fetched anew on each call, because reload swaps in a new instance.
	 */
	private AndroidInterface android() {
		return (AndroidInterface) shadowOf(web.getWebView()).getJavascriptInterface("Android");
	}

	private void key(final int code) {
		web.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	@Test
	public void versionsValuesVibrateAndQuit() throws Exception {
		assertEquals(35, android().getSDKVersion());
		assertEquals(8, android().getAndroidMajorVersion());
		assertEquals(0, android().getAndroidMinorVersion());

		final AndroidInterface first = android();
		first.set("name", "Value");
		assertNull(first.get("missing"));
		assertFalse(first.has("missing"));
		// Reload replaces the object, yet the stored name is still readable from the new one.
		web.findViewById(R.id.btn_reload).performClick();
		assertNotSame(first, android());
		assertEquals("Value", android().get("name"));
		assertTrue(android().has("name"));

		android().vibrate(200);
		// The shadow vibrator records the duration last requested.
		assertEquals(200, shadowOf((Vibrator) web.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
		android().quit();
		assertTrue(web.isFinishing());
	}

	@Test
	public void keyCallbacksTakeKeysFromTheWebViewTab() throws Exception {
		android().setOnKeyDown("onKey");
		key(KeyEvent.KEYCODE_A);
		// The callback gets an object holding the Android key code: 29 for A and 4 for Back.
		assertEquals("onKey({ keycode: 29});", Pages.lastScript(web));
		key(KeyEvent.KEYCODE_BACK);
		assertEquals("onKey({ keycode: 4});", Pages.lastScript(web));
		// While the web view tab is shown, Back goes to the page instead of leaving the screen.
		assertFalse(web.isFinishing());
		android().setOnKeyUp("onUp");
		web.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
		assertEquals("onUp({ keycode: 29});", Pages.lastScript(web));

		// A null name removes the key-down callback, so the last script is still the key-up call.
		android().setOnKeyDown(null);
		key(KeyEvent.KEYCODE_A);
		assertEquals("onUp({ keycode: 29});", Pages.lastScript(web));

		// with another tab shown, Back leaves the screen
		android().setOnKeyDown("onKey");
		// Showing the console tab stops keys from reaching the page, and Back then finishes.
		web.findViewById(R.id.btn_console).performClick();
		key(KeyEvent.KEYCODE_BACK);
		assertTrue(web.isFinishing());
	}
}
