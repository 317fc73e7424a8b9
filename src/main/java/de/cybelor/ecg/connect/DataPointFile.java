/*
 * Reads or writes a whole device file, chosen by fileID, through a sequence of requests: open,
 * then repeated reads or writes, then close. decode handles the three registered types and sets
 * the shared fields fileContent, filePos, bytesRead, bytesWritten and decodeError. update and
 * writeFile check those fields after each sendRequest to decide whether to continue. Both finish
 * by notifying observers, with the full content in fileContent.
 */
package de.cybelor.ecg.connect;

import java.util.Arrays;

/**
 * File upload/download
 */
public class DataPointFile extends DataPoint {

	public static final String NAME = "File";
	// Data types from host
	private static final int OPEN_REQUEST = 34;
	private static final int READ_REQUEST = 37;
	private static final int WRITE_REQUEST = 38;
	private static final int CLOSE_REQUEST = 35;

	// Data types from stamp
	private static final int OPEN_TYPE = 21;
	private static final int READ_TYPE = 22;
	private static final int WRITE_TYPE = 23;
	public static final int PATIENT_FILE_ID = 16;

	public static final int OPEN_TIMEOUT = 2000;
	public static final int READ_TIMEOUT = 2000;
	public static final int WRITE_TIMEOUT = 2000;

	private byte[] fileContent;
	private int fileID;
	private int filePos;
	private int bytesRead;
	private int bytesWritten;
	private boolean decodeError;

	public DataPointFile(DataPointUpdater updater) {
		super(NAME, updater);
		updater.registerForData(OPEN_TYPE, this);
		updater.registerForData(READ_TYPE, this);
		updater.registerForData(WRITE_TYPE, this);

		fileID = PATIENT_FILE_ID;
	}

	@Override
	protected void decode(int type, byte[] data) {
		int fsize;

		switch (type) {
		case OPEN_TYPE:
			fsize = decodeInt(data, 4);
			logger.trace("Open file, size={} bytes", fsize);
			filePos = 0;
			// A negative size leaves an empty buffer and flags the error, which stops the read
			// loop.
			if (fsize < 0) {
				fileContent = new byte[0];
				decodeError = true;
			} else {
				fileContent = new byte[fsize];
				decodeError = false;
			}
			break;

		case READ_TYPE:
			int len = decodeUnsignedShort(data, 2);
			if (len > 0) {
				// Rejects a chunk that has no open buffer, would run past the announced size, or
				// claims more bytes than follow the 4-byte header; e.g. filePos 100 and len 200
				// overflow a 250-byte buffer.
				if (fileContent == null || filePos + len > fileContent.length
						|| len > data.length - 4) {
					decodeError = true;
				} else {
					System.arraycopy(data, 4, fileContent, filePos, len);
					filePos += len;
				}
			}
			// Set even for rejected chunks, so update does not take them for end of file and goes
			// on to the decodeError check.
			bytesRead = len;
			break;

		case WRITE_TYPE:
			bytesWritten = decodeUnsignedShort(data, 2);
			break;
		}
	}

	public void setFileID(int fileID) {
		this.fileID = fileID;
	}

	public int getFileID() {
		return fileID;
	}

	public byte[] getFileContent() {
		return fileContent;
	}

	/**
	 * fileContent is null until an open reply is decoded or writeFile completes.
	 */
	public int size() {
		return fileContent.length;
	}

	public void writeFile(byte[] fileContent) throws IntelliException {
		boolean result = sendRequest(new byte[] { OPEN_REQUEST, (byte) fileID,
				0, 0 }, OPEN_TIMEOUT);
		if (!result) {
			throw new IntelliException(getName() + ": Open failed");
		}

		int pos = 0;
		// Holds up to 238 content bytes per request after the 2-byte header; a 500-byte file goes
		// out as 238, 238 and 24 if each chunk is fully accepted.
		byte[] req = new byte[240];
		req[0] = WRITE_REQUEST;
		req[1] = 0;
		while (result) {
			int toWrite = fileContent.length - pos;
			if (toWrite > (req.length - 2)) {
				toWrite = req.length - 2;
			}
			if (toWrite == 0) {
				break;
			}
			System.arraycopy(fileContent, pos, req, 2, toWrite);

			// Reset so that a missing write reply reads as nothing accepted.
			bytesWritten = 0;
			result = sendRequest(Arrays.copyOf(req, toWrite + 2), WRITE_TIMEOUT);
			if (!result) {
				throw new IntelliException(getName() + ": Write failed");
			}
			if (bytesWritten == 0) {
				throw new IntelliException(getName()
						+ ": Write failed - data not accepted");
			}
			// Advances by what the device reports, so any part it did not accept is sent again in
			// the next request.
			pos += bytesWritten;
		}

		result = sendRequest(new byte[] { CLOSE_REQUEST }, READ_TIMEOUT);
		if (!result) {
			throw new IntelliException(getName() + ": Close failed");
		}

		// Keeps its own copy, so later changes to the caller's array do not alter it.
		this.fileContent = new byte[fileContent.length];
		System.arraycopy(fileContent, 0, this.fileContent, 0,
				fileContent.length);

		setChanged();
		notifyObservers();

	}

	@Override
	public void update() throws IntelliException {
		boolean result = sendRequest(new byte[] { OPEN_REQUEST, (byte) fileID,
				0, 0 }, OPEN_TIMEOUT);
		if (!result) {
			throw new IntelliException(getName() + ": Open failed");
		}

		while (result) {
			bytesRead = 0;
			byte[] req = { READ_REQUEST, 0, 0, 0 };
			encodeShort(0xffff, req, 2);

			result = sendRequest(req, READ_TIMEOUT);
			// Zero after the reset means no data came, which is taken as end of file.
			if (bytesRead == 0) {
				break;
			}
			if (decodeError) {
				throw new IntelliException(getName()
						+ ": Decoding file failed");
			}
		}

		if (!result) {
			throw new IntelliException(getName() + ": Read failed");
		}

		result = sendRequest(new byte[] { CLOSE_REQUEST }, READ_TIMEOUT);
		if (!result) {
			throw new IntelliException(getName() + ": Close failed");
		}

		setChanged();
		notifyObservers();
	}

	public String toString() {
		return NAME + fileID;
	}
}
