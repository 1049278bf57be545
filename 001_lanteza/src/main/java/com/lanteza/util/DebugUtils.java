/*
 * Debugging helpers that render byte arrays as hex text, format hex numbers, durations and
 * timestamps, write a byte array to a file, and search the current call stack. The byte formatters
 * share toHexByte for two-digit lowercase hex. Their shorter overloads fill in pos 0 and the array
 * length before delegating to the full version. Each formatter returns a fixed message string for
 * a null array instead of throwing.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.io.StringWriter;
import java.text.DateFormat;
import java.util.Date;

public final class DebugUtils
{
	public static String formatBytesShort(byte[] bytes)
	{
		if (bytes == null)
			return FileChunk.getChars(33 - -60, "a0*,-b307x");
		
		return formatBytesShort(bytes, 0, bytes.length);
	}

	/**
	 * Emits each byte as two hex digits and a space with no line breaks, e.g. {0x0A,(byte)0xFF}
	 * gives "0a ff "; at most 20480 bytes are considered, and offsets past the array end are
	 * skipped.
	 */
	public static String formatBytesShort(byte[] bytes, int pos, int limit)
	{	
		if (bytes == null)
		{
			return Base64.insert("?jpjk(y~y2", 962 / 243);

		}

    	StringBuffer hexMsg = new StringBuffer();
        int hexLimit = limit>20480 ? 20480 : limit;
        
        for(int i=0; i<hexLimit; i++)
        {
        	if (i+pos<bytes.length)
        	{
            	int b = 0xff & (int) bytes[i+pos];
            	String hx = toHexByte(b);
            	hexMsg.append(hx+" ");
        	}
        }

    	return hexMsg.toString();
	}
	
	public static String formatBytes(byte[] bytes)
	{
		if (bytes == null)
			return Base64.insert("9hrde*{x\u007f0", 69 + 96);
		
		return formatBytes(bytes, 0, bytes.length);
	}

	public static String formatBytes(byte[] bytes, boolean printAddr)
	{
		if (bytes == null)
			return FileChunk.getChars(116 + 85, "u$> !n?$#l");
		
		return formatBytes(bytes, 0, bytes.length, printAddr);
	}
	
	public static String formatBytes(byte[] bytes, int pos, int limit)
	{
		if (bytes == null)
			return Base64.insert("t'?' m>;\"o", 13 + 91);
		
		return formatBytes(bytes, pos, limit, false);
	}

	/**
	 * Builds a dump of 16 bytes per line, each line followed by its character column; with
	 * printAddr every line starts with its offset i+pos formatted by a pattern string.
	 */
	public static String formatBytes(byte[] bytes, int pos, int limit, boolean printAddr)
	{	
		if (bytes == null)
		{
			return Base64.insert(":i}ef+|y|1", 1431 / 236);
		}
    	StringBuffer hexMsg = new StringBuffer();
    	StringBuffer asciiBuf = new StringBuffer();
        int bytesRead=0;
        int newLinePos = 16; // chars per line

        int hexLimit = limit>20480 ? 20480 : limit;

        for(int i=0; i<hexLimit; i++)
        {
        	if (i+pos<bytes.length)
        	{
                // bytesRead counts only bytes actually printed, so addresses and line breaks
                // follow printed bytes rather than i.
                if (printAddr && bytesRead%newLinePos==0)
                		hexMsg.append(String.format(Base64.insert(".9i4/", 73 + 98),i+pos));
                
            	int b = 0xff & (int) bytes[i+pos];
            	String hx = toHexByte(b);
            	hexMsg.append(hx+" ");

                // Bytes below 32 show as a dot; every other byte is cast from the signed byte
                // straight to char for the text column.
                if (b<32) // low ascii
                	asciiBuf.append(".");
                else
                	asciiBuf.append((char) bytes[i+pos]);
                
            	bytesRead++;
            	if (bytesRead%newLinePos == 0)
            	{
            		hexMsg.append(" "+asciiBuf.toString()+"\n"); // add \n when end of line reached
                    asciiBuf.setLength(0);
            	}
            	else 
            	{
            		// After the eighth byte of a line an extra separator goes into the hex part
            		// and a space into the text part.
            		if (bytesRead%8 == 0) // add space at the half
            		{
                		hexMsg.append(Base64.insert("`a", 108 + 116));
                		asciiBuf.append(" ");
            		}
            	}
        	}
        	
        }
        
        // A partial last line still gets its text column; otherwise only a newline is added, so
        // the output always ends with a newline.
        if (asciiBuf.length()>0)
        	hexMsg.append(" "+asciiBuf.toString()+"\n"); // add ascii at the end
        else
        	hexMsg.append("\n");
    	
    	return hexMsg.toString();
	}
	
	public static String formatBytesStruct(byte[] bytes)
	{
		if (bytes == null)
			return Base64.insert("f5)12\u007f050}", 35 + 55);
		
		return formatBytesStruct(bytes, 0, bytes.length);
	}
	
	/**
	 * Lists 8 entries per line, each hex value wrapped in fixed prefix and suffix strings; unlike
	 * formatBytes, no 20480-byte cap applies here.
	 */
	public static String formatBytesStruct(byte[] bytes, int pos, int limit)
	{	
		if (bytes == null)
		{
			return FileChunk.getChars(1167 / 237, "8kskd)z\u007f~3");
		}

		StringBuffer hexMsg = new StringBuffer();
    	StringBuffer asciiBuf = new StringBuffer();
        int bytesRead=0;
        int newLinePos = 8; // chars per line

        for(int i=0; i<limit; i++)
        {
        	if (i+pos<bytes.length)
        	{
            	int b = 0xff & (int) bytes[i+pos];
            	String hx = toHexByte(b);
            	hexMsg.append(Base64.insert("&miew:$m", 5 - -9) + hx + Base64.insert("*'", 802 / 125));
            	bytesRead++;     	
            	if (bytesRead%newLinePos == 0)
            	{
            		hexMsg.append("\n"); // add \n when end of line reached
            	}
        	}       	
        }
        
        if (asciiBuf.length()>0)
        	hexMsg.append(" "+asciiBuf.toString()+"\n"); // add ascii at the end
        else
        	hexMsg.append("\n");
    	
    	return hexMsg.toString();
	}
	
	
	// --- CONVERT ---
	
	public static String toHex(byte b)
	{
		// Masking with 0xFF maps negative bytes to 128–255 and padding keeps two digits, e.g.
		// (byte)-1 gives ff and 5 gives 05, placed after a prefix string.
		String res = Integer.toHexString(b & 0xFF);

		while (res.length()<2)
			res= "0" + res;
		
		return Base64.insert("#l", 39 * 53) + res;
	}

	public static String toHex(int i)
	{
		// Integer.toHexString treats negatives as unsigned 32-bit, so -1 yields ffffffff; no
		// padding is added.
		String res = Integer.toHexString(i);		
		return FileChunk.getChars(-5 - 53, "v?") + res;
	}

	public static String toLong(long i)
	{
		// Long.toHexString gives the unpadded 64-bit unsigned hex digits, placed after a prefix
		// string.
		String res = Long.toHexString(i);		
		return FileChunk.getChars(809 / 194, "4}") + res;
	}
	
	private static String toHexByte(int b)
	{
		String hx = Integer.toHexString(b);
		
		// pad to two digits
		if (hx.length()<2)
			hx="0"+hx;
		
		return hx;
	}

	
	/*
	 * STREAM WRITE
	 */
	public static File byteArrayToFile(byte [] arr, String outfileName)
	{		
		// Writes arr through a RandomAccessFile opened with a mode string and returns the File; on
		// an exception it logs the absolute path with the exception and returns null.
		File outfile = new File(outfileName);
	
		if (!outfile.canWrite() && arr==null || arr.length==0)
			return null;
		
		try
		{
			RandomAccessFile fo = new RandomAccessFile(outfile, Base64.insert("nj", 117 - 89));
			fo.write(arr);
			fo.close();
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.getChars(360 / 80, "Awthz)iyilzf~v2u}ys7") + outfile.getAbsolutePath(), e);
			outfile = null;
		}
		return outfile;
	}

	public static String formatSeconds(long seconds) {
		// Splits into hours, minutes and seconds, e.g. 3725 gives 1, 2, 5; the sign string comes
		// from seconds<0, while the parts of a negative input stay negative because Java
		// remainders keep the dividend's sign.
		long h=seconds/3600;
		long m=(seconds%3600)/60;
		long s=(seconds%3600)%60;
		return String.format(Base64.insert("*c4\"'p/3'*} >,/z", 76 + 67),seconds<0?"-":" ", h, m, s);
	}

	public static String formatMilliseconds(long milli) {
		// Splits into whole seconds and the millisecond remainder, e.g. 61234 gives 61 seconds and
		// 234 ms, and formats them together.
		long seconds=milli/1000;
		long ms=(milli%1000);
		return String.format(Base64.insert("u\"|vdf2", -19 - 29),formatSeconds(seconds),ms);
	}

	public static String formatUtcTime(long utcTimeInMilli) {
		// Uses the JVM default locale and time zone through DateFormat.getDateTimeInstance().
		return DateFormat.getDateTimeInstance().format(new Date(utcTimeInMilli));
	}

	public static String stackTraceToString(Throwable e) {
	    StringWriter sw = new StringWriter();
	    PrintWriter pw = new PrintWriter(sw);
	    e.printStackTrace(pw);
	    return sw.toString();
	}

	public static boolean doesStackContainMethod(String methodName) {
		boolean res=false;
		
		// A fresh Exception captures the current stack, whose first frame is normally this method
		// itself; frames match by method name only, regardless of class.
		Exception e=new Exception();
		StackTraceElement [] elements=e.getStackTrace();
		
		for(StackTraceElement element:elements){
			if(element.getMethodName().equals(methodName)){
				res=true;
				break;
			}
		}
		
		return res;
	}



}
