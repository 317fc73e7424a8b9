/*
 * Data packet whose raw content begins with a type byte, one of the CONTENT_ constants;
 * IntelliRemote.handleData routes each packet by that byte.
 */
package de.cybelor.ecg.connect;

public class PacketData extends Packet {

	public static final int CONTENT_SAMPLE_DATA = 0x0;
	public static final int CONTENT_CHANNEL_PARAMS = 0x1;
	public static final int CONTENT_SAMPLE_RATE = 0x2;
	public static final int CONTENT_DEVICE_OP_MODE = 0x3;
	public static final int CONTENT_SELECTED_CAPTURE_CHNLS = 0x4;
	public static final int CONTENT_SELECTED_DAC_OUT_CHNLS = 0x5;
	public static final int CONTENT_SELECTED_PACE_OUT_CHNLS = 0x6;
	public static final int CONTENT_TEMP = 0x7;

	public static final int CONTENT_DATA_SELECTION = 0x8;
	public static final int CONTENT_TEST_SIGNAL = 0x9;
	public static final int CONTENT_STATUS = 0xA;
	public static final int CONTENT_ACCEL_DATA = 0xB;
	public static final int CONTENT_BATTERY = 0xC;
	public static final int CONTENT_CHANNEL_SCALE = 0xD;
	
	public static final int CONTENT_LEAD_STATUS = 0xF;

	public static final int CONTENT_FILTERS = 0x11;
	public static final int CONTENT_RECORD_NAME = 0x12;
	public static final int CONTENT_VERSION = 0x13;
	public static final int CONTENT_TIME = 0x14;
	public static final int CONTENT_FOPEN = 0x15;
	public static final int CONTENT_FREAD = 0x16;
	public static final int CONTENT_FWRITE = 0x17;
	
	public static final int CONTENT_BPM = 0x18;
	
	private byte[] content;

	public PacketData(byte[] content) {
		this.content = content;
	}

	/**
	 * Reads the first byte as a signed value, so types 0x80 and above come out negative, and an
	 * empty array throws ArrayIndexOutOfBoundsException.
	 */
	public int getContentType(){
		return content[0];
	}
	
	/**
	 * Returns the stored array itself, with the type byte still at index 0.
	 */
	public byte[] getContent() {
		return content;
	}

}
