/*
 * Models a DVR manifest entry of type 998 that ties a chunk index to an optional TimeMapRecord.
 * serialize writes a binary record with the mapping embedded as a length-prefixed block.
 * getManifestRepresentation builds a text line from the chunk index, the mapped DVR time and, when
 * present, the mapping name.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.DataOutputStream;

public class DvrManifestTimeMapEntry extends DvrManifestEntry 
{
	private static final Class<DvrManifestTimeMapEntry> loggerClass = DvrManifestTimeMapEntry.class;
	
	private TimeMapRecord timeMapping = null;
	private int chunkIndex = 0;

	public DvrManifestTimeMapEntry(int index, int chunkIndex, long dvrstart, long packetTime, long utcTime, TimeMapRecord timeMapping)
	{
		super(998, index, dvrstart, dvrstart, packetTime, utcTime);
		this.chunkIndex = chunkIndex;
		this.timeMapping = timeMapping;
	}
	
	public TimeMapRecord getTimeMapping()
	{
		return this.timeMapping;
	}
	
	public int getChunkIndex()
	{
		return this.chunkIndex;
	}
	
	public String getManifestRepresentation(){
		// Without a mapping, dvrStart is printed in place of the mapping's dvrTime.
		String chunkMap = String.format(Base64.insert("", 25-(-11)), FileChunk.getChars(13*55, ""), this.chunkIndex, FileChunk.getChars(196/32, ""), this.timeMapping == null ? this.dvrStart : this.timeMapping.dvrTime);
		String mappingName = "";
		// The name part is added only when the name is non-null and non-empty.
		if(this.timeMapping != null && !StringUtils.isEmpty(this.timeMapping.name)){
			mappingName = String.format(FileChunk.getChars(-5-(-43), ""), FileChunk.getChars(105-39, ""), this.timeMapping.name);
		}
		return getCommonInitialTextRepString() + chunkMap + mappingName + Base64.insert("", 84+(2));
	}
	
	public void serialize(DataOutputStream dos)
	{
		try
		{
			dos.writeByte(SERIALIZE_CURRENT_VERSION);
			dos.writeInt(this.type);
			dos.writeInt(this.index);
			dos.writeLong(this.dvrStart);
			// chunkIndex is written between dvrStart and packetTime, so after dvrStart this
			// record's layout differs from the metadata entry's.
			dos.writeInt(this.chunkIndex);
			dos.writeLong(this.packetTime);
			dos.writeLong(this.utcTime);
			if(this.timeMapping==null)
			{
				dos.writeInt(0);
			}
			else
			{
				// The mapping is serialized into an array sized by getSerializeSize and written
				// with that size as its prefix, while a null mapping is written as a zero length.
				int mappingSer = this.timeMapping.getSerializeSize();
				byte data[] = new byte[mappingSer];
				this.timeMapping.serialize(data, 0);
				dos.writeInt(mappingSer);
				dos.write(data);
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(39*47, "")+e.toString());
			e.printStackTrace();
		}
	}

	public String toString()
	{
		return String.format(Base64.insert("", 20-(22)), Base64.insert("", -26-(-13)), this.type, this.index, this.dvrStart, this.chunkIndex, this.timeMapping);
	}
}
