/*
 * Turns a pushed ShoutCast-style byte stream into header, metadata and audio-frame callbacks. The
 * stream begins with a header block that ends in a four-byte line-break run; after that come audio
 * bytes and, when the headers give a data length, a length-prefixed metadata block after each run
 * of that many audio bytes. The parsed headers choose MP3 or AAC handling and may lead to a
 * redirect or an onHeaderData call. Audio collects in a growable buffer, is synced once, and is
 * cut into frames for the frame receiver. All state changes run under one lock object.
 */
package com.lanteza.wms.mediacaster.shoutcast;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.aac.AACFrame;
import com.lanteza.wms.media.aac.AACUtils;
import com.lanteza.wms.media.mp3.MP3Utils;

import java.util.HashMap;
import java.util.Map;

import javazoom.jl.decoder.buffered.MP3BufferedDecoder;
import javazoom.jl.decoder.buffered.MP3HeaderData;

public class ShoutCastDecoder {

	/**
	 * Upper bound on an accepted MP3 frame size; a decoded header whose size is zero or above this
	 * counts as lost sync.
	 */
	public static final int LARGEST_FRAMESIZE = 2889;
	/**
	 * Bytes that must be buffered before the first sync search runs, both at start and after sync
	 * is lost.
	 */
	public static final int SYNCBLOCKSIZE = 10240;
	public static final int SOUNDFORMAT_MP3 = 0x01;
	public static final int SOUNDFORMAT_AAC = 0x02;
	
	/**
	 * Set when a header or metadata block is complete; during audio it stays true until dataLength
	 * bytes have been fed through, and with no data length it stays true for good.
	 */
	private boolean blockReady = false;
	/**
	 * Bytes scanned without finding the header terminator; they are put in front of the next
	 * call's bytes so a terminator split across calls is still found.
	 */
	private byte[] pendingHeader = null;
	private byte[] headerBlock = null;
	/**
	 * Bytes from readPosition up to bufferedBytes are buffered but not yet consumed; the array can
	 * be longer than bufferedBytes.
	 */
	private byte[] audioBuffer = null;
	private long bufferedBytes = 0L;
	private long readPosition = 0L;
	private MP3HeaderData mp3Header = new MP3HeaderData();
	private IShoutCastFrameReceiver frameReceiver = null;
	private ShoutCastReceiver receiver = null;
	/**
	 * Four-byte sliding window that holds the candidate MP3 frame header.
	 */
	private byte[] syncBytes = new byte[4];
	private Object lock = new Object();
	/**
	 * True until a first sync point is found; sync loss sets it again, so decoding waits for
	 * SYNCBLOCKSIZE bytes and searches afresh.
	 */
	private boolean firstChunkPending = true;
	/**
	 * Reused by every parseHeaders call, which returns this same map, so header lookups and this
	 * field always see the same entries.
	 */
	private Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Audio bytes between metadata blocks (0 means none are expected), and how many of them the
	 * current run has used so far.
	 */
	private int dataLength = 0;
	private int dataOffset = 0;
	private boolean readingHeaders = true;
	private int codecType = SOUNDFORMAT_MP3;
	/**
	 * The AAC codec config goes out once, before the first AAC frame; reset() makes it go out
	 * again.
	 */
	private boolean codecConfigPending = true;
	private long lastWarningTime = -1;

	/**
	 * Rate limiter shared by all warnings: true on the first call, then only once more than 5000
	 * ms have passed since the last true. For example ts 1000 gives true, 4000 false, 6001 true,
	 * since 6001 - 1000 = 5001.
	 */
	public boolean sendWarningReport(long ts)
	{
		boolean doWarning = false;
		if (lastWarningTime == -1)
		{
			doWarning = true;
			lastWarningTime = ts;
		}
		else if (ts - lastWarningTime > 5000)
		{
			doWarning = true;
			lastWarningTime = ts;
		}
		return doWarning;
	}
	
	/**
	 * Runs on the handler thread pool, outside the decoder lock; any exception from the reset is
	 * swallowed so it does not reach the pool thread.
	 */
	class ForceReset implements Runnable{
		public void run() {
			try {
				if (receiver != null)
					receiver.forceReset();
			} catch (Exception e) {
			}
		}
	}
	
	public ShoutCastDecoder(ShoutCastReceiver receiver, IShoutCastFrameReceiver frameReceiver) {
		this.frameReceiver = frameReceiver;
		this.receiver = receiver;
	}

	/**
	 * Drops buffered audio and goes back to MP3 with the codec config pending; readingHeaders,
	 * dataLength, the metadata fields, firstChunkPending and errorCount keep their values.
	 */
	public void reset() {
		synchronized (lock) {
			blockReady = false;
			headerBlock = null;
			pendingHeader = null;
			audioBuffer = null;
			bufferedBytes = 0L;
			readPosition = 0L;
			codecType = SOUNDFORMAT_MP3;
			codecConfigPending = true;
			mp3Header = new MP3HeaderData();
		}
	}

	/**
	 * Loops over the buffer with pos as the count of bytes used: it finishes the header or
	 * metadata block first, then feeds audio up to the next metadata boundary, and repeats until
	 * pos reaches length. Any decode that returns false marks the packet bad.
	 */
	public void addData(byte[] buffer, int start, int length) {
		boolean badPacket = false;
		synchronized (lock) {
			try {
				int pos = 0;
				while (true) {
					if (!blockReady) {
						if (readingHeaders) {
							// Returns how many bytes of this buffer it took, terminator included;
							// with no terminator it keeps them all in pendingHeader.
							pos += findHeaderEnd(buffer, start+pos, length - pos);
							if (blockReady) {
								handleHeaders(headerBlock);
								readingHeaders = false;
								// This also zeroes dataOffset, so the metadata interval counts
								// from the first audio byte after the headers.
								resetHeaderBlock();
							}
						}
						else {
							pos += readMetadataBlock(buffer, start + pos, length - pos);
							if (blockReady) {
								parseMetadata(headerBlock);
								resetMetadataBlock();
							}
						}
					}
					if (pos < length) {
						if (dataLength > 0) {
							int dataRemaining = length - pos;
							// Clamps to the metadata boundary. For example, with dataLength 8192,
							// dataOffset 8000 and 500 bytes left, only 192 are decoded; then
							// blockReady clears and the next pass reads a metadata length byte.
							if (dataRemaining >= (dataLength - dataOffset))
								dataRemaining = (dataLength - dataOffset);
							if (dataRemaining > 0) {
								switch (codecType) {
								case SOUNDFORMAT_MP3:
									if (!decodeMp3(buffer, start + pos, dataRemaining))
										badPacket = true;
									break;
								case SOUNDFORMAT_AAC:
									if(!decodeAac(buffer, start + pos, dataRemaining))
										badPacket = true;
									break;
								}
								pos += dataRemaining;
								dataOffset += dataRemaining;
							}
							if (dataOffset == dataLength) {
								blockReady = false;
								dataOffset = 0;
							}
						}
						else {
							// With no data length every remaining byte is audio, and blockReady
							// stays true, so no metadata is ever read.
							switch (codecType) {
							case SOUNDFORMAT_MP3:
								if (!decodeMp3(buffer, start + pos, length - pos))
									badPacket = true;
								break;
							case SOUNDFORMAT_AAC:
								if (!decodeAac(buffer, start + pos, length - pos))
									badPacket = true;
								break;
							}
							pos += length - pos;
						}
					}
					if (pos == length)
						break;
				}
			}
			catch (Exception e) {
				// An exception drops the rest of this buffer; state changed so far is kept.
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(642 / 115, "") + e.toString());
				e.printStackTrace();
			}
		}
		// Handled after the lock is released; the reset is handed to the thread pool rather than
		// run inline.
		if (badPacket) {
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(-45 - -11, "")+receiver.getStream().getName()+FileChunk.getChars(794 / 174, ""));
			receiver.getAppInstance().getVHost().getHandlerThreadPool().execute(new ForceReset());
		}
	}
	
	private final void resetMetadataBlock() {
		metadataLength = -1;
		metadataBlock = null;
		metadataFilled = 0;
	}

	/**
	 * The first byte gives the block length in 16-byte units, so 2 means 32 bytes and 0 means an
	 * empty block that is ready at once. The block may span several calls, with metadataFilled
	 * tracking progress, and the length byte is counted in the bytes taken.
	 */
	private final int readMetadataBlock(byte[] buffer, int start, int length) {
		int consumed = 0;
		if (metadataLength == -1) {
			metadataLength = 0xFF & buffer[start];
			metadataLength <<= 4;
			metadataBlock = new byte[metadataLength];
			metadataFilled = 0;
			consumed++;
			start++;
			length--;
		}

		int fill = length;
		if (fill > (metadataLength-metadataFilled))
			fill = metadataLength-metadataFilled;
		
		if (fill > 0) {
			System.arraycopy(buffer, start, metadataBlock, metadataFilled, fill);
			metadataFilled += fill;
			consumed += fill;
		}
		
		if (metadataFilled == metadataLength)
			blockReady = true;
		
		return consumed;
	}
	
	/**
	 * Decodes the block with the receiver's character encoding, splits it into entries, and
	 * forwards a non-empty key/value map to onMetaData. An empty block, from a zero length byte,
	 * returns early.
	 */
	private final void parseMetadata(byte[] headers) {
		if (metadataBlock == null || metadataBlock.length <= 0)
			return;
		
		try {
			Map<String, String> items = new HashMap<String, String>();
			String metadataString = new String(metadataBlock, receiver.getCharacterEncoding());
			String[] entries = metadataString.split(FileChunk.getChars(229 / 64, ""));
			for (int i = 0; i < entries.length; i++) {
				String entry = entries[i].trim();
				if (entry.length() <= 0)
					continue;
				int pos = entry.indexOf("");
				if (pos <= 0)
					continue;
				String key = entry.substring(0,pos);
				String value = entry.substring(pos+1);
				// A value wrapped in single quotes has them removed, so 'Song' becomes Song.
				if (value.length() >= 2 && value.charAt(0) == '\'' && value.charAt(value.length() - 1) == '\'')
					value = value.substring(1,value.length()-1);
				items.put(key, value);
			}
			
			if (items.size() > 0) {
				if (frameReceiver != null)
					frameReceiver.onMetaData(items);
			}
			
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", -56 - 30) + e.toString());
		}
	}
	
	private final void resetHeaderBlock() {
		headerBlock = null;
		dataOffset = 0;
	}

	/**
	 * Returns the count of bytes used from this call's buffer, not from the combined block. For
	 * example, with 3 pending bytes and 10 new ones, a terminator at combined position 5 gives a
	 * 5-byte headerBlock and returns 5 + 4 - 3 = 6.
	 */
	private final int findHeaderEnd(byte[] buffer, int start, int length) {
		int pos;
		byte[] checkBlock=null;
		int offS=0;
		
		if (pendingHeader != null)
		{
			offS = pendingHeader.length;
			checkBlock = new byte[pendingHeader.length+length];
			System.arraycopy(pendingHeader, 0, checkBlock, 0, pendingHeader.length);
			System.arraycopy(buffer, start, checkBlock, pendingHeader.length, length);
			pendingHeader = null;
		}
		else
		{
			checkBlock = new byte[length];
			System.arraycopy(buffer, start, checkBlock, 0, length);
		}
			
		// Look for end of header sequence: 0D0A0D0A, 0A0A0A0A or 0D0D0D0D
		for (pos=0; pos <= checkBlock.length-4; pos++) {
			if ((checkBlock[pos+0] == 13 && 
					checkBlock[pos+1] == 10 && 
					checkBlock[pos+2] == 13 && 
					checkBlock[pos+3] == 10) || 
				(checkBlock[pos+0] == 10 && 
					checkBlock[pos+1] == 10 && 
					checkBlock[pos+2] == 10 && 
					checkBlock[pos+3] == 10) ||
				(checkBlock[pos+0] == 13 && 
					checkBlock[pos+1] == 13 && 
					checkBlock[pos+2] == 13 && 
					checkBlock[pos+3] == 13)) {
				blockReady = true;
				break;
			}
		}			
		if (!blockReady)
		{
			// With no match and at least four bytes in total, pos ends at checkBlock.length - 4,
			// so the return works out to the whole new length.
			pendingHeader = checkBlock;
			pos--;
		}
		else
		{
			pendingHeader = null;
			headerBlock = new byte[pos];
			System.arraycopy(checkBlock, 0, headerBlock, 0, pos);
		}
		pos += 4;
		
		return pos - offS;
	}

	/**
	 * Picks the codec from a header entry by case-insensitive prefix (AAC on a match, else MP3)
	 * and reads the metadata interval from another entry. Then, when the protocol and status
	 * entries are present and the protocol matches, one status redirects via receiver.doRedirect,
	 * another passes the headers to onHeaderData, and any other only logs a warning.
	 */
	private final void handleHeaders(byte[] headers) {
		Map<String, String> parsedHeaders = parseHeaders(headers);
		String protocol = parsedHeaders.get(FileChunk.getChars(958 / 240, ""));
		String errorCode = parsedHeaders.get(FileChunk.getChars(5*59, ""));
		// Read from the field rather than parsedHeaders; both are the same map once parseHeaders
		// returns.
		String streamCodec = this.headers.get(FileChunk.getChars(39 * 47, ""));
		
		codecType = SOUNDFORMAT_MP3;
		if (streamCodec != null) {
			if (streamCodec.toLowerCase().startsWith(Base64.insert("", -20 + 67)))
				codecType = SOUNDFORMAT_AAC;
		}			
		
		dataLength = 0;
		String dataLengthString = parsedHeaders.get(Base64.insert("", 101 - 21));
		if (dataLengthString != null) {
			// A missing or unparsable value leaves dataLength at 0, which turns off metadata
			// handling.
			try { dataLength = Integer.parseInt(dataLengthString); } catch (Exception e) {}
		}
		
		if (protocol != null && errorCode != null) {
			if (protocol.toLowerCase().startsWith(Base64.insert("", 13 + 35))) {
				if (errorCode.equals(Base64.insert("", 37 * 49))) {
					String redirectStream = parsedHeaders.get(Base64.insert("", 24 + 63));
					if (redirectStream != null) {
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(FileChunk.getChars(31 * 63, "")+receiver.getStream().getName()+Base64.insert("", 31 - 11)+redirectStream);
						receiver.doRedirect(redirectStream);
					}				
				}
				else if (errorCode.equals(Base64.insert("", 958 / 196))) {
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", -39 - 17)+receiver.getStream().getName()+FileChunk.getChars(1110 / 220, ""));
					if (frameReceiver != null)
						frameReceiver.onHeaderData(parsedHeaders);
				}
				else {
					WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(20 + 28, "")+receiver.getStream().getName()+FileChunk.getChars(49 * 29, "")+errorCode);
				}
			}
			else {
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).info(Base64.insert("", 33 * 59)+receiver.getStream().getName()+Base64.insert("", 11 * 55)+parsedHeaders.get(FileChunk.getChars(-20+93, "")));
				if (errorCode.startsWith("")) {
					if (frameReceiver != null)
						frameReceiver.onHeaderData(parsedHeaders);
				}
			}
		}
	}

	/**
	 * Clears the shared map, makes every line ending a newline, and splits into lines. The first
	 * non-empty line is kept whole and also split on spaces into three parts; other lines become
	 * key/value pairs with lowercased keys, so lookups ignore case. A line that does not give
	 * exactly two parts is dropped.
	 */
	private final Map<String, String> parseHeaders(byte[] headers) {
		this.headers.clear();
		String[] lines = null;
		try {
			lines = new String(headers, receiver.getCharacterEncoding())
			.replace(Base64.insert("", 649 / 146), "\n")
			.replace("\r", "\n").
			split("\n");
		}
		catch (Exception e) {
			WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 4 - -12)+e.toString());
		}
		if (lines != null) {
			for (int i = 0; i < lines.length; i++) {
				if (lines[i].length() == 0)
					continue;
				// A status line with fewer than three parts throws out of bounds; the error is
				// logged, and entries already put stay.
				if (i == 0) {
					try {
						String[] parts = lines[i].split(" ");
						this.headers.put(Base64.insert("", 31 * 21), lines[i]);
						this.headers.put(FileChunk.getChars(1030 / 168, ""), parts[0]);
						this.headers.put(FileChunk.getChars(5 + 83, ""), parts[1]);
						this.headers.put(FileChunk.getChars(110 - 86, ""), parts[2]);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(134 / 41, "")+e.toString());
					}
				}
				else {
					try {
						String[] keyValuePair = lines[i].split(FileChunk.getChars(63 * 37, ""));
						if (keyValuePair.length != 2)
							keyValuePair = lines[i].split("");
						if (keyValuePair.length == 2)
							this.headers.put(keyValuePair[0].toLowerCase(), keyValuePair[1]);
					}
					catch (Exception e) {
						WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 3 - 15)+e.toString());
					}
				}
			}
		}
		return this.headers;
	}
	
	/**
	 * The caller must make sure length bytes are left past readPosition; each read moves
	 * readPosition forward.
	 */
	private final void readAudio(byte[] output, int offset, int length) {
		System.arraycopy(audioBuffer, (int)readPosition, output, offset, length);
		readPosition += length;
	}

	private final long getReadPosition() {
		return readPosition;
	}
	
	private final void setReadPosition(long pos) {
		this.readPosition = pos;
	}
	
	private final long getRemaining() {
		return bufferedBytes - readPosition;
	}
	
	/**
	 * Sets channels from the MPEG mode (3 is single-channel, the rest stereo) and builds a
	 * one-byte audio config: 0x22 plus channels - 1, with the rate bucket in bits 2-3. For example
	 * stereo at 44100 Hz gives 0x23 | 0x0C = 0x2F, and mono at 8000 Hz stays 0x22. The header goes
	 * big-endian into headerData, and the payload is copied from just past the four header bytes.
	 */
	private final void emitMp3Frame(MP3HeaderData header, int framehdr, int packetSize) {
		int channels = 0;
		int rate = MP3BufferedDecoder.frequency(header);
		int frameSize = MP3BufferedDecoder.samples_per_frame(header);
		switch(header.h_mode) {
		case 0:
			channels = 2;
			break;
		case 1:
			channels = 2;
			break;
		case 2:
			channels = 2;
			break;
		case 3:
			channels = 1;
			break;
		}
		
		byte[] headerData = new byte[4];
		byte[] audioConfig = new byte[1];
		
		audioConfig[0] = 0x22;
		audioConfig[0] += (channels - 1);
		if (rate > 22050)
			audioConfig[0] |= (3 << 2);
		else if (rate > 11025)
			audioConfig[0] |= (2 << 2);
		else if (rate > 8000)
			audioConfig[0] |= 1 << 2;
		
		headerData[3] = (byte)(0xFF & framehdr);
		headerData[2] = (byte)(0xFF & (framehdr >> 8));
		headerData[1] = (byte)(0xFF & (framehdr >> 16));
		headerData[0] = (byte)(0xFF & (framehdr >> 24));
		
		byte[] frameData = new byte[packetSize];
		readAudio(frameData, 0, packetSize);
		
		if (frameReceiver != null)
			frameReceiver.onFrameMP3(rate, frameSize, channels, headerData, audioConfig, frameData);
	}
	
	/**
	 * Appends the bytes, syncs once, then passes each complete frame to the receiver as the shared
	 * buffer plus an offset rather than a copy; the buffer is compacted before returning, so a
	 * receiver must use the bytes within the callback.
	 */
	private final boolean decodeAac(byte[] buffer, int offset, int length) {

		boolean returnValue = true;
		try {

			if (audioBuffer == null)
				audioBuffer = new byte[length];
	
			if (audioBuffer.length < (bufferedBytes + length)) {
				byte[] tmpBuffer = new byte[(int) (bufferedBytes + length)];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int) bufferedBytes);
				audioBuffer = tmpBuffer;
			}
			System.arraycopy(buffer, offset, audioBuffer, (int) bufferedBytes, length);
	
			bufferedBytes += length;
	
			if (firstChunkPending) {
				if (bufferedBytes < SYNCBLOCKSIZE)
					return true;
				
				setReadPosition(AACUtils.decodeFirstChunkAACP(audioBuffer, 0, bufferedBytes));
				firstChunkPending = false;
			}
	
			int sentCount = 0;
			while(true) {
				long remaining = getRemaining();
				// Seven bytes is the minimum ADTS header, so anything less waits for more data.
				if (remaining < 7)
					break;
				
				AACFrame adtsFrame = AACUtils.decodeFrame(audioBuffer, getReadPosition());
				if (adtsFrame == null) {
					// try again later
					firstChunkPending = true;
					errorCount++;
					if (errorCount > ERROR_THRESHOLD) {
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(Base64.insert("", 114 - 41)+receiver.getStream().getName()+Base64.insert("", -9 - -61));
						returnValue = false;
					}
					else {
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(21 * 33, "")+receiver.getStream().getName()+FileChunk.getChars(1129 / 185, ""));
					}
					break;
				}
				long adtsSize = adtsFrame.getSize();
				// The frame is not complete yet; it stays unread and is tried again once more
				// bytes arrive.
				if (remaining < adtsSize) {
					break;
				}
	
				if (codecConfigPending)
				{
					if (frameReceiver != null) {
						frameReceiver.onCodecConfigAAC(adtsFrame, audioBuffer, getReadPosition());
					}
					codecConfigPending = false;
				}
	
				if (frameReceiver != null) {
					frameReceiver.onFrameAAC(adtsFrame, audioBuffer, getReadPosition());
				}
				
				setReadPosition(getReadPosition() + (int) adtsSize);
				
				sentCount++;
			}
			if (sentCount > 0) {
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
			// Moves unread bytes to the front and keeps the array's capacity. For example, 12000
			// buffered with 11500 read leaves 500 bytes at index 0.
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e) {
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(FileChunk.getChars(105+81, "") + offset + Base64.insert("", 19 * 37) + length + Base64.insert("", 19 * 5) + e.toString());
			e.printStackTrace();
		}
		return returnValue;
	}
	
    private final boolean decodeMp3(byte[] buffer, int offset, int length) {
		boolean returnValue = true;
		try {

			if (audioBuffer == null)
				audioBuffer = new byte[length];

			// Growth is to exactly bufferedBytes + length; a buffer already large enough from
			// earlier calls is reused.
			if (audioBuffer.length < (bufferedBytes + length)) {
				byte[] tmpBuffer = new byte[(int) (bufferedBytes + length)];
				System.arraycopy(audioBuffer, 0, tmpBuffer, 0, (int) bufferedBytes);
				audioBuffer = tmpBuffer;
			}
			System.arraycopy(buffer, offset, audioBuffer, (int) bufferedBytes, length);

			bufferedBytes += length;

			if (firstChunkPending) {
				if (bufferedBytes < (SYNCBLOCKSIZE))
					return true;

				// A bitrate from the headers, or -1 when absent or unparsable, is passed as a hint
				// to the first sync search; a negative result starts reading at offset 0.
				int bitrate = -1;
				String sbr = headers.get(Base64.insert("", -13 - -6));
				if (sbr != null) {
					try {bitrate = Integer.parseInt(sbr);}catch(Exception e) {bitrate = -1; WMSLoggerFactory.getLogger(ShoutCastDecoder.class).debug(FileChunk.getChars(3 - -24, "")+sbr);}
				}
				// find an mp3 header in the initial block
				int p = MP3Utils.decodeFirstChunkMP3(audioBuffer, 0, bufferedBytes, bitrate);
				if (p < 0)
					p = 0;
				setReadPosition(p);
				firstChunkPending = false;
			}

			int framesSent = 0;
			long remaining = getRemaining();
			if (remaining >= 4) {
				// get four bytes
				readAudio(syncBytes, 0, 4);
				
				// decode the headers found in those four bytes
				long packetRemaining = remaining - 4;
				while (true) {
					int hdr = MP3BufferedDecoder.syncHeader((byte) 0, syncBytes, mp3Header);
					if (hdr != 0) {
						MP3BufferedDecoder.decodeHeader(hdr, 0, mp3Header);
						int packetSize = MP3BufferedDecoder.calculateFrameSize(mp3Header);
						int signal = MP3BufferedDecoder.samples_per_frame(mp3Header);
						int channels = mp3Header.bitrate_instant();

						if (packetSize > 0 && packetSize <= LARGEST_FRAMESIZE && channels > 0 && signal > 0) {
							// if enough data remains to get a full packet, then copy the packet
							if ((packetSize + 4) <= packetRemaining) {
								emitMp3Frame(mp3Header,hdr,packetSize);
								framesSent++;
                                readAudio(syncBytes,1,3);
								packetRemaining -= packetSize + 3;
							}
							else {
								// not enough data to get a full packet, don't read the 4 bytes, get them next time
								setReadPosition(getReadPosition() - 4);
								break;
							}
						}
						else {
							// try again later
							firstChunkPending = true;
							errorCount++;
							// errorCount only ever goes up, so the sixth sync loss and every one
							// after it return false, which makes addData schedule a forced reset.
							if (errorCount > ERROR_THRESHOLD) {
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(31 -1, "")+receiver.getStream().getName()+Base64.insert("", 61+6));
								// trigger reconnection that should result in a working stream
								returnValue = false;
							}
							else {
								if (sendWarningReport(System.currentTimeMillis()))
									WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(25+42, "")+receiver.getStream().getName()+Base64.insert("", 49*63));
							}
							break;
						}
					}
					else {
						// No sync here; the loop slides the window by one byte and tries again
						// until packetRemaining reaches 0.
						if (sendWarningReport(System.currentTimeMillis()))
							WMSLoggerFactory.getLogger(ShoutCastDecoder.class).warn(FileChunk.getChars(120-66, "")+receiver.getStream().getName()+FileChunk.getChars(15-(-51), ""));
					}

					// done processing remaining packet data
					if (packetRemaining == 0)
						break;

					syncBytes[0] = syncBytes[1];
					syncBytes[1] = syncBytes[2];
					syncBytes[2] = syncBytes[3];
					readAudio(syncBytes, 3, 1);
					packetRemaining -= 1;
				}
			}
			if (framesSent > 0) {
				if (frameReceiver != null)
					frameReceiver.onTrim();
			}
			System.arraycopy(audioBuffer, (int) readPosition, audioBuffer, 0, (int) (bufferedBytes - readPosition));
			bufferedBytes -= readPosition;
			readPosition = 0;
		}
		catch (Exception e) {
			// Exceptions are logged through the rate limiter; the return value stays as set, and
			// the buffer may be left part-way through processing.
			if (sendWarningReport(System.currentTimeMillis()))
				WMSLoggerFactory.getLogger(ShoutCastDecoder.class).error(Base64.insert("", 1190 / 240) + offset + FileChunk.getChars(226 / 57, "") + length + FileChunk.getChars(119 - 113, "") + e.toString());
			e.printStackTrace();
		}
		return returnValue;
	}

	private static final int ERROR_THRESHOLD = 5;
	private int errorCount = 0;

	/**
	 * -1 means the length byte of the next metadata block has not been read yet.
	 */
	private int metadataLength = -1;
	private byte[] metadataBlock = null;
	private int metadataFilled = 0;

}
