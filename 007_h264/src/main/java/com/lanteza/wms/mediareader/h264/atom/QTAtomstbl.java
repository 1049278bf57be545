/*
 * Holds the sample-table state for one track: the timing, sync, size, chunk and composition-offset
 * buffers, the codec configuration records, and the display and audio properties. addDataType and
 * setSinfAtom sort sample-entry type strings into audio, video and data flags, and once set these
 * flags stay set. setSinfAtom can also replace the recorded types with the protected track's own
 * type. Codec records are kept one per sample description, and a lookup by index falls back to the
 * nearest earlier non-null entry. The setters fill the fields and the getters read them back; no
 * value is computed from the buffers here.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;

import java.util.ArrayList;
import java.util.List;

public class QTAtomstbl extends QTAtom
{
	public static final int DATATRACKTYPE_UNKNOWN = 0;
	public static final int DATATRACKTYPE_AMF = 1;
	public static final int DATATRACKTYPE_TEXT = 2;

	public static final int TIMETOSAMPLE_COUNT=0;
	public static final int TIMETOSAMPLE_DURATION=1;

	public static final int SAMPLETOCHUNK_FIRSTCHUNK=0;
	public static final int SAMPLETOCHUNK_SAMPLESPERCHUNK=1;
	public static final int SAMPLETOCHUNK_SAMPLEDESCRIPTION=2;

	public static final int CTTS_COUNT=0;
	public static final int CTTS_DURATION=1;

	/**
	 * Sample-entry type strings in the order they were added. Duplicates are kept, and setSinfAtom
	 * may replace the whole list with a single entry.
	 */
	List<String>dataTypes = new ArrayList<String>();
	int frameWidth=0;
	int frameHeight=0;
	int displayWidth = 0;
	int displayHeight = 0;
	int horizontalResolution = 0;
	int verticalResolution = 0;
	int framesPerSample=0;
	int audioChannels=0;
	double frameRate = 0.0f;
	List<AVCCData> avccDataList = new ArrayList<AVCCData>();
	List<ESDSData> esdsDataList = new ArrayList<ESDSData>();
	QTAtomsinf sinfAtom = null;
	/**
	 * Stays 2 until setAacAOT is called.
	 */
	int aacAOT=2;
	/**
	 * These three flags are only ever set to true, by addDataType or setSinfAtom, and are never
	 * reset.
	 */
	boolean validVideoFormat = false;
	boolean validAudioFormat = false;
	boolean validDataFormat = false;
	IFastIntBuffer timeToSample=null;
	IFastLongBuffer syncSamples=null;
	IFastIntBuffer sampleSizes = null;
	IFastLongBuffer chunkOffsets=null;
	IFastIntBuffer sampleToChunk=null;
	IFastIntBuffer cttsValues=null;
	long sampleSize = 0;
	/**
	 * Only addDataType changes this, and only for a type that passes the data check and also
	 * matches the AMF or text check; otherwise it stays UNKNOWN.
	 */
	int dataTrackType = DATATRACKTYPE_UNKNOWN;
	QTTX3GData tx3gData = null;
	
	public QTAtomstbl(String aType, long aAtomSize, long aDataOffset, long aNextAtomOffset)
	{
		super(aType, aAtomSize, aDataOffset, aNextAtomOffset);
	}

	public QTAtomstbl(QTAtom qtAtom)
	{
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	/**
	 * The type is lowercased and then matched by substring, so a type counts as audio if either
	 * marker appears anywhere in it.
	 */
	private final boolean isAudioType(String aType)
	{
		return aType.toLowerCase().indexOf(FileChunk.getChars(-55 - -53, ""))>= 0 
				|| aType.toLowerCase().indexOf(Base64.insert("", 35*51)) >= 0;
		
	}

	private final boolean isVideoType(String aType)
	{
		return aType.toLowerCase().indexOf(FileChunk.getChars(31*23, "")) >= 0;
	}

	private final boolean isDataType(String aType)
	{
		// A match on any one of three markers makes this a data type; isAmfType and isTextType
		// then narrow it further.
		return aType.toLowerCase().indexOf(Base64.insert("", 1193/249)) >= 0 || aType.toLowerCase().indexOf(FileChunk.getChars(137/33, "")) >= 0 || aType.toLowerCase().indexOf(FileChunk.getChars(9+37, "")) >=0 ;
	}
	
	private final boolean isAmfType(String aType)
	{
		return aType.toLowerCase().indexOf(FileChunk.getChars(131/43, "")) >= 0 || aType.toLowerCase().indexOf(Base64.insert("", 49*55)) >= 0;
	}
	
	private final boolean isTextType(String aType)
	{
		return aType.toLowerCase().indexOf(Base64.insert("", 39*63)) >=0 ;
	}
	
	/**
	 * Each check runs on its own, so one type can set several flags. AMF is tested before text, so
	 * a type that matches both becomes AMF. A later AMF or text type overwrites the dataTrackType
	 * left by an earlier one. The type is appended even when no check matched.
	 */
	public void addDataType(String aType)
	{
		if (isAudioType(aType))
			validAudioFormat = true;
		
		if (isVideoType(aType))
			validVideoFormat = true;
		
		if (isDataType(aType))
		{
			validDataFormat = true;			
			
			if (isAmfType(aType))
				dataTrackType = DATATRACKTYPE_AMF;
			else if (isTextType(aType))
				dataTrackType = DATATRACKTYPE_TEXT;
		}
		
		dataTypes.add(aType);
	}
	
	/**
	 * Returns the list held by this object, so a caller's changes show up in containsDataType and
	 * toString.
	 */
	public List<String> getDataTypes()
	{
		return dataTypes;
	}
	
	public boolean containsDataType(String aType)
	{
		// This is an exact, case-sensitive match, unlike the lowercased substring checks in
		// addDataType.
		return dataTypes.contains(aType);
	}
	
	public int getFrameWidth()
	{
		return frameWidth;
	}

	public void setFrameWidth(int aFrameWidth)
	{
		frameWidth = aFrameWidth;
	}

	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int aFrameHeight)
	{
		frameHeight = aFrameHeight;
	}

	public int getFramesPerSample()
	{
		return framesPerSample;
	}

	public void setFramesPerSample(int aFramesPerSample)
	{
		framesPerSample = aFramesPerSample;
	}

	public int getAacAOT()
	{
		return aacAOT;
	}
	
	public void setAacAOT(int aacAOT)
	{
		this.aacAOT = aacAOT;
	}
	
	public int getAudioChannels()
	{
		return audioChannels;
	}
	
	public void setAudioChannels(int audioChannels)
	{
		this.audioChannels = audioChannels;
	}

	public IFastLongBuffer getSyncSamples()
	{
		return syncSamples;
	}

	public void setSyncSamples(IFastLongBuffer aSyncSamples)
	{
		syncSamples = aSyncSamples;
	}
	
	public long getSampleSize()
	{
		return sampleSize;
	}

	public void setSampleSize(long sampleSize)
	{
		this.sampleSize = sampleSize;
	}

	public IFastIntBuffer getSampleSizes()
	{
		return sampleSizes;
	}
	
	public void setSampleSizes(IFastIntBuffer sampleSizes)
	{
		this.sampleSizes = sampleSizes;
	}
	
	public IFastLongBuffer getChunkOffsets()
	{
		return chunkOffsets;
	}

	public void setChunkOffsets(IFastLongBuffer aChunkOffsets)
	{
		chunkOffsets = aChunkOffsets;
	}

	public String toString()
	{
		// Uses the first recorded data type, or a fallback string when none have been added, so an
		// empty list does not throw here.
		return "" + Base64.insert("", 239/65) + super.type + FileChunk.getChars(35*45,"") + super.offset + FileChunk.getChars(47*17,"") + super.size + FileChunk.getChars(112 - 105,"") + frameWidth + Base64.insert("", 29 - -54) + frameHeight + FileChunk.getChars(7 * 45,"") + framesPerSample + Base64.insert("", 11 - 4) + (dataTypes.size() > 0 ? dataTypes.get(0) : FileChunk.getChars(-38 + 53,"")) + "";
	}

	public IFastIntBuffer getTimeToSample()
	{
		return timeToSample;
	}

	public void setTimeToSample(IFastIntBuffer timeToSample)
	{
		this.timeToSample = timeToSample;
	}

	public IFastIntBuffer getSampleToChunk()
	{
		return sampleToChunk;
	}

	public void setSampleToChunk(IFastIntBuffer sampleToChunk)
	{
		this.sampleToChunk = sampleToChunk;
	}	
	
	public IFastIntBuffer getCttsValues()
	{
		return cttsValues;
	}

	public void setCttsValues(IFastIntBuffer cttsValues)
	{
		this.cttsValues = cttsValues;
	}

	public boolean isValidDataFormat()
	{
		return validDataFormat;
	}

	public boolean isValidVideoFormat()
	{
		return validVideoFormat;
	}

	public boolean isValidAudioFormat()
	{
		return validAudioFormat;
	}

	public void addAVCCData(AVCCData avccData)
	{
		avccDataList.add(avccData);
	}

	public AVCCData getAVCCData()
	{
		return getAVCCData(0);
	}

	/**
	 * Walks from aIndex down to 0 and returns the first non-null record it finds, skipping indexes
	 * past the end of the list. With entries [A, null], both index 1 and index 5 return A. A
	 * negative index, an empty list, or a list holding only nulls gives null.
	 */
	public AVCCData getAVCCData(int aIndex)
	{
		AVCCData avccData = null;
		for (int i = aIndex; i >= 0; i--)
		{
			if (i < avccDataList.size())
			{
				avccData = avccDataList.get(i);
				if (avccData != null)
				{
					return avccData;
				}
			}
		}
		return avccData;
	}
	
	public void addESDSData(ESDSData esdsData)
	{
		esdsDataList.add(esdsData);
	}

	public ESDSData getESDSData()
	{
		return getESDSData(0);
	}

	/**
	 * Uses the same backward fallback as getAVCCData(int), applied to the ESDS records.
	 */
	public ESDSData getESDSData(int aIndex)
	{
		ESDSData esdsData = null;
		for (int i = aIndex; i >= 0; i--)
		{
			if (i < esdsDataList.size())
			{
				esdsData = esdsDataList.get(i);
				if (esdsData != null)
				{
					return esdsData;
				}
			}
		}
		return esdsData;
	}
	
	public List<AVCCData> getAVCCDataList()
	{
		return avccDataList;
	}

	public List<ESDSData> getESDSDataList()
	{
		return esdsDataList;
	}

	public long getSampleDescriptionCount()
	{
		// Takes the larger of the two list sizes; a track with one AVCC record and no ESDS records
		// gives 1.
		return Math.max(avccDataList.size(),esdsDataList.size());
	}
	
	public PlayReadyTrackInfo getPlayReadyTrackInfo()
	{
		PlayReadyTrackInfo playReadyTrackInfo = null;
		
		// With no sinf atom, null is returned, and isPlayReadyProtected then reports false.
		if (sinfAtom != null)
			playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
		
		return playReadyTrackInfo;
	}
	
	public boolean isPlayReadyProtected()
	{
		// Queries the sinf atom again on every call; the result is not cached.
		return getPlayReadyTrackInfo()!=null;
	}
	
	public QTAtomsinf getSinfAtom()
	{
		return sinfAtom;
	}

	/**
	 * If the protection info carries an audio or video type, the matching flag is set and
	 * dataTypes is cut down to that one type. Audio is tested first, so a type that matches both
	 * sets only the audio flag. Any other type, a null atom, or missing info leaves the flags and
	 * the list unchanged, and flags that were already set stay set.
	 */
	public void setSinfAtom(QTAtomsinf sinfAtom)
	{
		this.sinfAtom = sinfAtom;
		if (sinfAtom != null)
		{
			PlayReadyTrackInfo playReadyTrackInfo = sinfAtom.getPlayReadyTrackInfo();
			if (playReadyTrackInfo != null)
			{
				boolean dataTypeFound = false;
				String dataType = playReadyTrackInfo.getDataType();
				if (isAudioType(dataType))
				{
					dataTypeFound = true;
					validAudioFormat = true;
				}
				else if (isVideoType(dataType))
				{
					dataTypeFound = true;
					validVideoFormat = true;
				}

				if (dataTypeFound)
				{
					dataTypes.clear();
					dataTypes.add(dataType);
				}
			}
		}
	}

	public int getHorizontalResolution()
	{
		return horizontalResolution;
	}

	public void setHorizontalResolution(int horizontalResolution)
	{
		this.horizontalResolution = horizontalResolution;
	}

	public int getVerticalResolution()
	{
		return verticalResolution;
	}

	public void setVerticalResolution(int verticalResolution)
	{
		this.verticalResolution = verticalResolution;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public double getFrameRate()
	{
		return frameRate;
	}

	public void setFrameRate(double frameRate)
	{
		this.frameRate = frameRate;
	}
	
	public int getDataTrackType()
	{
		return dataTrackType;
	}

	public QTTX3GData getTX3GData()
	{
		return tx3gData;
	}

	public void setTX3GData(QTTX3GData tx3gData)
	{
		this.tx3gData = tx3gData;
	}
	
	
}
