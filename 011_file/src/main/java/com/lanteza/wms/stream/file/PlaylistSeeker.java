/*
 * Runs a reader seek on a separate thread and then writes the result into the shared
 * PlaylistCursor. seek records the latest target and sets restart; run keeps seeking again while
 * new requests arrive during a reader call. Only once no new request is pending does it clear its
 * busy flags and update the cursor while holding the stream's lock. The seeker's own monitor
 * guards seekLocation and restart.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaReader;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.PlaylistSeekResult;

public class PlaylistSeeker implements Runnable
{
	private boolean running = false, seekBusy = false;
	private long seekLocation;
	private boolean restart = false;
	private IMediaReader reader = null;
	private PlaylistCursor cursor = null;
	private int seekType = 0;
	private IMediaStream stream = null;
	
	public PlaylistSeeker(IMediaStream stream, IMediaReader reader, PlaylistCursor cursor)
	{
		this.stream = stream;
		this.reader = reader;
		this.cursor = cursor;
	}
	
	public void run()
	{
		PlaylistSeekResult seekResult;
		long seekLocation;
		
		synchronized(this) 
		{
			running = true;
			seekLocation = this.seekLocation;
			restart = false;
		}
		
		long seekReqLocation = 0;
		long seekResLocation = 0;
		
		do
		{
			seekReqLocation = seekLocation;
			// seekType 2 passes mode 1 to the reader, and every other type passes 3.
			seekResult = reader.seek(seekLocation, (seekType==2)?1:3);
			
			if (seekResult!=null)
			{
				seekResLocation = seekResult.getResultTimecode();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(Base64.insert("", 587 / 160) + seekResult.getResultTimecode());
			}
			else
			{
				// With no result the reader is rewound and 0 is reported as the resulting
				// location.
				seekResLocation = 0;
				reader.rewind();
				WMSLoggerFactory.getLogger(PlaylistSeeker.class).info(FileChunk.getChars(51 * 27, ""));
			}
			
			synchronized(this) 
			{
				// restart set by seek during the reader call means this result is stale, so the
				// loop seeks again to the newest target.
				if (restart)
				{
					seekLocation = this.seekLocation;
					restart = false;
				}
				else
				{
					running = false;
					seekBusy = false;

					// All cursor fields are set together under the stream's lock, so code that
					// locks the stream never sees a partial update.
					synchronized(stream)
					{
						cursor.setSeeking(false);
						cursor.setInterruptPlay();
						cursor.setSeekType(seekType);
						cursor.addSeekType(seekType);
						cursor.setSeekReqLocation(seekReqLocation);
						cursor.setSeekResLocation(seekResLocation);
						cursor.setSendAbsVideoTC(true);
						cursor.setSendAbsBroadcastTC(true);
						cursor.setSendAbsAudioTC(true);
						cursor.setStartPlaying(true);
						cursor.setFillBuffer(true);
					}
					return;
				}
			}
		}
		while (true);
	}
	
	/**
	 * Marks the cursor as seeking and stores the target, but does not start a thread. A call made
	 * before run starts is picked up at run's start, and a call made during run triggers another
	 * pass.
	 */
	public synchronized void seek(long targetLocation, int seekType)
	{
		cursor.setSeeking(true);
		seekLocation = targetLocation;
		this.seekType = seekType;
		restart = true;
	}

}
