package com.lanteza.wms.stream;

import com.lanteza.util.ElapsedTimer;
import com.lanteza.util.IOPerformanceCounter;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.media.h264.H264SEIMessages;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.io.File;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

// A media stream of an application instance: its name, state, publish counters and the player it hands play to
public class MediaStream extends MediaStreamBase implements IMediaStream
{
	/**
	 * These names are used for outgoing status messages and also as the keys under which the
	 * status callbacks are registered.
	 */
	private static final String ONSTATUS = "onStatus";
	private static final String ONPLAYSTATUS = "onPlayStatus";

	protected MediaStreamMap streams = null;
	/**
	 * src is the stream id written into control message bodies and status replies.
	 */
	protected int src = 0;
	protected WMSProperties properties = new WMSProperties();
	protected IClient client = null;
	protected INetConnection netConnection = null;
	protected IHTTPStreamerSession httpStreamerSession = null;
	protected RTPStream rtpStream = null;
	protected IMediaStreamPlay player = null;
	protected IMediaStreamMetaDataProvider metaDataProvider = null;

	protected String name = "";
	protected String ext = "flv";
	protected String queryStr = "";
	protected String streamType = null;

	protected boolean open = false;
	protected boolean play = false;
	protected boolean isPlaying = true; // not paused: only the player's pause (ModuleCore.pause) clears it, and a pause sent before play is kept
	protected boolean record = false;
	protected boolean append = false;
	protected boolean mediaCasterPlay = true;
	protected boolean transcodeResult = false;
	protected boolean mergeOnMetadata = true;
	protected boolean receiveAudio = true;
	protected boolean receiveVideo = true;
	protected int receiveVideoFPS = -1;
	protected int bufferTime = 0;
	protected FastPlaySettings fastPlaySettings = null;

	protected int audioSize = 0;
	protected int videoSize = 0;
	protected int dataSize = 0;
	protected int dataType = 18;
	protected int headerSize = 0;
	protected long audioTC = 0;
	protected long videoTC = 0;
	protected long dataTC = 0;

	protected String liveStreamPacketizer = null;
	protected String liveStreamRepeater = null;
	protected String liveStreamPacketizerList = null;
	protected String liveStreamTranscoderList = null;
	protected String dvrRecorderList = null;
	protected Map<String, ILiveStreamTranscoder> liveStreamTranscoders = new HashMap<String, ILiveStreamTranscoder>();
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();
	protected Map<String, IMediaStreamCallback> callbacks = new HashMap<String, IMediaStreamCallback>();

	protected boolean sendPlayStopLogEvent = false;
	protected boolean sendPublishStopLogEvent = false;
	protected boolean sendRecordStopLogEvent = false;

	protected ElapsedTimer elapsedTime = new ElapsedTimer();
	protected IOPerformanceCounter mediaIOPerformance = new IOPerformanceCounter();
	protected int tss = -1;

	/**
	 * Properties are merged into this stream's own map rather than replacing it, so a null
	 * argument leaves the map as it was and later changes to the argument are not seen.
	 */
	public void init(MediaStreamMap streams, int src, WMSProperties properties)
	{
		this.streams = streams;
		this.src = src;
		if (properties != null)
			this.properties.putAll(properties);
	}

	public void shutdown()
	{
		// Without a player, shutdown, close, play, length, size and the naming calls do nothing or
		// return false or 0.
		if (player != null)
			player.shutdown();
	}

	public void close()
	{
		// The stream is marked closed before the player closes, so a later setName no longer
		// touches the stream map.
		open = false;
		if (player != null)
			player.close();
	}

	public void reset()
	{
		// Clears only the publish sizes and timecodes; name, flags and player are kept.
		audioSize = 0;
		videoSize = 0;
		dataSize = 0;
		audioTC = 0;
		videoTC = 0;
		dataTC = 0;
	}

	public void publish()
	{
	}

	public void trim()
	{
	}

	public void flush()
	{
	}

	public void startPublishing()
	{
	}

	public void stopPublishing()
	{
	}

	public boolean play()
	{
		return player != null && player.play();
	}

	public double length()
	{
		return player != null ? player.length() : 0;
	}

	public long size()
	{
		return player != null ? player.size() : 0;
	}

	public String getName()
	{
		return name;
	}

	// an open stream that is not played is published: its name finds it in the stream map
	public void setName(String name)
	{
		this.name = name;
		if (open && !play && streams != null)
			streams.setStreamName(this, name);
	}

	/**
	 * Never touches the stream map, even for an open stream that is being published.
	 */
	public void setJustName(String name)
	{
		this.name = name;
	}

	public void setName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset)
	{
		// A null ext or queryStr keeps the current value, but the player still gets the null
		// arguments.
		this.name = name;
		if (ext != null)
			this.ext = ext;
		if (queryStr != null)
			this.queryStr = queryStr;
		if (player != null)
			player.setName(name, ext, queryStr, oldName, playStart, playLen, playReset);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.switchName(name, oldName, ext, queryStr, playStart, playLen, playReset);
	}

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset)
	{
		if (player != null)
			player.stopName(name, oldName, ext, queryStr, playStart, playLen, playReset);
	}

	public String getExt()
	{
		return ext;
	}

	public void setExt(String ext)
	{
		this.ext = ext;
	}

	public String getQueryStr()
	{
		return queryStr;
	}

	public void setQueryStr(String queryStr)
	{
		this.queryStr = queryStr;
	}

	public String getStreamType()
	{
		return streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	public String getContextStr()
	{
		// With no stream map or app instance, the context is just the stream name.
		IApplicationInstance appInstance = streams != null ? streams.getAppInstance() : null;
		return (appInstance != null ? appInstance.getContextStr() + "/" : "") + name;
	}

	public int getSrc()
	{
		return src;
	}

	public void setSrc(int src)
	{
		this.src = src;
	}

	public MediaStreamMap getStreams()
	{
		return streams;
	}

	public WMSProperties getProperties()
	{
		return properties;
	}

	public IClient getClient()
	{
		return client;
	}

	public void setClient(IClient client)
	{
		this.client = client;
	}

	public int getClientId()
	{
		// The id comes from the client first, then from the net connection, and is -1 when neither
		// is set.
		if (client != null)
			return client.getClientId();
		if (netConnection != null)
			return netConnection.getClientId();
		return -1;
	}

	public INetConnection getNetConnection()
	{
		return netConnection;
	}

	public void setNetConnection(INetConnection netConnection)
	{
		this.netConnection = netConnection;
	}

	public void setHTTPStreamerSession(IHTTPStreamerSession httpStreamerSession)
	{
		this.httpStreamerSession = httpStreamerSession;
	}

	public RTPStream getRTPStream()
	{
		return rtpStream;
	}

	public void setRTPStream(RTPStream rtpStream)
	{
		this.rtpStream = rtpStream;
	}

	public IMediaStreamPlay getPlayer()
	{
		return player;
	}

	public void setPlayer(IMediaStreamPlay player)
	{
		this.player = player;
	}

	public boolean isOpen()
	{
		return open;
	}

	public void setOpen(boolean open)
	{
		this.open = open;
	}

	public boolean isPlay()
	{
		return play;
	}

	public void setPlay(boolean play)
	{
		this.play = play;
	}

	public boolean isPlaying()
	{
		return isPlaying;
	}

	public void setIsPlaying(boolean isPlaying)
	{
		this.isPlaying = isPlaying;
	}

	public boolean isRecord()
	{
		return record;
	}

	public void setRecord(boolean record)
	{
		this.record = record;
	}

	public boolean isAppend()
	{
		return append;
	}

	public void setAppend(boolean append)
	{
		this.append = append;
	}

	public boolean isMediaCasterPlay()
	{
		return mediaCasterPlay;
	}

	public void setMediaCasterPlay(boolean mediaCasterPlay)
	{
		this.mediaCasterPlay = mediaCasterPlay;
	}

	public boolean isTranscodeResult()
	{
		return transcodeResult;
	}

	public void setTranscodeResult(boolean transcodeResult)
	{
		this.transcodeResult = transcodeResult;
	}

	public boolean isMergeOnMetadata()
	{
		return mergeOnMetadata;
	}

	public void setMergeOnMetadata(boolean mergeOnMetadata)
	{
		this.mergeOnMetadata = mergeOnMetadata;
	}

	public boolean isReceiveAudio()
	{
		return receiveAudio;
	}

	public void setReceiveAudio(boolean receiveAudio)
	{
		this.receiveAudio = receiveAudio;
	}

	public boolean isReceiveVideo()
	{
		return receiveVideo;
	}

	public void setReceiveVideo(boolean receiveVideo)
	{
		this.receiveVideo = receiveVideo;
	}

	public int getReceiveVideoFPS()
	{
		return receiveVideoFPS;
	}

	public void setReceiveVideoFPS(int receiveVideoFPS)
	{
		this.receiveVideoFPS = receiveVideoFPS;
	}

	public int getBufferTime()
	{
		return bufferTime;
	}

	/**
	 * The buffer time is stored even with no player yet; only a player that is set now is told.
	 */
	public void setBufferTime(int bufferTime)
	{
		this.bufferTime = bufferTime;
		if (player != null)
			player.setBufferTime(bufferTime);
	}

	public FastPlaySettings getFastPlaySettings()
	{
		return fastPlaySettings;
	}

	public void setFastPlaySettings(FastPlaySettings fastPlaySettings)
	{
		this.fastPlaySettings = fastPlaySettings;
	}

	public boolean[] getAccess(IClient client, String streamName)
	{
		// A null client gets both read and write access; index 0 is read and index 1 is write.
		if (client == null)
			return new boolean[]{true, true};
		return new boolean[]{hasAccess(client.getStreamReadAccess(), streamName), hasAccess(client.getStreamWriteAccess(), streamName)};
	}

	// an access list holds path prefixes separated by ';', "*" or "/" for all
	public static boolean hasAccess(String accessList, String name)
	{
		// A null list grants nothing.
		if (accessList == null)
			return false;
		// A leading '/' is ignored on both sides, and a match is a plain text prefix, so "live"
		// also grants "livestream".
		String path = name.startsWith("/") ? name.substring(1) : name;
		for (String item : accessList.split(";"))
		{
			item = item.trim();
			if (item.equals("*") || item.equals("/"))
				return true;
			if (item.startsWith("/"))
				item = item.substring(1);
			// Empty items, such as from ";;", grant nothing.
			if (item.length() > 0 && path.startsWith(item))
				return true;
		}
		return false;
	}

	public int getAudioSize()
	{
		return audioSize;
	}

	public void setAudioSize(int audioSize)
	{
		this.audioSize = audioSize;
	}

	public int getVideoSize()
	{
		return videoSize;
	}

	public void setVideoSize(int videoSize)
	{
		this.videoSize = videoSize;
	}

	public int getDataSize()
	{
		return dataSize;
	}

	public void setDataSize(int dataSize)
	{
		this.dataSize = dataSize;
	}

	public int getDataType()
	{
		return dataType;
	}

	public void setDataType(int dataType)
	{
		this.dataType = dataType;
	}

	public int getHeaderSize()
	{
		return headerSize;
	}

	public void setHeaderSize(int headerSize)
	{
		this.headerSize = headerSize;
	}

	public long getAudioTC()
	{
		return audioTC;
	}

	public void setAudioTC(long audioTC)
	{
		this.audioTC = audioTC;
	}

	public void setAudioTC(long audioTC, boolean isAbsolute)
	{
		// A relative value adds to the current one: 1000 followed by setAudioTC(40, false) gives
		// 1040.
		this.audioTC = isAbsolute ? audioTC : this.audioTC + audioTC;
	}

	public long getVideoTC()
	{
		return videoTC;
	}

	public void setVideoTC(long videoTC)
	{
		this.videoTC = videoTC;
	}

	public void setVideoTC(long videoTC, boolean isAbsolute)
	{
		this.videoTC = isAbsolute ? videoTC : this.videoTC + videoTC;
	}

	public long getDataTC()
	{
		return dataTC;
	}

	public void setDataTC(long dataTC)
	{
		this.dataTC = dataTC;
	}

	public void setDataTC(long dataTC, boolean isAbsolute)
	{
		this.dataTC = isAbsolute ? dataTC : this.dataTC + dataTC;
	}

	public int getAudioMissing()
	{
		return audioSize;
	}

	public int getVideoMissing()
	{
		return videoSize;
	}

	public int getDataMissing()
	{
		return dataSize;
	}

	public void startAudioPacket()
	{
	}

	public void startVideoPacket()
	{
	}

	public void startDataPacket()
	{
	}

	public void addAudioData(byte[] data, int offset, int size)
	{
	}

	public void addVideoData(byte[] data, int offset, int size)
	{
	}

	public void addDataData(byte[] data, int offset, int size)
	{
	}

	public int getPublishAudioCodecId()
	{
		return -1;
	}

	public void setPublishAudioCodecId(int codecId)
	{
	}

	public int getPublishVideoCodecId()
	{
		return -1;
	}

	public void setPublishVideoCodecId(int codecId)
	{
	}

	public boolean isPublishStreamReady(boolean checkAudio, boolean checkVideo)
	{
		return false;
	}

	public AMFPacket getLastPacket()
	{
		return null;
	}

	public AMFPacket getLastKeyFrame()
	{
		return null;
	}

	public List<AMFPacket> getPlayPackets()
	{
		return null;
	}

	public AMFPacket getAudioCodecConfigPacket(long timecode)
	{
		return null;
	}

	public AMFPacket getVideoCodecConfigPacket(long timecode)
	{
		return null;
	}

	public IMediaStreamMetaDataProvider getMetaDataProvider()
	{
		return metaDataProvider;
	}

	public void setMetaDataProvider(IMediaStreamMetaDataProvider metaDataProvider)
	{
		this.metaDataProvider = metaDataProvider;
	}

	public String getLiveStreamPacketizer()
	{
		return liveStreamPacketizer;
	}

	public void setLiveStreamPacketizer(String liveStreamPacketizer)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
	}

	public String getLiveStreamRepeater()
	{
		return liveStreamRepeater;
	}

	public void setLiveStreamRepeater(String liveStreamRepeater)
	{
		this.liveStreamRepeater = liveStreamRepeater;
	}

	public void initLiveStreamRepeating(String liveStreamPacketizer, String liveStreamRepeater)
	{
		this.liveStreamPacketizer = liveStreamPacketizer;
		this.liveStreamRepeater = liveStreamRepeater;
		// The names are always stored, but only a live player is passed them.
		if (player instanceof MediaStreamLivePlayAbstract)
			((MediaStreamLivePlayAbstract)player).initLiveStreamRepeating(liveStreamPacketizer, liveStreamRepeater);
	}

	public ILiveStreamPacketizer getLiveStreamPacketizer(String name)
	{
		return null;
	}

	public String getLiveStreamPacketizerList()
	{
		return liveStreamPacketizerList;
	}

	public void setLiveStreamPacketizerList(String liveStreamPacketizerList)
	{
		this.liveStreamPacketizerList = liveStreamPacketizerList;
	}

	public String getLiveStreamTranscoderList()
	{
		return liveStreamTranscoderList;
	}

	public void setLiveStreamTranscoderList(String liveStreamTranscoderList)
	{
		this.liveStreamTranscoderList = liveStreamTranscoderList;
	}

	public ILiveStreamTranscoder getLiveStreamTranscoder(String name)
	{
		synchronized (liveStreamTranscoders)
		{
			return liveStreamTranscoders.get(name);
		}
	}

	public void putLiveStreamTranscoder(String name, ILiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized (liveStreamTranscoders)
		{
			liveStreamTranscoders.put(name, liveStreamTranscoder);
		}
	}

	public String getDvrRecorderList()
	{
		return dvrRecorderList;
	}

	public void setDvrRecorderList(String dvrRecorderList)
	{
		this.dvrRecorderList = dvrRecorderList;
	}

	public void putDvrRecorder(String name, ILiveStreamDvrRecorder liveStreamDvrRecorder)
	{
		synchronized (dvrRecorders)
		{
			dvrRecorders.put(name, liveStreamDvrRecorder);
		}
	}

	public AMFObj getRespAMFAudioObj()
	{
		return client != null ? client.getRespAMFAudioObj(this) : null;
	}

	public AMFObj getRespAMFDataObj()
	{
		return client != null ? client.getRespAMFDataObj(this) : null;
	}

	// RTMP user control message (type 4, chunk stream 2): event type then stream id
	private ResponseFunction controlMessage(int eventType)
	{
		// Body: a 2-byte event type, then a 4-byte stream id, both big-endian; event 0 on stream 1
		// gives 00 00 00 00 00 01.
		byte[] body = new byte[6];
		body[0] = (byte)(eventType >> 8);
		body[1] = (byte)eventType;
		body[2] = (byte)(src >> 24);
		body[3] = (byte)(src >> 16);
		body[4] = (byte)(src >> 8);
		body[5] = (byte)src;
		ResponseFunction resp = new ResponseFunction(client);
		resp.setMessageBytes(body);
		resp.setType(4);
		resp.setRetAMFNumber(2);
		return resp;
	}

	// a burst is framed by the buffer empty (31) and buffer ready (32) events
	public byte[] getBurstStartStop(boolean isStart)
	{
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		// True sends event 31 and false sends 32, each written at once with the current chunk
		// size.
		controlMessage(isStart ? 31 : 32).write(out, true, getSendChunkSize());
		return out.toByteArray();
	}

	public int sendControlBytes(int type, OutputStream out)
	{
		return controlMessage(type).write(out, true, getSendChunkSize());
	}

	private int getSendChunkSize()
	{
		// Without a client, the RTMP default chunk size of 128 is used.
		return client != null ? client.getSendChunkSize() : 128;
	}

	private AMFDataObj statusObj(String level, String code, String description, String details)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem(level));
		info.put("code", new AMFDataItem(code));
		info.put("description", new AMFDataItem(description));
		if (details != null)
			info.put("details", new AMFDataItem(details));
		// The id goes out as an AMF number, so it is widened to double; it is -1 with no client or
		// connection.
		info.put("clientid", new AMFDataItem((double)getClientId()));
		return info;
	}

	private ResponseFunction statusMessage(AMFDataObj info, long timecode)
	{
		ResponseFunction resp = new ResponseFunction(this, getDataAMFObj());
		resp.createDefaultMessage(ONSTATUS, 0.0);
		resp.setSrc(src);
		// Negative timecodes are sent as 0.
		resp.setTimecode(timecode < 0 ? 0 : timecode);
		resp.addBody(info);
		return resp;
	}

	private ResponseFunction playStatusMessage(AMFDataObj info, long timecode)
	{
		ResponseFunction resp = new ResponseFunction(this, getDataAMFObj());
		resp.createPlayStatusMessage(ONPLAYSTATUS);
		resp.setSrc(src);
		// Play status goes out as message type 18, an AMF0 data message.
		resp.setType(18);
		resp.setTimecode(timecode < 0 ? 0 : timecode);
		resp.addBody(info);
		return resp;
	}

	private AMFObj getDataAMFObj()
	{
		AMFObj dataObj = getRespAMFDataObj();
		// Falls back to a fresh AMFObj when there is no client or it has none.
		return dataObj != null ? dataObj : new AMFObj(5);
	}

	private int sendOrQueue(ResponseFunction resp, OutputStream out)
	{
		// With an output, the message is written at once and its byte count returned. Otherwise it
		// is queued on the client's response functions, or on the net connection's, and 0 is
		// returned. With neither, nothing is sent.
		if (out != null)
			return resp.write(out, true, getSendChunkSize());
		ResponseFunctions respFunctions = client != null ? client.getRespFunctions() : (netConnection != null ? netConnection.getRespFunctions() : null);
		if (respFunctions != null)
			respFunctions.add(resp);
		return 0;
	}

	public int sendPlayStatus(OutputStream out, long timecode, int statusType, int bytes, int duration)
	{
		AMFDataObj info = new AMFDataObj();
		info.put("level", new AMFDataItem("status"));
		// statusType 1 reports a switch; any other value reports completion.
		info.put("code", new AMFDataItem(statusType == 1 ? "NetStream.Play.Switch" : "NetStream.Play.Complete"));
		info.put("bytes", new AMFDataItem((double)bytes));
		info.put("duration", new AMFDataItem((double)duration));
		return sendOrQueue(playStatusMessage(info, timecode), out);
	}

	// a later playlist item starts on a stream that has already begun
	public int sendPlayStart(OutputStream out, String name, boolean isNextItem, long timecode, List<Integer> seekTypes)
	{
		// This overload never sends Play.Reset, and sends the control event only for the first
		// item.
		return sendPlayStart(out, name, false, !isNextItem, timecode, seekTypes);
	}

	public int sendPlayStart(OutputStream out, String name, boolean isReset, boolean sendControl, long timecode, List<Integer> seekTypes)
	{
		int bytes = 0;
		// Order on the wire: Play.Reset, then the stream begin event (type 0), then Play.Start.
		// The event is sent only when writing directly and is never queued.
		if (isReset)
			bytes += sendPlayReset(out, name);
		if (sendControl && out != null)
			bytes += sendControlBytes(0, out);
		bytes += sendOrQueue(statusMessage(statusObj("status", "NetStream.Play.Start", "Started playing " + name + ".", name), timecode), out);
		return bytes;
	}

	public int sendPlaySeek(OutputStream out, long seekLocation, long timecode, String name, List<Integer> seekTypes)
	{
		return sendOrQueue(statusMessage(statusObj("status", "NetStream.Seek.Notify", "Seeking " + seekLocation + " (stream ID: " + src + ").", name), timecode), out);
	}

	public int sendUnpauseNotify(OutputStream out, long timecode, String name, List<Integer> seekTypes)
	{
		return sendOrQueue(statusMessage(statusObj("status", "NetStream.Unpause.Notify", "Unpausing " + name + ".", name), timecode), out);
	}

	public int sendLivePlayStart(OutputStream out, String name, long timecode, long firstTimecode)
	{
		// A live start always sends the reset and the stream begin event.
		return sendPlayStart(out, name, true, true, timecode, null);
	}

	public int sendLivePlaySwitch(OutputStream out, String name, long timecode)
	{
		// A switch sends onPlayStatus Play.Switch first, then onStatus Play.Switch.
		int bytes = sendPlayStatus(out, timecode, 1, 0, 0);
		bytes += sendOrQueue(statusMessage(statusObj("status", "NetStream.Play.Switch", "Switching to " + name + ".", name), timecode), out);
		return bytes;
	}

	public int sendLivePlaySeek(OutputStream out, String name, long timecode)
	{
		// A live seek reports its timecode as the seek location too.
		return sendPlaySeek(out, timecode, timecode, name, null);
	}

	public void sendPauseNotify(long timecode, String name)
	{
		// A pause notify is always queued, never written directly.
		sendOrQueue(statusMessage(statusObj("status", "NetStream.Pause.Notify", "Pausing " + name + ".", name), timecode), null);
	}

	public int sendPlayStop(OutputStream out, long timecode, String name)
	{
		return sendOrQueue(statusMessage(statusObj("status", "NetStream.Play.Stop", "Stopped playing " + name + ".", name), timecode), out);
	}

	public int sendPlayStop(long timecode, String name)
	{
		return sendPlayStop(null, timecode, name);
	}

	public int sendPlayReset(OutputStream out, String name)
	{
		// A reset always carries timecode 0.
		return sendOrQueue(statusMessage(statusObj("status", "NetStream.Play.Reset", "Playing and resetting " + name + ".", name), 0), out);
	}

	public int sendStreamNotFound(String name)
	{
		// Queued with level "error" and timecode 0.
		return sendOrQueue(statusMessage(statusObj("error", "NetStream.Play.StreamNotFound", "Failed to play " + name + "; stream not found.", name), 0), null);
	}

	public void sendVODPlaySwitch(OutputStream out, String name, long timecode)
	{
		sendLivePlaySwitch(out, name, timecode);
	}

	public void registerOnStatus(IMediaStreamCallback callback)
	{
		// There is one callback per name; registering again replaces the previous one.
		synchronized (callbacks)
		{
			callbacks.put(ONSTATUS, callback);
		}
	}

	public void registerOnPlayStatus(IMediaStreamCallback callback)
	{
		synchronized (callbacks)
		{
			callbacks.put(ONPLAYSTATUS, callback);
		}
	}

	public void handleCallback(RequestFunction function)
	{
		AMFDataList params = function.getMessage();
		// A message with no parameters is ignored.
		if (params == null || params.size() == 0)
			return;
		IMediaStreamCallback callback = null;
		synchronized (callbacks)
		{
			callback = callbacks.get(params.getString(0));
		}
		// The callback is looked up under the lock but run outside it, so it may register
		// callbacks itself without blocking.
		if (callback != null)
			callback.onCallback(this, function, params);
	}

	public boolean isSendDirectMessages()
	{
		return false;
	}

	public void processSendDirectMessages()
	{
	}

	public int getTss()
	{
		return tss;
	}

	public void setTss(int tss)
	{
		this.tss = tss;
	}

	public File getStreamFileForRead()
	{
		// Unlike getContextStr, these require the stream map and its app instance to be set.
		return streams.getAppInstance().getStreamFileMapper().streamToFileForRead(this);
	}

	public File getStreamFileForRead(String name, String ext, String queryStr)
	{
		return streams.getAppInstance().getStreamFileMapper().streamToFileForRead(this, name, ext, queryStr);
	}

	public File getStreamFileForWrite()
	{
		return streams.getAppInstance().getStreamFileMapper().streamToFileForWrite(this);
	}

	public void notifyActionPlay(String streamName, double playStart, double playLen, int playReset)
	{
	}

	public void notifyActionPublish(String streamName, boolean isRecord, boolean isAppend)
	{
	}

	public void notifyActionUnPublish(String streamName, boolean isRecord, boolean isAppend)
	{
	}

	public void notifyActionStop()
	{
	}

	public void notifyActionSeek(double location)
	{
	}

	public void notifyActionPause(boolean isPause, long location)
	{
	}

	public void notifyActionPauseRaw(boolean isPause, long location)
	{
	}

	public void notifyActionOnMetaData(AMFPacket metaDataPacket)
	{
	}

	public void notifyActionOnCodecInfoAudio(MediaCodecInfoAudio codecInfoAudio)
	{
	}

	public void notifyActionOnCodecInfoVideo(MediaCodecInfoVideo codecInfoVideo)
	{
	}

	public void notifyVideoH264Packet(AMFPacket packet, H264SEIMessages seiMessages)
	{
	}

	public boolean isVideoH264SEIListenerEmpty()
	{
		return true;
	}

	public boolean isSendPlayStopLogEvent()
	{
		return sendPlayStopLogEvent;
	}

	public void setSendPlayStopLogEvent(boolean sendPlayStopLogEvent)
	{
		this.sendPlayStopLogEvent = sendPlayStopLogEvent;
	}

	public boolean isSendPublishStopLogEvent()
	{
		return sendPublishStopLogEvent;
	}

	public void setSendPublishStopLogEvent(boolean sendPublishStopLogEvent)
	{
		this.sendPublishStopLogEvent = sendPublishStopLogEvent;
	}

	public boolean isSendRecordStopLogEvent()
	{
		return sendRecordStopLogEvent;
	}

	public void setSendRecordStopLogEvent(boolean sendRecordStopLogEvent)
	{
		this.sendRecordStopLogEvent = sendRecordStopLogEvent;
	}

	public ElapsedTimer getElapsedTime()
	{
		return elapsedTime;
	}

	public IOPerformanceCounter getMediaIOPerformance()
	{
		return mediaIOPerformance;
	}

	public void incrementMediaInBytes(long bytes)
	{
		mediaIOPerformance.incrementMessagesIn(bytes);
	}

	public void updateLoggingValues()
	{
		// The player's logging values are updated only while the play flag is set.
		if (player != null && isPlay())
			player.updateLoggingValues();
	}

	public void updateLoggingDuration()
	{
	}

	public void clearLoggingValues()
	{
	}
}
