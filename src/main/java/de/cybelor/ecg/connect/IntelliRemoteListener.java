package de.cybelor.ecg.connect;

/**
 * Per-source callbacks around connect and disconnect, delivered on the calling thread.
 */
public interface IntelliRemoteListener {

	void onStartConnecting();
	
	void onConnected();
	
	void onStartDisconnecting();
	
	void onDisconnected();
	
	/**
	 * Called if any communication error occurrs.
	 * @param error Exception occurred.
	 */
	void onError(Exception error);
	
}
