/*
 * Feeds media packets into a single server-side stream registered with an application instance. A
 * factory registers each new Publisher with its instance while holding the vhost application write
 * lock. publish(name, mode) creates a clientless stream on first use and then either starts
 * publishing under a name or, when the name is null, tears publishing down. The audio, video and
 * data methods push packets into that stream under stateLock and track timecodes. They only log an
 * error until a stream exists, so publish must come first. close releases the stream and
 * unregisters the publisher.
 */
package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.Application;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleCore;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamTimecodeControl;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

public class Publisher
{
	/**
	 * Default extension handed to decodeStreamExtension. Each named publish overwrites it with the
	 * decoded extension, so that value carries into the next publish.
	 */
	private String fileExtension = FileChunk.getChars(4, "");
	/**
	 * Created lazily by createStream and set to null by close.
	 */
	private IMediaStream stream = null;
	/**
	 * Passed to getStreamClientless, so a change only takes effect before the stream is first
	 * created.
	 */
	private String streamType = FileChunk.getChars(-64, "");
	private IApplicationInstance appInstance = null;
	/**
	 * Guards the stream reference and the four timecode fields.
	 */
	private Object stateLock = new Object();
	/**
	 * Largest timecode seen across audio, video and data packets. It starts at 0, so negative
	 * timecodes never change it.
	 */
	private long maxTimecode = 0;
	/**
	 * Stays -1 until the first audio packet; the video and data fields behave the same way.
	 */
	private long lastAudioTimecode = -1;
	private long lastVideoTimecode = -1;
	private long lastDataTimecode = -1;

	/**
	 * Delegates to the named-instance factory with a generated default instance name.
	 */
	public static Publisher createInstance(IVHost vhost, String appName)
	{
		return createInstance(vhost, appName, Base64.insert("", 4));
	}

	/**
	 * Looks up the application and instance while holding the write lock, then registers the new
	 * publisher through addPublisher. It returns null if the application or instance is missing or
	 * an exception is caught, and the finally block releases the lock on every path.
	 */
	public static Publisher createInstance(IVHost vhost, String appName, String appInstanceName)
	{
		Publisher pub = null;
		IApplicationInstance appInstance = null;
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			IApplication app = vhost.getApplication(appName);
			if (app != null)
				appInstance = app.getAppInstance(appInstanceName);
			else
				WMSLoggerFactory.getLogger(ModuleCore.class).warn(FileChunk.getChars(925, "") + appName + FileChunk.getChars(3, ""));
			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 1) + err.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return pub;
	}

	/**
	 * Registers a publisher the same way as the named factory, for an instance already in hand.
	 */
	public static Publisher createInstance(IApplicationInstance appInstance)
	{
		Publisher pub = null;
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			if (appInstance != null)
			{
				pub = new Publisher();
				pub.appInstance = appInstance;
				appInstance.addPublisher(pub);
			}
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 100) + err.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
		return pub;
	}

	private Publisher()
	{
	}

	public IMediaStream getStream()
	{
		IMediaStream retStream = null;
		// Reading under stateLock pairs with the updates made in publish and close.
		synchronized (stateLock)
		{
			retStream = stream;
		}
		return retStream;
	}

	public String getStreamType()
	{
		return this.streamType;
	}

	public void setStreamType(String streamType)
	{
		this.streamType = streamType;
	}

	/**
	 * Publishes with a generated default mode; publish(String, String) shows how the mode is
	 * matched.
	 */
	public void publish(String streamName)
	{
		publish(streamName, FileChunk.getChars(-72, ""));
	}

	public String getFileExtension()
	{
		return fileExtension;
	}

	public void setFileExtension(String fileExtension)
	{
		this.fileExtension = fileExtension;
	}

	public IApplicationInstance getAppInstance()
	{
		return this.appInstance;
	}

	private final void resetTimecodes()
	{
		// Only streams implementing IMediaStreamTimecodeControl are reset; any other stream is
		// left unchanged.
		if (stream instanceof IMediaStreamTimecodeControl)
		{
			WMSLoggerFactory.getLogger(Publisher.class).debug(FileChunk.getChars(143, ""));
			IMediaStreamTimecodeControl tcControl = (IMediaStreamTimecodeControl) stream;
			tcControl.resetTimecodes();
		}
	}

	public void unpublish()
	{
		// A null name selects the teardown branch of publish, which keeps the stream object for
		// later reuse.
		publish(null, null);
	}

	public void createStream()
	{
		MediaStreamMap streams = appInstance.getStreams();
		// Allocates a stream only when none exists, at the next free index, so repeated publish
		// calls reuse one stream. It takes no lock of its own and relies on publish holding
		// stateLock.
		if (stream == null)
		{
			stream = streams.getStreamClientless(streams.getNextStreamIndex(), streamType);
			stream.setMergeOnMetadata(false);
			WMSLoggerFactory.getLogger(null).info(null, stream, FileChunk.getChars(99, ""), "", 200, null);
		}
	}

	/**
	 * The whole body runs under stateLock, so packets cannot interleave with a change of
	 * publishing state.
	 */
	public void publish(String streamName, String mode)
	{
		synchronized (stateLock)
		{
			IApplicationInstance appInstance = getAppInstance();
			if (appInstance == null)
			{
				WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 101));
				return;
			}
			MediaStreamMap streams = appInstance.getStreams();
			createStream();
			if (streamName == null)
			{
				// Teardown closes the stream, notifies unpublish listeners, stops publishing,
				// frees the name in the map, logs, sends the unpublish action and finally resets
				// timecodes.
				stream.close();
				streams.notifyPlayUnpublish(stream);
				stream.publish();
				stream.stopPublishing();
				streams.clearStreamName(stream.getName(), stream);
				if (stream.isRecord())
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.getChars(-99, ""), "", 200, stream.getName());
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.insert("", 5), "", 200, stream.getName());
				stream.notifyActionUnPublish(stream.getName(), stream.isRecord(), stream.isAppend());
				resetTimecodes();
			}
			else
			{
				String queryStr = "";
				// Index 0 holds the bare name and index 1 the extension.
				String[] streamDecode = ModuleUtils.decodeStreamExtension(streamName, fileExtension);
				String name = streamDecode[0];
				fileExtension = streamDecode[1];
				// the query string is only split off when the marker is absent
				boolean noQuerySplit = name.indexOf(Base64.insert("", 122)) >= 0;
				int pos = name.indexOf("");
				if (!noQuerySplit && pos >= 0)
				{
					queryStr = name.substring(pos + 1);
					name = name.substring(0, pos);
				}
				boolean isRecord = false;
				// Record defaults to false and append to the stream's previous setting. A mode
				// equal, ignoring case, to either of two generated values turns record on, and one
				// equal to a third turns append on. A null mode keeps both defaults.
				boolean isAppend = stream.isAppend();
				if (mode != null)
				{
					if (mode.compareToIgnoreCase(FileChunk.getChars(52, "")) == 0 || mode.compareToIgnoreCase(Base64.insert("", 117)) == 0)
						isRecord = true;
					if (mode.compareToIgnoreCase(FileChunk.getChars(3, "")) == 0)
						isAppend = true;
				}
				// A stream already under this name only causes a warning; publishing continues.
				if (streams.getStream(name) != null)
					WMSLoggerFactory.getLogger(Publisher.class).warn(Base64.insert("", 6) + name);
				// Every flag, the name, the extension and the query string are set before
				// startPublishing and before the publish notifications that follow it.
				stream.setOpen(true);
				stream.setPlay(false);
				stream.setRecord(isRecord);
				stream.setAppend(isAppend);
				stream.setName(name);
				stream.setExt(fileExtension);
				stream.setQueryStr(queryStr);
				stream.startPublishing();
				streams.notifyPlayPublish(stream);
				stream.notifyActionPublish(name, isRecord, isAppend);
				WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, FileChunk.getChars(67, ""), "", 200, name);
				if (isRecord)
					WMSLoggerFactory.getLogger(Publisher.class).info(null, stream, Base64.insert("", 2065), "", 200, name);
			}
		}
	}

	public void addVideoData(byte[] bytes, long timecode)
	{
		// The two- and three-argument overloads fill in offset 0, and this one also uses the whole
		// array.
		addVideoData(bytes, 0, bytes.length, timecode);
	}

	public void addVideoData(byte[] bytes, int length, long timecode)
	{
		addVideoData(bytes, 0, length, timecode);
	}

	/**
	 * Sends one complete video packet: timecode, size, packet start, then payload, and it also
	 * updates maxTimecode. For example, timecodes 40 then 20 leave maxTimecode at 40 and
	 * lastVideoTimecode at 20.
	 */
	public void addVideoData(byte[] bytes, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(261, ""));
			return;
		}
		synchronized (stateLock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			stream.addVideoData(bytes, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Opens a chunked video packet by setting its timecode and size; addVideoDataInc then appends
	 * the payload pieces.
	 */
	public void startVideoData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 413));
			return;
		}
		synchronized (stateLock)
		{
			stream.setVideoTC(timecode, true);
			stream.setVideoSize(length);
			stream.startVideoPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastVideoTimecode = timecode;
		}
	}

	/**
	 * Appends payload only; the timecode and size stay as startVideoData set them.
	 */
	public void addVideoDataInc(byte[] bytes, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(76, ""));
			return;
		}
		synchronized (stateLock)
		{
			stream.addVideoData(bytes, offset, length);
		}
	}

	/**
	 * Opens a chunked audio packet, which addAudioDataInc then fills in.
	 */
	public void startAudioData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(188, ""));
			return;
		}
		synchronized (stateLock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addAudioDataInc(byte[] bytes, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 2379));
			return;
		}
		synchronized (stateLock)
		{
			stream.addAudioData(bytes, offset, length);
		}
	}

	public void addAudioData(byte[] bytes, long timecode)
	{
		addAudioData(bytes, 0, bytes.length, timecode);
	}

	public void addAudioData(byte[] bytes, int length, long timecode)
	{
		addAudioData(bytes, 0, length, timecode);
	}

	/**
	 * Sends one complete audio packet in the same order of steps as the video version.
	 */
	public void addAudioData(byte[] bytes, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", -7));
			return;
		}
		synchronized (stateLock)
		{
			stream.setAudioTC(timecode, true);
			stream.setAudioSize(length);
			stream.startAudioPacket();
			stream.addAudioData(bytes, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastAudioTimecode = timecode;
		}
	}

	public void addDataData(byte[] bytes, long timecode)
	{
		addDataData(bytes, 0, bytes.length, timecode);
	}

	public void addDataData(byte[] bytes, int length, long timecode)
	{
		addDataData(bytes, 0, length, timecode);
	}

	public void addDataData(byte[] bytes, int offset, int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(153, ""));
			return;
		}
		synchronized (stateLock)
		{
			// Tags each data packet with type 18 before its timecode and size are set.
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			stream.addDataData(bytes, offset, length);
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	/**
	 * Opens a chunked data packet, which addDataDataInc then fills in.
	 */
	public void startDataData(int length, long timecode)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(Base64.insert("", 46));
			return;
		}
		synchronized (stateLock)
		{
			stream.setDataType(18);
			stream.setDataTC(timecode, true);
			stream.setDataSize(length);
			stream.startDataPacket();
			maxTimecode = Math.max(maxTimecode, timecode);
			lastDataTimecode = timecode;
		}
	}

	public void addDataDataInc(byte[] bytes, int offset, int length)
	{
		if (stream == null)
		{
			WMSLoggerFactory.getLogger(Publisher.class).error(FileChunk.getChars(-28, ""));
			return;
		}
		synchronized (stateLock)
		{
			stream.addDataData(bytes, offset, length);
		}
	}

	public void flush()
	{
		// Does nothing when no stream exists.
		synchronized (stateLock)
		{
			if (stream != null)
				stream.flush();
		}
	}

	public void close()
	{
		// Removes the stream from the instance's map by its source and clears the reference, so
		// later data calls only log errors and a later publish creates a new stream.
		synchronized (stateLock)
		{
			if (stream != null)
			{
				IApplicationInstance appInstance = getAppInstance();
				if (appInstance != null)
					appInstance.getStreams().removeStream(stream.getSrc());
				stream = null;
			}
		}
		// The write lock is taken only after stateLock is released, so the two locks are never
		// held together.
		IVHost vhost = appInstance.getVHost();
		WMSReadWriteLock appLock = vhost.getApplicationLock();
		appLock.writeLock().lock();
		try
		{
			appInstance.removePublisher(this);
		}
		catch (Exception err)
		{
			WMSLoggerFactory.getLogger(Application.class).error(Base64.insert("", 133) + err.toString());
		}
		finally
		{
			appLock.writeLock().unlock();
		}
	}

	public long getMaxTimecode()
	{
		// Each timecode getter reads under stateLock so it pairs with the data methods that write
		// these fields.
		synchronized (stateLock)
		{
			return maxTimecode;
		}
	}

	public long getLastAudioTimecode()
	{
		synchronized (stateLock)
		{
			return lastAudioTimecode;
		}
	}

	public long getLastVideoTimecode()
	{
		synchronized (stateLock)
		{
			return lastVideoTimecode;
		}
	}

	public long getLastDataTimecode()
	{
		synchronized (stateLock)
		{
			return lastDataTimecode;
		}
	}
}
