/*
 * Keeps the registry of media streams for one application instance. The main map is keyed by a
 * 64-bit id: a client or connection id in the high 32 bits and a per-connection stream index in
 * the low bits. A name map tracks the stream publishing under each name, and optional name groups
 * sit alongside it. License holders are kept per stream and per packetizer. The getNextStreamIndex
 * methods reserve ids by storing null placeholders, the getStream methods fill them, and
 * removeStream notifies modules and listeners, shuts the stream down and releases its licenses.
 * Live packetizers and DVR recorders are created lazily per stream name and definition name, with
 * a re-check under a monitor so only one instance per key is initialised.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.client.LicenseCounter;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.netconnection.INetConnection;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.stream.livedvr.ILiveStreamDvrRecorder;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.vhost.IVHost;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;
import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReentrantReadWriteLock;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Locking splits the state in two. streamLock guards the id map and both license maps.
 * streamNamesLock guards the publish-name map, the name groups and the group id counter. The
 * packetizer and recorder maps are guarded by synchronizing on the maps themselves.
 */
public class MediaStreamMap
{
	private static final Class<MediaStreamMap> mediaStreamMapClass = MediaStreamMap.class;

	public static final int MAXSTREAMINDEX = 65536;

	/**
	 * Keyed by the composite id. A null value means the id is reserved but the stream is not yet
	 * built, so any code copying the values must skip nulls, and getCount includes such
	 * reservations.
	 */
	protected Map<Long, IMediaStream> streams = new HashMap<Long, IMediaStream>();
	/**
	 * Maps a publish name to the stream currently registered under it; a later setStreamName for
	 * the same name replaces the earlier entry.
	 */
	protected Map<String, IMediaStream> streamNames = new HashMap<String, IMediaStream>();
	/**
	 * Inner maps are keyed by license id and hold one holder per license; destroyStream removes
	 * and releases the whole inner map for a stream.
	 */
	protected Map<Long, Map<Integer, LicenseHolder>> streamLicenses = new HashMap<Long, Map<Integer, LicenseHolder>>();
	/**
	 * Keyed by the packetizer object itself rather than a stream id; the entry is removed and
	 * released only in removeLiveStreamPacketizer.
	 */
	protected Map<ILiveStreamPacketizer, Map<Integer, LicenseHolder>> packetizerLicenses = new HashMap<ILiveStreamPacketizer, Map<Integer, LicenseHolder>>();
	/**
	 * Created lazily by initNameGroups. It indexes each stream name to every group that lists it,
	 * so a null field means no group has yet been added or removed.
	 */
	protected Map<String, Set<MediaStreamMapGroup>> streamNameToGroup = null;
	protected List<MediaStreamMapGroup> nameGroups = null;
	/**
	 * Next id for a name group, starting at 1; shared by getNextNameGroupId and addNameGroup, both
	 * of which advance it under the names write lock.
	 */
	protected long nameGroupId = 1;
	protected WMSReadWriteLock streamLock = new WMSReentrantReadWriteLock();
	protected WMSReadWriteLock streamNamesLock = new WMSReentrantReadWriteLock();
	protected IApplicationInstance appInstance = null;
	/**
	 * Guarded by its own monitor; the notify methods iterate over copies, not over this list.
	 */
	protected List<IMediaStreamNotify> mediaStreamListeners = new ArrayList<IMediaStreamNotify>();
	/**
	 * Backs the connectionless getNextStreamIndex, which uses only the counter's low 16 bits.
	 */
	protected AtomicLong nextStreamId = new AtomicLong();

	// live stream packetizers
	protected Map<String, ILiveStreamPacketizer> liveStreamPacketizers = new HashMap<String, ILiveStreamPacketizer>();

	// dvr recorders
	protected Map<String, ILiveStreamDvrRecorder> dvrRecorders = new HashMap<String, ILiveStreamDvrRecorder>();

	/**
	 * appInstance may be null; the create and destroy notifications and the app-name getters check
	 * for that.
	 */
	public MediaStreamMap(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
	}

	/**
	 * Exposed so callers can hold the id-map lock across several operations on this map.
	 */
	public WMSReadWriteLock getStreamListLock()
	{
		return streamLock;
	}

	public WMSReadWriteLock getStreamNameLock()
	{
		return streamNamesLock;
	}

	/**
	 * Returns a snapshot of the publish names, or null if the copy throws.
	 */
	public List<String> getPublishStreamNames()
	{
		List<String> streamList = null;

		streamNamesLock.readLock().lock();
		try
		{
			streamList = new ArrayList<String>(streamNames.keySet());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 90 + 72) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return streamList;
	}

	/**
	 * Copies the values under the read lock and then, outside it, drops null reservation entries.
	 * Walking from the back means each removal cannot shift an entry that has not been visited
	 * yet.
	 */
	public List<IMediaStream> getStreams()
	{
		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			streamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 60 - 2) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (int i = streamsList.size() - 1; i >= 0; i--)
		{
			Object stream = streamsList.get(i);

			// remove empty entries
			if (stream == null)
			{
				streamsList.remove(i);
			}
		}

		return streamsList;
	}

	/**
	 * Lookup only. Because isCreate is false, the answer comes from the client's stream cache.
	 */
	public IMediaStream getStream(IClient client, int streamIndex)
	{
		return getStream(client, streamIndex, false);
	}

	/**
	 * Looks up by the bare index, with no client bits. On a miss it builds a stream by passing
	 * streamName to the factory in the slot the other paths use for the stream type. The module
	 * and listener create notifications run whether the stream was found or just built.
	 */
	public IMediaStream getStreamClientless(int streamIndex, String streamName)
	{
		IMediaStream stream = null;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamIndex));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(13 * 25, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null)
		{
			stream = MediaStreamFactory.createStream(streamName, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamIndex), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(111 - 59, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}
		}

		if (appInstance != null)
		{
			appInstance.getModFunctions().onStreamCreate(stream);
			notifyMediaStreamCreate(stream);
		}

		return stream;
	}

	/**
	 * Builds the composite key and, when isCreate is true and nothing is stored, creates the
	 * stream and wires it to the client. Without a client the key is just the index.
	 */
	public IMediaStream getStream(IClient client, int streamIndex, boolean isCreate)
	{
		IMediaStream stream = null;
		// Example: client id 5 and index 2 give 5 × 4294967296 + 2 = 21474836482.
		long streamId = streamIndex;
		if (client != null)
			streamId = (((long) client.getClientId()) << 32) + streamIndex;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
			// Without create, the shared-map result is replaced by the client's own stream cache
			// entry, so only streams cached for this client are returned.
			if (!isCreate)
			{
				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					stream = streamCache.get(new Long(streamId));
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 43 * 19) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && isCreate)
		{
			// The default type string is used when the client reports no stream type of its own.
			String streamTypeStr = Base64.insert("", -50 - -36);
			String streamType = client.getStreamType();
			if (streamType != null)
				streamTypeStr = streamType;

			stream = MediaStreamFactory.createStream(streamTypeStr, this, streamIndex);

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-66 - 17, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The new stream takes its buffer time and packetizer and transcoder lists from the
			// client. It is registered with the client in both directions and cached so that later
			// non-create lookups find it.
			if (client != null)
			{
				stream.setBufferTime(client.getBufferTime());
				stream.setLiveStreamPacketizerList(client.getLiveStreamPacketizerList());
				stream.setLiveStreamTranscoderList(client.getLiveStreamTranscoderList());

				((Client) client).registerStream(stream);
				stream.setClient(client);

				Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
				synchronized (streamCache)
				{
					streamCache.put(new Long(streamId), stream);
				}
			}

			// Modules are told first, then the registered listeners.
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
				notifyMediaStreamCreate(stream);
			}

		}
		return stream;
	}

	public IMediaStream getStream(INetConnection nc, int streamIndex)
	{
		return getStream(nc, streamIndex, false);
	}

	/**
	 * Same keying scheme but uses the connection id. This path tells modules of a new stream but
	 * does not call notifyMediaStreamCreate.
	 */
	public IMediaStream getStream(INetConnection nc, int streamIndex, boolean isCreate)
	{
		IMediaStream stream = null;
		long streamId = streamIndex;
		if (nc != null)
			streamId = (((long) nc.getNetConnectionId()) << 32) + streamIndex;
		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(41 * 59, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream == null && isCreate)
		{
			if (nc != null)
			{
				String streamTypeStr = Base64.insert("", 41 + 91);
				String streamType = nc.getStreamType();
				if (streamType != null)
					streamTypeStr = streamType;
				stream = MediaStreamFactory.createStream(streamTypeStr, this, streamIndex);
			}
			else
			{
				// no connection: create the stream by reflection
				try
				{
					// With no connection, the stream class is loaded by name and built with its
					// no-argument constructor. Any exception there is swallowed, and the index
					// becomes the stream's source.
					Class<?> streamClass = Class.forName(Base64.insert("", -27 - -39));
					if (streamClass != null)
						stream = (IMediaStream) streamClass.newInstance();
				}
				catch (Exception e)
				{
				}
				stream.setSrc(streamIndex);
			}

			streamLock.writeLock().lock();
			try
			{
				streams.put(new Long(streamId), stream);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(119 + 18, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			// The connection keeps its own registration, which destroyStream undoes with
			// unregisterStream.
			if (nc != null)
				nc.registerStream(stream);

			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamCreate(stream);
			}
		}

		return stream;
	}

	/**
	 * Returns the stream currently registered under the name, or null when nothing is publishing
	 * under it.
	 */
	public IMediaStream getStream(String streamName)
	{
		IMediaStream stream = null;
		streamNamesLock.readLock().lock();
		try
		{
			stream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1357 / 232, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}
		return stream;
	}

	/**
	 * A put, so registering a second stream under the same name silently replaces the first.
	 */
	public void setStreamName(IMediaStream stream, String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.put(streamName, stream);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 207 / 64) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Removes the name whatever stream it points to; the overload below removes it only for a
	 * matching stream.
	 */
	public void clearStreamName(String streamName)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			streamNames.remove(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 19 * 27) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Recomputes the id-map key from the stream's source index and its client. A stream without a
	 * client maps to its bare source index.
	 */
	public long streamToIndex(IMediaStream stream)
	{
		long streamIndex = stream.getSrc();
		IClient client = stream.getClient();
		if (client != null)
			streamIndex = (((long) client.getClientId()) << 32) + streamIndex;
		return streamIndex;
	}

	/**
	 * Removes the name only if it still resolves to the same composite key as the given stream. A
	 * stream that stops after another has taken over its name therefore leaves the newer entry in
	 * place.
	 */
	public void clearStreamName(String streamName, IMediaStream stream)
	{
		streamNamesLock.writeLock().lock();
		try
		{
			IMediaStream nameStream = streamNames.get(streamName);

			if (nameStream != null)
			{
				long namedStreamIndex = streamToIndex(stream);
				long currentStreamIndex = streamToIndex(nameStream);

				if (namedStreamIndex == currentStreamIndex)
					streamNames.remove(streamName);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 72 + 80) + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}
	}

	/**
	 * Probes indexes 1, 2, 3 and so on for this connection and reserves the first free one with a
	 * null placeholder. Example: for connection 7 with indexes 1 and 2 taken, it reserves key (7
	 * << 32) + 3 and returns 3.
	 */
	public int getNextStreamIndex(INetConnection nc)
	{
		int nextIndex = 0;

		while (true)
		{
			nextIndex++;
			Long streamId = new Long((((long) nc.getNetConnectionId()) << 32) + nextIndex);

			streamLock.readLock().lock();
			try
			{
				// A cheap check under the read lock skips taken ids without blocking writers.
				if (streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-26 - 39, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// The check is repeated under the write lock because another thread may have
				// reserved the same id between the two locks.
				if (streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null); // reserve id
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 39 * 27) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamId != null)
				break;

		}
		return nextIndex;
	}

	/**
	 * Same probe-and-reserve loop as the connection variant, keyed by the client id.
	 */
	public int getNextStreamIndex(IClient client)
	{
		int nextIndex = 0;

		while (true)
		{
			nextIndex++;
			Long streamId = new Long((((long) client.getClientId()) << 32) + nextIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1223 / 199, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				if (streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null); // reserve id
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(27 * 17, "") + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamId != null)
				break;

		}
		return nextIndex;
	}

	/**
	 * Hands out connectionless indexes from a shared counter instead of probing from 1, so
	 * successive calls move forward through the 16-bit range.
	 */
	public int getNextStreamIndex()
	{
		int nextIndex = 0;

		while (true)
		{
			// Masking keeps the low 16 bits and zero is skipped. Example: counter 65536 gives 0
			// and is skipped, and 65537 gives 1, so indexes stay within 1 to 65535.
			nextIndex = (int) (nextStreamId.incrementAndGet() & 0xffffL);
			if (nextIndex == 0)
				continue;
			Long streamId = new Long(nextIndex);

			streamLock.readLock().lock();
			try
			{
				if (streams.containsKey(streamId))
					streamId = null;
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(27 * 57, "") + e.toString());
			}
			finally
			{
				streamLock.readLock().unlock();
			}

			if (streamId == null)
				continue;

			streamLock.writeLock().lock();
			try
			{
				// The same double check and null reservation as the probing variants; a taken id
				// moves on to the next counter value.
				if (streams.containsKey(streamId))
					streamId = null;
				else
					streams.put(streamId, null); // reserve id
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 57 + 3) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamId != null)
				break;

		}
		return nextIndex;
	}

	/**
	 * Counts every key, including reserved ids whose stream has not been built yet.
	 */
	public int getCount()
	{
		int streamCount = 0;
		streamLock.readLock().lock();
		try
		{
			streamCount = streams.size();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1162 / 241, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}
		return streamCount;
	}

	public void removeStream(INetConnection nc, int streamIndex)
	{
		// Uses the same connection-id key as getStream(INetConnection, ...), so both must compose
		// the id identically.
		long streamId = (((long) nc.getNetConnectionId()) << 32) + streamIndex;
		destroyStream(streamId, Base64.insert("", 38 - -49));
	}

	public void removeStream(IClient client, int streamIndex)
	{
		long streamId = (((long) client.getClientId()) << 32) + streamIndex;
		// The cache entry is dropped first, so non-create lookups stop returning the stream before
		// it is shut down.
		Map<Long, IMediaStream> streamCache = ((Client) client).getStreamCache();
		synchronized (streamCache)
		{
			streamCache.remove(new Long(streamId));
		}
		destroyStream(streamId, Base64.insert("", 1 + 51));
	}

	/**
	 * For connectionless streams keyed by the bare index.
	 */
	public void removeStream(int streamIndex)
	{
		destroyStream(streamIndex, FileChunk.getChars(53 * 11, ""));
	}

	/**
	 * The order of steps is: look up the stream, notify modules and listeners while it is still in
	 * the map, and shut it down. Then, under the write lock, remove its entry and license map,
	 * release the licenses outside the lock, and unregister the stream from its client and
	 * connection. tm is a caller label that appears only in the warning for a missing stream.
	 */
	private final void destroyStream(long streamId, String tm)
	{
		Long streamObj;
		IMediaStream stream = null;

		streamLock.readLock().lock();
		try
		{
			stream = streams.get(new Long(streamId));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", -62 - 17) + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		if (stream != null)
		{
			if (appInstance != null)
			{
				appInstance.getModFunctions().onStreamDestroy(stream);
				notifyMediaStreamDestroy(stream);
			}

			stream.shutdown();
		}
		else
		{
			// Even when no stream is found, the removal below still runs, which also clears a null
			// reservation left by getNextStreamIndex.
			WMSLoggerFactory.getLogger(MediaStreamMap.class).warn(Base64.insert("", 11 - 49) + tm + FileChunk.getChars(-60 - 55, "") + streamId);
		}

		Map<Integer, LicenseHolder> streamLicenseMap = null;
		streamObj = new Long(streamId);
		streamLock.writeLock().lock();
		try
		{
			streams.remove(streamObj);
			streamLicenseMap = streamLicenses.remove(streamObj);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(33 * 19, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Licenses are released after the write lock is dropped, so the license counter monitors
		// are never taken while holding streamLock.
		if (streamLicenseMap != null)
			releaseLicenses(streamLicenseMap);

		if (stream != null)
		{
			// The client drops the stream from its registered, play and publish collections.
			Client client = (Client) stream.getClient();
			if (client != null)
			{
				client.unregisterStream(stream);
				client.removePlayStreams(stream);
				client.removePublishStreams(stream);
			}
			INetConnection nc = stream.getNetConnection();
			if (nc != null)
				nc.unregisterStream(stream);

			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(null, stream, FileChunk.getChars(73 + 117, ""), "", 200, stream.getSrc() + "");
		}

	}

	/**
	 * When there is no application instance, a fixed string is returned instead of the application
	 * name.
	 */
	public String getAppName()
	{
		if (appInstance != null)
			return appInstance.getApplication().getName();
		return FileChunk.getChars(88 + 115, "");
	}

	public String getAppInstanceName()
	{
		if (appInstance != null)
			return appInstance.getName();
		return Base64.insert("", 173 / 33);
	}

	public IVHost getVHost()
	{
		if (appInstance != null)
			return appInstance.getVHost();

		return null;
	}

	public IApplicationInstance getAppInstance()
	{
		return appInstance;
	}

	/**
	 * Acts only if this stream is the one registered under its name, judged by composite key. An
	 * older publisher stopping after a newer one took the name does not disturb the players.
	 */
	public void notifyPlayUnpublish(IMediaStream stream)
	{
		Boolean closePlay = false;
		String streamName = stream.getName();
		IMediaStream namedStream = null;

		streamNamesLock.readLock().lock();
		try
		{
			namedStream = streamNames.get(streamName);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 371 / 101) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		if (namedStream != null)
		{
			long namedStreamIndex = streamToIndex(namedStream);
			long currentStreamIndex = streamToIndex(stream);

			if (namedStreamIndex == currentStreamIndex)
				closePlay = true;
		}

		if (closePlay)
		{
			notifyPlayUnpublish(streamName);
		}
	}

	/**
	 * Snapshot of the id map taken under the read lock. Reservations and non-playing streams are
	 * skipped, and the rest are matched on the exact name.
	 */
	private final List<IMediaStream> getPlayStreamsByName(String streamName)
	{
		List<IMediaStream> playStreams = new ArrayList<IMediaStream>();
		List<IMediaStream> streamsList = new ArrayList<IMediaStream>();

		streamLock.readLock().lock();
		try
		{
			streamsList.addAll(streams.values());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-47 - 49, "") + e.toString());
		}
		finally
		{
			streamLock.readLock().unlock();
		}

		for (IMediaStream streamBase : streamsList)
		{
			if (streamBase == null)
				continue;

			if (!streamBase.isPlay())
				continue;

			if (streamBase.getName().equals(streamName))
				playStreams.add(streamBase);
		}
		streamsList.clear();
		streamsList = null;

		return playStreams;

	}

	/**
	 * For each player of the name, the player's lookup state is reset even if its client is gone.
	 * A status message goes only to connected clients, queued on the client's response list rather
	 * than sent directly.
	 */
	public void notifyPlayUnpublish(String streamName)
	{
		List<IMediaStream> playStreams = getPlayStreamsByName(streamName);

		for (IMediaStream streamBase : playStreams)
		{
			IMediaStreamPlay streamPlay = streamBase.getPlayer();
			if (streamPlay != null)
				streamPlay.resetNoLookup();

			IClient client = streamBase.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (!client.isConnected())
				continue;

			ResponseFunction respFunc = new ResponseFunction(client, streamBase.getRespAMFDataObj());
			respFunc.createDefaultMessage(FileChunk.getChars(25 + 50, ""), 0.0);
			respFunc.setSrc(streamBase.getSrc());

			// The status body has four entries; the last carries the client id as a number.
			AMFDataObj dobj = new AMFDataObj();
			dobj.put(FileChunk.getChars(91 + 85, ""), new AMFDataItem(FileChunk.getChars(-32 - -15, "")));
			dobj.put(FileChunk.getChars(37 + 61, ""), new AMFDataItem(Base64.insert("", 39 - -28)));
			dobj.put(Base64.insert("", -36 - 33), new AMFDataItem(streamName + FileChunk.getChars(-14 - 33, "")));
			dobj.put(Base64.insert("", 28 + 110), new AMFDataItem(clientId));
			respFunc.addBody(dobj);

			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * Returns the lowest object encoding among the clients playing the publisher's name, or 0 when
	 * none has a client. Example: players with encodings 3 and 0 give 0.
	 */
	public int broadcastGetObjectEncoding(IMediaStream publishStream)
	{
		int objectEncoding = -1;
		List<IMediaStream> playStreams = getPlayStreamsByName(publishStream.getName());

		for (IMediaStream playStream : playStreams)
		{
			IClient client = playStream.getClient();
			if (client == null)
				continue;

			int clientObjectEncoding = client.getObjectEncoding();

			if (objectEncoding == -1)
				objectEncoding = clientObjectEncoding;
			else if (clientObjectEncoding < objectEncoding)
				objectEncoding = clientObjectEncoding;
		}

		if (objectEncoding == -1)
			objectEncoding = 0;
		return objectEncoding;
	}

	/**
	 * Queues the same data, timecode and each player's own source index for every connected player
	 * of the stream's name.
	 */
	public void broadcasePlayMessage(IMediaStream stream, long timecode, ByteBuffer data, int objectEncoding)
	{
		IMediaStream streamBase;
		IClient client;

		List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
		for (IMediaStream playStream : playStreams)
		{
			streamBase = playStream;
			client = streamBase.getClient();
			if (client == null || !client.isConnected())
				continue;

			ResponseFunction respFunc = new ResponseFunction(client, streamBase.getRespAMFDataObj());
			respFunc.createBroadcastMessage(data);
			respFunc.setSrc(streamBase.getSrc());
			respFunc.setTimecode(timecode);
			// Encoding 0 selects message type 18; any other encoding selects 15.
			respFunc.setType((objectEncoding == 0 ? 18 : 15));
			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * Resets each matching player with reset(true), then queues a status message for connected
	 * clients, built like the unpublish message.
	 */
	public void notifyPlayPublish(IMediaStream stream)
	{
		IMediaStream streamBase;
		IClient client;

		List<IMediaStream> playStreams = getPlayStreamsByName(stream.getName());
		for (IMediaStream playStream : playStreams)
		{
			streamBase = playStream;

			IMediaStreamPlay streamPlay = streamBase.getPlayer();
			if (streamPlay != null)
				streamPlay.reset(true);

			client = streamBase.getClient();
			if (client == null)
				continue;

			double clientId = client.getClientId();

			if (!client.isConnected())
				continue;

			ResponseFunction respFunc = new ResponseFunction(client, streamBase.getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.insert("", 1260 / 192), 0.0);
			respFunc.setSrc(streamBase.getSrc());

			AMFDataObj dobj = new AMFDataObj();
			dobj.put(Base64.insert("", 35 + 20), new AMFDataItem(FileChunk.getChars(1035 / 192, "")));
			dobj.put(Base64.insert("", 39 * 5), new AMFDataItem(Base64.insert("", 464 / 71)));
			dobj.put(FileChunk.getChars(471 / 111, ""), new AMFDataItem(stream.getName() + FileChunk.getChars(13 * 39, "")));
			dobj.put(FileChunk.getChars(81 - 38, ""), new AMFDataItem(clientId));
			respFunc.addBody(dobj);

			((Client) client).getRespFunctions().add(respFunc);
		}
	}

	/**
	 * The add is synchronized on the list, so it is safe to call while a notification is running
	 * elsewhere.
	 */
	public void addMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.add(listener);
		}
	}

	public void removeMediaStreamListener(IMediaStreamNotify listener)
	{
		synchronized (mediaStreamListeners)
		{
			mediaStreamListeners.remove(listener);
		}
	}

	/**
	 * The listener list is copied under its monitor and called outside it. A listener may
	 * therefore add or remove listeners during the callback without disturbing the iteration.
	 */
	public void notifyMediaStreamCreate(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized (mediaStreamListeners)
		{
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener : listenersCopy)
		{
			listener.onMediaStreamCreate(stream);
		}
	}

	public void notifyMediaStreamDestroy(IMediaStream stream)
	{
		ArrayList<IMediaStreamNotify> listenersCopy = null;
		synchronized (mediaStreamListeners)
		{
			listenersCopy = new ArrayList<IMediaStreamNotify>(mediaStreamListeners);
		}

		for (IMediaStreamNotify listener : listenersCopy)
		{
			listener.onMediaStreamDestroy(stream);
		}
	}

	/**
	 * The packetizer name is the key prefix and the stream name the suffix, with the literal
	 * separator between them.
	 */
	private final String buildPacketizerKey(String streamName, String packetizer)
	{
		return packetizer + "" + streamName;
	}

	/**
	 * Snapshots the keys under the map monitor and keeps those ending with the separator plus the
	 * stream name.
	 */
	private final List<String> findPacketizerKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> origKeys = new ArrayList<String>();

		synchronized (liveStreamPacketizers)
		{
			origKeys.addAll(liveStreamPacketizers.keySet());
		}

		String keySuffix = "" + streamName;
		for (String origKey : origKeys)
		{
			if (origKey.endsWith(keySuffix))
				keys.add(origKey);
		}

		return keys;
	}

	/**
	 * Each matching key has its packetizer-name prefix cut off before the separator and is removed
	 * individually, so every packetizer for the stream is shut down.
	 */
	public void removeLiveStreamPacketizer(String streamName)
	{
		List<String> keys = findPacketizerKeys(streamName);
		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;

			String packetizerName = key.substring(0, pos);
			removeLiveStreamPacketizer(streamName, packetizerName);
		}
	}

	/**
	 * Removes the packetizer under the map monitor, then outside it notifies the instance, shuts
	 * the packetizer down, returns its id, and releases its licenses. appInstance is dereferenced
	 * here, so this path needs an application instance.
	 */
	public ILiveStreamPacketizer removeLiveStreamPacketizer(String streamName, String packetizerName)
	{
		String packetizerKey = buildPacketizerKey(streamName, packetizerName);
		ILiveStreamPacketizer lsk = null;

		synchronized (liveStreamPacketizers)
		{
			lsk = liveStreamPacketizers.remove(packetizerKey);
		}

		if (lsk != null)
		{
			appInstance.notifyLiveStreamPacketizerDestroy(lsk);
			lsk.shutdown();

			int liveStreamPacketizerId = lsk.getLiveStreamPacketizerId();
			// Only positive ids came from the server's id generator, so only those are handed
			// back.
			if (liveStreamPacketizerId > 0)
				Server.getInstance().getClientIdGenerator().releaseId(liveStreamPacketizerId);

			Map<Integer, LicenseHolder> streamLicenseMap = null;
			streamLock.writeLock().lock();
			try
			{
				// The packetizer licenses share streamLock with the stream licenses, matching
				// addLicense(ILiveStreamPacketizer, int).
				streamLicenseMap = packetizerLicenses.remove(lsk);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 61 * 35) + e.toString());
			}
			finally
			{
				streamLock.writeLock().unlock();
			}

			if (streamLicenseMap != null)
				releaseLicenses(streamLicenseMap);

			WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(50 - -59, "") + appInstance.getApplication().getName() + "" + appInstance.getName() + "" + streamName + FileChunk.getChars(61 + 110, "") + packetizerName);
		}

		return lsk;
	}

	/**
	 * Returns the map itself, because it is the monitor this class synchronizes on; callers that
	 * lock it block creation and removal.
	 */
	public Object getLiveStreamPacketizerLock()
	{
		return liveStreamPacketizers;
	}

	/**
	 * Finds or creates the packetizer for the stream and definition name. On a miss with create,
	 * it reads the definition from the vhost list, loads its class by name and instantiates it
	 * outside the monitor. Any exception is logged as a warning, and null comes back.
	 */
	public ILiveStreamPacketizer getLiveStreamPacketizer(String streamName, String packetizerName, boolean create)
	{
		String liveStreamKey = null;
		boolean isNew = false;
		LiveStreamPacketizerItem liveStreamDef = null;

		IApplicationInstance appInstance = getAppInstance();

		liveStreamKey = buildPacketizerKey(streamName, packetizerName);

		ILiveStreamPacketizer lsk = null;
		synchronized (liveStreamPacketizers)
		{
			lsk = liveStreamPacketizers.get(liveStreamKey);
		}

		if (lsk == null && create)
		{
			try
			{
				liveStreamDef = appInstance.getVHost().getLiveStreamPacketizerList().getLiveStreamPacketizerDef(packetizerName);
				if (liveStreamDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 113 - 76) + packetizerName + "" + streamName);
				}
				else
				{
					String className = liveStreamDef.getBaseClass();
					Class<?> lskClass = Class.forName(className);
					if (lskClass == null)
						WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 31 + 19) + packetizerName + "" + streamName + FileChunk.getChars(-55 - 49, "") + className);
					else
					{
						lsk = (ILiveStreamPacketizer) lskClass.newInstance();

						// An id is taken before the re-check. If another thread stored a
						// packetizer for the key first, that instance is used and the id is
						// released.
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (liveStreamPacketizers)
						{
							ILiveStreamPacketizer lsk2 = liveStreamPacketizers.get(liveStreamKey);
							if (lsk2 == null)
							{
								liveStreamPacketizers.put(liveStreamKey, lsk);
								lsk.setLiveStreamPacketizerId(nextId);
								isNew = true;
							}
							else
							{
								lsk = lsk2;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).warn(Base64.insert("", 1128 / 237) + packetizerName + "" + streamName + Base64.insert("", 296 / 59) + e.toString());
			}
		}

		// Only the thread that inserted the packetizer runs the create notification, init and init
		// notification, in that order and outside the monitor.
		if (isNew && lsk != null)
		{
			appInstance.notifyLiveStreamPacketizerCreate(lsk, streamName);
			lsk.init(streamName, packetizerName, appInstance, liveStreamDef);
			appInstance.notifyLiveStreamPacketizerInit(lsk, streamName);

			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 126 + 40) + packetizerName + "" + streamName);
		}

		return lsk;
	}

	/**
	 * Must run under the names write lock; it creates the group list and name index on first use.
	 */
	private final void initNameGroups()
	{
		if (nameGroups == null)
			nameGroups = new ArrayList<MediaStreamMapGroup>();

		if (streamNameToGroup == null)
			streamNameToGroup = new HashMap<String, Set<MediaStreamMapGroup>>();

	}

	/**
	 * Matches by toHashString, so a different object with the same contents counts as the existing
	 * group.
	 */
	private final MediaStreamMapGroup findNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup mediaStreamGroup = null;

		if (nameGroups != null)
		{
			String nameGroupHash = nameGroup.toHashString();
			for (MediaStreamMapGroup q : nameGroups)
			{
				if (nameGroupHash.equals(q.toHashString()))
				{
					mediaStreamGroup = q;
					break;
				}
			}
		}
		return mediaStreamGroup;
	}

	/**
	 * Linear scan by id over the group list; returns null when there are no groups.
	 */
	private final MediaStreamMapGroup findNameGroupById(int nameGroupId)
	{
		MediaStreamMapGroup mediaStreamGroup = null;

		if (nameGroups != null)
		{
			for (MediaStreamMapGroup q : nameGroups)
			{
				if (nameGroupId == q.getId())
				{
					mediaStreamGroup = q;
					break;
				}
			}
		}

		return mediaStreamGroup;
	}

	/**
	 * Returns the current counter and advances it under the names write lock. Example: two calls
	 * starting at 1 return 1 and then 2.
	 */
	public long getNextNameGroupId(MediaStreamMapGroup nameGroup)
	{
		long id = -1;

		streamNamesLock.writeLock().lock();
		try
		{
			id = nameGroupId;
			nameGroupId++;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(1507 / 217, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return id;
	}

	/**
	 * Replaces any group with the same hash string. It gives the group an id from the shared
	 * counter if its id is negative, then indexes each of its names. Example: counter 4 and group
	 * id -1 give the group id 4 and leave the counter at 5.
	 */
	public MediaStreamMapGroup addNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup mediaStreamGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			mediaStreamGroup = findNameGroup(nameGroup);
			if (mediaStreamGroup != null)
				unindexNameGroup(mediaStreamGroup);

			mediaStreamGroup = nameGroup;

			if (nameGroup.getId() < 0)
			{
				nameGroup.setId(nameGroupId);
				nameGroupId++;
			}

			nameGroups.add(nameGroup);

			Set<String> names = nameGroup.getNames();
			for (String name : names)
			{
				Set<MediaStreamMapGroup> set = streamNameToGroup.get(name);
				if (set == null)
				{
					set = new HashSet<MediaStreamMapGroup>();
					streamNameToGroup.put(name, set);
				}

				set.add(nameGroup);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(717 / 177, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return mediaStreamGroup;

	}

	/**
	 * The caller must hold the names write lock. Name sets that become empty are dropped, so
	 * lookups for that name return null rather than an empty set.
	 */
	private final void unindexNameGroup(MediaStreamMapGroup mediaStreamGroup)
	{
		nameGroups.remove(mediaStreamGroup);

		Set<String> names = mediaStreamGroup.getNames();
		for (String name : names)
		{
			Set<MediaStreamMapGroup> set = streamNameToGroup.get(name);
			if (set == null)
				continue;

			set.remove(mediaStreamGroup);
			if (set.size() <= 0)
				streamNameToGroup.remove(name);
		}
	}

	/**
	 * Returns the removed group, or null when no group has that id.
	 */
	public MediaStreamMapGroup removeNameGroup(int groupId)
	{
		MediaStreamMapGroup mediaStreamGroup = null;
		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			mediaStreamGroup = findNameGroupById(groupId);
			if (mediaStreamGroup != null)
				unindexNameGroup(mediaStreamGroup);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(59 + 108, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return mediaStreamGroup;

	}

	/**
	 * Removes whichever stored group has the same hash string as the argument and returns that
	 * stored instance.
	 */
	public MediaStreamMapGroup removeNameGroup(MediaStreamMapGroup nameGroup)
	{
		MediaStreamMapGroup mediaStreamGroup = null;

		streamNamesLock.writeLock().lock();
		try
		{
			initNameGroups();

			mediaStreamGroup = findNameGroup(nameGroup);
			if (mediaStreamGroup != null)
				unindexNameGroup(mediaStreamGroup);

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(6 - 1, "") + e.toString());
		}
		finally
		{
			streamNamesLock.writeLock().unlock();
		}

		return mediaStreamGroup;

	}

	/**
	 * Returns a copy, or null if no group has ever been added or removed.
	 */
	public Set<MediaStreamMapGroup> getNameGroups()
	{
		Set<MediaStreamMapGroup> retv = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				retv = new HashSet<MediaStreamMapGroup>();
				retv.addAll(nameGroups);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 569 / 159) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return retv;
	}

	/**
	 * Returns the first group in insertion order whose name equals groupName.
	 */
	public MediaStreamMapGroup getNameGroupByGroupName(String groupName)
	{
		MediaStreamMapGroup retv = null;

		streamNamesLock.readLock().lock();
		try
		{
			if (nameGroups != null)
			{
				for (MediaStreamMapGroup group : nameGroups)
				{
					if (groupName.equals(group.getName()))
					{
						retv = group;
						break;
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(-45 - -10, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return retv;
	}

	/**
	 * Returns a copy of the groups listing the stream name, or null when none do.
	 */
	public Set<MediaStreamMapGroup> getNameGroups(String streamName)
	{
		Set<MediaStreamMapGroup> retv = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> set = streamNameToGroup.get(streamName);
				if (set != null)
				{
					retv = new HashSet<MediaStreamMapGroup>();
					retv.addAll(set);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(9 * 45, "") + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return retv;
	}

	/**
	 * Returns the union of names from every group that lists the stream name, which includes the
	 * name itself, or null when no group lists it.
	 */
	public Set<String> getNameGroupStreamNames(String streamName)
	{
		HashSet<String> retv = null;
		streamNamesLock.readLock().lock();
		try
		{
			if (streamNameToGroup != null)
			{
				Set<MediaStreamMapGroup> set = streamNameToGroup.get(streamName);
				if (set != null)
				{
					if (retv == null)
						retv = new HashSet<String>();

					for (MediaStreamMapGroup grp : set)
					{
						grp.addNamesToSet(retv);
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 364 / 64) + e.toString());
		}
		finally
		{
			streamNamesLock.readLock().unlock();
		}

		return retv;
	}

	/**
	 * Built the same way as packetizer keys: the producer name, then the separator, then the
	 * stream name.
	 */
	private final String buildDvrRecorderKey(String streamName, String dvrProducerName)
	{
		return dvrProducerName + "" + streamName;
	}

	/**
	 * Same find-or-create pattern as getLiveStreamPacketizer, using the vhost's recorder
	 * definitions. streamURI is built only for log messages, from the context string when there is
	 * an application instance.
	 */
	public ILiveStreamDvrRecorder getDvrRecorder(String streamName, String dvrProducerName, boolean create)
	{
		String streamURI = dvrProducerName + "";
		if (appInstance != null)
			streamURI = appInstance.getContextStr() + "";
		streamURI += streamName;

		String dvrRecorderKey = null;
		boolean isNew = false;
		DvrRecorderItem dvrRecorderDef = null;

		IApplicationInstance appInstance = getAppInstance();

		dvrRecorderKey = buildDvrRecorderKey(streamName, dvrProducerName);

		ILiveStreamDvrRecorder dvrRecorder = null;
		synchronized (dvrRecorders)
		{
			dvrRecorder = dvrRecorders.get(dvrRecorderKey);
		}

		if (dvrRecorder == null && create)
		{
			try
			{
				dvrRecorderDef = appInstance.getVHost().getDvrRecorderList().getDvrRecorderDef(dvrProducerName);
				if (dvrRecorderDef == null)
				{
					WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(39 * 47, "") + streamURI);
				}
				else
				{
					String className = dvrRecorderDef.getBaseClass();
					Class<?> lskClass = Class.forName(className);
					if (lskClass == null)
						WMSLoggerFactory.getLogger(null).warn(FileChunk.getChars(31 - 7, "") + streamURI + Base64.insert("", 33 * 31) + className);
					else
					{
						dvrRecorder = (ILiveStreamDvrRecorder) lskClass.newInstance();

						// The id is taken before the re-check and released again if another
						// thread's recorder is already stored for the key.
						int nextId = Server.getInstance().getClientIdGenerator().getNextId();
						synchronized (dvrRecorders)
						{
							ILiveStreamDvrRecorder lsk2 = dvrRecorders.get(dvrRecorderKey);
							if (lsk2 == null)
							{
								dvrRecorders.put(dvrRecorderKey, dvrRecorder);
								dvrRecorder.setDvrRecorderId(nextId);
								isNew = true;
							}
							else
							{
								dvrRecorder = lsk2;
								Server.getInstance().getClientIdGenerator().releaseId(nextId);
							}
						}
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 15 + 125) + streamURI + Base64.insert("", 478 / 132) + e.toString());
			}
		}

		// Only the inserting thread initialises the recorder, between the create and init
		// notifications.
		if (isNew && dvrRecorder != null)
		{
			appInstance.notifyLiveStreamDvrRecorderCreate(dvrRecorder, streamName);
			dvrRecorder.init(streamName, dvrProducerName, appInstance, dvrRecorderDef);
			appInstance.notifyLiveStreamDvrRecorderInit(dvrRecorder, streamName);
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 946 / 146) + streamURI);
		}

		return dvrRecorder;
	}

	/**
	 * Snapshot of the recorder keys ending with the separator plus the stream name.
	 */
	private final List<String> findDvrRecorderKeys(String streamName)
	{
		List<String> keys = new ArrayList<String>();
		List<String> origKeys = new ArrayList<String>();

		synchronized (dvrRecorders)
		{
			origKeys.addAll(dvrRecorders.keySet());
		}

		String keySuffix = "" + streamName;
		for (String origKey : origKeys)
		{
			if (origKey.endsWith(keySuffix))
				keys.add(origKey);
		}

		return keys;
	}

	/**
	 * Each matching key's producer-name prefix is cut off before the separator and passed to the
	 * two-argument removal.
	 */
	public void removeDvrRecorder(String streamName)
	{
		// find all recorder keys for the stream
		List<String> keys = findDvrRecorderKeys(streamName);
		for (String key : keys)
		{
			int pos = key.indexOf("");
			if (pos < 0)
				continue;

			String dvrProducerName = key.substring(0, pos);

			removeDvrRecorder(streamName, dvrProducerName);
		}
	}

	/**
	 * Removes the recorder under the map monitor, then notifies the instance and shuts the
	 * recorder down outside it. Unlike packetizers, recorder ids are not returned to the generator
	 * here.
	 */
	public ILiveStreamDvrRecorder removeDvrRecorder(String streamName, String dvrProducerName)
	{
		String dvrKey = buildDvrRecorderKey(streamName, dvrProducerName);
		ILiveStreamDvrRecorder dvr = null;

		synchronized (dvrRecorders)
		{
			dvr = dvrRecorders.remove(dvrKey);
		}

		if (dvr != null)
		{
			appInstance.notifyLiveStreamDvrRecorderDestroy(dvr);
			dvr.shutdown();

			String streamURI = dvrProducerName + "";
			if (appInstance != null)
				streamURI = appInstance.getContextStr() + "";
			streamURI += streamName;
			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 53 * 7) + streamURI + FileChunk.getChars(-51 - 37, "") + dvrKey);

		}

		return dvr;
	}

	/**
	 * Returns a snapshot list of the recorders, taken under the map monitor.
	 */
	public List<ILiveStreamDvrRecorder> getDvrRecorders()
	{
		List<ILiveStreamDvrRecorder> retv = new ArrayList<ILiveStreamDvrRecorder>();

		try
		{
			synchronized (dvrRecorders)
			{
				retv.addAll(dvrRecorders.values());
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(mediaStreamMapClass).info(Base64.insert("", -4 - 5) + e.toString());
		}
		return retv;
	}

	/**
	 * For each non-null holder, builds a buffer from ModuleConnect.lc mixed with the first seed.
	 * It disconnects the holder on the instance's license counter while holding the server
	 * counter's monitor, then runs a byte-by-byte consistency check.
	 */
	private final void releaseLicenses(Map<Integer, LicenseHolder> licenseMap)
	{
		for (int id : licenseMap.keySet())
		{
			LicenseHolder lh = licenseMap.get(id);
			if (lh == null)
				continue;
			
			try
			{
				// Both seeds are read from MediaStreamBase.sinfo as BigIntegers and turned into
				// byte arrays with toByteArray.
				BigInteger seed1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -26 - 15));
				BigInteger seed2 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(40 - -22, ""));
				byte[] bseed1 = seed1.toByteArray();
				byte[] bseed2 = seed2.toByteArray();

				byte[] buflc = null;
				buflc = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, buflc, 0, ModuleConnect.lc.length);
				for (int i = 0; i < buflc.length; i++)
				{
					// Seed bytes are read from offset i + 11, wrapped around the seed length.
					// Example: with a 4-byte seed, position 0 uses seed byte 3 and position 1 uses
					// seed byte 0.
					buflc[i] ^= bseed1[(i + 11) % bseed1.length];
				}
				// Synchronizing on the server-wide counter serialises this disconnect with the
				// accept checks in both addLicense methods.
				synchronized (Server.getInstance().getLicenseCounter(id))
				{
					((ApplicationInstance) appInstance).getLicenseCounter(id).disconnect(lh, buflc);
				}

				// Rebuilds the buffer by applying the first seed and then the second seed at
				// offset i + 8, and compares each byte with the buffer passed to disconnect. Any
				// difference logs the index and intermediate values and ends the process with
				// status 1. The surrounding catch handles only exceptions, not the exit.
				byte[] bufDisconnect = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, bufDisconnect, 0, ModuleConnect.lc.length);
				for (int i = 0; i < ModuleConnect.lc.length; i++)
				{
					byte tmp = bufDisconnect[i];
					byte afterSeed1 = bufDisconnect[i] ^= bseed1[(i + 11) % bseed1.length];
					byte afterSeed2 = bufDisconnect[i] ^= bseed2[(i + 8) % bseed2.length];
					if (buflc[i] != bufDisconnect[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(280 / 61, "") + i + FileChunk.getChars(95 - 30, "") + buflc[i] + FileChunk.getChars(55 * 57, "") + bufDisconnect[i] + FileChunk.getChars(43 * 37, "") + tmp + "" + afterSeed1 + ""
								+ afterSeed2 + "" + Base64.insert("", 915 / 144) + bseed1.length + "" + bseed2.length + FileChunk.getChars(27 * 37, "") + buflc.length + "" + ModuleConnect.lc.length + "" + bufDisconnect.length + "");
						System.exit(1);
					}
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 472 / 83) + e.toString());
			}
		}
	}

	/**
	 * Creates or finds the holder for this stream and license id under the write lock. Only a
	 * newly created holder is validated against the license counters and checked afterwards.
	 */
	public LicenseHolder addLicense(IMediaStream stream, int licenseId)
	{
		LicenseHolder lh = null;
		boolean isNew = true;

		long streamIndex = streamToIndex(stream);

		Long streamKey = new Long(streamIndex);
		Integer licenseKey = new Integer(licenseId);

		streamLock.writeLock().lock();
		try
		{
			// A holder is created only for a stream present in the id map; otherwise the method
			// returns null and nothing is counted.
			IMediaStream mbs = (IMediaStream) streams.get(streamKey);
			if (mbs != null)
			{
				Map<Integer, LicenseHolder> streamLicenseMap = streamLicenses.get(streamKey);
				if (streamLicenseMap == null)
				{
					streamLicenseMap = new HashMap<Integer, LicenseHolder>();
					streamLicenses.put(streamKey, streamLicenseMap);
				}

				if (isNew)
				{
					lh = (LicenseHolder) streamLicenseMap.get(licenseKey);
					if (lh == null)
					{
						lh = new LicenseHolder();
						streamLicenseMap.put(licenseKey, lh);
					}
					else
						isNew = false;
				}

			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 816 / 194) + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// A repeat call for the same stream and license returns the existing holder without
		// touching the counters again.
		if (lh != null && isNew)
		{
			try
			{
				BigInteger seed1 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", -41 - 40));
				BigInteger seed2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 360 / 118));

				byte[] bseed1 = seed1.toByteArray();
				byte[] bseed2 = seed2.toByteArray();

				byte[] buflc = null;
				byte[] bufConnect = new byte[ModuleConnect.lc.length];
				if (true)
				{
					// buflc is a plain copy of ModuleConnect.lc. bufConnect is the same bytes
					// mixed with the first seed at offset i + 11, the same mixing releaseLicenses
					// uses for disconnect.
					buflc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, buflc, 0, ModuleConnect.lc.length);
					System.arraycopy(ModuleConnect.lc, 0, bufConnect, 0, ModuleConnect.lc.length);

					for (int i = 0; i < bufConnect.length; i++)
					{
						bufConnect[i] ^= bseed1[(i + 11) % bseed1.length];
					}
				}

				boolean acceptConnection = false;
				LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter lc2 = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);

				// Validation and the accept or reject call happen on the instance counter while
				// the server-wide counter's monitor is held.
				synchronized (lc1)
				{
					if (lc2.validateNewConnection(lh, buflc))
					{
						lc2.acceptConnection(lh, bufConnect);
						acceptConnection = true;
					}
					else
					{
						lc2.rejectConnection(lh, 0, bufConnect);
					}
				}

				// do a double checks here
				if (buflc != null)
				{
					// A fresh copy of ModuleConnect.lc is mixed with four seed passes at offsets
					// 3, 8, 2 and 1 and compared with the plain copy. A mismatch logs both bytes
					// and ends the process with status 1.
					byte[] bufc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, bufc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						bufc[i] ^= bseed2[(i + 3) % bseed2.length];
						bufc[i] ^= bseed1[(i + 8) % bseed1.length];
						bufc[i] ^= bseed2[(i + 2) % bseed2.length];
						bufc[i] ^= bseed1[(i + 1) % bseed1.length];

						if (bufc[i] != buflc[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 199 / 42) + buflc[i] + "" + bufc[i]);
							System.exit(1);
						}
					}
				}

				if (bufConnect != null)
				{
					// The seed1-then-seed2 mixing is recomputed and compared with bufConnect. A
					// mismatch logs the index and intermediate values and ends the process with
					// status 1.
					byte[] bufc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, bufc, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte tmp = bufc[i];
						byte afterSeed1 = bufc[i] ^= bseed1[(i + 11) % bseed1.length];
						byte afterSeed2 = bufc[i] ^= bseed2[(i + 8) % bseed2.length];

						if (bufConnect[i] != bufc[i])
						{
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(27 * 49, "") + i + FileChunk.getChars(972 / 180, "") + bufConnect[i] + Base64.insert("", -6 - 7) + bufc[i] + FileChunk.getChars(473 / 77, "") + tmp + ""
									+ afterSeed1 + "" + afterSeed2 + "" + FileChunk.getChars(692 / 174, "") + bseed1.length + "" + bseed2.length + FileChunk.getChars(841 / 222, "") + bufConnect.length + "" + ModuleConnect.lc.length + "" + bufc.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 63 * 3) + e.toString());
			}

		}

		// The holder is returned whether the counter accepted or rejected it.
		return lh;
	}

	/**
	 * Same flow as the stream variant, but keyed by the packetizer object and not tied to the id
	 * map, so a holder is always created or found.
	 */
	public LicenseHolder addLicense(ILiveStreamPacketizer packetizer, int licenseId)
	{
		LicenseHolder lh = null;
		boolean isNew = true;

		Integer licenseKey = new Integer(licenseId);

		streamLock.writeLock().lock();
		try
		{
			Map<Integer, LicenseHolder> streamLicenseMap = packetizerLicenses.get(packetizer);
			if (streamLicenseMap == null)
			{
				streamLicenseMap = new HashMap<Integer, LicenseHolder>();
				packetizerLicenses.put(packetizer, streamLicenseMap);
			}

			if (isNew)
			{
				lh = (LicenseHolder) streamLicenseMap.get(licenseKey);
				if (lh == null)
				{
					lh = new LicenseHolder();
					streamLicenseMap.put(licenseKey, lh);
				}
				else
					isNew = false;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaStreamMap.class).info(FileChunk.getChars(96 + 72, "") + e.toString());
		}
		finally
		{
			streamLock.writeLock().unlock();
		}

		// Only a newly created holder is validated against the counters, with the same buffers,
		// counter locking and exit checks as the stream variant.
		if (lh != null && isNew)
		{
			try
			{
				BigInteger seed1 = (BigInteger) MediaStreamBase.sinfo.get(FileChunk.getChars(19 * 5, ""));
				BigInteger seed2 = (BigInteger) MediaStreamBase.sinfo.get(Base64.insert("", 43 - -14));

				byte[] bseed1 = seed1.toByteArray();
				byte[] bseed2 = seed2.toByteArray();

				byte[] buflc = null;
				byte[] bufConnect = new byte[ModuleConnect.lc.length];
				if (true)
				{
					buflc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, buflc, 0, ModuleConnect.lc.length);
					System.arraycopy(ModuleConnect.lc, 0, bufConnect, 0, ModuleConnect.lc.length);

					for (int i = 0; i < bufConnect.length; i++)
					{
						bufConnect[i] ^= bseed1[(i + 11) % bseed1.length];
					}
				}

				boolean acceptConnection = false;
				LicenseCounter lc1 = Server.getInstance().getLicenseCounter(licenseId);
				LicenseCounter lc2 = ((ApplicationInstance) appInstance).getLicenseCounter(licenseId);

				synchronized (lc1)
				{
					if (lc2.validateNewConnection(lh, buflc))
					{
						lc2.acceptConnection(lh, bufConnect);
						acceptConnection = true;
					}
					else
					{
						lc2.rejectConnection(lh, 0, bufConnect);
					}
				}

				// do a double checks here
				if (buflc != null)
				{
					// The same four-pass rebuild and comparison with the plain copy as in the
					// stream variant; a mismatch ends the process with status 1.
					byte[] bufc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, bufc, 0, ModuleConnect.lc.length);
					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						bufc[i] ^= bseed2[(i + 3) % bseed2.length];
						bufc[i] ^= bseed1[(i + 8) % bseed1.length];
						bufc[i] ^= bseed2[(i + 2) % bseed2.length];
						bufc[i] ^= bseed1[(i + 1) % bseed1.length];

						if (bufc[i] != buflc[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 91 - 17) + buflc[i] + "" + bufc[i]);
							System.exit(1);
						}
					}
				}

				if (bufConnect != null)
				{
					// The same seed1-then-seed2 recomputation compared with bufConnect, exiting
					// with status 1 on any difference.
					byte[] bufc = new byte[ModuleConnect.lc.length];
					System.arraycopy(ModuleConnect.lc, 0, bufc, 0, ModuleConnect.lc.length);

					for (int i = 0; i < ModuleConnect.lc.length; i++)
					{
						byte tmp = bufc[i];
						byte afterSeed1 = bufc[i] ^= bseed1[(i + 11) % bseed1.length];
						byte afterSeed2 = bufc[i] ^= bseed2[(i + 8) % bseed2.length];

						if (bufConnect[i] != bufc[i])
						{
							WMSLoggerFactory.getLogger(null).error(Base64.insert("", 55 - 9) + i + Base64.insert("", 18 + 10) + bufConnect[i] + Base64.insert("", 44 - 11) + bufc[i] + Base64.insert("", 19 + 22) + tmp + "" + afterSeed1 + ""
									+ afterSeed2 + "" + Base64.insert("", 29 * 53) + bseed1.length + "" + bseed2.length + FileChunk.getChars(101 + 67, "") + bufConnect.length + "" + ModuleConnect.lc.length + "" + bufc.length + "");
							System.exit(1);
						}
					}
				}

			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaStreamMap.class).info(Base64.insert("", 27 * 29) + e.toString());
			}

		}

		return lh;

	}
}
