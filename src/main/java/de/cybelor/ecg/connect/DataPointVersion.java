package de.cybelor.ecg.connect;

import java.util.Arrays;

/**
 * Data point holding the device version string. It is requested from the
 * device only as long as it is unknown.
 */
public class DataPointVersion extends DataPoint {

	public static final String NAME = "Version";

	private static final int DATA_TYPE = 0x13;
	private static final int REQUEST_ID = 0x1f;

	private String versionString;

	public DataPointVersion(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		// Skips the two header bytes and also drops the final byte of the packet.
		versionString = new String(Arrays.copyOfRange(data, 2, data.length-1));
		setChanged();
		notifyObservers();
	}

	public String getVersionString() {
		return versionString;
	}

	@Override
	public void update() throws IntelliException {
		// Requested only while unknown; once set the version is never asked for again.
		if (versionString == null) {
			sendRequest(new byte[] { REQUEST_ID, 0 });
		}
	}

	@Override
	public String toString() {
		return versionString;
	}

}
