/*
 * Holds the high-pass, low-pass and notch settings, each decoded from a stage-and-code payload.
 * update requests all three stages in turn and notifies observers once at the end; decode itself
 * notifies no one.
 */
package de.cybelor.ecg.connect;

public class DataPointFilter extends DataPoint {

	/**
	 * Order matters because decode maps codes to positions, e.g. code 6 is FC_0_05Hz; reordering
	 * the constants changes what each code means.
	 */
	public enum HighPassFilter {
		OFF, FC_0_1Hz, FC_0_5Hz, FC_1Hz, FC_5Hz, FC_10Hz, FC_0_05Hz
	}

	public enum LowPassFilter {
		OFF, FC_35Hz, FC_50Hz, FC_70Hz, FC_Fs_3Hz, FC_10Hz, FC_20Hz
	}

	public enum NotchFilter {
		OFF, FC_50Hz, FC_60Hz
	}

	public static final String NAME = "Filter";
	private static final int DATA_TYPE = 17;
	private static final int REQUEST_ID = 0x1b;

	private HighPassFilter highPassFilter;
	private LowPassFilter lowPassFilter;
	private NotchFilter notchFilter;

	public DataPointFilter(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		// data[1] is the filter stage number (0:HP, 1:LP, 2:Notch),
		// data[2] is the filter setting code
		int stage = data[1];
		int selection = data[2];
		// Negative codes, codes past the end of the enum and unknown stages all leave the current
		// setting unchanged.
		if (selection < 0) {
			return;
		}
		
		switch (stage) {
		case 0:
			if (selection >= HighPassFilter.values().length) {
				return;
			}
			highPassFilter = HighPassFilter.values()[selection];
			break;
		case 1:
			if (selection >= LowPassFilter.values().length) {
				return;
			}
			lowPassFilter = LowPassFilter.values()[selection];
			break;
		case 2:
			if (selection >= NotchFilter.values().length)
				return;
			notchFilter = NotchFilter.values()[selection];
			break;
		}
	}

	/**
	 * The getters return null until their stage has been decoded, and toString then shows "null".
	 */
	public HighPassFilter getHighPassFilter() {
		return highPassFilter;
	}

	public LowPassFilter getLowPassFilter() {
		return lowPassFilter;
	}

	public NotchFilter getNotchFilter() {
		return notchFilter;
	}
	
	@Override
	public void update() throws IntelliException {
		for (int i = 0; i < 3; i++) {
			boolean result = sendRequest(new byte[] { REQUEST_ID, (byte) i } );
			if (!result) {
				throw new IntelliException("Reading filter configuration failed");
			}
		}
		this.setChanged();
		this.notifyObservers();
	}

	public String toString() {
		return highPassFilter + ", " + lowPassFilter + ", " +notchFilter;
	}
}
