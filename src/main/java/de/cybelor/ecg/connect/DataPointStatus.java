/*
 * Holds the device's system and recording state, decoded from incoming packets or requested with a
 * one-byte message, and notifies observers on each decode.
 */
package de.cybelor.ecg.connect;

/**
 * Data point that supports automatic updates by incoming data
 * packets and also requests from remote device.
 */
public class DataPointStatus extends DataPoint {

	public static final String NAME = "Status";

	public enum SystemStatus {
		WAIT_FOR_INITIALIZATION,
		INITIALIZATION,
		OPERATING,
		SYSTEM_ERROR,
	};
	
	public enum RecordingStatus {
		STOPPED,
		RECORDING,
		NO_CARD,
		ERROR,
		START_RECORDING,
	};

	private static final int DATA_TYPE = 10;
	private static final int REQUEST_ID = 17;

	private SystemStatus systemStatus;
	private RecordingStatus recordingStatus;

	public DataPointStatus(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		// Bytes 1 and 2 are enum ordinals, so 2 gives OPERATING and 1 gives RECORDING; a byte
		// beyond the enum's range throws ArrayIndexOutOfBoundsException.
		systemStatus = SystemStatus.values()[data[1]];
		recordingStatus = RecordingStatus.values()[data[2]];
		setChanged();
		notifyObservers();
	}

	public SystemStatus getSystemStatus() {
		return systemStatus;
	}

	public RecordingStatus getRecordingStatus() {
		return recordingStatus;
	}

	@Override
	public void update() throws IntelliException {
		sendRequest(new byte[] { REQUEST_ID });
	}

	@Override
	public String toString() {
		// Both fields are set together in decode, so checking one is enough.
		if (systemStatus == null) {
			return NAME + ": not updated";
		}
		return systemStatus.toString() + ", " + recordingStatus.toString();
	}

}
