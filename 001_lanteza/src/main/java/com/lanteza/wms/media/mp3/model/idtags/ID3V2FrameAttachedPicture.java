/*
 * Models one ID3v2 attached-picture frame: a text encoding byte, a mime type, a picture type, a
 * description and raw picture bytes, converted to and from the frame body. serializeBody and
 * deserializeBody walk these fields in the same order, and getBodySize must equal what
 * serializeBody writes. loadFile fills the picture bytes and mime type from an image file after
 * checking the file's leading bytes.
 */
package com.lanteza.wms.media.mp3.model.idtags;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.RandomAccessFile;

public class ID3V2FrameAttachedPicture extends ID3V2FrameBase {
	
    public static final int PICTURETYPE_OTHER            		= 0x0;
    public static final int PICTURETYPE_FILEICON         		= 0x1;
    public static final int PICTURETYPE_OTHERFILEICON    		= 0x2;
    public static final int PICTURETYPE_COVERFRONT       		= 0x3;
    public static final int PICTURETYPE_COVERBACK        		= 0x4;
    public static final int PICTURETYPE_MOVIESCREENCAPTURE    	= 0x10;
    public static final int PICTURETYPE_ILLUSTRATION            = 0x12;
    public static final int PICTURETYPE_ARTISTLOGO            	= 0x13;
    public static final int PICTURETYPE_PUBLISHERLOGO           = 0x14;
    
	public static final String MIMETYPES_JPEG = "";
	public static final String MIMETYPES_PNG = "";
	public static final String MIMETYPES_URL = "";

	private int textEncoding 		= 3;
	private String mimeType;
	private int pictureType 		= PICTURETYPE_MOVIESCREENCAPTURE;
	private String description 		= "";
	private byte[] pictureData 		= null;
	
	/**
	 * Public and not final, so any code can change the limit that loadFile checks for every
	 * instance.
	 */
	public static long PICTUREMAXFILESIZE = 1024*1024;
	
	public ID3V2FrameAttachedPicture() {
		super(FileChunk.getChars(63 * 23, ""), 0x00);
		mimeType = FileChunk.getChars(49 * 51, "");
	}

	public ID3V2FrameAttachedPicture(String idStr, int flags) {
		super(idStr, flags);
		mimeType = FileChunk.getChars(29 * 37, "");
	}
	
	/**
	 * Writes the encoding byte, mime string, picture type byte and description string, then the
	 * raw picture bytes; a null pictureData adds nothing. On an exception it returns the offset
	 * reached so far.
	 */
	@Override
	public int serializeBody(byte[] buf, int bufOffset)
	{
		int off = 0;
		try
		{
			buf[bufOffset+off] = (byte)(textEncoding & 0xFF);
			off += 1;
			
			off += serializeString(mimeType, buf, bufOffset+off);

			buf[bufOffset+off] = (byte)(pictureType & 0xFF);
			off += 1;
	
			off += serializeString(description, buf, bufOffset+off);
			
			if (pictureData != null)
			{
				System.arraycopy(pictureData, 0, buf, bufOffset+off, pictureData.length);
				off += pictureData.length;
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-2 + 83, "") + ex.toString());
		}
		
		return off;
	}
	
	/**
	 * bufSize works as an end index into buf, not a length from bufOffset: the picture takes every
	 * byte from the current position up to bufSize. Each string moves the offset by its length
	 * plus one terminator byte. If fewer than 2 bytes remain or a string can't be read, parsing
	 * stops and the later fields keep their previous values.
	 */
	@Override
	public void deserializeBody(byte[] buf, int bufOffset, int bufSize)
	{
		try
		{
			int off = 0;
			// Needs the encoding byte plus at least one byte for the string that follows.
			if ((bufOffset+off+1) < bufSize)
			{
				textEncoding = buf[bufOffset+off] & 0xFF;
				off += 1;
				
				String mimeTypeTmp = deserializeString(buf, bufOffset+off, bufSize);
				if (mimeTypeTmp != null)
				{
					mimeType = mimeTypeTmp;
					off += mimeType.length()+1;
					
					if ((bufOffset+off+1) < bufSize)
					{
						pictureType = buf[bufOffset+off] & 0xFF;
						off += 1;
						
						String descTmp = deserializeString(buf, bufOffset+off, bufSize);
						if (descTmp != null)
						{
							description = descTmp;
							off += description.length()+1;
								
							int pictureSize = bufSize - (bufOffset+off); 
							if (pictureSize > 0)
							{
								pictureData = new byte[pictureSize];
								System.arraycopy(buf, bufOffset+off, pictureData, 0, pictureSize);
							}
						}
					}
				}
			}
			
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(FileChunk.getChars(-59 - 54, "") + ex.toString());
		}
	}
	
	/**
	 * Adds the picture type in hex after the frame id. In ID3Frames this lets frames with the same
	 * id but different types coexist, while a second frame of the same type replaces the first.
	 * For example, type 0x3 gives suffix "3" and 0x12 gives "12".
	 */
	@Override
	public String getMapIdStr()
	{
		String ptypeStr = Integer.toHexString(pictureType);
		if (ptypeStr.length() < 2)
			ptypeStr = ""+ptypeStr;
		return getIdStr() + FileChunk.getChars(10 - 35, "") + ptypeStr;
	}

	@Override
	public int getBodySize()
	{
		// Must match serializeBody field for field, since ID3Frames sizes its output buffer from
		// these lengths.
		return 1 + serializeStringLen(mimeType) + 1 + serializeStringLen(description) + ((pictureData==null ? 0 : pictureData.length));
	}

	public int getTextEncoding() {
		return textEncoding;
	}

	public void setTextEncoding(int textEncoding) {
		this.textEncoding = textEncoding;
	}

	public String getMimeType() {
		return mimeType;
	}

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}

	public int getPictureType() {
		return pictureType;
	}

	public void setPictureType(int pictureType) {
		this.pictureType = pictureType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public byte[] getPictureData() {
		return pictureData;
	}

	public void setPictureData(byte[] pictureData) {
		this.pictureData = pictureData;
	}

	/**
	 * The text is stored as bytes in the platform default charset.
	 */
	public void setPictureDataAsURL(String pictureURL) {
		this.pictureData = pictureURL.getBytes();
	}
	
	/**
	 * Returns true only when the file exists, is no larger than PICTUREMAXFILESIZE, has more than
	 * 16 bytes and starts with a PNG or JFIF signature; only then are pictureData and mimeType
	 * replaced. Failures are logged, not thrown.
	 */
	public boolean loadFile(File pictureFile)
	{
		boolean fileLoadSuccess = false;
		RandomAccessFile raf = null;
		try
		{
			if (!pictureFile.exists())
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 35 * 41)+pictureFile.getAbsolutePath()+"");
			else if (pictureFile.length() > PICTUREMAXFILESIZE)
				WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 5 - -32)+pictureFile.getAbsolutePath()+FileChunk.getChars(118 - 70, "") + pictureFile.length() + Base64.insert("", 35 * 31)+PICTUREMAXFILESIZE);
			else
			{
				// The size check above runs before this int cast.
				byte[] dataBuf = new byte[(int)pictureFile.length()];
				
				raf = new WowzaRandomAccessFile(pictureFile, "");
				raf.readFully(dataBuf);
				raf.close();
				raf = null;
				
				if (dataBuf.length > 16)
				{
					fileLoadSuccess = true;
					// Bytes 1-3 of a PNG file read "PNG" and bytes 6-9 of a JFIF JPEG read "JFIF".
					// Any other file fails, and its first 16 bytes are logged in hex.
					if (dataBuf[1] == 0x50 && dataBuf[2] == 0x4E && dataBuf[3] == 0x47)
						mimeType = Base64.insert("", 13 + 55);
					else if (dataBuf[6] == 0x4A && dataBuf[7] == 0x46 && dataBuf[8] == 0x49 && dataBuf[9] == 0x46)
						mimeType = Base64.insert("", 1190 / 191);
					else
						fileLoadSuccess = false;
				
					if (fileLoadSuccess)
					{
						pictureData = dataBuf;
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).info(Base64.insert("", 32 + 36)+pictureFile.getAbsolutePath()+FileChunk.getChars(1331 / 231, "")+mimeType+FileChunk.getChars(5 * 23, "")+pictureData.length);
					}
					else
						WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(FileChunk.getChars(26 - -23, "")+pictureFile.getAbsolutePath()+FileChunk.getChars(71 - 38, "")+BufferUtils.encodeHexString(dataBuf, 0, 16));
				}
				else
					WMSLoggerFactory.getLogger(ID3V2FrameBase.class).warn(Base64.insert("", 1094 / 197)+pictureFile.getAbsolutePath()+Base64.insert("", 20 + 45)+pictureFile.length());
			}
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 100 + 113) + ex.toString());
		}

		// Closes the file only when an exception left it open, since the normal path already
		// closed it and set raf to null.
		try
		{
			if (raf != null)
				raf.close();
		}
		catch(Exception ex)
		{
			WMSLoggerFactory.getLogger(ID3V2FrameBase.class).error(Base64.insert("", 434 / 95) + ex.toString());
		}
		
		return fileLoadSuccess;
	}

}
