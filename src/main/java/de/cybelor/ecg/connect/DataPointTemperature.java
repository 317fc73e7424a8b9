/*
 * Holds the device temperature in degrees, decoded from incoming packets or requested on update,
 * and notifies observers on each decode.
 */
package de.cybelor.ecg.connect;

/**
 * Data point that supports automatic updates by incoming data
 * packets and also requests from remote device.
 */
public class DataPointTemperature extends DataPoint {

	public static final String NAME = "Temperature";
	
	private static final int DATA_TYPE = 7;
	private static final int REQUEST_ID = 12;
	
	private double temperature = 0;

	public DataPointTemperature(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}
	
	@Override
	protected void decode(int type, byte[] data) {
		// The raw value is in tenths of a degree, so 235 becomes 23.5.
		temperature = DataPoint.decodeShort(data, 1) / 10.0d;
		setChanged();
		notifyObservers();
	}

	public double getTemperature() {
		return temperature;
	}

	@Override
	public void update() throws IntelliException {
		sendRequest(new byte[]{REQUEST_ID});
	}

	@Override
	public String toString() {
		// Formatted with the default locale, so the decimal separator may be a comma.
		return String.format("%.1f", temperature);
	}


}
