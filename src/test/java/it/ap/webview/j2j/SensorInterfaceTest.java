/*
 * Drives the Sensor bridge of a page opened with sensor=1 through Robolectric's shadow
 * SensorManager. It registers a light listener, pushes a fake event and checks the script the page
 * runs. It then checks each refusal and the console line it logs, and finally that unregistering
 * stops delivery.
 */
package it.ap.webview.j2j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;

import it.ap.webview.Pages;
import it.ap.webview.WebViewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SensorInterfaceTest {

	@Test
	public void readingsReachThePage() throws Exception {
		Pages.clear();
		final WebViewActivity web = Pages.open(Pages.folder("sensor", "url=http://localhost/\nsensor=1\n"));
		final SensorInterface sensors = (SensorInterface) shadowOf(web.getWebView()).getJavascriptInterface("Sensor");
		final ShadowSensorManager manager = shadowOf((SensorManager) web.getSystemService(Context.SENSOR_SERVICE));
		// Only the light sensor is added to the shadow manager, so gravity is refused as not
		// available while compass is refused as unsupported.
		final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		manager.addSensor(light);

		assertTrue(sensors.registerListener("light", "cb"));
		final SensorEvent event = SensorEventBuilder.newBuilder().setSensor(light).setTimestamp(1234)
			.setValues(new float[] { 250f }).build();
		event.accuracy = 3;
		manager.sendSensorEventToListeners(event);
		// The callback gets the upper-cased name, the timestamp 1234, the accuracy 3 and the
		// single value 250.
		assertEquals("cb(\"LIGHT\",1234,3,250.0)", Pages.lastScript(web));

		// Names compare without case, so "LIGHT" hits the listener made from "light".
		assertFalse(sensors.registerListener("LIGHT", "cb"));
		assertFalse(sensors.registerListener("compass", "cb"));
		assertFalse(sensors.registerListener("gravity", "cb"));
		assertFalse(sensors.registerListener(null, "cb"));
		final List<String> console = Pages.console(web);
		assertTrue(console.contains("Sensor 'LIGHT' already registered"));
		assertTrue(console.contains("Unsupported sensor type: 'COMPASS'"));
		assertTrue(console.contains("Sensor 'GRAVITY' not available"));
		assertTrue(console.contains("Invalid sensor registration parameters"));

		sensors.unregisterListener("Light");
		event.timestamp = 5678;
		manager.sendSensorEventToListeners(event);
		// The new timestamp 5678 never shows, so the last script is still the one from before
		// unregistering.
		assertEquals("cb(\"LIGHT\",1234,3,250.0)", Pages.lastScript(web));
	}
}
