package com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer;

import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.model.IMediaCodecInfo;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

// MPEG-2 transport stream packetizer (ISO/IEC 13818-1): PAT/PMT, PES, PCR, continuity counters for H.264, AAC (ADTS), MP3 and ID3 timed metadata
public class CupertinoTSPacketizer
{
	public static final int TS_PACKETSIZE = 188;
	public static final int PID_PAT = 0x0000;
	/**
	 * The PMT PID is also written into the PAT program entry, so both places change together.
	 */
	public static final int PID_PMT = 0x0100;
	public static final int PID_VIDEO = 0x0101;
	public static final int PID_AUDIO = 0x0102;
	public static final int PID_DATA = 0x0103;

	public static final int STREAMTYPE_MP3 = 0x03;
	public static final int STREAMTYPE_AAC = 0x0F;
	public static final int STREAMTYPE_ID3 = 0x15;
	public static final int STREAMTYPE_H264 = 0x1B;

	private static final byte[] ID3_ID = {'I', 'D', '3', ' '};
	private static final byte[] H264_AUD = {0, 0, 0, 1, 0x09, (byte)0xf0};
	private static final byte[] START_CODE = {0, 0, 0, 1};
	private static final String TIMESTAMP_OWNER = "com.apple.streaming.transportStreamTimestamp";

	/**
	 * There is one 4 bit counter per 13 bit PID. The counters persist across calls so each PID
	 * continues its sequence, which means each output stream needs its own instance.
	 */
	private int[] continuityCounters = new int[0x2000];
	/**
	 * buildPMT sets this value and packetize reads it, so getTSHeader must run before any media is
	 * packetized.
	 */
	private int pcrPID = PID_VIDEO;

	private byte[][] spsList = null;
	private byte[][] ppsList = null;
	private int nalLengthSize = 4;
	private byte[] aacConfig = null;

	private boolean forceH264BaselineProfile = false;
	private int forceAACProfile = -1;
	private boolean enableDataEvents = true;

	public byte[] getTSHeader(int videoCodec, int audioCodec)
	{
		// Two packets: the PAT, then the PMT. Each section must fit in one packet with the 5 byte
		// prefix and the 4 byte CRC, so a section can be at most 179 bytes.
		byte[] out = new byte[TS_PACKETSIZE*2];
		writeSection(out, 0, PID_PAT, buildPAT());
		writeSection(out, TS_PACKETSIZE, PID_PMT, buildPMT(videoCodec, audioCodec));
		return out;
	}

	private byte[] buildPAT()
	{
		// The 8 byte section header is followed by one entry, program 1 mapped to the PMT PID. The
		// CRC is appended by writeSection.
		byte[] section = new byte[12];
		section[0] = 0x00;
		fillSectionHeader(section, 0x0001);
		section[8] = 0x00;
		section[9] = 0x01;
		section[10] = (byte)(0xe0 | (PID_PMT >> 8));
		section[11] = (byte)(PID_PMT & 0xff);
		return section;
	}

	private byte[] buildPMT(int videoCodec, int audioCodec)
	{
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		// The PCR goes on the audio PID unless FLV video codec 7 (H.264) is present. FLV audio
		// codec 10 is AAC and 2 is MP3.
		pcrPID = PID_AUDIO;
		if (videoCodec == 7)
		{
			writeES(es, STREAMTYPE_H264, PID_VIDEO, null);
			pcrPID = PID_VIDEO;
		}
		if (audioCodec == 10)
			writeES(es, STREAMTYPE_AAC, PID_AUDIO, null);
		else if (audioCodec == 2)
			writeES(es, STREAMTYPE_MP3, PID_AUDIO, null);

		// With data events on, the PMT also declares an ID3 stream on PID_DATA plus a metadata
		// pointer in the program info.
		byte[] programInfo = new byte[0];
		if (enableDataEvents)
		{
			// metadata_descriptor (ISO/IEC 13818-1 2.6.60) for ID3 in PES
			ByteArrayOutputStream md = new ByteArrayOutputStream();
			md.write(0x26);
			// 13 counts the bytes after the length byte: 2 + 4 + 1 + 4 + 2.
			md.write(13);
			md.write(0xff);
			md.write(0xff);
			md.write(ID3_ID, 0, 4);
			md.write(0xff);
			md.write(ID3_ID, 0, 4);
			md.write(0x00);
			md.write(0x0f);
			writeES(es, STREAMTYPE_ID3, PID_DATA, md.toByteArray());

			// metadata_pointer_descriptor (2.6.58)
			programInfo = new byte[]{0x25, 15, (byte)0xff, (byte)0xff, 'I', 'D', '3', ' ', (byte)0xff, 'I', 'D', '3', ' ', 0x00, 0x1f, 0x00, 0x01};
		}
		// Without AAC or MP3 audio, the PCR moves to the video PID.
		if (pcrPID == PID_AUDIO && audioCodec != 10 && audioCodec != 2)
			pcrPID = PID_VIDEO;

		byte[] esBytes = es.toByteArray();
		// 12 bytes = 8 header bytes + 2 for the PCR PID + 2 for program_info_length.
		byte[] section = new byte[12+programInfo.length+esBytes.length];
		section[0] = 0x02;
		fillSectionHeader(section, 0x0001);
		section[8] = (byte)(0xe0 | (pcrPID >> 8));
		section[9] = (byte)(pcrPID & 0xff);
		section[10] = (byte)(0xf0 | (programInfo.length >> 8));
		section[11] = (byte)(programInfo.length & 0xff);
		System.arraycopy(programInfo, 0, section, 12, programInfo.length);
		System.arraycopy(esBytes, 0, section, 12+programInfo.length, esBytes.length);
		return section;
	}

	private static void writeES(ByteArrayOutputStream es, int streamType, int pid, byte[] descriptors)
	{
		int dlen = descriptors == null ? 0 : descriptors.length;
		es.write(streamType);
		es.write(0xe0 | (pid >> 8));
		es.write(pid & 0xff);
		es.write(0xf0 | (dlen >> 8));
		es.write(dlen & 0xff);
		if (dlen > 0)
			es.write(descriptors, 0, dlen);
	}

	// table_id already set; section_length is computed at write time (includes the CRC)
	private static void fillSectionHeader(byte[] section, int tableIdExtension)
	{
		section[3] = (byte)(tableIdExtension >> 8);
		section[4] = (byte)(tableIdExtension & 0xff);
		// Version 0 with current_next set. Section number and last section number are 0 because
		// this is a single section.
		section[5] = (byte)0xc1;
		section[6] = 0x00;
		section[7] = 0x00;
	}

	private void writeSection(byte[] out, int pos, int pid, byte[] section)
	{
		// section_length counts the bytes after the 3 byte prefix, including the CRC. For example,
		// the 12 byte PAT gives 13.
		int sectionLength = section.length - 3 + 4;
		section[1] = (byte)(0xb0 | ((sectionLength >> 8) & 0x0f));
		section[2] = (byte)(sectionLength & 0xff);
		// The CRC is computed after the length bytes are set, because the CRC covers them.
		int crc = crc32(section, 0, section.length);

		// Unused bytes after the CRC stay 0xff as stuffing.
		java.util.Arrays.fill(out, pos, pos+TS_PACKETSIZE, (byte)0xff);
		out[pos] = 0x47;
		out[pos+1] = (byte)(0x40 | (pid >> 8));
		out[pos+2] = (byte)(pid & 0xff);
		out[pos+3] = (byte)(0x10 | nextCounter(pid));
		// pointer_field 0 means the section starts right after this byte.
		out[pos+4] = 0x00;
		System.arraycopy(section, 0, out, pos+5, section.length);
		int cpos = pos+5+section.length;
		out[cpos] = (byte)(crc >> 24);
		out[cpos+1] = (byte)(crc >> 16);
		out[cpos+2] = (byte)(crc >> 8);
		out[cpos+3] = (byte)crc;
	}

	/**
	 * CRC-32 as used by MPEG-2 sections: MSB first, polynomial 0x04c11db7, initial value all ones,
	 * no final xor.
	 */
	public static int crc32(byte[] data, int offset, int len)
	{
		int crc = 0xffffffff;
		for(int i=offset;i<offset+len;i++)
		{
			crc ^= (data[i] & 0xff) << 24;
			for(int b=0;b<8;b++)
				crc = (crc & 0x80000000) != 0 ? (crc << 1) ^ 0x04c11db7 : (crc << 1);
		}
		return crc;
	}

	private int nextCounter(int pid)
	{
		int cc = continuityCounters[pid];
		// Returns the current value, then advances it modulo 16.
		continuityCounters[pid] = (cc + 1) & 0x0f;
		return cc;
	}

	public void videoCodecConfigIngest(AMFPacket packet)
	{
		byte[] data = packet.getData();
		// The AVC decoder configuration record follows the 5 byte FLV video header. data[pos+4]
		// holds lengthSizeMinusOne.
		int pos = 5;
		if (data == null || data.length < pos+7)
			return;
		nalLengthSize = (data[pos+4] & 0x03) + 1;
		int numSPS = data[pos+5] & 0x1f;
		pos += 6;
		byte[][] sps = new byte[numSPS][];
		for(int i=0;i<numSPS;i++)
		{
			int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
			sps[i] = new byte[len];
			System.arraycopy(data, pos+2, sps[i], 0, len);
			if (forceH264BaselineProfile && len > 1)
				sps[i][1] = 66;
			pos += 2+len;
		}
		int numPPS = data[pos++] & 0xff;
		byte[][] pps = new byte[numPPS][];
		for(int i=0;i<numPPS;i++)
		{
			int len = ((data[pos] & 0xff) << 8) | (data[pos+1] & 0xff);
			pps[i] = new byte[len];
			System.arraycopy(data, pos+2, pps[i], 0, len);
			pos += 2+len;
		}
		// The lists are replaced only after both loops finish.
		spsList = sps;
		ppsList = pps;
	}

	public byte[] videoPacketToTS(CupertinoPacketHolder holder)
	{
		AMFPacket packet = holder.getPacket();
		byte[] data = packet == null ? null : packet.getData();
		if (data == null || data.length < 5)
			return null;

		// A signed 24 bit composition offset in milliseconds, sign-extended. For example, 0xffffd8
		// gives -40, which is -3600 ticks.
		int cts = ((data[2] & 0xff) << 16) | ((data[3] & 0xff) << 8) | (data[4] & 0xff);
		if ((cts & 0x800000) != 0)
			cts |= 0xff000000;
		long dts = holder.getTimecode90();
		long pts = dts + (cts * 90L);

		ByteArrayOutputStream es = new ByteArrayOutputStream(data.length+64);
		// Every access unit starts with an access unit delimiter, so delimiters in the source are
		// dropped.
		es.write(H264_AUD, 0, H264_AUD.length);
		// On key frames, SPS and PPS go before the first slice unless the frame carries its own.
		boolean paramsWritten = !holder.isKey();
		int pos = 5;
		// Length-prefixed NAL units are rewritten with 4 byte start codes. A truncated or
		// zero-length unit ends the frame.
		while (pos+nalLengthSize <= data.length)
		{
			int nalLen = 0;
			for(int i=0;i<nalLengthSize;i++)
				nalLen = (nalLen << 8) | (data[pos+i] & 0xff);
			pos += nalLengthSize;
			if (nalLen <= 0 || pos+nalLen > data.length)
				break;
			int nalType = data[pos] & 0x1f;
			if (nalType == 9)
			{
				pos += nalLen;
				continue;
			}
			if (!paramsWritten && (nalType == 5 || nalType == 1))
			{
				writeParameterSets(es);
				paramsWritten = true;
			}
			if (nalType == 7 || nalType == 8)
				paramsWritten = true;
			es.write(START_CODE, 0, START_CODE.length);
			es.write(data, pos, nalLen);
			pos += nalLen;
		}
		// Video PES uses stream id 0xe0 and an unbounded length.
		byte[] pes = buildPES(0xe0, pts, dts, es.toByteArray(), 0, es.size());
		return packetize(PID_VIDEO, pes, dts, holder.isKey());
	}

	private void writeParameterSets(ByteArrayOutputStream es)
	{
		if (spsList != null)
		{
			for(byte[] sps : spsList)
			{
				es.write(START_CODE, 0, START_CODE.length);
				es.write(sps, 0, sps.length);
			}
		}
		if (ppsList != null)
		{
			for(byte[] pps : ppsList)
			{
				es.write(START_CODE, 0, START_CODE.length);
				es.write(pps, 0, pps.length);
			}
		}
	}

	public byte[] audioPacketsToTS(List<CupertinoPacketHolder> holders)
	{
		if (holders == null || holders.isEmpty())
			return null;
		// Config packets produce no audio, so the PTS comes from the first real frame. If there
		// are only config packets, the method returns null.
		CupertinoPacketHolder first = firstMediaHolder(holders);
		if (first == null)
			return null;
		byte[] es = audioElementaryStream(holders);
		if (es == null || es.length == 0)
			return null;
		long pts = first.getTimecode90();
		byte[] pes = buildPES(0xc0, pts, -1, es, 0, es.length);
		// The first packet gets a PCR only when audio carries the PCR.
		return packetize(PID_AUDIO, pes, pts, pcrPID == PID_AUDIO);
	}

	public byte[] audioPacketsToAAC(List<CupertinoPacketHolder> holders)
	{
		return audioElementaryStream(holders);
	}

	public byte[] audioPacketsToMP3(List<CupertinoPacketHolder> holders)
	{
		return audioElementaryStream(holders);
	}

	private static CupertinoPacketHolder firstMediaHolder(List<CupertinoPacketHolder> holders)
	{
		for(CupertinoPacketHolder holder : holders)
		{
			if (!holder.isCodecConfig() && !isAudioConfig(holder.getPacket()))
				return holder;
		}
		return null;
	}

	private static boolean isAudioConfig(AMFPacket packet)
	{
		byte[] data = packet == null ? null : packet.getData();
		// In the FLV audio header, the codec is in the high nibble (10 = AAC). A second byte of 0
		// marks the AudioSpecificConfig.
		return data != null && data.length >= 2 && ((data[0] >> 4) & 0x0f) == 10 && data[1] == 0;
	}

	// ADTS framed AAC or plain MP3 frames out of FLV audio bodies
	private byte[] audioElementaryStream(List<CupertinoPacketHolder> holders)
	{
		if (holders == null)
			return null;
		ByteArrayOutputStream es = new ByteArrayOutputStream();
		for(CupertinoPacketHolder holder : holders)
		{
			AMFPacket packet = holder.getPacket();
			byte[] data = packet == null ? null : packet.getData();
			if (data == null || data.length < 1)
				continue;
			int codec = (data[0] >> 4) & 0x0f;
			if (codec == 10)
			{
				if (data.length < 2)
					continue;
				if (data[1] == 0)
				{
					// The config is kept across calls and used for later groups.
					aacConfig = new byte[data.length-2];
					System.arraycopy(data, 2, aacConfig, 0, aacConfig.length);
					continue;
				}
				// Frames arriving before any config fall back to the codec info. They are dropped
				// if neither source gives at least 2 bytes.
				if (aacConfig == null)
					aacConfig = codecConfigOf(holder.getCodecInfo());
				if (aacConfig == null || aacConfig.length < 2)
					continue;
				AACFrame frame = AACUtils.decodeAACCodecConfig(aacConfig, 0);
				if (forceAACProfile > 0)
					frame.setProfileObjectType(forceAACProfile);
				int payloadLen = data.length-2;
				// The ADTS frame length includes the header itself.
				frame.setSize(payloadLen+AACUtils.AAC_HEADER_SIZE);
				// No CRC is present, and each frame holds one raw data block.
				frame.setErrorBitsAbsent(true);
				frame.setRdb(0);
				byte[] adts = new byte[AACUtils.AAC_HEADER_SIZE];
				AACUtils.frameToDTSBuffer(frame, adts, 0);
				es.write(adts, 0, adts.length);
				es.write(data, 2, payloadLen);
			}
			else
				es.write(data, 1, data.length-1);
		}
		return es.toByteArray();
	}

	private static byte[] codecConfigOf(IMediaCodecInfo codecInfo)
	{
		if (codecInfo instanceof com.lanteza.wms.media.model.MediaCodecInfoBase)
			return ((com.lanteza.wms.media.model.MediaCodecInfoBase)codecInfo).getCodecConfig();
		return null;
	}

	public byte[] dataPacketsToTS(ID3Frames id3Frames, long timecode90)
	{
		byte[] id3 = id3Frames.serialize(true, true, 0);
		// private_stream_1 with PTS only.
		byte[] pes = buildPES(0xbd, timecode90, -1, id3, 0, id3.length);
		return packetize(PID_DATA, pes, timecode90, false);
	}

	public byte[] dataPacketsToAAC(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, true, 0);
	}

	public byte[] dataPacketsToMP3(ID3Frames id3Frames)
	{
		return id3Frames.serialize(true, true, 0);
	}

	// ID3v2.4 tag with the PRIV transport stream timestamp frame that starts a packed audio segment
	public byte[] getAudioID3TagHeader(long timecode90)
	{
		byte[] owner = TIMESTAMP_OWNER.getBytes(StandardCharsets.ISO_8859_1);
		// The owner is 44 bytes, so frameSize = 44 + 1 + 8 = 53, tagSize = 63 and the array is 73
		// bytes.
		int frameSize = owner.length+1+8;
		int tagSize = 10+frameSize;
		byte[] tag = new byte[10+tagSize];
		tag[0] = 'I';
		tag[1] = 'D';
		tag[2] = '3';
		tag[3] = 4;
		syncSafe(tag, 6, tagSize);
		tag[10] = 'P';
		tag[11] = 'R';
		tag[12] = 'I';
		tag[13] = 'V';
		syncSafe(tag, 14, frameSize);
		System.arraycopy(owner, 0, tag, 20, owner.length);
		// The 33 bit timestamp is written as 8 bytes big endian, so the first three bytes are
		// always 0.
		long ts = timecode90 & 0x1ffffffffL;
		int pos = 20+owner.length+1;
		for(int i=0;i<8;i++)
			tag[pos+i] = (byte)(ts >> (56-(8*i)));
		return tag;
	}

	/**
	 * Syncsafe integers use 7 bits per byte, so values must stay below 2^28. For example, 200
	 * becomes 00 00 01 48.
	 */
	private static void syncSafe(byte[] buf, int pos, int value)
	{
		buf[pos] = (byte)((value >> 21) & 0x7f);
		buf[pos+1] = (byte)((value >> 14) & 0x7f);
		buf[pos+2] = (byte)((value >> 7) & 0x7f);
		buf[pos+3] = (byte)(value & 0x7f);
	}

	private static byte[] buildPES(int streamId, long pts, long dts, byte[] es, int offset, int len)
	{
		// DTS is written only when it differs from PTS. Audio and data pass -1.
		boolean hasDTS = dts >= 0 && dts != pts;
		int headerDataLen = hasDTS ? 10 : 5;
		byte[] pes = new byte[9+headerDataLen+len];
		pes[2] = 0x01;
		pes[3] = (byte)streamId;
		// The length counts 3 header bytes, the header data and the payload. It is 0 (unbounded)
		// for video or when it exceeds 65535.
		int pesLen = 3+headerDataLen+len;
		if (streamId == 0xe0 || pesLen > 0xffff)
			pesLen = 0;
		pes[4] = (byte)(pesLen >> 8);
		pes[5] = (byte)pesLen;
		// 0x84 sets the '10' marker bits and data_alignment_indicator.
		pes[6] = (byte)0x84;
		pes[7] = (byte)(hasDTS ? 0xc0 : 0x80);
		pes[8] = (byte)headerDataLen;
		// The prefix nibble is 0011 for a PTS followed by a DTS, 0010 for a PTS alone, and 0001
		// for a DTS.
		writeTimestamp(pes, 9, hasDTS ? 0x3 : 0x2, pts);
		if (hasDTS)
			writeTimestamp(pes, 14, 0x1, dts);
		System.arraycopy(es, offset, pes, 9+headerDataLen, len);
		return pes;
	}

	private static void writeTimestamp(byte[] buf, int pos, int marker, long ts)
	{
		ts &= 0x1ffffffffL;
		// 33 bits are split 3/15/15, each part followed by a marker bit.
		buf[pos] = (byte)((marker << 4) | (((ts >> 30) & 0x07) << 1) | 1);
		buf[pos+1] = (byte)(ts >> 22);
		buf[pos+2] = (byte)((((ts >> 15) & 0x7f) << 1) | 1);
		buf[pos+3] = (byte)(ts >> 7);
		buf[pos+4] = (byte)(((ts & 0x7f) << 1) | 1);
	}

	// splits a PES into 188 byte packets; the first packet carries the PCR on the PCR PID, the last is padded by adaptation field stuffing
	private byte[] packetize(int pid, byte[] pes, long timecode90, boolean randomAccess)
	{
		boolean writePCR = (pid == pcrPID);
		int count = 0;
		int remaining = pes.length;
		boolean firstPacket = true;
		// The first pass counts packets, and an empty PES still gets one. A PCR costs 8 bytes of
		// the first packet. For example, 400 bytes with a PCR gives 176 + 184 + 40, which is 3
		// packets.
		while (remaining > 0 || firstPacket)
		{
			int room = TS_PACKETSIZE-4-(firstPacket && writePCR ? 8 : 0);
			remaining -= Math.min(room, remaining);
			count++;
			firstPacket = false;
		}

		byte[] out = new byte[count*TS_PACKETSIZE];
		int pesPos = 0;
		for(int i=0;i<count;i++)
		{
			int pos = i*TS_PACKETSIZE;
			boolean first = (i == 0);
			boolean pcr = first && writePCR;
			int left = pes.length-pesPos;
			int adaptLen = -1;
			int room = TS_PACKETSIZE-4;
			if (pcr)
			{
				adaptLen = 7;
				room -= 8;
			}
			int payload = Math.min(room, left);
			// A short last packet is padded by adding or growing the adaptation field. With 1 byte
			// to fill, adaptLen is 0: only the length byte, no flags.
			if (payload < room)
			{
				int stuff = room-payload;
				if (adaptLen < 0)
					adaptLen = stuff-1;
				else
					adaptLen += stuff;
			}

			out[pos] = 0x47;
			out[pos+1] = (byte)((first ? 0x40 : 0x00) | (pid >> 8));
			out[pos+2] = (byte)(pid & 0xff);
			// 0x30 means adaptation field plus payload; 0x10 means payload only.
			out[pos+3] = (byte)((adaptLen >= 0 ? 0x30 : 0x10) | nextCounter(pid));
			int p = pos+4;
			if (adaptLen >= 0)
			{
				out[p] = (byte)adaptLen;
				int afEnd = p+1+adaptLen;
				if (adaptLen > 0)
				{
					int flags = 0;
					if (first && randomAccess)
						flags |= 0x40;
					if (pcr)
						flags |= 0x10;
					out[p+1] = (byte)flags;
					int q = p+2;
					if (pcr)
					{
						// The PCR base is the given 90 kHz time in 33 bits. The 6 reserved bits
						// are set and the 27 MHz extension is 0.
						long base = timecode90 & 0x1ffffffffL;
						out[q] = (byte)(base >> 25);
						out[q+1] = (byte)(base >> 17);
						out[q+2] = (byte)(base >> 9);
						out[q+3] = (byte)(base >> 1);
						out[q+4] = (byte)(((base & 0x01) << 7) | 0x7e);
						out[q+5] = 0x00;
						q += 6;
					}
					while (q < afEnd)
						out[q++] = (byte)0xff;
				}
				p = afEnd;
			}
			System.arraycopy(pes, pesPos, out, p, payload);
			pesPos += payload;
		}
		return out;
	}

	public void setForceH264BaselineProfile(boolean forceH264BaselineProfile)
	{
		this.forceH264BaselineProfile = forceH264BaselineProfile;
	}

	public void setForceAACProfile(int forceAACProfile)
	{
		this.forceAACProfile = forceAACProfile;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}
}
