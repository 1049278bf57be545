/*
 * Holds a track header's fields: track id, times, duration, layer, alternate group, volume, size
 * and a flags bitmask. The setters store raw values, and the two time setters also build Date
 * objects from the seconds value. The four boolean queries each read a single bit of the flags.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.Date;

public class QTAtomtkhd extends QTAtom
{
	/**
	 * Stays -1 until setTrackId is called.
	 */
	private long trackId=-1;
	private long creationTime=0;
	private long modificationTime=0;
	private long duration=0;
	private int layer=0;
	private int alternateGroup=0;
	private int volume=0;
	private long trackWidth=0;
	private long trackHeight=0;
	private int flags=0;
	/**
	 * Both dates start as the time of construction and only take a converted value once the
	 * matching time setter runs.
	 */
	private Date creationDate = new Date();
	private Date modificationDate = new Date();
	
	public QTAtomtkhd(String aType, long aAtomSize, long aDataOffset, long aNextAtomOffset)
	{
		super(aType, aAtomSize, aDataOffset, aNextAtomOffset);
	}

	public QTAtomtkhd(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public String toString()
	{
		// Prints the Date fields rather than the raw seconds, so the output shows construction
		// time if no time setter has run.
		return "" + FileChunk.getChars(115 - 103,"") + super.type + Base64.insert("", -46 - -48) + super.offset + Base64.insert("", 107 + 16) + super.size + Base64.insert("", 29 * 25) + trackId + Base64.insert("", 41 - -10) + duration + Base64.insert("", 1456/248) + creationDate + FileChunk.getChars(11*15,"") + modificationDate + Base64.insert("", 8 + 14) + trackWidth + Base64.insert("", 899/129) + trackHeight + "";			
	}
	
	public long getTrackId()
	{
		return trackId;
	}
	
	public void setTrackId(long aTrackId)
	{
		trackId = aTrackId;
	}
	
	public long getCreationTime()
	{
		return creationTime;
	}
	
	public Date getCreationTimeDate()
	{
		return creationDate;
	}
	
	public void setCreationTime(long aCreationTime)
	{
		creationTime = aCreationTime;
		// An input of 2082844800 gives Date(0), and smaller inputs give negative milliseconds.
		creationDate = new Date((aCreationTime - 2082844800L) * (long)1000);	// seconds since 1904 to Unix epoch millis
	}
	
	public long getModificationTime()
	{
		return modificationTime;
	}
	
	public Date getModificationTimeDate()
	{
		return modificationDate;
	}
	
	public void setModificationTime(long aModificationTime)
	{
		modificationTime = aModificationTime;
		// Uses the same shift and scaling as setCreationTime, so the two dates are comparable.
		modificationDate = new Date((aModificationTime - 2082844800L) * (long)1000);	// seconds since 1904 to Unix epoch millis
	}
	
	public long getDuration()
	{
		return duration;
	}
	
	public void setDuration(long aDuration)
	{
		duration = aDuration;
	}
	
	public int getLayer()
	{
		return layer;
	}
	
	public void setLayer(int aLayer)
	{
		layer = aLayer;
	}
	
	public int getAlternateGroup()
	{
		return alternateGroup;
	}
	
	public void setAlternateGroup(int aAlternateGroup)
	{
		alternateGroup = aAlternateGroup;
	}
	
	public int getVolume()
	{
		return volume;
	}
	
	public void setVolume(int aVolume)
	{
		volume = aVolume;
	}
	
	public long getTrackWidth()
	{
		return trackWidth;
	}
	
	public void setTrackWidth(long aTrackWidth)
	{
		trackWidth = aTrackWidth;
	}
	
	public long getTrackHeight()
	{
		return trackHeight;
	}
	
	public void setTrackHeight(long aTrackHeight)
	{
		trackHeight = aTrackHeight;
	}
	
	public int getFlags()
	{
		return flags;
	}
	
	public void setFlags(int aFlags)
	{
		flags = aFlags;
	}
	
	/**
	 * Each test isolates one bit: flags value 3 counts as enabled and in movie, but not in preview
	 * or in poster.
	 */
	public boolean isTrackEnabled()
	{
		return(flags&1)==1;
	}
	
	public boolean isTrackInMovie()
	{
		return(flags&2)==2;
	}
	
	public boolean isTrackInPreview()
	{
		return(flags&4)==4;
	}
	
	public boolean isTrackInPoster()
	{
		return(flags&8)==8;
	}
}
