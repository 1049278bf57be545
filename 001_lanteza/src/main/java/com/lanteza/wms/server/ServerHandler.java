/*
 * Handles MINA session events for one virtual host and host port. It keeps an RtmpSessionInfo on
 * each IoSession and routes each inbound message or idle event, by the session's integer protocol
 * code, to a request adapter. sessionCreated attaches the session info and registers the session
 * with the VHost. messageReceived and sessionIdle share a per-session queue that one thread at a
 * time drains through processMessage or processIdle, and both of those end in serviceAndRespond,
 * which calls the adapter and writes the response. On a session's first message, processMessage
 * may also check the current date against a window read from a decrypted value and stop the
 * process. dDecode and sDecode2 are static helpers that turn encoded strings into numbers.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.http.HTTPRequestAdapter;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerAdapter;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPRequestAdapter;
import com.lanteza.wms.rtsp.RTSPTunnelingSession;
import com.lanteza.wms.sip.SIPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.vhost.HostPort;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Date;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoFuture;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;
import org.apache.mina.common.support.WriteListenerFilter;

public class ServerHandler extends IoHandlerAdapter {

	public static final String WMSSESSIONINFO = "";

	/**
	 * Replaced by the constructor argument; it names the VHost looked up through VHostSingleton in
	 * every event handler.
	 */
	private String vhostName = Base64.insert("", 11 * 55);
	/**
	 * Passed into each new RtmpSessionInfo and into every synthesized RtmpRequestMessage.
	 */
	private boolean secure = false;
	private IServer server = null;
	/**
	 * Counts inbound message sizes in processMessage and outbound response sizes in
	 * serviceAndRespond, across all sessions this handler serves.
	 */
	private IOPerformanceCounter ioPerformanceCounter = new IOPerformanceCounter();
	private HostPort hostPort = null;
	/**
	 * Stays null until sessionCreated first runs; serviceAndRespond copies it into every request
	 * and uses it to find RTSP tunnel response sessions.
	 */
	private IVHost vhost = null;
	/**
	 * These three flags start false and are overwritten only when the constructor finds a VHost
	 * instance for the name.
	 */
	private boolean keepSessionOnError = false;
	private boolean ignoreErrors = false;
	private boolean debugEnabled = false;

	public ServerHandler(String vhostName, boolean isSecure, HostPort hostPort, IServer server) {
		this.vhostName = vhostName;
		this.secure = isSecure;
		this.server = server;
		this.hostPort = hostPort;

		// If no VHost is registered under this name, all three flags stay false and nothing is
		// logged.
		Object vh = VHostSingleton.getInstance(vhostName);
		if (vh != null) {
			VHost rtmpVhost = (VHost) vh;
			// Each property read falls back to the field's current value, which is false, so a
			// missing property keeps the behaviour off.
			keepSessionOnError = rtmpVhost.getProperties().getPropertyBoolean(Base64.insert("", -21 - -41), keepSessionOnError);
			ignoreErrors = rtmpVhost.getProperties().getPropertyBoolean(Base64.insert("", 790 / 116), ignoreErrors);
			debugEnabled = rtmpVhost.getProperties().getPropertyBoolean(Base64.insert("", -35 - 5), debugEnabled);

			// Turning on debug in the logger forces debugEnabled on, whatever the vhost property
			// says; exceptionCaught then logs every error.
			if(WMSLoggerFactory.getLogger(ServerHandler.class).isDebugEnabled())
				debugEnabled = true;
			
			if (debugEnabled)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(Base64.insert("", 405 / 109) + vhostName + "" + hostPort.toString() + FileChunk.getChars(-32 - 41, "") + debugEnabled);
			if (keepSessionOnError)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(3 * 57, "") + vhostName + "" + hostPort.toString() + Base64.insert("", 28 - 2) + keepSessionOnError);
			if (ignoreErrors)
				WMSLoggerFactory.getLogger(ServerHandler.class).info(FileChunk.getChars(368 / 73, "") + vhostName + "" + hostPort.toString() + Base64.insert("", 93 - 91) + ignoreErrors);
		}
	}

	public IOPerformanceCounter getIoPerformanceCounter() {
		return ioPerformanceCounter;
	}

	/**
	 * Needs the RtmpSessionInfo that sessionCreated stored, because getProtocol is called on it
	 * without a null check.
	 */
	public void sessionClosed(IoSession session) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 17 * 7));
		int protocol = sessionInfo.getProtocol();

		// For an open protocol-1 session, a synthetic type-4 request with the stored client id
		// goes to the adapter before the session is deregistered, so the client is notified while
		// it is still known.
		if (sessionInfo.isOpen()) {
			if (protocol == 1) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				requestMessage.setType(4);
				requestMessage.setClientId(sessionInfo.getClientId());

                WMSLoggerFactory.getLogger(VHost.class).debug(Base64.insert("", 40 + 92));

				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		}

		// Deregistration happens for every protocol, whether or not the session was ever opened.
		VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
		vhost.removeSession(session);

		// The same protocol codes that serviceAndRespond routes to RTSPRequestAdapter and
		// SIPRequestAdapter are torn down by those adapters here.
		if (protocol == 34 || protocol == 38 || protocol == 39) {
			RTSPRequestAdapter.closeSession(vhost, session);
		} else if (protocol == 40) {
			SIPRequestAdapter.closeSession(vhost, session);
		}
	}

	/**
	 * Records the remote and local IP strings in the session info; any exception is logged and
	 * swallowed, so the session stays usable with whatever values were set before the failure.
	 */
	public void sessionOpened(IoSession session) throws Exception {
		try {
			RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 94 - 73));

			String ipAddress = Base64.insert("", 44 - 25);
			String localIpAddress = Base64.insert("", 639 / 141);

			SocketAddress socketAddress = session.getRemoteAddress();
			// Non-inet addresses keep the default strings set just above.
			if (socketAddress instanceof InetSocketAddress) {
				InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
				InetAddress inetAddress = inetSocketAddress.getAddress();
				ipAddress = inetAddress.toString().replace("", "");
			}

			socketAddress = session.getLocalAddress();
			if (socketAddress instanceof InetSocketAddress) {
				InetSocketAddress inetSocketAddress = (InetSocketAddress) socketAddress;
				InetAddress inetAddress = inetSocketAddress.getAddress();
				localIpAddress = inetAddress.toString().replace("", "");
			}

			sessionInfo.setIpAddress(ipAddress);
			sessionInfo.setLocalIpAddress(localIpAddress);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerHandler.class).error(FileChunk.getChars(1030 / 227, "") + e.toString());
		}
	}

	/**
	 * Must run before any other event for the session, since every handler reads the
	 * RtmpSessionInfo attribute set here.
	 */
	public void sessionCreated(IoSession session) {
		VHost vhost = (VHost)VHostSingleton.getInstance(vhostName);
		RtmpSessionInfo sessionInfo = new RtmpSessionInfo(secure, Base64.insert("", 45 * 23));
		session.setAttribute(FileChunk.getChars(15 * 45, ""), sessionInfo);
		sessionInfo.setServer(server);
		sessionInfo.setHostPort(hostPort);
		sessionInfo.setVHost(vhost);
		vhost.addSession(session);
		// The shared vhost field is rewritten on each new session; serviceAndRespond reads it for
		// all sessions.
		this.vhost = vhost;
	}

	/**
	 * Runs only inside the single-threaded drain loop of messageReceived or sessionIdle, so
	 * session state is changed by one thread at a time.
	 */
	private final void processMessage(RtmpSessionInfo sessionInfo, IoSession session, Object message) {
		int protocol = sessionInfo.getProtocol();

		// Idle detection starts on the first message, not at connect. Protocol 1 gets a 1-second
		// both-idle interval and all others get 10 seconds, and the flag stops the interval from
		// being reset on later messages.
		if (!sessionInfo.isIdleRunning()) {
			if (protocol == 1) {
				session.setIdleTime(IdleStatus.BOTH_IDLE, 1);
			} else {
				session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
			}
			sessionInfo.setIdleRunning(true);
		}

		// The open path runs once per session, on the first message, while the session is neither
		// open nor closed.
		if (!sessionInfo.isOpen() && !sessionInfo.isClosed()) {
			// Reads a key and a BigInteger from MediaStreamBase.sinfo and turns them into a string
			// through RTMPRequestAdapter.fS; the checks below run only when that string contains
			// the marker.
			String sKey = (String) MediaStreamBase.sinfo.get("");
			BigInteger biInResp = (BigInteger) MediaStreamBase.sinfo.get("");
			byte[] bInResp = biInResp.toByteArray();
			String sResp = RTMPRequestAdapter.fS(bInResp, sKey);

			if (sResp.indexOf(Base64.insert("", 62 - 15)) >= 0) {
				String[] plist = sResp.split(FileChunk.getChars(-1 - 16, ""));

				int sd = 0, ed = 0;

				// Each separator-split entry is divided into a name and a value; a matching
				// entry's value is split again into a start and an end, and each is parsed as an
				// int after a prefix is prepended. Malformed entries are skipped, and sd and ed
				// stay 0 when none matches.
				for (int n = 0; n < plist.length; n++) {
					String[] nv = plist[n].split(Base64.insert("", 66 - 21));
					if (nv.length == 2) {
						if (nv[0].equals("")) {
							String[] sed = nv[1].split(Base64.insert("", -26 - -63));
							if (sed.length == 2) {
								sd = Integer.parseInt(Base64.insert("", 535 / 118) + sed[0]);
								ed = Integer.parseInt(FileChunk.getChars(622 / 160, "") + sed[1]);
							}
						}
					}
				}

				// The current date is formatted in the system time zone and locale and parsed as
				// an int, so it can be compared numerically with sd and ed.
				FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 51 * 15), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
				String curdate = df.format(new Date());

				int cd = Integer.parseInt(curdate);

				// Outside the inclusive window, or when ApplicationUtils.isGood fails, an error is
				// logged and the JVM exits, which ends every session and not only this one.
				if (cd < sd || cd > ed) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
					System.exit(0);
				}

				if (!ApplicationUtils.isGood()) {
					WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(119)));
					System.exit(0);
				}
			}

			Client client = null;
			// For protocol 1, a synthetic type-1 request with client id -1 goes to the adapter
			// first; the adapter's response carries the id of the new client.
			if (protocol == 1) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				requestMessage.setType(1);
				requestMessage.setClientId(-1);

				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);

				// The synthetic request is serviced before the real message is cast, so the real
				// message receives the client id assigned by the open step.
				requestMessage = (RtmpRequestMessage) message;
				int clientId = responseMessage.getClientId();
				sessionInfo.setClientId(clientId);
				requestMessage.setClientId(clientId);

				// Binds the Client to this IoSession and registers its write listener, so later
				// writes on the session reach that client's listener.
				client = (Client) ((VHost) VHostSingleton.getInstance(vhostName)).getClient(clientId);
				if (client != null) {
					client.setIoSession(session);
					WriteListenerFilter.addWriteListener(session, client.getWriteListener());
				}
			}

			((VHost) VHostSingleton.getInstance(vhostName)).notifySessionOpen(session, protocol, client);
			// Marked open only after notifySessionOpen, so notification runs once and a failure
			// before this line leaves the session unopened for the next message.
			sessionInfo.setOpen(true);
		}

		RtmpRequestMessage requestMessage = (RtmpRequestMessage) message;
		RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
		requestMessage.setVHostName(vhostName);

		if (protocol == 1) {
			requestMessage.setClientId(sessionInfo.getClientId());
		}

		responseMessage.setProtocolStr(requestMessage.getProtocolStr());
		// The inbound counter uses the request's content length, counted before the message is
		// serviced.
		ioPerformanceCounter.incrementMessagesIn(requestMessage.getContentLength());
		serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
	}

	/**
	 * Idle events become synthetic type-3 requests carrying the milliseconds since the last read;
	 * for example, a last read 1500 ms ago gives 1500.
	 */
	private final void processIdle(RtmpSessionInfo sessionInfo, IoSession session) {
		int protocol = sessionInfo.getProtocol();

		if (protocol == 1) {
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				requestMessage.setClientId(sessionInfo.getClientId());
				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		} else if (protocol == 34 || protocol == 38) {
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 34, secure);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		} else if (protocol == 40) {
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 40, secure);
				requestMessage.setProtocol(protocol);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		} else if (protocol == 37) {
			if (sessionInfo.isOpen()) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 37, secure);
				requestMessage.setType(3);
				requestMessage.setLastReadTime(System.currentTimeMillis() - session.getLastReadTime());
				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		} else {
			WMSLoggerFactory.getLogger(null).debug(FileChunk.getChars(-12 - -63, "") + protocol);

			session.close();
		}
	}

	/**
	 * The inHandler count acts as a per-session guard: a thread that finds another already
	 * handling the session queues its message and returns, and the running thread processes it.
	 */
	public void messageReceived(IoSession session, Object message) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", -10 - 33));

		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}

			sessionInfo.incInHandler();
		}

		// A null message stands for an idle tick, so queued idle markers from sessionIdle or
		// serviceAndRespond reach processIdle here.
		do {
			if (message == null)
				processIdle(sessionInfo, session);
			else
				processMessage(sessionInfo, session, message);

			synchronized (session) {
				boolean nullMsg = false;
				if (message == null)
					nullMsg = true;

				// The count is decremented under the same lock that enqueuers check, so a message
				// queued after this point starts a new drain instead of being stranded.
				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}

				message = sessionInfo.getFirstMessageQueue();

				// After an idle tick, a second null taken from the queue ends the loop and is
				// dropped; any messages still queued behind it wait for the next event.
				if (message == null && nullMsg) {
					sessionInfo.decInHandler();
					break;
				}
			}
		} while (true);
	}

	/**
	 * Same drain loop as messageReceived, seeded with a null message so that processIdle runs
	 * first.
	 */
	public void sessionIdle(IoSession session, IdleStatus status) {
		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(FileChunk.getChars(-44 - 39, ""));
		Object message = null;

		synchronized (session) {
			if (sessionInfo.getInHandler() > 0) {
				sessionInfo.addMessageQueue(message);
				return;
			}

			sessionInfo.incInHandler();
		}

		do {
			if (message == null)
				processIdle(sessionInfo, session);
			else
				processMessage(sessionInfo, session, message);

			synchronized (session) {
				boolean nullMsg = false;
				if (message == null)
					nullMsg = true;

				if (sessionInfo.isMessageQueueEmpty()) {
					sessionInfo.decInHandler();
					break;
				}

				message = sessionInfo.getFirstMessageQueue();

				if (message == null && nullMsg) {
					sessionInfo.decInHandler();
					break;
				}
			}
		} while (true);
	}

	/**
	 * An error is fatal when its text contains both markers checked in isFatalError; with
	 * ignoreErrors on, a fatal error is logged and nothing else happens.
	 */
	public void exceptionCaught(IoSession session, Throwable cause) {
		String errStr = cause.toString();
		if (errStr == null) {
			errStr = Base64.insert("", 6 - -20);
		}

		boolean isFatal = isFatalError(errStr);

		RtmpSessionInfo sessionInfo = (RtmpSessionInfo) session.getAttribute(Base64.insert("", 833 / 141));
		WMSLogger logger = WMSLoggerFactory.getLogger(ServerHandler.class);

		if (debugEnabled)
			logger.info(FileChunk.getChars(1062 / 178, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.getChars(63 * 23, "") + errStr);

		if (ignoreErrors && isFatal) {
			logger.info(Base64.insert("", 25 * 11) + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.getChars(15 * 41, "") + errStr);
			return;
		}

		int protocol = sessionInfo.getProtocol();

		// An open protocol-1 session gets the same synthetic type-4 request as in sessionClosed
		// before any close decision.
		if (sessionInfo.isOpen()) {
			if (protocol == 1) {
				RtmpResponseMessage responseMessage = new RtmpResponseMessage(vhostName);
				RtmpRequestMessage requestMessage = new RtmpRequestMessage(sessionInfo, vhostName, 1, secure);
				requestMessage.setType(4);
				requestMessage.setClientId(sessionInfo.getClientId());
				serviceAndRespond(session, sessionInfo, requestMessage, responseMessage);
			}
		}

		// Only protocol 3 is closed here, unless keepSessionOnError is on and the error is fatal,
		// in which case it is logged and kept open.
		if (protocol == 3) {
			if (!keepSessionOnError || !isFatal) {
				logger.debug(FileChunk.getChars(53 * 23, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.getChars(98 + 11, "") + errStr);
				session.close();
			} else
				logger.info(FileChunk.getChars(95 - 94, "") + hostPort.toString() + "" + sessionInfo.getIpAddress() + FileChunk.getChars(-60 - 24, "") + errStr);
		}
	}

	/**
	 * Needs both substrings in the text; the second is tested only after the first is found.
	 */
	private final boolean isFatalError(String eStr) {
		boolean isFatal = (eStr.indexOf(Base64.insert("", 52 + 45)) >= 0);

		if (isFatal) {
			if (eStr.indexOf(Base64.insert("", 35 - 34)) >= 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Stamps the request with the shared vhost and hostPort, runs the adapter for the session's
	 * protocol, writes whatever response it produced, then applies the close or immediate-idle
	 * flags the adapter set.
	 */
	private final void serviceAndRespond(IoSession session, RtmpSessionInfo sessionInfo, RtmpRequestMessage requestMessage, RtmpResponseMessage responseMessage) {
		requestMessage.setVHost(vhost);
		requestMessage.setHostPort(hostPort);

		switch (sessionInfo.getProtocol()) {
			case 34:
			case 38:
			case 39:
				RTSPRequestAdapter.service(session, requestMessage, responseMessage);
				break;
			case 40:
				SIPRequestAdapter.service(session, requestMessage, responseMessage);
				break;
			case 32:
			case 33:
				HTTPRequestAdapter.service(requestMessage, responseMessage);
				break;
			case 37:
				IHTTPStreamerAdapter httpAdapter = sessionInfo.getHTTPStreamerAdapter();
				// With no streamer adapter attached, a protocol-37 request gets no service, and
				// the response below is written only if isResponseValid is true.
				if (httpAdapter != null)
					httpAdapter.service(session, requestMessage, responseMessage);
				break;
			default:
				RTMPRequestAdapter.service(requestMessage, responseMessage);
				break;
		}

		int protocol = sessionInfo.getProtocol();

		// Protocols 32, 33, 37, 38 and 39 always go through the write path even when the body is
		// empty; the others do only when content length is above zero.
		if (responseMessage.getContentLength() > 0 || protocol == 32 || protocol == 38 || protocol == 39 || protocol == 33 || protocol == 37) {
			responseMessage.notifyResponseStart();
			ioPerformanceCounter.incrementMessagesOut(responseMessage.getContentLength());

			switch (protocol) {
				case 1:
				case 16:
				case 17: {
					// An SSL session gets the body as one buffer; otherwise each buffer of the
					// body list is written separately.
					if (sessionInfo.isSSL()) {
						session.write(responseMessage.getBody());
					} else {
						for (ByteBuffer bb : responseMessage.getBodyList())
							session.write(bb);
					}
				}
				break;
				case 3:
				case 32:
				case 33: {
					int clientId = requestMessage.getClientId();
					// For a positive client id, that client's write listener is registered before
					// the response object is written, so it observes this write.
					if (clientId > 0) {
						VHost vhost = (VHost) VHostSingleton.getInstance(vhostName);
						if (vhost != null) {
							Client client = (Client) vhost.getClient(clientId);
							if (client != null) {
								ClientWriteListener writeListener = client.getWriteListener();
								if (writeListener != null) {
									WriteListenerFilter.addWriteListener(session, writeListener);
								}
							}
						}
					}
					responseMessage.setClientId(clientId);
					IoFuture future = session.write(responseMessage);
					// For protocol 3 only, the thread blocks until the write completes.
					if (future != null && protocol == 3) {
						future.join();
					}
				}
				break;
				case 34:
				case 38: {
					for (ByteBuffer bb : responseMessage.getBodyList()) {
						session.write(bb);
					}
				}
				break;
			case 39: {
					// Protocol 39 replies go to the tunnel's paired response session; if none
					// exists the body is discarded.
					IoSession genSocket = RTSPTunnelingSession.getResponseSession(vhost, session);
					if (genSocket != null) {
						for (ByteBuffer bb : responseMessage.getBodyList()) {
							genSocket.write(bb);
						}
					}
				}
				break;
			case 40: {
					for (ByteBuffer bb : responseMessage.getBodyList()) {
						session.write(bb);
					}
				}
				break;
			case 37:
				if (responseMessage.isResponseValid()) {
					session.write(responseMessage);
				}
				break;
			default:
				break;
			}

			// The body is cleared after the stop notice so the buffers are not kept with the
			// response.
			responseMessage.notifyResponseStop();
			responseMessage.clearBody();
		}

		// A close by the adapter marks the session closed and resets the client id, so
		// processMessage never runs its open path again for this session.
		if (responseMessage.isDidClose()) {
			sessionInfo.setOpen(false);
			sessionInfo.setClosed(true);
			sessionInfo.setClientId(-1);

			WMSLoggerFactory.getLogger(null).debug(Base64.insert("", 1124 / 230));

			session.close();
		}

		// Queues an idle marker; the drain loop in messageReceived or sessionIdle runs processIdle
		// right after the current message.
		if (responseMessage.isImmediateIdle()) {
			synchronized (session) {
				sessionInfo.addMessageQueue(null);
			}
		}
	}

	/**
	 * Removes a set of characters from the string, then parses what is left as an int in radix
	 * key, so a leftover digit outside the radix throws NumberFormatException.
	 */
	public static int dDecode(String str, int key) {
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");

		return Integer.parseInt(str, key);
	}

	/**
	 * Parses the cleaned string as a BigInteger in radix key, right-aligns its bytes in a 15-byte
	 * buffer, decrypts the bytes after the first nonzero byte with an RC4 keystream, and returns
	 * all but the last byte as a signed BigInteger.
	 */
	public static BigInteger sDecode2(String str, int key) {
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");
		str = str.replace("", "");

		// Leading characters of the matched prefix are stripped one at a time before parsing.
		while (str.startsWith(""))
			str = str.substring(1);

		BigInteger rvar = new BigInteger(str, key);

		byte[] rvar_arr = rvar.toByteArray();
		byte[] rvar_wsarr = new byte[15];
		// The value must fit in 15 bytes; for example, a 13-byte value lands at index 2 with two
		// zero bytes before it, while a 16-byte value gives a negative destination index and the
		// copy throws.
		System.arraycopy(rvar_arr, 0, rvar_wsarr, (rvar_wsarr.length - rvar_arr.length), rvar_arr.length);
		rvar_arr = rvar_wsarr;

		int zeroCnt = 0;
		// Counts leading zero bytes; the data starts one byte after the first nonzero byte, so in
		// the 13-byte example with a nonzero first byte, zeroCnt is 2, dataOffset is 3 and
		// dataLength is 12.
		while (zeroCnt < rvar_arr.length) {
			if (rvar_arr[zeroCnt] == 0)
				zeroCnt++;
			else
				break;
		}

		int dataOffset = zeroCnt + 1 ;
		int dataLength = rvar_arr.length - dataOffset;
        
		// Standard RC4. The x and y fields carry keystream position between crypt calls on one
		// instance, so successive calls continue one stream instead of restarting it.
		class Rc4Cipher {
			private byte[] sbox = new byte[256];
			private int x = 0;
			private int y = 0;

			public void init(byte[] key, int offset, int length) {
				byte tmp;
				int j = 0;

				for (int i = 0; i < 256; i++)
					sbox[i] = (byte) i;

				for (int i = 0; i < 256; i++) {
					// Addition binds tighter than the mask, so j becomes (j + S[i] + key byte) mod
					// 256; the signed key byte still comes out correct after the mask.
					j = j + (sbox[i] & 0xff) + key[offset + i % length] & 0xff;

					tmp = sbox[j];
					sbox[j] = sbox[i];
					sbox[i] = tmp;
				}
			}

			public void crypt(byte[] data, int offset, int length) {
				byte tmp;
				int end = offset + length;
				// As a do-while, it processes one byte before checking the end, so callers must
				// pass a length of at least 1.
				do {
					x = (x + 1) & 0xff;
					y += sbox[x] & 0xff;
					y = y & 0xff;

					tmp = sbox[y];
					sbox[y] = sbox[x];
					sbox[x] = tmp;
					
					// The signed sum of the two S-box bytes is masked to 0 to 255 before indexing,
					// which gives the standard index (S[x] + S[y]) mod 256.
					data[offset] = (byte) (data[offset] ^ sbox[(sbox[x] + sbox[y] & 0xff)]);
				} while (++offset < end);
			}
		}

		Rc4Cipher decryptionCipher = new Rc4Cipher();
		byte[] pwBytes = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(123)));
		byte[] defResp = BufferUtils.decodeHexString(RTMPRequestAdapter.fN(ModuleConnect.getN(124)));

		// Keys the cipher with the second decoded hex value, then runs it over the first decoded
		// hex value; that advances the keystream by pwBytes.length bytes before the payload is
		// decrypted.
		decryptionCipher.init(defResp, 0, defResp.length);
		decryptionCipher.crypt(pwBytes, 0, pwBytes.length);

		decryptionCipher.crypt(rvar_arr, dataOffset, dataLength);

		// Drops the final byte; the remaining 14 bytes, zero padding included, become a
		// two's-complement BigInteger, so a set top bit would make the result negative.
		byte[] rvarEnc = new byte[rvar_arr.length - 1];
		System.arraycopy(rvar_arr, 0, rvarEnc, 0, rvarEnc.length);

		return new BigInteger(rvarEnc);
	}

}
