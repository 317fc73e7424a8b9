/*
 * Packet subtype for an acknowledgement; it adds only a readable toString.
 */
package de.cybelor.ecg.connect;

public class PacketAck extends Packet {

	public String toString() {
		return "Ack received";
	}
	
}
