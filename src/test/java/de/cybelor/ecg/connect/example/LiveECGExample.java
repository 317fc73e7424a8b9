/*
 * Runs the library end to end against an EcgDeviceStandIn on the emulated Bluetooth host. It fills
 * the device's state, scans, and waits both for the scan and for the patient read that the scan
 * starts on the remote. It then registers a connection listener under a source object and connects
 * with it. After that it sets the clock, updates and prints every data point, starts
 * initialization and recording, and turns on ECG streaming until one batch of samples has been
 * printed. Finally it switches streaming off, stops recording, disconnects the source and shuts
 * the scanner down.
 */
package de.cybelor.ecg.connect.example;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import de.cybelor.ecg.connect.DataPoint;
import de.cybelor.ecg.connect.DataPointECG;
import de.cybelor.ecg.connect.DataPointFile;
import de.cybelor.ecg.connect.DataPointFilter.HighPassFilter;
import de.cybelor.ecg.connect.DataPointSelection;
import de.cybelor.ecg.connect.DataPointTime;
import de.cybelor.ecg.connect.IntelliRemoteListener;
import de.cybelor.ecg.connect.scanner.LiveECGRemote;
import de.cybelor.ecg.connect.scanner.LiveECGScanner;
import de.cybelor.ecg.connect.scanner.LiveECGScannerListener;
import de.cybelor.ecg.connect.stubs.EcgDeviceStandIn;
import de.cybelor.ecg.connect.stubs.EmulatedBluetooth;

/**
 * Uses the library as a caller does, against the ECG device stand-in on BlueCove's emulated
 * Bluetooth stack: scan, patient info, connect, device state, commands, live ECG, disconnect.
 */
public class LiveECGExample {

	private static final String ADDRESS = "008025450001";

	public static void main(String[] args) throws Exception {
		// The emulated host is started before the device and the scanner are created.
		EmulatedBluetooth.startHost();
		EcgDeviceStandIn device = new EcgDeviceStandIn(ADDRESS);
		device.files.put(DataPointFile.PATIENT_FILE_ID, "Patient: Jane Doe, born 1970-01-01".getBytes());
		device.batteryLevel = 87;
		device.batteryVoltage = 3950;
		device.temperatureTenths = 365;
		device.version = "ECG 2.4.1";
		device.sampleRate = 500;
		device.leadStatus = new int[] { 0, 1, 0 };
		// The high-pass stage is given as a HighPassFilter ordinal; the other stages are raw
		// codes.
		device.filters = new int[] { HighPassFilter.FC_0_5Hz.ordinal(), 2, 1 };
		device.fullRange = new int[] { 4000, 4000, 4000 };
		device.scaleGain = new float[] { 1.5f, 1.5f, 2.0f };
		device.adsGain = new int[] { 6, 6, 6 };
		// Three samples of three channels each; the device sends all three in one ECG packet every
		// period.
		device.ecgSamples = new short[][] { { 100, -100, 50 }, { 120, -80, 60 }, { 90, -110, 40 } };
		// start() returns only once the device's service accepts connections, so the scan can find
		// it.
		device.start();

		LiveECGScanner scanner = new LiveECGScanner();
		scanner.startScan(new LiveECGScannerListener() {
			public void onDeviceFound(String btAddr, String name) {
				System.out.println("Found " + btAddr + " (" + name + ")");
			}

			public void onDeviceUpdate(String btAddr, String name) {
				System.out.println("Updated " + btAddr + " (" + name + ")");
			}

			public void onDeviceLost(String btAddr) {
				System.out.println("Lost " + btAddr);
			}

			public void onPatientReady(String btAddr, byte[] patientInfo) {
				System.out.println("Patient info of " + btAddr + ": " + new String(patientInfo));
			}

			public void onError(String btAddr, Exception e) {
				System.out.println("Error of " + btAddr + ": " + e);
			}
		});
		// The scanner's join waits for the scan to end; the remote's join then waits for the
		// patient read that the scan started.
		scanner.join();

		LiveECGRemote remote = scanner.getRemote(ADDRESS);
		remote.join();
		// The same object is the key for the listener, for connect and for disconnect.
		Object source = new Object();
		remote.addListener(source, new IntelliRemoteListener() {
			public void onStartConnecting() {
				System.out.println("Connecting");
			}

			public void onConnected() {
				System.out.println("Connected");
			}

			public void onStartDisconnecting() {
				System.out.println("Disconnecting");
			}

			public void onDisconnected() {
				System.out.println("Disconnected");
			}

			public void onError(Exception error) {
				System.out.println("Error: " + error);
			}
		});
		remote.connect(source);

		((DataPointTime) remote.getDP(DataPointTime.NAME)).setCurrentTime();
		for (DataPoint dp : remote.getDPList()) {
			// update() fetches each data point's value from the device before it is printed.
			dp.update();
			System.out.println(dp.getName() + ": " + dp);
		}

		remote.sendStartInitializationCommand();
		remote.sendStartRecordingCommand();

		DataPointECG ecg = (DataPointECG) remote.getDP(DataPointECG.NAME);
		CountDownLatch samples = new CountDownLatch(1);
		// The observer may fire for every streamed batch; the latch count lets it print only the
		// first one.
		ecg.addObserver((o, arg) -> {
			if (samples.getCount() > 0) {
				for (int ch = 0; ch < ecg.getChannels(); ch++) {
					// Each channel's array is cut to length() before printing.
					System.out.println("ECG channel " + ch + ": " + Arrays.toString(Arrays.copyOf(ecg.getData(ch), ecg.length())));
				}
				samples.countDown();
			}
		});
		DataPointSelection selection = (DataPointSelection) remote.getDP(DataPointSelection.NAME);
		// Setting the ECG bit makes the device stream, and await blocks until the observer has
		// printed once.
		selection.setSelectionMask(DataPointSelection.SELECTION_MASK_ECG_DATA);
		samples.await();
		// Streaming is switched off before recording stops and the link closes.
		selection.setSelectionMask(0);

		remote.sendStopRecordingCommand();
		remote.disconnect(source);
		scanner.shutdown();
	}
}
