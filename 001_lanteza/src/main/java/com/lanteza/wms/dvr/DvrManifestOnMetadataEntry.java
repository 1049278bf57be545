/*
 * Models a DVR manifest entry that carries a metadata payload: an optional chunk artifact
 * reference plus raw bytes, kept alongside the common index and timing fields of DvrManifestEntry.
 * serialize writes these fields as a binary record, while getManifestRepresentation and toString
 * render them as text.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestOnMetadataEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestOnMetadataEntry> loggerClass = DvrManifestOnMetadataEntry.class;
	
	protected DvrChunkArtifact artifact;
	protected byte[] data;
		
	public DvrChunkArtifact getDvrArtifact()
	{
		return artifact;
	}
	
	public DvrManifestOnMetadataEntry(int index, long dvrStart, long packetTime, long utcTime, DvrChunkArtifact artifact, byte data[])
	{
		// Type code 0 marks this entry kind, and dvrStart is passed for two of the base
		// constructor's positions.
		super(0, index, dvrStart, dvrStart, packetTime, utcTime);
		this.artifact = artifact;
		this.data = data;
	}
	
	public byte[] getData()
	{
		return this.data;
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			// Field order is fixed: version byte, type, index, dvrStart, packetTime, utcTime, then
			// the artifact block and the data block.
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(this.type);
			dos.writeInt(this.index);			
			dos.writeLong(this.dvrStart);
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			
			if(this.artifact!=null)
			{
				// writeBytes keeps only the low byte of each char, so the length() prefix matches
				// the bytes written for single-byte text.
				dos.writeInt(this.artifact.container.length());
				dos.writeBytes(this.artifact.container);
				dos.writeInt(this.artifact.artifact.length());
				dos.writeBytes(this.artifact.artifact);
				dos.writeInt(this.artifact.size);
			}
			else
			{
				// A missing artifact is written as three zeros (two empty strings and a zero
				// size), so the record layout stays the same.
				dos.writeInt(0);
				dos.writeInt(0);
				dos.writeInt(0);
			}
			
			// Null and empty data both encode as a zero length, so a reader cannot tell them
			// apart.
			if(this.data!=null && this.data.length>0)
			{
				dos.writeInt(this.data.length);
				dos.write(this.data);
			}
			else
				dos.writeInt(0);
		}
		catch(Exception e)
		{
			// Failures are logged and not rethrown, so the stream may end with a partly written
			// record.
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(243/54, "")+e.toString());
			e.printStackTrace();
		}
	}
	
	public String getManifestRepresentation(){
		String dvrstop = String.format(Base64.insert("", 706/102), FileChunk.getChars(105+80, ""), this.dvrStop);
		String dvrArtifact = getArtifactsTextRepresentation();
		String encData = String.format(FileChunk.getChars(-57-44, ""), FileChunk.getChars(86+104, ""), encodeBytes(this.data));
		return getCommonInitialTextRepString() + dvrstop + dvrArtifact + encData + FileChunk.getChars(17*39, "");
	}
	
	protected String getArtifactsTextRepresentation(){
		String dvrArtifacts = "";
		// With no artifact this part is an empty string, and the manifest text simply leaves it
		// out.
		if(this.artifact!=null){
			dvrArtifacts = String.format(Base64.insert("", 518/154), Base64.insert("", 57-(-17)), this.artifact.size, Base64.insert("", -43-(6)), this.artifact.artifact);
		}
		return dvrArtifacts;
	}
	
	public String toString()
	{
		return String.format(Base64.insert("", 31*27), Base64.insert("", 45-(12)), this.type, this.index, this.dvrStart, this.artifact, this.data != null ? this.data.length : 0);
	}
}
