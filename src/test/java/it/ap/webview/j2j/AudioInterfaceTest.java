/*
 * Tests the Player script object over Robolectric's media player shadow: players are created by id
 * from a URL, played, paused, sought and released, and, when a callback name is given, they report
 * PREPARED and COMPLETED to the page through a script call.
 */
package it.ap.webview.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import it.ap.webview.Pages;
import it.ap.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AudioInterfaceTest {

	@Test
	public void playersPlayTheirSources() throws Exception {
		Pages.clear();
		final WebViewActivity web = Pages.open(Pages.folder("audio", "url=http://localhost/music/page.html\naudio=1\n"));
		final AudioInterface player = (AudioInterface) shadowOf(web.getWebView()).getJavascriptInterface("Player");
		for (String name: new String[] { "a.mp3", "b.mp3" }) {
			// Each source lasts 1000 ms and prepares with no delay; a URL not registered this way
			// cannot be set as a data source.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web, Uri.parse("http://localhost/music/" + name)),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		}

		// a relative URL is resolved against the page's
		final int a = player.create("a.mp3");
		// Ids count from 0 in creation order, so the next two players get 1 and 2.
		assertEquals(0, a);
		assertEquals(1000, player.getlen(a));
		player.play(a);
		// 300 ms of main looper time advance playback to position 300.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		assertEquals(300, player.getpos(a));
		player.pause(a);
		player.seekTo(a, 700);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(700, player.getpos(a));
		player.stop(a);
		player.release(a);
		// A released id answers -1 and logs an invalid-ID line to the console.
		assertEquals(-1, player.getpos(a));
		assertTrue(Pages.console(web).contains("AudioInterface.getpos(): Invalid ID: 0"));

		// with a callback: PREPARED, then COMPLETED at the end; play after pause resumes, unprepared
		final int b = player.acreate("http://localhost/music/b.mp3", "cb");
		assertEquals("cb(1, 'PREPARED')", Pages.lastScript(web));
		player.play(b);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		player.pause(b);
		player.acreate("a.mp3", "other");
		player.play(b);
		// Player 2's PREPARED call is still the last script after b plays again, so resuming b
		// sends no second PREPARED.
		assertEquals("other(2, 'PREPARED')", Pages.lastScript(web));
		// b stood at 300 of 1000 ms, so 800 more ms run it to the end and fire COMPLETED.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
		assertEquals("cb(1, 'COMPLETED')", Pages.lastScript(web));

		// An unregistered source fails in setDataSource; create returns -1 and logs the exception.
		assertEquals(-1, player.create("missing.mp3"));
		assertTrue(Pages.console(web).get(Pages.console(web).size() - 1).startsWith("AudioInterface.create(): setDataSource IllegalArgumentException"));
	}

	@Test
	public void playWhilePreparingLeavesThePlayerWorking() throws Exception {
		Pages.clear();
		final WebViewActivity web = Pages.open(Pages.folder("audio", "url=http://localhost/page.html\naudio=1\n"));
		final AudioInterface player = (AudioInterface) shadowOf(web.getWebView()).getJavascriptInterface("Player");
		// the player's states as a device keeps them
		ShadowMediaPlayer.setCreateListener((mp, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(web, Uri.parse("http://localhost/slow.mp3")),
			new ShadowMediaPlayer.MediaInfo(1000, 500));

		final int id = player.acreate("slow.mp3", "cb");
		// play comes before the 500 ms preparation ends; the test requires no error line and a
		// working player once prepared.
		player.play(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals("cb(0, 'PREPARED')", Pages.lastScript(web));
		assertFalse(Pages.console(web).stream().anyMatch(l -> l.startsWith("AudioInterface: MediaPlayer error")));
		player.play(id);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// After preparing, a second play starts playback, and 100 ms later the position is 100.
		assertEquals(100, player.getpos(id));
	}
}
