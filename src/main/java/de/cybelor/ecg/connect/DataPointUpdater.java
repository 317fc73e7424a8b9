/*
 * Lets data points subscribe to packet types and send timed requests.
 */
package de.cybelor.ecg.connect;

interface DataPointUpdater {

	void registerForData(int type, DataPoint dp);

	boolean sendRequest(byte[] content, int timeOutMs) throws IntelliException;

}
