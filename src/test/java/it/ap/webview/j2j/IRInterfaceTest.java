/*
 * Checks the IR script object, exposed when the conf has ir=1, against the stub consumer IR shadow
 * that records what was sent.
 */
package it.ap.webview.j2j;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import it.ap.webview.Pages;
import it.ap.webview.WebViewActivity;
import it.ap.webview.stubs.ShadowConsumerIrManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class IRInterfaceTest {

	@Test
	public void emitSendsTheTimings() throws Exception {
		Pages.clear();
		final WebViewActivity web = Pages.open(Pages.folder("ir", "url=http://localhost/\nir=1\n"));
		final IRInterface ir = (IRInterface) shadowOf(web.getWebView()).getJavascriptInterface("IR");

		assertTrue(ir.hasEmitter());
		// Timings are a comma-separated list with spaces allowed; a value that is not a number is
		// sent as 0 and logged with its index.
		ir.emit(38000, "9000, 4500, x, 560");
		// The shadow holds the last frequency and pattern emitted.
		final ShadowConsumerIrManager emitter = Shadow.extract(web.getSystemService(Context.CONSUMER_IR_SERVICE));
		assertEquals(38000, emitter.getLastFrequency());
		assertArrayEquals(new int[] { 9000, 4500, 0, 560 }, emitter.getLastPattern());
		assertTrue(Pages.console(web).contains("IRInterface.emit(): invalid timing: 'x' on index 2"));
	}
}
