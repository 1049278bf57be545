/*
 * Holds one application's streaming settings and passes media-on-demand lifecycle events to
 * registered listeners. init lets the base class initialize, then reads each setting from the
 * application properties, using the field's current value as the fallback, and last derives
 * calculatePlaylistBitrates from the two calculated-bitrate flags. Listeners are kept in a set
 * guarded by its own monitor. Each notify method copies the set under that lock and calls the
 * listeners after releasing it, so a listener may add or remove listeners during a callback
 * without blocking or breaking the iteration. An exception from one listener is logged, and the
 * remaining listeners are still called.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndexItem;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerApplicationContextBase;
import com.lanteza.wms.httpstreamer.model.HTTPStreamerItem;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerApplicationContext;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.mp3.model.idtags.ID3Frames;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HTTPStreamerApplicationContextCupertinoStreamer extends HTTPStreamerApplicationContextBase
{
	/**
	 * Starting value for extXVersion, used when no property overrides it.
	 */
	public static final int EXTXVERSIONDEFAULT = 3;

	/**
	 * The initial values below are the fallbacks init passes to the property reads, so each one
	 * holds whenever its property is absent.
	 */
	private boolean			autoCreateMultibitratePlaylist		= false;
	private boolean			useCalculatedVideoBitrate			= true;
	private boolean			useCalculatedAudioBitrate			= true;
	private boolean			calculatePlaylistBitrates			= true;
	private boolean			calculateCodecs						= true;
	private boolean			calculateResolution					= true;
	private boolean			relativePlaylistPlaylists			= true;
	private int				extXVersion							= EXTXVERSIONDEFAULT;
	private boolean			enableDataEvents					= true;

	private int				defaultVideoBitrate					= 250000;
	private int				defaultAudioBitrate					= 64000;
	/**
	 * 0 unless configured. The value is stored here and read back through its getter.
	 */
	private int				maxCalculatedAudioBitrate			= 0;
	private int				maxCalculatedVideoBitrate			= 0;
	/**
	 * Starts at 110 and is kept as a plain int. init or the setter may replace it, and neither
	 * checks its range.
	 */
	private int				bitrateAdjustmentFactor				= 110;

	private String			playlistHostDomain					= null;
	private String			playlistHostProtocol				= FileChunk.getChars(638 / 170, "");

	private String			cacheControlPlaylist				= FileChunk.getChars(832 / 223, "");
	private String			cacheControlEncKey					= FileChunk.getChars(601 / 157, "");
	private String			cacheControlMediaChunk				= Base64.insert("", 1137 / 180);
	private String			chunklistName						= Base64.insert("", -5 - -36);

	private boolean			enableOnEncKey						= false;

	/**
	 * A HashSet, so registering the same listener twice keeps one entry and calls it once, and the
	 * order of calls is not fixed. All access synchronizes on the set itself.
	 */
	private Set<IHTTPStreamerCupertinoVODActionNotify>	vodActionListeners					= new HashSet<IHTTPStreamerCupertinoVODActionNotify>();

	@Override
	public void init(IApplicationInstance appInstance, HTTPStreamerItem item)
	{
		// Base initialization runs first, because every read below goes through getProperties()
		// from the base class.
		super.init(appInstance, item);

		WMSProperties props = getProperties();

		// Each read passes the current field value as the default. With no such property,
		// defaultVideoBitrate stays 250000.
		defaultVideoBitrate = props.getPropertyInt(FileChunk.getChars(-22 - -5, ""), defaultVideoBitrate);
		maxCalculatedVideoBitrate = props.getPropertyInt(FileChunk.getChars(909 / 209, ""), maxCalculatedVideoBitrate);
		defaultAudioBitrate = props.getPropertyInt(FileChunk.getChars(-30 - -9, ""), defaultAudioBitrate);
		maxCalculatedAudioBitrate = props.getPropertyInt(Base64.insert("", 21 + 48), maxCalculatedAudioBitrate);

		bitrateAdjustmentFactor = props.getPropertyInt(FileChunk.getChars(-44 - 38, ""), bitrateAdjustmentFactor);
		autoCreateMultibitratePlaylist = props.getPropertyBoolean(FileChunk.getChars(8 + 55, ""), autoCreateMultibitratePlaylist);
		useCalculatedVideoBitrate = props.getPropertyBoolean(Base64.insert("", 59 * 61), useCalculatedVideoBitrate);
		useCalculatedAudioBitrate = props.getPropertyBoolean(FileChunk.getChars(5 * 43, ""), useCalculatedAudioBitrate);
		relativePlaylistPlaylists = props.getPropertyBoolean(FileChunk.getChars(-48 - -18, ""), relativePlaylistPlaylists);
		enableOnEncKey = props.getPropertyBoolean(Base64.insert("", -46 - -48), enableOnEncKey);
		enableDataEvents = props.getPropertyBoolean(Base64.insert("", 29 * 43), enableDataEvents);
		calculateCodecs = props.getPropertyBoolean(Base64.insert("", 110 + 84), calculateCodecs);
		calculateResolution = props.getPropertyBoolean(FileChunk.getChars(40 + 32, ""), calculateResolution);

		playlistHostDomain = props.getPropertyStr(Base64.insert("", 42 + 101), playlistHostDomain);
		playlistHostProtocol = props.getPropertyStr(FileChunk.getChars(30 + 102, ""), playlistHostProtocol);

		cacheControlPlaylist = props.getPropertyStr(FileChunk.getChars(3 - -52, ""), cacheControlPlaylist);
		cacheControlEncKey = props.getPropertyStr(Base64.insert("", 287 / 43), cacheControlEncKey);
		cacheControlMediaChunk = props.getPropertyStr(FileChunk.getChars(25 * 5, ""), cacheControlMediaChunk);

		chunklistName = props.getPropertyStr(FileChunk.getChars(1631 / 247, ""), chunklistName);

		extXVersion = props.getPropertyInt(Base64.insert("", 94 + 36), extXVersion);

		// Computed after both flags are loaded and overwrites any earlier value. Both flags false
		// gives false, and either one true gives true. The setter can still change it later.
		calculatePlaylistBitrates = useCalculatedVideoBitrate || useCalculatedAudioBitrate;
	}

	/**
	 * Adding a listener that is already registered has no effect.
	 */
	public void addVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionListeners)
		{
			vodActionListeners.add(actionNotify);
		}
	}

	/**
	 * Returns true only if the listener was registered. Removal takes effect for the next notify
	 * call, not for one already in progress.
	 */
	public boolean removeVODActionListener(IHTTPStreamerCupertinoVODActionNotify actionNotify)
	{
		synchronized(vodActionListeners)
		{
			return vodActionListeners.remove(actionNotify);
		}
	}

	/**
	 * Returns null rather than an empty list when no listeners are registered, which skips the
	 * copy. Every caller checks for null before looping.
	 */
	private final List<IHTTPStreamerCupertinoVODActionNotify> snapshotVODActionListeners()
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = null;
		synchronized(vodActionListeners)
		{
			if (vodActionListeners.size() > 0)
				listenerSnapshot = new ArrayList<>(vodActionListeners);
		}

		return listenerSnapshot;

	}

	/**
	 * Calls onCreate on each listener in the snapshot. Each call gets its own try block, so one
	 * failure does not stop the rest.
	 */
	public void notifyVODListenerOnCreate(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstance, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onCreate(streamingIndex, appContext, httpSession, appName, appInstance, streamName);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(9 * 7, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Same snapshot-and-isolate pattern as the other notify methods, calling onInit.
	 */
	public void notifyVODListenerOnInit(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstance, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onInit(streamingIndex, appContext, httpSession, appName, appInstance, streamName);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(33 * 57, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, calling onOpen with the same session and stream identifiers.
	 */
	public void notifyVODListenerOnOpen(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstance, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onOpen(streamingIndex, appContext, httpSession, appName, appInstance, streamName);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(1095 / 231, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Same pattern, calling onIndex.
	 */
	public void notifyVODListenerOnIndex(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerApplicationContext appContext, IHTTPStreamerSession httpSession, String appName, String appInstance, String streamName)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onIndex(streamingIndex, appContext, httpSession, appName, appInstance, streamName);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(69 + 102, "") + e.toString());
				}
			}
		}

	}

	/**
	 * Passes the index, the index item, the chunk and the first-packet flag to onFillChunkStart on
	 * each listener.
	 */
	public void notifyVODListenerOnFillChunkStart(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerCupertinoIndexItem streamingIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean firstChunkPacket)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onFillChunkStart(streamingIndex, streamingIndexItem, cupertinoChunk, firstChunkPacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(14 - 39, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Counterpart to the start notification, with the same arguments, calling onFillChunkEnd.
	 */
	public void notifyVODListenerOnFillChunkEnd(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerCupertinoIndexItem streamingIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean firstChunkPacket)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onFillChunkEnd(streamingIndex, streamingIndexItem, cupertinoChunk, firstChunkPacket);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(679 / 145, "") + e.toString());
				}
			}
		}
	}

	/**
	 * The data packet and its ID3 frames are delivered only to listeners that implement the
	 * extended interface.
	 */
	public void notifyVODListenerOnFillChunkDataPacket(IHTTPStreamerCupertinoIndex streamingIndex, IHTTPStreamerCupertinoIndexItem streamingIndexItem, LiveStreamPacketizerCupertinoChunk cupertinoChunk, boolean firstChunkPacket, AMFPacket dataPacket, ID3Frames id3Frames)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					// Listeners that implement only the base interface are skipped without any log
					// entry.
					if (vodActionListener instanceof IHTTPStreamerCupertinoVODActionNotify2)
						((IHTTPStreamerCupertinoVODActionNotify2)vodActionListener).onFillChunkDataPacket(streamingIndex, streamingIndexItem, cupertinoChunk, firstChunkPacket, dataPacket, id3Frames);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(842 / 162, "") + e.toString());
				}
			}
		}
	}

	/**
	 * Only the index is passed here; session and stream identifiers are not.
	 */
	public void notifyVODListenerOnDestroy(IHTTPStreamerCupertinoIndex cupertinoIndex)
	{
		List<IHTTPStreamerCupertinoVODActionNotify> listenerSnapshot = snapshotVODActionListeners();
		if (listenerSnapshot != null)
		{
			for (IHTTPStreamerCupertinoVODActionNotify vodActionListener : listenerSnapshot)
			{
				try
				{
					vodActionListener.onDestroy(cupertinoIndex);

				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(HTTPStreamerApplicationContextCupertinoStreamer.class).error(FileChunk.getChars(161 / 37, "") + e.toString());
				}
			}
		}

	}

	public boolean isAutoCreateMultibitratePlaylist()
	{
		return autoCreateMultibitratePlaylist;
	}

	/**
	 * Setters write straight to the field with no locking or checks. A value set after init
	 * replaces what init loaded.
	 */
	public void setAutoCreateMultibitratePlaylist(boolean autoCreateMultibitratePlaylist)
	{
		this.autoCreateMultibitratePlaylist = autoCreateMultibitratePlaylist;
	}

	public boolean isUseCalculatedVideoBitrate()
	{
		return useCalculatedVideoBitrate;
	}

	public void setUseCalculatedVideoBitrate(boolean useCalculatedVideoBitrate)
	{
		this.useCalculatedVideoBitrate = useCalculatedVideoBitrate;
	}

	public boolean isUseCalculatedAudioBitrate()
	{
		return useCalculatedAudioBitrate;
	}

	public void setUseCalculatedAudioBitrate(boolean useCalculatedAudioBitrate)
	{
		this.useCalculatedAudioBitrate = useCalculatedAudioBitrate;
	}

	public boolean isCalculatePlaylistBitrates()
	{
		return calculatePlaylistBitrates;
	}

	/**
	 * Setting this directly overrides the value derived from the two calculated-bitrate flags
	 * until init runs again.
	 */
	public void setCalculatePlaylistBitrates(boolean calculatePlaylistBitrates)
	{
		this.calculatePlaylistBitrates = calculatePlaylistBitrates;
	}

	public int getDefaultVideoBitrate()
	{
		return defaultVideoBitrate;
	}

	public void setDefaultVideoBitrate(int defaultVideoBitrate)
	{
		this.defaultVideoBitrate = defaultVideoBitrate;
	}

	public int getDefaultAudioBitrate()
	{
		return defaultAudioBitrate;
	}

	public void setDefaultAudioBitrate(int defaultAudioBitrate)
	{
		this.defaultAudioBitrate = defaultAudioBitrate;
	}

	public int getMaxCalulatedAudioBitrate()
	{
		return maxCalculatedAudioBitrate;
	}

	/**
	 * Writes maxCalculatedAudioBitrate. The accessor names are spelled differently from the field
	 * name.
	 */
	public void setMaxCalulatedAudioBitrate(int maxCalculatedAudioBitrate)
	{
		this.maxCalculatedAudioBitrate = maxCalculatedAudioBitrate;
	}

	public int getMaxCalulatedVideoBitrate()
	{
		return maxCalculatedVideoBitrate;
	}

	public void setMaxCalulatedVideoBitrate(int maxCalculatedVideoBitrate)
	{
		this.maxCalculatedVideoBitrate = maxCalculatedVideoBitrate;
	}

	public int getBitrateAdjustmentFactor()
	{
		return bitrateAdjustmentFactor;
	}

	public void setBitrateAdjustmentFactor(int bitrateAdjustmentFactor)
	{
		this.bitrateAdjustmentFactor = bitrateAdjustmentFactor;
	}

	public String getPlaylistHostDomain()
	{
		return playlistHostDomain;
	}

	public void setPlaylistHostDomain(String playlistHostDomain)
	{
		this.playlistHostDomain = playlistHostDomain;
	}

	public boolean isCalculateCodecs()
	{
		return calculateCodecs;
	}

	public void setCalculateCodecs(boolean calculateCodecs)
	{
		this.calculateCodecs = calculateCodecs;
	}

	public boolean isCalculateResolution()
	{
		return calculateResolution;
	}

	public void setCalculateResolution(boolean calculateResolution)
	{
		this.calculateResolution = calculateResolution;
	}

	public boolean isRelativePlaylistPlaylists()
	{
		return relativePlaylistPlaylists;
	}

	public void setRelativePlaylistPlaylists(boolean relativePlaylistPlaylists)
	{
		this.relativePlaylistPlaylists = relativePlaylistPlaylists;
	}

	public String getPlaylistHostProtocol()
	{
		return playlistHostProtocol;
	}

	public void setPlaylistHostProtocol(String playlistHostProtocol)
	{
		this.playlistHostProtocol = playlistHostProtocol;
	}

	public int getExtXVersion()
	{
		return extXVersion;
	}

	/**
	 * Stored as given, with no range check against the default.
	 */
	public void setExtXVersion(int extXVersion)
	{
		this.extXVersion = extXVersion;
	}

	public boolean isEnableDataEvents()
	{
		return enableDataEvents;
	}

	public void setEnableDataEvents(boolean enableDataEvents)
	{
		this.enableDataEvents = enableDataEvents;
	}

	public String getCacheControlPlaylist()
	{
		return cacheControlPlaylist;
	}

	/**
	 * The parameter name differs, but the value is stored in cacheControlPlaylist.
	 */
	public void setCacheControlPlaylist(String cacheControlPlaylists)
	{
		this.cacheControlPlaylist = cacheControlPlaylists;
	}

	public String getCacheControlEncKey()
	{
		return cacheControlEncKey;
	}

	public void setCacheControlEncKey(String cacheControlEncKey)
	{
		this.cacheControlEncKey = cacheControlEncKey;
	}

	public String getCacheControlMediaChunk()
	{
		return cacheControlMediaChunk;
	}

	public void setCacheControlMediaChunk(String cacheControlMediaChunk)
	{
		this.cacheControlMediaChunk = cacheControlMediaChunk;
	}

	public String getChunklistName()
	{
		return chunklistName;
	}

	public void setChunklistName(String chunklistName)
	{
		this.chunklistName = chunklistName;
	}

	public boolean isEnableOnEncKey()
	{
		return enableOnEncKey;
	}

	public void setEnableOnEncKey(boolean enableOnEncKey)
	{
		this.enableOnEncKey = enableOnEncKey;
	}

}
