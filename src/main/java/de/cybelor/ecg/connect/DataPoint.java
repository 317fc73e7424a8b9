/*
 * Base for device values that are read by sending requests through a shared DataPointUpdater and
 * filled in by decode. Subclasses implement update to issue requests and decode to parse payloads,
 * and they notify Observable listeners themselves when something changes. The static helpers only
 * forward to IntelliProtocol, reordering the arguments from value, array, position.
 */
package de.cybelor.ecg.connect;

import java.util.Observable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DataPoint extends Observable {

	protected static final Logger logger = LoggerFactory.getLogger(DataPoint.class);
	
	/**
	 * Timeout passed with a request when the caller gives none.
	 */
	private static final int DEFAULT_TIMEOUT = 1000;

	private String name;
	private DataPointUpdater updater;

	/**
	 * Receives the data type along with the payload, so one subclass can handle several types.
	 */
	protected abstract void decode(int type, byte[] data);

	public DataPoint(String name, DataPointUpdater updater) {
		this.name = name;
		this.updater = updater;
	}

	public String getName() {
		return name;
	}

	protected boolean sendRequest(byte[] content, int timeout)
			throws IntelliException {
		return updater.sendRequest(content, timeout);
	}

	protected boolean sendRequest(byte[] content) throws IntelliException {
		return updater.sendRequest(content, DEFAULT_TIMEOUT);
	}

	public abstract void update() throws IntelliException;

	@Override
	public String toString() {
		return name;
	}

	protected static void encodeShort(int value, byte[] dest, int pos) {
		IntelliProtocol.encodeShort(dest, pos, value);
	}

	protected static void encodeInt(int value, byte[] dest, int pos) {
		IntelliProtocol.encodeInt(dest, pos, value);
	}

	protected static int decodeInt(byte[] src, int pos) {
		return IntelliProtocol.decodeInt(src, pos);
	}

	protected static int decodeUnsignedShort(byte[] src, int pos) {
		return IntelliProtocol.decodeUnsignedShort(src, pos);
	}

	protected static int decodeShort(byte[] src, int pos) {
		return IntelliProtocol.decodeShort(src, pos);
	}

	protected static float decodeFloat(byte[] src, int pos) {
		return IntelliProtocol.decodeFloat(src, pos);
	}
}
