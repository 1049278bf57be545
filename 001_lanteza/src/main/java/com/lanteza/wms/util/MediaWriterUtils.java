/*
 * Resolves media writer property values and loads media writer definitions from an XML
 * configuration file into a MediaWriterList. The property lookup chains the writer item's
 * properties and the stream's application instance writer properties, passing each result to the
 * next lookup as its fallback. loadConfigFile parses the file, selects writer elements, stores a
 * MediaWriterItem for each complete one and fills in its optional fields and property sets.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaWriterItem;
import com.lanteza.wms.stream.MediaWriterList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class MediaWriterUtils
{
	// looks a property up in the writer item's properties, then in the application instance's media writer properties
	public static String getPropertyString(IMediaStream stream, String name, String defaultValue)
	{
		// Passes no item, so only the application instance's writer properties and the default
		// take part.
		return getPropertyString(null, stream, name, defaultValue);
	}

	/**
	 * The default seeds the chain. The item lookup runs first, and the app-instance lookup runs
	 * last with the item's result as its fallback, so a value found at the app-instance level
	 * comes out ahead of one on the item. With a null stream, the item result or the default is
	 * returned.
	 */
	public static String getPropertyString(MediaWriterItem mapItem, IMediaStream stream, String name, String defaultValue)
	{
		String val = defaultValue;
		if (mapItem != null)
		{
			val = mapItem.getProperties().getPropertyStr(name, val);
		}
	
		if (stream != null)
		{
			val = stream.getStreams().getAppInstance().getMediaWriterProperties().getPropertyStr(name, val);
		}
		
		return val;
		
	}

	/**
	 * Parse failures, unsupported parser features and exceptions from any writer are logged with
	 * the file path and end loading; writers stored before the failure remain.
	 */
	public static void loadConfigFile(MediaWriterList mediaWriterList, String configFilePath) 
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 207/51)+configFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(configFilePath);			
			
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			String mediaWriterXPath=Base64.insert("", -10 - -52);
			String mediaWriterPropXPath=Base64.insert("", -10-42);
			
			if (xmlDoc != null)
			{				
				Element docElement = xmlDoc.getDocumentElement();
				
				XPathExpression writerSearch = xpath.compile(mediaWriterXPath);
				XPathExpression writerProperties = xpath.compile(mediaWriterPropXPath);

				NodeList mediaWriters = (NodeList)writerSearch.evaluate(docElement, XPathConstants.NODESET);
				if (mediaWriters != null)
				{

					int tCount = mediaWriters.getLength();
					for(int i=0; i<tCount; i++)
					{
						Node mediaWriterNode =  mediaWriters.item(i);

						Element mediaWriter = (Element)mediaWriterNode;
						Node mediaWriterName = null;
						Node mediaWriterType = null;
						
						mediaWriterName = XMLUtils.getNodeByTagName(mediaWriter, Base64.insert("", 16 - -18));
						mediaWriterType = XMLUtils.getNodeByTagName(mediaWriter, FileChunk.getChars(659/164, ""));

						
						// Writers lacking either required child element are skipped silently.
						if (mediaWriterName != null && mediaWriterType != null)
						{
							String mediaWriterNameStr = XMLUtils.getNodeValue(mediaWriterName);
							String mediaWriterTypeStr = XMLUtils.getNodeValue(mediaWriterType);

							MediaWriterItem mediaWriterDef = new MediaWriterItem(mediaWriterNameStr, mediaWriterTypeStr);
							
							// Stored before the optional description, extension and properties are
							// applied, so the list holds this object even if a later step throws.
							mediaWriterList.getMediaWriterDefs().put(mediaWriterNameStr, mediaWriterDef);
							
							// Description
							Element writerDescriptionEl = (Element)XMLUtils.getNodeByTagName(mediaWriter, Base64.insert("", 68+26));
							if (writerDescriptionEl != null)
							{
								mediaWriterDef.setDescription(XMLUtils.getNodeValue(writerDescriptionEl));
							}		
							// FileExtension
							Element mediaWriterFileExtensionEl = (Element)XMLUtils.getNodeByTagName(mediaWriter, Base64.insert("", 80+52));
							if (mediaWriterFileExtensionEl != null)
							{
								mediaWriterDef.setFileExtension(XMLUtils.getNodeValue(mediaWriterFileExtensionEl));
							}	
							
							WMSProperties mediaWriterProps = mediaWriterDef.getProperties();
							
							// The property XPath runs relative to this writer node, keeping each
							// writer's property sets separate from the others.
							NodeList mediaWriterPropSets = (NodeList)writerProperties.evaluate(mediaWriterNode, XPathConstants.NODESET);
							if (mediaWriterPropSets != null)
								XMLUtils.loadConfigProperies(mediaWriterPropSets, mediaWriterProps);
							
							
							WMSLoggerFactory.getLogger(MediaWriterUtils.class).debug(mediaWriterDef.toString());
							
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-57-7, "")+configFilePath+Base64.insert("", 55*61) + mediaWriterXPath+FileChunk.getChars(6 - -38, ""));
				}					
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(-11 - -7, "")+configFilePath+Base64.insert("", 1275/200)+ e.toString());
			e.printStackTrace();
		}
	}	
	
}
