package com.lanteza.wms.netconnection;

import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestConnectHandshake;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.mina.common.ByteBuffer;

// The client side of an RTMP session: sends C0/C1, answers S0/S1/S2 with C2, then decodes messages and writes queued calls.
public class NetConnectionAdapter
{
	public static void service(INetConnection conn, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		NetConnection netConnection = (NetConnection)conn;
		try
		{
			OutputStream out = response.getOutputStream();
			// A null request means the session just opened. Send C0 (RTMP version 3) and C1, once
			// only.
			if (request == null)
			{
				if (netConnection.getHandshake() == NetConnection.HANDSHAKE_NONE)
				{
					out.write(3);
					out.write(RequestConnectHandshake.generateClientHandshake());
					// Moving to SENT keeps a repeated open from sending C0/C1 again.
					netConnection.setHandshake(NetConnection.HANDSHAKE_SENT);
				}
				return;
			}
			if (request.getType() != RtmpRequestMessage.REQTYPE_SEND)
				return;

			byte[] data = readBody(netConnection, request);
			if (netConnection.getHandshake() == NetConnection.HANDSHAKE_SENT)
			{
				// S0 is 1 byte, and S1 and S2 are HANDSHAKE_SIZE each. E.g. a size of 1536 needs
				// 3073 bytes.
				int handshakeLen = 1 + 2 * RequestConnectHandshake.HANDSHAKE_SIZE;
				if (data.length < handshakeLen)
				{
					// A partial handshake is kept; readBody puts it in front of the next read.
					netConnection.setLeftOverData(data, 0, data.length);
					return;
				}
				// C2 is built from S1, which starts after the 1-byte S0.
				out.write(RequestConnectHandshake.generateClientResponse(data, 1));
				// Bytes after S2 are already RTMP messages and go on to be parsed below.
				byte[] rest = new byte[data.length - handshakeLen];
				System.arraycopy(data, handshakeLen, rest, 0, rest.length);
				data = rest;
				// calls made by the handshake result are queued and go out after C2
				INetConnectionCallResult handshakeResult = netConnection.getHandshakeResult();
				if (handshakeResult != null)
					handshakeResult.onResult(netConnection, null, null);
				// Set only after the callback runs. Until then sendResponses writes nothing, which
				// is why the callback's calls wait in the queue.
				netConnection.setHandshake(NetConnection.HANDSHAKE_DONE);
			}
			if (data.length > 0)
			{
				List functions = new ArrayList();
				NetConnectionProcessData.processNextRequest(netConnection, ByteBuffer.wrap(data), data.length, data.length, functions);
				NetConnectionProcessFunctions.processFunctions(netConnection, functions);
			}
			synchronized (netConnection)
			{
				// Flushes into this response, so calls queued by the handshake result or by
				// processed functions follow C2.
				netConnection.getRespFunctions().output(out, netConnection.getSendChunkSize());
			}
		}
		catch (Exception e)
		{
			// Any failure is logged, and the rest of this message's handling is dropped.
			WMSLoggerFactory.getLogger(NetConnectionAdapter.class).error("service: " + e.toString());
		}
	}

	// leftover bytes of the previous read come first
	private static byte[] readBody(NetConnection netConnection, RtmpRequestMessage request)
	{
		// Leftover bytes are only taken while the handshake is pending.
		byte[] leftOver = netConnection.getHandshake() == NetConnection.HANDSHAKE_SENT ? netConnection.getLeftOverData() : null;
		if (leftOver != null)
			netConnection.clearLeftOverData();
		int leftLen = leftOver == null ? 0 : leftOver.length;
		ByteBuffer body = request.getBody();
		byte[] data = new byte[leftLen + request.getContentLength()];
		if (leftLen > 0)
			System.arraycopy(leftOver, 0, data, 0, leftLen);
		body.position(request.getHeaderLength());
		body.get(data, leftLen, request.getContentLength());
		return data;
	}
}
