/*
 * Static file helpers: reading a whole file into memory, copying, recursive delete, renaming to
 * the next free numbered name, pre-order directory traversal and stream-name sanitising. Several
 * of them catch exceptions and log them, so callers see a null result or nothing at all. copyFile2
 * instead passes IOException to its caller.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class FileUtils
{
	/**
	 * Returns null for a null or missing file, or for one longer than Integer.MAX_VALUE bytes,
	 * since a Java array is indexed by int.
	 */
	public static byte[] fileToByteArray(File file)
	{
		byte[] rc=null;
		
	    RandomAccessFile f=null;
		try 
		{
			if(file != null && file.exists())
			{
				// we can't open any 2+ Gig file
				if(file.length() <= Integer.MAX_VALUE)
				{
			        f = new RandomAccessFile(file, "");
			        rc=new byte[(int)file.length()];
					f.read(rc);
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(41 * 39, "")+file+FileChunk.getChars(54 - 48, "")+e.toString());
		}
		
		// Closing sits in its own try, so a failure there is logged separately and does not
		// replace the result.
		try {
			if(f != null) f.close();
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(196 / 59, "")+file+FileChunk.getChars(-25 - -57, "")+e.toString());
		}
		
		return rc;
	}

	public static String streamNameToValidFilename(String streamsName)
	{
		// we don't care about the stream path when converting stream path to valid filename
		String path="";
		String filename=streamsName;
	
		// Everything up to and including the index found here is kept as is; only the remainder
		// goes through toValidFilename.
		int lastSlash=streamsName.lastIndexOf("");
		if(lastSlash >= 0)
		{
			path=streamsName.substring(0, lastSlash+1);
			filename=streamsName.substring(lastSlash+1);
		}
		
		return path+toValidFilename(filename);
	}
	
	public static String toValidFilename(String filename)
	{
		// Applies eight literal replacements in order, each working on the previous result.
		return filename
			.replace("", "")
			.replace("", "")
			.replace("", "")
			.replace("", "")
			.replace("", "")
			.replace("", "")
			.replace("", "")
			.replace("", "")
		;
	}

	public static void copyFile(File src, File dst)
	{
		try
		{
			FileChannel inChannel = new FileInputStream(src).getChannel();
			FileChannel outChannel = new FileOutputStream(dst).getChannel();
  		  	long size = inChannel.size();
		    long rc;
			do {
			      // The position is the total size minus the bytes still to copy, so a partial
			      // transfer resumes where it stopped: for 1000 bytes with 600 moved first, it
			      // continues at 600 for 400 more. A zero return ends the loop rather than
			      // retrying forever.
			      rc=inChannel.transferTo(inChannel.size()-size, size, outChannel);
			      if(rc == 0)
			    	  break;
			      size-=rc;
		   } while(size > 0);
		   // force(true) writes both content and metadata to the storage device before returning.
		   outChannel.force(true);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(66 + 49, "")+e.toString());
		}
	}

	public static void copyFile2(File src, File dst) throws IOException 
	{
		FileChannel in = new FileInputStream(src).getChannel();
		FileChannel out = new FileOutputStream(dst).getChannel();

		try
		{
			long size = in.size();
	    	long rc=0;
			
			// transferFrom may move fewer bytes than asked, so it is repeated from rc until size
			// bytes are in place.
			while(rc < size )
				rc+=out.transferFrom(in, rc, size - rc);
		}
		catch (IOException e) {
			// The IOException is passed on unchanged, and the finally block still closes both
			// channels.
			throw e;
		} 
		finally 
		{
	        if (in != null) in.close();        
	        if (out != null) out.close();
		}
	}

	/**
	 * Deletes depth first, emptying each subdirectory before deleting the directory itself.
	 * Returns the result of the final delete, which is false if the directory did not exist.
	 */
	public static boolean deleteDirectory(File dir)
	{
         if(dir.exists())
         {
             File[] files = dir.listFiles();
             for(int i=0; i<files.length; i++)
             {
                 if(files[i].isDirectory())
                 {
                     deleteDirectory(files[i]);
                 }
                 else
                 {
                     files[i].delete();
                 }
             }
         }

         return(dir.delete());
    }
	
	/**
	 * Splits the name at the index found by lastIndexOf into base name and extension, then tries
	 * counter values 0, 1, 2 and so on. midFile is renamed to the first name that does not exist,
	 * and that File is returned; the result is null after an exception.
	 */
	public static File versionFile(File midFile)
	{
		File rc=null;
		try {
			String base=midFile.getParent();
			
			String filename=midFile.getName();
			String ext="";
			int lastIndex=filename.lastIndexOf("");
			if(lastIndex >= 0)
			{
				ext=filename.substring(lastIndex);
				filename=filename.substring(0, lastIndex);
			}
			
			for(int i=0;;i++)
			{
				File f=new File(base+""+filename+""+i+ext);
				
				if(!f.exists())
				{
					rc=f;
					midFile.renameTo(f);
					break;
				}
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(63 * 35, "")+e.toString());
		}
		return rc;
	}
	
	/**
	 * Visits in pre-order: the callback runs on the node itself, then on each child recursively.
	 * An exception from the callback or from a child is logged, and the walk continues with the
	 * next entry.
	 */
	public static void traverseDirectory(File fileOrDir, IFileProcess p)
	{
		try {
			p.onFile(fileOrDir);
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileUtils.class).error(FileChunk.getChars(63 * 57, "")+e.toString());
		}
			
      if(fileOrDir.isDirectory())
      {
          String[] children = fileOrDir.list();
          for(int i=0; i<children.length; i++)
          {
        	  try {
        		  traverseDirectory(new File(fileOrDir, children[i]), p);
        	  }
        	  catch(Exception e) {
        		  WMSLoggerFactory.getLogger(FileUtils.class).error(Base64.insert("", 1076 / 203)+e.toString());
        	  }
          }
      }
	}


}
