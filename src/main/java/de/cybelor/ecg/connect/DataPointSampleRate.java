package de.cybelor.ecg.connect;

/**
 * Data point that is updated by incoming data packets. The sample rate is
 * requested from the device only as long as it is unknown.
 */
public class DataPointSampleRate extends DataPoint {

	public static final String NAME = "SampleRate";
	
	private static final int DATA_TYPE = 26;
	private static final int REQUEST_ID = 39;
	
	private int sampleRate = 0;

	public DataPointSampleRate(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}
	
	@Override
	protected void decode(int type, byte[] data) {
		// The rate is read as four bytes starting at offset 2.
		sampleRate = decodeInt(data, 2);
		setChanged();
		notifyObservers();
	}

	public int getSampleRate() {
		return sampleRate;
	}

	@Override
	public void update() throws IntelliException {
		// Zero means unknown, so the device is asked only until a non-zero rate has arrived; the
		// result of the request is ignored.
		if (sampleRate == 0) {
			sendRequest(new byte[]{REQUEST_ID, 0});
		}
	}
	
	@Override
	public String toString() {
		return String.valueOf(sampleRate);
	}

}
