package de.cybelor.ecg.connect;

/**
 * Data point holding the mask of data types the device sends. Supports
 * incoming data packets, requests and updates from host.
 */
public class DataPointSelection extends DataPoint {

	public static final String NAME = "Selection";

	/**
	 * Bit flags that can be combined, for example ECG and BPM data give 0x01 | 0x04 = 0x05.
	 */
	public static final int SELECTION_MASK_ECG_DATA   = 0x01;
	public static final int SELECTION_MASK_ACCEL_DATA = 0x02;
	public static final int SELECTION_MASK_BPM_DATA   = 0x04;
	public static final int SELECTION_MASK_LOG_DATA   = 0x80;

	private static final int DATA_TYPE = 8;
	private static final int REQUEST_ID = 13;
	private static final int UPDATE_ID = 14;

	private int selectionMask;

	public DataPointSelection(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		// The reported mask is stored as an unsigned byte; observers are notified only when it
		// differs from the stored one.
		int newSelection = data[1] & 0xff;
		if (newSelection != selectionMask) {
			selectionMask = newSelection;
			setChanged();
			notifyObservers();
		}
	}

	public int getSelectionMask() {
		return selectionMask;
	}

	/**
	 * The stored mask is updated only after the device acknowledged it, so a failed request can
	 * be sent again.
	 */
	public void setSelectionMask(int selectionMask) throws IntelliException {
		// An unchanged mask sends nothing and cannot fail.
		if (selectionMask != this.selectionMask) {
			boolean result = sendRequest(new byte[] { UPDATE_ID,
					(byte) selectionMask });
			if (result == false) {
				throw new IntelliException(getName() + ": Timeout or NACK");
			}
			this.selectionMask = selectionMask;
		}
	}

	@Override
	public void update() throws IntelliException {
		// The request result is ignored; the answer arrives later as a data packet.
		sendRequest(new byte[] { REQUEST_ID });
	}

	@Override
	public String toString() {
		return String.valueOf(selectionMask);
	}

}
