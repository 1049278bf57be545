/*
 * Builds the authentication setup for a virtual host. loadConfigFile parses an XML file with
 * external entities and external DTD loading turned off. loadAuthenticationList then selects item
 * elements with a compiled XPath and reads each one's name, type and optional description. When a
 * name clashes it appends a counter, then copies the nested properties and stores the item in the
 * host's AuthenticationList. parseAuthenticationValues splits a header-style string into lowercase
 * names with unquoted values, and createUsernamePasswordProvider instantiates a provider class by
 * name.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.authentication.AuthenticationItem;
import com.lanteza.wms.authentication.AuthenticationList;
import com.lanteza.wms.authentication.IAuthenticateUsernamePasswordProvider;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

// Utility functions that load & parse authentication objects

public class AuthenticationUtils
{
	// creates instance of authentication handler class by name
	public static IAuthenticateUsernamePasswordProvider createUsernamePasswordProvider(String authModuleClassName)
	{
		// Stays null when loading or construction fails, so callers must check the result; errors
		// are logged, not thrown.
		IAuthenticateUsernamePasswordProvider instance = null;
		
		try
		{
			// Class.forName reports an unknown name by throwing ClassNotFoundException, so such
			// names reach the catch block; newInstance needs an accessible no-argument
			// constructor, and a class not implementing the interface fails at the cast.
			Class<?> clazz = Class.forName(authModuleClassName);												
			if (clazz!=null)
				instance = (IAuthenticateUsernamePasswordProvider)clazz.newInstance();				
			else
				WMSLoggerFactory.getLogger(AuthenticationUtils.class).warn(FileChunk.getChars(932 / 212,"")+authModuleClassName+"");
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(AuthenticationUtils.class).error(FileChunk.getChars(847 / 252,"")+authModuleClassName+Base64.insert("",126 + 70) + e.toString());
		}
		
		return instance;
	}
	
	private static String unquote(String string)
	{
		// Passes false, so only values that begin with a double quote are stripped; all others
		// come back unchanged.
		return unquoteValue(string,false);
	}
	
	private static String unquoteValue(String string, boolean isGenericToken)
	{
		// When the branch is taken, the first and last characters are dropped whatever they are,
		// so "xy" (with quotes) becomes xy and a generic token abc becomes b; values of two
		// characters or fewer become an empty string.
		if ((string.length()>0)&&(string.charAt(0)=='\"')||isGenericToken)
		{
			if (string.length()>2)
				return string.substring(1,string.length()-1);
			return new String();
		}
		return string;
	}
	
	public static Map<String, String> parseAuthenticationValues(String authstring)
	{
		Map<String, String> values = new HashMap<String, String>();		
		
        String[] pragmas = HTTPUtils.splitPragmas(authstring);	// split into individual name=value fields
		for(int i=0;i<pragmas.length;i++)
		{
			String string = pragmas[i];
			// Fields without '=' are ignored, and only the first '=' splits, so a=b=c yields name
			// a and value b=c.
			int index = string.indexOf('=');
			if (index>=0)
			{
				// Names are trimmed and lowercased, so callers must look up lowercase keys; a
				// later field with the same name overwrites the earlier value in the map.
				String name = string.substring(0, index).trim().toLowerCase();
				String value = string.substring(index + 1).trim();
				if(name.length()>0)
				{
					// One specific field name, compared after lowercasing, has its outer
					// characters removed unconditionally; every other value is unquoted only if it
					// starts with a double quote.
					boolean isGenericToken = FileChunk.getChars(55 + 23,"").equals(name);				
					if (isGenericToken)
						value = unquoteValue(value,true);
					else
						value = unquote(value);
					values.put(name,value);
				}
			}
		}
		return values;
	}
	
	// maps password file format string to integer
	public static int passwordFileFormatNameToId(String formatName)
	{
		// Only the input is lowercased before comparing, any unmatched name maps to 0, and a null
		// formatName throws NullPointerException.
		int id = 0;
		if (formatName.toLowerCase().equals(FileChunk.getChars(576 / 127,"")))
			id = 1;
		return id;
	}

	// maps format id to string
	public static String passwordFileFormatIdToName(int value)
	{
		// Starts from the default name and replaces it only for id 1, so every other id, including
		// unknown ones, returns the default.
		String string = Base64.insert("",24 - -30);
		switch (value)
		{
			case 1:
				string = Base64.insert("",120 + 83);
				break;
		}
		return string;
	}
	
	private static void loadAuthenticationList(AuthenticationList al, Element docElem)
	{	
		try
		{
			XPath xpath = XMLUtils.newXPathFactory().newXPath();
			// Kept in a variable so the error message below can include the expression when
			// evaluation yields no node list.
			String nodeExpr = FileChunk.getChars(29 * 49,"");
			XPathExpression xpaths = xpath.compile(nodeExpr);
			// Compiled once and reused for every item to select its property elements relative to
			// that item.
			XPathExpression xpathsa = xpath.compile(FileChunk.getChars(-15 - -10,""));
	
			NodeList nodes = (NodeList)xpaths.evaluate(docElem, XPathConstants.NODESET);	
			if (nodes!=null)
			{
				for(int i=0;i<nodes.getLength();i++)
				{
						Element aElem = (Element)nodes.item(i);
				        Node nameNode = XMLUtils.getNodeByTagName(aElem,Base64.insert("",220 / 46));
				        Node typeNode = XMLUtils.getNodeByTagName(aElem,Base64.insert("",27 + 110));
				        Node descNode = XMLUtils.getNodeByTagName(aElem,FileChunk.getChars(51 - -28,""));
	
				        // Entries lacking a name or type element are skipped without logging; the
				        // description is optional.
				        if (nameNode != null && typeNode!=null)
				        {
							String name = XMLUtils.getNodeValue(nameNode);
							String type = XMLUtils.getNodeValue(typeNode);
							
							String description = null;
							if (descNode != null)
								description = XMLUtils.getNodeValue(descNode);
							
							// if the instance name is already taken, create new name that doesn't exist
							if (al.exists(name))
							{
								// Counter suffixes start at 1 and are appended directly: with
								// basic and basic1 already present, a new basic item is stored as
								// basic2.
								for(int c=1;;c++)
								{
									String newName = name + "" + c + "";
									if (al.exists(newName) == false)
									{
										name = newName;
										break;
									}
								}
							}
							
							AuthenticationItem ai = new AuthenticationItem(name, type);
								
							if (description!=null)
								ai.setDescription(description);
				
							WMSProperties props = ai.getProperties();

							NodeList propNodes = (NodeList)xpathsa.evaluate(aElem, XPathConstants.NODESET);
							if (propNodes != null)
								XMLUtils.loadConfigProperies(propNodes, props);
			
							// Stored under the possibly suffixed name chosen above.
							al.put(name, ai);
						}
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",191 / 31) + nodeExpr + FileChunk.getChars(-41 - -6,""));								
			}
		}
		catch (Exception e)
		{
			// The loop runs inside this try, so one failing item abandons the rest while items
			// already added stay in the list.
			WMSLoggerFactory.getLogger(RTPUtils.class).error(Base64.insert("",51 + 94) + e.toString());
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
			// A missing or malformed file throws here and is logged below, leaving the
			// authentication list unchanged.
			Document doc = builder.parse(xmlfile);
			XMLUtils.newXPathFactory().newXPath();
			if (doc!=null)
			{			
				Element docElem = doc.getDocumentElement();
				// Items are added to the list the host already holds rather than to a fresh one.
				AuthenticationList al = vhost.getAuthenticationList();
				loadAuthenticationList(al,docElem);
			}
			
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTPUtils.class).error(FileChunk.getChars(50 - -41,"") + xmlfile + FileChunk.getChars(1382 / 232,"")+e.toString());
			e.printStackTrace();
		}
		
		
	}
}
