/*
 * Scanner callbacks, each keyed by Bluetooth address: device found, seen again, lost, patient data
 * read, error.
 */
package de.cybelor.ecg.connect.scanner;

public interface LiveECGScannerListener {

	void onDeviceFound(String btAddr, String name);
	
	void onDeviceUpdate(String btAddr, String name);
	
	void onDeviceLost(String btAddr);

	void onPatientReady(String btAddr, byte[] patientInfo);

	void onError(String btAddr, Exception e);

}
