package de.cybelor.ecg.connect.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Finds devices by Bluetooth inquiry and tracks them by address across scans.
 */
public class LiveECGScanner implements DiscoveryListener {
	
	private final static Logger logger = LoggerFactory.getLogger(LiveECGScanner.class);
	
	private HashSet<String> devicesFound; 
	private HashMap<String, LiveECGRemote> remoteDevices = new HashMap<>();
	private boolean scanning;
	private Object sync;
	
	private LiveECGScannerListener listener;
	
	public LiveECGScanner() {
		devicesFound = new HashSet<>();
		scanning = false;
		sync = new Object();
	}
	
	public boolean startScan(LiveECGScannerListener listener) throws BluetoothStateException {

		// A second call while scanning keeps the first listener and reports success.
		if (scanning) {
			return true;
		}
		
		this.listener = listener;
		this.scanning = true;
		
		// The scanning flag stays set when the radio is off, so isScanning and join see an active
		// scan.
		if (! LocalDevice.isPowerOn()) {
			return false;
		}
		
		// Emptied per scan so inquiryCompleted can detect devices not seen this time.
		devicesFound.clear();
		return LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);
	}
	
	public boolean isScanning() {
		return scanning;
	}
	
	public void join() throws InterruptedException {
		synchronized (sync) {
			// Checked under the lock so a completion between the check and wait cannot be missed.
			if (!scanning) {
				return;
			}
			sync.wait();
		}
	}
	
	public LiveECGRemote getRemote(String btAddr) {
		return remoteDevices.get(btAddr);
	}

	/**
	 * Waits for pending threads before closing each remote's connection.
	 */
	public void shutdown() throws InterruptedException, IOException {
		for (LiveECGRemote remote : remoteDevices.values()) {
			remote.join();
			remote.shutdown();
		}
	}
	
	@Override
	public void deviceDiscovered(RemoteDevice rd, DeviceClass dc) {
		
		try {
			String btAddr = rd.getBluetoothAddress();
			String name = rd.getFriendlyName(false);
			logger.trace("Discovered btAddr={}, name={}", btAddr, name);

			// An empty friendly name is accepted only within this address prefix.
			boolean isStollmannDeviceRange = btAddr.startsWith("00802545");
			boolean isEmptyFriendlyName = "".equals(name); 
			
			if (name.startsWith("Cybelor") || name.startsWith("WalkFree") || isEmptyFriendlyName && isStollmannDeviceRange) {
				devicesFound.add(btAddr);
				LiveECGRemote remote = new LiveECGRemote(btAddr, listener);
				// A rediscovered device gets a fresh remote object replacing the old one.
				LiveECGRemote old = remoteDevices.put(btAddr, remote);
				// Uses the address suffix after the first eight characters, for example
				// 008025450001 gives WalkFree 0001.
				String friendlyName = "WalkFree " + btAddr.substring(8);
				if (old == null) {
					if (listener != null)
						listener.onDeviceFound(btAddr, friendlyName);
					// Patient info is read only for newly found devices.
					remote.updatePatientInfo();
				} else {
					logger.trace("Notify about device update, btAddr={}, name={}", btAddr, friendlyName);
					listener.onDeviceUpdate(btAddr, friendlyName);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inquiryCompleted(int discType) {
		synchronized (sync) {
			// Waiters in join are released before the lost devices are worked out.
			scanning = false;
			sync.notifyAll();
		}
		
		ArrayList<String> lostDevices = new ArrayList<>();

		// Collected first so the map is not modified while iterating its keys.
		for (String btAddr : remoteDevices.keySet()) {
			if (!devicesFound.contains(btAddr)) {
				lostDevices.add(btAddr);
			}
		}
		
		for (String btAddr : lostDevices) {
			LiveECGRemote removeDevice = remoteDevices.get(btAddr);
			// Connected devices are kept even when not seen in this scan.
			if (!removeDevice.isConnected()) {
				logger.info("Lost device btAddr={}.", btAddr);
				remoteDevices.remove(btAddr);
				listener.onDeviceLost(btAddr);
			}
		}
	}

	@Override
	public void serviceSearchCompleted(int transID, int respCode) {
		logger.trace("Service search completed");
	}

	@Override
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
		logger.trace("Services discovered");
	}

}
