package de.cybelor.ecg.connect.stubs;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;

import com.intel.bluetooth.BlueCoveImpl;
import com.intel.bluetooth.EmulatorTestsHelper;
import com.intel.bluetooth.RemoteDeviceHelper;
import com.intel.bluetooth.emu.DeviceManagerServiceImpl;

/**
 * Host side of BlueCove's emulated Bluetooth stack, which stands in for a Bluetooth adapter in
 * tests and the example: the emulated devices live in this JVM, and the host adapter is made the
 * default for the library's own threads.
 */
public final class EmulatedBluetooth {

	public static final String HOST_ADDRESS = "0B1000000001";

	private static boolean started;

	private EmulatedBluetooth() {
	}

	/**
	 * Starts the emulator once and gives the calling thread, and every thread without an adapter
	 * of its own, the host adapter.
	 */
	public static synchronized void startHost() throws BluetoothStateException {
		if (started) {
			return;
		}
		EmulatorTestsHelper.startInProcessServer();
		EmulatorTestsHelper.useThreadLocalEmulator(null, HOST_ADDRESS);
		BlueCoveImpl.setDefaultThreadBluetoothStackID(BlueCoveImpl.getThreadBluetoothStackID());
		started = true;
	}

	/**
	 * Switches the host adapter's radio on or off.
	 */
	public static void setHostPower(boolean on) {
		new DeviceManagerServiceImpl().setLocalDevicePower(RemoteDeviceHelper.getAddress(HOST_ADDRESS), on);
	}

	/**
	 * Makes an emulated device found by inquiries, or not.
	 */
	public static void setDiscoverable(String address, boolean discoverable) throws BluetoothStateException {
		new DeviceManagerServiceImpl().setLocalDeviceDiscoverable(RemoteDeviceHelper.getAddress(address),
				discoverable ? DiscoveryAgent.GIAC : DiscoveryAgent.NOT_DISCOVERABLE);
	}
}
