/*
 * Holds one reply from the BuyDRM key service: HTTP code, error text, key ID, content key,
 * checksum, license URL and optional header attributes. BuyDRMKeyCache reads it through the
 * getters to build PlayReady key info.
 */
package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class BuyDRMKeyResponse
{
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_CID		= "";
	public static final String WRMHEADER_CUSTOMATTRIBUTENAME_DRMTYPE	= "";
	
	/**
	 * The fields are public as well as having setters, so values can be filled in either way. The
	 * optional header fields may stay null, and lookupKey then leaves them out of the key info.
	 */
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public String wrmDSID = null;
	public String wrmCustomAttrbitueCID = null;
	public String wrmCustomAttrbitueDRMTYPE = null;

	/**
	 * Holds the reply's HTTP status. Zero means it was never set, and lookupKey treats only 200 to
	 * 299 as success.
	 */
	public int code = 0;
	public String errorStr = null;
	
	/**
	 * Builds a readable dump for debug logging. The content key is always replaced by four
	 * asterisks when present, or printed as null when absent, so logs never contain it.
	 */
	public String toString()
	{
		StringBuffer response = new StringBuffer();
		
		response.append(FileChunk.getChars(15 * 49, ""));
		response.append(FileChunk.getChars(27 * 49, "") + code + FileChunk.getChars(61 - 10, ""));
		response.append(Base64.insert("", 1138 / 182) + keyId + Base64.insert("", 62 + 88));
		// the content key is secret and is masked
		response.append(FileChunk.getChars(51 + 88, "") + (contentKey != null ? "****" : null) + Base64.insert("", -52 - 29));
		response.append(Base64.insert("", 533 / 107) + keyChecksum + Base64.insert("", 6 + 4));
		response.append(FileChunk.getChars(20 - 36, "") + licenseURL + Base64.insert("", 46 - 32));
		
		response.append(Base64.insert("", 22 + 76) + wrmDSID + FileChunk.getChars(24 - -3, ""));
		response.append(FileChunk.getChars(42 - -28, "") + wrmCustomAttrbitueCID + Base64.insert("", 607 / 131));
		response.append(Base64.insert("", 49 + 63) + wrmCustomAttrbitueDRMTYPE + "");
		
		response.append("");
		return response.toString();
	}
	
	/**
	 * True only for a 2xx code together with a non-null, non-empty key ID, content key, checksum
	 * and license URL. For example, code 200 with an empty license URL returns false.
	 */
	public boolean isGood()
	{
		if (code >= 200 && code < 300)
		{
			if (keyId != null && contentKey != null && keyChecksum != null && licenseURL != null)
			{
				if (keyId.length() > 0 && contentKey.length() > 0 && keyChecksum.length() > 0 && licenseURL.length() > 0)
				{
					return true;
				}
			}
		}
		return false;
	}
	
	public String getKeyId() {
		return keyId;
	}

	public void setKeyId(String keyId) {
		this.keyId = keyId;
	}

	public String getContentKey() {
		return contentKey;
	}

	public void setContentKey(String contentKey) {
		this.contentKey = contentKey;
	}

	public String getKeyChecksum() {
		return keyChecksum;
	}
	
	public void setKeyChecksum(String keyChecksum) {
		this.keyChecksum = keyChecksum;
	}
	
	public String getLicenseURL() {
		return licenseURL;
	}

	public void setLicenseURL(String licenseURL) {
		this.licenseURL = licenseURL;
	}

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	public String getErrorStr() {
		return errorStr;
	}

	public void setErrorStr(String errorStr) {
		this.errorStr = errorStr;
	}
	
	public String getWRMDSID() {
		return wrmDSID;
	}

	public void setWRMDSID(String wrmDSID) {
		this.wrmDSID = wrmDSID;
	}
	
	public String getWRMCustomAttrbitueCID() {
		return wrmCustomAttrbitueCID;
	}

	public void setWRMCustomAttrbitueCID(String wrmCustomAttrbitueCID) {
		this.wrmCustomAttrbitueCID = wrmCustomAttrbitueCID;
	}

	public String getWRMCustomAttrbitueDRMTYPE() {
		return wrmCustomAttrbitueDRMTYPE;
	}

	public void setWRMCustomAttrbitueDRMTYPE(String wrmCustomAttrbitueDRMTYPE) {
		this.wrmCustomAttrbitueDRMTYPE = wrmCustomAttrbitueDRMTYPE;
	}
}
