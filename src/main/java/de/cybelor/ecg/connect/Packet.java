/*
 * Base type for protocol packets, holding the control byte given through setControlByte.
 */
package de.cybelor.ecg.connect;

public abstract class Packet {

	int control; // package control byte

	public void setControlByte(int control) {
		this.control = control;
	}
	
}
