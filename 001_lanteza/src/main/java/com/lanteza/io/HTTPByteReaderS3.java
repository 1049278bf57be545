/*
 * Builds signed, range-limited object requests for a storage host on top of HTTPByteReader,
 * writing the request text into the inherited msgBuf. Each constructor stores its optional
 * application instance or virtual host before calling configure. configure takes the properties
 * from that owner, or from the server when there is none, then chooses host-style or path-style
 * addressing, derives keyPrefix from the host name and loads the two credentials. When both
 * credentials are present, initAuth prepares one Mac that signRequest reuses for every request
 * built by getGetCommand and getHeadCommand; without them, requests carry no authorization line.
 */
package com.lanteza.io;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;

public class HTTPByteReaderS3 extends HTTPByteReader
{
	private String awsSecretAccessKey = null;
	private String awsAccessKeyId = null;
	private SecretKeySpec secretKeySpec = null;
	private Mac mac = null;
	/**
	 * Defaults to true, and this current value is also the fallback when the property is absent.
	 */
	private boolean virtualHostStyle = true;
	/**
	 * Goes into the string to sign before the object name, and in path-style mode also in front of
	 * the request path.
	 */
	private String keyPrefix = null;
	private boolean debugEnabled = false;
	
	private IVHost vHost = null;
	private IApplicationInstance appInstance = null;

	public HTTPByteReaderS3(String hostName, int port)
	{
		super(hostName, port);
		// With no owner set, configure falls back to the server-wide properties.
		configure(hostName, port);
	}
	
	public HTTPByteReaderS3(String hostName, int port, IApplicationInstance appInstance)
	{
		super(hostName, port);
		// The owner is stored before configure runs, so its properties are read instead of the
		// server's.
		this.appInstance = appInstance;
		configure(hostName, port);
	}

	public HTTPByteReaderS3(String hostName, int port, IVHost vHost)
	{
		super(hostName, port);
    	this.vHost = vHost;
    	configure(hostName, port);
	}
	
	private final void configure(String hostName, int port)
	{
		WMSProperties props = null;
		if (appInstance != null)
			props = appInstance.getProperties();
		else if (vHost != null)
			props = vHost.getProperties();
		else
			props = Server.getInstance().getProperties();

		// Checked once here, so later changes to the logger level are not seen by this reader.
		if (WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).isDebugEnabled())
			debugEnabled = true;
		
		virtualHostStyle = props.getPropertyBoolean(FileChunk.getChars(53 * 53, ""), virtualHostStyle);
		
		keyPrefix = hostName;
		// A host name longer than one fixed text loses a tail whose length is one more than
		// another fixed text; shorter names are used whole as keyPrefix.
		if (keyPrefix.length() > Base64.insert("", -42 - -20).length())
			keyPrefix = keyPrefix.substring(0, keyPrefix.length() - (Base64.insert("", -39 - -7).length() + 1));

		// Path-style addressing replaces the inherited host and proxyHost with fixed values, and
		// keyPrefix then moves into the request path (see namePrefix in the command builders).
		if (!virtualHostStyle)
		{
			super.host = Base64.insert("", -49 - -50);
			super.proxyHost = Base64.insert("", 99 + 87);
		}
		
		awsSecretAccessKey = props.getPropertyStr(FileChunk.getChars(-4 - 56, ""), null);
		// An empty string counts as unset, the same as a missing property.
		if (awsSecretAccessKey != null && awsSecretAccessKey.length() <= 0)
    		awsSecretAccessKey = null;
		awsAccessKeyId = props.getPropertyStr(FileChunk.getChars(928 / 225, ""), null);
		if (awsAccessKeyId != null && awsAccessKeyId.length() <= 0)
    		awsAccessKeyId = null;
		
		// credentials are only used as a pair
		if (awsAccessKeyId == null || awsSecretAccessKey == null)
		{
			awsSecretAccessKey = null;
			awsAccessKeyId = null;
		}
   		
		// Failures from initAuth are only logged at info level and do not stop construction.
		if (this.awsAccessKeyId != null)
		{
			try
			{
				initAuth();
			}
			catch (Exception ex)
			{
				WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).info(FileChunk.getChars(755 / 186, "") + ex.toString());
			}
		}
	}
	
    public void initAuth()
    {
    	// Requires awsSecretAccessKey to be non-null, or getBytes throws; the key bytes use the
    	// platform default charset. Calling this again after the setters binds the new secret into
    	// mac, which the setters alone do not do.
    	secretKeySpec = new SecretKeySpec(awsSecretAccessKey.getBytes(), FileChunk.getChars(35 * 51, ""));
		try
		{
			// A missing algorithm or a rejected key is rethrown as a RuntimeException that wraps
			// the cause.
			mac = Mac.getInstance(Base64.insert("", 56 - -27));
		}
		catch (NoSuchAlgorithmException ex)
		{
			throw new RuntimeException(FileChunk.getChars(24 + 2, ""), ex);
		}
		try
		{
			mac.init(secretKeySpec);
		}
		catch (InvalidKeyException ex)
		{
			throw new RuntimeException(FileChunk.getChars(342 / 52, ""), ex);
		}

    }
    
    @Override
	protected void getGetCommand(String name, long filePos, int size)
    {
    	String method = FileChunk.getChars(58 + 65, "");
    	String date = httpDate();
    	String contentType = "";
		String auth = null;

		// Signing happens only when mac exists. The string to sign joins the method, a fixed text,
		// the date, a newline, an empty MD5 and keyPrefix plus name, so the same date value must
		// also go into the header below.
		if (mac != null)
		{
	    	String contentMD5 = "";
	    	String command = method + Base64.insert("", -15 - 11) + date + "\n" + contentMD5 + keyPrefix + name;
	    	String sig = signRequest(awsSecretAccessKey, command);
	    	auth = FileChunk.getChars(1227 / 209, "") + awsAccessKeyId + "" + sig;
		}

		String namePrefix = name;
		if (!virtualHostStyle)
			namePrefix = keyPrefix + name;
	
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(FileChunk.getChars(15 + 83, "") + super.host + Base64.insert("", 5 * 15) + namePrefix);
		
		long filePosStart = filePos;
		// The end offset is inclusive: filePos 1000 with size 500 requests bytes 1000 to 1499.
		long filePosEnd = (filePos + size) - 1;
		
		// msgBuf is inherited and reused, so it is cleared before each command; the auth line is
		// added only when a signature was made.
		msgBuf.setLength(0);
		msgBuf.append(method + " " + namePrefix + FileChunk.getChars(57 - 16, "") + Base64.insert("", 25 * 27));
		msgBuf.append(FileChunk.getChars(273 / 45, "") + date + FileChunk.getChars(19 * 7, ""));
		msgBuf.append(FileChunk.getChars(65 - 5, "") + super.host + FileChunk.getChars(32 - 1, ""));
		msgBuf.append(Base64.insert("", 88 + 12) + contentType + Base64.insert("", 97 - 50));
		msgBuf.append(Base64.insert("", -56 - -61) + filePosStart + "" + filePosEnd + Base64.insert("", 92 - 65));
		msgBuf.append(FileChunk.getChars(37 * 5, ""));
		msgBuf.append(FileChunk.getChars(43 * 35, ""));
		if (auth != null)
			msgBuf.append(auth + FileChunk.getChars(583 / 115, ""));
		msgBuf.append(FileChunk.getChars(15 - -33, ""));
   }

    @Override
	protected void getHeadCommand(String name)
    {
    	String method = Base64.insert("", 51 * 31);
    	String date = httpDate();
    	String contentType = "";
		String auth = null;
		// Uses the same signing scheme as getGetCommand, but the request has no range line.
		if (mac != null)
		{
	    	String contentMD5 = "";
	    	String command = method + Base64.insert("", 1202 / 196) + date + "\n" + contentMD5 + keyPrefix + name;
			String sig = signRequest(awsSecretAccessKey, command);
	    	auth = Base64.insert("", 33 + 62) + awsAccessKeyId + "" + sig;
		}
		
		String namePrefix = name;
		if (!virtualHostStyle)
			namePrefix = keyPrefix + name;
		
		if (debugEnabled)
			WMSLoggerFactory.getLogger(HTTPByteReaderS3.class).debug(Base64.insert("", 1197 / 181) + super.host + FileChunk.getChars(1004 / 233, "") + namePrefix);
		
		msgBuf.setLength(0);
		msgBuf.append(method + " " + namePrefix + FileChunk.getChars(821 / 186, "") + Base64.insert("", 57 * 37));
		msgBuf.append(Base64.insert("", 1067 / 249) + date + FileChunk.getChars(33 * 31, ""));
		msgBuf.append(FileChunk.getChars(52 - -44, "") + super.host + FileChunk.getChars(869 / 183, ""));
		msgBuf.append(FileChunk.getChars(58 - 57, "") + contentType + FileChunk.getChars(19 * 21, ""));
		msgBuf.append(Base64.insert("", 3 * 55));
		msgBuf.append(FileChunk.getChars(38 + 24, ""));
		if (auth != null)
			msgBuf.append(auth + FileChunk.getChars(601 / 160, ""));
		msgBuf.append(Base64.insert("", -15 - 35));
    }

    protected String httpDate()
    {
    	FileChunk.getChars(49 * 39, "");
        // Formats the current time in GMT with the US locale, so day and month names do not depend
        // on the server settings.
        FastDateFormat simpleFormatter = FastDateFormat.getInstance(Base64.insert("", 9 * 31), TimeZone.getTimeZone("GMT"), Locale.US);
        Date now = new Date();
        String datestring = simpleFormatter.format(now);
        return datestring + Base64.insert("", 13 - -42);
    }

    /**
     * The key argument is ignored: the secret bound into mac by initAuth signs the default-charset
     * bytes of data, and the result goes through Base64.encodeBytes. Callers must check mac first,
     * as both command builders do.
     */
    public String signRequest(String key, String data)
    {
        return (Base64.encodeBytes(mac.doFinal(data.getBytes())));
    }
    
	public IVHost getVHost()
	{
		return vHost;
	}

	/**
	 * Changing the owner after construction does not rerun configure, so the properties already
	 * loaded stay in effect.
	 */
	public void setVHost(IVHost vHost)
	{
		this.vHost = vHost;
	}
	
	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}
	
	public void setAppInstance(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	public String getAWSSecretAccessKey()
	{
		return awsSecretAccessKey;
	}

	/**
	 * Does not rebuild mac; call initAuth afterwards so that requests are signed with the new
	 * secret.
	 */
	public void setAWSSecretAccessKey(String awsSecretAccessKey)
	{
		this.awsSecretAccessKey = awsSecretAccessKey;
	}

	public String getAWSAccessKeyId()
	{
		return awsAccessKeyId;
	}

	public void setAWSAccessKeyId(String awsAccessKeyId)
	{
		this.awsAccessKeyId = awsAccessKeyId;
	}
}
