/*
 * Wraps payloads into packets of size, control and type bytes, content and a CRC-16, passes them
 * to the frame handler, and parses frames arriving on its reader thread. A data send waits on
 * ackQueue, which the reader thread fills with ACK and NACK packets, and retries on timeout; the
 * queue is cleared before each send so stale replies are not taken for the new packet. Data
 * packets go to the data handler, while alive packets wake a separate thread that replies, so
 * handlePacket itself never sends.
 */
package de.cybelor.ecg.connect;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Implements the packet protocol on top of a FrameHandler.
 * Sends and receives packets consisting of size, control, type,
 * content and crc fields.
 */
public class IntelliProtocol implements PacketHandler {

	public static final int MESSAGE_CONTENT_RECEIVE = 0;
	
	private static final int PACKET_TYPE_REG	= 0;
	private static final int PACKET_TYPE_ACK	= 1;
	private static final int PACKET_TYPE_NACK	= 2;
	private static final int PACKET_TYPE_ALIVE	= 3;
	private static final int PACKET_CONTROL_ACK_REQUIRED  = 1;

	private FrameHandler frameHandler;
	private DataHandler dataHandler;

	private Crc crc16;
	private BlockingQueue<Packet> ackQueue;
	private AliveThread aliveThread;


	public IntelliProtocol(FrameHandler frameHandler, DataHandler dataHandler) {
		this.frameHandler = frameHandler;
		this.dataHandler = dataHandler;
		crc16 = new Crc(Crc.CrcType.CRC16, 0x1021, 0x0000, 0x0000);
		// Bounded to 50; offer in handlePacket drops acknowledgements when it is full instead of
		// blocking the reader thread.
		ackQueue = new ArrayBlockingQueue<Packet>(50);
		aliveThread = new AliveThread();
		// Set last, as it starts the reader thread that uses the fields above.
		this.frameHandler.setPacketHandler(this);
	}
	

	public void close() throws IOException {
		aliveThread.stop();
		frameHandler.close();
	}
	

	public boolean sendDataPacket(byte[] content) throws InterruptedException, IOException {
		return send(PACKET_TYPE_REG, PACKET_CONTROL_ACK_REQUIRED, content);
	}


	public boolean sendDataPacket(byte[] content, int timeout) throws InterruptedException, IOException {
		return send(PACKET_TYPE_REG, PACKET_CONTROL_ACK_REQUIRED, content, timeout);
	}


	private boolean send(int type, int control, byte[] content) throws InterruptedException, IOException {
		return send(type, control, content, 2000);
	}


	/**
	 * Synchronized so only one sender at a time clears and polls ackQueue; the alive thread's ACK
	 * waits here while a data send awaits its reply. With an ACK required the packet goes out up
	 * to 5 times, each followed by a wait of timeout ms, so the default gives up after about 10 s
	 * and returns false; a NACK returns false at once.
	 */
	private synchronized boolean send(int type, int control, byte[] content, int timeout) throws InterruptedException, IOException {

		boolean ret = false;

		// create packet content with size field and crc field
		int repeat = 5;
		// size + control + type + crc
		int outputLength = 5;
		if (content != null) {
			outputLength += content.length;
		}
		byte[] output = new byte[outputLength];

		// For 2 content bytes the packet is 7 bytes: [7, control, type, c0, c1, crcLow, crcHigh].
		output[0] = (byte)output.length;
		output[1] = (byte)control;
		output[2] = (byte)type;
		if (content != null) {
			System.arraycopy(content, 0, output, 3, content.length);
		}
		// The CRC covers every byte before the two CRC bytes, which are stored low byte first.
		int crcValue = crc16.calc(output, 0, output.length-2);
		encodeShort(output, output.length-2, crcValue);

		// clear eventually dirty packets in queue for acks
		ackQueue.clear();

		// send packet
		while (repeat>0) {
			frameHandler.sendPacket(output);

			// if no ack is needed we fire and forget
			if ((control & PACKET_CONTROL_ACK_REQUIRED) == 0) {
				ret = true;
				break;
			}

			Packet retval = ackQueue.poll(timeout, TimeUnit.MILLISECONDS);
			if (retval == null) {
				// repeat this outer loop if timed out
				repeat--;
			} else {
				// set return value on ack/nack
				if (retval instanceof PacketAck) {
					ret = true;
				} else if (retval instanceof PacketNack) {
					ret = false;
				}
				// ack or nack: do not repeat
				break;
			}
		}

		return ret;
	}

	
	@Override
	public void handlePacket(byte[] data) throws IOException {

		// if sizes do not match crc check won't be OK
		if (data.length < 5 || data.length != (data[0]&0xff)) {
			return;
		}
		// check crc calculated field with expected one
		int crcval = crc16.calc(data, 0, data.length-2);
		if (crc16.compare(crcval, decodeShort(data, data.length-2)) == false) {
			return;
		}

		// Packet types other than the four known ones are ignored.
		switch (data[2]) {
		case PACKET_TYPE_ACK:
			PacketAck ack = new PacketAck();
			ack.setControlByte(data[1]);
			if (ackQueue != null) {
				ackQueue.offer(ack);
			}
			break;

		case PACKET_TYPE_NACK:
			PacketNack nack = new PacketNack();
			nack.setControlByte(data[1]);
			if (ackQueue != null) {
				ackQueue.offer(nack);
			}
			break;

		case PACKET_TYPE_REG:
			// Content is everything between the type byte and the CRC.
			byte[] content = new byte[data.length-5];			
			System.arraycopy(data, 3, content, 0, content.length);
			PacketData packet = new PacketData(content);
			packet.setControlByte(data[1]);
			dataHandler.handleData(packet);
			break;

		case PACKET_TYPE_ALIVE:
			aliveThread.sendAliveAck();
			break;
		}
	}

	
	private class AliveThread implements Runnable {

		private Thread thread;

		private AliveThread() {
			thread = new Thread(this);
			thread.start();
		}

		private void stop() throws IOException {
			if (thread.isAlive()) {
				thread.interrupt();
				try {
					thread.join();
				} catch (InterruptedException e) {
					throw new IOException(e);
				}
			}
		}

		/**
		 * Wakes the alive thread if it is waiting; it then sends an ACK with control 0, which
		 * needs no acknowledgement.
		 */
		private synchronized void sendAliveAck() {
			if (thread.isAlive()) {
				notify();
			}
		}

		@Override
		public void run() {
			try {
				while (true) {
					synchronized (this) {
						// The ACK is sent on this thread rather than the reader thread, since send
						// may block on its lock.
						wait();
					}
					send(PACKET_TYPE_ACK, 0, null);
				}
			} catch (InterruptedException e) {
				System.out.println("Alive thread exiting!");
			} catch (IOException e) {
				System.out.println("Alive thread exiting!");
			}
		}

	}


	/**
	 * Little-endian; the high byte keeps its sign, so bytes 0xff, 0xff give -1, whereas
	 * decodeUnsignedShort gives 65535.
	 */
	public static int decodeShort(byte[] data, int off) {
		int value = data[off] & 0xff;
		value |= (data[off+1] << 8) & 0xffffff00;
		return value;
	}


	public static int decodeUnsignedShort(byte[] data, int off) {
		int value = data[off] & 0xff;
		value |= (data[off+1] << 8) & 0x0000ff00;
		value &= 0x0000ffff;
		return value;
	}


	/**
	 * Little-endian: bytes 0x01, 0x00, 0x00, 0x00 give 1.
	 */
	public static int decodeInt(byte[] data, int off) {
		int value = data[off] & 0xff;
		value |= (data[off+1] << 8) & 0x0000ff00;
		value |= (data[off+2] << 16) & 0x00ff0000;
		value |= (data[off+3] << 24) & 0xff000000;
		return value;
	}


	public static void encodeShort(byte[] data, int off, int value) {
		data[off] = (byte)(value & 0xff);
		data[off+1] = (byte)((value>>8) & 0xff); 
	}


	/**
	 * Writes the value low byte first, matching decodeInt.
	 */
	public static void encodeInt(byte[] data, int off, int value) {
		data[off++] = (byte)(value & 0xff);
		data[off++] = (byte)((value>>>8)&0xff);
		data[off++] = (byte)((value>>>16)&0xff);
		data[off] = (byte)((value>>>24)&0xff);
	}


	/**
	 * Reads the four bytes at off as a little-endian IEEE float.
	 */
	public static float decodeFloat(byte[] data, int off) {
		ByteBuffer bb = ByteBuffer.wrap(data, off, 4);
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return bb.getFloat();
	}


	@Override
	public void connectionClosed(Exception e) {
		dataHandler.connectionClosed(e);
	}

}
