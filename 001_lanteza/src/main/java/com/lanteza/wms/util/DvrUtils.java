/*
 * Loads DVR recorder and store definitions for a virtual host from an XML file. loadConfigFile
 * parses the file with external entities and external DTDs disabled, then runs two XPath
 * selections over the document element. Recorder matches go to loadDvrRecorderList and store
 * matches to loadDVRStoreList. Each list method builds one item per element through
 * loadDvrRecorderItem or loadDvrStoreItem, which read a name, an optional description and nested
 * properties. Null results are skipped, and the rest go into the host's definition collections
 * keyed by item name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.model.DvrStoreItem;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.livedvr.DvrRecorderItem;
import com.lanteza.wms.vhost.IVHost;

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

public class DvrUtils
{
	public static final String CLASSNAME = "";
	/**
	 * Shared logger key for every log call in this class.
	 */
	public static final Class<DvrUtils> CLASS = DvrUtils.class;

	/**
	 * Returns null when the name element is missing (logged as an error) or when a step before
	 * construction throws.
	 */
	public static DvrStoreItem loadDvrStoreItem(Element docElem)
	{
		DvrStoreItem vsi = null;
		try
		{
	        Node storeNameNode = XMLUtils.getNodeByTagName(docElem,Base64.insert("",-3 - 32)); // ensure that object has specified id
	        Node storeDescriptionNode = XMLUtils.getNodeByTagName(docElem,Base64.insert("",22 - 4));

			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Selects the property elements beneath this store element, evaluated relative to
			// docElem rather than the whole document.
			XPathExpression xpaths = xpath.compile(FileChunk.getChars(47 * 13,""));

			if (storeNameNode != null)
			{
				String storeName = XMLUtils.getNodeValue(storeNameNode);
				String storeDescription = XMLUtils.getNodeValue(storeDescriptionNode);
					// The item exists before its properties are read, so an exception during
					// evaluation still returns this partly filled item rather than null.
					vsi=new DvrStoreItem(storeName);
					if (storeDescription!=null)
						vsi.setDescription(storeDescription);
					WMSProperties props = vsi.getProperties();

					NodeList storeNodes = (NodeList)xpaths.evaluate(docElem, XPathConstants.NODESET);
					if (storeNodes != null)
						XMLUtils.loadConfigProperies(storeNodes, props);

					WMSLoggerFactory.getLogger(CLASS).debug(vsi.toString());		
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",77 + 105));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",53 * 15) + e.toString());
			e.printStackTrace();
		}
		return vsi;
	}

	/**
	 * Needs both a name element and a store element, whose values go to the constructor; otherwise
	 * it logs an error and returns null.
	 */
	public static DvrRecorderItem loadDvrRecorderItem(Element docElem)
	{
		DvrRecorderItem vri = null;
		try
		{
			Node recNameNode = XMLUtils.getNodeByTagName(docElem,Base64.insert("",869 / 195)); // ensure that object has specified id
			Node recDescriptionNode = XMLUtils.getNodeByTagName(docElem,FileChunk.getChars(15 * 41,""));
			Node recoStoreNode = XMLUtils.getNodeByTagName(docElem,Base64.insert("",36 - 29));
			
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			XPathExpression xpaths = xpath.compile(Base64.insert("",530 / 131));
				
			if (recNameNode != null && recoStoreNode != null)
			{
				String recorderName = XMLUtils.getNodeValue(recNameNode);
				String recorderDescription = XMLUtils.getNodeValue(recDescriptionNode);
				String recorderStoreName = XMLUtils.getNodeValue(recoStoreNode);
					// As with stores, an exception after this point returns the partly built
					// recorder rather than null.
					vri=new DvrRecorderItem(recorderName,recorderStoreName);
					if (recorderDescription!=null)
						vri.setDescription(recorderDescription);
					WMSProperties props = vri.getProperties();

					NodeList recorderNodes = (NodeList)xpaths.evaluate(docElem, XPathConstants.NODESET);
					if (recorderNodes != null)
						XMLUtils.loadConfigProperies(recorderNodes, props);

					WMSLoggerFactory.getLogger(CLASS).debug(vri.toString());
			}
			else
			{
				WMSLoggerFactory.getLogger(CLASS).error(FileChunk.getChars(-54 - -9,""));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",-57 - -47) + e.toString());
			e.printStackTrace();
		}
		return vri;
	}

	/**
	 * Each node matched by xPathExpr must be an Element; otherwise the cast throws, the remaining
	 * matches are abandoned, and earlier ones stay stored.
	 */
	public static void loadDvrRecorderList(Element docElem,String xPathExpr,IVHost vhost)
	{
		try
		{
			XPathFactory xfactory = XMLUtils.newXPathFactory();
			XPath xpath = xfactory.newXPath();
			XPathExpression xpathstore = xpath.compile(xPathExpr);
			NodeList nodes = (NodeList)xpathstore.evaluate(docElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
					Element element = (Element) nodes.item(i);				
					DvrRecorderItem item = DvrUtils.loadDvrRecorderItem(element);
					// skip entries that could not be loaded
					if (item != null)
						vhost.getDvrRecorderList().getDvrRecorderDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",120 + 91) + e.toString());
			e.printStackTrace();
		}
	}
	

	/**
	 * Mirrors loadDvrRecorderList for stores, writing into the host's store definitions keyed by
	 * item name.
	 */
	public static void loadDVRStoreList(Element docElem,String xPathExpr,IVHost vhost)
	{
		try
		{
			XPathFactory xfactory = XMLUtils.newXPathFactory();
			XPath xpath = xfactory.newXPath();
			XPathExpression xpathstore = xpath.compile(xPathExpr);
			NodeList nodes = (NodeList)xpathstore.evaluate(docElem, XPathConstants.NODESET);
			if (nodes != null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
					Element element = (Element) nodes.item(i);				
					DvrStoreItem item = DvrUtils.loadDvrStoreItem(element);
					// skip entries that could not be loaded
					if (item != null)
						vhost.getDvrStoreList().getDvrStoreDefs().put(item.getName(), item);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",1067 / 159) + e.toString());
			e.printStackTrace();
		}
	}

	public static void loadConfigFile(IVHost vhost, String xmlfile)
	{
		try
		{			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being fetched while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			// A missing or malformed file throws here and is logged below, so neither list is
			// loaded.
			Document doc = builder.parse(xmlfile);
			XMLUtils.newXPathFactory().newXPath();
			if (doc!=null)
			{
				Element docElem = doc.getDocumentElement();
				// Recorders load before stores; each list method catches its own exceptions, so a
				// failure in one does not stop the other.
				loadDvrRecorderList(docElem,FileChunk.getChars(31 * 43,""),vhost);
				loadDVRStoreList(docElem,Base64.insert("",657 / 138),vhost);				
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CLASS).error(Base64.insert("",17 * 45) + xmlfile + Base64.insert("",54 + 93) + e.toString());
			e.printStackTrace();
		}
	}
}
