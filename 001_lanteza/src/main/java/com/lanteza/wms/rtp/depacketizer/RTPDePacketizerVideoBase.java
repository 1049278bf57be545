/*
 * Shared output step for video depacketizers: sendPacket turns a reassembled RTPPacket into a
 * timed write on the track. A packet is written only once RTCP time sync is ready. For codec 7 it
 * also needs codec config, which sendPacket tries to build from the packet when isCodecConfig
 * reports none. Before the first written codec-7 packet, the config from getCodecConfig is written
 * at the same timecode. Subclasses may override isCodecConfig and getCodecConfig, whose defaults
 * report no config.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.util.RTPUtils;

public abstract class RTPDePacketizerVideoBase extends RTPDePacketizerBase
{
	/**
	 * Cleared after the first packet this class writes, whatever its codec, so the config write
	 * happens at most once.
	 */
	protected boolean	isFirstPacket	= true;

	public RTPDePacketizerVideoBase()
	{
		super();
	}

	@Override
	public void init(RTPContext rtpContext, RTPDePacketizerItem packetizerItem)
	{
		super.init(rtpContext, packetizerItem);
	}

	protected boolean isCodecConfig(RTPTrack track)
	{
		return false;
	}

	protected byte[] getCodecConfig(RTPTrack track)
	{
		return null;
	}

	protected void sendPacket(RTPTrack track, RTPPacket packet, boolean aggregateFrames)
	{
		try
		{
			int timeScale = track.getTimescale();
			boolean isCodecConfig = isCodecConfig(track);

			boolean timeSyncReady = rtcpHandler.isTimeSyncReady(track, packet.getTimecode());

			// codec 7 is H.264, which needs its codec config before packets can be written
			if (packet.getCodec() == 7 && !isCodecConfig)
			{
				// Builds config bytes from the packet's SPS and PPS plus the track's profile-level
				// bytes and stores them on the track; if none are found, the packet is not
				// written.
				RTPPacketCodecConfigInfo codecConfig = packet.getH264CodecConfigInfo(track);
				if (codecConfig != null)
				{
					byte[] videoProfileLevelIdBytes = track.getProfileLevelIdBytes();
					byte[] codecConfigBytes = RTPUtils.formatH264CodecConfig(codecConfig.sps, codecConfig.ppss, videoProfileLevelIdBytes);
					track.setCodecConfig(codecConfigBytes);
					isCodecConfig = true;
				}
			}

			// Without time sync the packet is discarded and only the missing-RTCP warning check
			// runs.
			if (!timeSyncReady)
			{
				if (!timeSyncReady)
				{
					checkRTCPMissingWarning();
				}
			}
			else if (packet.getCodec() != 7 || isCodecConfig)
			{
				// Converts the packet's RTP-based timecode into the synchronised timeline using
				// the track's timescale.
				long adjTimecode = rtcpHandler.convertTimeSyncTimecode(packet.getTimecode(), timeScale);

				if (isFirstPacket)
				{
					if (packet.getCodec() == 7)
					{
						byte[] codecConfigBytes = getCodecConfig(track);

						if (debugLog)
							WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).debug(FileChunk.getChars(672 / 208, "") + (codecConfigBytes == null ? FileChunk.getChars(28 - 43, "") : DebugUtils.formatBytes(codecConfigBytes)));
						// With no config available, the packet is still written, just without a
						// preceding config record.
						if (codecConfigBytes != null)
							RTPUtils.writeCodecConfig(track, adjTimecode, codecConfigBytes);
					}
					isFirstPacket = false;
				}

				if (debugLog)
					packet.setDebugLog(true);
				packet.write(track, adjTimecode, aggregateFrames);
			}
		}
		catch (Exception e)
		{
			// Any failure abandons this packet after logging; isFirstPacket stays set if the write
			// never happened.
			WMSLoggerFactory.getLogger(RTPDePacketizerQuicktimeH264.class).error(Base64.insert("", 62 - 6) + e.toString());
			e.printStackTrace();
		}

	}

}
