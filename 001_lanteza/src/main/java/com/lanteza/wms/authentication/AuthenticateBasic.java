/*
 * Checks credentials sent in an authorization header on RTSP or HTTP requests against a
 * username/password provider, and answers each failure with a 401 status and a challenge header.
 * One of the two init methods must run first: it reads the realm, an optional provider class name
 * and an optional password-file path from the item's properties, and expands placeholders in the
 * path from the vhost and, in the application form, from the application and instance names. Each
 * authenticate call Base64-decodes the header, splits it into user and password, and picks the
 * provider class if one is named, otherwise the shared password-file object. A success sets a flag
 * that lets later RTSP calls on the same object pass without any check.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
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
import java.util.HashMap;
import java.util.Map;

public class AuthenticateBasic implements IAuthenticate, IAuthenticateRTSP, IAuthenticateHTTPProvider
{
	private AuthenticationItem authenticationItem = null;
	/**
	 * Set by a successful check in either protocol and never cleared; authenticateRTSP returns
	 * true at once while it is set, but authenticateHTTPProvider never reads it.
	 */
	private boolean authenticated = false;
	private String realm = null;
	private File passwordFile = null;
	private String providerClassName = null;
	
	public AuthenticateBasic()
	{
	}

	public void init(IApplicationInstance appInstance, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		// The current field value is the default, so a realm from an earlier init survives when
		// the property is absent, and it is null on the first call.
		realm = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 59 * 55), realm);
		// Only this application-level init reads the provider class name; the vhost form leaves it
		// as it was.
		providerClassName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(47 + 110, ""), providerClassName);
		
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(Base64.insert("", 29 * 5), null);
		// With no path configured, passwordFile stays null and only a provider class can answer
		// lookups.
		if (passwordFileName != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			IVHost vhost = appInstance.getVHost();
			map.put(Base64.insert("", -14 - 52), vhost.getName());
			map.put(Base64.insert("", 68 - 64), vhost.getHomePath());
			map.put(FileChunk.getChars(3 * 61, ""), appInstance.getApplication().getName());
			map.put(Base64.insert("", 7 + 98), appInstance.getName());
			
			// Placeholders in the configured path are replaced from this map before the File is
			// built, so one setting can resolve to a different file per vhost or application.
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, map);
			
			passwordFile = new File(passwordFileName);
		}
	}
	
	public void init(IVHost vhost, AuthenticationItem authenticationItem)
	{
		this.authenticationItem = authenticationItem;
		realm = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(830 / 187, ""), realm);
		
		String passwordFileName = this.authenticationItem.getProperties().getPropertyStr(FileChunk.getChars(75 + 84, ""), null);
		if (passwordFileName != null)
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put(FileChunk.getChars(61 * 27, ""), vhost.getName());
			map.put(FileChunk.getChars(1026 / 180, ""), vhost.getHomePath());
			passwordFileName = SystemUtils.expandEnvironmentVariables(passwordFileName, map);
			passwordFile = new File(passwordFileName);
		}
	}

	/**
	 * The challenge is a fixed scheme prefix, with the realm part appended only when a realm is
	 * configured.
	 */
	final private String buildChallengeHeader()
	{
		String response = Base64.insert("", 555 / 185);
		
		if (realm != null)
			response += FileChunk.getChars(61 * 27, "") + realm + "";

		return response;
	}

	public boolean authenticateRTSP(RTPSession rtpSession, RTSPRequestMessage rtspRequest, RTSPResponseMessages rtspResponseInfo)
	{
		// An earlier success on this object skips header parsing and the provider lookup entirely.
		if (authenticated)
			return true;
		boolean retv = false;

		String authHeader = rtspRequest.getHeader(Base64.insert("", 17 * 61));
		if (authHeader != null)
		{
			String ahnew = authHeader.trim();
			// The prefix test ignores case; when it matches, the first six characters are dropped,
			// otherwise the whole trimmed header is decoded.
			if (ahnew.toLowerCase().startsWith(FileChunk.getChars(1444 / 239, "")))
			{
				ahnew = ahnew.substring(6);
			}

			// new String below uses the platform default charset to turn the decoded bytes into
			// text.
			byte[] ahuplist = Base64.decode(ahnew.trim());

			String ahup = new String(ahuplist);
			String user = null;
			String password = null;
			int cpIndex = ahup.indexOf("");
			// Text before the separator is the user and text after it is the password; with no
			// separator the whole text is the user and the password stays null.
			if (cpIndex >= 0)
			{
				user = ahup.substring(0, cpIndex);
				password = ahup.substring(cpIndex + 1);

			}
			else
			{
				user = ahup;
			}

			IAuthenticateUsernamePasswordProvider fileAuthenticator = null;

			// A configured provider class wins over the password file; a new provider is created
			// on every call, while the password-file object comes from a shared registry keyed by
			// the File.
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

				// With a password given, success needs a stored password equal to it
				// (case-sensitive); with none given, success needs a known user whose stored
				// password is null.
				if (user != null && password != null)
				{
					String userPassword = fileAuthenticator.getPassword(user);
					if (userPassword != null && userPassword.equals(password))
					{
						retv = true;
						authenticated = true;
					}
				}
				else if (fileAuthenticator.userExists(user))
				{
					String userPassword = fileAuthenticator.getPassword(user);
					if (userPassword == null)
					{
						retv = true;
						authenticated = true;
					}
				}
			}
			else
			{
				// With no provider available, a warning naming the password file (null when none
				// was configured) is logged and the request fails.
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 68 + 21) + passwordFile);
			}
		}

		// Any failure, including a missing header, queues a 401 response that carries the
		// challenge, the request's CSeq and the session id.
		if (retv == false)
		{
			RTPRequestStatus rtspStatus = new RTPRequestStatus();
			RTSPStatics.setStatus(rtspStatus, 401);
			RTSPResponseMessage response = new RTSPResponseMessage();
			response.setResponseCode(rtspStatus.getResponseCode());
			response.setResponseMessage(rtspStatus.getResponseMessage());
			response.setHeader(FileChunk.getChars(-5 - 50, ""), buildChallengeHeader());
			response.setCSeq(rtspRequest.getCSeq());
			response.setSession(rtpSession.getSessionId());

			rtspResponseInfo.addMessage(response);
		}
		
		return retv;
	}

	/**
	 * Same parsing and checks as the RTSP path, but the authenticated flag is not consulted on
	 * entry and every request is checked again.
	 */
	public boolean authenticateHTTPProvider(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean retv = false;

		String authHeader = req.getHeader(Base64.insert("", 62 + 19));
		if (authHeader != null)
		{
			String ahnew = authHeader.trim();
			if (ahnew.toLowerCase().startsWith(FileChunk.getChars(334 / 65, "")))
			{
				ahnew = ahnew.substring(6);
			}

			byte[] ahuplist = Base64.decode(ahnew.trim());

			String ahup = new String(ahuplist);
			String user = null;
			String password = null;
			int cpIndex = ahup.indexOf("");
			if (cpIndex >= 0)
			{
				user = ahup.substring(0, cpIndex);
				password = ahup.substring(cpIndex + 1);

			}
			else
			{
				user = ahup;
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
				// The provider gets the vhost here, where the RTSP path hands it the RTP session.
				fileAuthenticator.setVHost(vhost);

				if (user != null && password != null)
				{
					String userPassword = fileAuthenticator.getPassword(user);
					if (userPassword != null && userPassword.equals(password))
					{
						retv = true;
						authenticated = true;
					}
				}
				else if (fileAuthenticator.userExists(user))
				{
					String userPassword = fileAuthenticator.getPassword(user);
					if (userPassword == null)
					{
						retv = true;
						authenticated = true;
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(AuthenticationPasswordFile.class).warn(Base64.insert("", 474 / 125) + passwordFile);
			}
		}

		if (retv == false)
		{
			// On failure the 401 status and challenge header are written straight onto the
			// response object.
			resp.setResponseCode(401);
			resp.setHeader(FileChunk.getChars(62 + 91, ""), buildChallengeHeader());
		}
		return retv;
	}
}
