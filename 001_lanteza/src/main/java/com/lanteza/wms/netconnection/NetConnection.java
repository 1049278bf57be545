package com.lanteza.wms.netconnection;

import com.lanteza.util.AMFUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.vhost.VHost;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

// The RTMP client: connects out to another server, does the client handshake, calls remote methods and pings.
public class NetConnection implements INetConnection
{
	public static final int HANDSHAKE_NONE = 0;
	public static final int HANDSHAKE_SENT = 1;
	public static final int HANDSHAKE_DONE = 2;

	private IApplicationInstance appInstance = null;
	private int netConnectionId = 0;
	private int clientId = -1;
	private int objectEncoding = 0;
	private String streamType = null;
	private IoSession session = null;
	private int handshake = HANDSHAKE_NONE;
	private INetConnectionCallResult handshakeResult = null;
	private INetConnectionIdle idleHandler = null;
	private int idleFrequency = 250;
	private long lastValidateTime = 0;
	private boolean validatingConnection = false;
	private long lastIdlePingTime = 0;
	private long lastPingWriteId = -1;
	private int liveRepeaterCapabilities = 0;
	private IMediaStream targetStream = null;
	/**
	 * 128 is the RTMP default chunk size, used for both directions until changed.
	 */
	private int receiveChunkSize = 128;
	private int sendChunkSize = 128;
	private byte[] leftOverData = null;
	private Map<Integer, RequestFunction> partialFunctions = new HashMap<Integer, RequestFunction>();
	private List<AMFObj> reqAMFObjs = new ArrayList<AMFObj>();
	private List<AMFObj> respAMFObjs = new ArrayList<AMFObj>();
	private ResponseFunctions respFunctions = new ResponseFunctions();
	private NetConnectionCallResults callResults = new NetConnectionCallResults(NetConnectionCallResults.RESULTINDEX_CLIENT2SERVER);
	private NetConnectionPingResult pingResults = new NetConnectionPingResult();
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();
	private List<IOPerformanceCounter> ioPerformanceCounters = new ArrayList<IOPerformanceCounter>();
	private int pingId = 0;
	/**
	 * Shared by every instance. It is only touched inside getConnector, under its own lock.
	 */
	private static Map<VHost, NetConnectionConnection> connectors = new HashMap<VHost, NetConnectionConnection>();

	public NetConnection(IApplicationInstance appInstance, int netConnectionId)
	{
		this.appInstance = appInstance;
		this.netConnectionId = netConnectionId;
		// Indexes 0..4 must exist for getResponseAMFObj. Only 3 and 4 hold objects, built while
		// objectEncoding is still 0.
		for (int i = 0; i <= 4; i++)
			respAMFObjs.add(null);
		respAMFObjs.set(3, new AMFObj(3, objectEncoding));
		respAMFObjs.set(4, new AMFObj(4, objectEncoding));
	}

	public void connect(String host, int port, int connectTimeout, INetConnectionCallResult handshakeResult)
	{
		// Set before connecting, so the handshake step can find it.
		this.handshakeResult = handshakeResult;
		// session stays null until connect returns; sendResponses writes nothing while it is null.
		session = getConnector((VHost)appInstance.getVHost()).connect(this, host, port, connectTimeout);
	}

	// one socket connector per virtual host, made on first use
	private static NetConnectionConnection getConnector(VHost vhost)
	{
		synchronized (connectors)
		{
			NetConnectionConnection connector = connectors.get(vhost);
			if (connector == null)
			{
				connector = new NetConnectionConnection(vhost);
				connectors.put(vhost, connector);
			}
			return connector;
		}
	}

	public IoSession getSession()
	{
		return session;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	public int getNetConnectionId()
	{
		return netConnectionId;
	}

	public int getClientId()
	{
		return clientId;
	}

	public void setClientId(int clientId)
	{
		this.clientId = clientId;
	}

	public int getObjectEncoding()
	{
		return objectEncoding;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public MediaStreamMap getStreams()
	{
		return appInstance.getStreams();
	}

	public void registerStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			// Registering the same stream twice keeps one entry.
			if (!streams.contains(stream))
				streams.add(stream);
		}
	}

	public void unregisterStream(IMediaStream stream)
	{
		synchronized (streams)
		{
			streams.remove(stream);
		}
	}

	public int getHandshake()
	{
		return handshake;
	}

	public void setHandshake(int handshake)
	{
		this.handshake = handshake;
	}

	public INetConnectionCallResult getHandshakeResult()
	{
		return handshakeResult;
	}

	public void setHandshakeResult(INetConnectionCallResult handshakeResult)
	{
		this.handshakeResult = handshakeResult;
	}

	public IMediaStream getTargetStream()
	{
		return targetStream;
	}

	public void setTargetStream(IMediaStream targetStream)
	{
		this.targetStream = targetStream;
	}

	public int getLiveRepeaterCapabilities()
	{
		return liveRepeaterCapabilities;
	}

	public void setLiveRepeaterCapabilities(int liveRepeaterCapabilities)
	{
		this.liveRepeaterCapabilities = liveRepeaterCapabilities;
	}

	public void addIOPerformance(IOPerformanceCounter ioPerformance)
	{
		synchronized (ioPerformanceCounters)
		{
			ioPerformanceCounters.add(ioPerformance);
		}
	}

	public void incrementMediaInBytes(int bytes)
	{
		synchronized (ioPerformanceCounters)
		{
			for (IOPerformanceCounter counter : ioPerformanceCounters)
				counter.incrementMessagesIn(bytes);
		}
	}

	public void call(String method, INetConnectionCallResult callResult, Object... params)
	{
		call(method, null, callResult, params);
	}

	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params)
	{
		// Id 0 means no reply is awaited. Any other id comes from callResults and pairs the reply
		// with callResult.
		int id = callResult == null ? 0 : callResults.add(callResult);
		ResponseFunction function = new ResponseFunction(this);
		function.createDefaultMessage(method, id);
		if (stream != null)
			function.setSrc(stream.getSrc());
		AMFData[] data = AMFUtils.convertParams(params);
		if (data != null)
		{
			for (AMFData item : data)
				function.addBody(item);
		}
		// Queued first. Before the handshake is done it waits there for a later flush.
		respFunctions.add(function);
		sendResponses();
	}

	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams)
	{
		int id = callResult == null ? 0 : callResults.add(callResult);
		ResponseFunction function = new ResponseFunction(this);
		function.createConnectMessage("connect", id);
		// Without params, an empty AMFDataItem is sent as the body.
		function.addBody(connectParams == null ? new AMFDataItem() : connectParams);
		respFunctions.add(function);
		sendResponses();
	}

	// user control ping request (event 6) carrying the ping id as its timestamp
	public void ping(INetConnectionPingResult pingResult)
	{
		// Ping ids count up from 1 under the instance lock, so concurrent pings never share an id.
		int id;
		synchronized (this)
		{
			id = ++pingId;
		}
		// Recorded before sending, so a reply can be matched to its entry.
		pingResults.add(System.currentTimeMillis(), id, pingResult);
		respFunctions.add(createPing(6, id));
		sendResponses();
	}

	private ResponseFunction createPing(int eventType, int value)
	{
		ResponseFunction function = new ResponseFunction(this);
		// Type 4 is RTMP's user control message type.
		function.setType(4);
		function.setRetAMFNumber(2);
		// Body: 2-byte event type, then a 4-byte big-endian value. E.g. event 6 with ping id 258
		// gives 0, 6, 0, 0, 1, 2.
		byte[] data = {0, (byte)eventType, (byte)(value >> 24), (byte)(value >> 16), (byte)(value >> 8), (byte)value};
		function.setMessageBytes(data);
		return function;
	}

	public void handlePingResult(int pingId, boolean succeeded)
	{
		pingResults.handleResult(this, pingId, succeeded);
	}

	public void handleCallback(RequestFunction function)
	{
		WMSLoggerFactory.getLogger(NetConnection.class).debug("handleCallback: " + function.getMessage());
	}

	public NetConnectionCallResults getCallResults()
	{
		return callResults;
	}

	public ResponseFunctions getRespFunctions()
	{
		return respFunctions;
	}

	public AMFObj getResponseAMFObj(int index)
	{
		// Indexes past the list give null; indexes 0..2 are null too.
		return index < respAMFObjs.size() ? respAMFObjs.get(index) : null;
	}

	public List getReqAMFObjs()
	{
		return reqAMFObjs;
	}

	public int getReceiveChunkSize()
	{
		return receiveChunkSize;
	}

	public void setReceiveChunkSize(int receiveChunkSize)
	{
		this.receiveChunkSize = receiveChunkSize;
	}

	public int getSendChunkSize()
	{
		return sendChunkSize;
	}

	public byte[] getLeftOverData()
	{
		return leftOverData;
	}

	public void setLeftOverData(byte[] data, int offset, int len)
	{
		// Copies the range, so the caller may reuse its array afterwards.
		leftOverData = new byte[len];
		System.arraycopy(data, offset, leftOverData, 0, len);
	}

	public void clearLeftOverData()
	{
		leftOverData = null;
	}

	public Map getPartialFunctions()
	{
		return partialFunctions;
	}

	public void addPartialFunction(Integer key, RequestFunction function)
	{
		partialFunctions.put(key, function);
	}

	public void clearPartialFunctions()
	{
		partialFunctions.clear();
	}

	public INetConnectionIdle getIdleHandler()
	{
		return idleHandler;
	}

	public void setIdleHandler(INetConnectionIdle idleHandler)
	{
		this.idleHandler = idleHandler;
	}

	public int getIdleFrequency()
	{
		return idleFrequency;
	}

	public void doIdle()
	{
		if (idleHandler != null)
			idleHandler.onIdle(this, session);
		sendResponses();
	}

	public void checkPingTimeout()
	{
		pingResults.checkPingTimeout(this, System.currentTimeMillis());
	}

	// answers nothing itself: notes when the connection was last looked at while idle
	public void checkLastIdlePing()
	{
		lastIdlePingTime = System.currentTimeMillis();
	}

	public long getLastIdlePingTime()
	{
		return lastIdlePingTime;
	}

	public long getLastPingWriteId()
	{
		return lastPingWriteId;
	}

	public void setLastPingWriteId(long lastPingWriteId)
	{
		this.lastPingWriteId = lastPingWriteId;
	}

	public long getLastValidateTime()
	{
		return lastValidateTime;
	}

	public void setLastValidateTime(long lastValidateTime)
	{
		this.lastValidateTime = lastValidateTime;
	}

	public boolean isValidatingConnection()
	{
		return validatingConnection;
	}

	public void setValidatingConnection(boolean validatingConnection)
	{
		this.validatingConnection = validatingConnection;
	}

	// writes the queued messages once the handshake is done
	public void sendResponses()
	{
		// Nothing is written without a session or before HANDSHAKE_DONE. Queued calls wait for the
		// next flush from doIdle or NetConnectionAdapter.service.
		if (session == null || handshake != HANDSHAKE_DONE || !respFunctions.isPending())
			return;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// output runs under the instance lock, the same lock service holds, so two writers never
		// interleave chunks.
		synchronized (this)
		{
			respFunctions.output(out, sendChunkSize);
		}
		if (out.size() > 0)
			session.write(ByteBuffer.wrap(out.toByteArray()));
	}

	public void close()
	{
		// Closing before connect does nothing.
		if (session != null)
			session.close();
	}
}
