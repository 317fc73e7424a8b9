/*
 * Mirrors the device clock as a Date and a time zone, both overwritten in place by incoming
 * packets without notifying observers. setCurrentTime sends the host's time, zone offset and
 * daylight correction, and throws IntelliException when sendRequest returns false.
 */
package de.cybelor.ecg.connect;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Data point holding the device time. Supports incoming data packets,
 * requests and setting the current time from host.
 */
public class DataPointTime extends DataPoint {

	public static final String NAME = "Time";
	
	private static final int DATA_TYPE = 0x14;
	private static final int REQUEST_ID = 0x20;
	private static final int UPDATE_ID = 0x21;

	private Date date = new Date();
	private TimeZone timeZone = TimeZone.getDefault();

	public DataPointTime(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(DATA_TYPE, this);
	}

	@Override
	protected void decode(int type, byte[] data) {
		int secondsSinceEpoche = decodeInt(data, 1);
		int rawOffsetSeconds = decodeInt(data, 5);
		// The cast to long before multiplying keeps the milliseconds past the int range, which any
		// current seconds count times 1000 exceeds.
		date.setTime((long)secondsSinceEpoche * 1000);
		timeZone.setRawOffset(rawOffsetSeconds * 1000);
	}

	public Date getDate() {
		return date;
	}
	
	public TimeZone getTimeZone() {
		return timeZone;
	}

	public void setCurrentTime() throws IntelliException {
		Calendar cal = Calendar.getInstance();
		timeZone = cal.getTimeZone();
		int secondsSinceEpoche = (int)(cal.getTimeInMillis() / 1000);
		int rawOffsetSeconds = timeZone.getRawOffset() / 1000;
		int dstCorrection = 0;
		// The correction is sent only while daylight time applies now, e.g. 3600 in summer in a
		// zone that saves one hour.
		if (timeZone.inDaylightTime(cal.getTime())) {
			dstCorrection = timeZone.getDSTSavings() / 1000;
		}
		// One id byte plus three four-byte integers at offsets 1, 5 and 9 gives 13 bytes.
		byte[] dest = new byte[13];
		dest[0] = UPDATE_ID;
		encodeInt(secondsSinceEpoche, dest, 1);
		encodeInt(rawOffsetSeconds, dest, 5);
		encodeInt(dstCorrection, dest, 9);
		boolean result = sendRequest(dest);
		if (result == false) {
			throw new IntelliException(getName() + ": Timeout or NACK");
		}
	}

	@Override
	public void update() throws IntelliException {
		sendRequest(new byte[] { REQUEST_ID });
	}

	@Override
	public String toString() {
		return date.toString();
	}

}
