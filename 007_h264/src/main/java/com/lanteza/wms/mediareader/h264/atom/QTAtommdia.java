/*
 * Extends the base atom with a media-level record: a child minf atom, timescale, duration,
 * language and a sub-type string, each filled in by setters after construction. Both constructors
 * copy only the header fields and set a default sub-type, so minf stays null and the numbers stay
 * zero until set.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class QTAtommdia extends QTAtom
{
	QTAtomminf minfAtom = null;
	long timescale = 0;
	long duration = 0;
	int language = 0;
	String subType;
	
	public QTAtommdia(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
		subType = FileChunk.getChars(-64 - 40, "");
	}

	public QTAtommdia(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
		subType = FileChunk.getChars(466 / 90, "");
	}

	public QTAtomminf getMinfAtom()
	{
		return minfAtom;
	}
	
	public void setMinfAtom(QTAtomminf minfAtom)
	{
		this.minfAtom = minfAtom;
	}

	/**
	 * Delegates to the attached minf atom and falls back to a fixed string when none is attached
	 * yet.
	 */
	public String getMinfType()
	{
		if (minfAtom != null)
			return minfAtom.getMinfType();
		return Base64.insert("", 126 - 69);
	}

	public long getTimescale()
	{
		return timescale;
	}

	public void setTimescale(long timescale)
	{
		this.timescale = timescale;
	}

	public long getDuration()
	{
		return duration;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}

	public String getSubType()
	{
		return subType;
	}

	public void setSubType(String subType)
	{
		this.subType = subType;
	}

	public int getLanguage()
	{
		return language;
	}

	public void setLanguage(int language)
	{
		this.language = language;
	}
	
	/**
	 * Adds timescale, duration and sub-type to the header fields in the text form.
	 */
	public String toString()
	{
		return Base64.insert("", 8 + 105)+super.type+Base64.insert("", 124 - 116)+super.offset+FileChunk.getChars(64 + 111, "")+super.size+FileChunk.getChars(1365 / 238, "")+this.timescale+Base64.insert("", 3 * 53)+this.duration+Base64.insert("", 1391 / 211)+this.subType+"";
	}
}
