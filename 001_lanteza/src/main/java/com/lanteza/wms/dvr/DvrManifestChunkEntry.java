/*
 * Holds one media chunk of a DVR manifest: the shared timing fields plus an optional storage
 * artifact and optional encryption info. serialize writes a versioned binary record that
 * DvrManifestEntryFactory rebuilds for types 8, 9 and 18. getManifestRepresentation joins the
 * common prefix, the stop time, the artifact part and a Base64 encryption part.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.DebugUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestChunkEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestChunkEntry> loggerClass = DvrManifestChunkEntry.class;

	protected DvrChunkArtifact artifact = null;
	/**
	 * A null holder is written as a zero length; a null or empty one adds no text part.
	 */
	protected DvrEncryptionInfoHolder encryptions = null;
	
	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact)
	{
		this(type, index, start, stop, packetTime, utcTime, artifact, null);
	}
	
	public DvrManifestChunkEntry(int type, int index, long start, long stop, long packetTime, long utcTime, DvrChunkArtifact artifact, DvrEncryptionInfoHolder encryptions)
	{
		super(type, index, start, stop, packetTime, utcTime);

		this.artifact = artifact;
		
		this.encryptions = encryptions;
	}

	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public void setEncryptions(DvrEncryptionInfoHolder encryptions)
	{
		this.encryptions = encryptions;
	}

	public DvrEncryptionInfoHolder getEncryptions()
	{
		return encryptions;
	}

	@Override
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Field order must match the 8, 9 and 18 branch of
			// DvrManifestEntryFactory.deserialize, which reads packetTime and utcTime only when
			// this version byte is above 1.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(type);
			dos.writeInt(index);
			dos.writeLong(dvrStart);
			dos.writeLong(dvrStop);
			dos.writeLong(packetTime);
			dos.writeLong(utcTime);
			
			if (artifact != null)
			{
				// writeBytes emits one byte per char, so length() equals the byte count that
				// follows; a zero-length name reads back as null, and then no artifact is rebuilt.
				dos.writeInt(artifact.container.length());
				dos.writeBytes(artifact.container);
				dos.writeInt(artifact.artifact.length());
				dos.writeBytes(artifact.artifact);
				dos.writeInt(artifact.size);
			}
			else
			{
				// Zero lengths and size 0 make the reader produce a null artifact.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}

			if (encryptions != null)
			{
				byte[] encryptionBytes = encryptions.serialize();
				dos.writeInt(encryptionBytes.length);
				dos.write(encryptionBytes);
			}
			else
				dos.writeInt(0);
		}
		catch (Exception ex)
		{
			// Errors are logged and swallowed, so the stream may hold a partial record.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(47 - 59, "") + ex.toString());
			ex.printStackTrace();
		}
	}
	
	@Override
	public String getManifestRepresentation()
	{
		// Only dvrStop is formatted here; dvrStart is already in the common prefix.
		String partStart = String.format(FileChunk.getChars(501 / 79, ""), Base64.insert("", 91 - 66), dvrStop);

		String partArtifacts = this.getArtifactsTextRepresentation();
		
		String partEncrypt = this.getEncryptionsTextRepresentation();
		
		return getCommonInitialTextRepString() + partStart + partArtifacts + partEncrypt + FileChunk.getChars(62 - 3, "");
	}
	
	
	//encryption information is described for each chunk;
	protected String getEncryptionsTextRepresentation()
	{
		String encryptReps = "";
		// Same bytes that serialize writes for the holder, Base64 encoded.
		if (encryptions != null && !encryptions.isEmpty())
			encryptReps = String.format(FileChunk.getChars(1472 / 242, ""), FileChunk.getChars(-61 - 2, ""), Base64.encodeBytes(encryptions.serialize()));
		return encryptReps;
	}

	protected String getArtifactsTextRepresentation()
	{	
		String artifactsReps = "";
		if (artifact != null)
			artifactsReps = String.format(Base64.insert("", 60 - 37), Base64.insert("", 71 + 95), artifact.size, FileChunk.getChars(13 * 5, ""), artifact.artifact);
		return artifactsReps;
	}
	

	@Override
	public String toString()
	{
		// Includes the duration, e.g. start 10000 and stop 12000 give 2000, and utcTime both raw
		// and formatted.
		return String.format(FileChunk.getChars(20 - 17, ""), FileChunk.getChars(1095 / 198, ""), type, index, dvrStart, dvrStop, dvrStop-dvrStart, packetTime, utcTime, DebugUtils.formatUtcTime(utcTime));
	}
	
}
