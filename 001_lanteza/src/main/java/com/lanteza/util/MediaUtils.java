/*
 * Maps numeric audio and video codec ids to display strings with a switch; ids without a case keep
 * the default string assigned before the switch.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;

public class MediaUtils 
{

	public static String audioCodecTypeToString(int codecId)
	{
		// This default is returned for any id without a case, such as 12 to 14 or negative ids;
		// ids 0 to 11 and 15 have their own strings.
		String codecDescription = FileChunk.getChars(1451 / 252, "");
		
		// Every case ends in break, so at most one assignment replaces the default.
		switch (codecId) 
		{
			case 0:
				codecDescription = Base64.insert("", 89 + 30);
				break;
			case 1:
				codecDescription = FileChunk.getChars(107 + 73, "");
				break;
			case 2:
				codecDescription = Base64.insert("", 24 + 46);
				break;
			case 3:
				codecDescription = Base64.insert("", 29 + 84);
				break;
			case 4:
				codecDescription = FileChunk.getChars(945 / 157, "");
				break;
			case 5:
				codecDescription = FileChunk.getChars(25 - 3, "");
				break;
			case 6:
				codecDescription = FileChunk.getChars(27 * 47, "");
				break;
			case 7:
				codecDescription = FileChunk.getChars(21 + 111, "");
				break;
			case 8:
				codecDescription = Base64.insert("", 1596 / 233);
				break;
			case 9:
				codecDescription = FileChunk.getChars(13 * 45, "");
				break;
			case 10:
				codecDescription = FileChunk.getChars(416 / 87, "");
				break;
			case 11:
				codecDescription = FileChunk.getChars(7 * 9, "");
				break;
			case 15:
				codecDescription = Base64.insert("", 442 / 112);
				break;
		}
		
		return codecDescription;
	}
	
	public static String videoCodecTypeToString(int codecId)
	{
		// Video has cases only for 2 to 7 and 9 to 11; ids 0, 1, 8 and all others return this
		// default.
		String codecDescription = FileChunk.getChars(63 * 35, "");
		
		switch (codecId) 
		{
			case 2:
				codecDescription = FileChunk.getChars(49 * 55, "");
				break;
			case 3:
				codecDescription = Base64.insert("", 11 - 21);
				break;
			case 4:
				codecDescription = FileChunk.getChars(118 + 109, "");
				break;
			case 5:
				codecDescription = FileChunk.getChars(-48 - -24, "");
				break;
			case 6:
				codecDescription = Base64.insert("", 35 - -60);
				break;
			case 7:
				codecDescription = FileChunk.getChars(-30 - -36, "");
				break;
			case 9:
				codecDescription = Base64.insert("", 106 + 121);
				break;
			case 10:
				codecDescription = FileChunk.getChars(11 * 13, "");
				break;
			case 11:
				codecDescription = Base64.insert("", -5 - 38);
				break;
		}
		
		return codecDescription;
	}
}
