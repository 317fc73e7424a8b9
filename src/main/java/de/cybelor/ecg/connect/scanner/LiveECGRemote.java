/*
 * An IntelliRemote for one device reached over Bluetooth, adding a background read of the patient
 * file and shortcuts for device commands. updatePatientInfo connects with its own task as the
 * source, reads the file data point, disconnects, and reports the bytes or the error to the
 * scanner listener. startConnect connects on another thread for a caller. Both store their thread
 * in updateThread, which join waits on.
 */
package de.cybelor.ecg.connect.scanner;

import de.cybelor.ecg.connect.DataPointCommand;
import de.cybelor.ecg.connect.DataPointFile;
import de.cybelor.ecg.connect.IntelliException;
import de.cybelor.ecg.connect.IntelliRemote;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveECGRemote extends IntelliRemote {
	
	private static final Logger logger = LoggerFactory.getLogger(LiveECGRemote.class);
	
	private LiveECGScannerListener scannerListener;
	private String btAddr;
	
	/**
	 * Set only after a read succeeds and has been reported, so later calls to updatePatientInfo do
	 * nothing.
	 */
	private boolean updated;
	/**
	 * The thread last started by updatePatientInfo or startConnect; join waits on it.
	 */
	private Thread updateThread;
	
	public LiveECGRemote(String btAddr, LiveECGScannerListener listener) {
		super("btspp://" + btAddr + ":1");
		this.btAddr = btAddr;
		scannerListener = listener;
	}

	public String getBtAddr() {
		return btAddr;
	}

	public void updatePatientInfo() {
		if (updated) {
			return;
		}
		
		Runnable updateTask = new Runnable() {
			
			@Override
			public void run() {
				try {
					logger.trace("Scanner before connect");
					// The task itself is the source, so this read counts as a user of its own; a
					// link that a caller already holds stays open after the disconnect below.
					connect(this);
					logger.trace("Scanner after connect");
					byte[] patientInfo;
					try {
						patientInfo = getPatientInfo();
					} finally {
						// The source disconnects on failure too, so a failed read leaves no link open.
						logger.trace("Scanner before disconnect");
						disconnect(this);
						logger.trace("Scanner after disconnect");
					}
					if (scannerListener != null)
						scannerListener.onPatientReady(btAddr, patientInfo);
					updated = true;
				} catch (IntelliException | IOException e) {
					logger.error("Error getting patient info, message=" + e.getMessage(), e);
					if (scannerListener != null)
						scannerListener.onError(btAddr, e);
				}
			}
			
		};
		
		updateThread = new Thread(updateTask);
		updateThread.start();
		
	}
	
	/**
	 * Needs a live link, since data points exist only between connect and disconnect.
	 */
	public byte[] getPatientInfo() throws IntelliException {
		DataPointFile patientFile = (DataPointFile) getDP(DataPointFile.NAME);
		patientFile.update();
		return patientFile.getFileContent();
	}

	public void sendStartRecordingCommand() throws IntelliException {
		DataPointCommand command = (DataPointCommand) getDP(DataPointCommand.NAME);
		command.sendCommand(DataPointCommand.Command.START_RECORDING);
	}

	public void sendDeleteAllRecordingsCommand() throws IntelliException {
		DataPointCommand command = (DataPointCommand) getDP(DataPointCommand.NAME);
		command.sendCommand(DataPointCommand.Command.CLEANUP);
	}

	public void sendStopRecordingCommand() throws IntelliException {
		DataPointCommand command = (DataPointCommand) getDP(DataPointCommand.NAME);
		command.sendCommand(DataPointCommand.Command.STOP_RECORDING);
	}

	/**
	 * Unlike the other command helpers, this one passes on the result of sendCommand.
	 */
	public boolean sendAutogainCommand() throws IntelliException {
		DataPointCommand command = (DataPointCommand) getDP(DataPointCommand.NAME);
		return command.sendCommand(DataPointCommand.Command.AUTOGAIN);
	}

	/**
	 * Sends initialization command.
	 */
	public void sendStartInitializationCommand() throws IntelliException {
		DataPointCommand command = (DataPointCommand) getDP(DataPointCommand.NAME);
		command.sendCommand(DataPointCommand.Command.START_INITIALIZATION);
	}
	
	/**
	 * Joins update thread.
	 */
	public void join() throws InterruptedException {
		// Only the most recently started thread is waited for.
		if (updateThread == null) {
			return;
		}
		
		if (updateThread.isAlive()) {
			updateThread.join();
		}
	}

	/**
	 * Starts connect in a separate thread.
	 */
	public void startConnect(Object source) {
		Runnable connectTask = new Runnable() {
			
			@Override
			public void run() {
				try {
					logger.trace("Before connect");
					connect(source);
					logger.trace("After connect");
				} catch (IOException e) {
					// Errors go to the listener added for this source, not to the scanner
					// listener.
					listenerMap.get(source).onError(e);
				}
			}
			
		};
		
		updateThread = new Thread(connectTask);
		updateThread.start();
	}
	
	
}
