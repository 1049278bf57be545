/*
 * Maps stream names to Verimatrix resource settings read from a text map file. loadMapFile splits
 * each line into a stream name and a property list, keeps entries with a positive resource id, and
 * swaps the finished result into the shared map under the lock. streamToResource reloads the file
 * whenever its modification time or size differs from the recorded values, then builds a
 * VerimatrixResourceToStream from the stored entry. mapPath and the delimiter must be set before
 * init, which does the first load.
 */
package com.lanteza.wms.drm.module.verimatrix;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.plugin.multicastpublish.MulticastPublishAddressMapper;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.Map;

public class VerimatrixStreamToResourceMapper implements IVerimatrixStreamToResourceMapper {
	
	protected String mapPath = null;
	protected IApplicationInstance appInstance = null;
	protected Object lock = new Object();
	protected Map<String, ResourceHolder> map = new HashMap<String, ResourceHolder>();
	/**
	 * Modification time and size of the last loaded file; -1 until a load succeeds.
	 */
	protected long mapFileLastModDate = -1;
	protected long mapFileLastSize = -1;
	protected String delimiter = "";
	
	/**
	 * Parsed values for one map line; -1 marks a property that was absent or did not parse.
	 */
	class ResourceHolder
	{
		String streamName = null;
		long resourceId = -1;
		long positionCount = -1;
		int streamIndex = -1;
	}
	
	/**
	 * Splits the property text into entries, divides each at the first separator into a name and a
	 * value, and matches the name case-insensitively against three keys. Entries that are empty or
	 * have no separator are skipped, and a repeated name overwrites the earlier value.
	 */
	public ResourceHolder parseResource(String resources)
	{
		ResourceHolder holder = new ResourceHolder();
		
		resources = resources.trim();
		
		if (resources.startsWith(""))
			resources = resources.substring(1);
		if (resources.endsWith(""))
			resources = resources.substring(0,resources.length()-1);
		
		String[] colonList = resources.split("");
		for(int i=0; i<colonList.length; i++)
		{
			String prop = colonList[i].trim();
			if (prop.length() == 0)
				continue;
			
			int sepOff = prop.indexOf("");
			if (sepOff < 0)
				continue;
			
			String propName = prop.substring(0,sepOff).trim();
			String propValue = prop.substring(sepOff+1).trim();
			if (propName.equalsIgnoreCase(Base64.insert("",646/161)))
			{
				long value = -1;
				// A non-numeric value leaves -1, so loadMapFile later rejects the line for lacking
				// a positive resource id.
				try { value = Long.parseLong(propValue); } catch (Exception e) {}
				holder.resourceId = value;
			}
			else if (propName.equalsIgnoreCase(Base64.insert("",99/32)))
			{
				long value = -1;
				try { value = Long.parseLong(propValue); } catch (Exception e) {}
				holder.positionCount = value;
			}
			else if (propName.equalsIgnoreCase(FileChunk.getChars(35*25,"")))
			{
				long value = -1;
				try { value = Long.parseLong(propValue); } catch (Exception e) {}
				holder.streamIndex = (int)value;
			}
		}
		
		return holder;
	}
	
	/**
	 * Parses into tempMap first, so a read error partway through leaves the current map and
	 * recorded file stats unchanged; only a fully read file sets loaded.
	 */
	public void loadMapFile()
	{
		// each line: stream name, delimiter, then the resource properties
		
		Map<String, ResourceHolder> tempMap = new HashMap<String, ResourceHolder>();
		
		long tempMapFileLastModDate = -1;
		long tempMapFileLastSize = -1;
		boolean loaded = false;
		
		BufferedReader br = null;
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists())
			{
				br = new BufferedReader(new FileReader(mapFile));
        
				while(true)
				{
					String line = br.readLine();
					if (line == null)
						break;
					
					line = line.trim();
					if (line.startsWith("")	|| line.length() == 0)
						continue;
				
					String streamName = null;
					String resources = null;
					
					// Lines without the delimiter are ignored. The stream name is the text before
					// the first delimiter, and the properties start one character after its
					// position.
					int delimOff = line.indexOf(delimiter);
					if (delimOff >= 0)
					{
						streamName = line.substring(0,delimOff).trim();
						resources = line.substring(delimOff+1).trim();
						if (streamName != null && resources != null)
						{
							ResourceHolder holder = parseResource(resources);
							holder.streamName = streamName;
							// Lines whose resource id is missing, unparsable or not positive are
							// logged and left out; a later line with the same stream name replaces
							// an earlier one.
							if (holder.resourceId > 0)
								tempMap.put(streamName, holder);
							else
								WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.getChars(106+66,"")+streamName);
						}
					}
				}		
				
				br.close();
				br = null;
				
				tempMapFileLastModDate = mapFile.lastModified();
				tempMapFileLastSize = mapFile.length();
		
				loaded = true;
			}
			else
				WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).warn(FileChunk.getChars(-49 - -9,"")+mapPath+Base64.insert("",56-55));
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(Base64.insert("",21*47)+e.toString());
			e.printStackTrace();
		}
		
		// Closes the reader if an exception left it open.
		try
		{
			if (br != null)
				br.close();
			br = null;
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).error(FileChunk.getChars(7*13,"")+e.toString());
		}		
		
		if (loaded)
		{
			int count = 0;
			synchronized(lock)
			{
				map.clear();
				map.putAll(tempMap);
				// File.lastModified returns 0 when the time cannot be read, and in that case the
				// previous stats are kept.
				if (tempMapFileLastModDate > 0)
				{
					mapFileLastModDate = tempMapFileLastModDate;
					mapFileLastSize = tempMapFileLastSize;
				}
				count = map.size();
			}
			
			WMSLoggerFactory.getLogger(VerimatrixStreamToResourceMapper.class).info(FileChunk.getChars(595/116,"")+count);
		}
	}
	
	/**
	 * Reports a change when the file exists and its modification time or size differs from the
	 * last load. A missing file reads as -1 for both and never counts as changed, so the current
	 * map stays in use. Example: recorded size 120, file now 135 bytes with the same time gives
	 * true. A zero-length file is detected only by its time.
	 */
	public boolean mapFileChanged()
	{
		long tempMapFileLastModDate = -1;
		long tempMapFileLastSize = -1;
		try
		{
			File mapFile = new File(mapPath);
			if (mapFile.exists())
			{
				tempMapFileLastModDate = mapFile.lastModified();
				tempMapFileLastSize = mapFile.length();
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(MulticastPublishAddressMapper.class).error(Base64.insert("",37*27)+e.toString());			
		}
		
		return (tempMapFileLastModDate > 0 && tempMapFileLastModDate != mapFileLastModDate) || (tempMapFileLastSize > 0 && tempMapFileLastSize != mapFileLastSize);
	}

	
	/**
	 * Stores the application instance and loads the map straight away.
	 */
	public void init(IApplicationInstance appInstance)
	{
		this.appInstance = appInstance;
		loadMapFile();
	}
	
	public void setDelimiter(String delimiter)
	{
		this.delimiter = delimiter;
	}
	
	public String getMapPath()
	{
		return mapPath;
	}

	public void setMapPath(String mapPath)
	{
		this.mapPath = mapPath;
	}

	/**
	 * Both overloads ignore the session or packetizer and look up by stream name alone.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName, HTTPStreamerSessionCupertino cupertinoSession)
	{
		return streamToResource(streamName);
	}

	public VerimatrixResourceToStream streamToResource(String streamName, ILiveStreamPacketizer livePacketizer)
	{
		return streamToResource(streamName);
	}

	/**
	 * The file check runs on every call, so edits to the map file apply to the next lookup.
	 * Returns null for a stream name that has no entry.
	 */
	public VerimatrixResourceToStream streamToResource(String streamName)
	{
		if (mapFileChanged())
			loadMapFile();
		
		ResourceHolder holder = null;
		synchronized(lock)
		{
			holder = map.get(streamName);
		}
		
		VerimatrixResourceToStream resourceToStream = null;
		if (holder != null)
		{
			resourceToStream = new VerimatrixResourceToStream();
			resourceToStream.streamName = holder.streamName;
			((VerimatrixResource)resourceToStream).resourceId = holder.resourceId;
			// Negative holder values mean the property was absent or unparsable, so the object's
			// own values are left as they are.
			if (holder.positionCount >= 0)
				resourceToStream.positionCount = holder.positionCount;
			if (holder.streamIndex >= 0)
				resourceToStream.streamIndex = holder.streamIndex;
		}
		
		return resourceToStream;
	}
}
