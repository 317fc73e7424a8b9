package de.cybelor.ecg.connect.stubs;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;

import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import com.intel.bluetooth.EmulatorTestsHelper;

import de.cybelor.ecg.connect.Crc;
import de.cybelor.ecg.connect.DataPointStatus.RecordingStatus;
import de.cybelor.ecg.connect.DataPointStatus.SystemStatus;

/**
 * Stands in for the ECG device in tests and the example; it is not the device's firmware. It runs
 * on its own emulated Bluetooth adapter (its name comes from bluecove.emulator.properties), offers
 * one serial port service on channel 1 and accepts one connection after another, each served on a
 * thread of its own so that the next one is accepted at once. It answers the requests of the
 * library's packet protocol from the state below, which its caller sets and the host's set
 * requests and file writes change, and streams what the selection mask selects.
 */
public class EcgDeviceStandIn implements Runnable {

	private static final int SYNC = 0x5a;
	private static final int FRAME_START = -2;
	private static final int TYPE_DATA = 0;
	private static final int TYPE_ACK = 1;
	private static final int TYPE_NACK = 2;
	private static final int TYPE_ALIVE = 3;
	private static final int MAX_READ_LENGTH = 246;
	private static final int STREAM_PERIOD_MS = 50;

	private static final Crc CRC16 = new Crc(Crc.CrcType.CRC16, 0x1021, 0, 0);

	// The device's state: set by the caller, changed by the host's requests.
	public int batteryLevel;
	public int batteryVoltage;
	public int temperatureTenths;
	public SystemStatus systemStatus = SystemStatus.WAIT_FOR_INITIALIZATION;
	public RecordingStatus recordingStatus = RecordingStatus.STOPPED;
	public int recordings;
	public int[] leadStatus = new int[3];
	public int sampleRate;
	public String version = "";
	public int timeSeconds;
	public int zoneOffsetSeconds;
	public int[] filters = new int[3];
	public int[] fullRange = new int[3];
	public float[] scaleGain = new float[3];
	public int[] adsMode = new int[3];
	public int[] adsGain = new int[3];
	public int[] muxMode = new int[3];
	public volatile int selectionMask;
	public final Map<Integer, byte[]> files = new ConcurrentHashMap<>();
	public short[][] ecgSamples = new short[0][];
	public short[][] accelSamples = new short[0][];
	public int bpm;
	public int secondBpm;
	public final Queue<String> logMessages = new ConcurrentLinkedQueue<>();

	// What the device counts for its caller.
	public final Map<Integer, Integer> commandCounts = new ConcurrentHashMap<>();
	public volatile int acksReceived;

	private final String address;
	private final CountDownLatch listening = new CountDownLatch(1);
	private volatile boolean nackNext;
	private volatile Link link;

	public EcgDeviceStandIn(String address) {
		this.address = address;
	}

	/**
	 * Starts the device and returns once its service accepts connections.
	 */
	public void start() throws InterruptedException {
		Thread thread = new Thread(this, "ECG device " + address);
		thread.setDaemon(true);
		thread.start();
		listening.await();
	}

	/**
	 * The next request is answered with NACK, whatever it is.
	 */
	public void nackNextRequest() {
		nackNext = true;
	}

	/**
	 * Sends an ALIVE packet on the latest connection; the host's ACKs are counted.
	 */
	public void sendAlive() throws IOException {
		link.send(TYPE_ALIVE, new byte[0]);
	}

	/**
	 * Ends the latest connection from the device's side.
	 */
	public void dropLink() throws IOException {
		link.out.close();
		link.in.close();
		link.connection.close();
	}

	/**
	 * Serves each connection on a thread of its own and is ready for the next one at once.
	 */
	@Override
	public void run() {
		try {
			EmulatorTestsHelper.useThreadLocalEmulator(null, address);
			StreamConnectionNotifier service = (StreamConnectionNotifier) Connector
					.open("btspp://localhost:" + new UUID(0x1101) + ";name=ECG");
			listening.countDown();
			while (true) {
				link = new Link(service.acceptAndOpen());
				Thread thread = new Thread(link, "ECG device link " + address);
				thread.setDaemon(true);
				thread.start();
			}
		} catch (IOException e) {
			// the emulated stack shut down
		} finally {
			listening.countDown();
		}
	}

	private boolean command(int code) {
		switch (code) {
		case 3:
			recordingStatus = RecordingStatus.RECORDING;
			recordings++;
			break;
		case 4:
			recordingStatus = RecordingStatus.STOPPED;
			break;
		case 7:
			systemStatus = SystemStatus.OPERATING;
			break;
		case 8:
			recordings = 0;
			break;
		case 9:
			break;
		default:
			return false;
		}
		commandCounts.merge(code, 1, Integer::sum);
		return true;
	}

	private static ByteBuffer samples(ByteBuffer packet, short[][] samples) {
		for (short[] sample : samples) {
			for (short value : sample) {
				packet.putShort(value);
			}
		}
		return packet;
	}

	private static ByteBuffer data(int type, int length) {
		return ByteBuffer.allocate(length).order(ByteOrder.LITTLE_ENDIAN).put((byte) type);
	}

	private static int read(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException();
		}
		return b;
	}

	/**
	 * One connection with the host, with its own framing and file position.
	 */
	private class Link implements Runnable {

		private final StreamConnection connection;
		private final InputStream in;
		private final OutputStream out;
		private int pending = -1;
		private int openFile;
		private int readPosition;
		private ByteArrayOutputStream written;

		private Link(StreamConnection connection) throws IOException {
			this.connection = connection;
			this.in = connection.openInputStream();
			this.out = connection.openOutputStream();
		}

		@Override
		public void run() {
			Thread streamer = new Thread(this::stream, "ECG device stream " + address);
			streamer.setDaemon(true);
			streamer.start();
			try {
				while (true) {
					handle(readPacket());
				}
			} catch (IOException e) {
				// the host or the device ended the link
			} finally {
				streamer.interrupt();
				try {
					connection.close();
				} catch (IOException e) {
					// already closed
				}
			}
		}

		/**
		 * Reads one packet: between frames every sync byte starts a frame, inside a frame a doubled
		 * sync byte is a content byte and a single one starts the next frame.
		 */
		private byte[] readPacket() throws IOException {
			while (read(in) != SYNC) {
			}
			frame: while (true) {
				int size = next();
				if (size == FRAME_START) {
					continue;
				}
				byte[] packet = new byte[Math.max(size, 1)];
				packet[0] = (byte) size;
				for (int i = 1; i < size; i++) {
					int b = next();
					if (b == FRAME_START) {
						continue frame;
					}
					packet[i] = (byte) b;
				}
				return packet;
			}
		}

		private int next() throws IOException {
			int b = pending >= 0 ? pending : read(in);
			pending = -1;
			if (b != SYNC) {
				return b;
			}
			b = read(in);
			if (b == SYNC) {
				return SYNC;
			}
			pending = b;
			return FRAME_START;
		}

		private void handle(byte[] packet) throws IOException {
			int length = packet.length;
			if (length < 5 || CRC16.calc(packet, 0, length - 2) != ((packet[length - 2] & 0xff) | (packet[length - 1] & 0xff) << 8)) {
				return;
			}
			if (packet[2] == TYPE_ACK) {
				acksReceived++;
			} else if (packet[2] == TYPE_DATA) {
				ByteBuffer request = ByteBuffer.wrap(packet, 3, length - 5).order(ByteOrder.LITTLE_ENDIAN);
				boolean ok = !nackNext && answer(request);
				nackNext = false;
				if ((packet[1] & 1) != 0) {
					send(ok ? TYPE_ACK : TYPE_NACK, new byte[0]);
				}
			}
		}

		/**
		 * Carries out one request; a data answer is sent before the request's ACK. Returns false for
		 * an unknown request.
		 */
		private boolean answer(ByteBuffer request) throws IOException {
			int id = request.get() & 0xff;
			switch (id) {
			case 0: {
				int ch = request.get();
				adsMode[ch] = request.get();
				adsGain[ch] = request.get();
				muxMode[ch] = request.get();
				return true;
			}
			case 1: {
				int ch = request.get();
				return sendData(data(1, 5).put((byte) ch).put((byte) adsMode[ch]).put((byte) adsGain[ch]).put((byte) muxMode[ch]));
			}
			case 12:
				return sendData(data(7, 3).putShort((short) temperatureTenths));
			case 13:
				return sendData(data(8, 2).put((byte) selectionMask));
			case 14:
				selectionMask = request.get() & 0xff;
				return true;
			case 17:
				return sendData(data(10, 3).put((byte) systemStatus.ordinal()).put((byte) recordingStatus.ordinal()));
			case 18:
				return command(request.get());
			case 0x13:
				return sendData(data(12, 4).put((byte) batteryLevel).putShort((short) batteryVoltage));
			case 24: {
				int ch = request.get();
				return sendData(data(15, 8).put((byte) ch).putShort((short) 0).putInt(leadStatus[ch]));
			}
			case 0x1b: {
				int stage = request.get();
				return sendData(data(17, 3).put((byte) stage).put((byte) filters[stage]));
			}
			case 0x1f: {
				byte[] text = version.getBytes();
				return sendData(data(0x13, text.length + 3).put((byte) 0).put(text));
			}
			case 0x20:
				return sendData(data(0x14, 9).putInt(timeSeconds).putInt(zoneOffsetSeconds));
			case 0x21:
				timeSeconds = request.getInt();
				zoneOffsetSeconds = request.getInt();
				return true;
			case 34: {
				openFile = request.get() & 0xff;
				readPosition = 0;
				written = null;
				byte[] file = files.get(openFile);
				return sendData(data(21, 8).put(new byte[3]).putInt(file == null ? -1 : file.length));
			}
			case 37: {
				request.get();
				byte[] file = files.getOrDefault(openFile, new byte[0]);
				int n = Math.min(Math.min(request.getShort() & 0xffff, MAX_READ_LENGTH), file.length - readPosition);
				ByteBuffer answer = data(22, n + 4).put((byte) 0).putShort((short) n).put(file, readPosition, n);
				readPosition += n;
				return sendData(answer);
			}
			case 38: {
				request.get();
				int n = request.remaining();
				if (written == null) {
					written = new ByteArrayOutputStream();
				}
				written.write(request.array(), request.arrayOffset() + request.position(), n);
				files.put(openFile, written.toByteArray());
				return sendData(data(23, 4).put((byte) 0).putShort((short) n));
			}
			case 35:
				written = null;
				return true;
			case 39:
				return sendData(data(26, 6).put((byte) 0).putInt(sampleRate));
			case 40: {
				int ch = request.get();
				return sendData(data(27, 12).put((byte) ch).putShort((short) 0).putInt(fullRange[ch]).putFloat(scaleGain[ch]));
			}
			default:
				return false;
			}
		}

		/**
		 * Sends what the selection mask selects until the link ends; the sequence counters start
		 * anew with each connection.
		 */
		private void stream() {
			int ecgSequence = 0;
			int accelSequence = 0;
			try {
				while (true) {
					Thread.sleep(STREAM_PERIOD_MS);
					int mask = selectionMask;
					short[][] ecg = ecgSamples;
					if ((mask & 0x01) != 0 && ecg.length > 0) {
						sendData(samples(data(0, 8 + 6 * ecg.length).put(new byte[3]).putShort((short) ecgSequence)
								.put((byte) ecg.length).put((byte) 0), ecg));
						ecgSequence += ecg.length;
					}
					short[][] accel = accelSamples;
					if ((mask & 0x02) != 0 && accel.length > 0) {
						sendData(samples(data(0x0b, 4 + 6 * accel.length).put((byte) 0).putShort((short) accelSequence), accel));
						accelSequence += accel.length;
					}
					if ((mask & 0x04) != 0) {
						sendData(data(24, 6).put((byte) 0).putShort((short) bpm).putShort((short) secondBpm));
					}
					String log = (mask & 0x80) != 0 ? logMessages.poll() : null;
					if (log != null) {
						byte[] text = log.getBytes();
						sendData(data(25, text.length + 2).put((byte) 0).put(text));
					}
				}
			} catch (InterruptedException | IOException e) {
				// the link ended
			}
		}

		private boolean sendData(ByteBuffer content) throws IOException {
			send(TYPE_DATA, content.array());
			return true;
		}

		/**
		 * Sends one packet of control 0 in a frame: a sync byte, then the packet with every sync byte
		 * doubled.
		 */
		private synchronized void send(int type, byte[] content) throws IOException {
			byte[] packet = Arrays.copyOf(new byte[] { (byte) (content.length + 5), 0, (byte) type }, content.length + 5);
			System.arraycopy(content, 0, packet, 3, content.length);
			int crc = CRC16.calc(packet, 0, packet.length - 2);
			packet[packet.length - 2] = (byte) crc;
			packet[packet.length - 1] = (byte) (crc >> 8);
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			frame.write(SYNC);
			for (byte b : packet) {
				if (b == SYNC) {
					frame.write(SYNC);
				}
				frame.write(b);
			}
			out.write(frame.toByteArray());
			out.flush();
		}
	}
}
