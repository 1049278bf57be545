/*
 * Keeps the version and the per-sample bytes that parseSdtpAtom copies after the header; toString
 * joins the DebugUtils.formatBytesShort text onto one line by removing newlines.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;

public class SdtpData 
{
	public int version = -1;
	public byte[] data = null;
	
	public SdtpData(int version,byte[] data) 
	{
		this.version = version;
		this.data = data;
	}
	
	@Override
	public String toString()
	{
		String str =String.format(Base64.insert("",3 * 45),version,data.length,DebugUtils.formatBytesShort(data).replaceAll("\n", ""));
		return str;
	}
}
