package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.DateUtils;

public class SubSes {
	public static final int ENCKEYBITLENGTH = 128;
	public static final int ENCKEYBYTELENGTH = ENCKEYBITLENGTH/8;

	/**
	 * Filled from cookie headers across calls to processHeaders. A cookie name seen again replaces
	 * the earlier value.
	 */
	private Map<String,String> cookieValues = new HashMap<String,String>();
	private String nonce = null;
	private boolean authenticated	= false;

	/**
	 * Set by getDHKey and read by calculateEncryptionKey.
	 */
	private KeyPair	keyPair					= null;
	private byte[] encKey = null;
	private SecretKeySpec encKeySpec = null;

	private String serverNonce			= null;
	private String serverRealm  		= null;
	
	private String serialNumber			= null;
	private String macAddress			= null;
	private String wowzaProVersion			= null;
	
	/**
	 * Hex of the Diffie-Hellman secret, set by calculateEncryptionKey and hashed into
	 * getValidateResponse.
	 */
	private String sharedSecret 		= null;
	
	private Date lastHeaderDate	= null;

	public SubSes()
	{
		
	}

	public Map<String,String> processHeaders(Map<String,List<String>> headers)
	{
		Map<String,String> pragmaMap = new HashMap<String,String>();
		
		if(headers == null)
			return pragmaMap;
		
		// set the last session date
		List<String> dateStr = headers.get(FileChunk.getChars(1307/224,""));
		// Only the first value is parsed. If parsing fails the exception is swallowed and the
		// earlier lastHeaderDate is kept.
		if(dateStr != null && dateStr.size() > 0)
		{
			// convert the string to a date
			Date date = null;
			
			try { 
				date = DateUtils.parseDate(dateStr.get(0),new String[] {FileChunk.getChars(36+32,"")});
			}
			catch (Exception e) {
			}
			
			if(date != null)
				lastHeaderDate = date;
		}

		// handle the pragma values
		for (String key : headers.keySet())
		{
			for(String header : headers.get(key))
			{
				// java.net URLConnection header maps use a null key for the status line. The line
				// is split at its first two spaces, so "HTTP/1.1 200 OK" gives "HTTP/1.1", "200"
				// and "OK" as three map entries.
				if(key == null)
				{
					// check for HTTP response
					int pos1 = header.indexOf(" ");
					int pos2 = header.indexOf(" ",pos1+1);

				    // A status line with fewer than two spaces adds nothing to the map.
				    if(pos1 >= 0 && pos2 >= 0)
				    {
				    	String pragmaName = header.substring(0, pos1);
						String pragmaCode = header.substring(pos1 + 1,pos2);
						String pragmaText = header.substring(pos2+1);
												
						pragmaMap.put(Base64.insert("",35*23),pragmaName);
						pragmaMap.put(Base64.insert("",-7+8),pragmaCode);
						pragmaMap.put(Base64.insert("",17*15),pragmaText);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(11))))
				{
					// Only the first part of the split cookie header is kept.
					String sc[] = header.split(FileChunk.getChars(12+103,""));
					if(sc.length > 0)
					{
						int pos = sc[0].indexOf("");
						String pragmaName = sc[0].substring(0, pos).trim();
						String pragmaValue = sc[0].substring(pos + 1).trim();
						cookieValues.put(pragmaName, pragmaValue);
					}
				}
				else if(key.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getNS(10))))
				{
					// A null result from splitPragmas skips this header.
					String[] pragmas = HTTPUtils.splitPragmas(header); 
					if(pragmas != null)
					{
						for (int i = 0; i < pragmas.length; i++)
						{
							String pragma = pragmas[i];
						
							int pos1 = pragma.indexOf("");
							
							if(pos1 >= 0)
							{
								String pragmaName = pragma.substring(0,pos1).trim();
								String pragmaValue = pragma.substring(pos1+1).trim();
								
								// Removes one leading and one trailing double quote, so "\"abc\""
								// becomes abc.
								if(pragmaValue.charAt(0) == '\"')
									pragmaValue = pragmaValue.substring(1);
								if(pragmaValue.charAt(pragmaValue.length()-1) == '\"')
									pragmaValue = pragmaValue.substring(0,pragmaValue.length()-1);
		
								pragmaMap.put(pragmaName,pragmaValue);
							}
						}
					}
				}
			}
		}
		
		return pragmaMap;
	}
	
	/**
	 * Hashes the nonce, the shared secret and the response key together. The result depends on the
	 * secret from calculateEncryptionKey, so it matches only a party that derived the same secret.
	 * Any exception gives null.
	 */
	public String getValidateResponse(String nonceStr,String responseKey)
	{
		String response = null;
		
		try { response = MD5DigestUtils.generateHash(nonceStr+""+sharedSecret+""+responseKey); }
		catch (Exception e) { System.out.println(Base64.insert("",50+38)+e.toString()); }
		
		return response;
	}
	
	public String generateNonce()
	{
		// Made once per instance from the current time, 130 random bits in hex and a fixed value.
		// Every later call returns the same nonce.
		if(nonce == null)
			nonce = MD5DigestUtils.generateHash(System.currentTimeMillis()+""+new BigInteger(130, new SecureRandom()).toString(16)+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3)));
		return nonce;
	}

	public String getAuhtorizeResponse(String nonceStr,String responseKey)
	{
		String response = null;
		
		try {
			// Unlike getValidateResponse, this hash uses two fixed values from ModuleConnect in
			// place of the shared secret.
			response = MD5DigestUtils.generateHash(nonceStr+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(2))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(3))+""+responseKey);
		}
		catch (Exception e) { 
			System.out.println(FileChunk.getChars(75+76,"")+e.toString()); 
		}
		
		return response;
	}

	public boolean authorize(String response,String responseKey)
	{
		// Compares against the hash of this instance's stored nonce, ignoring case. If an
		// exception occurs, authenticated keeps its previous value.
		try { authenticated = response.equalsIgnoreCase(getAuhtorizeResponse(nonce,responseKey)); }
		catch (Exception e) { System.out.println(FileChunk.getChars(1404/300,"")+e.toString()); }
		return authenticated;
	}
	
	public boolean isAuthenticated()
	{
		return authenticated;
	}
	
	/**
	 * Joins each name and value pair with a separator. HashMap iteration order is unspecified, so
	 * the order of the pairs can vary.
	 */
	public String getCookieValues()
	{
		StringBuffer sb = new StringBuffer();
		for(String key : cookieValues.keySet())
		{
			String value = cookieValues.get(key);
			if(sb.length() > 0)
				sb.append(Base64.insert("",175));
			sb.append(key+""+value);
		}
		
		return sb.toString();
	}

	public String getDHKey()
	{
		String key = null;
		
		try
		{
			// The prime is read from a hex string and the generator is 2. calculateEncryptionKey
			// must use the same pair.
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger base = BigInteger.valueOf(2);
			// The private value length is 128*8-1, which is 1023 bits.
			DHParameterSpec dhParams = new DHParameterSpec(prime, base, ENCKEYBITLENGTH*8-1);
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			keyGen.initialize(dhParams);
			// Replaces any earlier pair, so calculateEncryptionKey always uses the key from the
			// most recent call.
			keyPair = keyGen.genKeyPair();
			// BigInteger turns the public value Y into hex, and the result is decoded and
			// re-encoded so it follows BufferUtils' hex format.
			key = BufferUtils.encodeHexString(BufferUtils.decodeHexString(((DHPublicKey)keyPair.getPublic()).getY().toString(16)));
		}
		catch (Exception e) { System.out.println(Base64.insert("",43*9)+e.toString()); }
		
		return key;
	}
	
	public void calculateEncryptionKey(String serverPublicKey)
	{
		try {
			DHPublicKeySpec keySpec;
			DHPublicKey pubKey;
			KeyFactory keyFactory;
			KeyAgreement agreement;
			KeyGenerator kgen;
			
			BigInteger prime = new BigInteger(RTMPRequestAdapter.fN(ModuleConnect.getNS(1)), 16);
			BigInteger base  = BigInteger.valueOf(2);
			keyFactory = KeyFactory.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// The other party's public value is read as hex and combined with the same prime and
			// generator.
			keySpec = new DHPublicKeySpec(new BigInteger(serverPublicKey, 16), prime, base);
			pubKey = (DHPublicKey) keyFactory.generatePublic(keySpec);
			agreement = KeyAgreement.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(6)));
			// If getDHKey has not run, keyPair is null. The exception is caught and printed, and
			// the key fields stay unset.
			agreement.init(keyPair.getPrivate());
			agreement.doPhase(pubKey, true);
			byte[] secret = agreement.generateSecret();
			this.sharedSecret = BufferUtils.encodeHexString(secret);

			// The first 16 bytes of the agreed secret become the symmetric key.
			encKey = new byte[ENCKEYBYTELENGTH];
			
			// Shared secret is way bigger then needed used left most bytes
			System.arraycopy(secret, 0, encKey, 0, encKey.length);
			
			kgen = KeyGenerator.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			kgen.init(128);
			
			// The key spec uses the same algorithm name that encode and decode pass to
			// Cipher.getInstance.
			encKeySpec	= new SecretKeySpec(encKey, RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
		} catch (Exception e) {
			System.out.println(Base64.insert("",19+7)+e.toString());
		}
	}

	public byte[] getEncKey()
	{
		return encKey;
	}

	public SecretKeySpec getEncKeySpec()
	{
		return encKeySpec;
	}
	
	/**
	 * Expects hex text. Text that BufferUtils cannot decode into bytes gives null.
	 */
	public byte[] decodeFromStr(String sourceStr)
	{
		byte[] decodeData = BufferUtils.decodeHexString(sourceStr);
		if(decodeData != null)
			return decode(decodeData,0,decodeData.length);
		
		return null;
	}
	
	/**
	 * Builds and initialises a new Cipher on each call, so no cipher state carries over between
	 * calls. It returns null if no key has been set or if decryption fails.
	 */
	public byte[] decode(final byte[] ekey, final int offset, final int len)
	{
		if(encKeySpec == null)
			return null;
		
		byte[] decodedData = null;
		
		try { 
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.DECRYPT_MODE,encKeySpec);
			decodedData = cipher.doFinal(ekey,offset,len); 
		}
		catch (Exception e) {System.out.println(FileChunk.getChars(56-44,"")+e.toString());}
		
		return decodedData;
	}

	/**
	 * Returns the ciphertext as hex. It gives null when encode fails or no key has been set.
	 */
	public String encodeToStr(byte[] sourceData, int offset, int len)
	{
		String decodedStr = null;

		byte[] encodedData = encode(sourceData,offset,len);
		if(encodedData != null)
			decodedStr = BufferUtils.encodeHexString(encodedData);
		
		return decodedStr;
	}

	public byte[] encode(byte[] sourceData, int offset, int len)
	{
		if(encKeySpec == null)
			return null;
		
		byte[] decodedData = null;

		try { 
			Cipher cipher = Cipher.getInstance(RTMPRequestAdapter.fN(ModuleConnect.getNS(7)));
			cipher.init(Cipher.ENCRYPT_MODE,encKeySpec);
			decodedData = cipher.doFinal(sourceData, offset, len); 
		}
		catch (Exception e) {System.out.println(FileChunk.getChars(732/130,"")+e.toString());}
	
		return decodedData;
	}
	public String getServerNonce()
	{
		return serverNonce;
	}
	public void setServerNonce(String serverNonce)
	{
		this.serverNonce = serverNonce;
	}
	public String getServerRealm()
	{
		return serverRealm;
	}
	public void setServerRealm(String serverRealm)
	{
		this.serverRealm = serverRealm;
	}

	public String getSerialNumber()
	{
		return serialNumber;
	}
	public void setSerialNumber(String serialNumber)
	{
		this.serialNumber = serialNumber;
	}
	public String getMacAddress()
	{
		return macAddress;
	}
	public void setMacAddress(String macAddress)
	{
		this.macAddress = macAddress;
	}
	public String getWowzaProVersion()
	{
		return wowzaProVersion;
	}
	public void setWowzaProVersion(String wowzaProVersion)
	{
		this.wowzaProVersion = wowzaProVersion;
	}
	
	public Date getLastHeaderDate()
	{
		return lastHeaderDate;
	}
}
