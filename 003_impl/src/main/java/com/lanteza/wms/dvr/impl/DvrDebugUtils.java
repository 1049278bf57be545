package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.logging.WMSLogger;

import org.apache.log4j.Level;

public class DvrDebugUtils
{
	/**
	 * Builds a one-line summary; a holder that is not a group counts as one packet. A null holder
	 * prints as "null".
	 */
	private static final String describe(DvrPacketHolder holder)
	{
		if (holder == null)
			return "null";
		return "type:" + holder.getType() + " codec:" + holder.getCodec() + " time:" + holder.getPacketTimecode() + " utc:" + holder.getUtcTimecode() + " duration:" + holder.getDuration() + " packets:" + (holder.isGroup() ? holder.getPacketCount() : 1) + " bytes:" + holder.getDataLen() + (holder.isKey() ? " key" : "") + (holder.isCodecConfig() ? " config" : "");
	}

	public static void logPacketHolder(WMSLogger logger, Level level, String message, DvrPacketHolder holder)
	{
		// Checked first so the message string is built only when the level is enabled.
		if (logger.isEnabledFor(level))
			logger.log(level, message + " " + describe(holder));
	}

	public static void logChunk(WMSLogger logger, Level level, String message, int videoDuration, DvrPacketHolder videoHolder, int audioDuration, DvrPacketHolder audioHolder, int dataDuration, DvrPacketHolder dataHolder)
	{
		if (!logger.isEnabledFor(level))
			return;
		// Any of the three holders may be null.
		logger.log(level, message + " video[" + videoDuration + "] " + describe(videoHolder) + " audio[" + audioDuration + "] " + describe(audioHolder) + " data[" + dataDuration + "] " + describe(dataHolder));
	}
}
