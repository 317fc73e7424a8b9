/*
 * Decodes streamed ECG samples into one short array per channel and checks a 16-bit sequence
 * number to notice gaps. Each decode overwrites the arrays and notifies observers; update sends
 * nothing.
 */
package de.cybelor.ecg.connect;

public class DataPointECG extends DataPoint {

	public static final String NAME = "ECGData";
	private static final int DATA_TYPE = 0x00;
	private static final int HEADER_LENGTH = 8;
	private static final int DEFAULT_CHANNELS = 3;

	private short[][] dataArray;
	private int length;

	private int channels;
	private int sampleSize;
	private int sampleCounter;

	public DataPointECG(DataPointUpdater updater) {
		this(updater, DEFAULT_CHANNELS);
	}

	public DataPointECG(DataPointUpdater updater, int channels) {
		super(NAME, updater);
		this.channels = channels;
		sampleSize = 2 * channels;
		dataArray = new short[channels][];
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		int seqNumber = decodeUnsignedShort(data, 4);
		// The sample count comes from byte 6, not from the payload length. Samples start after the
		// 8-byte header, at 8 + 6i + 2j for channel j of sample i with 3 channels.
		int samples = data[6];

		if (seqNumber != sampleCounter) {
			System.out.println("Synchronize sample counter - data may be lost");
			sampleCounter = seqNumber;
		}
		checkLength(samples);
		for (int i = 0; i < samples; i++) {
			for (int j = 0; j < channels; j++) {
				dataArray[j][i] = (short) decodeShort(data, HEADER_LENGTH + i
						* sampleSize + j * 2);
			}
		}
		sampleCounter += samples;
		// Wraps like the unsigned 16-bit sequence number, e.g. 65530 + 10 becomes 4.
		if (sampleCounter >= 65536) {
			sampleCounter -= 65536;
		}
		length = samples;

		this.setChanged();
		this.notifyObservers();
	}

	private void checkLength(int samples) {
		// Grows all channel arrays with 64 spare slots, so readers must use length(), not the
		// array length.
		if (dataArray[0] == null || dataArray[0].length < samples) {
			for (int i = 0; i < channels; i++) {
				dataArray[i] = new short[samples + 64];
			}
		}
	}

	public int getChannels() {
		return channels;
	}

	public int length() {
		return length;
	}

	public short[] getData(int channel) {
		if (channel < 0 || channel >= channels) {
			return null;
		} else {
			return dataArray[channel];
		}
	}

	public short[][] getDataArray() {
		return dataArray;
	}

	@Override
	public void update() throws IntelliException {
		// Does nothing
	}

	public String toString() {
		return NAME;
	}
}
