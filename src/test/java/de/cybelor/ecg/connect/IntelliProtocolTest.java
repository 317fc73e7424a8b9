/*
 * Connects an IntelliProtocol on a host FrameHandler to a device FrameHandler through two pipes,
 * so that each side's writes arrive as the other side's input. The device's packet handler queues
 * every packet it gets. When deviceAnswer is set, it also answers each DATA packet with a packet
 * of that type. The host's data handler queues the content of each data packet. Tests either push
 * raw packets built by packet() from the device side or send requests from the host side, then
 * read the queues with timeouts. connect() builds fresh pipes for each test and close() shuts both
 * ends.
 */
package de.cybelor.ecg.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The packet rules, with the host's IntelliProtocol on a FrameHandler as IntelliRemote joins them,
 * and a FrameHandler over piped streams as the device.
 */
public class IntelliProtocolTest {

	/**
	 * Packet types, matching the type byte at index 2 of a packet as packet() builds it.
	 */
	private static final int DATA = 0;
	private static final int ACK = 1;
	private static final int NACK = 2;
	private static final int ALIVE = 3;

	private final BlockingQueue<byte[]> deviceReceived = new LinkedBlockingQueue<>();
	private final BlockingQueue<byte[]> hostReceived = new LinkedBlockingQueue<>();
	/**
	 * -1 leaves DATA packets unanswered; any other value is the type the device answers with. It
	 * is volatile because the test thread sets it while the device's handler reads it.
	 */
	private volatile int deviceAnswer = -1;
	private FrameHandler device;
	private IntelliProtocol protocol;
	private final DataHandler hostHandler = new DataHandler() {
		public void handleData(PacketData request) {
			hostReceived.add(request.getContent());
		}

		public void connectionClosed(Exception e) {
		}
	};

	@Before
	public void connect() throws IOException {
		PipedInputStream hostIn = new PipedInputStream();
		PipedInputStream deviceIn = new PipedInputStream();
		// Host writes land in the device's pipe and device writes land in the host's pipe, so each
		// pipe has exactly one writer and one reader.
		OutputStream hostOut = pipeTo(deviceIn);
		device = new FrameHandler("device", deviceIn, pipeTo(hostIn));
		device.setPacketHandler(new PacketHandler() {
			public void handlePacket(byte[] data) throws IOException {
				deviceReceived.add(data);
				// Only DATA is answered, so the device never answers the host's own ACK or NACK
				// and the exchange cannot loop.
				if (data[2] == DATA && deviceAnswer >= 0) {
					device.sendPacket(packet(deviceAnswer));
				}
			}

			public void connectionClosed(Exception e) {
			}
		});
		protocol = new IntelliProtocol(new FrameHandler("host", hostIn, hostOut), hostHandler);
	}

	@After
	public void close() throws IOException {
		protocol.close();
		device.close();
	}

	@Test
	public void packetsHoldingSyncBytesArriveWhole() throws Exception {
		// Single and doubled 0x5a sync bytes inside the content must be escaped in the frame and
		// restored by the reader.
		byte[] doubled = { 0x16, 0x5a, 0x5a, 1, 0x5a };
		// 85 content bytes plus 5 bytes of size, control, type and CRC make a 90-byte packet.
		byte[] ninetyBytes = new byte[85];
		ninetyBytes[0] = 0x16;
		device.sendPacket(packet(DATA, doubled));
		device.sendPacket(packet(DATA, ninetyBytes));
		assertArrayEquals(doubled, hostReceived.poll(1, TimeUnit.SECONDS));
		assertArrayEquals(ninetyBytes, hostReceived.poll(1, TimeUnit.SECONDS));
	}

	@Test
	public void requestEndsOnAckOrNackAndIsSentFiveTimesUnanswered() throws Exception {
		deviceAnswer = ACK;
		// An ACK ends the request with true after a single send.
		assertTrue(protocol.sendDataPacket(new byte[] { 12 }, 1000));
		assertEquals(1, deviceReceived.size());

		deviceReceived.clear();
		deviceAnswer = NACK;
		// A NACK also ends the request after a single send, but with false.
		assertFalse(protocol.sendDataPacket(new byte[] { 12 }, 1000));
		assertEquals(1, deviceReceived.size());

		deviceReceived.clear();
		deviceAnswer = -1;
		// With no answer, the 50 ms timeout runs out on each try and the request goes out five
		// times in all before false is returned.
		assertFalse(protocol.sendDataPacket(new byte[] { 12 }, 50));
		for (int i = 0; i < 5; i++) {
			assertNotNull(deviceReceived.poll(1, TimeUnit.SECONDS));
		}
		// The queue must hold no sixth copy.
		assertTrue(deviceReceived.isEmpty());
	}

	@Test
	public void packetsWithWrongCrcOrSizeAreDropped() throws Exception {
		byte[] wrongCrc = packet(DATA, new byte[] { 7, 1, 0 });
		// One flipped bit in the last CRC byte must make the host drop the packet.
		wrongCrc[wrongCrc.length - 1] ^= 1;
		byte[] wrongSize = packet(DATA, new byte[] { 7, 2, 0 });
		// A size byte of 3 disagrees with the real 8 bytes (3 content plus 5), so this packet is
		// dropped as well.
		wrongSize[0] = 3;
		device.sendPacket(wrongCrc);
		device.sendPacket(wrongSize);
		device.sendPacket(packet(DATA, new byte[] { 7, 3, 0 }));
		assertArrayEquals(new byte[] { 7, 3, 0 }, hostReceived.poll(1, TimeUnit.SECONDS));
		// The two bad packets must not turn up late either.
		assertNull(hostReceived.poll(100, TimeUnit.MILLISECONDS));
	}

	@Test
	public void aliveIsAnsweredWithAckOfControlZero() throws Exception {
		byte[] answer = null;
		// The device sends ALIVE again until it is answered, as the alive thread may not wait yet.
		for (int i = 0; i < 5 && answer == null; i++) {
			device.sendPacket(packet(ALIVE));
			answer = deviceReceived.poll(200, TimeUnit.MILLISECONDS);
		}
		// The host's answer must be a content-free ACK of control 0, byte for byte as packet(ACK)
		// builds it.
		assertArrayEquals(packet(ACK), answer);
	}

	@Test(timeout = 5000)
	public void closeEndsAReadThatAnInterruptDoesNotReach() throws Exception {
		// A socket read, like one on a Bluetooth link, ignores interrupts while the device sends nothing.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket socket = new Socket(server.getInetAddress(), server.getLocalPort())) {
			// close() runs while the socket is still open, because try-with-resources closes it
			// only afterwards. The 5 s timeout therefore fails the test if close waits on the
			// blocked read.
			new IntelliProtocol(new FrameHandler("host", socket.getInputStream(), socket.getOutputStream()), hostHandler).close();
		}
	}

	/**
	 * A packet of control 0: size, control, type, content and CRC.
	 */
	private static byte[] packet(int type, byte... content) {
		// The size byte holds the whole length including the CRC, and the control byte stays 0.
		// For example, one content byte gives 6 bytes with size 6.
		byte[] packet = new byte[content.length + 5];
		packet[0] = (byte) packet.length;
		packet[2] = (byte) type;
		System.arraycopy(content, 0, packet, 3, content.length);
		// The CRC covers every byte except its own last two.
		int crc = new Crc(Crc.CrcType.CRC16, 0x1021, 0, 0).calc(packet, 0, packet.length - 2);
		IntelliProtocol.encodeShort(packet, packet.length - 2, crc);
		return packet;
	}

	/**
	 * Writes into the pipe and wakes its reader at once.
	 */
	private static OutputStream pipeTo(PipedInputStream in) throws IOException {
		return new PipedOutputStream(in) {
			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				super.write(b, off, len);
				// Without this flush, a blocked PipedInputStream reader may wait up to a second
				// before it sees the bytes, which would eat the tests' one-second polls.
				flush();
			}
		};
	}
}
