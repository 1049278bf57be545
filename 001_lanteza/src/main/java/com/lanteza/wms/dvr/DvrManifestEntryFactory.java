/*
 * Rebuilds manifest entries from the binary records the entry classes write. It reads the version
 * byte and type, then picks a branch: 998 gives a DvrManifestTimeMapEntry, 0 a
 * DvrManifestOnMetadataEntry, 8, 9 and 18 a DvrManifestChunkEntry, and 999 a
 * DvrManifestCodecEntry. Each branch reads fields in its writer's order, and fields added in
 * version 2 are read only when the version byte is above 1. Unknown types, read failures and
 * metadata records with no payload give null.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.nio.ByteBuffer;

public class DvrManifestEntryFactory
{
	private static final Class<DvrManifestEntryFactory> loggerClass = DvrManifestEntryFactory.class;
	
	public static DvrManifestEntry deserialize(byte[] bytes)
	{
		// ByteBuffer.wrap does not copy, and reading starts at offset 0.
		return DvrManifestEntryFactory.deserialize(ByteBuffer.wrap(bytes));
	}

	/**
	 * Reads from the buffer's current position and, on success, leaves it just past the record, so
	 * records packed in one buffer can be read in turn.
	 */
	public static DvrManifestEntry deserialize(ByteBuffer buffer)
	{
		try
		{
			int type = 0;
			int index = 0;
			long dvrStart = 0;
			long dvrStop = 0;
			long packetTime = 0;
			long utcTime = 0;
			int serverChunkIndex = 0;
			DvrChunkArtifact artifact = null;
			DvrEncryptionInfoHolder encryptionInfoHolder = null;
			
			byte streamVersion = buffer.get();
			type = buffer.getInt();
			
			switch(type)
			{
				case 998:
					index = buffer.getInt();
					packetTime = buffer.getLong();
					// In version 2 the server chunk index precedes start and stop; version 1
					// records carry none of the three, so they stay 0.
					if (streamVersion > 1)
					{
						serverChunkIndex = buffer.getInt();
						dvrStart = buffer.getLong();
						dvrStop = buffer.getLong();
					}
					
					int timeMapRecSize = buffer.getInt();
					TimeMapRecord timemapRecord = null;
					// A size of 0 or less leaves timemapRecord null.
					if (timeMapRecSize > 0)
					{
						byte[] armRawBytes = new byte[timeMapRecSize];
						buffer.get(armRawBytes, 0, timeMapRecSize);
						timemapRecord = new TimeMapRecord();
						timemapRecord.deserialize(armRawBytes, 0, timeMapRecSize);
					}
					return new DvrManifestTimeMapEntry(index, serverChunkIndex, packetTime, dvrStart, dvrStop, timemapRecord);
					
				case 0:
					index = buffer.getInt();
					packetTime = buffer.getLong();
					if (streamVersion > 1)
					{
						dvrStart = buffer.getLong();
						dvrStop = buffer.getLong();
					}
					// Same container, artifact and size layout as a chunk record, but start and
					// stop come after packetTime here.
					int artSize = buffer.getInt();
					String containerName = null;
					String artifactName = null;
					if (artSize > 0)
					{
						byte[] diffPArrawBytes = new byte[artSize];
						buffer.get(diffPArrawBytes, 0, artSize);
						containerName = new String(diffPArrawBytes);
					}
					artSize = buffer.getInt();
					
					if (artSize > 0)
					{
						byte[] diffPArrawBytes = new byte[artSize];
						buffer.get(diffPArrawBytes, 0, artSize);
						artifactName = new String(diffPArrawBytes);
					}
					int chsize = buffer.getInt();
					// An artifact is built only when both names are present; the size is still
					// consumed so the metadata length is read from the right position.
					if (containerName != null && artifactName != null)
						artifact = new DvrChunkArtifact(containerName, artifactName, chsize);
					
					int mdrawSize = buffer.getInt();
					if (mdrawSize > 0)
					{
						byte[] mdraw = new byte[mdrawSize];
						buffer.get(mdraw, 0, mdrawSize);
						return new DvrManifestOnMetadataEntry(index, packetTime, dvrStart, dvrStop, artifact, mdraw);
					}
					// Without metadata bytes no entry is returned, even though the artifact was
					// read.
					return null;
		
				case 8:
				case 9:
				case 18:	
					index = buffer.getInt();
					// Chunk records always carry start and stop; only packetTime and utcTime
					// depend on the version.
					long start = buffer.getLong();
					long stop = buffer.getLong();
					if (streamVersion > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}

					int diffSize = buffer.getInt();
					String iFrameCont = null;
					String iFrameArt = null;
					if (diffSize > 0)
					{
						byte[] diffPArrawBytes = new byte[diffSize];
						buffer.get(diffPArrawBytes, 0, diffSize);
						iFrameCont = new String(diffPArrawBytes);
					}

					diffSize = buffer.getInt();
					
					if (diffSize > 0)
					{
						byte[] diffPArrawBytes = new byte[diffSize];
						buffer.get(diffPArrawBytes, 0, diffSize);
						iFrameArt = new String(diffPArrawBytes);
					}
					
					chsize = buffer.getInt();
					// E.g. a zero-length container name leaves iFrameCont null, so artifact stays
					// null and the size read is dropped.
					if (iFrameCont != null && iFrameArt != null)
						artifact = new DvrChunkArtifact(iFrameCont, iFrameArt, chsize);

					
					//deserialize the encryptions info holder 
					int encryptInfoHolderRawByteArrSize = buffer.getInt();
					if (encryptInfoHolderRawByteArrSize > 0)
					{
						byte[] encryptionBytesArr = new byte[encryptInfoHolderRawByteArrSize];
						buffer.get(encryptionBytesArr, 0, encryptInfoHolderRawByteArrSize);
						encryptionInfoHolder = new DvrEncryptionInfoHolder();
						encryptionInfoHolder.deserialize(encryptionBytesArr);
					}
					return new DvrManifestChunkEntry(type, index, start, stop, packetTime, utcTime, artifact, encryptionInfoHolder);
					
				case 999:
					MediaCodecInfoVideo videoCodec = null;
					MediaCodecInfoAudio audioCodec = null;
					index = buffer.getInt();
					// Reuses start declared in the chunk branch; codec records carry no stop.
					start = buffer.getLong();
					if (streamVersion > 1)
					{
						packetTime = buffer.getLong();
						utcTime = buffer.getLong();
					}
					
					// Video first, then audio, matching DvrManifestCodecEntry.serialize, though
					// the constructor takes audio first.
					int codecSize = buffer.getInt();
					if (codecSize > 0)
					{
						byte[] codecArr = new byte[codecSize];
						buffer.get(codecArr, 0, codecSize);
						videoCodec = new MediaCodecInfoVideo();
						videoCodec.deserialize(codecArr, 0, codecSize);
					}
					
					codecSize = buffer.getInt();
					if (codecSize > 0)
					{
						byte[] codecArr = new byte[codecSize];
						buffer.get(codecArr, 0, codecSize);
						audioCodec = new MediaCodecInfoAudio();
						audioCodec.deserialize(codecArr, 0, codecSize);
					}
					return new DvrManifestCodecEntry(index, start, packetTime, utcTime, audioCodec, videoCodec);
				
				default:
			}
		}
		catch (Exception ex)
		{
			// A truncated buffer throws underflow; it is logged and null is returned with the
			// buffer position partly advanced.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(27 * 31, "") + ex.toString());
			ex.printStackTrace();
		}
		return null;
	}
 
}
