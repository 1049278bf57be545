/*
 * Sends each AAC frame as its own RTP packet right away, with the frame preceded by length bytes
 * counted in steps of 255, so flushPackets has nothing to do. Timestamps follow the same rules as
 * RTPPacketizerMPEG4AAC: they come from the config's sample rate and advance by the frame sample
 * count while packet timecodes agree. getDescribeInfo builds the stream description. It prefers
 * settings read from the stream's received RTP audio track when that track's codec matches, and
 * otherwise falls back to an AAC config packet or fixed defaults.
 */
package com.lanteza.wms.rtp.packetizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BitWriter;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.rtp.model.RTPDescribeInfo;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.OutputStream;

public class RTPPacketizerMPEG4LATM extends RTPPacketizerAudioBase implements IRTPPacketizer
{
	protected int timescale = -1;
	protected int channels = -1;
	protected int sampleCount = 1024;
	protected int lastAACSampleRate = -1;
	protected long lastAACTimecode = -1;

	public RTPPacketizerMPEG4LATM()
	{
		sdpTypeId = 96;
	}

	@Override
	public int handleAMFPacket(OutputStream outputPort, IMediaStream stream, RTPTrack rtpTrack, AMFPacket aacPacket, long baseTC)
	{
		int outCount = 0;

		// RTCP runs first, so packets skipped below still pass through the sender.
		outCount += rtcpSender.sendRTCP(outputPort, this, stream, rtpTrack, aacPacket, baseTC);

		try
		{
			if (aacPacket.getSize() < 4)
				return outCount;

			int firstByte = aacPacket.getFirstByte();
			int secondByte = aacPacket.getSecondByte();
			int audioCodecId = FLVUtils.getAudioCodec(firstByte);
			// With codec id 10, only packets whose second byte is 1 go on; any other codec id
			// passes this check.
			if (audioCodecId == 10 && secondByte != 1)
				return outCount;

			// wait for aac codec config packet
			if (timescale < 0)
			{
				// Runs only while timescale is negative; once getDescribeInfo sets it, this lookup
				// is skipped.
				AMFPacket codecConfigPacket = stream.getAudioCodecConfigPacket(baseTC);
				if (codecConfigPacket != null && codecConfigPacket.getSize() >= 4)
				{
					AACFrame frame = AACUtils.decodeAACCodecConfig(codecConfigPacket.getData(), 2);
					if (frame != null)
					{
						timescale = frame.getSampleRate();
						channels = frame.getChannels();
						sampleCount = frame.getSampleCount();
					}
				}
			}
			if (timescale <= 0)
				return outCount;

			// Converts milliseconds to ticks (at 48000 Hz, baseTC 500 gives 24000) and then
			// applies the 1 ms continuity rule.
			long time = Math.round(baseTC * timescale / (1000.0));

			if (lastAACSampleRate != -1 && lastAACSampleRate == timescale)
			{
				long nextTime = lastAACTimecode + sampleCount; //should match timecode below
				double nextTC = nextTime * 1000.0 / lastAACSampleRate;
				int diff = (int) Math.abs(Math.round(nextTC) - baseTC);

				if (diff <= 1)
				{
					time = nextTime; // continue from the previous frame's sample count
					lastAACTimecode = nextTime;
				}
				else
				{
					// resync to the packet timecode
					lastAACTimecode = Math.round(baseTC * lastAACSampleRate / (1000.0));
				}
			}
			else
			{
				lastAACSampleRate = timescale;
				lastAACTimecode = Math.round(baseTC * lastAACSampleRate / (1000.0));
			}

			byte[] pktData = aacPacket.getData();
			int offset = 2;
			int pSize = aacPacket.getSize() - offset;

			// Worst-case size: one byte per 255 payload bytes plus two for the closing bytes.
			byte[] latmHeader = new byte[pSize / 255 + 2];
			int headerOffs = 0;
			int payloadLengthInfo = pSize;
			// Each 255 stands for 255 payload bytes, and a final byte below 255 ends the run; 600
			// bytes give 255, 255, 90.
			while (payloadLengthInfo > 255)
			{
				latmHeader[headerOffs++] = (byte) (0xff & 0xff);
				payloadLengthInfo -= 255;
			}

			//If the last byte is 255 then add an empty byte to mark end
			if (payloadLengthInfo == 255)
			{
				// A remainder of exactly 255 would not end the run, so a 0 byte closes it: 510
				// bytes give 255, 255, 0.
				latmHeader[headerOffs++] = (byte) (0xff & 0xff);
				latmHeader[headerOffs++] = (byte) (0x00 & 0xff);
			}
			else
				latmHeader[headerOffs++] = (byte) (payloadLengthInfo & 0xff);

			// The packet holds the RTP header, then the length bytes, then the frame data, all
			// copied in right after the block is queued.
			int pktBuffLen = RTPHEADERSIZE + headerOffs + pSize;
			byte[] pktBuff = new byte[pktBuffLen];
			addPendingBlock(new PendingBlock(pktBuff, pktBuffLen, time));

			System.arraycopy(latmHeader, 0, pktBuff, RTPHEADERSIZE, headerOffs);
			System.arraycopy(pktData, offset, pktBuff, RTPHEADERSIZE + headerOffs, pSize);

			// The block is sent alone, so it always gets the marker bit.
			outCount += writePendingBlocks(outputPort, rtpTrack, sdpTypeId);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(79 + 12, "") + e.toString());
			e.printStackTrace();
		}

		return outCount;
	}

	@Override
	public int flushPackets(OutputStream outputPort, IMediaStream stream, RTPTrack rtpTrack)
	{
		// Nothing is ever held back, so there is nothing to flush.
		return 0;
	}

	@Override
	public RTPDescribeInfo getDescribeInfo(RTPTrack videoTrack, IMediaStream stream, AMFPacket videoPacket, AMFPacket audioSpecificConfigPacket, int vcodecId, int timescale)
	{
		StringBuffer sdp = new StringBuffer();

		// Resets channels and takes the timescale argument; both fields feed later handleAMFPacket
		// calls.
		channels = 0;
		this.timescale = timescale;

		try
		{
			long videoDTS = 0;
			if (videoPacket != null)
				videoDTS = videoPacket.getAbsTimecode();

			// Without a matching received track, bit rate 0, size length 15 and index length 2 are
			// written, config is built below and constant duration is left out.
			int recvBitRate = 0;
			String recvConfigData = null;
			int recvConstantDuration = -1;
			int sizeLength = 15;
			int indexLength = 2;
			int recvChannels = -1;
			int recvTimescale = -1;

			if (stream != null)
			{
				RTPStream rtpStream = stream.getRTPStream();
				if (rtpStream != null)
				{
					RTPTrack audioTrack = rtpStream.getAudioTrack();
					if (audioTrack != null)
					{
						// Track values are read only when the audio track's codec string matches
						// the fixed codec name, ignoring case.
						String audioCodec = audioTrack.getTrackInfo(FileChunk.getChars(45 - 40, ""));
						if (audioCodec != null && audioCodec.equalsIgnoreCase(Base64.insert("", 202 / 41)))
						{
							String val = audioTrack.getTrackInfo(FileChunk.getChars(14 + 19, ""));
							if (val != null)
							{
								try
								{
									// For each track value, a parse failure keeps the default, and
									// an absent value sets -1 so that parameter is omitted.
									recvBitRate = Integer.parseInt(val);
								}
								catch (Exception e)
								{
								}
							}
							else
								recvBitRate = -1;

							val = audioTrack.getTrackInfo(FileChunk.getChars(328 / 83, ""));
							if (val != null)
								recvConfigData = val;

							val = audioTrack.getTrackInfo(FileChunk.getChars(293 / 55, ""));
							if (val != null)
							{
								try
								{
									recvConstantDuration = Integer.parseInt(val);
								}
								catch (Exception e)
								{
								}
							}
							else
								recvConstantDuration = -1;

							val = audioTrack.getTrackInfo(FileChunk.getChars(313 / 81, ""));
							if (val != null)
							{
								try
								{
									sizeLength = Integer.parseInt(val);
								}
								catch (Exception e)
								{
								}
							}
							else
								sizeLength = -1;

							val = audioTrack.getTrackInfo(Base64.insert("", 725 / 147));
							if (val != null)
							{
								try
								{
									indexLength = Integer.parseInt(val);
								}
								catch (Exception e)
								{
								}
							}
							else
								indexLength = -1;

							// Track timescale and channels are applied later and override the
							// config packet's values.
							recvTimescale = audioTrack.getTimescale();
							recvChannels = audioTrack.getChannelCount();
						}
					}

				}
			}

			// Fallback values used when there is no usable config packet.
			int typeObject = 2;
			int rateIndex = 4;
			int channelConfig = 2;
			int frameLenFlag = 0;

			if (audioSpecificConfigPacket != null && audioSpecificConfigPacket.getSize() >= 4)
			{
				byte[] aacConfigData = new byte[audioSpecificConfigPacket.getSize() - 2];
				System.arraycopy(audioSpecificConfigPacket.getData(), 2, aacConfigData, 0, aacConfigData.length);
				AACFrame frame = AACUtils.decodeAACCodecConfig(aacConfigData, 0);
				if (frame != null)
				{
					// A positive timescale argument takes precedence over the config's sample
					// rate.
					if (this.timescale <= 0)
						this.timescale = frame.getSampleRate();
					channels = frame.getChannels();
					typeObject = frame.getProfileObjectType();
					rateIndex = frame.getRateIndex();
					channelConfig = frame.getChannelIndex();
				}
			}

			// build the config from the AAC settings when the track gave none
			if (recvConfigData == null)
			{
				// The fields written total 48 bits and exactly fill the 6 bytes, which are then
				// hex-encoded.
				byte[] audioConfigData = new byte[6];
				BitWriter bitWriter = new BitWriter(audioConfigData);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 1);
				bitWriter.putInt(6, 0);
				bitWriter.putInt(4, 0);
				bitWriter.putInt(3, 0);
				bitWriter.putInt(5, typeObject); //aacAudioObjectType
				bitWriter.putInt(4, rateIndex); //audioSamplingIndex
				bitWriter.putInt(4, channelConfig); //aacChannelConfig
				bitWriter.putInt(3, frameLenFlag);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(1, 0);
				bitWriter.putInt(8, 255);
				bitWriter.putInt(6, 0);

				recvConfigData = BufferUtils.encodeHexString(audioConfigData);
			}

			// track settings take precedence
			if (recvTimescale > 0)
			{
				// A track rate above the current timescale doubles sampleCount: 24000 from config
				// and 48000 from the track turn 1024 into 2048.
				if (recvTimescale > this.timescale)
					sampleCount = sampleCount << 1;
				this.timescale = recvTimescale;
				channels = recvChannels;
			}

			// First part: payload type, timescale and channel count.
			sdp.append(FileChunk.getChars(632 / 196, "") + sdpTypeId + Base64.insert("", -43 + 69) + this.timescale + "" + channels + FileChunk.getChars(297 / 44, ""));

			String audioFormatParameters = "";
			// Each included parameter appends its own fixed prefix and value; negative values and
			// a null config are left out.
			if (sizeLength >= 0)
				audioFormatParameters = audioFormatParameters + Base64.insert("", 116 - 58) + sizeLength;
			if (indexLength >= 0)
				audioFormatParameters = audioFormatParameters + FileChunk.getChars(1422 / 206, "") + indexLength;
			if (recvBitRate >= 0)
				audioFormatParameters = audioFormatParameters + FileChunk.getChars(9 * 21, "") + recvBitRate;
			if (recvConfigData != null)
				audioFormatParameters = audioFormatParameters + Base64.insert("", 19 * 59) + recvConfigData.toUpperCase();
			if (recvConstantDuration >= 0)
				audioFormatParameters = audioFormatParameters + FileChunk.getChars(29 * 51, "") + recvConstantDuration;
			// Drops the first character of the joined parameters; an empty string stays empty.
			if (audioFormatParameters.length() > 0)
				audioFormatParameters = audioFormatParameters.substring(1);

			sdp.append(FileChunk.getChars(5 * 23, "") + sdpTypeId + " " + audioFormatParameters + FileChunk.getChars(67 + 74, ""));

		}
		catch (Exception e)
		{
			// Failures are only logged, and the info still returns the text appended so far.
			WMSLoggerFactory.getLogger(RTPPacketizerMPEG4AAC.class).error(FileChunk.getChars(61 * 5, "") + e.toString());
		}

		RTPDescribeInfo rtpInfo = new RTPDescribeInfo();
		rtpInfo.setSDPStr(sdp.toString());
		rtpInfo.setTimescale(this.timescale);
		rtpInfo.setChannels(channels);
		rtpInfo.setSDPTypeId(sdpTypeId);

		return rtpInfo;
	}

}
