/*
 * Holds the battery level and voltage decoded from payloads of its type; update sends a one-byte
 * read request and ignores whether it succeeded.
 */
package de.cybelor.ecg.connect;

public class DataPointBattery extends DataPoint {

	public static final String NAME = "Battery";
	private static final int DATA_TYPE = 12;
	private static final int REQUEST_ID = 0x13;

	private int batteryLevel;
	private int batteryVoltage;

	public DataPointBattery(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		// The level is a signed byte and the voltage an unsigned 16-bit value at byte 2; toString
		// shows them as e.g. "85(3900)".
		batteryLevel = data[1];
		batteryVoltage = decodeUnsignedShort(data, 2);

		this.setChanged();
		this.notifyObservers();
	}

	@Override
	public void update() throws IntelliException {
		sendRequest(new byte[] { REQUEST_ID });
	}

	public String toString() {
		return String.valueOf(batteryLevel) + "("
				+ String.valueOf(batteryVoltage) + ")";
	}

	public int getBatteryLevel() {
		return batteryLevel;
	}

	public int getBatteryVoltage() {
		return batteryVoltage;
	}
}
