package it.ap.webview.stubs;

import android.content.Context;
import android.hardware.ConsumerIrManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's infrared emitter, which Robolectric lacks: it publishes no
 * consumer_ir service. Registered for every Robolectric run in robolectric.properties, it lets
 * getSystemService(CONSUMER_IR_SERVICE) give a ConsumerIrManager that reports an emitter and
 * keeps the last carrier frequency and pattern transmitted, so that what the app sent can be seen.
 */
@Implements(ConsumerIrManager.class)
public class ShadowConsumerIrManager {
	private int lastFrequency;
	private int[] lastPattern;

	@Implementation
	protected void __constructor__(Context context) {
		// No system service to bind to
	}

	@Implementation
	protected boolean hasIrEmitter() {
		return true;
	}

	@Implementation
	protected void transmit(int carrierFrequency, int[] pattern) {
		lastFrequency = carrierFrequency;
		lastPattern = pattern.clone();
	}

	public int getLastFrequency() {
		return lastFrequency;
	}

	public int[] getLastPattern() {
		return lastPattern;
	}
}
