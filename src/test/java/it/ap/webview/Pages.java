package it.ap.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.velbetec.webview.viral.R;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Test helper: content folders in the storage root that FolderMgmt scans, and the web view screen
 * started on one of them, its page finished as the WebView would.
 */
public final class Pages {

	/** The storage root FolderMgmt searches: fixed when the class was first loaded in this run. */
	public static File root() throws Exception {
		final Field f = FolderMgmt.class.getDeclaredField("SEARCH_FOLDERS");
		f.setAccessible(true);
		final File[] roots = (File[]) f.get(null);
		return roots[roots.length - 1];
	}

	/** Empties the webview folder left by earlier tests. */
	public static void clear() throws Exception {
		delete(new File(root(), FolderMgmt.APP_FOLDER));
	}

	private static void delete(final File f) {
		final File[] children = f.listFiles();
		if (children != null) {
			for (File c: children) {
				delete(c);
			}
		}
		f.delete();
	}

	/** Writes a file, making its folders; returns the folder. */
	public static File write(final File folder, final String name, final String text) throws IOException {
		folder.mkdirs();
		try (FileWriter w = new FileWriter(new File(folder, name))) {
			w.write(text);
		}
		return folder;
	}

	/** A content folder webview/name holding a conf with the given lines. */
	public static File folder(final String name, final String conf) throws Exception {
		return write(new File(new File(root(), FolderMgmt.APP_FOLDER), name), FolderMgmt.CONF_FILENAME, conf);
	}

	/** Starts the web view screen with the intent given and finishes its page. */
	public static WebViewActivity open(final Intent intent) {
		final WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		final WebView webview = activity.getWebView();
		final String url = shadowOf(webview).getLastLoadedUrl();
		if (url != null) {
			shadowOf(webview).getWebViewClient().onPageFinished(webview, url);
		}
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Starts the web view screen on a folder, as the folder chooser does. */
	public static WebViewActivity open(final File folder) {
		final Intent intent = new Intent();
		intent.putExtra(WebViewActivity.FOLDER_PARAM, folder.getAbsolutePath());
		return open(intent);
	}

	/** The console's lines. */
	public static List<String> console(final WebViewActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		final LinearLayout console = (LinearLayout) activity.findViewById(R.id.console);
		final List<String> lines = new ArrayList<String>();
		for (int i = 0; i < console.getChildCount(); i++) {
			lines.add(((TextView) console.getChildAt(i)).getText().toString());
		}
		return lines;
	}

	/** The script the page was last asked to run. */
	public static String lastScript(final WebViewActivity activity) {
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
	}
}
