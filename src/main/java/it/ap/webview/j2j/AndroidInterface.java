/*
 * Exposes device facts and helpers to page JavaScript through @JavascriptInterface methods: the
 * SDK level and a derived major and minor Android version, vibration, a small string key-value
 * store in one private SharedPreferences file, finishing the hosting Activity, and key-event
 * forwarding. Page code registers key callbacks by function name. The Java side then calls
 * onKeyDown and onKeyUp, which turn each key event into a script call handed to runJs. shutdown
 * drops those callbacks, and fillHelp prints the JavaScript-facing signatures.
 */
package it.ap.webview.j2j;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import it.ap.webview.ILogFacility;

public class AndroidInterface extends JSInterface {
	/**
	 * Used for system services, for preferences and, when it is an Activity, by quit().
	 */
	private Context ctx;
	/**
	 * Every persistence method opens this same file name, so set, get and has all see one shared
	 * store.
	 */
	private static final String DEFAULT_PREFS = "WebView_PREFERENCES";
	
	/**
	 * Names of page functions to call on key events; null means key events are not forwarded.
	 */
	private String keyUpCallback = null;
	private String keyDownCallback = null;

	public AndroidInterface(ILogFacility logFacility, Context ctx) {
		this.ctx = ctx;
	}

	@Override
	protected void shutdown() {
		// With both callbacks cleared, onKeyDown and onKeyUp return false for every key until the
		// page registers new callbacks.
		keyUpCallback = null;
		keyDownCallback = null;
	}

	// ********* android version functions
	
	@JavascriptInterface
	public int getSDKVersion() {
		return Build.VERSION.SDK_INT;
	}

	@JavascriptInterface
	public int getAndroidMajorVersion() {
		// -1 remains only for an SDK level that matches no case and is not above O.
		int version = -1;
		// Groups API levels by their Android major release, e.g. JELLY_BEAN_MR2 (API 18) gives 4.
		switch (getSDKVersion()) {
		case Build.VERSION_CODES.BASE:
		case Build.VERSION_CODES.BASE_1_1:
		case Build.VERSION_CODES.CUPCAKE:
		case Build.VERSION_CODES.DONUT:
			version = 1;
			break;
		case Build.VERSION_CODES.ECLAIR:
		case Build.VERSION_CODES.ECLAIR_0_1:
		case Build.VERSION_CODES.ECLAIR_MR1:
		case Build.VERSION_CODES.FROYO:
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			version = 2;
			break;
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.HONEYCOMB_MR1:
		case Build.VERSION_CODES.HONEYCOMB_MR2:
			version = 3;
			break;
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
		case Build.VERSION_CODES.JELLY_BEAN:
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
		case Build.VERSION_CODES.JELLY_BEAN_MR2:
		case Build.VERSION_CODES.KITKAT:
			version = 4;
			break;
		case Build.VERSION_CODES.KITKAT_WATCH:
		case Build.VERSION_CODES.LOLLIPOP:
		case Build.VERSION_CODES.LOLLIPOP_MR1:
			version = 5;
			break;
		case Build.VERSION_CODES.M:
			version = 6;
			break;
		case Build.VERSION_CODES.N:
		case Build.VERSION_CODES.N_MR1:
			version = 7;
			break;
		case Build.VERSION_CODES.O:
			version = 8;
			break;

		default:
			// Any level above O, e.g. API 28, also reports 8.
			if (getSDKVersion() > Build.VERSION_CODES.O) {
				version = 8;
			}
			break;
		}
		return version;
	}

	@JavascriptInterface
	public int getAndroidMinorVersion() {
		// Minor part paired with getAndroidMajorVersion; e.g. API 18 gives 3 here, so the two
		// calls together read 4.3.
		int version = 0;
		switch (getSDKVersion()) {
		// Levels that open a release line report minor 0.
		case Build.VERSION_CODES.BASE:
		case Build.VERSION_CODES.ECLAIR:
		case Build.VERSION_CODES.ECLAIR_0_1:
		case Build.VERSION_CODES.HONEYCOMB:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH:
		case Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1:
		case Build.VERSION_CODES.KITKAT_WATCH:
		case Build.VERSION_CODES.LOLLIPOP:
		case Build.VERSION_CODES.M:
		case Build.VERSION_CODES.N:
		case Build.VERSION_CODES.O:
			break;
		case Build.VERSION_CODES.BASE_1_1:
			version = 1;
			break;
		case Build.VERSION_CODES.CUPCAKE:
			version = 5;
			break;
		case Build.VERSION_CODES.DONUT:
			version = 6;
			break;
		case Build.VERSION_CODES.ECLAIR_MR1:
			version = 1;
			break;
		case Build.VERSION_CODES.FROYO:
			version = 2;
			break;
		case Build.VERSION_CODES.GINGERBREAD:
		case Build.VERSION_CODES.GINGERBREAD_MR1:
			version = 3;
			break;
		case Build.VERSION_CODES.HONEYCOMB_MR1:
			version = 1;
			break;
		case Build.VERSION_CODES.HONEYCOMB_MR2:
			version = 2;
			break;
		case Build.VERSION_CODES.JELLY_BEAN:
			version = 1;
			break;
		case Build.VERSION_CODES.JELLY_BEAN_MR1:
			version = 2;
			break;
		case Build.VERSION_CODES.JELLY_BEAN_MR2:
			version = 3;
			break;
		case Build.VERSION_CODES.KITKAT:
			version = 4;
			break;
		case Build.VERSION_CODES.LOLLIPOP_MR1:
			version = 1;
			break;
		case Build.VERSION_CODES.N_MR1:
			version = 1;
			break;
		default:
			// Levels above O keep 0; only an unmatched level at or below O gives -1.
			if (getSDKVersion() <= Build.VERSION_CODES.O)
				version = -1;

		}
		return version;
	}

	// ********************* comodita'
	@JavascriptInterface
	public void vibrate(int len) {
		// getSystemService can return null when no vibrator service exists, hence the check; len
		// is a duration in milliseconds.
		Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if(v != null)
			v.vibrate(len);
	}


	// *********************  persistence
	@JavascriptInterface
	public void set(String key, String value) {
		// apply() updates the in-memory preferences at once and writes to disk in the background,
		// so an immediate get() already sees the new value.
		SharedPreferences settings = ctx.getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = settings.edit();
		// The editor treats a null value as a removal, so set(key, null) deletes the key and has()
		// then returns false.
		prefsEditor.putString(key, value);
		prefsEditor.apply();
	}
	
	@JavascriptInterface
	public String get(String key) {
		SharedPreferences settings = ctx.getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
		// A missing key yields null.
		return settings.getString(key, null);
	}
	
	@JavascriptInterface
	public boolean has(String key) {
		SharedPreferences settings = ctx.getSharedPreferences(DEFAULT_PREFS, Context.MODE_PRIVATE);
		return settings.contains(key);
	}
	
	// *********************  mischia
	@JavascriptInterface
	public void quit() {
		// With a context that is not an Activity, the call does nothing.
		if (ctx instanceof Activity)
		    ((Activity)ctx).finish();
	}
	
	// ********** eventi tastiera fisica
	@JavascriptInterface
	public void setOnKeyDown(String callback) {
		// Stores a function name, not a function; null cancels forwarding. The name is later
		// concatenated into script text as given.
		keyDownCallback = callback;
	}
	
	@JavascriptInterface
	public void setOnKeyUp(String callback) {
		keyUpCallback = callback;
	}

	/**
	 * Returns false when no callback is set, so the caller can handle the key itself; otherwise
	 * returns true after handing runJs a call such as jsfun({ keycode: 4}); for BACK.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyDownCallback == null) {
			return false;
		}
		this.runJs(keyDownCallback + "({ keycode: " + keyCode + "});");
	    return true;
	}
	
	/**
	 * Same contract as onKeyDown, using the key-up callback.
	 */
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyUpCallback == null) {
			return false;
		}
		this.runJs(keyUpCallback + "({ keycode: " + keyCode + "});");
	    return true;
	}
	
	/**
	 * Writes one line per JavaScript-callable method, plus usage notes, to the given facility.
	 */
	public static void fillHelp(ILogFacility helpFacility) {
		helpFacility.log("int getAndroidMajorVersion()");
		helpFacility.log("int getAndroidMinorVersion()");
		helpFacility.log("int getSDKVersion()");
		helpFacility.log("void vibrate(int len)");
		helpFacility.log("void quit()");
		helpFacility.log("*** onKey[Up/Down] set function callback:");
		helpFacility.log("void setOnKeyDown(callback)");
		helpFacility.log("void setOnKeyUp(callback)");
		helpFacility.log("* i.e. Android.setOnKeyDown('jsfun')");
		helpFacility.log("* function jsfun($event) {...}");
		helpFacility.log("* $event.keycode : android keyCode (BACK is 4)");
		helpFacility.log("* pass null to cancel override");
		helpFacility.log("*** storage functions (through SharedPreferences):");
		helpFacility.log("void set(String key, String value)");
		helpFacility.log("String get(String key)");
		helpFacility.log("boolean has(String key)");
	}

}
