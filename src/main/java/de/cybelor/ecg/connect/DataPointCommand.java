/*
 * Sends one-shot device commands as 4-byte requests: the request id, a command code and two zero
 * bytes. It returns whether sendRequest succeeded. It registers for no data type, so decode and
 * update do nothing.
 */
package de.cybelor.ecg.connect;

public class DataPointCommand extends DataPoint {

	private static final int AUTOGAIN_TIMEOUT = 10000;

	public enum Command {
		START_RECORDING, STOP_RECORDING, START_INITIALIZATION, CLEANUP, AUTOGAIN
	}

	public static final String NAME = "Command";
	private static final int REQUEST_ID = 18;

	public DataPointCommand(DataPointUpdater updater) {
		super(NAME, updater);
	}

	public boolean sendCommand(Command cmd) throws IntelliException {
		switch (cmd) {
		case START_RECORDING:
			return sendRequest(new byte[] { REQUEST_ID, 3, 0, 0 });
		case STOP_RECORDING:
			return sendRequest(new byte[] { REQUEST_ID, 4, 0, 0 });
		case START_INITIALIZATION:
			return sendRequest(new byte[] { REQUEST_ID, 7, 0, 0 });
		case CLEANUP:
			return sendRequest(new byte[] { REQUEST_ID, 8, 0, 0 });
		case AUTOGAIN:
			// Autogain gets a 10000 timeout instead of the default 1000.
			return sendRequest(new byte[] { REQUEST_ID, 9, 0, 0 }, AUTOGAIN_TIMEOUT);
		// Not reached for the current enum values, since each one has a case; a null command
		// throws from the switch instead.
		default:
			throw new IntelliException("Command not supported");
		}

	}

	@Override
	protected void decode(int type, byte[] data) {
		// does nothing
	}

	@Override
	public void update() throws IntelliException {
		// does nothing
	}

	public String toString() {
		return NAME;
	}
}
