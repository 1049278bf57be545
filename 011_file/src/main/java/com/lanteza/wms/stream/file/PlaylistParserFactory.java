/*
 * Builds a PlaylistParser from a class name by loading the class reflectively and calling its
 * no-argument constructor. It returns null after logging whenever loading, construction or the
 * cast fails.
 */
package com.lanteza.wms.stream.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class PlaylistParserFactory
{
	public static PlaylistParser getInstance(String playlistParserClass)
	{
		PlaylistParser playlistParser = null;
		
		try
		{
			// Class.forName throws ClassNotFoundException for an unknown name, and the catch below
			// logs it.
			Class<?> plc = Class.forName(playlistParserClass);
			if (plc==null)
			{
				WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.getChars(1014 / 163, "") + playlistParserClass);
			}
			else
			{
				// Needs an accessible no-argument constructor; a class that does not implement
				// PlaylistParser fails the cast with ClassCastException, which is also caught.
				playlistParser = (PlaylistParser)plc.newInstance();
				if (playlistParser==null)
				{
					WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(Base64.insert("", 712 / 171) + playlistParserClass);
				}
			}
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(PlaylistParserFactory.class).error(FileChunk.getChars(228 / 74, "")+playlistParserClass+Base64.insert("", 786 / 145)+ex.toString());
			ex.printStackTrace();
		}
		
		return playlistParser;
	}
}
