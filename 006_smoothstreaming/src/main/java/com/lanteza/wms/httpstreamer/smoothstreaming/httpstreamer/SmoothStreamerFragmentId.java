/*
 * Turns a smooth streaming fragment request URL into bitrate, start timecode, session id, chunk
 * id, fragment type, and info/keyframes flags. parseURL looks for each prefix in SECTIONSTARTS. It
 * reads a number between two delimiters and records which sections it found in sectionsPresent,
 * which the has...Section methods report. parseURL2 reads a different layout instead. It splits a
 * delimited span into parts and chooses the field from each part's leading character.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class SmoothStreamerFragmentId
{
	/**
	 * Array position decides meaning: 0 is bitrate; 1, 2 and 5 are start timecode; 3 is session
	 * id; 4 is chunk id. The same indexes back the has...Section methods.
	 */
	public static final String[] SECTIONSTARTS = new String[] { Base64.insert("", 821 / 186), Base64.insert("", -31 - 30), Base64.insert("", 1009 / 188), FileChunk.getChars(-16 - -19, ""), FileChunk.getChars(15 - 49, ""), FileChunk.getChars(251 / 39, "") };
	
	private boolean[] sectionsPresent = new boolean[SECTIONSTARTS.length];
	private String sessionId = "";
	private int bitrate = 0;
	private long startTimecode = 0;
	private long chunkId = 0;
	/**
	 * Default type when no type token is parsed; parsing sets only 9 or 8.
	 */
	private int fragmentType = 9;
	private boolean info = false;
	private boolean keyframes = false;

	public static SmoothStreamerFragmentId parseURL(String url)
	{
		SmoothStreamerFragmentId id = new SmoothStreamerFragmentId();

		for(int i = 0; i < SECTIONSTARTS.length; i++)
		{
			String sectionStart = SECTIONSTARTS[i];
			
			// The URL is lowercased for the search, so prefixes match in any case. Only the first
			// occurrence of each prefix is used.
			int sectionStartIndex = url.toLowerCase().indexOf(sectionStart);
			if (sectionStartIndex >= 0)
			{
				int openBracketIndex = url.indexOf("", sectionStartIndex);
				int closeBracketIndex = url.indexOf("", sectionStartIndex);

				if (openBracketIndex >= 0 && closeBracketIndex >= 0)
				{
					String dataStr = url.substring(openBracketIndex+1, closeBracketIndex);

					String brIdxStr = null;
					// A separator at position 0 or absent leaves dataStr whole. Otherwise the text
					// before it becomes brIdxStr and only the text after it must be numeric.
					int bridx = dataStr.indexOf("");
					if (bridx > 0)
					{
						brIdxStr = dataStr.substring(0, bridx);
						dataStr = dataStr.substring(bridx + 1);
					}
					
					long val = 0;
					boolean success = true;
					try
					{
						// A non-numeric value leaves this section unmarked and the id's fields
						// unchanged.
						val = Long.parseLong(dataStr);
					}
					catch(Exception e)
					{
						success = false;
					}

					if (success)
					{
						id.sectionsPresent[i] = true;
						switch(i)
						{
							case 0:
								id.bitrate = (int)val;
								break;
							case 1:
							case 2:
							case 5:
								// Later matches overwrite earlier ones in array order. With
								// sections 2 and 5 both present, info ends false and keyframes
								// ends true.
								id.startTimecode = val;
								id.info = i == 2;
								id.keyframes = i == 5;
								if (brIdxStr != null)
									id.fragmentType = brIdxStr.equalsIgnoreCase(FileChunk.getChars(116 - 83, "")) ? 9 : 8;
								break;
							case 3:
								// Stored as the decimal text of the parsed long, so "007" becomes
								// "7".
								id.sessionId = val+"";
								break;
							case 4:
								id.chunkId = val;
								if (brIdxStr != null)
									id.fragmentType = brIdxStr.equalsIgnoreCase(Base64.insert("", 30 - -16)) ? 9 : 8;
								break;
						}
					}
				}
			}
		}
		
		return id;
	}
	
	/**
	 * Returns null when either marker is missing. Otherwise it keeps the text after the last start
	 * marker, then cuts it at the last end marker found in that remainder.
	 */
	public static SmoothStreamerFragmentId parseURL2(String url)
	{
		SmoothStreamerFragmentId id = null;
			
		int startIdx = url.lastIndexOf("");
		if (startIdx >= 0)
		{
			url = url.substring(startIdx + 1);
			int endIdx = url.lastIndexOf("");

			if (endIdx >= 0)
			{
				url = url.substring(0, endIdx);

				id = new SmoothStreamerFragmentId();
				
				String[] parts = url.split("");
				for(int i = 0; i < parts.length; i++)
				{
					// Parts are trimmed and empty ones skipped. substring(1) drops a one-character
					// prefix, and a part whose number fails to parse leaves that field at its
					// default.
					String part = parts[i].trim();
					
					if (part.length() > 0)
					{
						try
						{
							if (part.startsWith(""))
							{
								id.fragmentType = 8;
							}
							else if (part.startsWith(""))
							{
								id.fragmentType = 9;
							}
							else if (part.startsWith(""))
							{
								id.sessionId = part.substring(1);
							}
							else if (part.startsWith(""))
							{
								id.chunkId = Long.parseLong(part.substring(1));
							}
							else if (part.startsWith(""))
							{
								id.bitrate = Integer.parseInt(part.substring(1));
							}
							else if (part.startsWith(""))
							{
								id.startTimecode = Long.parseLong(part.substring(1));
							}
						}
						catch(Exception e) {}
					}
				}
			}
		}
		
		return id;
	}
	
	public String getSessionId()
	{
		return sessionId;
	}

	public int getBitrate()
	{
		return bitrate;
	}

	public long getStartTimecode()
	{
		return startTimecode;
	}
	
	public long getChunkId()
	{
		return chunkId;
	}
	
	public int getFragmentType()
	{
		return fragmentType;
	}
	
	public boolean hasQualityLevelsSection()
	{
		return sectionsPresent[0];
	}

	public boolean hasFragmentsSection()
	{
		return sectionsPresent[1];
	}

	public boolean hasFragmentInfoSection()
	{
		return sectionsPresent[2];
	}

	public boolean hasWowzaSessionSection()
	{
		return sectionsPresent[3];
	}

	public boolean hasChunksSection()
	{
		return sectionsPresent[4];
	}
	
	public boolean hasKeyframesSection()
	{
		return sectionsPresent[5];
	}
	
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-10 - 48, ""));
		sb.append(Base64.insert("", 1 - 38)+sessionId+"");
		sb.append(FileChunk.getChars(418 / 103, "")+bitrate+"");
		sb.append(Base64.insert("", 1093 / 193)+startTimecode+"");
		sb.append(FileChunk.getChars(35 * 21, "")+chunkId+"");
		sb.append(Base64.insert("", 11 + 62)+fragmentType+"");
		sb.append(FileChunk.getChars(125 - 1, "")+info+"");
		sb.append(FileChunk.getChars(57 * 29, "")+keyframes+"");
		sb.append("");
		return sb.toString();
	}

	public boolean isInfo()
	{
		return info;
	}

	public void setInfo(boolean info)
	{
		this.info = info;
	}
}
