/*
 * Holds a container atom's tracks in two independent structures, a list in insertion order and a
 * map by numeric id, plus the user data atom and PlayReady media info. Tracks are classified by
 * comparing their minf type with the three constant type arrays. The count methods tally matches,
 * and the track getters return the Nth match, then drop it when its sample table fails the format
 * check for that kind.
 */
package com.lanteza.wms.mediareader.h264.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QTAtommoov extends QTAtom
{
	public static final String MINFTYPES_AUDIO[] = {FileChunk.getChars(23 + 117, "")};
	public static final String MINFTYPES_VIDEO[] = {FileChunk.getChars(3 * 7, "")};
	/**
	 * Data tracks accept either of two type strings.
	 */
	public static final String MINFTYPES_DATA[] = {Base64.insert("", -17 - 48),FileChunk.getChars(438 / 70, "")};
	
	List<QTAtomtrak> tracks = new ArrayList<QTAtomtrak>();
	/**
	 * Filled only by putTrack, while addTrak fills the list, so the two can hold different tracks.
	 */
	Map<Integer, QTAtomtrak> tracksById = new HashMap<Integer, QTAtomtrak>();
	
	QTAtomudta udtaAtom = null;
	
	PlayReadyMediaInfo playReadyInfo = null;
	
	public QTAtommoov(String type, long offset, long size, long headerSize)
	{
		super(type, offset, size, headerSize);
	}

	public QTAtommoov(QTAtom atom)
	{
		super(atom.type, atom.offset, atom.size, atom.headerSize);
	}

	public void putTrack(int id, QTAtomtrak track)
	{
		// A second put with the same id replaces the earlier track.
		tracksById.put(new Integer(id), track);
	}
	
	public QTAtomtrak getTrackById(int id)
	{
		return tracksById.get(new Integer(id));
	}
	
	public void addTrak(QTAtomtrak track)
	{
		tracks.add(track);
	}
	
	/**
	 * Removing shifts later tracks down one position in the list.
	 */
	public QTAtomtrak removeTrak(int idx)
	{
		return tracks.remove(idx);
	}
	
	public QTAtomtrak getTrak(int idx)
	{
		// Indexes at or beyond the size return null; a negative index still reaches the list and
		// throws.
		if (idx < tracks.size())
			return tracks.get(idx);
		return null;
	}
	
	public int getTrakCount()
	{
		return tracks.size();
	}
	
	public QTAtomudta getUdtaAtom()
	{
		return udtaAtom;
	}
	
	public void setUdtaAtom(QTAtomudta udtaAtom)
	{
		this.udtaAtom = udtaAtom;
	}
	
	/**
	 * Counts matches from zero in list order, skipping null entries. If fewer than index + 1
	 * tracks match, the last match is returned, and null if none match: with matches A and B,
	 * index 1 returns B and index 5 also returns B.
	 */
	public QTAtomtrak getTrackByMinf(String[] minfTypes,int index)
	{
		QTAtomtrak track = null;
		Set<String> types = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			types.add(minfTypes[i]);
		
		int count = 0;
		for(QTAtomtrak atrack : tracks)
		{
			if (atrack != null && types.contains(atrack.getMinfType()))
			{
				track = atrack;
				if (index == count)
					break;
				count++;
			}
		}
		return track;
	}
	
	public int getTrackCountByMinf(String[] minfTypes)
	{
		int count = 0;
		Set<String> types = new HashSet<String>();
		for(int i=0; i<minfTypes.length; i++)
			types.add(minfTypes[i]);

		for(QTAtomtrak atrack : tracks)
		{
			if (atrack != null && types.contains(atrack.getMinfType()))
				count++;
		}
		return count;
	}

	public int getVideoTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_VIDEO);
	}

	public int getAudioTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_AUDIO);
	}

	public int getDataTrackCount()
	{
		return getTrackCountByMinf(MINFTYPES_DATA);
	}
	
	/**
	 * An audio track whose sample table fails the audio check yields an empty string. An exception
	 * while walking track, media, minf and sample table is swallowed and leaves the found track as
	 * it was; a track that is not found makes the check throw and stays null, giving an empty
	 * string.
	 */
	public String getAudioTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				track = null;
		}
		catch(Exception e){}
		return track==null?"":track.getLanguageStr();
	}
	
	public String getDataTrackLanguage(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				track = null;
		}
		catch(Exception e){}
		return track==null?"":track.getLanguageStr();
	}
	
	/**
	 * Returns the Nth video track, or null when none matches or its sample table fails the video
	 * check; exceptions in the lookup chain are swallowed the same way as in
	 * getAudioTrackLanguage.
	 */
	public QTAtomtrak getVideoTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_VIDEO, index);
		try
		{
			QTAtomstbl stbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidVideoFormat())
				track = null;
		}
		catch(Exception e){}
		return track;
	}

	public QTAtomtrak getAudioTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_AUDIO, index);
		try
		{
			QTAtomstbl stbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidAudioFormat())
				track = null;
		}
		catch(Exception e){}
		return track;
	}

	public QTAtomtrak getDataTrack(int index)
	{
		QTAtomtrak track = getTrackByMinf(MINFTYPES_DATA, index);
		try
		{
			QTAtomstbl stbl = track==null?null:track.getMdiaAtom().getMinfAtom().getStblAtom();
			if (!stbl.isValidDataFormat())
				track = null;
		}
		catch(Exception e){}
		return track;
	}
	
	public PlayReadyMediaInfo getPlayReadyInfo()
	{
		return playReadyInfo;
	}
	
	public void setPlayReadyInfo(PlayReadyMediaInfo playReadyInfo)
	{
		this.playReadyInfo = playReadyInfo;
	}
}
