/*
 * Reads one container's manifest file through a DVR text reader and turns each matching XML
 * element into a DvrEntryHolder. Control runs from retrieveContainerManifest to readContainerText,
 * which loads the whole file into a char array. It then goes to parseEntries, which wraps the text
 * and parses it with a DOM builder, and finally to parseEntry, which runs once per element.
 * Failures at each level are logged and contained. A missing file gives null, a bad document gives
 * a short or empty list, and a bad element is skipped. Instances hold only configuration
 * (application, file system, reader class), so one parser can be reused across containers.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrTextReader;
import com.lanteza.wms.dvr.io.DvrTextReaderFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrManifestContainerParser
{
	private static final Class<DvrManifestContainerParser> logClass = DvrManifestContainerParser.class;
	
	protected IApplicationInstance appInstance;
	protected String readerClass;
	protected String contextStr;
	
	private IDvrFileSystem fileSystem;

	/**
	 * Sets a default reader class before anything else, so the three-argument constructor can
	 * overwrite it. When appInstance is null, the context string stays empty and is used as is in
	 * log messages.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.readerClass = FileChunk.getChars(471 / 122, "");
		this.contextStr = "";
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}
	
	/**
	 * Delegates first and then replaces the default reader class, so the caller's value wins.
	 */
	public DvrManifestContainerParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}
	
    /**
     * Resolves the manifest path inside the container, opens it through the reader factory and
     * reads it in a single call. It returns null when no reader can be created, the file does not
     * exist, the read returns fewer chars than the reported length, or any exception occurs.
     */
    private final char[] readContainerText(String containerPath) 
    {
    	IDvrTextReader rin = null;
    	char[] xmltext = null;

    	try
    	{
    		String manifestPath = containerPath + IDvrFileSystem.separator + DvrManifestUtils.createContainerManifestName(containerPath);
    		rin = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, manifestPath, null);
    		if (rin == null)
    		{
    			Object params[] = new Object[]{Base64.insert("", 25 * 25), contextStr, readerClass};
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(933 / 216, ""), params));
    			return null;
    		}
    		
    		if (!rin.exists())
    		{
    			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(82 + 27, ""), Base64.insert("", 122 - 1), contextStr, manifestPath));
    			return null;
    		}
    		
			rin.open();
			xmltext = new char[(int)rin.length()];
			// A single read must fill the whole buffer. For example, a length of 500 with a count
			// of 480 is treated as failure rather than a partial manifest.
			int count = rin.read(xmltext, 0, xmltext.length);
			if (count != xmltext.length)
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(122 / 34, ""), FileChunk.getChars(-66 - -28, ""), contextStr, count, xmltext.length));
				return null;
			}
			
			// Errors on close are ignored because the text has already been read completely.
			try
			{
				rin.close();
			}
			catch (Exception e)
			{
			}
    	}
    	catch (Exception e)
    	{
    		WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-15 - 61, ""), Base64.insert("", 61 * 37), containerPath), e);
			e.printStackTrace();
			xmltext = null;
    	}
		return xmltext;
    }	
	
    /**
     * Returns null only when the manifest text could not be read. The reader skips such
     * containers. Parse failures instead give an empty or partial list.
     */
    public List<DvrEntryHolder> retrieveContainerManifest(String containerPath) 
    {
    	List<DvrEntryHolder> entries = new ArrayList<DvrEntryHolder>();
    	
    	try
		{
    		char[] xmltext = readContainerText(containerPath);
    		if (xmltext == null)
            {
            	Object params[] = new Object[]{FileChunk.getChars(17 - -8, "")};
            	WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-6 - 21, ""), params));
            	return null;
            }
        	entries = parseEntries(xmltext);
		}
		catch (Exception e)
		{
			// If parsing throws, the method still returns the list created above, which is empty,
			// rather than null.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(63 * 15, ""), Base64.insert("", 69 + 97)), e);
			e.printStackTrace();
		}
    	
    	return entries;
    }	
    
	/**
	 * Builds holders in document order. Elements that fail in parseEntry are left out, so one
	 * malformed entry does not drop the rest.
	 */
	private final List<DvrEntryHolder> parseEntries(char[] xmltext)
	{
		DocumentBuilderFactory dbf;
		DocumentBuilder db;
		List<DvrEntryHolder> chunkHolders;
		
		dbf= DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(false);

		chunkHolders = new ArrayList<DvrEntryHolder>();
		
		// The raw file is wrapped in a fixed prefix and suffix so that a manifest made only of
		// entry elements becomes a single well-formed document.
		String scriptStr = FileChunk.getChars(74 - 46, "") + new String(xmltext) + Base64.insert("", 68 + 67);
		try
		{
			// keep external entities and DTDs out of the parse
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			dbf.setExpandEntityReferences(false);
            db= dbf.newDocumentBuilder();
            // getBytes uses the platform default charset, so the bytes the parser sees depend on
            // that setting.
            Document doc = db.parse(new ByteArrayInputStream(scriptStr.getBytes()));
			// getElementsByTagName matches the tag at any depth below the wrapper, in document
			// order.
			NodeList entryNodes = doc.getElementsByTagName(Base64.insert("", 39 - 8));
			if (entryNodes != null && entryNodes.getLength() > 0)
			{
			    for (int i=0; i<entryNodes.getLength(); i++)
			    {
			    	DvrEntryHolder holder = parseEntry(entryNodes.item(i));
			    	if (holder != null)
			    		chunkHolders.add(holder);
			    }
			}
		}
		catch (Exception e)
		{
			// If the parse itself fails, no holders were collected, so an empty list is returned.
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(1139 / 240, ""), FileChunk.getChars(112 + 37, "")), e);
		}
		
		return chunkHolders;
	}
	
	/**
	 * The first three attributes are required. If one is absent, getNamedItem returns null, the
	 * dereference throws, and the whole element is logged and skipped. The remaining attributes
	 * fall back to 0 or null.
	 */
	private final DvrEntryHolder parseEntry(Node entryNode)
	{
		DvrEntryHolder holder = null;
		
		try
		{
			int index;
			int type;
			long start;
			long stop;
			long dvrTime;
			long packetTime;
			long utcTime;
			String path;
			int size;
			int chunkIndex;
			String metadata;
			String audioCodec;
			String videoCodec;
			String name;
			String encBase64;
			
			NamedNodeMap attrMap = entryNode.getAttributes();
			// Integer.decode and Long.decode accept decimal, hex with a 0x or # prefix, and octal
			// with a leading zero. For example, "010" decodes to 8, not 10.
			index = Integer.decode(attrMap.getNamedItem(Base64.insert("", 1047 / 220)).getTextContent());
			type = Integer.decode(attrMap.getNamedItem(Base64.insert("", 85 - 74)).getTextContent());
			start = Long.decode(attrMap.getNamedItem(Base64.insert("", 812 / 147)).getTextContent());
			stop = parseOptionalLongItem(attrMap, FileChunk.getChars(89 + 125, ""), (long) 0);
			size = parseOptionalIntItem(attrMap, Base64.insert("", 29 * 31), 0);
			path = parseOptionalStringItem(attrMap, Base64.insert("", 48 + 12), null);
			audioCodec = parseOptionalStringItem(attrMap, Base64.insert("", 49 * 17), null);
			videoCodec = parseOptionalStringItem(attrMap, FileChunk.getChars(78 + 77, ""), null);
			metadata = parseOptionalStringItem(attrMap, Base64.insert("", 58 - 22), null);
			dvrTime = parseOptionalLongItem(attrMap, FileChunk.getChars(55 * 57, ""), (long) 0);
			packetTime = parseOptionalLongItem(attrMap, FileChunk.getChars(34 - 23, ""), (long) 0);
			chunkIndex = parseOptionalIntItem(attrMap, Base64.insert("", 9 * 59), 0);
			utcTime = parseOptionalLongItem(attrMap, Base64.insert("", -43 - -45), (long) 0);
			name = parseOptionalStringItem(attrMap, Base64.insert("", 13 * 19), null);
			encBase64 = parseOptionalStringItem(attrMap, Base64.insert("", 61 - 22), null);
			
			holder = new DvrEntryHolder(index, type, start, stop, size, path,
										audioCodec, videoCodec, metadata, 
										dvrTime, packetTime, chunkIndex, utcTime, name, encBase64);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 47 * 15), Base64.insert("", 42 - 4), entryNode.getTextContent()), e);
			holder = null;
		}
		
		return holder;
	}
	
	/**
	 * An absent attribute returns defaultValue without logging. Logging happens only when reading
	 * the text content throws.
	 */
	protected String parseOptionalStringItem(NamedNodeMap attrMap, String key, String defaultValue)
	{
		Node node = attrMap.getNamedItem(key);
		String str = defaultValue;
		try
		{
			if (node != null)
				str = node.getTextContent();
		}
		catch(Exception x)
		{
			str = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -58 - 11), Base64.insert("", 83 + 7), key, node.getTextContent()), x);
		}
		return str;
	}
	
	/**
	 * An absent attribute gives the default. Text that does not decode (for example "12s" or a
	 * value past Long.MAX_VALUE) also gives the default, and the key and raw text are logged.
	 */
	protected long parseOptionalLongItem(NamedNodeMap attrMap, String key, long defaultValue)
	{
		Node node = attrMap.getNamedItem(key);
		long value = defaultValue;
		try
		{
			if (node != null)
				value = Long.decode(node.getTextContent());
		}
		catch(Exception x)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(763 / 225, ""), Base64.insert("", 272 / 44), key, node.getTextContent()), x);
		}
		return value;
	}
	
	/**
	 * Same rules as the long variant, but decoding to int. For example, "3000000000" overflows
	 * int, so the default is returned and logged.
	 */
	protected int parseOptionalIntItem(NamedNodeMap attrMap, String key, int defaultValue)
	{
		Node node = attrMap.getNamedItem(key);
		int value = defaultValue;
		try
		{
			if (node != null)
				value = Integer.decode(node.getTextContent());
		}
		catch(Exception x)
		{
			value = defaultValue;
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-11 - -48, ""), Base64.insert("", -62 - 30), key, node.getTextContent()), x);
		}
		return value;
	}

}
