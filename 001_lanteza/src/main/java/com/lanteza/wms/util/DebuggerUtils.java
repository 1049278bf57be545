/*
 * Reads an XML configuration file and copies the property elements selected by a fixed XPath into
 * the debug server's WMSProperties. External entities and external DTDs are disabled on the
 * parser. Any failure is logged with the file name and a stack trace rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.debugger.DebugServer;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class DebuggerUtils
{
	public static void loadConfigFile(DebugServer debuggerServer, File file)
	{
		try
		{			
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// keep external entities and DTDs from being fetched while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			String pathExpr = Base64.insert("",35 - 25);
			if (doc!=null)
			{				
				Element docElem = doc.getDocumentElement();

				// Evaluated against the document element, so matches are found relative to the
				// root element.
				XPathExpression ptxpath = xpath.compile(pathExpr);
				
				// The server's own properties object is filled in place; nothing here clears
				// values it already holds.
				WMSProperties props = debuggerServer.getProperties();

				NodeList nodes = (NodeList)ptxpath.evaluate(docElem, XPathConstants.NODESET);
				if (nodes != null)
					XMLUtils.loadConfigProperies(nodes, props);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("",67 + 12) + file + FileChunk.getChars(24 - 17,"") + e.toString());
			e.printStackTrace();
		}
		
		
		
	}

	
}
