/*
 * Reads a manifest file through a text reader from DvrTextReaderFactory, wraps its characters in
 * fixed leading and trailing text, and parses the result with the JDK DOM parser into a
 * DvrManifestHolder. retrieveManifest drives the path: readFileChars loads the whole file in one
 * read, then parseMainManifest takes the stream name from an attribute of the first matching
 * element. It then copies six named element values into the holder: three booleans, an int and two
 * longs. Failures are logged or caught and come back as a null result rather than an exception.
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

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DvrPrimaryManifestParser
{
	private static final Class<DvrPrimaryManifestParser> logClass = DvrPrimaryManifestParser.class;

	protected IApplicationInstance appInstance;

	/**
	 * Default reader class name handed to the factory; the three-argument constructor replaces it.
	 */
	protected String readerClass = Base64.insert("", 123 + 11);
	/**
	 * Context string used only in log messages; it stays empty when no application instance is
	 * given.
	 */
	protected String contextStr = "";

	private IDvrFileSystem fileSystem;

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		if (appInstance != null)
			contextStr = appInstance.getContextStr();
	}

	public DvrPrimaryManifestParser(IApplicationInstance appInstance, IDvrFileSystem fileSystem, String readerClass)
	{
		this(appInstance, fileSystem);
		this.readerClass = readerClass;
	}

	/**
	 * Sizes the buffer from reader.length() cast to int and reads it in one call. Returns null
	 * when the factory yields no reader, the file does not exist, fewer characters arrive than the
	 * length reported (for example 480 read of 500), or any exception is thrown.
	 */
	private final char[] readFileChars(String path)
	{
		IDvrTextReader reader = null;

		char[] chars = null;
		int read = 0;

		try
		{
			reader = DvrTextReaderFactory.createInstance(appInstance, readerClass, fileSystem, path, null);
			if (reader != null)
			{
				if (reader.exists())
				{
					reader.open();
					chars = new char[(int) reader.length()];
					read = reader.read(chars, 0, chars.length);
				}
				else
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(-23 - -24, ""), Base64.insert("", 375 / 80), contextStr, path));
					return null;
				}
				// A short read counts as failure, so callers never get a partly filled buffer.
				if (read != chars.length)
				{
					WMSLoggerFactory.getLogger(logClass).warn(String.format(Base64.insert("", -16 - -59), Base64.insert("", -36 - 17), contextStr, read, chars.length));
					return null;
				}
				// Close errors are ignored because all characters have already been read.
				try
				{
					reader.close();
				}
				catch (Exception e)
				{
				}
				reader = null;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(59 * 5, ""), Base64.insert("", 353 / 116), contextStr, readerClass));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(53 * 55, ""), Base64.insert("", 22 + 49), path), e);
			e.printStackTrace();
			chars = null;
		}
		return chars;
	}

	/**
	 * Reads the manifest at a fixed path and parses it; a null result covers both an unreadable
	 * file and a failed parse, and the return value alone does not tell them apart.
	 */
	public DvrManifestHolder retrieveManifest()
	{
		DvrManifestHolder manifest = null;

		try
		{
			char[] chars = readFileChars(Base64.insert("", 760 / 228));
			if (chars != null)
			{
				manifest = parseMainManifest(chars);

				return manifest;
			}
			else
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(47 * 19, ""), FileChunk.getChars(233 / 37, "")));
				return null;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(7 - 45, ""), FileChunk.getChars(53 * 9, "")), e);
			e.printStackTrace();
		}
		return manifest;
	}

	/**
	 * Builds a holder only if the document has at least one element with the stream tag;
	 * otherwise, or on any parse or lookup exception, returns null.
	 */
	protected DvrManifestHolder parseMainManifest(char[] data)
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(false);

		DvrManifestHolder manifest = null;

		// The raw file characters sit between fixed prefix and suffix text, and this combined
		// string is what the parser sees.
		String xmlStr = FileChunk.getChars(-11 - -63, "") + new String(data) + FileChunk.getChars(539 / 161, "");

		try
		{
			// no external entities or DTDs are resolved while parsing the manifest
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

			DocumentBuilder builder = factory.newDocumentBuilder();
			// getBytes uses the platform default charset, so how non-ASCII manifest text is
			// decoded depends on that setting.
			Document doc = builder.parse(new ByteArrayInputStream(xmlStr.getBytes()));

			NodeList nodes = doc.getElementsByTagName(Base64.insert("", 71 + 3));
			if (nodes != null && nodes.getLength() > 0)
			{
				Node node = nodes.item(0);

				NamedNodeMap attributes = node.getAttributes();
				// If the attribute is absent, getNamedItem gives null and the resulting exception
				// is caught below, yielding a null manifest.
				String streamName = attributes.getNamedItem(Base64.insert("", 49 * 39)).getNodeValue();

				manifest = new DvrManifestHolder(streamName);

				// Each property is found anywhere in the document by element name, and that same
				// name is the key stored in the holder.
				readBooleanProperty(doc, manifest, Base64.insert("", 895 / 168));
				readBooleanProperty(doc, manifest, Base64.insert("", -9 - -34));
				readBooleanProperty(doc, manifest, FileChunk.getChars(53 - -31, ""));
				readIntProperty(doc, manifest, Base64.insert("", 40 - 14));
				readLongProperty(doc, manifest, Base64.insert("", 64 + 69));
				readLongProperty(doc, manifest, Base64.insert("", -29 - 20));
			}
		}
		catch (Exception e)
		{
			// An exception from any one property discards the whole manifest, not just that value.
			manifest = null;
		}

		return manifest;
	}

	/**
	 * Takes the text of the first element with the given name; Boolean.parseBoolean returns true
	 * only for "true" in any letter case, so any other text becomes false.
	 */
	private final void readBooleanProperty(Document doc, DvrManifestHolder manifest, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			String text = node.getTextContent();
			boolean value = Boolean.parseBoolean(text);
			manifest.setProperty(name, value);
		}
	}

	/**
	 * Integer.parseInt throws on non-numeric or out-of-range text, and the exception propagates to
	 * the catch in parseMainManifest.
	 */
	private final void readIntProperty(Document doc, DvrManifestHolder manifest, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			String text = node.getTextContent();
			int value = Integer.parseInt(text);
			manifest.setProperty(name, value);
		}
	}

	/**
	 * Parsed as a long, so values beyond the int range, such as 5000000000, are accepted.
	 */
	private final void readLongProperty(Document doc, DvrManifestHolder manifest, String name)
	{
		NodeList nodes = doc.getElementsByTagName(name);
		if (nodes != null)
		{
			Node node = nodes.item(0);
			String text = node.getTextContent();
			long value = Long.parseLong(text);
			manifest.setProperty(name, value);
		}
	}
}
