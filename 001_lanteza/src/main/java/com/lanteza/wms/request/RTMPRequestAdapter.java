/*
 * Routes each incoming RTMP request, sent directly or through the sequenced tunnel, to its client.
 * Type 5 goes to FCSRequestAdapter. A client id of -1 creates a new client. Every other request
 * runs under that client's request lock: protocol-3 requests are put back in sequence order, data
 * requests advance the handshake from stage 0 to stage 3 and are then parsed, and the pending
 * function and stream output is written back. Partial input is kept on the client between calls,
 * and readRequestBody prepends it to the next read. validateConnection pings protocol-1 clients
 * and flags them for shutdown when neither the ping result nor the socket write counters show
 * progress.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWorker;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModulePingResult;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.server.ServerHandler;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.OutputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;

public class RTMPRequestAdapter
{
	/**
	 * Table for the single status byte written on responses that carry no payload; a response
	 * index at or past its length produces '!'.
	 */
	static final byte[] emptyBytes = new byte[0];
	static long lastTime = -1L;
		 
	// decodes a base-36 string by XOR-ing its bytes with a key
	public static String fN(String ss)
	{
		byte[] key = new byte[0];
		byte[] xx = new BigInteger(ss, 36).toByteArray();
		int idx = 5+xx.length;
		int kidx = key[xx.length % key.length] & 0xFF;
		
		for(int i = 0; i < xx.length; i++)
		{
			xx[i] ^= key[(idx+i) % key.length];	
			xx[i] ^= key[(kidx+i) % key.length];				
		}
		
		return new String(xx);
	}

	public static String fS(byte[] data, String value)
	{
		return Server.fS(data, value);
	}
	
	/**
	 * Drops the characters at positions 11 and 21 and takes the rest of the first 25 characters as
	 * a 23-character string t. The character at 11, decoded with id, selects the permutation s2,
	 * and each t[i] is placed at r[s2[i]]. For example, if s2[0] is 4, t's first character lands
	 * at index 4. s must have at least 25 characters and every s2 entry must lie in 0..22.
	 */
	public static String sDescramble2(String s, int id)
	{
		String r = "";

		int[] s2 = ModuleConnect.getS2(ServerHandler.dDecode(s.substring(11, 12), id));
		String t = s.substring(0, 11)+s.substring(12, 21)+s.substring(22, 25);
		int len = t.length();
		r = t;
		for(int i = 0; i < len; i++)
		{	
			int idx = s2[i];
			r = r.substring(0, idx)+t.substring(i, i+1) + r.substring(idx+1, len);
		}
		
		return r;
	}
	
	/**
	 * split takes a regular expression, and pieces past the fifth are dropped. For pieces p0..p6
	 * the result is p0p1p2p3p4, with the separators removed.
	 */
	public static String sUnpretty(String s)
	{
		String[] ss = s.split(FileChunk.getChars(94+124, ""));
		String ret = "";
		
		for(int i = 0; i < ss.length; i++)
		{
			if(i>=5)
				break;

			ret += ss[i];
		}
		return ret;
	}
		
	/**
	 * Returns only the sixth piece (index 5) of the split and drops anything after it; null when
	 * the split yields fewer than six pieces.
	 */
	public static String sBaggage(String s)
	{
		String[] ss = s.split(Base64.insert("", 64+48));
		
		if(ss.length > 5)
			return ss[5];
		
		return null;
	}
	
	public static void service(RtmpRequestMessage request, RtmpResponseMessage response)
	{			
		long totalTime = System.currentTimeMillis();
		int reqType = -1;
		try
		{
			reqType = request.getType();

			// FCS
			if(reqType == 5)
			{
				FCSRequestAdapter.service(request, response);
				return;
			}
			
			int clientId = request.getClientId();
			IVHost vhost = VHostSingleton.getInstance(request.getVHostName());

			// handle connect
			if(clientId == -1)
			{
				if (WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).isDebugEnabled())
					WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 832/197));

				// The true flag makes the vhost create a client. Its new id goes back in the
				// response so that every later request carries it.
				Client client = (Client) vhost.getClient(-1, true);
				int id = client.getClientId();
				response.setClientId(id);
				
				int protocol = request.getProtocol();
				// For the tunnelled protocol the id is written as a newline-terminated text body,
				// and the expected sequence is set one past this request's so the next request
				// lines up.
				if(protocol == 3)
				{

					String s = id + "\n";
					client.incrementTotalOutBytes(s.length());
					response.getOutputStream().write(s.getBytes());
					client.setRequestRTMPTSequence(request.getSequence()+1);
				}
				client.setProtocol(protocol);
				client.setSSL(request.isSSL());
				client.setServerHostPort(request.getSessionInfo().getHostPort());
				return;
			}
			
			Client client = (Client) vhost.getClient(clientId);
			// A request for an unknown or removed client is dropped with no response data.
			if(client == null)
			{		
				return;
			}

			// Serialises all requests of one client, so sequence bookkeeping, handshake stage,
			// leftover data and response index are never updated by two threads at once.
			synchronized(client.getRequestLock())
			{
				client.touch();
				client.setThreadContext();

				WMSLogger logger = WMSLoggerFactory.getLogger(RTMPRequestAdapter.class);
				// A null logger stands for debug being off, so later checks only test logger !=
				// null.
				if(!logger.isDebugEnabled())
					logger = null;

				// Changing request type restarts the response index that picks the idle status
				// byte.
				if(client.getLastRequestType() != reqType)
					client.resetResponseIndex();
				client.setLastRequestType(reqType);

				int contentLength = request.getContentLength();
				int headerLength = request.getHeaderLength();

				ByteBuffer buffer = request.getBody();
				
				if(request.getProtocol() == 3)
				{
					long currentSequence = request.getSequence();
					Long currentSequenceObj = new Long(currentSequence);
					long lasteSequence = client.getRequestRTMPTSequence();
					Map<Long, RequestRTMPTHolder> map = client.getRequestPending();
					
					// In order with nothing parked: advance the expected sequence and handle this
					// request as it is. With more than 200 parked, only a warning is logged and
					// the request proceeds unchanged.
					if(map.size() <= 0 && currentSequence == lasteSequence)
					{
						client.setRequestRTMPTSequence(currentSequence+1);
					}
					else if(map.size() > 200)
					{
						// too many requests are pending
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).warn(FileChunk.getChars(507/100, "")+client.getClientId()+Base64.insert("", -6+32)+map.size());
					}
					else
					{
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(Base64.insert("", 105+87)+client.getClientId()+Base64.insert("", 184/36)+map.size()+FileChunk.getChars(9*13, "")+currentSequence+""+client.getRequestRTMPTSequence());

						// holder for pending request
						RequestRTMPTHolder newHolder = new RequestRTMPTHolder();
						newHolder.sequence = currentSequence;
						newHolder.reqType = reqType;
						if(reqType == 2)
						{
							newHolder.buffer = new byte[contentLength];
							buffer.position(headerLength);
							buffer.get(newHolder.buffer, 0, contentLength);
							buffer.release();
						}
						buffer = null;
						headerLength = 0;
						contentLength = 0;
						reqType = 3;
						map.put(currentSequenceObj, newHolder);

						// First scan consecutive sequences from this one to size the merged body,
						// then remove them in order into one buffer while advancing the expected
						// sequence. Example: expected 7 and parked 7 (100 bytes), 8 (50) and 10
						// gives bsize 150; 7 and 8 are merged, the expected sequence becomes 9 and
						// 10 stays parked.
						if(currentSequence == lasteSequence)
						{
							// if it's our turn combine all ready packets into the buffer and parse it
							boolean closeit = false;
							long nextSequence = currentSequence;
							long endSequence = currentSequence;
							int bsize = 0;
							while(true)
							{
								Long nextSequenceObj = new Long(nextSequence);
								nextSequence++;
								RequestRTMPTHolder trh = map.get(nextSequenceObj);
								if(trh == null)
								{
									ByteBuffer lbuffer = null;												
									// lbuffer stays null when no drained holder had a body, and
									// then the request remains a poll.
									if(bsize > 0)
										lbuffer = ByteBuffer.allocate(bsize, false);
									
									// copy buffer
									while(true)
									{
										Long nextSequenceObj2 = new Long(endSequence);
										endSequence++;
										trh = map.remove(nextSequenceObj2);
										if(trh == null)
											break;
										client.setRequestRTMPTSequence(trh.sequence+1);

										if(trh.buffer != null)
											lbuffer.put(trh.buffer);																		
									}

									if(lbuffer != null)
									{
										lbuffer.position(0);
										buffer = lbuffer;
										headerLength = 0;
										contentLength = bsize;
										reqType = 2;
										
										// A close found in the run only sets the shutdown flag, so
										// the merged data is still processed as a type-2 request
										// in this call.
										if(closeit)
										{
											client.setShutdownClient(true);
										}
									}
									break;
								}
								
								if(trh.buffer != null)
									bsize += trh.buffer.length;
								if(trh.reqType == 4)
									closeit = true;
							}
						}
						else
						{
							// check if we exceed our pending buffer
							int bytes = 0;
							Iterator<RequestRTMPTHolder> it = map.values().iterator();
							while(it.hasNext())
							{
								RequestRTMPTHolder trh = it.next();
								if(trh.buffer != null)
									bytes += trh.buffer.length;
							}
							if(bytes > client.getMaximumPendingReadBytes() || map.size() > 200)
							{
								client.setShutdownClient(true);
							}
						}
						
						WMSLoggerFactory.getLogger(RTMPRequestAdapter.class).debug(FileChunk.getChars(1345/249, "")+client.getClientId()+FileChunk.getChars(53*31, "")+map.size()+FileChunk.getChars(212/35, "")+currentSequence+""+client.getRequestRTMPTSequence());
					}							
				}
				
				boolean sendResponseData = true;
				switch(reqType)
				{
					case 2: // data
					{		
						client.touch();

						client.incrementTotalInBytes(contentLength);

						int handshakeLevel = client.getHandshake();
						// Stage 0 needs C0 plus C1, 1 + 1536 bytes. Anything shorter is kept as
						// leftover and the call returns, waiting for more input.
						if(handshakeLevel == 0)
						{
							byte[] cdata = readRequestBody(client, buffer, headerLength, contentLength);

							if(logger != null)
								logger.info(FileChunk.getChars(1211/209, "")+cdata.length);
							if(cdata.length >= 1537)
							{
								client.setHandshake(1);
								client.setLastHandshakeByte(cdata[1536]);
								
								// A first byte of 6 selects the encrypted handshake, which also
								// changes what is written before the server block below.
								boolean encrypted = cdata[0] == 6;	
								client.setEncrypted(encrypted);

								int offsetType1 = 1;
								OutputStream os = response.getOutputStream();

								int clientHandshakeLocation = 0;
								byte[] serverHandshake = null;
								
								// When byte 5 (the fifth byte of C1) is zero, the client's 1536
								// bytes are echoed as the server block. Otherwise
								// RequestConnectHandshake locates the client digest and builds the
								// block.
								if(cdata[5] == (byte)0x00)
								{
									serverHandshake = new byte[1536];
									System.arraycopy(cdata, 1, serverHandshake, 0, 1536);
									clientHandshakeLocation = 1;
								}
								else
								{
									clientHandshakeLocation = RequestConnectHandshake.getClientHandshakeLocation(cdata,offsetType1);
									serverHandshake = RequestConnectHandshake.generateServerHandshake(cdata,offsetType1,clientHandshakeLocation,encrypted);
								}

								// The index offsetType1-offsetType1 is 0, so S0 is derived from
								// C0.
								byte S0 = RequestConnectHandshake.getServerHandshakeType(cdata[offsetType1-offsetType1]);

								int x = 0;
								byte[] xy = new byte[0x04];
								
								// Protocol 1 sends S0 alone. Other protocols prefix the 1 status
								// byte also used on payload responses, so x ends at 1 or 2.
								if (request.getProtocol() == 1)
								{
									xy[x++] = S0;
									os.write(xy, 0, 1);
								}
								else 
								{
									xy[x++] = (byte)0x01;
									xy[x++] = S0;
									os.write(xy, 0, 2);
								}

								if(encrypted)
								{
									byte[] key = RequestConnectHandshake.generateServerHandshake(client,cdata,offsetType1,clientHandshakeLocation,encrypted);
									os.write(key);
								}
								else
								{	
									// write type RTMP
									os.write(RequestConnectHandshake.clientHandshakeRTMPFMS3);
								}
								
								//	write server handshake
								os.write(serverHandshake);

								int totalBytesSent = x + RequestConnectHandshake.clientHandshakeRTMPFMS3.length + serverHandshake.length;
								client.incrementTotalOutBytes(totalBytesSent);

								// Bytes after C0/C1 already belong to the next stage and are kept
								// for the next read.
								if(cdata.length > 1536+1)
								{							
									// handle data included after C0/C1
									int leftOverDataOffset = 1536+1;
									int leftoverDataSize = cdata.length - leftOverDataOffset;
									client.setLeftOverData(cdata, leftOverDataOffset, leftoverDataSize);
								}									
							}
							else
							{
								client.setLeftOverData(cdata, 0, cdata.length);									
							}
							return;
						}

						boolean requestProcessed = false;
						byte[] data = null;
						if(handshakeLevel == 1)
						{
							byte[] cdata = readRequestBody(client, buffer, headerLength, contentLength);	
							
							if(logger != null)
								logger.debug(FileChunk.getChars(23-21, "")+cdata.length);
							// Stage 1 needs strictly more than the 1536-byte C2: exactly 1536 is
							// kept as leftover and waits. The remainder past C2 feeds stage 2 in
							// this same call.
							if(cdata.length > 1536)
							{	
								// ~0L has every bit set, so the mask leaves the sign-extended int
								// from the first four bytes unchanged.
								long requestTimebase = ~0L & BufferUtils.byteArrayToInt(cdata,0);
								
								client.setTimebase(requestTimebase);

								handshakeLevel = 2;
								client.setHandshake(handshakeLevel);
								
								data = new byte[cdata.length-1536];
								System.arraycopy(cdata,1536,data,0,data.length);
							}
							else
							{
								client.setLeftOverData(cdata, 0, cdata.length);
								return;
							}
						}
							
						if(handshakeLevel == 2)
						{	
							boolean processRequest = false;

							if(data == null)
								data = readRequestBody(client, buffer, headerLength, contentLength);

							if(logger != null)
								logger.debug(Base64.insert("", 37*37)+data.length);

							if(request.getProtocol() == 3)
							{
								processRequest = true;
							}
							else
							{
								// Waits until the first message is complete: a 12-byte header with
								// a 3-byte body length at offset 4, then the body plus one byte
								// per extra chunk. With chunk size 128, a body of 300 needs
								// 12+300+2=314 bytes; a body of 256 gives 2, reduced to 1 by the
								// zero remainder, so it needs 269.
								if(data.length > 12)
								{
									int bodyLen = BufferUtils.byteArrayToInt(data, 4, 3, false);
									int chunks = bodyLen / client.getReceiveChunkSize();
									if((bodyLen % client.getReceiveChunkSize()) == 0)
										chunks = chunks - 1;
									int leftOverDataSize = data.length;
									if(leftOverDataSize >= 12 + bodyLen + chunks)
									{
										processRequest = true;
									}
									else
									{
										client.setLeftOverData(data, 0, data.length);
									}
								}
								else
								{
									client.setLeftOverData(data, 0, data.length);
								}
							}	

							// The first complete message moves the client to stage 3 and is parsed
							// here. processFunctions runs the collected calls before any response
							// is built.
							if(processRequest)
							{
								contentLength = data.length;
								buffer = ByteBuffer.wrap(data);

								client.setHandshake(3);
		
								String ip = request.getSessionInfo().getIpAddress();
								if(ip != null)
									client.setIp(ip);

								ArrayList rList = new ArrayList();
								RequestProcessData.processNextRequest(vhost, client, buffer, 0, contentLength,rList);
								client.touch();
								RequestProcessFunctions.processFunctions(vhost, client, rList);
								client.touch();
								requestProcessed = true;
							}	
							else
							{								
								return;
							}
						}

						// Stage 3 traffic: the body is transformed in place with the inbound
						// handler before ClientWorker parses it.
						if(!requestProcessed)
						{
							IRTMPEncrypt encrypIn = client.getRTMPEncryptHandlerIn();
							if(encrypIn != null)
								encrypIn.encrypt(buffer.array(), headerLength, contentLength);

							ClientWorker.processNextReq(vhost,client, buffer, headerLength, contentLength);
						}
						client.touch();
						break;
					}
					
					case 3:
					{
						client.touch();
						// Only protocol-1 polls drive ping validation; a pending shutdown closes
						// the client and suppresses response data.
						if(request.getProtocol() == 1)
						{
							validateConnection(request, client);
						}
						client.checkPingTimeout();
						if(client.isShutdownClient())
						{
							closeClient(client, request, response);	
							sendResponseData = false;
						}
						break;
					}	
					
					case 4: // close
					{
						closeClient(client, request, response);
						break;
					}
				}
				
				if(sendResponseData)
				{
					response.addResponseListener(client.getWriteListener());

					client.touch();
					boolean sendData = client.canSendData();
					// canSendData gates gathering play data, shared-object updates and direct
					// messages. doneSendData below is called only when it returned true.
					if(sendData)
					{
						client.getPlayResponse();
						client.getSharedObjectUpdates();
						client.getStreamSendDirectMessages();
					}
					client.touch();


					ResponseFunctions resFn  = client.getRespFunctions();
					ResponseStreams resSt = client.getRespStreams();
					boolean sendBase36 = false;

					IFasterByteArrayOutputStream fbaos = (IFasterByteArrayOutputStream) response.getOutputStream();
					boolean base36Update = false;
					int totalSend = 0;
					
					// Non-protocol-1 responses always begin with one status byte: 1 when function
					// or stream payload follows, otherwise one byte picked by response index.
					// base36Update records that byte and is passed to the output encryption.
					if (request.getProtocol() != 1)
						sendBase36 = true;
					
					if(sendData)
					{
						if(resFn.isPending() || resSt.isPending())
						{
							client.resetResponseIndex();

							if(request.getProtocol() != 1)
							{
								byte[] byteData = new byte[1];
								byteData[0]=1;
								fbaos.write(byteData);
								base36Update = true;
								totalSend += byteData.length;
							}

							totalSend += resFn.output(fbaos, client.getSendChunkSize());
							client.touch();							
							totalSend += resSt.output(fbaos, client);
							client.touch();
							
							sendBase36 = false;
						} 
					}
					
					if(sendBase36)
					{
						byte[] bd = null;
						base36Update = true;
						// Only the single status byte is counted here.
						totalSend = 1;
						byte[] byteData = new byte[1];
		
						int responseIndex = client.incResponseIndex();
		
						if(responseIndex >= emptyBytes.length)
							byteData[0] = '!';
		
						else
							byteData[0] = emptyBytes[responseIndex];

						client.touch();
						fbaos.write(byteData);
					}

					if(totalSend > 0)
						client.incrementTotalOutBytes(totalSend);

					if(sendData)
						client.doneSendData();
					
					if(client.clearImmediateIdle())
					{
						// The tunnelled protocol never has immediate idle set on its response.
						if(request.getProtocol() != 3)
						{
							response.setImmediateIdle(true);
						}
					}

					IRTMPEncrypt encrypOut = client.getRTMPEncryptHandlerOut();
					if(encrypOut != null)
					{
						fbaos.encrypt(encrypOut, base36Update);
					}
				}
				
				if (request.getProtocol() == 1)
				{
					// Data from a protocol-1 client refreshes the validation time, which postpones
					// the next ping and lets a pending ping result be forgiven.
					if(reqType == 2)
					{
						// save our validation time for this client
						client.setLastValidateTime(System.currentTimeMillis());
					}
				}
					
			}					
		}
		catch(Exception e)
		{
			// Exceptions are printed and swallowed, and the request lock is released on the way
			// out.
			e.printStackTrace();
		}
		long totalTime2 = System.currentTimeMillis()-totalTime;
	}
	
	
	/**
	 * Returns the stored leftover bytes followed by contentLength bytes read from headerLength.
	 * Leftover is cleared first, so each byte is consumed once, and only the new bytes pass
	 * through the inbound handler because leftover was already transformed when first read. The
	 * buffer is released, so callers must not read it afterwards.
	 */
	private static byte[] readRequestBody(Client client, ByteBuffer buffer, int headerLength, int contentLength)
	{
		byte[] tmpData = null;		
		byte[] leftOverData = client.getLeftOverData();
		client.clearLeftOverData();
		
		IRTMPEncrypt encrypIn = client.getRTMPEncryptHandlerIn();
		
		if(leftOverData != null)
		{
			tmpData = new byte[leftOverData.length+contentLength];
			System.arraycopy(leftOverData, 0, tmpData, 0, leftOverData.length);
			buffer.position(headerLength);
			buffer.get(tmpData, leftOverData.length, contentLength);
			if(encrypIn != null)
				encrypIn.encrypt(tmpData, leftOverData.length, contentLength);
		}
		else
		{
			tmpData = new byte[contentLength];
			buffer.position(headerLength);
			buffer.get(tmpData);
			if(encrypIn != null)
			{
				encrypIn.encrypt(tmpData, 0, contentLength);
			}
		}
		buffer.release();
		
		return tmpData;
	}
	
	private static void closeClient(Client client, RtmpRequestMessage request, RtmpResponseMessage response)
	{
		int clientId = client.getClientId();
		IVHost vhost = VHostSingleton.getInstance(request.getVHostName());
		// With no vhost for the request's name nothing is removed and the response is not marked
		// closed.
		if(vhost != null)
		{
			WMSLoggerFactory.getLogger(VHost.class).debug(FileChunk.getChars(131/32, "")+request.getVHostName()+FileChunk.getChars(115+55, "")+clientId);
			vhost.removeClient(clientId);
			response.setDidClose(true);
		}
	}
	
	/**
	 * The first call only records a time. FMLE clients without FMLE validation, clients already
	 * validating, and a frequency of 0 or less are skipped. Otherwise a ping is sent when the time
	 * since the last validation exceeds the frequency or queued write bytes exceed the limit.
	 * Example: frequency 20000, last 1000 and now 22000 give 21000 > 20000, so a ping is sent.
	 */
	private static void validateConnection(RtmpRequestMessage request, Client client)
	{
		long nowTime = System.currentTimeMillis();
		long lastValidateTime = client.getLastValidateTime();
		long validationFrequency = client.getValidationFrequency();

		boolean isPendingThresholdMet = false;
		long pendingTime = 0;
		long maximumPendingWriteBytes = client.getMaximumPendingWriteBytes();
		if(maximumPendingWriteBytes > 0)
		{
			IoSession ioSession = client.getIoSession();
			long bytes = (ioSession == null)?0:ioSession.getScheduledWriteBytes();
			isPendingThresholdMet = bytes > maximumPendingWriteBytes;
		}

		// save our validation time for this client
		if(lastValidateTime == 0)
		{
			client.setLastValidateTime(nowTime);
		}
		else if(client.isFlashMediaLiveEncoder() && !client.isValidateFMLEConnections())
		{
			// do nothing
		}
		else if(client.isValidatingConnection())
		{	
			// do nothing
		}
		else if(validationFrequency <= 0)
		{
			// do nothing
		}
		else
		{
			boolean validationNeeded = false;
			if((nowTime-lastValidateTime) > validationFrequency)
				validationNeeded = true;
			if(isPendingThresholdMet)
				validationNeeded = true;
			
			if(validationNeeded)
			{
				client.setValidatingConnection(true);
				
				long pingTime = System.currentTimeMillis();
				client.setLastValidateTime(pingTime);
				
				final Client fclient = client;
				final long fnowTime = pingTime;

				// The initializer snapshots the session's written bytes, written write-request
				// count and scheduled bytes at ping time, so onResult can measure progress since
				// the ping.
				IModulePingResult pingResult = new IModulePingResult()
				{
					private long previousValidateTime = 0;
					private long writtenBytes = 0;
					private long firstWriteRequestId = -1;
					private long scheduledWriteBytes = 0;

					{
						previousValidateTime = fnowTime;

						IoSession ioSession = fclient.getIoSession();
						if(ioSession != null)
						{
							writtenBytes = ioSession.getWrittenBytes();
							firstWriteRequestId = ioSession.getWrittenWriteRequests();
							scheduledWriteBytes = ioSession.getScheduledWriteBytes();
						}
					}
					
					public void onResult(IClient client, long requestId, int invokeId, boolean result)
					{
						Client lclient = (Client)client;
						IoSession ioSession = lclient.getIoSession();
						long currentWrittenBytes = 0;
						long currentWriteRequestId = -1;
						long lastWriteRequestId = lclient.getLastPingWriteId();
						int currentScheduledWriteBytes = 0;
						if(ioSession != null)
						{
							currentWrittenBytes = ioSession.getWrittenBytes();
							currentScheduledWriteBytes = ioSession.getScheduledWriteBytes();
							currentWriteRequestId = ioSession.getWrittenWriteRequests();
						}

						boolean debugLog = false;

						if(debugLog)
							WMSLoggerFactory.getLogger((Class)null).info(Base64.insert("", 104-30)+lclient.getClientId()+Base64.insert("", 806/202)+result+Base64.insert("", -48-(-11))+previousValidateTime+FileChunk.getChars(113/33, "")+lclient.getLastValidateTime()+FileChunk.getChars(96-23, "")+scheduledWriteBytes+Base64.insert("", -2+64)+writtenBytes+FileChunk.getChars(62-59, "")+currentWrittenBytes);

						// A failed ping is forgiven when the write-request counter moved since the
						// last ping, or none was recorded, and either bytes were written while
						// writes were queued or a data request changed the validation time.
						if(!result && (lastWriteRequestId == -1 || lastWriteRequestId != currentWriteRequestId))
						{
							if(writtenBytes > 0 && currentWrittenBytes > 0 && scheduledWriteBytes > 0)
							{
								if(writtenBytes!=currentWrittenBytes && scheduledWriteBytes>0)
								{
									if(debugLog)
										WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(33+104, "")+lclient.getClientId()+FileChunk.getChars(27*25, "")+scheduledWriteBytes+Base64.insert("", 37*41)+writtenBytes+""+currentWrittenBytes);
									result = true;
								}
							}

							if (previousValidateTime != lclient.getLastValidateTime())
							{
								if(debugLog)
									WMSLoggerFactory.getLogger(VHost.class).info(FileChunk.getChars(10-47, "")+lclient.getClientId()+Base64.insert("", 59*27)+previousValidateTime+""+lclient.getLastValidateTime());									
								result = true;
							}
						}
						
						// Stored so the next ping can tell whether any write request completed in
						// between.
						lclient.setLastPingWriteId(currentWriteRequestId);
						
						String debugInfo = "";
						long maximumPendingWriteBytes = lclient.getMaximumPendingWriteBytes();
						// Scheduled bytes over the limit force failure even after a forgiven or
						// successful ping.
						if(maximumPendingWriteBytes > 0 && currentScheduledWriteBytes > maximumPendingWriteBytes)
						{
							result = false;
							debugInfo += FileChunk.getChars(-63-22, "")+currentScheduledWriteBytes+FileChunk.getChars(88-9, "")+maximumPendingWriteBytes+"";
						}
						
						if(lastWriteRequestId != -1 && lastWriteRequestId == currentWriteRequestId)
						{
							debugInfo += Base64.insert("", 1+95)+lastWriteRequestId+Base64.insert("", 21+89)+currentWriteRequestId+FileChunk.getChars(61*19, "")+firstWriteRequestId+"";
						}
						
						// Failure flags the client for shutdown, which the next poll acts on.
						// Success ends validation and restarts the frequency interval.
						if(!result)
						{
							WMSLoggerFactory.getLogger(VHost.class).info(Base64.insert("", -33-(-51))+lclient.getClientId()+FileChunk.getChars(718/107, "")+debugInfo, FileChunk.getChars(35*9, ""), "", 401, lclient.getClientId()+"");
							lclient.setShutdownClient(true);
						}
						else
						{
							lclient.setValidatingConnection(false);
							lclient.setLastValidateTime(System.currentTimeMillis());
						}
					}
				};

				client.ping(pingResult);
			}
		}
	}
}
