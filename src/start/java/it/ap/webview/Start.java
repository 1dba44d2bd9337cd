package it.ap.webview;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.velbetec.webview.viral.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * Starts the app under Robolectric with the user's own pages:
 * mvn -q test -Dtest=Start -Dpages=FOLDER [-Dbutton=LABEL]
 * FOLDER plays the sdcard (it holds webview/ and the content folders) and is copied into the
 * external storage. MainActivity starts, its buttons are printed and the one labelled LABEL (by
 * default the first) is tapped; WebViewActivity starts with the intent MainActivity started, its
 * page is told it finished, and the URL, the script objects and the console lines are printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private static final String[] OBJECTS = { "Socket", "Android", "IR", "Sensor", "Player" };

	@Test
	public void start() throws IOException {
		final String pages = System.getProperty("pages", "");
		final File src = new File(pages);
		if (!src.isDirectory()) {
			System.out.println("No such folder: '" + pages + "'");
			return;
		}
		if (!new File(src, FolderMgmt.APP_FOLDER).isDirectory()) {
			System.out.println("'" + pages + "' holds no " + FolderMgmt.APP_FOLDER + " folder");
			return;
		}
		copy(src.toPath(), Environment.getExternalStorageDirectory().toPath());

		final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		Intent intent = shadowOf(main).getNextStartedActivity();
		if (intent == null) {
			final LinearLayout panel = (LinearLayout) main.findViewById(R.id.btnPanel);
			final String wanted = System.getProperty("button");
			Button tap = null;
			for (int i = 0; i < panel.getChildCount(); i++) {
				final Button btn = (Button) panel.getChildAt(i);
				System.out.println("Button: " + btn.getText());
				if (tap == null && (wanted == null || wanted.contentEquals(btn.getText()))) {
					tap = btn;
				}
			}
			if (tap == null) {
				System.out.println("No button labelled '" + wanted + "'");
				return;
			}
			System.out.println("Tapping: " + tap.getText());
			tap.performClick();
			intent = shadowOf(main).getNextStartedActivity();
		} else {
			System.out.println("MainActivity opened the web view by itself, folder: "
				+ intent.getStringExtra(WebViewActivity.FOLDER_PARAM));
		}

		final WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		final WebView webview = web.getWebView();
		final ShadowWebView shadow = shadowOf(webview);
		final String url = shadow.getLastLoadedUrl();
		if (url != null) {
			shadow.getWebViewClient().onPageFinished(webview, url);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println(url == null ? "No page loaded: no webview content found" : "URL loaded: " + url);
		for (String name: OBJECTS) {
			if (shadow.getJavascriptInterface(name) != null) {
				System.out.println("Script object: " + name);
			}
		}
		final LinearLayout console = (LinearLayout) web.findViewById(R.id.console);
		for (int i = 0; i < console.getChildCount(); i++) {
			System.out.println("Console: " + ((TextView) console.getChildAt(i)).getText());
		}
	}

	private static void copy(final Path from, final Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p: (Iterable<Path>) paths::iterator) {
				final Path dest = to.resolve(from.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(dest);
				} else {
					Files.copy(p, dest, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
