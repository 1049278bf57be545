/*
 * Loads a stored DVR chunk and turns it into a DvrChunk. The bytes come from a reader the caller
 * supplies, or from one built through DvrChunkReaderFactory using a class name from the store
 * properties. readChunkFile pulls the whole file into one array. That array is parsed into an atom
 * tree: a top-level atom's header child fills the timing, bitrate and encryption fields, and its
 * codec child fills video or audio codec info. Every failure is logged. Missing bytes give null,
 * and a later failure gives a partly filled chunk.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.DvrChunkCreator;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.parsers.atom.AtomBytesToTree;
import com.lanteza.wms.parsers.atom.AtomDetailParser;
import com.lanteza.wms.parsers.atom.IAtom;
import com.lanteza.wms.parsers.atom.UUIDCodecInfoData;
import com.lanteza.wms.parsers.atom.UUIDDvrHeaderData;

import java.io.FileNotFoundException;
import java.io.IOException;

public class DvrChunkReaderUtils
{
	private static final Class<DvrChunkReaderUtils> logClass = DvrChunkReaderUtils.class;

	/**
	 * Reads the reader's whole length in a single read call. If fewer bytes arrive than the
	 * length, a warning with both counts is logged and null is returned; for example, length 4096
	 * with 4000 read gives null. A null reader gives null at once.
	 */
	public static byte[] readChunkFile(IDvrChunkReader chunkReader) throws IOException
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(65 + 27, ""), FileChunk.getChars(18 + 10, "")));
			return null;
		}

		String mediaName = chunkReader.getMediaName();

		byte[] chunkBytes = null;
		int bytesRead = 0;
		try
		{
			chunkReader.open();
			chunkBytes = new byte[(int) chunkReader.length()];
			bytesRead = chunkReader.read(chunkBytes, 0, chunkBytes.length);
			if (bytesRead != chunkBytes.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 15 * 41), FileChunk.getChars(3 - -40, ""), mediaName, bytesRead, chunkBytes.length));
				return null;
			}
			// The bytes are already in hand at this point, so an error on close is ignored and
			// does not discard the data.
			try
			{
				chunkReader.close();
			}
			catch (Exception e)
			{}
			chunkReader = null;
		}
		catch (Exception e)
		{
			// Any exception from open, length or read is logged with the media name, and the
			// result is null instead of a partial array.
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -36 - 24), FileChunk.getChars(123 + 60, ""), mediaName), e);
			chunkBytes = null;
		}

		return chunkBytes;
	}
	
	/**
	 * Copies the seven header values (DVR start, UTC start, both packet starts, duration, bitrate
	 * and encrypts) onto the chunk with no checks. headerInfo must not be null.
	 */
	protected static void setChunkFieldsByHeaderData(DvrChunk chunk, UUIDDvrHeaderData headerInfo)
	{
		chunk.setDvrStart(headerInfo.dvrStart);
		chunk.setUtcStart(headerInfo.realStart);
		chunk.setPacketStart(headerInfo.packetStart);
		chunk.setPacketStart90(headerInfo.packetStart90);
		chunk.setDuration(headerInfo.duration);
		chunk.setBitrate(headerInfo.bitrate);
		chunk.setEncrypts(headerInfo.encrypts);
	}
	
	/**
	 * Resolves the reader class from the store and reads through readChunkBytes. It returns null
	 * only when no bytes were obtained. If parsing throws, the chunk is still returned, holding
	 * its bytes and any fields set before the failure.
	 */
	public static DvrChunk retrieveChunk(IDvrStreamStore storeContext, IApplicationInstance appInstance, String resource)
	{
		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = readChunkBytes(storeContext, appInstance, resource);
			if (chunkBytes != null)
			{
				chunk.setBytes(chunkBytes);

				AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
				IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);
				// If this top-level atom is absent, the chunk keeps only its bytes, with no timing
				// or codec fields.
				IAtom dvrAtom = rootAtom.getAtom(FileChunk.getChars(5 - 10, ""));
				if (dvrAtom != null)
				{
					// The header child is matched by type and by DVR_HEADER_INFO_GUID_BYTES from
					// DvrChunkCreator. Chunks written with different GUID bytes are therefore read
					// without header fields.
					IAtom headerAtom = dvrAtom.getAtom(FileChunk.getChars(85 + 113, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerAtom != null)
					{
						UUIDDvrHeaderData headerInfo = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(chunk, headerInfo);
					}
					IAtom codecAtom = dvrAtom.getAtom(FileChunk.getChars(622 / 174, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);

						// Type 9 selects video codec info and type 8 audio codec info. Any other
						// type leaves both unset.
						if (codecInfoData.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
						}
						else if (codecInfoData.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 422 / 70), FileChunk.getChars(33 - -33, ""), resource));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 43 * 33), Base64.insert("", -22 + 60), resource), e);
		}
		
		return chunk;
	}
	
    /**
     * Builds a reader from the store's properties and file system, then reads through it. Every
     * failure, including a reader that cannot be created, is logged and gives null, and nothing is
     * thrown to the caller.
     */
    private static byte[] readChunkBytes(IDvrStreamStore storeContext, IApplicationInstance appInstance, String resource)
	{
		byte[] chunkBytes = null;
		try
		{
			String context = appInstance.getContextStr();
			String defaultChunkReaderClassName = Base64.insert("", 19 + 103);
			// The property value wins, and the default class name is used only when the store
			// properties lack the key.
			String chunkReaderClassName = storeContext.getProperties().getPropertyStr(FileChunk.getChars(57 + 74, ""), defaultChunkReaderClassName);
			// The stream is passed as null, so the factory links no I/O trackers to this reader.
			IDvrChunkReader chunkReader = DvrChunkReaderFactory.createInstance(appInstance, null, chunkReaderClassName, storeContext.getFileSystem(), resource);
			if(chunkReader == null)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", 84 + 57), FileChunk.getChars(57 * 33, ""), context, chunkReaderClassName));
				return null;
			}
			
			chunkBytes = readChunkFile(chunkReader);
		}
        catch(FileNotFoundException e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -44 - 16), Base64.insert("", 426 / 90), resource), e);
        }
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 740 / 213), FileChunk.getChars(763 / 220, ""), resource), e);
			e.printStackTrace();
		}

		return chunkBytes;
	}
	
	/**
	 * Same parsing as the store-based overload, but it uses a reader the caller has already built
	 * and logs with the reader's media name. A null reader or unreadable bytes give null.
	 */
	public static DvrChunk retrieveChunk(IDvrChunkReader chunkReader)
	{
		if (chunkReader == null)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-54 - 47, ""), FileChunk.getChars(25 - 37, "")));
			return null;
		}

		String mediaName = chunkReader.getMediaName();

		DvrChunk chunk = new DvrChunk();
		
		try
		{
			byte[] chunkBytes = readChunkFile(chunkReader);
			if (chunkBytes != null)
			{
				chunk.setBytes(chunkBytes);

				AtomBytesToTree atomBytesToTree = new AtomBytesToTree();
				IAtom rootAtom = atomBytesToTree.bytesToAtoms(chunkBytes);
				IAtom dvrAtom = rootAtom.getAtom(FileChunk.getChars(57 + 49, ""));
				if (dvrAtom != null)
				{
					IAtom headerAtom = dvrAtom.getAtom(FileChunk.getChars(35 * 37, ""), DvrChunkCreator.DVR_HEADER_INFO_GUID_BYTES);
					if (headerAtom != null)
					{
						UUIDDvrHeaderData headerInfo = AtomDetailParser.parseUUIDDvrHeader(headerAtom);
						setChunkFieldsByHeaderData(chunk, headerInfo);
					}
					IAtom codecAtom = dvrAtom.getAtom(FileChunk.getChars(622 / 128, ""), DvrChunkCreator.CODEC_INFO_GUID_BYTES);
					if (codecAtom != null)
					{
						UUIDCodecInfoData codecInfoData = AtomDetailParser.parseUUIDCodecAtom(codecAtom);
						if (codecInfoData.type == 9)
						{
							chunk.setMediaInfoVideo((MediaCodecInfoVideo) codecInfoData.codecInfo);
						}
						else if (codecInfoData.type == 8)
						{
							chunk.setMediaInfoAudio((MediaCodecInfoAudio) codecInfoData.codecInfo);
						}
					}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1378 / 230, ""), Base64.insert("", -8 - -15), mediaName));
				return null;
			}
		}
        catch(FileNotFoundException e)
        {
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(53 * 55, ""), FileChunk.getChars(25 - 3, ""), mediaName), e);
        }
        catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 32 - -61), Base64.insert("", 47 + 97), mediaName), e);
			e.printStackTrace();
		}

		// After a caught exception, execution reaches here and returns the partly filled chunk
		// rather than null.
		return chunk;
	}
}
