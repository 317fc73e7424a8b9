/*
 * Shares one stream connection to a device among several caller objects. The first connect from
 * any source opens the link, wraps it in a frame handler and protocol, and creates the data
 * points; the link closes when the last source disconnects. Incoming packets reach handleData,
 * which hands each to the data point registered for its content type, and sendRequest passes
 * outgoing content to the protocol. Listeners keyed by source hear of each step, and an
 * unrequested close reported by the protocol tears everything down and notifies all of them.
 */
package de.cybelor.ecg.connect;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IntelliRemote implements DataPointUpdater, DataHandler {
	
	protected final static Logger logger = LoggerFactory.getLogger(DataPoint.class);
	
	private String url;
	
	private StreamConnection connection;
	
	protected HashMap<Object, IntelliRemoteListener> listenerMap;
	/**
	 * Sources currently using the link; it stays open while this set is not empty.
	 */
	private HashSet<Object> connectSources;
	private HashMap<String, DataPoint> dataPoints;
	/**
	 * Content type to data point, filled by registerForData; a second registration for a type
	 * replaces the first.
	 */
	private HashMap<Integer, DataPoint> dataTypeMap;
	private IntelliProtocol protocol;
	/**
	 * True while disconnectTarget closes the protocol, so connectionClosed ignores the close
	 * notice that this causes.
	 */
	private boolean closing;
	private boolean connected;
	
	public IntelliRemote(String url) {
		this.url = url;
		this.dataPoints = new HashMap<>();
		this.dataTypeMap = new HashMap<>();
		this.listenerMap = new HashMap<>();
		this.connectSources = new HashSet<>();
	}

	public synchronized void addListener(Object source, IntelliRemoteListener l) {
		listenerMap.put(source, l);
	}
	
	public synchronized void removeListener(Object source) {
		listenerMap.remove(source);
	}
	
	/**
	 * A source that is already connected returns at once, with no callbacks. With sources A then
	 * B, A opens the link, and B only joins the set and gets its callbacks.
	 */
	public synchronized void connect(Object source) throws IOException {
		if (connectSources.contains(source)) {
			return;
		}
		
		IntelliRemoteListener listener = listenerMap.get(source);
		
		if (listener != null)
			listener.onStartConnecting();
		
		if (!connected) {
	        System.out.println("Connect " + source);
	        connection = (StreamConnection) Connector.open(url, Connector.READ_WRITE, true);
			
	        InputStream is = connection.openInputStream();
	        OutputStream os = connection.openOutputStream();
	        FrameHandler fh = new FrameHandler(url, is, os);
	        protocol = new IntelliProtocol(fh, this);
	        
			// Data points are built anew for each link because disconnectTarget clears them.
			addDataPoint(new DataPointAccel(this));
			addDataPoint(new DataPointADSChannelParams(this));
			addDataPoint(new DataPointBattery(this));
			addDataPoint(new DataPointBPM(this));
			addDataPoint(new DataPointChannelScale(this));
			addDataPoint(new DataPointCommand(this));
			addDataPoint(new DataPointECG(this));
			addDataPoint(new DataPointFile(this));
			addDataPoint(new DataPointFilter(this));
			addDataPoint(new DataPointLeadStatus(this));
			addDataPoint(new DataPointLog(this));
			addDataPoint(new DataPointSampleRate(this));
			addDataPoint(new DataPointSelection(this));
			addDataPoint(new DataPointStatus(this));
			addDataPoint(new DataPointTemperature(this));
			addDataPoint(new DataPointTime(this));
			addDataPoint(new DataPointVersion(this));
			
			closing = false;
			connected = true;
		}
		
		connectSources.add(source);

		if (listener != null)
			listener.onConnected();

	}
	
	private void addDataPoint(DataPoint dp) {
    	dataPoints.put(dp.getName(), dp);
	}
	
	public void removeObservers() {
		for (DataPoint dp : dataPoints.values())
			dp.deleteObservers();
	}
	
	/**
	 * Only the last source to leave closes the link, passing false so that no other listener is
	 * told; callbacks go to this source alone.
	 */
	public synchronized void disconnect(Object source) throws IOException {
		
		if (!connectSources.contains(source)) {
			return;
		}
		
		IntelliRemoteListener listener = listenerMap.get(source);
		
		if (listener != null)
			listener.onStartDisconnecting();
		
		connectSources.remove(source);
		if (connectSources.size() == 0)
			disconnectTarget(false);
		
		if (listener != null)
			listener.onDisconnected();
		
	}
	
	/**
	 * Closes the link whatever sources remain, and notifies every listener.
	 */
	public synchronized void shutdown() throws IOException {
		disconnectTarget(true);
		connectSources.clear();
	}
	
	private void disconnectTarget(boolean notify) throws IOException {
		
		if (!connected)
			return;
		
        System.out.println("Disconnect");
        
		closing = true;
		connected = false;
		
		// Observers and both maps are emptied before closing, so packets still arriving find no
		// data point and are dropped.
		removeObservers();
		dataPoints.clear();
		dataTypeMap.clear();

		// local shallow copy to clear class fields
		StreamConnection c = connection;
		IntelliProtocol p = protocol;
		
		// after this line new connect can be initiated
		protocol = null;
		connection = null;
		
	    // close only after class fields cleared for successive reconnect
		if (p != null) {
			p.close();
		}
		
		if (c != null) {
			c.close();
		}

		closing = false;
		
		if (notify)
			for (IntelliRemoteListener l : listenerMap.values())
				l.onDisconnected();
		
	}
	
	public DataPoint getDP(String name) {
		return dataPoints.get(name);
	}
	
	public Collection<DataPoint> getDPList() {
		return dataPoints.values();
	}
	
	public void registerForData(int type, DataPoint dp) {
		dataTypeMap.put(type, dp);
	}
	
	/**
	 * Interrupt and I/O failures from the protocol both come back as IntelliException.
	 */
	public boolean sendRequest(byte[] content, int timeout) throws IntelliException {
		try {
			return protocol.sendDataPacket(content, timeout);
		} catch (InterruptedException e) {
			throw new IntelliException(e);
		} catch (IOException e) {
			throw new IntelliException(e);
		}
		
	}
	
	/**
	 * Packets whose type has no registered data point are dropped.
	 */
	public void handleData(PacketData data) {
		int type = data.getContentType();
		DataPoint dp = dataTypeMap.get(type);
		
		if (dp != null) {
			dp.decode(type, data.getContent());
		}
	}

	@Override
	public void connectionClosed(Exception e) {
		logger.info("Connection closed");
		try {
			// Skipped while disconnectTarget is running, since it sets closing. Otherwise the
			// close was not requested, so all sources are dropped and every listener is told.
			if (!closing) {
				synchronized (this) {
					disconnectTarget(true);
					connectSources.clear();
				}
			}
		} catch (IOException e1) {
			logger.error("Error closing connection, message=" + e1.getMessage(), e1);
		}
	}

	public synchronized boolean isConnected() {
		return connected;
	}
	
}
