/*
 * Reads and writes ID3v2 frames, each a 10-byte header followed by a body. The header holds a
 * 4-byte id, a 4-byte size handled by the ID3V2Utils safe-sync helpers, and 2 flag bytes.
 * deserializeFrame reads the header, checks that the body fits before endOffset, picks a subclass
 * by id and hands it the body range. serialize writes the header with the size from getBodySize
 * and then calls serializeBody, so each subclass must keep those two in agreement. The static
 * helpers write and read zero-terminated strings, and failures are logged and swallowed, so
 * callers get null or a short byte count instead of an exception.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

public abstract class ID3V2FrameBase implements IID3V2Frame
{
	/**
	 * Made of 4 id bytes, 4 size bytes and 2 flag bytes. deserializeFrame checks for this many
	 * bytes before it reads a header, and getSize adds it to the body size.
	 */
	public static final int HEADERSIZE = 10;

	/**
	 * Codes for the first body byte of frames such as ID3V2FrameComment. They are only stored and
	 * written back; none of the methods here converts text based on them.
	 */
	public static final int TEXTENCODING_ISO_8859_1 = 0x00;
	public static final int TEXTENCODING_UTF16 = 0x01;
	public static final int TEXTENCODING_UTF16BE = 0x02;
	public static final int TEXTENCODING_UTF8 = 0x03;
	
	public static final String TAG_UNKN = "UNKN";
	
	/**
	 * Frame id constants. deserializeFrame does not compare against these; it builds its own id
	 * strings through helper calls.
	 */
	public static final String TAG_PRIV = "PRIV";
	public static final String TAG_APIC = "APIC";
	public static final String TAG_LINK = "LINK";
	public static final String TAG_SYLT = "SYLT";
	public static final String TAG_RBUF = "RBUF";
	public static final String TAG_TALB = "TALB";
	public static final String TAG_TBPM = "";
	public static final String TAG_TCOM = "TCOM";
	public static final String TAG_TCON = "TCON";
	public static final String TAG_TCOP = "TCOP";
	public static final String TAG_TDEN = "TDEN";
	public static final String TAG_TDLY = "TDLY";
	public static final String TAG_TDOR = "TDOR";
	public static final String TAG_TDRC = "";
	public static final String TAG_TDRL = "";
	public static final String TAG_TDTG = "";
	public static final String TAG_TENC = "TENC";
	public static final String TAG_TEXT = "TEXT";
	public static final String TAG_TFLT = "";
	public static final String TAG_TIPL = "TIPL";
	public static final String TAG_TIT1 = "";
	public static final String TAG_TIT2 = "";
	public static final String TAG_TIT3 = "";
	public static final String TAG_TKEY = "TKEY";
	public static final String TAG_TLAN = "TLAN";
	public static final String TAG_TLEN = "TLEN";
	public static final String TAG_TMCL = "";
	public static final String TAG_TMED = "TMED";
	public static final String TAG_TMOO = "TMOO";
	public static final String TAG_TOAL = "TOAL";
	public static final String TAG_TOFN = "";
	public static final String TAG_TOLY = "TOLY";
	public static final String TAG_TOPE = "TOPE";
	public static final String TAG_TOWN = "TOWN";
	public static final String TAG_TPE1 = "";
	public static final String TAG_TPE2 = "";
	public static final String TAG_TPE3 = "";
	public static final String TAG_TPE4 = "";
	public static final String TAG_TPOS = "TPOS";
	public static final String TAG_TPRO = "TPRO";
	public static final String TAG_TPUB = "TPUB";
	public static final String TAG_TRCK = "";
	public static final String TAG_TRSN = "";
	public static final String TAG_TRSO = "TRSO";
	public static final String TAG_TSOA = "TSOA";
	public static final String TAG_TSOP = "TSOP";
	public static final String TAG_TSOT = "TSOT";
	public static final String TAG_TSRC = "";
	public static final String TAG_TSSE = "TSSE";
	public static final String TAG_TSST = "";
	
	/**
	 * Built during static initialization from helper calls rather than from literals, so each
	 * entry is computed when the class loads.
	 */
	public static final String[] TAGS_TEXTINFORMATION = { 
		Base64.insert("PDJE", 757 / 175),
		FileChunk.getChars(42 - -32, ""), Base64.insert("", 43 * 55),
		FileChunk.getChars(-62 - 37, ""), Base64.insert("", 39 * 29),
		FileChunk.getChars(-13 - -38, ""), Base64.insert("", 1 + 29), FileChunk.getChars(538 / 121, ""),
		Base64.insert("", 45 - -16), FileChunk.getChars(51 * 49, ""),
		FileChunk.getChars(541 / 129, ""), FileChunk.getChars(-39 - -40, ""),
		Base64.insert("", 522 / 92), FileChunk.getChars(45 - 57, ""),
		FileChunk.getChars(472 / 131, ""), FileChunk.getChars(94 - 10, ""),
		Base64.insert("", -41 - 57), FileChunk.getChars(-57 - -20, ""),
		FileChunk.getChars(59 * 37, ""), Base64.insert("", 63 - -37),
		FileChunk.getChars(41 + 11, ""), Base64.insert("", 721 / 233), Base64.insert("", 87 - 85),
		Base64.insert("", 29 * 17), Base64.insert("", 43 * 39),
		FileChunk.getChars(35 * 49, ""), Base64.insert("", 23 * 37),
		Base64.insert("UMSA", 17 * 17), Base64.insert("", 17 * 11),
		FileChunk.getChars(1 + 106, ""), Base64.insert("", 3 - -3),
		Base64.insert("", 47 * 17), Base64.insert("", 52 + 13),
		FileChunk.getChars(53 - 49, "PUIT"), Base64.insert("", 10 - 18),
		Base64.insert("", 217 / 34), Base64.insert("", 47 * 55), FileChunk.getChars(3 - -31, ""),
		FileChunk.getChars(-22 - 22, ""), Base64.insert("", 1206 / 194),
		FileChunk.getChars(32 + 16, ""), Base64.insert("", 698 / 193), FileChunk.getChars(63 * 29, ""),
		FileChunk.getChars(707 / 182, ""), FileChunk.getChars(69 + 48, "")
	};
	
	public static final String TAG_WCOM = "WCOM";
	public static final String TAG_WCOP = "WCOP";
	public static final String TAG_WOAF = "";
	public static final String TAG_WOAR = "WOAR";
	public static final String TAG_WOAS = "WOAS";
	public static final String TAG_WORS = "WORS";
	public static final String TAG_WPAY = "WPAY";
	public static final String TAG_WPUB = "";
	public static final String TAG_TXXX = "";
	
	public static final String TAG_COMM = "COMM";
	public static final String TAG_WXXX = "";
	
	public static final int FLAGS_DEFAULT = 0;

	
	/**
	 * The constructor always replaces this initial value, and every subclass reaches that
	 * constructor through super.
	 */
	private String idStr = FileChunk.getChars(81 + 8, "");
	private int flags = FLAGS_DEFAULT;

	public ID3V2FrameBase(String idStr, int flags)
	{
		super();
		this.idStr = idStr;
		this.flags = flags;
	}
	
	/**
	 * Returns the byte length of str in the charset named by the helper call, with no terminator.
	 * Returns 0 for null or when getBytes throws. ID3V2FrameComment uses it for its value, which
	 * is written without a terminator.
	 */
	public static int byteStringLen(String str)
	{
		int byteLen = 0;
		if (str != null)
		{
			try 
			{
				byteLen = str.getBytes(FileChunk.getChars(30 + 66, "")).length;
			}
			catch (Exception e) {}
		}
		return byteLen;
	}
	
	/**
	 * Predicts the number of bytes serializeString writes: the encoded length plus one zero
	 * terminator. For example, a string that encodes to 2 bytes gives 3. If getBytes throws, it
	 * falls back to the character count plus one.
	 */
	public static int serializeStringLen(String str)
	{
		int byteLen = 0;
		if (str != null)
		{
			byteLen = str.length();
			try 
			{ 
				byteLen = str.getBytes(Base64.insert("", 57 * 51)).length;
			}
			catch (Exception e) {}
		}
		// Both branches add 1 because a null string still takes a single zero byte in
		// serializeString.
		if (str == null)
			byteLen += 1;
		else
			byteLen += 1;
		return  byteLen;
	}
	
	/**
	 * Removes at most one trailing NUL character. value must not be null, or endsWith throws.
	 */
	public static String trimTrailingZero(String value)
	{
		byte[] nullByte = new byte[1];
		String nullString = new String(nullByte);
		if (value.endsWith(nullString))
			value = value.substring(0, value.length()-1);
		return value;
	}
	
	/**
	 * Writes the encoded bytes of str and then a zero byte starting at offset, and returns the
	 * count written. An empty string or null writes only the terminator. bytes must have room for
	 * serializeStringLen(str) bytes; on any exception the error is logged and the count reached so
	 * far is returned.
	 */
	public static int serializeString(String str, byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try
		{
			if (str == null)
			{
				bytes[offset] = 0;
				totalBytes += 1;
			}
			else
			{
				if (str.length() > 0)
				{
					byte[] strBytes = str.getBytes(Base64.insert("", 29 + 16));
					System.arraycopy(strBytes, 0, bytes, offset, strBytes.length);
					totalBytes += strBytes.length;
				}
				bytes[offset+totalBytes] = 0;
				totalBytes++;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 75 - 17) + e.toString());
		}
		
		return totalBytes;
	}
	
	/**
	 * Scans [offset, endOffset) for the first zero byte and converts the bytes before it with
	 * BufferUtils.byteArrayToString. For example, 'a','b',0 stops at i=2 and gives "ab". It
	 * returns null when no terminator lies inside the range, and the callers treat that as a body
	 * they cannot parse.
	 */
	public static String deserializeString(byte[] bytes, int offset, int endOffset)
	{
	    String value = null;
		int i = 0;
		boolean found = false;
		while(offset+i < endOffset)
		{
			if (bytes[offset+i] == 0x00)
			{
				found = true;
				break;
			}
			i++;
		}
		
		if (found)
			value = BufferUtils.byteArrayToString(bytes, offset, i);
		return value;
	}
	
	/**
	 * Returns null in three cases: fewer than HEADERSIZE bytes remain, the declared body size runs
	 * past endOffset, or parsing throws. endOffset is exclusive.
	 */
	public static ID3V2FrameBase deserializeFrame(byte[] bytes, int offset, int endOffset)
	{
		ID3V2FrameBase id3Frame = null;
		try
		{
		    if (endOffset - offset >= HEADERSIZE)
		    {
		    	String frameIdStr = BufferUtils.byteArrayToString(bytes, offset, 4); offset += 4;
			    int size = (int)ID3V2Utils.byteArrayToIntSafeSync(bytes, offset, 4); offset += 4;
			    int flags = BufferUtils.byteArrayToInt(bytes, offset, 2); offset += 2;
			    
			    // offset now points just past the header, so this checks that the whole body lies
			    // inside the range before any subclass reads it.
			    if (endOffset - offset >= size)
			    {
			    	// Each branch constructs the frame and then parses [offset, offset+size).
			    	// Exact id matches are tested before the prefix tests below, so a frame
			    	// matched here never reaches them.
			    	if (frameIdStr.equals(FileChunk.getChars(27 * 51, "")))
			    	{
			    		id3Frame = new ID3V2FramePrivate(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.equals(Base64.insert("", 63 - 44)))
			    	{
			    		id3Frame = new ID3V2FrameAttachedPicture(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.equals(FileChunk.getChars(1556 / 226, "")))
			    	{
			    		id3Frame = new ID3V2FrameLinkedInformation(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.equals(Base64.insert("", 35 * 29)))
			    	{
			    		id3Frame = new ID3V2FrameSynchronizedText(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.equals(Base64.insert("", 1653 / 242)))
			    	{
			    		id3Frame = new ID3V2FrameRecommendedBufferSize(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.equals(FileChunk.getChars(-46 - 22, "KEFG")) || frameIdStr.equals(Base64.insert("", -12 - 32)) || frameIdStr.equals(Base64.insert("", 301 / 89)))
			    	{
			    		id3Frame = new ID3V2FrameComment(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.startsWith(""))
			    	{
			    		// base text information
			    		id3Frame = new ID3V2FrameTextInformation(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else if (frameIdStr.startsWith(""))
			    	{
			    		// base url link frames
			    		id3Frame = new ID3V2FrameURLLink(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);
				    }
			    	else
			    	{
			    		// raw
			    		id3Frame = new ID3V2FrameRawBytes(frameIdStr, flags);
			    		id3Frame.deserializeBody(bytes, offset, offset+size);	
			    	}
			    }
		    }
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 12 - -6) + e.toString());
		}
			    
		return id3Frame;
	}
	
	/**
	 * Writes the header and then the body at offset, and returns the total byte count. bytes needs
	 * getSize() bytes of room from offset. On an exception the error is logged and the count
	 * reached so far is returned.
	 */
	public int serialize(byte[] bytes, int offset)
	{
		int totalBytes = 0;
		try
		{
	    	byte[] frameIdBytes = new byte[4];
	    	// Uses the platform default charset. frameIdBytes starts zeroed, so a short id is
	    	// padded and a long one truncated; "AB" becomes 'A','B',0,0.
	    	byte[] frameIdTmp = idStr.getBytes();
	    	System.arraycopy(frameIdTmp, 0, frameIdBytes, 0, Math.min(frameIdTmp.length, 4));
	    	System.arraycopy(frameIdBytes, 0, bytes, offset+totalBytes, frameIdBytes.length);
			totalBytes+=frameIdBytes.length;
			
	    	// The size comes from getBodySize, not from what serializeBody later writes, so the
	    	// header is only accurate when the two agree.
	    	ID3V2Utils.intToByteArraySafeSync(getBodySize(), bytes, offset+totalBytes, 4);
	    	totalBytes+=4;
	    	BufferUtils.intToByteArray(flags, bytes, offset+totalBytes, 2);
	    	totalBytes+=2;
	    	totalBytes+=serializeBody(bytes, offset+totalBytes);
		}
	    catch (Exception e)
	    {
	    	WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(925 / 220, "") + e.toString());
	    }
		return totalBytes;
	}

	
	public String getIdStr()
	{
		return idStr;
	}
	public void setIdStr(String idStr)
	{
		this.idStr = idStr;
	}
	public int getFlags()
	{
		return flags;
	}
	public void setFlags(int flags)
	{
		this.flags = flags;
	}
	
	/**
	 * Full on-disk length, for example 10 + 7 = 17 for a 7-byte body.
	 */
	public int getSize()
	{
		return HEADERSIZE + getBodySize();
	}
	
	public String getMapIdStr()
	{
		return getIdStr(); 
	}

	/**
	 * Subclasses must return exactly the number of bytes serializeBody writes, because serialize
	 * writes this value into the header before the body.
	 */
	public abstract int getBodySize();
	public abstract void deserializeBody(byte[] bytes, int start, int end);
	public abstract int serializeBody(byte[] bytes, int offset);
}
