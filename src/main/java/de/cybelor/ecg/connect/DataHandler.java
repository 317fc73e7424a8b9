package de.cybelor.ecg.connect;

interface DataHandler {

	/**
	 * 
	 * Method for sending/receiving data from data point classes, e.g. file
	 * upload and download
	 * 
	 * @param request
	 *            the data
	 */
	public abstract void handleData(PacketData request);

	/**
	 * Reports the end of the connection with the exception the caller passes.
	 */
	public abstract void connectionClosed(Exception e);
}
