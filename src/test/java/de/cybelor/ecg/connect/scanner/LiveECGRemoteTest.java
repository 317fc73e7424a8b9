/*
 * Drives a LiveECGRemote against one EcgDeviceStandIn that is shared by all tests and started once
 * on the emulated Bluetooth host. Listeners registered per source write connection events as
 * strings into a queue, so tests can check both their order and their content. Tests set the
 * device's public fields before connecting and read them back through data points, or they check
 * what the remote's commands and settings did to those fields. Because the device outlives each
 * test, tests that change streaming reset the selection mask, and each test's remote is shut down
 * afterwards.
 */
package de.cybelor.ecg.connect.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import de.cybelor.ecg.connect.DataPoint;
import de.cybelor.ecg.connect.DataPointADSChannelParams;
import de.cybelor.ecg.connect.DataPointAccel;
import de.cybelor.ecg.connect.DataPointBPM;
import de.cybelor.ecg.connect.DataPointBattery;
import de.cybelor.ecg.connect.DataPointChannelScale;
import de.cybelor.ecg.connect.DataPointECG;
import de.cybelor.ecg.connect.DataPointFile;
import de.cybelor.ecg.connect.DataPointFilter;
import de.cybelor.ecg.connect.DataPointLeadStatus;
import de.cybelor.ecg.connect.DataPointLog;
import de.cybelor.ecg.connect.DataPointSampleRate;
import de.cybelor.ecg.connect.DataPointSelection;
import de.cybelor.ecg.connect.DataPointStatus;
import de.cybelor.ecg.connect.DataPointStatus.RecordingStatus;
import de.cybelor.ecg.connect.DataPointStatus.SystemStatus;
import de.cybelor.ecg.connect.DataPointTemperature;
import de.cybelor.ecg.connect.DataPointTime;
import de.cybelor.ecg.connect.DataPointVersion;
import de.cybelor.ecg.connect.IntelliException;
import de.cybelor.ecg.connect.IntelliRemoteListener;
import de.cybelor.ecg.connect.stubs.EcgDeviceStandIn;
import de.cybelor.ecg.connect.stubs.EmulatedBluetooth;

public class LiveECGRemoteTest {

	private static final String ADDRESS = "008025450003";

	/**
	 * Shared by all tests, so values set in one test carry over into the next.
	 */
	private static EcgDeviceStandIn device;

	private final LiveECGRemote remote = new LiveECGRemote(ADDRESS, null);
	/**
	 * A blocking queue, so tests can wait with poll for events fired from the link's own threads.
	 */
	private final BlockingQueue<String> events = new LinkedBlockingQueue<>();

	@BeforeClass
	public static void startDevice() throws Exception {
		EmulatedBluetooth.startHost();
		device = new EcgDeviceStandIn(ADDRESS);
		device.start();
	}

	@After
	public void shutdown() throws Exception {
		remote.shutdown();
	}

	/**
	 * Each event is prefixed with its source so tests can tell whose listener heard it.
	 */
	private IntelliRemoteListener listener(String source) {
		return new IntelliRemoteListener() {
			public void onStartConnecting() {
				events.add(source + " connecting");
			}

			public void onConnected() {
				events.add(source + " connected");
			}

			public void onStartDisconnecting() {
				events.add(source + " disconnecting");
			}

			public void onDisconnected() {
				events.add(source + " disconnected");
			}

			public void onError(Exception error) {
				events.add(source + " error");
			}
		};
	}

	@SuppressWarnings("unchecked")
	private <T extends DataPoint> T dp(String name) {
		return (T) remote.getDP(name);
	}

	private void connectSourcesAAndB() throws Exception {
		remote.addListener("a", listener("a"));
		remote.addListener("b", listener("b"));
		// The connects return in turn, which is why a's events come before b's in the expected
		// list.
		remote.connect("a");
		remote.connect("b");
	}

	@Test
	public void sourcesShareOneLinkOpenedByTheFirstAndClosedAfterTheLast() throws Exception {
		connectSourcesAAndB();
		remote.disconnect("a");
		// a's disconnect leaves the link open because b still holds it; the link closes only after
		// the last source leaves.
		assertTrue(remote.isConnected());
		remote.disconnect("b");
		assertFalse(remote.isConnected());
		assertEquals(Arrays.asList("a connecting", "a connected", "b connecting", "b connected", "a disconnecting",
				"a disconnected", "b disconnecting", "b disconnected"), Arrays.asList(events.toArray()));
	}

	@Test
	public void linkDroppedByTheDeviceIsHeardByEveryListener() throws Exception {
		connectSourcesAAndB();
		events.clear();
		// The device closes its streams. Each listener must hear disconnected, in either order,
		// hence the comparison as a set, with up to 5 s allowed per event.
		device.dropLink();
		assertEquals(new HashSet<>(Arrays.asList("a disconnected", "b disconnected")),
				new HashSet<>(Arrays.asList(events.poll(5, TimeUnit.SECONDS), events.poll(5, TimeUnit.SECONDS))));
		assertFalse(remote.isConnected());
	}

	@Test
	public void connectingWhereNoDeviceAnswersReportsAnError() throws Exception {
		LiveECGRemote nowhere = new LiveECGRemote("008025459999", null);
		nowhere.addListener("a", listener("a"));
		// startConnect returns at once, and join waits for the attempt to end.
		nowhere.startConnect("a");
		nowhere.join();
		// An error follows connecting with no connected event in between.
		assertEquals(Arrays.asList("a connecting", "a error"), Arrays.asList(events.toArray()));
	}

	@Test
	public void commandsReachTheDevice() throws Exception {
		remote.connect(this);
		remote.sendStartInitializationCommand();
		remote.sendStartRecordingCommand();
		DataPointStatus status = dp(DataPointStatus.NAME);
		status.update();
		assertEquals(SystemStatus.OPERATING, status.getSystemStatus());
		assertEquals(RecordingStatus.RECORDING, status.getRecordingStatus());

		remote.sendStopRecordingCommand();
		remote.sendDeleteAllRecordingsCommand();
		status.update();
		assertEquals(RecordingStatus.STOPPED, status.getRecordingStatus());
		// The delete-all command sets the device's recording count back to 0.
		assertEquals(0, device.recordings);

		assertTrue(remote.sendAutogainCommand());
		device.nackNextRequest();
		assertFalse(remote.sendAutogainCommand());
		assertEquals(Integer.valueOf(1), device.commandCounts.get(9));
	}

	@Test
	public void dataPointsReadTheDeviceState() throws Exception {
		device.batteryLevel = 80;
		device.batteryVoltage = 3900;
		device.temperatureTenths = 365;
		device.systemStatus = SystemStatus.SYSTEM_ERROR;
		device.recordingStatus = RecordingStatus.NO_CARD;
		// 70000 needs more than 16 bits, so reading it back shows the lead status arrives as a
		// full int.
		device.leadStatus = new int[] { 0, 1, 70000 };
		device.sampleRate = 500;
		device.version = "ECG 1.2";
		// Seconds on the device become milliseconds in the data point: 1700000000 s reads as
		// 1700000000000 ms, and the 3600 s offset as a raw offset of 3600000 ms.
		device.timeSeconds = 1700000000;
		device.zoneOffsetSeconds = 3600;
		// Raw stage codes; the asserts below check which enum value each one becomes.
		device.filters = new int[] { 2, 3, 1 };
		device.fullRange = new int[] { 1000, 2000, 3000 };
		device.scaleGain = new float[] { 1.5f, 2.5f, 3.5f };
		device.adsGain = new int[] { 1, 2, 3 };
		// The selection data point reads this value. It is cleared after the updates so the shared
		// device does not keep streaming log data into later tests.
		device.selectionMask = DataPointSelection.SELECTION_MASK_LOG_DATA;
		remote.connect(this);
		// 17 data points exist right after connecting. Before any update, the filter data point
		// prints null for each of its three stages.
		assertEquals(17, remote.getDPList().size());
		assertEquals("null, null, null", dp(DataPointFilter.NAME).toString());
		for (DataPoint dp : remote.getDPList()) {
			dp.update();
		}
		device.selectionMask = 0;

		assertEquals(80, this.<DataPointBattery>dp(DataPointBattery.NAME).getBatteryLevel());
		assertEquals(3900, this.<DataPointBattery>dp(DataPointBattery.NAME).getBatteryVoltage());
		// 365 tenths read as 36.5 degrees.
		assertEquals(36.5, this.<DataPointTemperature>dp(DataPointTemperature.NAME).getTemperature(), 0.001);
		assertEquals(SystemStatus.SYSTEM_ERROR, this.<DataPointStatus>dp(DataPointStatus.NAME).getSystemStatus());
		assertEquals(RecordingStatus.NO_CARD, this.<DataPointStatus>dp(DataPointStatus.NAME).getRecordingStatus());
		assertEquals(70000, this.<DataPointLeadStatus>dp(DataPointLeadStatus.NAME).getLeadStatus(2));
		assertEquals(500, this.<DataPointSampleRate>dp(DataPointSampleRate.NAME).getSampleRate());
		assertEquals("ECG 1.2", this.<DataPointVersion>dp(DataPointVersion.NAME).getVersionString());
		DataPointTime time = dp(DataPointTime.NAME);
		assertEquals(1700000000000L, time.getDate().getTime());
		assertEquals(3600000, time.getTimeZone().getRawOffset());
		DataPointFilter filter = dp(DataPointFilter.NAME);
		assertEquals(DataPointFilter.HighPassFilter.FC_0_5Hz, filter.getHighPassFilter());
		assertEquals(DataPointFilter.LowPassFilter.FC_70Hz, filter.getLowPassFilter());
		assertEquals(DataPointFilter.NotchFilter.FC_50Hz, filter.getNotchFilter());
		DataPointChannelScale scale = dp(DataPointChannelScale.NAME);
		assertEquals(2000, scale.getFullRange(1));
		assertEquals(3.5f, scale.getGain(2), 0);
		assertEquals(3, this.<DataPointADSChannelParams>dp(DataPointADSChannelParams.NAME).getGain(2));
		assertEquals(DataPointSelection.SELECTION_MASK_LOG_DATA, this.<DataPointSelection>dp(DataPointSelection.NAME).getSelectionMask());
	}

	@Test
	public void settingsReachTheDeviceAndInvalidOnesAreRefused() throws Exception {
		remote.connect(this);
		DataPointADSChannelParams ads = dp(DataPointADSChannelParams.NAME);
		ads.setGain(1, 6);
		assertEquals(6, device.adsGain[1]);
		ads.update();
		assertEquals(6, ads.getGain(1));
		// Channel 3 lies outside the three channels and must throw IntelliException.
		assertThrows(IntelliException.class, () -> ads.setGain(3, 6));

		DataPointTime time = dp(DataPointTime.NAME);
		long now = System.currentTimeMillis() / 1000;
		time.setCurrentTime();
		// Allows 2 s between reading the clock here and the data point reading its own.
		assertEquals(now, device.timeSeconds, 2);
		// The offset sent is the default time zone's raw offset in seconds.
		assertEquals(TimeZone.getDefault().getRawOffset() / 1000, device.zoneOffsetSeconds);
		time.update();
		assertEquals(device.timeSeconds * 1000L, time.getDate().getTime());

		DataPointSelection selection = dp(DataPointSelection.NAME);
		device.nackNextRequest();
		assertThrows(IntelliException.class, () -> selection.setSelectionMask(DataPointSelection.SELECTION_MASK_BPM_DATA));
		selection.setSelectionMask(DataPointSelection.SELECTION_MASK_BPM_DATA);
		assertEquals(DataPointSelection.SELECTION_MASK_BPM_DATA, device.selectionMask);
		selection.setSelectionMask(0);
		assertEquals(0, device.selectionMask);

		DataPointChannelScale scale = dp(DataPointChannelScale.NAME);
		// Full range cannot be written, and the exception's message is checked as well.
		assertEquals("Not supported", assertThrows(IntelliException.class, () -> scale.setFullRange(0, 1)).getMessage());
	}

	/**
	 * The value that the data point holds when it first tells its observers.
	 */
	private static CompletableFuture<String> first(DataPoint dp, Supplier<String> value) {
		CompletableFuture<String> first = new CompletableFuture<>();
		// complete() keeps only the first value; later notifications leave the future as it is.
		dp.addObserver((o, arg) -> first.complete(value.get()));
		return first;
	}

	@Test
	public void selectedDataIsStreamed() throws Exception {
		// Two ECG samples of three channels each; channel 1 holds -2 and -5, which the first
		// notification must show.
		device.ecgSamples = new short[][] { { 1, -2, 3 }, { 4, -5, 6 } };
		device.accelSamples = new short[][] { { 7, 8, 9 } };
		device.bpm = 72;
		device.logMessages.add("battery low");
		remote.connect(this);
		DataPointECG ecg = dp(DataPointECG.NAME);
		DataPointAccel accel = dp(DataPointAccel.NAME);
		DataPointBPM bpm = dp(DataPointBPM.NAME);
		DataPointLog log = dp(DataPointLog.NAME);
		CompletableFuture<String> ecgData = first(ecg, () -> Arrays.toString(Arrays.copyOf(ecg.getData(1), ecg.length())));
		CompletableFuture<String> accelData = first(accel, () -> Arrays.toString(Arrays.copyOf(accel.getData(2), accel.length())));
		CompletableFuture<String> bpmData = first(bpm, () -> String.valueOf(bpm.getBpm()));
		CompletableFuture<String> logData = first(log, log::getLogMessage);

		DataPointSelection selection = dp(DataPointSelection.NAME);
		// All four streams are selected at once, so each future gets its own first notification.
		selection.setSelectionMask(DataPointSelection.SELECTION_MASK_ECG_DATA | DataPointSelection.SELECTION_MASK_ACCEL_DATA
				| DataPointSelection.SELECTION_MASK_BPM_DATA | DataPointSelection.SELECTION_MASK_LOG_DATA);
		try {
			assertEquals("[-2, -5]", ecgData.get(5, TimeUnit.SECONDS));
			assertEquals("[9]", accelData.get(5, TimeUnit.SECONDS));
			assertEquals("72", bpmData.get(5, TimeUnit.SECONDS));
			assertEquals("battery low", logData.get(5, TimeUnit.SECONDS));
		} finally {
			// The mask is reset even when an assert fails, so the shared device stops streaming
			// for later tests.
			selection.setSelectionMask(0);
		}
	}

	@Test
	public void writtenFileIsReadBack() throws Exception {
		byte[] content = new byte[600];
		for (int i = 0; i < content.length; i++) {
			// Every third byte is the sync byte 0x5a, so the framing must escape a large share of
			// the file.
			content[i] = (byte) (i % 3 == 0 ? 0x5a : i);
		}
		// Together with the every-third rule, this makes bytes 99 to 102 a run of four sync bytes,
		// and bytes 500 and 501 a run of two.
		content[100] = 0x5a;
		content[101] = 0x5a;
		content[500] = 0x5a;
		content[501] = 0x5a;
		remote.connect(this);
		DataPointFile file = dp(DataPointFile.NAME);
		// File 3 is opened, written and read back through the same data point.
		file.setFileID(3);
		file.writeFile(content);
		assertArrayEquals(content, device.files.get(3));
		file.update();
		assertArrayEquals(content, file.getFileContent());
	}
}
