/*
 * Checks Crc in each of its three widths against a fixed check value for the ASCII string
 * 123456789, with each width given its own polynomial and start parameters.
 */
package de.cybelor.ecg.connect;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class CrcTest {

	@Test
	public void givesTheStandardCheckValues() {
		byte[] check = "123456789".getBytes(StandardCharsets.US_ASCII);
		assertEquals(0xD0, new Crc(Crc.CrcType.CRC8, 0x07, 0xFF, 0).calc(check));
		assertEquals(0x2189, new Crc(Crc.CrcType.CRC16, 0x1021, 0, 0).calc(check));
		assertEquals(0xCBF43926, new Crc(Crc.CrcType.CRC32, 0x04C11DB7, 0xFFFFFFFF, 0xFFFFFFFF).calc(check));
	}
}
