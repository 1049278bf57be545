package com.lanteza.wms.netconnection;

import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;

import java.util.List;
import java.util.Map;

/**
 * An outbound RTMP connection: call and ping queues, chunk sizes, leftover input bytes and idle
 * checks.
 */
public interface INetConnection
{
	public IApplicationInstance getAppInstance();
	public int getNetConnectionId();
	public int getClientId();
	public void setClientId(int clientId);
	public int getObjectEncoding();
	public String getStreamType();
	public MediaStreamMap getStreams();
	public void registerStream(IMediaStream stream);
	public void unregisterStream(IMediaStream stream);
	public void call(String method, INetConnectionCallResult callResult, Object... params);
	public void call(String method, IMediaStream stream, INetConnectionCallResult callResult, Object... params);
	public void callConnect(INetConnectionCallResult callResult, AMFDataObj connectParams);
	public void ping(INetConnectionPingResult pingResult);
	public void handlePingResult(int pingId, boolean succeeded);
	public void handleCallback(RequestFunction function);
	public NetConnectionCallResults getCallResults();
	public ResponseFunctions getRespFunctions();
	public AMFObj getResponseAMFObj(int index);
	public List getReqAMFObjs();
	public int getReceiveChunkSize();
	public void setReceiveChunkSize(int receiveChunkSize);
	public byte[] getLeftOverData();
	/**
	 * Keeps the bytes of an incomplete read so they can be put in front of the next one.
	 */
	public void setLeftOverData(byte[] data, int offset, int len);
	public void clearLeftOverData();
	public Map getPartialFunctions();
	public void addPartialFunction(Integer key, RequestFunction function);
	public void clearPartialFunctions();
	public INetConnectionIdle getIdleHandler();
	public int getIdleFrequency();
	public void doIdle();
	public void checkPingTimeout();
	public void checkLastIdlePing();
	public long getLastValidateTime();
	public void setLastValidateTime(long lastValidateTime);
	public boolean isValidatingConnection();
	public void setValidatingConnection(boolean validatingConnection);
	public void close();
}
