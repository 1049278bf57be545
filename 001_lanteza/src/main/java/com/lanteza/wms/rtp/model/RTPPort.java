/*
 * Wraps one UDP port pair of an RTP track. bind() configures the stream's UDP transport from the
 * vhost and binds it with this object as the message handler. The transport then reports its
 * session through sessionOpened and sessionClosed, incoming datagrams arrive in handleMessage and
 * go to the IRTPMessageHandler, and sendResponse writes back through the stored session. setTrack
 * must be called before bind, getUDPTransport or the first sendResponse, since each of them goes
 * through the track. The first sendResponse decides once, through playState, whether output is
 * dropped for forced RTSP interleaving or sent over UDP.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.NetworkUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.transport.IUDPMessageHandler;
import com.lanteza.wms.rtp.transport.IUDPTransport;
import com.lanteza.wms.rtp.transport.IUDPTransportSession;
import com.lanteza.wms.rtp.transport.RTPUDPDatagramConfig;
import com.lanteza.wms.rtp.transport.RTPUDPTransportMinaSession;
import com.lanteza.wms.transport.udp.IUDPTransportOutgoingConnection;
import com.lanteza.wms.vhost.IVHost;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;

import org.apache.mina.common.ByteBuffer;

public class RTPPort implements IUDPMessageHandler
{
	private RTPTrack track = null;
	/**
	 * Both address initializers are replaced by the constructor, which also works out the
	 * multicast flags from the given addresses once; the flags are not recomputed later.
	 */
	private String inIpAddress = Base64.insert("", 886 / 135);
	private String outIpAddress = Base64.insert("", 823 / 206);
	private int inPort = -1;
	private int outPort = -1;
	private IRTPMessageHandler handler = null;
	private boolean inMulticast = false;
	private boolean outMulticast = false;
	private boolean multicast = false;
	/**
	 * Time-to-live handed to the transport at bind time; changing it afterwards takes effect only
	 * on the next bind.
	 */
	private int ttl = 63;
	/**
	 * Only stored and returned by its accessors in this class.
	 */
	private int addressCount = 1;
	/**
	 * Address returned by the transport's bind; non-null means bound, and unbind uses it to
	 * release the port.
	 */
	private InetSocketAddress boundAddress = null;
	private IUDPTransportSession session = null;
	private IUDPTransportOutgoingConnection outgoingConnection = null;
	/**
	 * Output decision made by the first sendResponse: 0 means undecided, 1 means output is dropped
	 * because the play stream forces RTSP interleaving, and -1 means UDP output was chosen.
	 */
	private int playState = 0;
	/**
	 * Copied from the RTPStream on every bind, so a value set through setBlockUDPOut before bind
	 * is overwritten.
	 */
	private boolean blockUDPOut = false;

	public RTPPort(String inIpAddress, int inPort, String outIpAddress, int outPort, boolean multicast)
	{
		this.inIpAddress = inIpAddress;
		this.inPort = inPort;
		this.outIpAddress = outIpAddress;
		this.outPort = outPort;
		this.multicast = multicast;

		this.inMulticast = NetworkUtils.isAddressMulticast(this.inIpAddress);
		this.outMulticast = NetworkUtils.isAddressMulticast(this.outIpAddress);
	}
	
	public RTPTrack getTrack()
	{
		return this.track;
	}
	
	public void setTrack(RTPTrack track)
	{
		this.track = track;
	}

	/**
	 * Selects the stream's multicast or unicast transport by the multicast flag given to the
	 * constructor.
	 */
	public IUDPTransport getUDPTransport()
	{
		return this.track.getRTPStream().getUDPTransport(this.multicast);
	}

	public String getInIpAddress()
	{
		return inIpAddress;
	}

	public String getOutIpAddress()
	{
		return this.outIpAddress;
	}

	public int getInPort()
	{
		return inPort;
	}

	public int getOutPort()
	{
		return outPort;
	}

	/**
	 * ioMode 1 selects the vhost's incoming datagram config; any other value selects the outgoing
	 * one. A previous binding is released first so the port is not bound twice. On failure the
	 * error is logged and boundAddress stays null, because unbind cleared it and the assignment at
	 * the end was not reached.
	 */
	public void bind(int ioMode)
	{
		try
		{
			if (this.boundAddress != null)
				unbind();

			IUDPTransport udpTransport = getUDPTransport();
			IVHost vhost = this.track.getVHost();
			udpTransport.setRTPContext(vhost.getRTPContext());
			udpTransport.setTimeToLive(this.ttl);
			
	        InetAddress multicastInterface = null;
	        try
	        {
				IApplicationInstance appInstance = this.track.getRTPStream().getAppInstance();
				if (appInstance != null)
				{
		        	// The multicast interface comes from an optional RTP property of the
		        	// application instance. When the property is missing, no app instance exists,
		        	// or resolving it fails (logged as a warning), null is passed and binding
		        	// continues.
		        	String multicastInterfaceStr = appInstance.getRTPProperties().getPropertyStr(FileChunk.getChars(72 + 110, ""), null);
		        	if (multicastInterfaceStr != null)
		        		multicastInterface = InetAddress.getByName(multicastInterfaceStr);
				}
	        }
	        catch (Exception e)
	        {
    			WMSLoggerFactory.getLogger(RTPPort.class).warn(FileChunk.getChars(11 * 9, "") + e.toString());
	        }
			udpTransport.setMulticastInterfaceAddress(multicastInterface);
			
	        RTPUDPDatagramConfig datagramConfig = null;
			if (ioMode == 1)
				datagramConfig = vhost.getRTPDatagramConfigIncoming();
			else
				datagramConfig = vhost.getRTPDatagramConfigOutgoing();
			
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
				this.blockUDPOut = rtpStream.isBlockUDPOut();
			
			// This object is registered as the transport's message handler, so incoming packets
			// reach handleMessage.
			this.boundAddress = udpTransport.bind(datagramConfig, this, inIpAddress, this.inPort, outIpAddress, this.outPort, ioMode);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(17 * 63, "") + e.toString());
			e.printStackTrace();
		}
	}

	public void unbind()
	{
		try
		{
			if (this.boundAddress != null)
			{
				IUDPTransport udpTransport = getUDPTransport();
				udpTransport.unbind(this.boundAddress);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", -23 - 35) + e.toString());
		}
		finally
		{
			// Cleared in finally so a failed transport unbind still leaves the port marked
			// unbound, and a later bind does not try to release it again.
			this.boundAddress = null;
		}
	}

	public void shutdown()
	{
		unbind();
	}

	public synchronized IRTPMessageHandler getHandler()
	{
		return this.handler;
	}

	public synchronized void setHandler(IRTPMessageHandler handler)
	{
		this.handler = handler;
	}

	/**
	 * Writes only when an outgoing connection is set; any exception is discarded, so a failed send
	 * leaves no trace.
	 */
	public void sendMessage(byte[] b, int offset, int length)
	{
		try
		{
			if (this.outgoingConnection != null)
				this.outgoingConnection.sendMessage(b, offset, length);
		}
		catch (Exception e)
		{

		}
	}
	
	public void sendResponse(byte[] b)
	{
		sendResponse(b, 0, b.length, null);
	}

	public void sendResponse(byte[] b, int offset, int length)
	{
		sendResponse(b, offset, length, null);
	}

	/**
	 * The whole body runs under this object's lock, the same one sessionOpened and sessionClosed
	 * take, so the session cannot change in the middle of a write. A null remoteAddress is passed
	 * straight to the session write.
	 */
	public void sendResponse(byte[] b, int offset, int length, SocketAddress remoteAddress)
	{
		synchronized(this)
		{
			if (this.session == null)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).debug(FileChunk.getChars(108 - 67, ""));
				return;
			}
			
			// test for interleaved
			if (this.playState >= 0)
			{
				// playState 1 means the interleaved decision was already made, so this packet and
				// every later one is dropped.
				if (this.playState != 0)
					return;

				RTPStream rtpStream = this.track.getRTPStream();
				// Trace: a first call on a play stream with forced interleaving sets playState to
				// 1 and drops the packet; any other first call sets it to -1, and later calls skip
				// this block entirely.
				if (rtpStream.isModePlay() && rtpStream.isForceRTSPInterleaved())
				{
					this.playState = 1;
					return;
				}

				this.playState = -1;
				if (this.blockUDPOut)
					WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.getChars(-12 + 40, ""));
			}

			try
			{
				// Past the block above, playState is always -1, so the packet is written exactly
				// when blockUDPOut is false.
				if (!this.blockUDPOut || this.playState >= 0)
					session.write(b, offset, length, remoteAddress);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(RTPPort.class).error(FileChunk.getChars(-27 - 59, "") + e.toString());
			}
		}
	}

	/**
	 * Stores the session used by sendResponse. The stream may have both a positive managed
	 * delivery delay and a positive count, with a Mina session and an app instance present. In
	 * that case both values are logged and set as attributes on the underlying Mina session.
	 */
	public synchronized void sessionOpened(IUDPTransportSession session)
	{
		this.session = session;

		if (this.track != null)
		{
			RTPStream rtpStream = this.track.getRTPStream();
			if (rtpStream != null)
			{
				int udpManagedDeliveryDelay = rtpStream.getUDPManagedDeliveryDelay();
				int udpManagedDeliveryCount = rtpStream.getUDPManagedDeliveryCount();
				if (udpManagedDeliveryDelay > 0 && udpManagedDeliveryCount > 0)
				{
					if (session instanceof RTPUDPTransportMinaSession)
					{
						IApplicationInstance appInstance = rtpStream.getAppInstance();
						if (appInstance != null)
						{
							WMSLoggerFactory.getLogger(RTPPort.class).info(FileChunk.getChars(23 * 39, "") + appInstance.getContextStr() + "" + rtpStream.getStreamName() + Base64.insert("", 613 / 198) + udpManagedDeliveryCount + FileChunk.getChars(23 * 61, "") + udpManagedDeliveryDelay);

							RTPUDPTransportMinaSession udpTransportSession = (RTPUDPTransportMinaSession)session;
							
							udpTransportSession.session.setAttribute(Base64.insert("", 47 - -4), new Integer(udpManagedDeliveryDelay));
							udpTransportSession.session.setAttribute(Base64.insert("", 8 + 118), new Integer(udpManagedDeliveryCount));
						}
					}
				}
			}
		}
	}

	public synchronized void sessionClosed(IUDPTransportSession session)
	{
		this.session = null;
	}

	/**
	 * Forwards the whole backing array from offset 0 up to the buffer's limit. A message that is
	 * not a ByteBuffer fails the cast and is only logged, and nothing is forwarded while no
	 * handler is set.
	 */
	public void handleMessage(SocketAddress address, Object message)
	{
		try
		{
			ByteBuffer bbM = (ByteBuffer)message;

			if (this.handler != null)
			{
				byte[] buffer = bbM.array();
				this.handler.handleMessage(address, buffer, 0, bbM.limit());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPort.class).error(Base64.insert("", 9 * 17) + e.toString());
			e.printStackTrace();
		}
	}

	public boolean isInMulticast()
	{
		return this.inMulticast;
	}

	public boolean isOutMulticast()
	{
		return this.outMulticast;
	}

	public boolean isMulticast()
	{
		return this.multicast;
	}

	public int getTTL()
	{
		return ttl;
	}

	public void setTTL(int ttl)
	{
		this.ttl = ttl;
	}

	public int getAddressCount()
	{
		return addressCount;
	}

	public void setAddressCount(int addressCount)
	{
		this.addressCount = addressCount;
	}

	public boolean isBlockUDPOut()
	{
		return this.blockUDPOut;
	}
	
	public void setBlockUDPOut(boolean blockUDPOut)
	{
		this.blockUDPOut = blockUDPOut;
	}
}
