package de.cybelor.ecg.connect.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ConcurrentHashMap;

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
	// Read by callers while the inquiry's callbacks change it.
	private ConcurrentHashMap<String, LiveECGRemote> remoteDevices = new ConcurrentHashMap<>();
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
		
		// The scanning flag is set only when an inquiry starts, so with the radio off join returns
		// at once and a later scan can start.
		if (! LocalDevice.isPowerOn()) {
			return false;
		}
		
		// Emptied per scan so inquiryCompleted can detect devices not seen this time.
		devicesFound.clear();
		this.scanning = true;
		if (!LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this)) {
			this.scanning = false;
		}
		return scanning;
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
				// A rediscovered device keeps the remote created when it was first found.
				LiveECGRemote remote = remoteDevices.get(btAddr);
				// Uses the address suffix after the first eight characters, for example
				// 008025450001 gives WalkFree 0001.
				String friendlyName = "WalkFree " + btAddr.substring(8);
				if (remote == null) {
					remote = new LiveECGRemote(btAddr, listener);
					remoteDevices.put(btAddr, remote);
					if (listener != null)
						listener.onDeviceFound(btAddr, friendlyName);
				} else {
					logger.trace("Notify about device update, btAddr={}, name={}", btAddr, friendlyName);
					if (listener != null)
						listener.onDeviceUpdate(btAddr, friendlyName);
				}
				// Patient info is read on each discovery until a read has succeeded.
				remote.updatePatientInfo();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void inquiryCompleted(int discType) {
		ArrayList<String> lostDevices = new ArrayList<>();

		// Collected first so the map is not modified while iterating its keys.
		for (String btAddr : remoteDevices.keySet()) {
			if (!devicesFound.contains(btAddr)) {
				lostDevices.add(btAddr);
			}
		}
		
		for (String btAddr : lostDevices) {
			LiveECGRemote remote = remoteDevices.get(btAddr);
			// Connected devices are kept even when not seen in this scan.
			if (!remote.isConnected()) {
				logger.info("Lost device btAddr={}.", btAddr);
				remoteDevices.remove(btAddr);
				if (listener != null)
					listener.onDeviceLost(btAddr);
			}
		}

		synchronized (sync) {
			// Waiters in join are released after the lost devices are reported, so a scan started
			// then does not clear devicesFound under this one.
			scanning = false;
			sync.notifyAll();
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
