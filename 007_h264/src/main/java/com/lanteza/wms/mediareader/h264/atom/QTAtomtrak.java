/*
 * Represents one track of a QuickTime/MP4 movie. It holds the media, user-data and track-header
 * child atoms that callers attach, and answers media-type, track-id and language queries through
 * them. It also keeps PlayReady sample indexes keyed by sample number and walks their per-sample
 * encryption entries in the file to build PlayReadySampleInfo objects. A cursor made of sample
 * number, file position and current index persists between calls, so a request for the next sample
 * continues where the last entry ended instead of searching again.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadySampleInfo;
import com.lanteza.wms.drm.playready.PlayReadySubSampleInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

public class QTAtomtrak extends QTAtom
{
	// Indexed by the classic QuickTime language code (0-138)
	static String[] languageCodes = {
			FileChunk.getChars(819/231, ""),
			Base64.insert("", 51*7),
			Base64.insert("", 54-4),
			FileChunk.getChars(63 - -15, ""),
			FileChunk.getChars(1173/236, ""),
			FileChunk.getChars(53+112, ""),
			Base64.insert("", 77+13),
			FileChunk.getChars(-56-34, ""),
			Base64.insert("", 63*57),
			FileChunk.getChars(44+47, ""),
			Base64.insert("", 43*5),
			FileChunk.getChars(48-32, ""),
			Base64.insert("", 52-25),
			Base64.insert("", -25-18),
			Base64.insert("", 70+25),
			FileChunk.getChars(34-8, ""),
			Base64.insert("", 55*59),
			FileChunk.getChars(1043/239, ""),
			Base64.insert("", 310/47),
			FileChunk.getChars(53*57, ""),
			Base64.insert("", -4-47),
			FileChunk.getChars(-52 - -24, ""),
			FileChunk.getChars(16+109, ""),
			Base64.insert("", 31*25),
			Base64.insert("", 84+12),
			FileChunk.getChars(-11-16, ""),
			FileChunk.getChars(85+71, ""),
			FileChunk.getChars(26-21, ""),
			FileChunk.getChars(7*61, ""),
			"",
			Base64.insert("", 1364/250),
			"",
			Base64.insert("", 13*61),
			FileChunk.getChars(61*49, ""),
			"",
			FileChunk.getChars(1027/156, ""),
			Base64.insert("", 69-54),
			FileChunk.getChars(63-19, ""),
			FileChunk.getChars(335/68, ""),
			Base64.insert("", 5+58),
			FileChunk.getChars(17-52, ""),
			Base64.insert("", -42 - -23),
			FileChunk.getChars(43*13, ""),
			FileChunk.getChars(582/178, ""),
			Base64.insert("", 63*55),
			Base64.insert("", 31 - -8),
			Base64.insert("", 24+88),
			Base64.insert("", 1070/215),
			FileChunk.getChars(21*41, ""),
			Base64.insert("", 102+60),
			Base64.insert("", 122/39),
			FileChunk.getChars(58+38, ""),
			Base64.insert("", 10-61),
			Base64.insert("", 18+70),
			FileChunk.getChars(943/184, ""),
			Base64.insert("", 23+75),
			FileChunk.getChars(17*39, ""),
			Base64.insert("", -14 - -25),
			"",
			Base64.insert("", 15*29),
			Base64.insert("dec", 47*33),
			Base64.insert("", 45-16),
			FileChunk.getChars(59+73, ""),
			Base64.insert("", 113+31),
			FileChunk.getChars(-60-2, ""),
			Base64.insert("", 35*25),
			Base64.insert("", 57*23),
			FileChunk.getChars(-41 - -13, ""),
			Base64.insert("", 680/102),
			Base64.insert("", 76+76),
			Base64.insert("", 61-53),
			FileChunk.getChars(85+40, ""),
			Base64.insert("", 38 - -23),
			FileChunk.getChars(6 - -49, ""),
			FileChunk.getChars(398/98, ""),
			Base64.insert("", 63*21),
			"",
			Base64.insert("", 586/159),
			Base64.insert("", 9*29),
			FileChunk.getChars(5*53, ""),
			Base64.insert("", 843/253),
			FileChunk.getChars(-10 - -17, ""),
			FileChunk.getChars(53*35, ""),
			FileChunk.getChars(455/70, ""),
			Base64.insert("", -61+73),
			FileChunk.getChars(-15 - -19, ""),
			FileChunk.getChars(68+86, ""),
			FileChunk.getChars(46-16, ""),
			FileChunk.getChars(481/154, ""),
			Base64.insert("", 515/110),
			"",
			Base64.insert("", 668/116),
			"",
			Base64.insert("", 551/120),
			FileChunk.getChars(686/133, ""),
			"", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
			Base64.insert("", 96+114),
			FileChunk.getChars(33 - -46, ""),
			Base64.insert("", 57*5),
			Base64.insert("", 92+109),
			Base64.insert("", 20+23),
			Base64.insert("", 25*39),
			FileChunk.getChars(-6 - -58, ""),
			FileChunk.getChars(25*31, ""),
			FileChunk.getChars(411/72, ""),
			Base64.insert("", 57*21),
			Base64.insert("", -58 - -2)
		};

	/**
	 * Source of both the minf type and the language code; getLanguageStr dereferences it without a
	 * null check, so it must be set before that call.
	 */
	private QTAtommdia mdiaAtom = null;
	private QTAtomudta udtaAtom = null;
	private QTAtomtkhd tkhdAtom = null;
	/**
	 * Each key is compared against requested sample numbers, so it acts as the sample number of
	 * the first entry the index describes; put with an existing key replaces that index.
	 */
	private TreeMap<Long, PlayReadySampleIndex> playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
	
	private int trackId = 0;
	private int trackIndex = 0;

	private List<QTEditListEntry> editList = new ArrayList<QTEditListEntry>();

	/**
	 * Together with currentFilePos and currentIndex this is the read cursor: -1, -1 and null mean
	 * nothing is positioned; after a successful read it names the sample whose entry starts at
	 * currentFilePos.
	 */
	private long currentSampleNumber = -1;
	private long currentFilePos = -1;
	private PlayReadySampleIndex currentIndex = null;
	
	public QTAtomtrak(String type, long position, long size, long headerSize) {
		super(type, position, size, headerSize);
	}

	/**
	 * Copies the header fields of an already parsed generic atom once its type is known to be a
	 * track.
	 */
	public QTAtomtrak(QTAtom qtAtom) {
		super(qtAtom.type, qtAtom.offset, qtAtom.size, qtAtom.headerSize);
	}

	public QTAtommdia getMdiaAtom() {
		return mdiaAtom;
	}

	public void setMdiaAtom(QTAtommdia mdiaAtom) {
		this.mdiaAtom = mdiaAtom;
	}
	
	public void addEditListEntry(QTEditListEntry editListEntry) {
		this.editList.add(editListEntry);
	}

	/**
	 * Falls back to a fixed default when no mdia atom is attached, so isVideo and isAudio can
	 * compare without a null check.
	 */
	public String getMinfType() {
		String minfType = FileChunk.getChars(290/69, "");
		if (mdiaAtom != null) {
			minfType = mdiaAtom.getMinfType();
		}
		return minfType;
	}
	
	public QTAtomudta getUdtaAtom() {
		return udtaAtom;
	}

	public void setUdtaAtom(QTAtomudta udtaAtom) {
		this.udtaAtom = udtaAtom;
	}

	public boolean isVideo() {
		String minfType = getMinfType();
		return minfType.equals(QTAtommoov.MINFTYPES_VIDEO);
	}

	public boolean isAudio() {
		String minfType = getMinfType();
		return minfType.equals(QTAtommoov.MINFTYPES_AUDIO);
	}

	public QTAtomtkhd getTkhdAtom() {
		return tkhdAtom;
	}

	public void setTkhdAtom(QTAtomtkhd tkhdAtom) {
		this.tkhdAtom = tkhdAtom;
	}

	/**
	 * Reads the id from the tkhd atom, not from the trackId field, and answers -1 while no tkhd
	 * atom is attached.
	 */
	public long getTrackId() {
		if (tkhdAtom != null)
			return tkhdAtom.getTrackId();
		return -1;
	}


    public void setTrackId(int trackId) {
		this.trackId = trackId;
	}

	public int getTrackIndex() {
		return trackIndex;
	}

	public void setTrackIndex(int trackIndex) {
		this.trackIndex = trackIndex;
	}

	public void addPlayReadyIndex(long alignment, PlayReadySampleIndex idx) {
		if (playReadyIndexes == null)
			playReadyIndexes = new TreeMap<Long, PlayReadySampleIndex>();
		playReadyIndexes.put(new Long(alignment), idx);
	}

	private final void resetState()
	{
		this.currentSampleNumber = -1;
		this.currentFilePos = -1;
		this.currentIndex = null;
	}
	
	/**
	 * True only when at least one index has been registered.
	 */
	public boolean isPlayReadySampleInfo()
	{
		if (playReadyIndexes == null)
			return false;
		
		if (playReadyIndexes.size() <= 0)
			return false;
		
		return true;
	}
	
	/**
	 * Returns encryption data for one sample, or null when there are no indexes or the sample
	 * cannot be reached; sequential calls (n, n+1, ...) reuse the cursor and read only their own
	 * entry.
	 */
	public PlayReadySampleInfo getPlayReadySampleInfo(IRandomAccessReader reader, long sampleNumber)
	{
		PlayReadySampleInfo sampleInfo = null;
		if (playReadyIndexes == null)
			return sampleInfo;
		
		if (playReadyIndexes.size() <= 0)
			return sampleInfo;

		try
		{
			byte[] buffer = new byte[4];
			
			// A cursor hit skips both the index search and the forward walk.
			if (sampleNumber != currentSampleNumber)
			{
				long indexSampleNumber;
				PlayReadySampleIndex index;
				
				// Index choice: an exact key match first; otherwise the greatest key below the
				// sample; if the sample lies before every key, the first index is used.
				SortedMap<Long, PlayReadySampleIndex> subMap = playReadyIndexes.tailMap(sampleNumber);
				if (subMap.size() > 0 && subMap.firstKey().longValue() == sampleNumber)
				{
					indexSampleNumber = subMap.firstKey().longValue(); 
					index = subMap.get(subMap.firstKey());
				}
				else
				{
					SortedMap<Long, PlayReadySampleIndex> headMap = playReadyIndexes.headMap(sampleNumber);
					if (headMap.size() > 0)
					{
						indexSampleNumber = headMap.lastKey().longValue(); 
						index = headMap.get(headMap.lastKey());
					}
					else
					{
						indexSampleNumber = playReadyIndexes.firstKey().longValue();
						index = playReadyIndexes.get(playReadyIndexes.firstKey());
					}
				}
				
				if (index != null)
				{
					currentSampleNumber = indexSampleNumber;
					currentIndex = index;
					currentFilePos = currentIndex.getFilePos();
					int flags= currentIndex.getFlags();
					int ivSize = currentIndex.getIvSize();

					// Each entry is ivSize IV bytes, followed, when flag bit 2 is set, by a 2-byte
					// subsample count and 6 bytes per subsample; with ivSize 8 and 3 subsamples,
					// one entry spans 8+2+18 = 28 bytes.
					reader.seek(currentFilePos);
					long totalReadSize = 0;
					
					// skip forward entry by entry until the requested sample is reached
					while(currentSampleNumber != sampleNumber)
					{
						totalReadSize += ivSize;
						reader.seek(currentFilePos + totalReadSize);

						if ((flags & 2) == 2)
						{
							reader.read(buffer, 0, 2);
							int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
							totalReadSize += 2 + (subSampleCount * 6);
						}
		
						reader.seek(currentFilePos + totalReadSize);						
						// Stops at the end of the index's byte region; the break comes before the
						// increment, so the sample-number check below then fails.
						if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
						{
							break;
						}
						currentSampleNumber++;
					}
					// The cursor now points at the start of the requested sample's entry.
					currentFilePos += totalReadSize;
				}
			}
			
			if (sampleNumber == currentSampleNumber)
			{
				sampleInfo = new PlayReadySampleInfo();
				sampleInfo.algorithmID = this.currentIndex.getAlgorithmID();
				sampleInfo.isLocalKeyId = this.currentIndex.isLocalKeyId();
				sampleInfo.ivSize = this.currentIndex.getIvSize();
				sampleInfo.keyID = this.currentIndex.getKeyID();
				sampleInfo.iv = new byte[sampleInfo.ivSize];
				
				// The seek is needed because the walk above may have left the file pointer
				// elsewhere, or a cursor hit may follow other reads.
				reader.seek(currentFilePos);
				reader.read(sampleInfo.iv, 0, sampleInfo.iv.length);

				int flags= currentIndex.getFlags();
				if ((flags & 2) == 2)
				{
					// Subsample pairs are read as 2 bytes of clear data length, then 4 bytes of
					// encrypted data length, matching the 6 bytes per subsample skipped in the
					// walk.
					reader.read(buffer, 0, 2);
					int subSampleCount = BufferUtils.byteArrayToInt(buffer, 0, 2);
					if (subSampleCount > 0)
					{
						sampleInfo.subSample = new PlayReadySubSampleInfo[subSampleCount];
						for(int i=0;i<subSampleCount;i++)
						{
							sampleInfo.subSample[i] = new PlayReadySubSampleInfo();
							reader.read(buffer, 0, 2);
							sampleInfo.subSample[i].bytesClear = BufferUtils.byteArrayToInt(buffer, 0, 2);
							
							reader.read(buffer, 0, 4);
							sampleInfo.subSample[i].bytesEncrypted = BufferUtils.byteArrayToInt(buffer, 0, 4);
						}
					}
				}

				// At the end of the index region the cursor is cleared so that the next call
				// searches the map again; otherwise it advances to the next sample's entry.
				if (reader.getFilePointer() >= currentIndex.getFilePos() + currentIndex.getSize())
				{
					this.resetState();
				}
				else
				{
					currentFilePos = reader.getFilePointer();
					currentSampleNumber ++;
				}
			}
			else
			{
			    // Reached when the walk ran off the region, for example when the sample precedes
			    // the first key, so the walk starts above it and never matches.
			    WMSLoggerFactory.getLogger(QTFragmentTrakData.class).warn(FileChunk.getChars(-51-32, "")+sampleNumber+Base64.insert("", 916/199));
				this.resetState();
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(QTFragmentTrakData.class).error(FileChunk.getChars(57*39, "")+ex.toString());
			ex.printStackTrace();			
		}
		
		return sampleInfo;
	}

	/**
	 * Turns the mdia language value into a string: values above 0x8A are unpacked, smaller values
	 * index languageCodes, and anything else yields an empty string.
	 */
	public String getLanguageStr()
	{
		int langId = this.getMdiaAtom().getLanguage();
		String retStr = "";
		if  (langId > 0x8A)
		{
			// packed ISO-639-2/T code: three 5-bit characters offset from 0x60
			byte[] chars = new byte[3];

			// The low 5 bits fill the last character; for example, 0x15C7 gives 7, 14 and 5, that
			// is 0x67, 0x6E and 0x65, which spell "eng".
			for(int i=2;i>=0;i--)
			{
				chars[i] = (byte)(0x60 + (langId & 0x1F));
				langId >>= 5;
			}
			
			retStr = new String(chars);
		}
		else if (langId < languageCodes.length)
		{
			retStr = languageCodes[langId];
		}
		
		return retStr;
	}
}
