/*
 * Chooses a decoder for a video codec's configuration bytes by numeric codec id and returns the
 * parsed ICodecConfigInfoVideo; any id other than 11, 10, 7 or 8 returns null.
 */
package com.lanteza.wms.media.model;

import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.mpeg2.MPEG2Utils;
import com.lanteza.wms.media.mpeg4.MPEG4Utils;
import com.lanteza.wms.media.webm.WebMUtils;

public class CodecConfigInfoUtils
{
	public static ICodecConfigInfoVideo parseCodecConfigInfoVideo(int codecId, byte[] codecConfig)
	{
		ICodecConfigInfoVideo codecConfigInfo = null;

		// Each branch passes the whole array to its helper, from offset 0 to its full length;
		// H264Utils.decodeAVCC takes the array alone.
		switch (codecId)
		{
			case 11:
				codecConfigInfo = MPEG2Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 10:
				codecConfigInfo = MPEG4Utils.decodeConfigBytes(codecConfig, 0, codecConfig.length);
				break;
			case 7:
				codecConfigInfo = H264Utils.decodeAVCC(codecConfig);
				break;
			case 8:
				codecConfigInfo = WebMUtils.webmTrackToVideoCodecConfig(codecConfig, 0, codecConfig.length);
				break;
		}

		return codecConfigInfo;
	}
}
