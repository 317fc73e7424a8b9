/*
 * Holds a full-range integer and a float gain per channel, filled by decode from payloads whose
 * byte 1 names the channel, with the integer at byte 4 and the float at byte 8. update requests
 * each channel in turn and throws on the first failed request. The full range cannot be written.
 */
package de.cybelor.ecg.connect;

public class DataPointChannelScale extends DataPoint {

	private class ChannelScale {

		private int fullRange;
		private float gain;

		private ChannelScale(byte[] data) {
			fullRange = decodeInt(data, 4);
			gain = decodeFloat(data, 8);
		}

		public String toString() {
			return "[" + fullRange + "," + gain + "]";
		}
	}

	public static final String NAME = "ChannelScale";
	private static final int DATA_TYPE = 27;
	private static final int REQUEST_ID = 40;

	private int channels;
	private ChannelScale[] channelScale;

	public DataPointChannelScale(DataPointUpdater updater) {
		this(updater, 3);
	}

	public DataPointChannelScale(DataPointUpdater updater, int channels) {
		super(NAME, updater);
		this.channels = channels;

		channelScale = new ChannelScale[channels];

		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		int channelNumber = data[1];

		// Channel numbers outside the array are ignored, so those entries stay null.
		if (channelNumber >= channels || channelNumber < 0)
			return;

		channelScale[channelNumber] = new ChannelScale(data);
	}

	public int getChannels() {
		return channels;
	}

	/**
	 * Returns -1 both for an unknown channel and for one not yet read.
	 */
	public int getFullRange(int channel) {
		if (channel >= channels || channel < 0)
			return -1;

		if (channelScale[channel] == null)
			return -1;

		return channelScale[channel].fullRange;
	}

	/**
	 * Returns the gain of the given channel, or 1 if the channel is invalid
	 * or its scale has not been read yet.
	 */
	public float getGain(int channel) {
		if (channel >= channels || channel < 0)
			return 1;

		if (channelScale[channel] == null)
			return 1;

		return channelScale[channel].gain;
	}

	/**
	 * Always throws, whatever the arguments.
	 */
	public void setFullRange(int channel, int newValue) throws IntelliException {
		throw new IntelliException("Not supported");
	}

	@Override
	public void update() throws IntelliException {
		for (int i = 0; i < channels; i++) {
			boolean result = sendRequest(new byte[] { REQUEST_ID, (byte) i });
			if (!result) {
				throw new IntelliException("Reading channel scale failed");
			}
		}

		// Observers are notified once after all requests, not once per channel.
		this.setChanged();
		this.notifyObservers();
	}

	public String toString() {
		String result = "";
		for (int i = 0; i < channels; i++) {
			// Unread channels print as "null"; read ones print as "[fullRange,gain]".
			result += channelScale[i] + ",";
		}
		return result;
	}
}
