/*
 * Computes table-driven CRCs of 8, 16 or 32 bits with reflected input and output. The constructor
 * fixes the width, polynomial, start value and final XOR, and builds a 256-entry table once. Each
 * calc call then feeds the bytes, least significant bit first, through that table.
 */
package de.cybelor.ecg.connect;

public class Crc {

	public enum CrcType {
		CRC8, CRC16, CRC32
	}

	private int poly;
	private int init;
	private int xor;
	private int mask;
	private int order;

	private int[] crcTable = new int[256];

	public Crc(CrcType crcType, int poly, int init, int xor) {
		this.poly = poly;
		this.init = init;
		this.xor = xor;

		switch (crcType) {
		case CRC8:
			this.order = 8;
			mask = 0x0ff;
			break;
		case CRC16:
			this.order = 16;
			mask = 0x0ffff;
			break;
		case CRC32:
			this.order = 32;
			mask = 0x0ffffffff;
			break;
		}
		
		genTable();
	}

	public int init() {
		return init;
	}

	public int calc(byte[] data, int crc) {
		return calc(data, 0, data.length, crc);
	}

	public int calc(byte[] data) {
		return calc(data, 0, data.length, init());
	}

	public int calc(byte[] data, int off, int len) {
		return calc(data, off, len, init());
	}

	public int calc(byte[] data, int off, int len, int crc) {
		int cnt = 0;

		while (len > 0) {
			int dv = data[off + cnt];
			int index = (crc & 0x0ff) ^ (dv & 0x0ff);

			crc = (crc >>> 8) ^ crcTable[index];
			cnt++;
			len--;
		}

		crc = crc ^ xor;
		crc = crc & mask;

		return crc;
	}

	public boolean compare(int crc, int expected) {
		// Narrows expected to the CRC width first, e.g. for CRC16 0x12345 is compared as 0x2345.
		expected = expected & mask;
		return crc == expected;
	}

	private void genTable() {
		for (int i = 0; i < 256; i++) {
			int crc = i;
			crc = reflect(crc, 8);
			// Moves the reflected byte to the top of an order-bit register; for CRC8 the shift is
			// 0.
			crc = crc << (order - 8);
			for (int j = 0; j < 8; j++) {
				int bit = crc & (1 << (order - 1));
				crc <<= 1;
				if (bit != 0)
					crc ^= poly;
			}
			crc = reflect(crc, order);
			crc = crc & mask;
			crcTable[i] = crc;
		}
	}

	/**
	 * Reverses the lowest bitnum bits, e.g. reflect(0x01, 8) gives 0x80; the unsigned shift lets i
	 * reach 0 even when it starts at bit 31.
	 */
	private int reflect(int crc, int bitnum) {
		int i, j = 1, crcout = 0;
		for (i = 1 << (bitnum - 1); i != 0; i >>>= 1) {
			if ((crc & i) != 0)
				crcout |= j;
			j <<= 1;
		}
		return crcout;
	}
}
