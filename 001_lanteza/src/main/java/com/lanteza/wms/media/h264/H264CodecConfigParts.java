package com.lanteza.wms.media.h264;

import java.util.List;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

// The parameter sets of an avcC record, for SDP (profile-level-id, sprop-parameter-sets) and Annex B output.
public class H264CodecConfigParts
{
	public byte[] profileLevelId = null;
	public byte[] sps = null;
	public List<byte[]> ppss = null;

	public String getProfileLevelIdStr()
	{
		return profileLevelId == null ? null : BufferUtils.encodeHexString(profileLevelId);
	}

	public String getSpropParameterSetsStr()
	{
		StringBuffer ret = new StringBuffer();
		if (sps != null)
			ret.append(Base64.encodeBytes(sps));
		for (int i = 0; ppss != null && i < ppss.size(); i++)
		{
			byte[] pps = ppss.get(i);
			if (ret.length() > 0)
				ret.append(',');
			ret.append(Base64.encodeBytes(pps));
		}
		return ret.toString();
	}
}
