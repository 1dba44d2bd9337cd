package it.ap.webview;

/**
 * Facility for logging
 */
public interface ILogFacility {
	/**
	 * Logs given message
	 * @param message message to log
	 */
	public void log(final String message);
}
