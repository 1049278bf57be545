/*
 * Delivers a buffered live stream to one playing client: each call copies the packets that arrived
 * since the previous call into the client's output stream, with their timecodes rebased. A play
 * call goes to playKeyFrame when playLen is 0, which sends a single key frame and then ends
 * playback. Otherwise it goes to playAll, which runs playAllInternal on the current stream and,
 * once a pending switch reaches its cut point, renames the player stream and carries on with the
 * new stream in the same call. Progress is kept in lastSeq, the sequence number of the last packet
 * handled, alongside one-shot flags for play start, codec headers and the first key frame. reset,
 * resetNoLookup and close rewind this state under the shared lock. A write-progress tracker
 * attached to each batch lets later calls measure how far the client lags, so they can thin out
 * video and audio to catch up.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.ClientResponseTracker;
import com.lanteza.wms.client.ClientWriteListener;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamMetaDataProvider;
import com.lanteza.wms.stream.IMediaStreamPlay;
import com.lanteza.wms.stream.MediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.mediacaster.MediaStreamMediaCasterUtils;
import com.lanteza.wms.util.StreamUtils;
import com.lanteza.wms.vhost.StreamItem;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class LivePlayer implements ILivePlayer
{
	/**
	 * Per-player state for the optional timecode trace. It holds a wall-clock and timecode
	 * baseline for audio and for video, plus the time of the previous playAllInternal call; -1
	 * means not yet set.
	 */
	private class PacketTimecodeDebug
	{
		long videoStartMillis = -1;
		long videoStartTC = -1;
		long videoLastTC = -1;
		int videoCount = 0;

		long audioStartMillis = -1;
		long audioStartTC = -1;
		long audioLastTC = -1;
		int audioCount = 0;

		long lastCallMillis = -1;
	}
	
	/**
	 * Describes one batch written by playAllInternal: the first and last absolute timecodes in it
	 * and its byte count. It is attached to the client's pending write tracker so later calls can
	 * see how much of the batch has reached the client.
	 */
	protected class LiveTracker
	{
		public long totalLen = 0;
		public long firstTC = -1;
		public long lastTC = -1;
		public long trackerSeq = 0;
		
		public LiveTracker()
		{
			// Numbers trackers in creation order from the enclosing player's counter, so
			// trackerSeq can be compared with trackerStartSeq.
			trackerSeq = ++trackerSeqSource;
		}
	}

	/**
	 * Counter behind LiveTracker.trackerSeq; it is only incremented, and reset leaves it
	 * unchanged.
	 */
	protected long trackerSeqSource = 0;

	/**
	 * The player's own stream object; its parent supplies the client, the stream map, the
	 * properties and all the messages sent.
	 */
	protected IMediaStreamPlay stream = null;
	/**
	 * Scratch buffer passed to every packet write; checkWorkBuffer grows it to the client's send
	 * chunk size.
	 */
	protected byte[] workBuffer = null;
	protected boolean isDebugLog = false;
	
	/**
	 * Sequence number of the last packet handled (sent or filtered out). -1 means none, so the
	 * next call starts from the oldest buffered packet.
	 */
	protected long lastSeq = -1;
	protected long lastAudioTC = -1;
	protected long lastVideoTC = -1;
	protected long lastDataTC = -1;
	protected long lastTC = -1;

	/**
	 * Absolute timecode of the first packet sent; later pts values are measured from it. It is
	 * forced to 0 when sendOriginalTimecodes is set, so pts then equals the source timecode.
	 */
	protected long firstPacketTC = -1;
	protected boolean isEnhancedSeekCapable = false;
	protected boolean isBurstCapable = false;
	/**
	 * Stays true until the first key frame and its headers have been sent. While it is true,
	 * buffer-fill waiting and instant-on positioning apply.
	 */
	protected boolean sendFirstKeyFrame = true;
	protected boolean checkStreamProperties = true;
	protected boolean sendFirstVideoFrame = true;
	protected boolean sendFirstAudioFrame = true;
	protected boolean sentPlayStart = false;
	/**
	 * Set once a play start has gone out, so a later play start is preceded by a matching play
	 * stop.
	 */
	protected boolean sendPlayStop = false;
	protected boolean sendPlaySwitch = false;
	protected long lastSendTime = -1;
	/**
	 * While true, video packets are skipped until a key frame arrives. It is set at start, after a
	 * gap in sequence numbers, when video is turned back on, and after key-frame-only filtering.
	 */
	protected boolean waitForKeyFrame = true;
	/**
	 * The most recent lag estimate in milliseconds, returned by getLastTimecodeOffset.
	 */
	protected long lastTCOffset = 0;
	/**
	 * The video filter from the previous throttling check. 7 passes all frame types, and it is
	 * used to log only when the filter changes.
	 */
	protected int lastTCFilter = 7;
	
	/**
	 * Tracker of the most recent batch written, whose lastTC is the newest timecode handed to the
	 * client.
	 */
	protected LiveTracker lastSentLiveTracker = null;
	
	/**
	 * How much buffered media, in milliseconds, instant-on skipped back over at start. It is
	 * subtracted from the lag so that starting behind live does not itself trigger throttling.
	 */
	protected long trackerBufferTime = 0;
	/**
	 * Sequence of the tracker created at the first key frame. Trackers older than this are ignored
	 * in lag measurement.
	 */
	protected long trackerStartSeq = -1;

	protected boolean sendStreamNotFound = true;
	/**
	 * When true, the first send waits until the buffer spans the live latency window. This is read
	 * from the properties.
	 */
	protected boolean waitForBufferFill = true;
	
	/**
	 * When true, buffer-fill waiting does not time out, and it also waits for a key frame when
	 * none is known yet.
	 */
	protected boolean waitForBufferKeyFrame = false;
	/**
	 * Wall-clock time when buffer-fill waiting began; -1 until the first call that waits.
	 */
	protected long waitForBufferFillStarTime = -1;
	/**
	 * Upper bound in milliseconds on the buffer-fill wait; the smaller of this and the stream's
	 * buffer time is used.
	 */
	protected int maximumLiveLatency = 8000;
	
	protected boolean disableLowBandwidthThrottling = false;
	protected boolean instantOn = false;
	protected int instantOnBufferTime = 0;
	/**
	 * Lag thresholds in milliseconds. Beyond each one, disposable frames, then inter frames, then
	 * key frames are dropped; audio has its own threshold, which defaults to the key-frame value.
	 */
	protected int behindDropDFrames = 500;
	protected int behindDropPFrames = 1500;
	protected int behindDropKFrames = 3000;
	protected int behindDropAudio = 3000;
	/**
	 * The receive settings applied on the previous send; a change triggers a key-frame wait for
	 * video or a seek notice for audio.
	 */
	protected boolean lastReceiveAudio = true;
	protected boolean lastReceiveVideo = true;
	protected int lastReceiveVideoFPS = -1;

	/**
	 * Play range from setName. playLen 0 selects single key-frame playback, and a positive playLen
	 * stops playback once pts reaches it.
	 */
	protected double playStart = 0;
	protected double playLen = -1;
	protected int playTransition = 0;

	/**
	 * Set when playback has ended, either after a single key frame or after playLen was reached.
	 * While it is set, every play call returns 0 until a reset.
	 */
	protected boolean playlistEnd = false;
	/**
	 * Set when a call finds the buffer empty. It limits instant-on positioning to calls made
	 * before that, unless waitForBufferFill is on.
	 */
	protected boolean bufferEmptyOnce = false;

	/**
	 * Guards the playback state. play, close and the reset methods all synchronize on it, and
	 * setLock can make several players share one.
	 */
	protected Object lock = new Object();

	/**
	 * Pending stream switch set by switchName. It is atomic so that it can be set without taking
	 * the lock while playback reads it.
	 */
	protected AtomicReference<LivePlayerSwitch> liveSwitch = new AtomicReference<LivePlayerSwitch>(null);
	
	/**
	 * When true, timecodes go out unrebased. It is also forced on for clients reporting live
	 * repeater capabilities.
	 */
	protected boolean sendOriginalTimecodes = false;
	
	/**
	 * Running count of packets written. The burst start goes before the first write of a call
	 * (when it still equals startPacketsSent), and the burst end goes after the call if the count
	 * moved.
	 */
	protected int packetsSent = 0;
	protected int startPacketsSent = 0;
	
	/**
	 * Write-mode flag passed to every packet write. Once enough packets have been seen it follows
	 * the average packet size against referenceWritePacketSizeThreshold.
	 */
	protected boolean referenceWrite = true; 
	/**
	 * Ring of the last 8 sent packet sizes and their running total, indexed by avgPacketSizeCount
	 * modulo 8.
	 */
	protected int[] avgPacketSizes = new int[8];
	protected long avgPacketSizeCount = 0;
	protected long avgPacketSizeTotal = 0;
	/**
	 * Average packet size in bytes at or above which referenceWrite is turned on; 0 or less leaves
	 * referenceWrite as configured.
	 */
	protected int referenceWritePacketSizeThreshold = 500;
	/**
	 * When false, isBurstCapable is never refreshed from the client and keeps its initial false.
	 */
	private boolean checkBurstCapable = true;
	
	/**
	 * Created by init only when the trace property or debug logging is on; null disables the
	 * trace.
	 */
	private PacketTimecodeDebug timecodeDebug = null;
	
	public LivePlayer(IMediaStreamPlay stream)
	{
		this.stream = stream;
	}

	/**
	 * Exposes the guard object so that callers can synchronize with this player's state changes.
	 */
	public Object getLock()
	{
		return lock;
	}

	public void setLock(Object lock)
	{
		this.lock = lock;
	}

	/**
	 * True when the stream has a client and that client's testFlashVersion returns a non-negative
	 * result for an empty version array; with no client it is false.
	 */
	protected boolean isEnhancedSeekCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Uses the same client version test as isEnhancedSeekCapable; with no client it is false.
	 */
	protected boolean isBurstCapable(IMediaStream stream)
	{
		IClient client = stream.getClient();
		if (client != null)
			return client.testFlashVersion(new int[]{}) >= 0;
		return false;
	}

	/**
	 * Writes the stream's burst-start bytes when the client is burst capable. Write failures are
	 * swallowed so that playback continues.
	 */
	protected void sendBurstStart(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(true);
			try
			{
				out.write(burstBytes);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Writes the burst-end bytes under the same conditions as sendBurstStart.
	 */
	protected void sendBurstEnd(OutputStream out, IMediaStream stream)
	{
		if (isBurstCapable)
		{
			byte[] burstBytes = stream.getBurstStartStop(false);
			try
			{
				out.write(burstBytes);
			}
			catch (Exception e)
			{
			}
		}
	}
	
	/**
	 * Every packet write in this class goes through here. The first write after startPacketsSent
	 * was recorded opens a burst, and the count then advances. The return value is the byte count
	 * from StreamUtils.packetOutput.
	 */
	protected int packetOutput(OutputStream out, IMediaStream stream, AMFPacket packet, long timecode, AMFObj amfObj, byte[] workBuffer, int sendChunkSize)
	{
		if (startPacketsSent == packetsSent)
		{
			sendBurstStart(out, stream);
		}
		
		packetsSent++;

		return StreamUtils.packetOutput(out, stream, packet, timecode, amfObj, workBuffer, sendChunkSize, referenceWrite);
	}
	

	/**
	 * Writes a switch sequence at one timecode. It sends an empty audio packet, an AVC end marker
	 * when switchType names codec 7, play status and play start, another empty audio packet, and
	 * the metadata behind a response message. It ends with the key frame, framed by an end marker
	 * and enhanced-seek markers, followed by the codec packet. Returns the bytes written.
	 */
	protected int doSwitch(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[], long timecode, byte switchType, AMFPacket metaDataPacket, AMFPacket videoCodecPacket, AMFPacket videoKeyFramePacket)
	{
		int packetOutput = 0;

		int sendChunkSize = ((Client) stream.getClient()).getSendChunkSize();
		checkWorkBuffer(sendChunkSize);
		
		// An audio packet with no payload. It counts toward stats[1] but adds no bytes.
		AMFPacket packet = new AMFPacket(8, stream.getSrc(), 0);
		if (packet != null)
		{
			stats[0] += 0;
			stats[1] += 1;
			packetOutput += packetOutput(out, stream, packet, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		AMFPacket videoPacket = null;
		// The low nibble of an FLV video first byte is the codec id; 7 is AVC.
		if ((switchType & 0xf) == 7)
		{
			videoPacket = new AMFPacket(9, stream.getSrc(), 5);
			if (videoPacket != null)
			{
				byte[] videoExtra = new byte[5];
				// The first byte becomes frame type 1 with the codec, for example 0x17 for AVC.
				// The second byte is AVC packet type 2, which FLV uses for end of sequence.
				videoExtra[0] = (byte) (16 + (byte) (switchType & 0xf));
				videoExtra[1] = 2;
				videoExtra[2] = 0;
				videoExtra[3] = 0;
				videoExtra[4] = 0;
				videoPacket.addData(videoExtra, 0, videoExtra.length);
			}
		}

		if (videoPacket != null)
		{
			stats[2] += videoPacket.getSize();
			stats[3] += 1;
			packetOutput += packetOutput(out, stream, videoPacket, timecode, videoObj, workBuffer, sendChunkSize);
			videoObj.setNew(true);
		}

		// The play status and play start carry the same timecode as the packets around them, so
		// the client sees them in order.
		packetOutput += stream.sendPlayStatus(out, timecode, 1, 0, 0);
		packetOutput += stream.sendPlayStart(out, stream.getName(), true, true, timecode, null);

		if (packet != null)
		{
			stats[0] += 0;
			stats[1] += 1;
			packetOutput += packetOutput(out, stream, packet, timecode, audioObj, workBuffer, sendChunkSize);
			audioObj.setNew(true);
		}

		// The response message with type 18 (data) goes out just before the metadata packet.
		if (metaDataPacket != null)
		{
			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createSeekMessage(Base64.insert("", 592 / 107));
			respFunc.setSrc(stream.getSrc());
			respFunc.setType(18);
			respFunc.setTimecode(timecode);
			AMFDataObj body = new AMFDataObj();
			body.put(Base64.insert("", 89 + 80), new AMFDataItem(FileChunk.getChars(73 + 93, "")));
			respFunc.addBody(body);
			packetOutput += respFunc.write(out, true, sendChunkSize);
			packetOutput += packetOutput(out, stream, metaDataPacket, timecode, dataObj, workBuffer, sendChunkSize);
		}

		// The end-of-sequence packet is built from the key frame's own codec nibble, so it is only
		// made for AVC key frames.
		if (videoKeyFramePacket != null)
		{
			byte firstByte = (byte) videoKeyFramePacket.getFirstByte();

			AMFPacket videoPacket2 = null;
			if ((firstByte & 0xf) == 7)
			{
				videoPacket2 = new AMFPacket(9, stream.getSrc(), 5);
				if (videoPacket2 != null)
				{
					byte[] videoExtra = new byte[5];
					videoExtra[0] = (byte) (16 + (byte) (firstByte & 0xf));
					videoExtra[1] = 2;
					videoExtra[2] = 0;
					videoExtra[3] = 0;
					videoExtra[4] = 0;
					videoPacket2.addData(videoExtra, 0, videoExtra.length);
				}
			}
			// The enhanced-seek start and end packets surround the key frame only for clients that
			// passed the enhanced-seek check.
			if (isEnhancedSeekCapable && videoPacket2 != null)
			{
				packetOutput += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte, true), timecode, videoObj, workBuffer, sendChunkSize);
			}
			if (videoPacket2 != null)
			{
				stats[2] += videoPacket2.getSize();
				stats[3] += 1;
				packetOutput += packetOutput(out, stream, videoPacket2, timecode, videoObj, workBuffer, sendChunkSize);
			}

			stats[2] += videoKeyFramePacket.getSize();
			stats[3] += 1;
			packetOutput += packetOutput(out, stream, videoKeyFramePacket, timecode, videoObj, workBuffer, sendChunkSize);

			if (isEnhancedSeekCapable && videoPacket2 != null)
			{
				packetOutput += packetOutput(out, stream, getEnhanceSeekPacket(stream, firstByte, false), timecode, videoObj, workBuffer, sendChunkSize);
			}
			
			if (videoCodecPacket != null)
			{
				packetOutput += packetOutput(out, stream, videoCodecPacket, timecode, videoObj, workBuffer, sendChunkSize);
			}
		}

		return packetOutput;
	}

	/**
	 * Reads each tunable from the parent stream's properties, using the field's current value as
	 * the default. It works on this.stream rather than the stream argument, and with no properties
	 * the defaults stay.
	 */
	public void init(IMediaStream stream, MediaStreamMap streams)
	{
		WMSProperties props = null;
		props = this.stream.getParent().getProperties();
		// The debug flag is sampled once here; later calls do not see changes to the logger level.
		isDebugLog = WMSLoggerFactory.getLogger(LivePlayer.class).isDebugEnabled();
		
		if (props != null)
		{
			disableLowBandwidthThrottling = props.getPropertyBoolean(Base64.insert("", 49 - -31), disableLowBandwidthThrottling);
			instantOn = props.getPropertyBoolean(FileChunk.getChars(57 + 53, ""), instantOn);
			instantOnBufferTime = props.getPropertyInt(FileChunk.getChars(91 + 17, ""), instantOnBufferTime);
			waitForBufferFill = props.getPropertyBoolean(Base64.insert("", 47 - -6), waitForBufferFill);
			waitForBufferKeyFrame = props.getPropertyBoolean(FileChunk.getChars(797 / 161, ""), waitForBufferKeyFrame);
			behindDropDFrames = props.getPropertyInt(Base64.insert("", 394 / 130), behindDropDFrames);
			behindDropPFrames = props.getPropertyInt(FileChunk.getChars(48 + 113, ""), behindDropPFrames);
			behindDropKFrames = props.getPropertyInt(FileChunk.getChars(466 / 90, ""), behindDropKFrames);
			// Audio dropping defaults to the key-frame threshold, which has just been read; its
			// own property, read next, can override it.
			behindDropAudio = behindDropKFrames;
			behindDropAudio = props.getPropertyInt(FileChunk.getChars(383 / 58, ""), behindDropAudio);
			maximumLiveLatency = props.getPropertyInt(FileChunk.getChars(690 / 193, ""), maximumLiveLatency);
			sendOriginalTimecodes = props.getPropertyBoolean(Base64.insert("", 53 - 61), sendOriginalTimecodes);
			referenceWritePacketSizeThreshold = props.getPropertyInt(FileChunk.getChars(591 / 197, ""), referenceWritePacketSizeThreshold);
			referenceWrite = props.getPropertyBoolean(FileChunk.getChars(373 / 83, ""), referenceWrite);
			checkBurstCapable = props.getPropertyBoolean(Base64.insert("", 51 - -16), checkBurstCapable);
			
			// The timecode trace runs when its property is true or whenever debug logging is
			// enabled.
			if (props.getPropertyBoolean(FileChunk.getChars(105 + 58, ""), false) || isDebugLog)
			{
				timecodeDebug = new PacketTimecodeDebug();
			}
		}
	}

	/**
	 * Tests a video frame against a filter bitmask. Bits 4–5 of the first byte give the frame type
	 * t, and bit t-1 of the filter must be set. For example, 0x27 gives t=2, which passes filter 3
	 * but not filter 1. Frame type 0 gives a shift of -1, which Java masks to 31, so no filter up
	 * to 7 passes it.
	 */
	protected boolean testVideoFrame(int videoFilter, int startByte)
	{
		int mask = 0x30;
		int shift = startByte & mask;
		shift = shift >> 4;
		videoFilter &= (1 << (shift - 1));
		return videoFilter != 0;
	}

	/**
	 * Grows the work buffer to at least the send chunk size. It never shrinks, so an earlier
	 * larger size is kept.
	 */
	protected void checkWorkBuffer(int sendChunkSize)
	{
		boolean refreshBuffer = false;
		if (workBuffer == null)
		{
			refreshBuffer = true;
		}
		else
		{
			if (workBuffer.length < sendChunkSize)
				refreshBuffer = true;
		}
		
		if (refreshBuffer)
		{
			workBuffer = new byte[sendChunkSize];
		}
	}
	
	/**
	 * Builds a two-byte video packet with frame type 5 and the given codec nibble. The second byte
	 * is 0 for the marker before a key frame and 1 for the marker after it.
	 */
	protected AMFPacket getEnhanceSeekPacket(IMediaStream stream, int startByte, boolean startDelta)
	{
		AMFPacket packet = new AMFPacket(9, stream.getSrc(), 2);

		byte[] ext = new byte[2];
		// For example, an AVC key frame's first byte 0x17 gives 0x57.
		ext[0] = (byte) (0x50 | ((byte) (startByte & 0xf)));
		ext[1] = (byte) ((startDelta) ? 0 : 1);
		packet.addData(ext, 0, ext.length);

		return packet;
	}
	
	/**
	 * Single-frame playback used when playLen is 0. It sends play start, any metadata, the codec
	 * config, the latest key frame, an empty audio packet and, for AVC, an end marker, then play
	 * status and play stop, all at timecode 0. It then sets playlistEnd, so later calls send
	 * nothing until a reset. If no key frame is buffered yet, nothing is sent and the next call
	 * tries again.
	 */
	protected int playKeyFrame(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[])
	{
		int packetOutput = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		// don't play the listener if the stream has ended
		if (playlistEnd)
			return 0;
	
		// Marks the packet count before sending, so the burst start goes out with the first write
		// and the burst end only if something was written.
		startPacketsSent = this.packetsSent;

		synchronized (lock)
		{
			int sendChunkSize = ((Client) (this.stream.getParent().getClient())).getSendChunkSize();
			checkWorkBuffer(sendChunkSize);
			
			// Client capabilities are checked again on every call here, unlike playAllInternal,
			// which caches them until reset.
			isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());

			if (checkBurstCapable)
				isBurstCapable = isBurstCapable(this.stream.getParent());

			int codec = -1;

			// Only the stream's latest key frame is used; its codec decides whether the end marker
			// is added.
			AMFPacket keyFrame = getLastKeyFrame(stream);

			if (keyFrame != null)
			{
				long timecode = 0;
				codec = FLVUtils.getVideoCodec(keyFrame.getFirstByte());

				// Send the play start if not sent and the listener valid
				if (!sentPlayStart)
				{
					// A play stop still owed from an earlier start is sent first, so starts and
					// stops stay paired.
					if (sendPlayStop)
					{
						packetOutput += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());
						sendPlayStop = false;
					}
					
					// The play start records a pending stop, which is then sent at the end of this
					// method.
					packetOutput += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), timecode, firstPacketTC);

					sentPlayStart = true;
					sendPlayStop = true;
					
					this.stream.getParent().setSendPlayStopLogEvent(true);
					WMSLoggerFactory.putGlobalLogValue(Base64.insert("", -25 - -3), new Long(0));
					WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(603 / 125, ""), "", 200, this.stream.getParent().getName());

					this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

					dataObj.setNew(true);
					audioObj.setNew(true);
					videoObj.setNew(true);
				}

				// Only the first call after a reset sends the frame; sendFirstKeyFrame is cleared
				// at the end of this block.
				if (sendFirstKeyFrame)
				{
					IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
					if (metaDataProvider != null)
					{
						List metaData = new ArrayList();
						metaDataProvider.onStreamStart(metaData, 0);
						if (metaData.size() > 0)
						{
							ResponseFunction respFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
							respFunc.createSeekMessage(FileChunk.getChars(-44 - 23, ""));
							respFunc.setSrc(this.stream.getParent().getSrc());
							respFunc.setType(18);
							respFunc.setTimecode(timecode);
							AMFDataObj body = new AMFDataObj();
							body.put(FileChunk.getChars(21 * 41, ""), new AMFDataItem(FileChunk.getChars(9 * 9, "")));
							respFunc.addBody(body);
							packetOutput += respFunc.write(out, true, sendChunkSize);

							for (AMFPacket metaPacket : (List<AMFPacket>) metaData)
								packetOutput += packetOutput(out, this.stream.getParent(), metaPacket, timecode, dataObj, workBuffer, sendChunkSize);
						}
					}

					// The codec config and enhanced-seek markers are sent only if the first video
					// frame has not been sent yet.
					boolean sendVideoCodec = false;
					if (sendFirstVideoFrame)
					{
						AMFPacket codecPacket = stream.getVideoCodecConfigPacket(keyFrame.getAbsTimecode());
						if (codecPacket != null)
							packetOutput += packetOutput(out, this.stream.getParent(), codecPacket, timecode, videoObj, workBuffer, sendChunkSize);
						sendFirstVideoFrame = false;
						sendVideoCodec = true;
					}

					if (sendVideoCodec && isEnhancedSeekCapable)
					{
						packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), true), timecode, videoObj, workBuffer, sendChunkSize);
					}

					AMFPacket curPacket = keyFrame;
					stats[2] += curPacket.getSize();
					stats[3] += 1;
					
					packetOutput += packetOutput(out, this.stream.getParent(), curPacket, timecode, videoObj, workBuffer, sendChunkSize);

					if (sendVideoCodec && isEnhancedSeekCapable)
					{
						packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), keyFrame.getFirstByte(), false), timecode, videoObj, workBuffer, sendChunkSize);
					}

					// An empty audio packet after the key frame; it is counted in stats[1] with no
					// bytes.
					AMFPacket packet = new AMFPacket(8, stream.getSrc(), 0);
					if (packet != null)
					{
						stats[0] += 0;
						stats[1] += 1;
						packetOutput += packetOutput(out, this.stream.getParent(), packet, timecode, audioObj, workBuffer, sendChunkSize);
						audioObj.setNew(true);
					}

					// codec 7 is AVC. The five bytes form a key frame (0x17) with AVC packet type
					// 2, counted as 5 video bytes.
					if (codec == 7)
					{
						AMFPacket videoPacket = new AMFPacket(9, stream.getSrc(), 5);
						if (videoPacket != null)
						{
							stats[2] += 5;
							stats[3] += 1;

							byte[] videoExtra = new byte[5];
							videoExtra[0] = 23;
							videoExtra[1] = 2;
							videoExtra[2] = 0;
							videoExtra[3] = 0;
							videoExtra[4] = 0;

							videoPacket.addData(videoExtra, 0, videoExtra.length);
							packetOutput += packetOutput(out, this.stream.getParent(), videoPacket, timecode, videoObj, workBuffer, sendChunkSize);
						}
					}
					
					// The stop log event and stop notification fire only once per play start,
					// since the flag is cleared here.
					if (this.stream.getParent().isSendPlayStopLogEvent())
					{
						this.stream.getParent().setSendPlayStopLogEvent(false);
						WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", -11 + 72), "", 200, this.stream.getParent().getName());

						this.stream.getParent().notifyActionStop();
					}

					// Play status 2 followed by play stop ends the single-frame session for the
					// client.
					packetOutput += this.stream.getParent().sendPlayStatus(out, timecode, 2, 0, 0);
					packetOutput += this.stream.getParent().sendPlayStop(out, timecode, this.stream.getParent().getName());

					sendPlayStop = false;
					sendFirstKeyFrame = false;
				}
				// Set even when the frame was already sent earlier, so once a key frame exists,
				// every later call returns 0 until a reset.
				playlistEnd = true;
			} // end key frame != null
		}

		// Closes the burst only if this call wrote at least one packet.
		if (startPacketsSent != packetsSent)
		{
			sendBurstEnd(out, this.stream.getParent());
		}

		return packetOutput;
	}

	protected List getPlayPackets(IMediaStream stream)
	{
		return stream.getPlayPackets();
	}

	protected AMFPacket getLastKeyFrame(IMediaStream stream)
	{
		return stream.getLastKeyFrame();
	}

	protected AMFPacket getLastPacket(IMediaStream stream)
	{
		return stream.getLastPacket();
	}
	
	/**
	 * Scans backwards for the newest audio (index 0) and video (index 1) absolute timecodes,
	 * stopping once both are found. A slot stays -1 if the list has no packet of that type, and
	 * both stay -1 for an empty list.
	 */
	protected long[] getLastPacketTimecodes(List<AMFPacket> packets)
	{
		long[] lastPacketTimecodes = new long[2];
		
		lastPacketTimecodes[0] = -1;
		lastPacketTimecodes[1] = -1;
		
		for (int i=packets.size()-1;i>=0;i--)
		{
			AMFPacket packet = packets.get(i);
			int packetType = packet.getType();
			
			long packetTimecode = packet.getAbsTimecode();
			if (packetType == 8)
			{
				if (lastPacketTimecodes[0] == -1)
				{
					lastPacketTimecodes[0] = packetTimecode;
				}
			}
			else if (packetType == 9)
			{
				if (lastPacketTimecodes[1] == -1)
				{
					lastPacketTimecodes[1] = packetTimecode;
				}
			}
			
			// A timecode of 0 counts as found here, because the test is >= 0.
			if (lastPacketTimecodes[0] >= 0 && lastPacketTimecodes[1] >= 0)
				break;
		}
		
		return lastPacketTimecodes;
	}

	/**
	 * Normal playback. It sends the new packets of the current stream and, if that pass reached a
	 * pending switch point, moves this player to the switch target and sends its packets in the
	 * same call, all within one burst.
	 */
	protected int playAll(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[])
	{
		int packetOutput = 0;

		// The count is recorded once for both passes, so at most one burst start and one burst end
		// are written per call.
		startPacketsSent = packetsSent;

		packetOutput += playAllInternal(stream, out, audioObj, videoObj, dataObj, stats);

		IMediaStream switchStream = null;
		// switchTimecodeFound is set by playAllInternal when a video packet reaches the switch
		// target timecode.
		LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
		if (livePlayerSwitch != null && livePlayerSwitch.switchTimecodeFound)
		{
			sendPlaySwitch = true;								
			sendFirstAudioFrame = true;
			sendFirstVideoFrame = true;
			// Resumes just before the key frame found on the new stream, so that key frame is the
			// first packet sent from it. The flags set above make the codec headers and a switch
			// notice go out again.
			lastSeq = livePlayerSwitch.switchVideoKeyFrameSeq;

			((MediaStream)this.stream.getParent()).setJustName(livePlayerSwitch.getName());
			switchStream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
			
			// Clearing the switch here stops playAllInternal from treating the new stream as still
			// switching.
			this.stream.getParent().getPlayer().switchPlay();
			
			liveSwitch.set(null);
		}

		// The second pass uses the renamed stream looked up above; if that lookup found nothing,
		// the switch is still completed but nothing more is sent in this call.
		if (switchStream != null)
		{
			packetOutput += playAllInternal(switchStream, out, audioObj, videoObj, dataObj, stats);
		}
		
		if (startPacketsSent != packetsSent)
		{
			sendBurstEnd(out, this.stream.getParent());
		}

		return packetOutput;
	}

	/**
	 * Sends the buffered packets after lastSeq, for up to two streams per call. Along the way it
	 * waits for buffer fill or applies instant-on at start, measures client lag from write
	 * trackers, and thins video or drops audio when behind. It also prepares and detects a pending
	 * switch, sends one-time headers, rebases timecodes, enforces playLen, and finally attaches a
	 * tracker for this batch. stats gathers bytes and counts per type, with filtered video in
	 * slots 6 and 7. Returns the bytes written.
	 */
	protected int playAllInternal(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[])
	{
		int packetOutput = 0;

		if (!this.stream.getParent().isOpen())
			return 0;

		// don't play the listener if the stream has ended
		if (playlistEnd)
			return 0;

		boolean receiveAudio = true;
		boolean receiveVideo = true;
		int receiveVideoFPS = -1;

		// The receive settings are read as a set while holding the parent stream's monitor, so the
		// three values are consistent with each other.
		synchronized (this.stream.getParent())
		{
			receiveAudio = this.stream.getParent().isReceiveAudio();
			receiveVideo = this.stream.getParent().isReceiveVideo();
			receiveVideoFPS = this.stream.getParent().getReceiveVideoFPS();
		}

		long notifyTimecode = System.currentTimeMillis();
		
		// Trace mode logs the wall-clock gap since the previous call; the first call logs 0.
		if (timecodeDebug != null)
		{
			long packetAge = 0;
			if (timecodeDebug.lastCallMillis >= 0)
			{
				packetAge = notifyTimecode - timecodeDebug.lastCallMillis;
			}

			timecodeDebug.lastCallMillis = notifyTimecode;
			
			String debugStr = Base64.insert("", 31 * 49) + this.stream.getParent().getContextStr() + FileChunk.getChars(43 * 17, "") + packetAge;
			if (isDebugLog)
				WMSLoggerFactory.getLogger(null).debug(debugStr);
			else
				WMSLoggerFactory.getLogger(null).info(debugStr);
		}
		
		// All remaining playback state is read and changed under the player lock.
		synchronized (lock)
		{
			LivePlayerSwitch livePlayerSwitch = liveSwitch.get();
			
			List packets = getPlayPackets(stream);
			AMFPacket keyFrame = stream.getLastKeyFrame();

			// Client capabilities are checked once after each reset and then cached in the fields.
			if (checkStreamProperties)
			{
				isEnhancedSeekCapable = isEnhancedSeekCapable(this.stream.getParent());
				
				if (checkBurstCapable)
					isBurstCapable = isBurstCapable(this.stream.getParent());
				
				// if the client is in live repeater mode, use the original timecode
				IClient client = this.stream.getParent().getClient();
				if (client != null)
				{
					// A live repeater client gets source timecodes, so firstPacketTC will be
					// pinned to 0.
					if (client.getLiveRepeaterCapabilities() > 0)
					{
						sendOriginalTimecodes = true;
					}
				}
				
				checkStreamProperties = false;
			}

			// The cast assumes the parent's client is a Client; the chunk size sizes the work
			// buffer and the writes.
			int sendChunkSize = ((Client) (this.stream.getParent().getClient())).getSendChunkSize();
			// 7 lets every video frame type through; throttling lowers it to 3, 1 or 0.
			int videoFilter = 7;
			// When true, audio packets are skipped this call. It is set when the lag exceeds
			// behindDropAudio.
			boolean playAudio = false;
			long behindTC = 0;
			AMFPacket videoKeyFramePacket = null;
			int packetSize = 0;
			LiveTracker liveTracker = null;
			ClientWriteListener writeListener = ((Client) (this.stream.getParent().getClient())).getWriteListener();
			// Key under which this player's trackers are stored in the client's write trackers. It
			// includes the stream src, so players sharing a client do not collide.
			String trackerTag = FileChunk.getChars(722 / 226, "") + this.stream.getParent().getSrc();

			int lenght = packets.size();

			// leaving this block early skips the sending but still updates the statistics below
			sendBlock:
			{
				// An empty buffer only records that it happened; the statistics and tracker code
				// after the block still run.
				if (lenght == 0)
				{
					bufferEmptyOnce = true;
				}
				else
				{
					AMFPacket startpacket = (AMFPacket) packets.get(0);

					// The buffer-fill wait applies only before the first key frame is sent. It
					// holds back sending until the buffer spans the latency window.
					if (waitForBufferFill && sendFirstKeyFrame)
					{
						boolean evalBuffer = true;

						// For example, with a buffer time of 3000 and the default maximum of 8000,
						// the window is 3000 ms.
						long configMaximumLiveLatency = Math.min((long) this.stream.getParent().getBufferTime(), (long) maximumLiveLatency);

						// The first call records when waiting began. Once the wait exceeds the
						// window, the buffer is no longer checked and sending starts, unless
						// waitForBufferKeyFrame keeps it waiting.
						if (waitForBufferFillStarTime == -1)
							waitForBufferFillStarTime = notifyTimecode;
						else if ((notifyTimecode - waitForBufferFillStarTime) > configMaximumLiveLatency && !waitForBufferKeyFrame)
							evalBuffer = false;

						// A window of 0 or less disables the wait, since the stream buffer time or
						// the configured maximum is zero.
						if (evalBuffer && configMaximumLiveLatency > 0)
						{
							AMFPacket endpacket = (AMFPacket) packets.get(lenght - 1);
							long packetDelta = endpacket.getAbsTimecode() - startpacket.getAbsTimecode();

							// For example, with buffered packets from 10000 to 12000 and a 3000 ms
							// window, the span is 2000, so nothing is sent this call.
							if (packetDelta < configMaximumLiveLatency)
								break sendBlock;

							// When no key frame has been seen, more than two video packets in the
							// buffer keep it waiting. Two or fewer allow sending to proceed.
							if (waitForBufferKeyFrame && keyFrame == null)
							{
								int i = 0;
								int vcount = 0;
								for (; i < lenght; i++)
								{
									AMFPacket packet = (AMFPacket) packets.get(i);
									if (packet.getType() == 9)
									{
										vcount++;
										if (vcount > 2)
											break;
									}
								}

								if (vcount > 2)
									break sendBlock;
							}
						}
					}

					// seqDiff is the list index of the first packet not yet handled. For example,
					// with seqs 100–149 and lastSeq 120, it is 121-100 = 21. If lastSeq is older
					// than the buffer, it is clamped to 0.
					long startSeq = startpacket.getSeq();
					int seqDiff = (lastSeq == -1) ? 0 : (int) (lastSeq - startSeq + 1);

					if (seqDiff < 0)
						seqDiff = 0;

					// if there is an existing packet that hasn't been sent
					if (seqDiff < lenght)
					{
						// Instant-on positioning happens only before the first key frame, and only
						// if the buffer has never been seen empty or buffer fill is on.
						if (!bufferEmptyOnce || waitForBufferFill)
						{
							// Instant-on starts playback bufferTime behind the newest packet
							// instead of at the oldest one. With enhanced seek it goes further
							// back, to a key frame, so the frames in between can be sent quickly.
							if (instantOn && sendFirstKeyFrame)
							{
								int instantOnIndex = -1;
								long instantOnEndTC = -1;
								trackerBufferTime = 0;
															
								long bufferTime = this.stream.getParent().getBufferTime();

								// Scans from the newest packet backwards over audio and video
								// only; other packet types are ignored.
								for(int i = lenght - 1; i >= 0; i--)
								{
									AMFPacket packet = (AMFPacket) packets.get(i);
									int packetType = packet.getType();
									if (packetType == 9 || packetType == 8)
									{
										long packetTC = packet.getAbsTimecode();

										if (instantOnEndTC == -1)
											instantOnEndTC = packetTC;
										else
										{
											// trackerBufferTime keeps the distance to each older
											// packet until the start index is fixed. For example,
											// with newest 10000 and bufferTime 3000, the packet at
											// 6900 becomes the index and trackerBufferTime is
											// 3100.
											if (instantOnIndex == -1)
												trackerBufferTime = instantOnEndTC - packetTC;
											
											// The start index is the newest packet more than
											// bufferTime older than the newest one.
											if (instantOnIndex == -1 && (instantOnEndTC - packetTC) > bufferTime)
											{
												instantOnIndex = i;
											}
										}

										if (packetType == 9)
										{
											boolean isVideoKeyFrame = FLVUtils.isVideoKeyFrame(packet);
											// Enhanced-seek clients go back to the first key frame
											// at or before the index. If instantOnBufferTime is
											// positive, the scan keeps going to older key frames
											// until one is at least that far behind the newest
											// packet.
											if (isEnhancedSeekCapable)
											{
												if (instantOnIndex != -1 && isVideoKeyFrame)
												{
													videoKeyFramePacket = packet;
													if (instantOnBufferTime <= 0 || (instantOnEndTC - packetTC) >= instantOnBufferTime)
													{
														break;
													}
												}
											}
											else
											{
												// Without enhanced seek, the scan remembers the most
												// recent key frame it passes before reaching the
												// index.
												if (isVideoKeyFrame)
												{
													videoKeyFramePacket = packet;
												}
											}
										}
										
										if (!isEnhancedSeekCapable && instantOnIndex != -1)
											break;
									}
								}

								// If the buffer is shorter than bufferTime, playback starts at the
								// oldest packet.
								if (instantOnIndex < 0)
									instantOnIndex = 0;

								seqDiff = instantOnIndex;
							}
						}
						
						// when the seq diff starts at zero and the packet seq is different than the last packet then catch up to keyframe
						if (seqDiff == 0 && lastSeq != -1 && ((AMFPacket) packets.get(seqDiff)).getSeq() != (lastSeq + 1))
						{
							// force a wait for the next keyframe
							waitForKeyFrame = true;
						}

						// The last acknowledged tracker shows how much of a previous batch has
						// actually been written to the client.
						ClientResponseTracker responseTracker = writeListener.getLastTracker();
						LiveTracker lastTracker = responseTracker == null ? null : (LiveTracker) responseTracker.getInfo(trackerTag);
						
						
						// Only trackers from the first key frame send onward count, and there must
						// be a newer batch to compare against.
						if (lastTracker != null && lastSentLiveTracker != null && lastTracker.trackerSeq >= trackerStartSeq)
						{
							long totalWritten = responseTracker.getSent();
							long totalLength = responseTracker.getSize();
							// Interpolates the timecode the client has reached. For example, with
							// firstTC 1000, lastTC 2000 and 500 of 1000 bytes sent, the result is
							// 1500.
							long trackedTC = lastTracker.firstTC + ((lastTracker.lastTC - lastTracker.firstTC) * totalWritten / totalLength);

							// The lag is the newest timecode handed out minus the timecode
							// reached, less the instant-on head start. For example, 5000 - 1500 -
							// 0 = 3500.
							behindTC = (lastSentLiveTracker.lastTC - trackedTC) - trackerBufferTime;

							// With the defaults, a lag over 3000 skips audio and drops all video
							// (filter 0). Over 1500 keeps only key frames (filter 1), and over 500
							// drops disposable frames (filter 3).
							if (!disableLowBandwidthThrottling)
							{
								if (behindTC > behindDropAudio)
									playAudio = true;
								if (behindTC > behindDropKFrames)
									videoFilter = 0;
								else if (behindTC > behindDropPFrames)
									videoFilter = 1;
								else if (behindTC > behindDropDFrames)
									videoFilter = 3;
							}

							// Logs only when the filter changes, but the lag is recomputed on
							// every call.
							if (lastTCFilter != videoFilter)
							{
								WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(42 - 25, "") + trackerTag + FileChunk.getChars(-36 - -9, "") + lastTCFilter + "" + videoFilter + FileChunk.getChars(25 + 3, "") + behindTC + FileChunk.getChars(5 * 9, "") + lastSentLiveTracker.lastTC + FileChunk.getChars(44 - 37, "") + lastTracker.lastTC + Base64.insert("", 30 - 19) + trackerBufferTime + Base64.insert("", -30 - 49) + lastTC);
							}

							lastTCFilter = videoFilter;
						}
						
						lastTCOffset = behindTC;

						// Receive FPS values below -1 select fixed thinning on top of throttling:
						// -2 drops disposable frames, and -3 keeps key frames only and waits for
						// the next one.
						int streamFPS = receiveVideoFPS;
						
						if (streamFPS < -1)
						{
							switch (streamFPS)
							{
								case -2:
								{
									if (videoFilter == 7)
									{
										videoFilter = 3;
									}
									break;
								}
								case -3:
								{
									if (videoFilter == 7)
									{
										videoFilter = 1;
										waitForKeyFrame = true;
										
									}
									else
									{
										if (videoFilter == 3)
										{
											videoFilter = 1;
											waitForKeyFrame = true;
										}
									}
									break;
								}
								default:
									break;
							}
						}

						IMediaStream nextStream = null;
						// Largest timecode difference in milliseconds at which both streams are
						// treated as sharing a timeline, so no offset is applied.
						int switchMaxTimecode = 300;
						
						// Prepares a pending switch over several calls: choose a timecode offset,
						// pick a start point on the next stream, and find a key frame there whose
						// offset timecode becomes the cut point for the current stream.
						if (livePlayerSwitch != null)
						{							
							nextStream = this.stream.getParent().getStreams().getStream(livePlayerSwitch.getName());

							List nextPackets = null;
							if (nextStream != null)
							{
								nextPackets = nextStream.getPlayPackets();
							}

							// switchMode -1 means the offset has not yet been chosen; 0 means the
							// timecodes align, and 1 means an offset is applied.
							if (livePlayerSwitch.switchMode == -1)
							{
								// Transition 12 forces mode 1 without measuring, so the offset
								// stays 0.
								if (livePlayerSwitch.getPlayerTransition() == 12)
								{
									livePlayerSwitch.switchMode = 1;
								}
								
								//
								// find timecode offset for last audio and video packets of current stream
								// corresponding packets on next stream
								// find shortest time 
								//
								
								long timecodeOffset = 0;

								if (livePlayerSwitch.switchMode == -1)
								{
									boolean timecodeOffsetFound = false;									
									
									if (nextPackets != null && nextPackets.size() > 0)
									{									
										// Compares the newest audio and newest video timecodes of
										// both streams; whichever difference has the smaller
										// magnitude wins when both exist.
										long[] currentPacketTimecodes = getLastPacketTimecodes(packets);
										long[] nextPacketTimecodes = getLastPacketTimecodes(nextPackets);

										long timeDiff = -1;
										boolean timeDiffFound = false;
									
										long videoDiff = -1;
										boolean videoTimecodeOffsetFound = false;
		
										if (currentPacketTimecodes[0] >= 0 && nextPacketTimecodes[0] >= 0)
										{
											timeDiff = nextPacketTimecodes[0] - currentPacketTimecodes[0];
											timeDiffFound = true;
										}
										
										if (currentPacketTimecodes[1] >= 0 && nextPacketTimecodes[1] >= 0)
										{
											videoDiff = nextPacketTimecodes[1] - currentPacketTimecodes[1];
											videoTimecodeOffsetFound = true;
										}
										
										// For example, current audio 10000 and video 9980 against
										// next 10150 and 10100 give 150 and 120, so 120 is chosen.
										if (timeDiffFound && videoTimecodeOffsetFound)
										{
											if (Math.abs(videoDiff) < Math.abs(timeDiff))
												timecodeOffset = videoDiff;
											else
												timecodeOffset = timeDiff;
										}
										else
										{
											if (videoTimecodeOffsetFound)
											{
												timecodeOffset = videoDiff;
											}
											else
											{
												timecodeOffset = timeDiff;
											}
										}

										// is the timecode difference small enough?
										if (Math.abs(timecodeOffset) <= switchMaxTimecode)
										{
											timecodeOffsetFound = true;
										}
									}
									
									// If the next stream has no packets or the difference exceeds
									// 300 ms, mode 1 is chosen with the measured offset. Otherwise
									// mode 0 is chosen with no offset.
									livePlayerSwitch.switchMode = timecodeOffsetFound ? 0 : 1;
								}
									
								switch (livePlayerSwitch.switchMode)
								{
									case 0:
										livePlayerSwitch.switchTimecodeOffset = 0;
										break;
									case 1:
										livePlayerSwitch.switchTimecodeOffset = timecodeOffset;
										break;
									default:
										break;
								}
							}
							
							// Find the packet on the next stream that covers the same duration as the pending packets
							if (livePlayerSwitch.lastSeq == -1 && nextPackets != null)
							{
								int nextLength = nextPackets.size();
								if (nextLength > 0)
								{
									long firstVideoTimecode = -1;
									long lastVideoTimecode = -1;
									long firstAudioTimecode = -1;
									long lastAudioTimecode = -1;

									// Measures the duration of the pending packets on the current
									// stream, taking the longer of the audio span and the video
									// span.
									for(int n=seqDiff;n<lenght;n++)
									{
										AMFPacket packet = (AMFPacket) packets.get(n);
										int packetType = packet.getType();
										
										long timecode = packet.getAbsTimecode();
										if (packetType == 8)
										{
											if (firstAudioTimecode == -1)
												firstAudioTimecode = timecode;
											
											lastAudioTimecode = timecode;
										}
										else if (packetType == 9)
										{
											if (firstVideoTimecode == -1)
												firstVideoTimecode = timecode;

											lastVideoTimecode = timecode;
										}													
									}
									
									// If the pending packets lack one type, that type's span is -1
									// - -1 = 0, so the other type decides.
									long recentLength = Math.max(lastVideoTimecode-firstVideoTimecode, lastAudioTimecode-firstAudioTimecode);

									long firstNextVideoTimecode = -1;
									long firstNextAudioTimecode = -1;
									
									long nextvideoLength = -1;
									long nextAudioLength = -1;
									
									int nextSeqDiff = -1;
									// Walks back from the newest packet on the next stream until
									// one audio or video span reaches that duration. That packet
									// becomes the switch start, or the oldest packet if none
									// reaches it.
									for(int n=nextLength-1;n>=0;n--)
									{
										AMFPacket packet = (AMFPacket) nextPackets.get(n);
										int packetType = packet.getType();
										
										long timecode = packet.getAbsTimecode();
										if (packetType == 8)
										{
											if (firstNextAudioTimecode == -1)
											{
												firstNextAudioTimecode = timecode;
											}
											else
											{
												nextAudioLength = firstNextAudioTimecode - timecode;
												if (nextAudioLength >= recentLength)
												{
													nextSeqDiff = n;
													break;
												}
											}
										}
										else if (packetType == 9)
										{
											if (firstNextVideoTimecode == -1)
											{
												firstNextVideoTimecode = timecode;
											}
											else
											{
												nextvideoLength = firstNextVideoTimecode - timecode;
												if (nextvideoLength >= recentLength)
												{
													nextSeqDiff = n;
													break;
												}
											}
										}
									}
									
									// With no match, the oldest packet on the next stream is used.
									if (nextSeqDiff < 0)
										nextSeqDiff = 0;
									AMFPacket nextKeyFrame = (AMFPacket) nextPackets.get(nextSeqDiff);

									livePlayerSwitch.lastSeq = nextKeyFrame.getSeq();
								}
							}
							
							
							// Scans the next stream forward from the chosen start for key frames.
							// It runs on each call until one is found, and lastSeq advances over
							// the scanned packets so later calls do not rescan them.
							if (livePlayerSwitch.lastSeq >= 0 && livePlayerSwitch.switchVideoKeyFrameSeq < 0 && nextPackets != null)
							{
								int nextLength = nextPackets.size();
								if (nextLength > 0)
								{
									AMFPacket nextStart = (AMFPacket) nextPackets.get(0);
									long nextStartSeq = nextStart.getSeq();
									// The same index arithmetic as seqDiff for the current stream,
									// applied to the next stream's buffer.
									int nextSeqDiff = (livePlayerSwitch.lastSeq == -1) ? 0 : (int) (livePlayerSwitch.lastSeq - nextStartSeq + 1);
									
									if (nextSeqDiff < 0)
										nextSeqDiff = 0;

									// if there is an existing packet that hasn't been sent
									if (nextSeqDiff < nextLength)
									{
										// The loop does not stop at the first key frame, so the
										// last key frame in the scanned range sets the cut point.
										for (int n=nextSeqDiff; n<nextLength; n++)
										{
											AMFPacket nextStreamPacket = (AMFPacket) nextPackets.get(n);
											
											long nextSeq = nextStreamPacket.getSeq();
											int nextPacketType = nextStreamPacket.getType();
											
											livePlayerSwitch.lastSeq = nextSeq;
											if (nextPacketType == 9 && FLVUtils.isVideoKeyFrame(nextStreamPacket))
											{
												long nextTimecode = nextStreamPacket.getAbsTimecode();

												// Stored one below the key frame's seq, so that
												// resuming after it sends the key frame first. The
												// target is the key frame's timecode shifted by the
												// offset onto the current stream's timeline.
												livePlayerSwitch.switchVideoKeyFrameSeq = nextSeq - 1;
												livePlayerSwitch.switchTimecodeTarget = nextTimecode + livePlayerSwitch.switchTimecodeOffset;
											}
										}
									}
								}
							}
						}

						// After start, turning video back on requires a key frame before video
						// resumes.
						if (!sendFirstKeyFrame)
						{
							if (lastReceiveVideo != receiveVideo)
							{
								if (receiveVideo)
									waitForKeyFrame = true;
								lastReceiveVideo = receiveVideo;
							}
						}

						// Ensures the work buffer fits the client's chunk size before any writes
						// in the loop.
						checkWorkBuffer(sendChunkSize);

						// Sequence of the last packet handled in this loop; lastSeq is only moved
						// when something was handled.
						long lastSeqSent = -1;
						
						// Each packet is classified. amfObj stays null for packets that are
						// skipped, and only packets with an amfObj are written.
						for (int n = seqDiff; n < lenght; n++)
						{
							AMFPacket packet = (AMFPacket) packets.get(n);
							AMFObj amfObj = null;

							long timecode = packet.getAbsTimecode();
							long pts = 0;
							int packetType = packet.getType();
							int sentBytes = 0;
							
							// stop once the switch point on the next stream has been reached
							if (livePlayerSwitch != null)
							{
								if (packetType == 9)
								{
									// The first current-stream video packet at or past the cut
									// point ends this loop; playAll then takes the switch.
									if (livePlayerSwitch.switchVideoKeyFrameSeq >= 0 && timecode >= livePlayerSwitch.switchTimecodeTarget && livePlayerSwitch.switchTimecodeFound == false)
									{
										livePlayerSwitch.switchTimecodeFound = true;
									}
								}
								
								if (livePlayerSwitch.switchTimecodeFound)
									break;
							}
							
							switch (packetType)
							{
								case 8:
								{
									// Audio that is turned off or dropped for lag is skipped, but
									// it still advances lastSeq.
									if (!receiveAudio)
										break;

									if (playAudio)
										break;

									// The first sent packet fixes the base timecode and gets pts
									// 0. With sendOriginalTimecodes the base is 0, so pts equals
									// the source timecode.
									if (firstPacketTC == -1)
									{
										pts = 0;
										firstPacketTC = timecode;
										if (sendOriginalTimecodes)
										{
											firstPacketTC = 0;
										}
									}
									else
									{
										pts = timecode - firstPacketTC;
									}

									// Audio older than the base timecode is skipped.
									if (pts >= 0)
									{
										amfObj = audioObj;
										lastTC = pts;
										lastAudioTC = pts;
										sentBytes = packet.getSize();
										
										stats[0] += sentBytes;
										stats[1] += 1;
									}
									break;
								}
								case 9:
								{
									int firstByte = packet.getFirstByte();
									int codecID = FLVUtils.getVideoCodec(firstByte);

									// With video turned off, AVC packets still pass (cut down
									// further on); packets with any other codec are skipped.
									if (!receiveVideo && codecID != 7)
									{
										break;
									}
									
									// With filter 7 no test is needed. Otherwise the frame type
									// must be enabled in the filter mask.
									boolean isVideoAvailable = videoFilter == 7;
									if (!isVideoAvailable)
										isVideoAvailable = testVideoFrame(videoFilter, firstByte); // test for active frame filter 

									if (isVideoAvailable)
									{
										// While waiting for a key frame, other frames are skipped,
										// yet they still advance lastSeq.
										if (waitForKeyFrame)
										{
											// test for key frame
											if (!FLVUtils.isVideoKeyFrame(packet))
											{
												break;
											}
											WMSLoggerFactory.getLogger(LivePlayer.class).debug(FileChunk.getChars(22 - 58, ""));
											waitForKeyFrame = false;
										}

										// The video timeline is based the same way as audio, from
										// whichever packet is sent first.
										if (firstPacketTC == -1)
										{
											pts = 0;
											firstPacketTC = timecode;
											if (sendOriginalTimecodes)
											{
												firstPacketTC = 0;
											}
										}
										else
										{
											pts = timecode - firstPacketTC;
										}
										if (pts >= 0)
										{
											amfObj = videoObj;
											lastTC = pts;
											lastVideoTC = pts;
											
											// With video turned off, an AVC packet is cut to at
											// most its first 5 bytes, taken from the result of
											// clone().
											if (!receiveVideo && codecID == 7)
											{
												packetSize = Math.min(packet.getSize(), 5);
												packet = packet.clone();
												packet.truncatePacket(packetSize);
											}
											
											sentBytes = packet.getSize();
											
											stats[2] += sentBytes;
											stats[3] += 1;
										}
									}
									else
									{
										// Frames rejected by the filter are counted in stats slots
										// 6 and 7 but not written.
										sentBytes = packet.getSize();
										
										stats[6] += sentBytes;
										stats[7] += 1;
									}
									break;
								}
								case 15:
								case 18:
								{
									// Data packets (types 15 and 18) are never skipped; a timecode
									// before the base is clamped to pts 0.
									if (firstPacketTC == -1)
									{
										pts = 0;
										firstPacketTC = timecode;
										if (sendOriginalTimecodes)
										{
											firstPacketTC = 0;
										}
									}
									else
									{
										pts = timecode - firstPacketTC;
										if (pts < 0)
											pts = 0;
									}

									amfObj = dataObj;
									lastTC = pts;
									lastDataTC = pts;
									
									stats[4] += packet.getSize();
									stats[5] += 1;

									break;
								}
								default:
									WMSLoggerFactory.getLogger(MediaStreamLivePlay.class).info(Base64.insert("", 33 + 114) + packet.getType());
									break;
							}
							
							// Updates the ring of the last 8 sent sizes. The oldest size is
							// removed from the total before the new one replaces it.
							if (sentBytes > 0)
							{
								avgPacketSizeTotal -= avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)];
								avgPacketSizeTotal += sentBytes;
								avgPacketSizes[(int)(avgPacketSizeCount % (long)avgPacketSizes.length)] = sentBytes;
								avgPacketSizeCount++;
							}
							
							// if there is a corresponding object for the data version, then it is something we want to
							// send
							if (amfObj != null)
							{
								// Send the play start if not sent and the listener valid
								if (!sentPlayStart)
								{
									// A play stop still owed from an earlier play start is written
									// before the new play start.
									if (sendPlayStop)
									{
										packetOutput += this.stream.getParent().sendPlayStop(out, pts, this.stream.getParent().getName());
										sendPlayStop = false;
									}
									packetOutput += this.stream.getParent().sendLivePlayStart(out, this.stream.getParent().getName(), pts, firstPacketTC);

									sentPlayStart = true;
									sendPlayStop = true;

									this.stream.getParent().setSendPlayStopLogEvent(true);
									WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(1234 / 225, ""), new Long(0));
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), Base64.insert("", 47 * 31), "", 200, this.stream.getParent().getName());

									this.stream.getParent().notifyActionPlay(this.stream.getParent().getName(), playStart, playLen, playTransition);

									dataObj.setNew(true);
									audioObj.setNew(true);
									videoObj.setNew(true);
								}

								// After a switch, the first sent packet is preceded by a switch
								// notice and the new stream's metadata, stamped at that packet's
								// pts.
								if (sendPlaySwitch)
								{
									sendPlaySwitch = false;									
									packetOutput += this.stream.getParent().sendLivePlaySwitch(out, stream.getName(), pts);
									
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List metaData = new ArrayList();
										metaDataProvider.onStreamStart(metaData, packet.getAbsTimecode());
										if (metaData.size() > 0)
										{										
											for (AMFPacket metaPacket : (List<AMFPacket>) metaData)
												packetOutput += packetOutput(out, this.stream.getParent(), metaPacket, pts, dataObj, workBuffer, sendChunkSize);
										}
									}
								}

								
								// One tracker per call, spanning the absolute timecodes from the
								// first to the last packet written.
								if (liveTracker == null)
								{
									liveTracker = new LiveTracker();
									liveTracker.firstTC = timecode;
								}
								liveTracker.lastTC = timecode;

								boolean sendVideoCodec = false;

								// Check to see if the previous other objects have been sent
								if (sendFirstKeyFrame)
								{
									IMediaStreamMetaDataProvider metaDataProvider = stream.getMetaDataProvider();
									if (metaDataProvider != null)
									{
										List metaData = new ArrayList();
										metaDataProvider.onStreamStart(metaData, packet.getAbsTimecode());
										if (metaData.size() > 0)
										{
											ResponseFunction respFunc = new ResponseFunction(this.stream.getParent().getClient(), this.stream.getParent().getRespAMFDataObj());
											respFunc.createSeekMessage(FileChunk.getChars(61 * 27, ""));
											respFunc.setSrc(this.stream.getParent().getSrc());
											respFunc.setType(18);
											respFunc.setTimecode(pts);
											AMFDataObj body = new AMFDataObj();
											body.put(Base64.insert("", 74 - 59), new AMFDataItem(FileChunk.getChars(1418 / 225, "")));
											respFunc.addBody(body);
											packetOutput += respFunc.write(out, true, sendChunkSize);

											for (AMFPacket metaPacket : (List<AMFPacket>) metaData)
												packetOutput += packetOutput(out, this.stream.getParent(), metaPacket, pts, dataObj, workBuffer, sendChunkSize);
										}
									}

									// newIndex is true when instant-on picked the key frame.
									// Otherwise the stream's latest key frame is used, and the
									// frames after it are not replayed.
									boolean newIndex = true;
									if (videoKeyFramePacket == null)
									{
										videoKeyFramePacket = getLastKeyFrame(stream);
										newIndex = false;
									}

									// With video turned off, no key frame is sent at start.
									if (!receiveVideo)
										videoKeyFramePacket = null;

									if (videoKeyFramePacket != null)
									{
										// The codec config goes out before the key frame on the
										// first send, so the decoder can read the key frame.
										if (sendFirstVideoFrame)
										{
											AMFPacket codecPacket = stream.getVideoCodecConfigPacket(videoKeyFramePacket.getAbsTimecode());
											if (codecPacket != null)
												packetOutput += packetOutput(out, this.stream.getParent(), codecPacket, pts, amfObj, workBuffer, sendChunkSize);
											sendFirstVideoFrame = false;
											sendVideoCodec = true;
										}

										if (sendVideoCodec && isEnhancedSeekCapable)
										{
											packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoKeyFramePacket.getFirstByte(), true), pts, amfObj, workBuffer, sendChunkSize);
										}

										stats[2] += videoKeyFramePacket.getSize();
										stats[3] += 1;
										packetOutput += packetOutput(out, this.stream.getParent(), videoKeyFramePacket, pts, videoObj, workBuffer, sendChunkSize);
										videoObj.setNew(true);

										// Enhanced-seek clients also get the non-disposable video
										// frames from just after the instant-on key frame up to
										// the current packet. They all carry the current pts and
										// are bracketed by the seek markers.
										if (isEnhancedSeekCapable)
										{
											// One past the key frame's list index. For example,
											// startSeq 100 and key frame seq 110 give 11, the
											// frame right after the key frame.
											int keyFrameOffset = (int) (videoKeyFramePacket.getSeq() - startSeq + 1);

											if (newIndex)
												waitForKeyFrame = false;

											// The replay only runs when the key frame is still
											// inside this buffer.
											if (newIndex && (keyFrameOffset >= 0 && keyFrameOffset < lenght))
											{
												int processedCount = 0;
												for (int nn = keyFrameOffset; nn < n; nn++)
												{
													AMFPacket sendPacket = (AMFPacket) packets.get(nn);
													if (sendPacket.getType() == 9 && FLVUtils.getFrameType(sendPacket.getFirstByte()) != FLVUtils.FLV_DFRAME)
													{
														stats[2] += sendPacket.getSize();
														stats[3] += 1;

														packetOutput += packetOutput(out, this.stream.getParent(), sendPacket, pts, videoObj, workBuffer, sendChunkSize);
														processedCount++;
													}
												}
											}
										}

										if (sendVideoCodec && isEnhancedSeekCapable)
										{
											packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), videoKeyFramePacket.getFirstByte(), false), pts, amfObj, workBuffer, sendChunkSize);
										}
										sendVideoCodec = false;
									}

									// Trackers created before this batch are now excluded from lag
									// measurement.
									trackerStartSeq = liveTracker.trackerSeq;

									sendFirstKeyFrame = false;
									lastReceiveAudio = receiveAudio;
									lastReceiveVideo = receiveVideo;
									lastReceiveVideoFPS = receiveVideoFPS;
								}
								else
								{
									// After start, a change in receiveAudio sends an empty audio
									// packet. Turning audio back on is also announced with a seek
									// notice at the current pts.
									if (lastReceiveAudio != receiveAudio)
									{
										if (receiveAudio)
										{
											packetOutput += this.stream.getParent().sendLivePlaySeek(out, this.stream.getParent().getName(), pts);
										}

										// An empty audio packet counted in stats[1] with no bytes.
										AMFPacket audioCodecPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (audioCodecPacket != null)
										{
											stats[0] += 0;
											stats[1] += 1;
											packetOutput += packetOutput(out, this.stream.getParent(), audioCodecPacket, pts, audioObj, workBuffer, sendChunkSize);
										}
										
										lastReceiveAudio = receiveAudio;
									}
								}

								// If this is the first time the codecs are being sent, then send the header packet
								if (sendFirstAudioFrame || sendFirstVideoFrame)
								{
									// If the there is the audio frame and audio is allowed
									if ((packetType == 8) && (sendFirstAudioFrame))
									{
										// Before the first audio packet, an empty audio packet and
										// the audio codec config matching this packet's timecode
										// are sent.
										AMFPacket audioCodecPacket = new AMFPacket(8, stream.getSrc(), 0);
										if (audioCodecPacket != null)
										{
											stats[0] += 0;
											stats[1] += 1;
											packetOutput += packetOutput(out, this.stream.getParent(), audioCodecPacket, pts, audioObj, workBuffer, sendChunkSize);
											audioObj.setNew(true);
										}
										
										// The config is looked up by the packet's absolute
										// timecode; nothing is sent if the stream has none.
										audioCodecPacket = stream.getAudioCodecConfigPacket(packet.getAbsTimecode());
										if (audioCodecPacket != null)
											packetOutput += packetOutput(out, this.stream.getParent(), audioCodecPacket, pts, amfObj, workBuffer, sendChunkSize);
										sendFirstAudioFrame = false;
									}
									else if ((packetType == 9) && (sendFirstVideoFrame))
									{
										// Before the first video packet, the codec config for its
										// timecode is sent; the packet is then bracketed by
										// enhanced-seek markers below.
										AMFPacket codecPacket = stream.getVideoCodecConfigPacket(packet.getAbsTimecode());
										if (codecPacket != null)
											packetOutput += packetOutput(out, this.stream.getParent(), codecPacket, pts, amfObj, workBuffer, sendChunkSize);
										sendFirstVideoFrame = false;
										sendVideoCodec = true;
									}
								}

								// The trace uses the first 30 packets of each type to keep moving
								// the baseline. After that it logs each packet's drift from that
								// pace.
								if (timecodeDebug != null)
								{
									long outputMillis = System.currentTimeMillis();
									
									if (packetType == 8)
									{
										// During the first 30 packets only the baseline moves, and
										// nothing is logged.
										if (timecodeDebug.audioCount < 30)
										{
											timecodeDebug.audioStartMillis = outputMillis;
											timecodeDebug.audioStartTC = pts;
											timecodeDebug.audioCount++;
											timecodeDebug.audioLastTC = pts;
										}
										else
										{
											String pbyteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2); 
											String packetSizeStr = StringUtils.intToStr(packet.getSize(), 5);
											// delta is the expected output time minus the actual
											// time. For example, with baseline 1000 ms at pts 0,
											// pts 2000 output at 2900 gives +100, meaning output
											// ahead of pace.
											long delta = (timecodeDebug.audioStartMillis + (pts - timecodeDebug.audioStartTC)) - outputMillis;
											String deltaStr = "" + delta;
											if (delta > 0)
												deltaStr = " " + deltaStr;
											long packetAge = (pts - timecodeDebug.audioLastTC);
											String debugStr = FileChunk.getChars(630 / 116, "") + this.stream.getParent().getContextStr() + FileChunk.getChars(61 * 3, "") + pbyteStr + FileChunk.getChars(33 - 37, "") + packetSizeStr + Base64.insert("", 251 / 38) + pts + "" + packetAge + "" + outputMillis + "" + deltaStr;
											if (isDebugLog)
											{
												WMSLoggerFactory.getLogger(null).debug(debugStr);
											}
											else
											{
												WMSLoggerFactory.getLogger(null).info(debugStr);
											}
											
											timecodeDebug.audioLastTC = pts;
										}
									}
									else if (packetType == 9)
									{
										if (timecodeDebug.videoCount < 30)
										{
											timecodeDebug.videoStartMillis = outputMillis;
											timecodeDebug.videoStartTC = pts;
											timecodeDebug.videoLastTC = pts;
											timecodeDebug.videoCount++;
										}
										else
										{
											String pbyteStr = StringUtils.intToHexStr(packet.getFirstByte() & 0xff, 2); 
											String packetSizeStr = StringUtils.intToStr(packet.getSize(), 5);
											
											long delta = (timecodeDebug.videoStartMillis + (pts - timecodeDebug.videoStartTC)) - outputMillis;
											String deltaStr = "" + delta;
											if (delta > 0)
												deltaStr = " " + deltaStr;
											
											long packetAge = (pts - timecodeDebug.videoLastTC);
											
											String debugStr = FileChunk.getChars(45 + 100, "") + this.stream.getParent().getContextStr() + FileChunk.getChars(159 / 32, "") + pbyteStr + Base64.insert("", 1002 / 172) + packetSizeStr + FileChunk.getChars(1083 / 251, "") + pts + "" + packetAge + "" + outputMillis + "" + deltaStr;
											if (isDebugLog)
											{
												WMSLoggerFactory.getLogger(null).debug(debugStr);
											}
											else
											{
												WMSLoggerFactory.getLogger(null).info(debugStr);
											}
											
											timecodeDebug.videoLastTC = pts;
										}
									}
								}
								
								// The markers bracket the current packet only when its codec
								// config was sent just now, and only for enhanced-seek clients.
								if (sendVideoCodec && isEnhancedSeekCapable)
								{
									packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), true), pts, amfObj, workBuffer, sendChunkSize);
								}

								packetOutput += packetOutput(out, this.stream.getParent(), packet, pts, amfObj, workBuffer, sendChunkSize);
								
								if (sendVideoCodec && isEnhancedSeekCapable)
								{
									packetOutput += packetOutput(out, this.stream.getParent(), getEnhanceSeekPacket(this.stream.getParent(), packet.getFirstByte(), false), pts, amfObj, workBuffer, sendChunkSize);
								}
								sendVideoCodec = false;
							}

							// Every packet examined, whether sent or skipped, moves the resume
							// point.
							lastSeqSent = packet.getSeq();
							
							// If there is a playLen then make sure you don't go over the time
							if ((playLen > 0) && (pts >= Math.round(playLen)))
							{
								// Ends playback at the first packet whose pts reaches playLen
								// rounded. For example, playLen 30000.4 stops at pts 30000 or
								// later. The stop log event and stop notification fire once.
								if (this.stream.getParent().isSendPlayStopLogEvent())
								{
									this.stream.getParent().setSendPlayStopLogEvent(false);
									WMSLoggerFactory.getLogger(ModuleCore.class).info(null, this.stream.getParent(), FileChunk.getChars(58 - 26, ""), "", 200, this.stream.getParent().getName());

									this.stream.getParent().notifyActionStop();
								}

								packetOutput += this.stream.getParent().sendPlayStatus(out, pts, 2, 0, 0);
								packetOutput += this.stream.getParent().sendPlayStop(out, pts, this.stream.getParent().getName());
								playlistEnd = true;
								break;
							}
						}
						
						// After dropping to key frames only or to no video, the next call resumes
						// video at a key frame.
						if (videoFilter == 0 || videoFilter == 1)
						{
							waitForKeyFrame = true;
						}

						// lastSeq is kept when nothing was handled, so packets not yet examined
						// are picked up next call.
						if (lastSeqSent != -1)
							lastSeq = lastSeqSent;						
					} // end seqDiff < lenght
				}
			}

			// Write mode follows the average only after more than 16 packets have been sized, so
			// the 8-slot ring is full.
			long avgPacketSize = 0;
			// For example, 8 recent sizes of 400 bytes give an average of 400, below the default
			// 500, so referenceWrite turns off.
			if (avgPacketSizeCount > (avgPacketSizes.length << 1))
			{
				avgPacketSize = avgPacketSizeTotal / avgPacketSizes.length;
				if (referenceWritePacketSizeThreshold > 0)
					referenceWrite = avgPacketSize >= referenceWritePacketSizeThreshold;
			}
			
			if (isDebugLog)
			{
				notifyTimecode = System.currentTimeMillis();
				
				// The debug summary reports the wall-clock gap since the previous summary; the
				// first one reports 0.
				long deliveryDelta = lastSendTime == -1 ? 0 : notifyTimecode - lastSendTime;
				lastSendTime = notifyTimecode;
				WMSLoggerFactory.getLogger(LivePlayer.class).debug(Base64.insert("", 97 - 77) + this.stream.getParent().getClientId() + FileChunk.getChars(-11 - -18, "") + packetOutput + "" + avgPacketSize + FileChunk.getChars(143 / 41, "") + videoFilter + FileChunk.getChars(41 * 15, "") + deliveryDelta + FileChunk.getChars(544 / 133, "") + behindTC + Base64.insert("", -7 - -57) + referenceWrite);
			}

			// Put the tracker in the response listener
			if (liveTracker != null)
			{
				// The tracker rides on the client's pending write tracker. A later call reads its
				// progress from the last completed tracker to measure lag.
				liveTracker.totalLen = packetOutput;
				lastSentLiveTracker = liveTracker;
				writeListener.getPendingTracker().putInfo(trackerTag, liveTracker);
			}
		}

		return packetOutput;
	}

	/**
	 * playLen 0 selects single key-frame playback; any other value, including the default -1,
	 * streams continuously.
	 */
	public int play(IMediaStream stream, OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[])
	{
		if (playLen == 0)
		{
			return playKeyFrame(stream, out, audioObj, videoObj, dataObj, stats);
		}
		else
		{
			return playAll(stream, out, audioObj, videoObj, dataObj, stats);
		}
	}

	/**
	 * Looks up the stream by the player's current name on each call, so a rename after a switch
	 * takes effect. It returns 0 if the player is closed or the stream is absent.
	 */
	public int play(OutputStream out, AMFObj audioObj, AMFObj videoObj, AMFObj dataObj, long stats[])
	{
		int packetOutput = 0;
		if (!this.stream.getParent().isOpen())
			return 0;

		IMediaStream streamObj = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());

		if (streamObj != null)
			packetOutput += play(streamObj, out, audioObj, videoObj, dataObj, stats);

		return packetOutput;
	}

	/**
	 * Only reports whether the player is open; the argument is not used.
	 */
	public boolean play(IMediaStream clear)
	{
		// Check to see if the listener is valid
		if (!this.stream.getParent().isOpen())
			return false;

		return true;
	}

	/**
	 * Reports whether the named stream exists. The not-found notice goes out only on the first
	 * call after construction or a reset, even if the stream appears later.
	 */
	public boolean play()
	{
		IMediaStream stream = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
		if (stream == null)
		{
			if (sendStreamNotFound)
			{
				this.stream.getParent().sendStreamNotFound(this.stream.getParent().getName());
			}
		}
		// Cleared whether or not the stream was found, so a later missing stream is not reported.
		sendStreamNotFound = false;

		return stream != null;
	}

	public void pause(int pause, long timecode)
	{
	}

	public void pauseRaw(int pause, long timecode)
	{

	}

	public void seek(int timecode)
	{
	}

	public void setBufferTime(int time)
	{
	}

	public void shutdown()
	{
	}

	/**
	 * Only forgets the resume point, so the next call starts from the oldest buffered packet; the
	 * start flags stay as they are.
	 */
	public void close()
	{
		synchronized (lock)
		{
			lastSeq = -1;
		}
	}

	public void stopName(String name, String srcName, String streamName, String mediaName, double playStart, double playLen, int playTransition)
	{
	}

	/**
	 * Records a pending switch to another stream, applied later by playAllInternal and playAll.
	 * When the stream type enables it, the name is first mapped through the media caster naming
	 * rules.
	 */
	public void switchName(String newStream, String srcPath, String trgPath,String newStreamGroupName, double playStart, double playLen, int playTransition)
	{
		IMediaStream stream = this.stream.getParent();
		IApplicationInstance appInstance = stream.getStreams().getAppInstance();
		String streamType = this.stream.getParent().getStreamType();
		boolean mapCasterName = false;

		StreamItem streamItem = appInstance.getVHost().getStreamTypes().getStreamDef(streamType);
		if (streamItem != null)
		{
			mapCasterName = streamItem.getProperties().getPropertyBoolean(Base64.insert("", 6 - -38), mapCasterName);
		}

		// The mapping uses the player's client and app instance to turn the requested name into a
		// caster stream name.
		if (mapCasterName)
		{
			newStream = MediaStreamMediaCasterUtils.mapMediaCasterName(appInstance, stream.getClient(), newStream);
		}

		// Replaces any switch already pending; the playStart and playLen arguments are not used
		// here.
		liveSwitch.set(new LivePlayerSwitch(newStream, srcPath, playTransition));
	}

	/**
	 * Only stores the play range and transition; the names are not used, and nothing is sent until
	 * the next play call.
	 */
	public void setName(String streamName, String srcPath, String trgPath, String groupName, double playStart, double playLen, int playTransition)
	{
		this.playStart = playStart;
		this.playLen = playLen;
		this.playTransition = playTransition;
	}

	public void interruptPlay()
	{

	}
	
	public void startPlay()
	{
		
	}
	
	public void switchPlay()
	{
		
	}

	/**
	 * Publishes the last pts, clamped to 0, as a global log value, but only if that value has not
	 * already been set.
	 */
	public void updateLoggingValues()
	{
		long logTC = lastTC;
		if (logTC < 0)
			logTC = 0;
		if (!WMSLoggerFactory.isGlobalLogValueSet(Base64.insert("", 47 + 66)))
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(24 - -29, ""), new Long(logTC));
	}

	public double length()
	{
		return 0;
	}

	public long size()
	{
		return 0;
	}

	/**
	 * Closes out the play session for logging if a stop is still owed, then resets without
	 * seeking, so playback restarts from the oldest buffered packet.
	 */
	public void resetNoLookup()
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(FileChunk.getChars(15 + 59, ""), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), Base64.insert("", 26 + 33), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}
		resetInternal(true, false);
	}

	/**
	 * Closes out the session like resetNoLookup. The reset always positions at the newest buffered
	 * packet; useLast is passed only as the first reset argument.
	 */
	public void reset(boolean useLast)
	{
		if (stream.getParent().isSendPlayStopLogEvent())
		{
			stream.getParent().setSendPlayStopLogEvent(false);
			WMSLoggerFactory.putGlobalLogValue(Base64.insert("", 127 - 4), new Long(lastTC));
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, stream.getParent(), FileChunk.getChars(17 * 49, ""), "", 200, stream.getParent().getName());

			stream.getParent().notifyActionStop();
		}
		resetInternal(useLast, true);
	}

	/**
	 * Returns every piece of playback state to its start values under the lock, including a
	 * pending switch. When useLastSeq is true, lastSeq becomes the newest buffered packet's seq,
	 * so only packets arriving after the reset are sent.
	 */
	protected void resetInternal(boolean resetLastSeq, boolean useLastSeq)
	{
		synchronized (lock)
		{
			lastSeq = -1;
			lastAudioTC = -1;
			lastVideoTC = -1;
			lastDataTC = -1;
			lastTC = -1;
			firstPacketTC = -1;
			sendFirstKeyFrame = true;
			checkStreamProperties = true;
			sendFirstVideoFrame = true;
			sendFirstAudioFrame = true;
			sentPlayStart = false;
			lastSendTime = -1;
			waitForKeyFrame = true;
			lastTCOffset = 0;
			lastSentLiveTracker = null;
			trackerStartSeq = -1;
			trackerBufferTime = 0;
			lastReceiveAudio = true;
			lastReceiveVideo = true;
			lastReceiveVideoFPS = -1;
			playlistEnd = false;
			bufferEmptyOnce = false;
			sendStreamNotFound = true;
			waitForBufferFillStarTime = -1;
			liveSwitch.set(null);
			sendPlaySwitch = false;
			
			// If the stream is missing or empty, lastSeq stays -1 and playback starts from the
			// oldest packet.
			if (useLastSeq)
			{
				IMediaStream streamObj = this.stream.getParent().getStreams().getStream(this.stream.getParent().getName());
				if (streamObj != null)
				{
					AMFPacket lastPacket = getLastPacket(streamObj);
					if (lastPacket != null)
					{
						lastSeq = lastPacket.getSeq();
					}
				}
			}
		}
	}
	
	/**
	 * The accessors report pts values relative to firstPacketTC, or -1 after a reset until a
	 * packet of that type is sent.
	 */
	public long getLastTimecodeOffset()
	{
		return lastTCOffset;
	}
	
	public long getLastSentVideoTC()
	{
		return lastVideoTC;
	}
	
	public long getLastSentAudioTC()
	{
		return lastAudioTC;
	}
	
	public long getLastSentDataTC()
	{
		return lastDataTC;
	}
	
	/**
	 * Returns the video filter from the last lag check: 7 all, 3 no disposable frames, 1 key
	 * frames only, 0 none.
	 */
	public int getLastVideoFilter()
	{
		return lastTCFilter;
	}
}
