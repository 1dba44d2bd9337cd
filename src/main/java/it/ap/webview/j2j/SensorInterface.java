/*
 * Lets page script subscribe to device sensors by name and receive each reading as a call to a
 * script function. registerListener maps an upper-cased name to an Android sensor type, takes the
 * device's default sensor of that type and registers a Listener with the SensorManager. The
 * listener is kept in a map keyed by that name, which unregisterListener and shutdown use to
 * detach it again. Each sensor event is turned into a script call string and handed to runJs, and
 * fillHelp prints the usage text for this API.
 */
package it.ap.webview.j2j;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;

import it.ap.webview.ILogFacility;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SensorInterface extends JSInterface {

	/**
	 * Turns each event of one sensor into a call of the page's callback; the accuracy-change
	 * notification is ignored, so only readings reach script.
	 */
	private class Listener implements SensorEventListener {

		private String callback;
		private String sensor;

		/**
		 * The name is stored already quoted as a script string literal, so GRAVITY is kept with
		 * its surrounding quote characters. Backslashes are doubled before quotes are escaped,
		 * because the reverse order would double the backslashes just added for the quotes.
		 */
		public Listener(String sensor, String callback) {
			this.callback = callback;
			this.sensor = "\"" + sensor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		}

		@Override
		public void onAccuracyChanged(Sensor sens, int value) { }

		@Override
		public void onSensorChanged(SensorEvent event) {
			// Arguments are the quoted name, the event timestamp, the accuracy and then every
			// value in event order, so a three-axis reading with callback onAcc yields a string
			// such as onAcc("ACCELEROMETER",123456789,3,0.12,9.81,0.05); the callback text goes in
			// unchanged, so it has to be a script expression naming a function.
			StringBuilder params = new StringBuilder(sensor);
			params.append(',');
			params.append(event.timestamp);
			params.append(',');
			params.append(event.accuracy);
			for (float v: event.values) {
				params.append(',');
				params.append(v);
			}
			runJs(callback + "(" + params.toString() + ")");			
		}
	}

	/**
	 * Obtained once from the context in the constructor and used for every lookup, registration
	 * and removal.
	 */
	private SensorManager sensorManager;
    /**
     * Maps each upper-cased sensor name to its active listener; an entry exists only after the
     * SensorManager accepted the registration, and its presence is how a second registration of
     * the same name is refused.
     */
    private Map<String, Listener> listeners;
	private ILogFacility logFacility;

    @Override
    protected void shutdown() {
    	super.shutdown();
        for (Listener l: listeners.values())
        	sensorManager.unregisterListener(l);
        listeners.clear();
    }

    public SensorInterface(ILogFacility logFacility, Context ctx) {
        this.logFacility = logFacility;
        this.listeners = new HashMap<String, Listener>();
        this.sensorManager = (SensorManager) ctx.getSystemService(Context.SENSOR_SERVICE);
    }

    @JavascriptInterface
    public void unregisterListener(String sensor) {
    	// listeners are keyed by the upper-cased sensor name
    	Listener listener = listeners.remove(sensor == null ? null : sensor.toUpperCase(Locale.US));
    	// A null or unknown name finds nothing in the map and is ignored without logging.
    	if (listener != null)
    		sensorManager.unregisterListener(listener);
    }

    /**
     * Returns true only when a new listener was registered; null arguments, a name already in use,
     * an unsupported name, a type with no sensor on the device, or a refusal by the SensorManager
     * are each logged and give false.
     */
    @JavascriptInterface
	@SuppressLint("InlinedApi")
	public boolean registerListener(String sensor, String cb) {
        boolean rv = false;
        if (sensor == null || cb == null)
        	logFacility.log("Invalid sensor registration parameters");
        else {
        	// Names are matched case-insensitively by upper-casing with a fixed locale, so gravity
        	// and Gravity both become GRAVITY whatever the device language; the callback later
        	// receives this upper-cased form.
        	String s = sensor.toUpperCase(Locale.US);
        	if (listeners.containsKey(s))
        		logFacility.log("Sensor '" + s + "' already registered");
        	else {
        		// Stays null when the name matches none of the supported names below.
        		Integer type = null;
                if ("ACCELEROMETER".equals(s))
                	type = android.hardware.Sensor.TYPE_ACCELEROMETER;
                else if ("ACCELEROMETER_UNCALIBRATED".equals(s))
                	type = android.hardware.Sensor.TYPE_ACCELEROMETER_UNCALIBRATED;
                else if ("AMBIENT_TEMPERATURE".equals(s))
                	type = android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE;
                else if ("GAME_ROTATION_VECTOR".equals(s))
                	type = android.hardware.Sensor.TYPE_GAME_ROTATION_VECTOR;
                else if ("GEOMAGNETIC_ROTATION_VECTOR".equals(s))
                	type = android.hardware.Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR;
                else if ("GRAVITY".equals(s))
                	type = android.hardware.Sensor.TYPE_GRAVITY;
                else if ("GYROSCOPE".equals(s))
                	type = android.hardware.Sensor.TYPE_GYROSCOPE;
                else if ("GYROSCOPE_UNCALIBRATED".equals(s))
                	type = android.hardware.Sensor.TYPE_GYROSCOPE_UNCALIBRATED;
                else if ("HEART_BEAT".equals(s))
                	type = android.hardware.Sensor.TYPE_HEART_BEAT;
                else if ("HEART_RATE".equals(s))
                	type = android.hardware.Sensor.TYPE_HEART_RATE;
                else if ("LIGHT".equals(s))
                	type = android.hardware.Sensor.TYPE_LIGHT;
                else if ("LINEAR_ACCELERATION".equals(s))
                	type = android.hardware.Sensor.TYPE_LINEAR_ACCELERATION;
                else if ("LOW_LATENCY_OFFBODY_DETECT".equals(s))
                	type = android.hardware.Sensor.TYPE_LOW_LATENCY_OFFBODY_DETECT;
                else if ("MAGNETIC_FIELD".equals(s))
                	type = android.hardware.Sensor.TYPE_MAGNETIC_FIELD;
                else if ("MAGNETIC_FIELD_UNCALIBRATED".equals(s))
                	type = android.hardware.Sensor.TYPE_MAGNETIC_FIELD_UNCALIBRATED;
                else if ("MOTION_DETECT".equals(s))
                	type = android.hardware.Sensor.TYPE_MOTION_DETECT;
                else if ("PRESSURE".equals(s))
                	type = android.hardware.Sensor.TYPE_PRESSURE;
                else if ("PROXIMITY".equals(s))
                	type = android.hardware.Sensor.TYPE_PROXIMITY;
                else if ("RELATIVE_HUMIDITY".equals(s))
                	type = android.hardware.Sensor.TYPE_RELATIVE_HUMIDITY;
                else if ("ROTATION_VECTOR".equals(s))
                	type = android.hardware.Sensor.TYPE_ROTATION_VECTOR;
                else if ("SIGNIFICANT_MOTION".equals(s))
                	type = android.hardware.Sensor.TYPE_SIGNIFICANT_MOTION;
                else if ("STATIONARY_DETECT".equals(s))
                	type = android.hardware.Sensor.TYPE_STATIONARY_DETECT;
                else if ("STEP_COUNTER".equals(s))
                	type = android.hardware.Sensor.TYPE_STEP_COUNTER;
                else if ("STEP_DETECTOR".equals(s))
                	type = android.hardware.Sensor.TYPE_STEP_DETECTOR;
                if (type == null)
                	logFacility.log("Unsupported sensor type: '" + s + "'");
                else {
                	// The device's default sensor for the type is used; null means the device has
                	// none.
                	Sensor sens = sensorManager.getDefaultSensor(type);
                	if (sens == null)
                    	logFacility.log("Sensor '" + s + "' not available");
                	else {
                		// The listener goes into the map only if registration succeeded, so a
                		// failed attempt leaves nothing to unregister and may be retried. Readings
                		// arrive at the normal delay rate.
                		Listener listener = new Listener(s, cb);
                		rv = sensorManager.registerListener(listener, sens, SensorManager.SENSOR_DELAY_NORMAL);
                        if (rv)
                        	listeners.put(s, listener);
                        else
                        	logFacility.log("Failed to register listern for sensor '" + s + "'");
                	}
                }
        	}
        }
        return rv;
    }

	/**
	 * Writes the usage text line by line to the given facility; its list of sensor names mirrors
	 * the names accepted by registerListener and has to change along with it.
	 */
	public static void fillHelp(ILogFacility helpFacility) {
        helpFacility.log("boolean registerListener(String sensor, String callback)");
        helpFacility.log("  callback is a js function");
        helpFacility.log("       cb(string sens,");
        helpFacility.log("          long timestamp,");
        helpFacility.log("          int accuracy,");
        helpFacility.log("          float ... values)");
        helpFacility.log("  sensor is the requested sensor, supported:");
        helpFacility.log("       \"ACCELEROMETER\"");
        helpFacility.log("       \"ACCELEROMETER_UNCALIBRATED\"");
        helpFacility.log("       \"AMBIENT_TEMPERATURE\"");
        helpFacility.log("       \"GAME_ROTATION_VECTOR\"");
        helpFacility.log("       \"GEOMAGNETIC_ROTATION_VECTOR\"");
        helpFacility.log("       \"GRAVITY\"");
        helpFacility.log("       \"GYROSCOPE\"");
        helpFacility.log("       \"GYROSCOPE_UNCALIBRATED\"");
        helpFacility.log("       \"HEART_BEAT\"");
        helpFacility.log("       \"HEART_RATE\"");
        helpFacility.log("       \"LIGHT\"");
        helpFacility.log("       \"LINEAR_ACCELERATION\"");
        helpFacility.log("       \"LOW_LATENCY_OFFBODY_DETECT\"");
        helpFacility.log("       \"MAGNETIC_FIELD\"");
        helpFacility.log("       \"MAGNETIC_FIELD_UNCALIBRATED\"");
        helpFacility.log("       \"MOTION_DETECT\"");
        helpFacility.log("       \"PRESSURE\"");
        helpFacility.log("       \"PROXIMITY\"");
        helpFacility.log("       \"RELATIVE_HUMIDITY\"");
        helpFacility.log("       \"ROTATION_VECTOR\"");
        helpFacility.log("       \"SIGNIFICANT_MOTION\"");
        helpFacility.log("       \"STATIONARY_DETECT\"");
        helpFacility.log("       \"STEP_COUNTER\"");
        helpFacility.log("       \"STEP_DETECTOR\"");
        helpFacility.log("     returns false if sensor is not available");
        helpFacility.log("void unregisterListener(String sensor)");
	}

}
