package de.cybelor.ecg.connect;

import java.util.Arrays;

/**
 * Data point that supports only data packets sent by device. Does not support
 * requests from host.
 */
public class DataPointLog extends DataPoint {

	public static final String NAME = "LogData";
	
	private static final int DATA_TYPE = 25;

	private String logMessage;

	public DataPointLog(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}
	
	@Override
	protected void decode(int type, byte[] data) {
		// The message text starts after the two header bytes and runs to the end of the packet,
		// decoded with the platform default charset.
		logMessage = new String(Arrays.copyOfRange(data, 2, data.length));
		setChanged();
		notifyObservers();
	}

	public String getLogMessage() {
		return logMessage;
	}

	@Override
	public void update() throws IntelliException {
		// Not supported
		// LogData is only sent by the device
	}
	
	@Override
	public String toString() {
		return NAME;
	}

}
