/*
 * Plays stored media files for a stream by turning each requested stream name into a playlist
 * entry with a file URL under the application's stream storage folder, and passing playback,
 * seeking, pausing and sizing to a PlaylistPlayer. init must run first: it creates the Playlist
 * and a player that shares it, and until then (and again after shutdown) both are null, so the
 * passing-through methods do nothing or return 0 or false. setName queues entries, and the first
 * entry added to an empty playlist also starts the player.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.util.Base64;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamPlay;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;

public class MediaStreamFilePlay extends MediaStreamPlay 
{
	/**
	 * Shared with playlistPlayer from init onward; shutdown sets it to null, after which setName
	 * returns at once.
	 */
	private Playlist playlist = null;
	private PlaylistPlayer playlistPlayer = null;
	/**
	 * Starts true and is only read and written through isThrottled and setThrottled here.
	 */
	private boolean throttled = true;
	
	public MediaStreamFilePlay()
	{
	}

	public Playlist getPlaylist()
	{
		return playlist;
	}
	
	public void init(IMediaStream parent, MediaStreamMap streams)
	{
		super.init(parent, streams);
		
		playlist = new Playlist();
		
		playlistPlayer = new PlaylistPlayer(playlist, parent);
	}

	public void switchName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset) 
	{
		if (playlistPlayer!=null)
			playlistPlayer.switchName(name, oldName, ext, queryStr, playStart, playLen, playReset);
	}	

	public void stopName(String name, String oldName, String ext, String queryStr, double playStart, double playLen, int playReset) 
	{
	}	

	public void setName(String name, String ext, String queryStr, String oldName, double playStart, double playLen, int playReset) 
	{
		if (playlist == null)
			return;
		
		try
		{
			// A playReset of 1 or 3 resets the player with its reader cleared and empties the
			// playlist before the new entry goes in; any other value appends to what is already
			// queued.
			if (playReset == 1 || playReset == 3 )
			{
				reset(true);
				playlist.clear();
			}
				
			PlaylistNode pnode = new PlaylistNode();
			pnode.setName(name);
			pnode.setPlayStart(playStart);
			pnode.setPlayLen(playLen);
			pnode.setPlayReset(playReset);
			pnode.setStreamExt(ext);
			pnode.setQueryStr(queryStr);
		
			URL fullURL = null;
			
			String storagePath = parent.getStreams().getAppInstance().getStreamStoragePath();
			// Example: storage "/media", name "../etc/x", ext ".flv" canonicalizes to
			// "/etc/x.flv", which is outside "/media/", so the exception below is thrown and no
			// node is added.
			if (!isInsideFolder(storagePath, name+""+pnode.getStreamExt()))
				throw new IllegalArgumentException("Stream name resolves outside storage path: "+name);
			
			String streamDir = URLUtils.pathToFileURL(storagePath);
			
			// The URL appends name and extension as given to the storage folder's file URL, not
			// the canonical path checked above.
			fullURL = new URL(streamDir+""+name+""+pnode.getStreamExt());
			
			pnode.setURL(fullURL);

			// The size is checked before add, so playStart runs only when this node is the first
			// in an empty playlist.
			if (playlist.size() == 0)
				playlistPlayer.playStart();
			
			playlist.add(pnode);
		}
		catch (Exception ex) 
		{
			// A path outside storage, a malformed URL or an I/O error while canonicalizing is
			// logged and swallowed; any reset done above stays in effect.
			WMSLoggerFactory.getLogger(MediaStreamFilePlay.class).error(Base64.insert("", 37 * 9)+ex.toString());
		}
	}
	
	/**
	 * getCanonicalFile resolves ".." and symbolic links on both paths. The target must then equal
	 * the base or begin with the base plus a separator, so "/media2/a" does not pass for base
	 * "/media". A null folder is treated as "", the current directory.
	 */
	private static boolean isInsideFolder(String folder, String child) throws IOException
	{
		File base = new File(folder == null ? "" : folder).getCanonicalFile();
		String basePath = base.getPath();
		String targetPath = new File(base, child).getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	public void seek(int offset)
	{
		if (playlistPlayer!=null)
			playlistPlayer.seek(offset);
	}
	
	public void pause(int pause, long pauseTime)
	{
		if (playlistPlayer!=null)
			playlistPlayer.pause(pause, pauseTime);
	}

	public void pauseRaw(int pause, long timeSinceStart)
	{
		if (playlistPlayer!=null)
			playlistPlayer.pauseRaw(pause, timeSinceStart);
	}
	
	public int play(OutputStream out, AMFObj filePath, AMFObj startTime, AMFObj duration, long[] clientIDs)
	{
		int playState = 0;
		
		// A closed parent stream returns 0 without touching the player.
		if (!parent.isOpen())
			return playState;		
		
		if (playlistPlayer!=null)
			playState = playlistPlayer.play(parent, out, filePath, startTime, duration, clientIDs);
		
		return playState;
	}
	
	/**
	 * Returns true only when the parent is open and a player exists; it does not start playback
	 * itself.
	 */
	public boolean play()
	{
		boolean res = false;
		
		if (!parent.isOpen())
			return res;
		
		if (playlistPlayer!=null)
			res = true;
		
		return res;
	}

	public void setBufferTime(int bufferTime)
	{
		super.setBufferTime(bufferTime);
		if (playlistPlayer!=null)
			playlistPlayer.setBufferTime(bufferTime);
	}

	public void resetNoLookup()
	{
		reset(true);
	}
	
	public void reset(boolean clearReader)
	{
		if (playlistPlayer!=null)
			playlistPlayer.reset(clearReader);
	}
	
	/**
	 * The player is shut down before the playlist is cleared, and both are then set to null so
	 * later calls do nothing.
	 */
	public void shutdown() {
		if (playlistPlayer!=null)
			playlistPlayer.shutdown();
		playlistPlayer = null;
		if (playlist!=null)
			playlist.clear();
		playlist = null;
	}
	
	public void close()
	{
	}

	public void interruptPlay()
	{
		if (playlistPlayer!=null)
			playlistPlayer.interruptPlay();
	}
	
	public void  startPlay()
	{
		if (playlistPlayer!=null)
			playlistPlayer.startPlay();
	}	

	public void switchPlay()
	{
		if (playlistPlayer!=null)
			playlistPlayer.switchPlay();
	}	
	
	public boolean isThrottled()
	{
		return throttled;
	}

	public void setThrottled(boolean throttled)
	{
		this.throttled = throttled;
	}
	
	public void updateLoggingValues()
	{
		if (playlistPlayer!=null)
			playlistPlayer.updateLoggingValues();
	}
	
	public double length()
	{
		double il=0;
		
		if (playlistPlayer!=null)
			il = playlistPlayer.length();
		
		return il;
	}

	public long size()
	{
		long sz=0;
		
		if (playlistPlayer!=null)
			sz = playlistPlayer.size();
		
		return sz;
	}
}
