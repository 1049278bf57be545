/*
 * Builds authentication response strings by hashing concatenated parameters in stages through
 * generateHash, which digests a string with one shared MessageDigest and hex-encodes the result.
 * Each generateAuth variant first hashes some parameters into intermediate hex strings. It then
 * joins them with the response and, when authType is non-null, the remote values, and hashes that
 * string. The digest is created lazily under md5Lock and reused, so every hashing call is
 * serialized on that lock. Failures are logged as warnings and yield null rather than an
 * exception.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;

public class MD5DigestUtils
{
	/**
	 * Created by whichever generateHash* method runs first and then shared by all three;
	 * MessageDigest is not thread-safe, so every use holds md5Lock.
	 */
	protected static MessageDigest md5Digest = null;
	protected static Object md5Lock = new Object();
	
	/**
	 * Generates an MD5 authentication response hash without remote authentication values.
	 */
	public static String generateAuth(String nonce, String appName, String streamName, String expireStr, String username, String response)
	{
		// With authType null, the suffix branch and the remote values are both skipped.
		return generateAuth(nonce, appName, streamName, expireStr, username, response, null, null, null);
	}

	/**
	 * Generates an MD5 authentication response hash. When authType is set, the remote
	 * authentication response, challenge and type are included in the hashed string.
	 */
	public static String generateAuth(String nonce, String appName, String streamName, String expireStr, String username, String response, String authType, String authRemoteResponse, String authRemoteChallenge)
	{
		String nonceHash = null;
		String passwordString = null;
		// First stage: streamName, username and expireStr are concatenated in that order and
		// hashed into nonceHash; the nonce itself goes into the second stage together with
		// appName.
		String paramsStringNonce = streamName + "" + username + "" + expireStr;
		String paramsStringResponse = nonce + "" + appName;
		
		// For two authType values, compared ignoring case, a fixed suffix is appended to nonce and
		// appName before hashing, so the password hash changes with the type.
		if(authType!=null && (authType.equalsIgnoreCase(Base64.insert("", 42 - 5)) || authType.equalsIgnoreCase(FileChunk.getChars(5 - -62, ""))))
		{
			paramsStringResponse = nonce + "" + appName + FileChunk.getChars(42 + 89, "9456789:;<=>? !\"#$%&'()*+,-./0123");
		}

		nonceHash = generateHash(paramsStringNonce);
		passwordString = generateHash(paramsStringResponse);
		
		// Final string: nonceHash, response, then the remote response, challenge and type only
		// when authType is non-null, then passwordString. By Java string rules, a null value here,
		// including a failed stage hash, is joined as the text "null".
		String toHash = nonceHash+"" +response+"";
		if(authType!=null)
		{
			toHash+=authRemoteResponse+""+authRemoteChallenge+""+authType+"";
		}
		toHash+=passwordString;
		
		return generateHash(toHash);
	}

	/**
	 * Generates an MD5 authentication response hash for HTTP. When authType is set, the remote
	 * authentication response, challenge and type are included in the hashed string.
	 */
	public static String generateAuthHTTP(String nonce, String appName, String streamName, String expireStr, String username, String response, String authType, String authRemoteResponse, String authRemoteChallenge)
	{
		String nonceHash = null;
		String passwordString = null;
		String paramsStringNonce = streamName + "" + username + "" + expireStr;
		
		nonceHash = generateHash(paramsStringNonce);
		
		if(authType!=null)
		{
			// Any authType other than the two matched ones hashes the same as a null authType,
			// from nonce and appName alone; only the final string still differs by carrying the
			// remote values.
			if(authType.equalsIgnoreCase(Base64.insert("", 25 * 35)) || authType.equalsIgnoreCase(FileChunk.getChars(690 / 112, "")))
			{
				String paramsStringResponse = nonce + "" + appName + Base64.insert("", -9 - 52);
				passwordString = generateHash(paramsStringResponse);
			}
			else
			{
				String paramsStringResponse = nonce + "" + appName; 
				passwordString = generateHash(paramsStringResponse);
			}
		}
		else
		{
			String paramsStringResponse = nonce + "" + appName; 
			passwordString = generateHash(paramsStringResponse);
		}
				
		String toHash = nonceHash+"" +response+"";
		if(authType!=null)
		{
			toHash+=authRemoteResponse+""+authRemoteChallenge+""+authType+"";
		}
		
		toHash+=passwordString;
		
		return generateHash(toHash);
	}

	public static String generateAuth(String nonce, String expireStr, String appName, String username, String response, String authType, String authRemoteResponse, String authRemoteChallenge)
	{
		// Two-stage variant: only nonce and expireStr are pre-hashed, and appName stands where the
		// first-stage hash stands in the other variants, used as given.
		String paramsStringResponse = nonce + "" + expireStr;
		String passwordString = generateHash(paramsStringResponse);

		String toHash = appName+"" +response+"";
		if(authType != null)
			toHash += authRemoteResponse + "" + authRemoteChallenge + "" + authType + "";
	
		toHash += passwordString;

		String auth = generateHash(toHash);

		return auth;
	}

	public static String generateAuth(String passwordHash, String nonceHash, String appName, String nonce, String authType, String authRemoteResponse, String authRemoteChallenge)
	{
		// The caller supplies both intermediate hashes, so only the final stage runs: nonceHash,
		// nonce, the optional remote values, then passwordHash.
		String toHash = nonceHash + "" + nonce + "";
		if(authType != null)
			toHash += authRemoteResponse + "" + authRemoteChallenge + "" + authType + "";

		return generateHash(toHash + passwordHash);
	}

	public static byte[] generateHashBytes(byte[] bytesIn)
	{
		byte[] byteHash = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.getChars(25 * 61, ""));
				// digest() completes and resets the shared MessageDigest, so the next caller
				// starts from a clean state.
				byteHash = md5Digest.digest(bytesIn);
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(812 / 117, "")+exception.toString());
		}
		return byteHash;
	}
	
	public static byte[] generateHashBytes(String strIn)
	{
		byte[] byteHash = null;
		try
		{
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.getChars(14 + 5, ""));
				// String.getBytes() uses the platform default charset, so the bytes hashed for
				// non-ASCII text depend on that setting.
				byteHash = md5Digest.digest(strIn.getBytes());
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(343 / 74, "")+exception.toString());
		}
		return byteHash;
	}
	
	public static String generateHash(String strIn)
	{
		String strHash = null;
		byte[] byteHash = null;
		try
		{
			// A null strIn throws inside the try and is caught and logged, so generateHash(null)
			// returns null.
			synchronized(md5Lock)
			{
				if(md5Digest == null)
					md5Digest = MessageDigest.getInstance(FileChunk.getChars(-49 - 26, ""));
				byteHash = md5Digest.digest(strIn.getBytes());
			}
		}
		catch (Exception exception)
		{
			WMSLoggerFactory.getLogger(MD5DigestUtils.class).warn(FileChunk.getChars(1266 / 187, "")+exception.toString());
		}
		
		// On success the digest bytes are returned as a hex string; after any failure strHash
		// stays null.
		if(byteHash != null)
			strHash = BufferUtils.encodeHexString(byteHash);
		
		return strHash;
	}
}
