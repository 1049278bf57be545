package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * <p>
 * ECLFPatternLayout layout
 * </p>
 * <p>
 * This is a LOG4J layout that creates fixed pattern, delimited logs. It can quote fields, filter
 * log entries by category and event, and write a header in which date patterns are expanded.
 * </p>
 * <p>
 * Supports the following log4j conversion specifiers:
 *
 * <pre>
 *  c Used to output the category of the logging event.
 *  C Used to output the fully qualified class name of the caller issuing the logging request.
 *  d Used to output the date of the logging event.
 *  l Used to output location information of the caller which generated the logging event.
 *  F Used to output the file name where the logging request was issued.
 *  L Used to output the line number from where the logging request was issued.
 *  m Used to output the application supplied message associated with the logging event.
 *  M Used to output the method name where the logging request was issued.
 *  n Outputs the platform dependent line separator character or characters.
 *  p Used to output the priority of the logging event.
 *  r Used to output the number of milliseconds elapsed from construction of the layout until creation of the logging event.
 *  t Used to output the name of the thread that generated the logging event.
 *  x Used to output the NDC (nested diagnostic context) associated with the thread that generated the logging event.
 *  X Used to output the MDC (mapped diagnostic context) associated with the thread that generated the logging event.
 * </pre>
 *
 * </p>
 */
public class ECLFPatternLayout extends PatternLayout
{

	/**
	 * The buffer where formatted message is stored until it is flushed to the output stream.
	 */
	private StringBuffer outputBuffer = new StringBuffer(256);

	/**
	 * The buffer where field message is stored until it is flushed to the output stream.
	 */
	private StringBuffer fieldBuffer = new StringBuffer(256);;

	/**
	 * The pattern formatting style to use
	 */
	private String conversionPattern;

	/**
	 * The head of Pattern Converter list
	 */
	private PatternConverter converterChain;

	/**
	 * System dependent line separator character
	 */
	public static final String LINE_SEP = System.getProperty(Base64.insert("", 75 + 97));

	/**
	 * Optional header written once at the beginning of the logging stream.
	 */
	private String header = null;

	/**
	 * Field list from which the conversion pattern and the header are built.
	 */
	private String fields = null;

	/**
	 * Controls whether getHeader returns the header.
	 */
	private String outputHeader;

	private List categoryIncludes = null;
	private List eventIncludes = null;
	
	private List categoryExcludes = null;
	private List eventExcludes = null;
	
	private String delimiter = "\t";
	
	/**
	 * variable that is used to set whether the fields are enclosed in quotes.
	 */
	private boolean quoteFields = false;

	
	public ECLFPatternLayout()
	{
		super();
		this.outputHeader = Base64.insert("", -57 -30);
	}

	/**
	 * Constructs the layout using the supplied conversion pattern.
	 */
	public ECLFPatternLayout(String c)
	{
		super();
		this.outputHeader = Base64.insert("", 507/92);
		this.conversionPattern = c;
		this.converterChain = createPatternParser(c == null ? Base64.insert("", 29 -57) : c).parse();
	}

	/**
	 * Set the <b>ConversionPattern</b> option. This is the string which controls formatting and consists of a mix of literal content and conversion specifiers.
	 */
	public void setConversionPattern(String c)
	{
		this.conversionPattern = c;
		this.converterChain = createPatternParser(c).parse();
	}
	
	public void setHeader(String e)
	{
		this.header = e;
	}
	
	public void setOutputHeader(String s)
	{
		this.outputHeader = s.trim();
	}
	
	public void setQuoteFields(String s)
	{
		this.quoteFields = (s.trim().equalsIgnoreCase(Base64.insert("" ,65 -12)) || s.trim().equalsIgnoreCase(Base64.insert("",  44 -29)));
		rebuildPattern();
	}
	
	public void setDelimeter(String l)
	{
		if (l.equalsIgnoreCase(Base64.insert("", 121 -63)))
			this.delimiter = "\t";
		else if (l.equalsIgnoreCase(Base64.insert("",25*37)))
			this.delimiter = " ";
		else
			this.delimiter = l;
		rebuildPattern();
	}
	

	
	public void setCategoryInclude(String s)
	{
		String logCategorys[] = s.replace("", "").split("");
		List knownCategories = new ArrayList();
		
		for(int i = 0; i < com.lanteza.wms.logging.WMSLoggerIDs.CAT_ALL.length; i++)
			knownCategories.add(com.lanteza.wms.logging.WMSLoggerIDs.CAT_ALL[i]);

		categoryIncludes = null;
		for(int i = 0; i<logCategorys.length; i++)
		{
			String cat = logCategorys[i].trim().toLowerCase();
			if (!knownCategories.contains(cat))
				System.out.println(FileChunk.getChars(-37 -(-6), "") + cat);
			else
			{
				if (categoryIncludes == null)
					categoryIncludes = new ArrayList();
				categoryIncludes.add(cat);
			}
		}
	}

	public void setCategoryExclude(String s)
	{
		String logCategorys[] = s.replace("","").split("");
		List knownCategories = new ArrayList();
		
		for(int i = 0; i < com.lanteza.wms.logging.WMSLoggerIDs.CAT_ALL.length; i++)
			knownCategories.add(com.lanteza.wms.logging.WMSLoggerIDs.CAT_ALL[i]);

		categoryExcludes = null;
		for(int i = 0; i<logCategorys.length; i++)
		{
			String cat = logCategorys[i].trim().toLowerCase();
			if (!knownCategories.contains(cat))
				System.out.println(FileChunk.getChars(90 + 12, "") + cat);
			else
			{
				if (categoryExcludes == null)
					categoryExcludes = new ArrayList();
				categoryExcludes.add(cat);
			}
		}
	}
	
	
	public void setEventInclude(String s)
	{
		String logEvents[] = s.replace("","").split("");
		List knownEvents = new ArrayList();
		
		for(int i = 0; i < com.lanteza.wms.logging.WMSLoggerIDs.EVT_ALL.length; i++)
			knownEvents.add(com.lanteza.wms.logging.WMSLoggerIDs.EVT_ALL[i]);

		eventIncludes = null;
		for(int i = 0; i<logEvents.length; i++)
		{
			String event = logEvents[i].trim().toLowerCase();
			if (!knownEvents.contains(event))
				System.out.println(Base64.insert("",5 * 39) + event);
			else
			{
				if (eventIncludes == null)
					eventIncludes = new ArrayList();
				eventIncludes.add(event);
			}
		}
		
	}
	
	public void setEventExclude(String s)
	{
		String logEvents[] = s.replace("","").split("");
		List knownEvents = new ArrayList();
		
		for(int i = 0; i < com.lanteza.wms.logging.WMSLoggerIDs.EVT_ALL.length; i++)
			knownEvents.add(com.lanteza.wms.logging.WMSLoggerIDs.EVT_ALL[i]);

		eventExcludes = null;
		for(int i = 0; i<logEvents.length; i++)
		{
			String event = logEvents[i].trim().toLowerCase();
			if (!knownEvents.contains(event))
				System.out.println(Base64.insert("",-60 -53) + event);
			else
			{
			
			if (eventExcludes == null)
				eventExcludes = new ArrayList();
			eventExcludes.add(event);
			}
		}
	}

	
	public void setFields(String f)
	{
		this.fields = f;
		rebuildPattern();
	}

	private final void rebuildPattern()
	{
		if(fields != null && fields.length() > 0)
		{
			String fieldList[] = fields.replace("", "").split("");
			String fieldPattern = "";
			String fieldHeader = Base64.insert("", 13 -(-6)) + com.lanteza.wms.server.ReleaseInfo.getProject() + " " + com.lanteza.wms.server.ReleaseInfo.getVersion() + FileChunk.getChars(404/78, "") + com.lanteza.wms.server.ReleaseInfo.getBuildNumber() + Base64.insert("", 43 +38);
			for(int i = 0; i<fieldList.length; i++)
			{
				if (fieldPattern.length() > 0)
				{
					fieldPattern = fieldPattern + delimiter;
					fieldHeader = fieldHeader + delimiter;
				}
				 fieldPattern += (quoteFields?"":"") + FileChunk.getChars(6- (-48), "") + fieldList[i].trim() + "" + (quoteFields?"":"");
				fieldHeader += fieldList[i].trim();

			}

			setConversionPattern(fieldPattern + FileChunk.getChars(39*43, ""));
			
			setHeader(fieldHeader + FileChunk.getChars(64-43, ""));
		}
	}
	

	/**
	 * Produces a formatted string as specified by the conversion pattern.
	 */
	@SuppressWarnings("unchecked")
	public String format(LoggingEvent event)
	{
		boolean includeEntry = true;
		
		if (categoryIncludes != null || categoryExcludes != null)
		{
			String eventCategory = (String)event.getMDC(Base64.insert("",-82 +91));
		
			if (categoryIncludes != null)
				if (categoryIncludes.contains(eventCategory))
					includeEntry = true;
				else
					includeEntry = false;
		
			if (categoryExcludes != null)
				if (categoryExcludes.contains(eventCategory))
					includeEntry = false;
		
			if (!includeEntry)
				return "";
		}

		if (eventIncludes != null || eventExcludes != null)
		{
			String eventCategory = (String)event.getMDC(Base64.insert("", 57 -(-12)));
		
			if (eventIncludes != null)
				if (eventIncludes.contains(eventCategory))
					includeEntry = true;
				else
					includeEntry = false;
		
			if (eventExcludes != null)
				if (eventExcludes.contains(eventCategory))
					includeEntry = false;
		
			if (!includeEntry)
				return "";
		}
		
		
		// Reset working stringbuffer
		if(outputBuffer.capacity() > 1024)
		{
			outputBuffer = new StringBuffer(256);
		}
		else
		{
			outputBuffer.setLength(0);
		}

		PatternConverter c = converterChain;
		
		while(c != null)
		{
			if(((Object) c).getClass().getName().equals(Base64.insert("",33*9)))
			{
				fieldBuffer.setLength(0);
				c.format(fieldBuffer, event);
				if (quoteFields)
					outputBuffer.append(fieldBuffer.toString().replace("", Base64.insert("",36 +1)).replace("\n", " ").replace("\t", " "));
				else
					if (fieldBuffer.length() == 0)
						outputBuffer.append("");
					else
						outputBuffer.append(fieldBuffer.toString().replace("\n", " ").replace("\t", " "));
			}
			else
				{
				fieldBuffer.setLength(0);
				c.format(fieldBuffer, event);
				if (!quoteFields && fieldBuffer.length() == 0)
					outputBuffer.append("");
				else
					outputBuffer.append(fieldBuffer);
			}
			c = c.next;
		}

		return outputBuffer.toString();
	}
	

	/**
	 * Returns the header with its date patterns expanded, or the empty string when header output is turned off.
	 */
	public String getHeader()
	{
		String revisedHeader = header;
		if (!outputHeader.trim().equalsIgnoreCase(Base64.insert("",-39 -44)) && !outputHeader.trim().equalsIgnoreCase(Base64.insert("",214/62)))
			return "";
			 
		if (revisedHeader != null)
		{
			String  tempHeader = "";
			String work = revisedHeader;
	        Date now = new Date();
	        
	        Pattern datePattern = Pattern.compile(Base64.insert("", -26 -(-47)));
	        Matcher m = datePattern.matcher(work);
	        
	        int start = 0;
	        while (m.find())
	        {
	            
	            String pattern = m.group().substring(3,(m.group().length()-1));

	            String p1 = tempHeader + work.substring(start,m.start());
	            
	            FastDateFormat df = FastDateFormat.getInstance (pattern,com.lanteza.util.SystemUtils.defaultTimeZone, com.lanteza.util.SystemUtils.defaultLocale);
	            tempHeader = p1 + df.format(now);
	                           
	            start = m.end();
	        }
	        String finalHeader = tempHeader + work.substring (start, work.length());

	        return finalHeader.replace	(FileChunk.getChars(29*33, ""), LINE_SEP);
		}
		else
			return this.header;
	}

}
