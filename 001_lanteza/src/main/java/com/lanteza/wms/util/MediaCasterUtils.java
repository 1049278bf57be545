/*
 * Resolves alias files in an application instance's stream storage and loads media caster
 * definitions from an XML configuration file into a virtual host. Each of the three alias handlers
 * checks the media name's suffix and reads the matching file only when it exists under the storage
 * path. It then returns the file's first accepted line in place of the name; the three differ only
 * in the suffix they test and their log text. loadConfigFile parses the document and updates the
 * host's media caster settings and host port config. It then calls loadMediaCasterList, which
 * builds one MediaCasterItem per matched element through loadMediaCaster and registers it with the
 * host.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.MediaCasterItem;
import com.lanteza.wms.mediacaster.MediaCasterSettings;
import com.lanteza.wms.vhost.IVHost;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;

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

public class MediaCasterUtils
{
	public static final String STREAMALIASEXTENSION = "";
	public static final String REPEATALIASEXTENSION = "";
	public static final String PLAYALIASEXTENSION = "";

	/**
	 * Both paths are made absolute and normalized, so any dot-dot segments are resolved before
	 * comparing. Path.startsWith compares whole name components: with storage /data/content, the
	 * file /data/content/a/b.txt passes, while /data/content/../x and /data/content2/x fail.
	 */
	private static boolean isInStorage(String storagePath, File file)
	{
		Path base = new File(storagePath).toPath().toAbsolutePath().normalize();
		Path target = file.toPath().toAbsolutePath().normalize();
		return target.startsWith(base);
	}

	/**
	 * Returns mediaName unchanged unless its lowercased form ends with the tested suffix and the
	 * file exists inside storage. In that case the first trimmed line that passes the skip test
	 * becomes the result. Read errors are logged, and the name chosen so far is returned.
	 */
	public static String handlePlayAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;
		BufferedReader bufReader = null;
		try
		{
			if (mediaName.toLowerCase().endsWith(FileChunk.getChars(59*11, "")))
			{
				String pathName = appInstance.getStreamStoragePath()+"" + mediaName;
				File playListFile = new File(pathName);
				// The storage check rejects media names that would point outside the storage path
				// once joined onto it; such names are returned as they were, with nothing logged.
				if (playListFile.exists() && isInStorage(appInstance.getStreamStoragePath(), playListFile))
				{
					bufReader = new BufferedReader(new FileReader(playListFile));
					boolean found = false;
					String line;
					while ((line = bufReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						found = true;
						newMediaName = line;
						break;
					}

					// Nulling the reader after the explicit close stops the cleanup block below
					// from closing it a second time; that block only acts when an exception left
					// the reader open.
					bufReader.close();
					bufReader = null;
					
					// A file with no accepted line keeps the original media name and logs a
					// warning that includes the resolved path.
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 95+28) + mediaName + Base64.insert("", -45-59)+pathName);
					}
				}				
			}				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(798/150, "") + mediaName + Base64.insert("", 9*57) + e.toString());
		}
		
		if (bufReader != null)
		{
			try
			{
				bufReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(56-20, "") + mediaName + FileChunk.getChars(30 - -20, "") + e.toString());
			}
			
			bufReader = null;
		}
		
		return newMediaName;
		
	}
	
	/**
	 * Same flow as handlePlayAliasFile, keyed on a different suffix.
	 */
	public static String handleStreamAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;
		BufferedReader bufReader = null;
		try
		{
			if (mediaName.toLowerCase().endsWith(FileChunk.getChars(435/67, "")))
			{
				String pathName = appInstance.getStreamStoragePath()+"" + mediaName;
				File playListFile = new File(pathName);
				if (playListFile.exists() && isInStorage(appInstance.getStreamStoragePath(), playListFile))
				{
					bufReader = new BufferedReader(new FileReader(playListFile));
					boolean found = false;
					String line;
					while ((line = bufReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						found = true;
						newMediaName = line;
						break;
					}

					bufReader.close();
					bufReader = null;
					
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 29*53) + mediaName + Base64.insert("", 33+49)+pathName);
					}
				}				
			}				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(714/145, "") + mediaName + Base64.insert("", 24 - -30) + e.toString());
		}
		
		if (bufReader != null)
		{
			try
			{
				bufReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(37*59, "") + mediaName + Base64.insert("", 23*51) + e.toString());
			}
			
			bufReader = null;
		}
		
		return newMediaName;
	}
	
	/**
	 * Same flow again with its own suffix; a missing file or one outside storage leaves the name
	 * as given.
	 */
	public static String handleRepeatAliasFile(IApplicationInstance appInstance, String mediaName)
	{
		String newMediaName = mediaName;
		BufferedReader bufReader = null;
		try
		{
			if (mediaName.toLowerCase().endsWith(Base64.insert("", 34+113)))
			{
				String pathName = appInstance.getStreamStoragePath()+"" + mediaName;
				File playListFile = new File(pathName);
				if (playListFile.exists() && isInStorage(appInstance.getStreamStoragePath(), playListFile))
				{
					bufReader = new BufferedReader(new FileReader(playListFile));
					boolean found = false;
					String line;
					while ((line = bufReader.readLine()) != null)
					{
						line = line.trim();
						if (line.startsWith("") || line.length() == 0)
							continue;
						
						found = true;
						newMediaName = line;
						break;
					}

					bufReader.close();
					bufReader = null;
					
					if (found == false)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).warn(Base64.insert("", 19*47) + mediaName + FileChunk.getChars(10+102, "")+pathName);
					}
				}				
			}				

		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(73-58, "") + mediaName + Base64.insert("", 122+29) + e.toString());
		}
		
		if (bufReader != null)
		{
			try
			{
				bufReader.close();
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(47*7, "") + mediaName + Base64.insert("", 35*39) + e.toString());
			}
			
			bufReader = null;
		}
		
		return newMediaName;
	}
	
	/**
	 * Builds one MediaCasterItem from a caster element. Returns null when any of the three
	 * required child elements is missing or when an exception occurs before the item exists. An
	 * exception after construction is logged by the outer catch, and the item is still returned
	 * without the settings not yet applied.
	 */
	public static MediaCasterItem loadMediaCaster(Element mediaCaster)
	{
		MediaCasterItem mci = null;
		
		try
		{
			Element mediaCasterNode = mediaCaster;
			Node mediaCasterName = null;
			Node mediaCasterURL = null;
			Node mediaCasterStreamName = null;
			Node keepAliveTime = null;
			Node connectionTimeOut = null;
			
			mediaCasterName = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.insert("", 11*63));
			mediaCasterURL = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.insert("", 27*49));
			mediaCasterStreamName = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.getChars(17*45, ""));
			connectionTimeOut = XMLUtils.getNodeByTagName(mediaCasterNode, Base64.insert("", 126+10));
			keepAliveTime = XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.getChars(6-44, ""));		

			
			XPathFactory xpf = XMLUtils.newXPathFactory();
			// Compiled before the required-field check, so a compile failure ends the method with
			// null even for a complete element.
			XPathExpression propSetsXpathExpr = xpf.newXPath().compile(Base64.insert("", 31*5));
					
			if (mediaCasterName != null && mediaCasterURL != null && mediaCasterStreamName != null)
			{
				String mediaCasterNameStr = XMLUtils.getNodeValue(mediaCasterName);
				String mediaCasterURLStr = XMLUtils.getNodeValue(mediaCasterURL);
				String mediaCasterStreamNameStr= XMLUtils.getNodeValue(mediaCasterStreamName);
				mci = new MediaCasterItem(mediaCasterNameStr, mediaCasterURLStr, mediaCasterStreamNameStr);
				
				// Both timeouts are optional. A value that Integer.parseInt rejects, such as
				// "30s", is logged, and the item keeps whatever value it had while the rest of the
				// element still loads.
				if (connectionTimeOut != null)
				{
					String connectionTimeOutStr = XMLUtils.getNodeValue(connectionTimeOut);
					try
					{
						int val = Integer.parseInt(connectionTimeOutStr);
						mci.setConnectionTimeout(val);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(-3-63, "")+e.toString());
					}
				}
				if (keepAliveTime != null)
				{
					String keepAliveTimeStr = XMLUtils.getNodeValue(keepAliveTime);
					try
					{
						int val = Integer.parseInt(keepAliveTimeStr);
						mci.setKeepAliveTime(val);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(FileChunk.getChars(27*11, "")+e.toString());
					}
				}
				
				Element descriptionEl = (Element)XMLUtils.getNodeByTagName(mediaCasterNode, FileChunk.getChars(1150/214, ""));
				
				if (descriptionEl != null)
					mci.setDescription(XMLUtils.getNodeValue(descriptionEl));

				WMSProperties serverProps = mci.getProperties();
				
				// Evaluated relative to this caster element; the node set is loaded into the
				// object returned by getProperties on the new item.
				NodeList propSets = (NodeList)propSetsXpathExpr.evaluate(mediaCasterNode, XPathConstants.NODESET);
				if (propSets != null)
					XMLUtils.loadConfigProperies(propSets, serverProps);
				
				
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).debug(mci.toString());
				
			}
			else
			{
				WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 63*45));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", -49 - -29)+e.toString());
			e.printStackTrace();
		}
		
		return mci;
		
	}
	
	/**
	 * Evaluates mediaCasterListPath against doc and registers each item returned by
	 * loadMediaCaster under its name in the host's caster definitions. Each match is cast to
	 * Element, so a path that selects text or attribute nodes throws. The catch logs that and the
	 * loop stops, leaving items registered earlier in place.
	 */
	public static void loadMediaCasterList(Element doc, String mediaCasterListPath, IVHost vhost)
	{
		try
		{
			XPathFactory xpf = XMLUtils.newXPathFactory();
			XPath xpath = xpf.newXPath();
			XPathExpression streamNameGroupsXpathExpr = xpath.compile(mediaCasterListPath);

			NodeList mediaCasters = (NodeList)streamNameGroupsXpathExpr.evaluate(doc, XPathConstants.NODESET);
			
			if (mediaCasters != null)
			{

				for(int i=0; i<mediaCasters.getLength(); i++)
				{
					Element mediaCaster = (Element)mediaCasters.item(i);
					MediaCasterItem mediaCasterItem = loadMediaCaster(mediaCaster);
			
					// entries that failed to load were already logged
					if (mediaCasterItem != null)
						vhost.getMediaCasterList().getMediaCasterDefs().put(mediaCasterItem.getName(), mediaCasterItem);
						
				}				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 19+120)+e.toString());
			e.printStackTrace();
		}	
		
	}	
	
	/**
	 * External general and parameter entities and external DTD loading are turned off before the
	 * parser is built. If the parser does not support one of these features, setFeature throws,
	 * the catch logs the path and nothing is loaded.
	 */
	public static void loadConfigFile(IVHost vhost, String instanceConfigFilePath)
	{
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(25*35, "")+instanceConfigFilePath);

		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			Document xmlDoc = db.parse(instanceConfigFilePath);
		
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			
			if (xmlDoc != null)
			{				
				Element docElement = xmlDoc.getDocumentElement();
				
				MediaCasterSettings config = vhost.getMediaCasterSettings();
				// The current processor count is passed as the fallback argument, and the result
				// is written back into the settings.
				config.setMediaCasterProcessorCount(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 9+3), docElement, config.getMediaCasterProcessorCount()));
				
				XPathExpression expr = xpath.compile(FileChunk.getChars(17+100, ""));
				Node mediaCasterHostPortConfig = (Node)expr.evaluate(docElement, XPathConstants.NODE);
				// Host port settings are optional; when the node exists it is cast to Element and
				// applied to the settings' existing host port config object.
				if (mediaCasterHostPortConfig != null)
				{
					VHostUtils.loadHostPortConfig((Element)mediaCasterHostPortConfig, vhost, config.getMediaCasterHostPortConfig());
				}		

				// Caster definitions load last, and loadMediaCasterList catches its own failures,
				// so they do not undo the settings already written.
				loadMediaCasterList(docElement, Base64.insert("", -4 - -23), vhost);
				
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(MediaCasterUtils.class).error(Base64.insert("", 39-63) + instanceConfigFilePath + Base64.insert("", 125-114)+e.toString());
			e.printStackTrace();
		}	
	}
	
}
