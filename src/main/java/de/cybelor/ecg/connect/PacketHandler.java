/*
 * Receives raw packet bytes, and the notice that the connection closed with its cause.
 */
package de.cybelor.ecg.connect;

import java.io.IOException;

public interface PacketHandler {
	
	void handlePacket(byte[] data) throws IOException;
	
	void connectionClosed(Exception e);
	
}
