/*
 * Holds per-channel ADS settings (mode, gain and mux), filled by decode from payloads whose byte 1
 * names the channel and whose bytes 2 to 4 carry the three values. update asks for each channel in
 * turn, and setGain writes one channel back with its mode and mux unchanged.
 */
package de.cybelor.ecg.connect;

public class DataPointADSChannelParams extends DataPoint {

	public static final String NAME = "ADSChannelParams";
	private static final int DATA_TYPE = 1;
	private static final int REQUEST_ID = 1;
	private static final int UPDATE_ID = 0;

	private class ADSSettings {
		private int adsMode;
		private int adsGain;
		private int muxMode;

		/**
		 * Bytes are read as signed, so 0xFF becomes -1.
		 */
		private ADSSettings(byte[] data) {
			adsMode = data[2];
			adsGain = data[3];
			muxMode = data[4];

		}

		private void encode(byte[] dest) {
			dest[2] = (byte) adsMode;
			dest[3] = (byte) adsGain;
			dest[4] = (byte) muxMode;
		}

		@Override
		public String toString() {
			return "[" + adsMode + "," + adsGain + "," + muxMode + "]";
		}
	}

	private int channels;
	private ADSSettings[] adsSettings;

	public DataPointADSChannelParams(DataPointUpdater updater) {
		this(updater, 3);
	}

	public DataPointADSChannelParams(DataPointUpdater updater, int channels) {
		super(NAME, updater);
		this.channels = channels;

		// Entries stay null until a payload for that channel is decoded.
		adsSettings = new ADSSettings[channels];

		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		int channelNumber = data[1];

		// Payloads for channel numbers outside the array are dropped.
		if (channelNumber >= channels || channelNumber < 0)
			return;

		adsSettings[channelNumber] = new ADSSettings(data);
	}

	public int getChannels() {
		return channels;
	}

	/**
	 * Returns -1 both for an unknown channel and for one not yet read.
	 */
	public int getGain(int channel) {
		if (channel >= channels || channel < 0)
			return -1;

		if (adsSettings[channel] == null)
			return -1;

		return adsSettings[channel].adsGain;
	}

	public void setGain(int channel, int newGain) throws IntelliException {
		if (channel >= channels || channel < 0) {
			throw new IntelliException("Invalid channel number");
		}

		// Reads all channels first when this one has no settings yet.
		if (adsSettings[channel] == null) {
			update();
		}

		adsSettings[channel].adsGain = newGain;

		// Message layout: update id, channel, then mode, gain and mux at bytes 2 to 4; the gain is
		// cast to a byte.
		byte[] dest = new byte[5];
		dest[0] = UPDATE_ID;
		dest[1] = (byte) channel;
		adsSettings[channel].encode(dest);

		boolean result = sendRequest(dest);

		if (!result) {
			throw new IntelliException(getName() + ": Timeout or NACK");
		}
	}

	@Override
	public void update() throws IntelliException {
		for (int i = 0; i < channels; i++) {
			boolean result = sendRequest(new byte[] { REQUEST_ID, (byte) i });
			if (!result) {
				throw new IntelliException("Reading ADS Settings failed");
			}
		}

		this.setChanged();
		this.notifyObservers();
	}

	public String toString() {
		String result = "";
		for (int i = 0; i < channels; i++) {
			// Unread channels print as null, e.g. "[1,6,0],null,null,".
			result += adsSettings[i] + ",";
		}
		return result;
	}
}
