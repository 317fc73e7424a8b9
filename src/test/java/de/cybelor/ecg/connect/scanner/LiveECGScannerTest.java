/*
 * Runs LiveECGScanner over the emulated Bluetooth host with two EcgDeviceStandIn devices that are
 * started once for all tests, one of them holding a patient file. A listener records every scanner
 * callback as a string. The scan helper waits for the scan and then for the patient read that the
 * scan started on the first device's remote. Tests check which devices are reported and kept as
 * remotes, how a failed patient read is retried, that a connected remote survives a rescan, and
 * that a scan with the radio off fails without breaking later scans.
 */
package de.cybelor.ecg.connect.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import de.cybelor.ecg.connect.DataPointFile;
import de.cybelor.ecg.connect.stubs.EcgDeviceStandIn;
import de.cybelor.ecg.connect.stubs.EmulatedBluetooth;

public class LiveECGScannerTest {

	private static final String ECG_ADDRESS = "008025450001";
	private static final String OTHER_ADDRESS = "008025450002";
	private static final String PATIENT = "Patient: John Doe";

	private static EcgDeviceStandIn device;

	/**
	 * Synchronized because callbacks may arrive on the scanner's threads while the test reads the
	 * list.
	 */
	private final List<String> events = Collections.synchronizedList(new ArrayList<>());
	private final LiveECGScanner scanner = new LiveECGScanner();
	private final LiveECGScannerListener listener = new LiveECGScannerListener() {
		public void onDeviceFound(String btAddr, String name) {
			events.add("found " + btAddr + " " + name);
		}

		public void onDeviceUpdate(String btAddr, String name) {
			events.add("update " + btAddr + " " + name);
		}

		public void onDeviceLost(String btAddr) {
			events.add("lost " + btAddr);
		}

		public void onPatientReady(String btAddr, byte[] patientInfo) {
			events.add("patient " + btAddr + " " + new String(patientInfo));
		}

		public void onError(String btAddr, Exception e) {
			events.add("error " + btAddr);
		}
	};

	@BeforeClass
	public static void startDevices() throws Exception {
		EmulatedBluetooth.startHost();
		device = new EcgDeviceStandIn(ECG_ADDRESS);
		device.files.put(DataPointFile.PATIENT_FILE_ID, PATIENT.getBytes());
		device.start();
		// This second device must never appear in any event, as the first test checks.
		new EcgDeviceStandIn(OTHER_ADDRESS).start();
	}

	@After
	public void shutdown() throws Exception {
		// The scanner is shut down after each test, while both devices keep running across tests.
		scanner.shutdown();
	}

	/**
	 * Scans, then waits for the patient read that the scan started.
	 */
	private void scan() throws Exception {
		assertTrue(scanner.startScan(listener));
		scanner.join();
		scanner.getRemote(ECG_ADDRESS).join();
	}

	@Test(timeout = 20000)
	public void reportsFoundUpdatedAndLostDevicesThatPassTheFilter() throws Exception {
		scan();
		assertTrue(events.contains("found " + ECG_ADDRESS + " WalkFree 0001"));
		assertNotNull(scanner.getRemote(ECG_ADDRESS));
		// The other device must appear in no event and get no remote.
		assertFalse(events.toString().contains(OTHER_ADDRESS));
		assertNull(scanner.getRemote(OTHER_ADDRESS));

		events.clear();
		// A second scan of the same device reports update rather than found.
		scan();
		assertTrue(events.contains("update " + ECG_ADDRESS + " WalkFree 0001"));

		// While undiscoverable for one scan, the device is reported lost and its remote removed.
		// The finally block makes it discoverable again so later tests find it.
		EmulatedBluetooth.setDiscoverable(ECG_ADDRESS, false);
		try {
			assertTrue(scanner.startScan(listener));
			scanner.join();
		} finally {
			EmulatedBluetooth.setDiscoverable(ECG_ADDRESS, true);
		}
		assertTrue(events.contains("lost " + ECG_ADDRESS));
		assertNull(scanner.getRemote(ECG_ADDRESS));
	}

	@Test(timeout = 20000)
	public void failedPatientReadClosesItsLinkAndIsTriedAgainOnTheNextScan() throws Exception {
		device.nackNextRequest();
		scan();
		assertTrue(events.contains("error " + ECG_ADDRESS));
		assertFalse(scanner.getRemote(ECG_ADDRESS).isConnected());

		scan();
		assertTrue(events.contains("patient " + ECG_ADDRESS + " " + PATIENT));
	}

	@Test(timeout = 20000)
	public void rescanKeepsTheConnectedRemote() throws Exception {
		scan();
		LiveECGRemote remote = scanner.getRemote(ECG_ADDRESS);
		remote.connect(this);
		scan();
		// The rescan keeps the same remote object, so disconnecting through the scanner's remote
		// also disconnects the earlier reference.
		assertTrue(scanner.getRemote(ECG_ADDRESS).isConnected());
		scanner.getRemote(ECG_ADDRESS).disconnect(this);
		assertFalse(remote.isConnected());
	}

	@Test(timeout = 20000)
	public void scanWithTheRadioOffFailsAndLaterScansFindDevices() throws Exception {
		EmulatedBluetooth.setHostPower(false);
		try {
			// With the radio off, startScan returns false, yet join still returns.
			assertFalse(scanner.startScan(listener));
			scanner.join();
		} finally {
			EmulatedBluetooth.setHostPower(true);
		}
		scan();
		// Exactly one found event, since the failed scan reported none.
		assertEquals(1, events.stream().filter(e -> e.startsWith("found " + ECG_ADDRESS)).count());
	}
}
