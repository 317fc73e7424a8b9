package de.cybelor.ecg.connect;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

/**
 * Receives and sends frames of arbitrary content over an Input/OutputStream
 * pair with an encoding and decoding logic. Receives available data packets
 * and passes them via PacketHandler interface to packet handler instance.
 * 
 * Expects a start delimiter and a frameSize field as first content of each
 * packet. The protocol does not care about the content of the packet, just
 * the start delimiter and the frame size. To make delimiter bytes appearing
 * inside a frame distinguishable from start delimiters, each delimiter byte
 * in the frame content is sent twice.
 */
public class FrameHandler implements Closeable, Runnable {

	/**
	 * Every frame starts with this byte, and any occurrence inside the content is doubled.
	 */
	private static final byte FRAME_SYNC_CHAR = 0x5a;
	
	private PacketHandler packetHandler;
	
	private OutputStream outputStream;
	private InputStream inputStream;
	private Thread thread;

	private PrintStream protocolDebug;

	private Object sync;

	public FrameHandler(String name, InputStream is, OutputStream os) {
		this.inputStream = is;
		this.outputStream = os;
		this.sync = new Object();
		try {
			// Each instance overwrites the same dbg.log in the temporary directory; without it the
			// debug output is skipped.
			File dbgFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "dbg.log");
			FileOutputStream fos = new FileOutputStream(dbgFile);
			protocolDebug = new PrintStream(fos);
		} catch (FileNotFoundException fnf) {
			System.out.println("Cannot open debug file");
		}
		thread = new Thread(this, name);
	}

	/**
	 * Reading starts once the packet handler is set, so no frame arrives before it.
	 */
	void setPacketHandler(PacketHandler packetHandler) {
		this.packetHandler = packetHandler;
		thread.start();
	}

	void sendPacket(byte[] data) throws IOException {
		int outCounter = 0;
		int inCounter = 0;
		// Doubling the length covers the worst case where every byte needs escaping, plus the
		// leading sync byte, since the first payload byte is the size.
		byte[] output = new byte[data.length * 2];
		output[outCounter++] = FRAME_SYNC_CHAR;
		while (inCounter<data.length) {
			// A sync byte inside the content is written twice so the receiver does not treat it as
			// a frame start.
			if (data[inCounter] == FRAME_SYNC_CHAR) {
				output[outCounter++] = FRAME_SYNC_CHAR;
			}
			output[outCounter++] = data[inCounter++];
		}
		if (protocolDebug != null) {
			protocolDebug.print("\nOut: " + String.format("0x%02x", output[0]));
			for (int i=1; i<outCounter; i++) {
				protocolDebug.print(String.format(",0x%02x", output[i]));
			}
			protocolDebug.print("\nIn:  ");
		}
		outputStream.write(output, 0, outCounter);	
	}

	@Override
	public void close() throws IOException {
		// Closed before the join, since a read blocked on the stream may not react to the interrupt
		// until the stream closes.
		inputStream.close();
		if (thread.isAlive()) {
			// Interrupting under the lock ensures the reader is not in the middle of handling a
			// byte.
			synchronized (sync) {
				thread.interrupt();
			}
			try {
				thread.join();
			} catch (InterruptedException ie) {
			}
		}
		outputStream.close();
		if (protocolDebug != null) {
			protocolDebug.close();
		}
	}

	@Override
	public void run() {
		// A single sync byte is only a frame start when the next byte is not another sync byte;
		// two sync bytes are an escaped content byte.
		boolean frameSyncDetected = false;
		boolean escapingCharDetected = false;
		boolean frameStart = false;
		byte[] data = new byte[1024];
		int readCounter = 0;
		Exception exitException = null;
		
		while (true)
		{
			int value = -1;
			try {
				value = inputStream.read();
			} catch (IOException e) {
				exitException = e;
				break;
			}
			
			synchronized (sync) {
				if (value == -1) {
					break;
				}
				if (protocolDebug != null) {
					protocolDebug.print(String.format("%02x,", value));
				}
				
				if (frameSyncDetected) {
					if (value != FRAME_SYNC_CHAR) {
						// p1: Start of a frame because sync char was not escaped
						frameStart = true;
					} else {
						// we need to detect escaping for sync char in case this char is inside a frame
						escapingCharDetected = true;
					}
					frameSyncDetected = false;
				} else {
					if (value == FRAME_SYNC_CHAR) {
						// Between frames, a sync byte after an escaped pair starts a frame whose
						// size byte is a sync byte; inside a frame it begins the next escaped pair.
						if (escapingCharDetected && readCounter == 0) {
							// p2: Start of a frame because sync char was escaped while no frame was being received
							frameStart = true;
						} else {
							// p1: Frame sync detected but frame end or start cannot be decided until next byte arrives
							frameSyncDetected = true;
							continue; // we have nothing to do here until next byte
						}
					}
					escapingCharDetected = false;
				}
				
				// check conditions p1 or p2 if frame was started
				if (frameStart) {
					// reset receive buffer
					readCounter = 0;
					frameStart = false;
				} else if (readCounter == 0) {
					// we are in IDLE loop, nothing to to here until we receive start condition
					continue;
				}
				
				// receive all bytes inside frame
				if (readCounter < data.length) {
					data[readCounter++] = (byte)value;
				}
				if (readCounter > 0) {
					// check protocol value of first frame byte which is supposed to be frame size
					int frameLen = data[0];
					// convert to unsigned
					frameLen = frameLen & 0xff;
					if (frameLen == readCounter) {
						// entire frame received, allocate and copy dest array
						byte[] dest = new byte[readCounter];
						System.arraycopy(data, 0, dest, 0, readCounter);
						try {
							packetHandler.handlePacket(dest);
							// Escape state is reset after a completed frame so the next sync byte
							// is read fresh.
							frameSyncDetected = false;
							escapingCharDetected = false;
						} catch (IOException e) {
							// A handler failure drops only that frame; reading continues.
							e.printStackTrace();
						}
						// jump back into idle loop where we wait for next start condition
						readCounter = 0;
					} // if (frameLen == readCounter)
				} // if (readCounter > 0)
			} // synchronized (sync)
		} // while(true)
		// Callback for notifying about exception caused exiting this thread
		packetHandler.connectionClosed(exitException);
	}

}
