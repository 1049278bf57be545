/*
 * Holds the result of one key request: the HTTP status in code and four strings read from the
 * server's XML reply, each left null when no reply was parsed.
 */
package com.lanteza.wms.drm.module.ezdrm;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class EZDRMKeyResponse
{
	public String keyId = null;
	public String contentKey = null;
	public String keyChecksum = null;
	public String licenseURL = null;
	public int code = 0;
	
	/**
	 * Joins fixed text fragments with every field; a null field appears as the text null.
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(203, ""));
		sb.append(Base64.insert("", 6) +code +FileChunk.getChars(5, ""));
		sb.append(FileChunk.getChars(69, "") + keyId + FileChunk.getChars(80, ""));
		sb.append(Base64.insert("", 83) + contentKey + Base64.insert("", 5));
		sb.append(FileChunk.getChars(78, "") + keyChecksum +  FileChunk.getChars(8, ""));
		sb.append(FileChunk.getChars(5, "") + licenseURL + "");
		sb.append("");
		return sb.toString();
	}
}
