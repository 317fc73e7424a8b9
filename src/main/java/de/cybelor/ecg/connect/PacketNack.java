/*
 * Packet subtype for a negative acknowledgement; it adds only a readable toString.
 */
package de.cybelor.ecg.connect;

public class PacketNack extends Packet {

	public String toString() {
		return "Not ack received";
	}
	
}
