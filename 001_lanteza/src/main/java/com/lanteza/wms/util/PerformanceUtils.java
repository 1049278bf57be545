/*
 * Loads performance test definitions from an XML configuration file into a test list. Each matched
 * test element yields a PerformanceTest built from its name and class child elements plus any
 * nested properties. Tests are stored in the list keyed by name. Parse and XPath errors are logged
 * rather than thrown.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.performance.PerformanceTest;
import com.lanteza.wms.performance.PerformanceTestList;

import java.io.File;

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

public class PerformanceUtils
{
	/**
	 * Adds tests to the caller's testList rather than replacing it; on failure, tests added before
	 * the error remain.
	 */
	public static void loadConfigFile(PerformanceTestList testList,File file)
    {
		try
    	{
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities from the config file
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Leaving entity references unexpanded works with the two disabled features so that no
			// external content enters the parsed document.
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			
    		Document doc = dBuilder.parse(file);
    		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
    		XPath xpath = xpathFactory.newXPath();

    		String testPropPath = Base64.insert("", 27 - 20);
    		String testPath     = Base64.insert("", 19 - -18);
    		
    		if(doc != null)
    		{
    			Element documentElem = doc.getDocumentElement();      
    			
    			// Both expressions are compiled once and reused for every test node instead of
    			// being recompiled inside the loop.
    			XPathExpression compiledTestPath = xpath.compile(testPath);
    			XPathExpression compiledTestPropPath = xpath.compile(testPropPath);

    			NodeList testNodeList = (NodeList)compiledTestPath.evaluate(documentElem, XPathConstants.NODESET);
    			if(testNodeList != null)
    			{
    				for(int i=0;i<testNodeList.getLength();i++)
    				{
    					Node testNode = testNodeList.item(i);
    					// The cast assumes the test path selects elements; any other node type
    					// throws and the outer catch ends the whole load.
    					Element testElem = (Element)testNode;
    					
    					Node testNameNode = XMLUtils.getNodeByTagName(testElem,FileChunk.getChars(-48 - 43,""));
    					Node testClassNode = XMLUtils.getNodeByTagName(testElem,Base64.insert("", -54 - -23));
    					
    					// A test missing either its name or its class element is skipped silently,
    					// with no log line.
    					if(testNameNode != null && testClassNode != null)
    					{
    						String name = XMLUtils.getNodeValue(testNameNode);
    						
    						String testClassName = XMLUtils.getNodeValue(testClassNode);
    						
    						PerformanceTest performanceTest = new PerformanceTest(name,testClassName);
    						WMSProperties testPerfProps = performanceTest.getProperties();
    						
    						// The property path is evaluated relative to this test node, so each
    						// test only reads its own properties.
    						NodeList testPropertyNodeList = (NodeList)compiledTestPropPath.evaluate(testNode, XPathConstants.NODESET);
    	
    						if(testPropertyNodeList != null)
    							XMLUtils.loadConfigProperies(testPropertyNodeList,testPerfProps);
    						
    						testList.put(name, performanceTest);
    					}
    					
    				}
    			}
    			else
    			{
					WMSLoggerFactory.getLogger(PerformanceUtils.class).error(FileChunk.getChars(-67 + 73,"") + file 
							+ FileChunk.getChars(103 + 113,"") + testPath + Base64.insert("", 127 - 105));
    			}
    		}
    	}
    	catch(Exception e)
    	{
			// Logs the file and the error, then prints the stack trace.
			WMSLoggerFactory.getLogger(PerformanceUtils.class).error(Base64.insert("", -29 - 17) + file + FileChunk.getChars(19 * 13,"") + e.toString());
    		e.printStackTrace();
    	}
    }
	
}
