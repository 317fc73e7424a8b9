/*
 * Keeps the last lead value reported for each of a fixed number of channels, three by default,
 * filed by the channel byte of incoming packets. update requests every channel in turn and
 * notifies observers only after all requests succeed; decode itself does not notify.
 */
package de.cybelor.ecg.connect;

/**
 * Data point that supports automatic updates by incoming data
 * packets and also requests from remote device.
 */
public class DataPointLeadStatus extends DataPoint {

	public static final String NAME = "LeadStatus";
	
	private static final int DATA_TYPE = 15;
	private static final int REQUEST_ID = 24;
	
	private class LeadStatus {
		
		private int leadValue;
		
		private LeadStatus(byte[] data) {
			leadValue = DataPoint.decodeInt(data, 4);
		}

		@Override
		public String toString() {
			return "[" + leadValue + "]";
		}
		
	}

	private int channels;
	private LeadStatus[] leadStatus;

	public DataPointLeadStatus(DataPointUpdater updater) {
		this(updater, 3);
	}

	public DataPointLeadStatus(DataPointUpdater updater, int channels) {
		super(NAME, updater);
		this.channels = channels;
		leadStatus = new LeadStatus[channels];
		updater.registerForData(DATA_TYPE, this);
	}
	
	@Override
	protected void decode(int type, byte[] data) {
		// Byte 1 holds the channel; as a signed byte, values 128 to 255 arrive negative and are
		// dropped by the check below.
		int channelNumber = data[1];
		// ignore channels outside of the configured channel count
		if (channelNumber >= channels || channelNumber < 0) {
			return;
		}
		leadStatus[channelNumber] = new LeadStatus(data);
	}

	public int getChannels() {
		return this.channels;
	}

	/**
	 * Returns -1 both for a channel outside the configured range and for one that has had no
	 * packet yet.
	 */
	public int getLeadStatus(int channel) {
		if (channel >= channels || channel < 0) {
			return -1;
		}
		if (leadStatus[channel] == null) {
			return -1;
		}
		return leadStatus[channel].leadValue;
	}

	@Override
	public void update() throws IntelliException {
		for (int i=0; i<channels; i++) {
			boolean result = sendRequest(new byte[] {REQUEST_ID, (byte)i});
			if (result == false) {
				throw new IntelliException("Reading lead status failed");
			}
		}
		setChanged();
		notifyObservers();
	}

	@Override
	public String toString() {
		String result = "";
		for (int i=0; i<channels; i++) {
			// Channels without a packet yet print as null, so three channels may give
			// "[1],null,[0]," with a trailing comma.
			result += leadStatus[i] + ",";
		}
		return result;
	}


}
