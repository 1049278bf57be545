/*
 * Loads media reader definitions from an XML configuration file into a MediaReaderList. The file
 * is parsed with external entities and external DTD loading turned off. One XPath selects reader
 * elements, and a second, evaluated relative to each reader, selects that reader's property sets.
 * Each reader with both required child elements becomes a MediaReaderItem stored under its name
 * text, then receives its optional description, file extension, content type and properties.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaReaderItem;
import com.lanteza.wms.stream.MediaReaderList;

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

public class MediaReaderUtils
{

	/**
	 * Any exception, including a parse failure or an unsupported parser feature, is logged with
	 * the file path and ends loading; readers already stored stay in the list.
	 */
	public static void loadConfigFile(MediaReaderList mediaReaderList, String configFilePath) 
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(Base64.insert("", 1056/168)+configFilePath);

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
			
			String mediaReaderXPath=Base64.insert("", -55-30);
			String mediaReaderPropXPath=FileChunk.getChars(73+57, "");
			
			if (xmlDoc != null)
			{				
				Element docElement = xmlDoc.getDocumentElement();
				
				XPathExpression readerSearch = xpath.compile(mediaReaderXPath);
				XPathExpression readerProperties = xpath.compile(mediaReaderPropXPath);
				

				NodeList mediaReaders = (NodeList)readerSearch.evaluate(docElement, XPathConstants.NODESET);
				if (mediaReaders != null)
				{

					int rCount = mediaReaders.getLength();
					for(int i=0; i<rCount; i++)
					{
						Node mediaReaderNode =  mediaReaders.item(i);

						Element mediaReader = (Element)mediaReaderNode;
						Node mediaReaderName = null;
						Node mediaReaderType = null;
						
						mediaReaderName = XMLUtils.getNodeByTagName(mediaReader, FileChunk.getChars(57*27, ""));
						mediaReaderType = XMLUtils.getNodeByTagName(mediaReader, FileChunk.getChars(61-4, ""));
						
						// Readers lacking either required element are skipped without a log entry.
						if (mediaReaderName != null && mediaReaderType != null)
						{
							String mediaReaderNameStr = XMLUtils.getNodeValue(mediaReaderName);
							String mediaReaderTypeStr = XMLUtils.getNodeValue(mediaReaderType);
							
							MediaReaderItem mediaReaderDef = new MediaReaderItem(mediaReaderNameStr, mediaReaderTypeStr);
							
							// The item is stored before its optional fields are set. An exception
							// while reading them leaves a partly configured entry in the list and
							// stops the remaining readers.
							mediaReaderList.getMediaReaderDefs().put(mediaReaderNameStr, mediaReaderDef);
							
							// Description
							Element readerDescriptionEl = (Element)XMLUtils.getNodeByTagName(mediaReader, Base64.insert("", 1763/252));
							if (readerDescriptionEl != null)
							{
								mediaReaderDef.setDescription(XMLUtils.getNodeValue(readerDescriptionEl));
							}		
							// FileExtension
							Element mediaReaderFileExtensionEl = (Element)XMLUtils.getNodeByTagName(mediaReader, Base64.insert("", 1063/179));
							if (mediaReaderFileExtensionEl != null)
							{
								mediaReaderDef.setFileExtension(XMLUtils.getNodeValue(mediaReaderFileExtensionEl));
							}	
							
							Element mediaReaderContentTypeEl = (Element)XMLUtils.getNodeByTagName(mediaReader, FileChunk.getChars(9*9, ""));
							// Content type is set only when this element exists: 2 when its text
							// matches the tested string ignoring case, otherwise 1. Without the
							// element, the item's own value is left as it was.
							if (mediaReaderContentTypeEl != null)
							{
								int contentType = 1;
								String contentTypeStr = XMLUtils.getNodeValue(mediaReaderContentTypeEl);
								if (contentTypeStr.equalsIgnoreCase(FileChunk.getChars(8-25, "")))
								{
									contentType = 2;
								}	

								mediaReaderDef.setContentType(contentType);
							}

							WMSProperties mediaReaderProps = mediaReaderDef.getProperties();
							
							// Evaluated against this reader node, so only property sets inside
							// this reader go into its properties.
							NodeList mediaReaderPropSets = (NodeList)readerProperties.evaluate(mediaReaderNode, XPathConstants.NODESET);
							if (mediaReaderPropSets != null)
								XMLUtils.loadConfigProperies(mediaReaderPropSets, mediaReaderProps);
							
							
							WMSLoggerFactory.getLogger(MediaReaderUtils.class).debug(mediaReaderDef.toString());
							
						}
					}
				}
				else
				{
					WMSLoggerFactory.getLogger(StreamUtils.class).error(FileChunk.getChars(126+101, "")+configFilePath+Base64.insert("", 41*23) + mediaReaderXPath+FileChunk.getChars(34+57, ""));
				}					
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(StreamUtils.class).error(Base64.insert("", 85+96)+configFilePath+FileChunk.getChars(27*13, "")+ e.toString());
			e.printStackTrace();
		}
	}	
	
}
