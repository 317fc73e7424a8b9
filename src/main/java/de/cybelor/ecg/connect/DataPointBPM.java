/*
 * Keeps two unsigned 16-bit values decoded from bytes 2 to 5 of each payload of its type and
 * notifies observers. Only the first is exposed through getBpm, and update sends no request.
 */
package de.cybelor.ecg.connect;

public class DataPointBPM extends DataPoint {

	public static final String NAME = "BPMData";
	private static final int DATA_TYPE = 24;

	private int bpm1;
	private int bpm2;

	public DataPointBPM(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		bpm1 = decodeUnsignedShort(data, 2);
		bpm2 = decodeUnsignedShort(data, 4);

		this.setChanged();
		this.notifyObservers();
	}

	public int getBpm() {
		return bpm1;
	}

	@Override
	public void update() throws IntelliException {
		// Does nothing
	}

	public String toString() {
		return NAME;
	}
}
