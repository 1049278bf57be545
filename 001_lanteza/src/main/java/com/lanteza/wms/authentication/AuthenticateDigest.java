/*
 * Performs digest authentication for RTSP and HTTP requests by recomputing the expected MD5
 * response from the stored password and comparing it with the client's. For RTSP a single nonce is
 * kept in a field: each failure builds a new challenge that overwrites it, and a later request
 * must echo that exact nonce. For HTTP each challenge registers a fresh nonce as a key in a shared
 * session map, and a reply is accepted only against a live entry whose nonce count keeps rising.
 * Each HTTP call may submit this object to the vhost thread pool as a Runnable whose run drops
 * idle entries. An init method must run first.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFile;
import com.lanteza.wms.authentication.file.AuthenticationPasswordFiles;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPRequestStatus;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.rtsp.RTSPRequestMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessage;
import com.lanteza.wms.rtsp.RTSPResponseMessages;
import com.lanteza.wms.rtsp.RTSPStatics;
import com.lanteza.wms.util.AuthenticationUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthenticateDigest implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider, Runnable
{
	/**
	 * Idle time in milliseconds after which run removes an HTTP nonce entry, checked in isTimeout.
	 */
	public static final int HTTPPROVIDERTIMEOUT = 600000; // 10 mins
	/**
	 * Minimum milliseconds between two cleanup submissions in scheduleCleanup.
	 */
	public static final int TRIMTIME = 5000;
	public static final String NOUNCEKEY = "";
	
	private AuthenticationItem authenticationItem = null;
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	/**
	 * Most recent RTSP nonce, replaced on every RTSP failure; while it is null every RTSP digest
	 * check fails.
	 */
	private String nonce = null;
	/**
	 * HTTP nonce entries keyed by nonce; every access is inside synchronized(sessions) because run
	 * executes on a pool thread.
	 */
	private Map<String, HTTPProviderSessions> sessions = new HashMap<String, HTTPProviderSessions>();
	/**
	 * A value of -1 means no HTTP call yet, so the first call only records the time.
	 */
	private long lastCleanupTime = -1;
	private String providerClassName = null;
	
	public AuthenticateDigest()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(1109 / 215, ""), realm);
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(38 - 10, ""), providerClassName);
		// When no path is configured, passwordFile stays null and only a provider class can supply
		// passwords.
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(52 + 102, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			map.put(Base64.insert("", 116 - 54), vhost.getName());
			map.put(Base64.insert("", 81 + 71), vhost.getHomePath());
			map.put(FileChunk.getChars(9 * 3, ""), appInstance.getApplication().getName());
			map.put(Base64.insert("", 941 / 200), appInstance.getName());
			
			// Vhost and application names fill placeholders in the configured path before the File
			// is built.
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, map);
			
			passwordFile = new File(passwordFileName);	
		}
	}
	
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 17 * 53), realm);
		
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 24 - -64), null);
		if (passwordFileName != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.getChars(48 + 18, ""), vhost.getName());
			map.put(FileChunk.getChars(47 * 33, ""), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, map);
			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * Appends the realm part when configured, then a separator and the nonce part; the nonce is an
	 * MD5 hash of the client address, the current time and a fixed suffix, and it replaces the
	 * field, so only the latest challenge's nonce is accepted.
	 */
	final private String buildChallenge(String ipAddr)
	{
		String response = Base64.insert("", 647 / 208);
		String challengeString = "";

		if (realm != null)
		{
			if (challengeString.length() > 0)
				challengeString += FileChunk.getChars(1065 / 201, "");
			challengeString += FileChunk.getChars(59 * 41, "") + realm + "";
		}
		if (challengeString.length() > 0)
			challengeString += Base64.insert("", 13 - -39);
		nonce = MD5DigestUtils.generateHash(ipAddr + "" + System.currentTimeMillis() + "" + Base64.insert("", 17 + 101));
		challengeString += FileChunk.getChars(268 / 69, "") + nonce + "";

		response += challengeString;

		return response;
	}

	final private String unquote(String strValue)
	{
		// Strips quotes only when the value starts with a double quote; other values pass through
		// unchanged.
		return unquoteValue(strValue, false);
	}

	/**
	 * Strips the first and last characters when the value starts with a double quote or
	 * defaultOnly is set; a value of two characters or fewer becomes empty, and an empty value is
	 * returned as is. For example "abc" in quotes gives abc, and a bare pair of quotes gives an
	 * empty string.
	 */
	final private String unquoteValue(String strValue, boolean defaultOnly)
	{
		if (strValue.length() > 0)
		{
			if (strValue.charAt(0) == '"' || defaultOnly)
			{
				if (strValue.length() > 2)
				{
					strValue = strValue.substring(1, strValue.length() - 1);
				}
				else
				{
					strValue = new String();
				}
			}

		}
		return strValue;
	}
	
	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponseInfo)
	{
		if (authenticated)
			return true;
		boolean retv = false;
		String authHeader = rtspRequest.getHeader(Base64.insert("", 53 * 17));
		if (authHeader != null)
		{
			String ahnew = authHeader.trim();
			if (ahnew.toLowerCase().startsWith(FileChunk.getChars(27 * 29, "")))
			{
				// When the case-insensitive prefix matches, its first seven characters are dropped
				// before the parameters are split.
				ahnew = ahnew.substring(7);
			}
			String[] pragmas = HTTPUtils.splitPragmas(ahnew.trim());
			String reqUsername = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqNc = null;
			String reqCNonce = null;
			String reqQop = null;
			String reqUri = null;
			String reqResponse = null;
			String method = rtspRequest.getHeader(Base64.insert("", 268 / 64));
			for (int p = 0; p < pragmas.length; p++)
			{
				String pragma = pragmas[p];
				// Empty pieces are skipped; only a piece without '=' stops the loop.
				if (pragma.length() == 0)
					continue;
				int eqIndex = pragma.indexOf('=');
				if (eqIndex >= 0)
				{
					String pKey = pragma.substring(0, eqIndex).trim();
					String pValue = pragma.substring(eqIndex + 1).trim();
					// Each known key fills its own variable; a repeated key overwrites the earlier
					// value and unknown keys are ignored. The realm alone is stripped with
					// defaultOnly, so its ends are removed even without a leading quote.
					if (Base64.insert("", -22 - -23).equals(pKey))
					{
						reqUsername = unquote(pValue);
					}
					if (FileChunk.getChars(59 - 39, "").equals(pKey))
					{
						reqRealm = unquoteValue(pValue, true);
					}
					if (Base64.insert("", 28 - 31).equals(pKey))
					{
						reqNonce = unquote(pValue);
					}
					if (FileChunk.getChars(47 + 116, "").equals(pKey))
					{
						reqNc = unquote(pValue);
					}
					if (Base64.insert("", 65 + 112).equals(pKey))
					{
						reqCNonce = unquote(pValue);
					}
					if (FileChunk.getChars(49 - -42, "").equals(pKey))
					{
						reqQop = unquote(pValue);
					}
					if (Base64.insert("", 81 - 59).equals(pKey))
					{
						reqUri = unquote(pValue);
					}
					if (Base64.insert("", -51 - 60).equals(pKey))
					{
						reqResponse = unquote(pValue);
					}
				}
				else
				{
					// a pragma without a value ends the parsing
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider fileAuthenticator = null;

			if (providerClassName != null)
			{
				fileAuthenticator = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				AuthenticationPasswordFile passwordFileInstance = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				fileAuthenticator = passwordFileInstance;
			}

			if (fileAuthenticator != null)
			{
				fileAuthenticator.setRTPSession(rtpSession);
				// The digest needs a method, a uri, a username and a stored password for that
				// user; a request without a realm falls back to the configured one.
				if (method != null && reqUri != null)
				{
					if (reqUsername != null)
					{
						String filePassword = fileAuthenticator.getPassword(reqUsername);
						if (filePassword != null)
						{
							if (reqRealm == null)
								reqRealm = realm;

							if (reqRealm != null)
							{
								// The client must echo the nonce from this object's latest
								// challenge; the optional qop, nc and cnonce values go into
								// generateAuth as they are, possibly null.
								if (reqNonce != null && nonce != null && reqNonce.equals(nonce))
								{
									String serverResponse = MD5DigestUtils.generateAuth(method, reqUri, reqUsername, filePassword, reqRealm, reqNonce, reqQop, reqNc, reqCNonce);
									if (serverResponse != null && serverResponse.equals(reqResponse))
									{
										retv = true;
										authenticated = true;
									}
								}
							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 3 * 17) + passwordFile);
			}

		}

		if (retv == false)
		{
			RTPRequestStatus rtspStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtspStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtspStatus.getResponseCode());
			response.setResponseMessage(rtspStatus.getResponseMessage());
			// Each failure makes a new nonce from the client IP in the request's session info,
			// which invalidates the one sent before.
			response.setHeader(Base64.insert("", 39 * 47), buildChallenge(rtspRequest.getWMSSessionInfo().getIpAddress()));
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());

			rtspResponseInfo.addMessage(response);

		}

		return retv;
	}
	
	/**
	 * Returns two strings: index 0 is a new nonce (MD5 of the realm, the current time and a fixed
	 * suffix) and index 1 is the full challenge header value made of the scheme prefix, the
	 * optional realm part, the nonce part and two more fixed parts. The caller stores index 0 as a
	 * session key.
	 */
	final private String[] buildDigestChallenge()
	{
		String[] response = new String[2];
		response[1] = Base64.insert("", 603 / 110);
		String challengeString = "";

		if (realm != null)
		{
			if (challengeString.length() > 0)
			{
				challengeString += FileChunk.getChars(12 + 68, "");
			}

			challengeString += Base64.insert("", 1114 / 171) + realm + "";
		}
		response[0] = MD5DigestUtils.generateHash(realm + "" + System.currentTimeMillis() + "" + Base64.insert("", 486 / 80));
		if (challengeString.length() > 0)
		{
			challengeString += FileChunk.getChars(-23 - -36, "");
		}

		challengeString += FileChunk.getChars(41 * 63, "") + response[0] + "";
		challengeString += Base64.insert("", 9 * 21);
		challengeString += FileChunk.getChars(212 / 32, "");

		response[1] += challengeString;

		return response;
	}

	/**
	 * Submits this object to the vhost handler pool at most once per TRIMTIME window. For example,
	 * calls at 0, 3000 and 6000 ms: the first records 0, the second does nothing (3000 is not
	 * above 5000), and the third submits and records 6000.
	 */
	final private void scheduleCleanup(IVHost vhost)
	{
		long timeNow = System.currentTimeMillis();
		if (this.lastCleanupTime >= 0)
		{
			if ((timeNow - this.lastCleanupTime) > TRIMTIME)
			{
				vhost.getHandlerThreadPool().execute(this);
				this.lastCleanupTime = timeNow;
			}
		}
		else
		{
			this.lastCleanupTime = timeNow;
		}
	}

	/**
	 * Keys are copied under the lock and each entry is then checked under a short lock of its own,
	 * so request threads are not blocked for the whole sweep; entries removed in between are
	 * skipped.
	 */
	public void run()
	{
		List<String> sessionKeys = new ArrayList<String>();
		synchronized (this.sessions)
		{
			sessionKeys.addAll(this.sessions.keySet());
		}
		for (String key : sessionKeys)
		{
			HTTPProviderSessions httpSession = null;
			synchronized (this.sessions)
			{
				httpSession = this.sessions.get(key);
				if (httpSession == null)
					continue;

				if (httpSession.isTimeout())
					this.sessions.remove(key);
			}

		}
	}
	
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean retv = false;
		// Cleanup is scheduled before any parsing, so even requests without a header advance the
		// sweep clock.
		this.scheduleCleanup(vhost);
		String authHeader = req.getHeader(Base64.insert("", 875 / 220));
		if (authHeader != null)
		{
			String ahnew = authHeader.trim();
			if (ahnew.toLowerCase().startsWith(FileChunk.getChars(259 / 72, "")))
			{
				ahnew = ahnew.substring(7);
			}
			String[] pragmas = HTTPUtils.splitPragmas(ahnew.trim());
			String reqUsername = null;
			String reqRealm = null;
			String reqNonce = null;
			String reqNc = null;
			String reqCNonce = null;
			String reqQop = null;
			String reqUri = null;
			String reqResponse = null;
			// The method is upper-cased before it goes into the hash.
			String method = req.getHeader(Base64.insert("", 39 * 43)).toUpperCase();
			for (int p = 0; p < pragmas.length; p++)
			{
				String pragma = pragmas[p];
				if (pragma.length() == 0)
					continue;
				int eqIndex = pragma.indexOf('=');
				if (eqIndex >= 0)
				{
					String pKey = pragma.substring(0, eqIndex).trim();
					String pValue = pragma.substring(eqIndex + 1).trim();
					if (Base64.insert("", 1100 / 239).equals(pKey))
					{
						reqUsername = unquote(pValue);
					}
					if (Base64.insert("", 33 * 13).equals(pKey))
					{
						reqRealm = unquoteValue(pValue, true);
					}
					if (Base64.insert("", 23 * 5).equals(pKey))
					{
						reqNonce = unquote(pValue);
					}
					if (FileChunk.getChars(36 + 41, "").equals(pKey))
					{
						reqNc = unquote(pValue);
					}
					if (FileChunk.getChars(39 - 26, "").equals(pKey))
					{
						reqCNonce = unquote(pValue);
					}
					if (Base64.insert("", 77 + 44).equals(pKey))
					{
						reqQop = unquote(pValue);
					}
					if (FileChunk.getChars(59 + 117, "").equals(pKey))
					{
						reqUri = unquote(pValue);
					}
					if (FileChunk.getChars(244 / 44, "").equals(pKey))
					{
						reqResponse = unquote(pValue);
					}
				}
				else
				{
					// a pragma without a value ends the parsing
					break;
				}
			}

			IAuthenticateUsernamePasswordProvider fileAuthenticator = null;

			if (providerClassName != null)
			{
				fileAuthenticator = AuthenticationUtils.createUsernamePasswordProvider(providerClassName);
			}
			else if (passwordFile != null)
			{
				AuthenticationPasswordFile passwordFileInstance = AuthenticationPasswordFiles.getInstance().getPasswordFile(passwordFile);
				fileAuthenticator = passwordFileInstance;
			}

			if (fileAuthenticator != null)
			{
				fileAuthenticator.setVHost(vhost);
				
				if (method != null && reqUri != null)
				{
					if (reqUsername != null)
					{
						String filePassword = fileAuthenticator.getPassword(reqUsername);
						if (filePassword != null)
						{
							if (reqRealm == null)
								reqRealm = realm;

							if (reqRealm != null)
							{
								// Here the nonce must be a live key in the session map rather than
								// the single field; touching the entry resets its idle timer even
								// when the response then fails.
								if (reqNonce != null)
								{

									HTTPProviderSessions httpSession = null;
									synchronized (this.sessions)
									{
										httpSession = this.sessions.get(reqNonce);
									}
									if (httpSession != null)
									{
										httpSession.touch();

										String serverResponse = MD5DigestUtils.generateAuthHTTP(method, reqUri, reqUsername, filePassword, reqRealm, reqNonce, reqQop, reqNc, reqCNonce);
										// acceptNonceCount runs last, so the stored count advances
										// only when the recomputed response already matches.
										if (serverResponse != null && serverResponse.equals(reqResponse) && httpSession.acceptNonceCount(reqNc))
										{
											httpSession.setCNonce(reqCNonce);
											// No authenticated flag is set on this path, so every
											// HTTP request is verified again.
											retv = true;
										}

									}
								}

							}
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 11 * 53) + passwordFile);
			}
		}

		if (retv == false)
		{
			// Each failure registers its new nonce as a fresh session entry; earlier nonces stay
			// usable until they time out.
			resp.setResponseCode(401);
			String[] respNonce = this.buildDigestChallenge();
			resp.setHeader(Base64.insert("", 227 / 39), respNonce[1]);
			synchronized (this.sessions)
			{
				this.sessions.put(respNonce[0], new HTTPProviderSessions(respNonce[0]));
			}
		}
		return retv;
	}

	
	/**
	 * Per-nonce HTTP state: the last-use time that drives expiry and the highest nonce count
	 * accepted so far.
	 */
	class HTTPProviderSessions
	{
		long lastTouchTime = -1;
		String sessionId = "";
		String cnonce = "";
		long nonceCount = 0;
		public HTTPProviderSessions(String sessionId)
		{
			this.sessionId = sessionId;
			this.touch();
		}

		public void setCNonce(String cnonce)
		{
			this.cnonce = cnonce;
		}

		/**
		 * Takes the request's nonce count (hex); a count not above the last one taken is a replay.
		 */
		public synchronized boolean acceptNonceCount(String nc)
		{
			// A missing nc is accepted and leaves the stored count unchanged.
			if (nc == null)
				return true;
			try
			{
				// The count is read as hex: 00000001 and then 00000002 both pass, a second
				// 00000002 fails, and text that is not hex fails.
				long count = Long.parseLong(nc, 16);
				if (count <= nonceCount)
					return false;
				nonceCount = count;
				return true;
			}
			catch (NumberFormatException e)
			{
				return false;
			}
		}

		public void touch()
		{
			this.lastTouchTime = System.currentTimeMillis();
		}

		/**
		 * An entry expires once more than HTTPPROVIDERTIMEOUT milliseconds have passed since its
		 * last touch.
		 */
		public boolean isTimeout()
		{
			return (System.currentTimeMillis() - this.lastTouchTime) > HTTPPROVIDERTIMEOUT;
		}
	}
}
