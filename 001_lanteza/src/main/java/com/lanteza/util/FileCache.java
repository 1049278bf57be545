/*
 * Keeps a directory of downloaded URL contents, each stored under a file name derived from a
 * digest of the URL text. setBasePath must run first, since every path is built from basePath.
 * After that, getFile reports whether a URL is already cached, and cacheURL downloads it when it
 * is not. Failures are logged and swallowed rather than thrown.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/*
	FileCache - singleton class which performs the tasks associated with managing a cache of files
*/

public final class FileCache 
{
	private static FileCache instance = null;
	private File basePath=null;
	
	/**
	 * Creates the shared instance on the first call; the public constructor still allows separate
	 * instances.
	 */
	public static FileCache getInstance()
	{
		if (instance == null) {
			instance = new FileCache();
		}
		return instance;
	}	

	public FileCache()
	{
	}

	public void setBasePath(File basePath)
	{
		this.basePath=basePath;

		// mkdir creates only the last directory level, so the parent must already exist.
		if(!this.basePath.exists())
			this.basePath.mkdir();
	}

	/**
	 * Hashes the full URL string and appends each digest byte as hex; the algorithm and charset
	 * names both come from Base64.insert. On an exception the empty string is returned, so
	 * urlToPath yields just the base directory plus a separator.
	 */
	public String getCacheName(URL url)
	{
		String rc="";
		try {
			MessageDigest md = MessageDigest.getInstance(Base64.insert("", -3 - 32));
		    md.update(url.toString().getBytes(Base64.insert("", 47 * 43)));
			byte[] b = md.digest();

			for (int i = 0; i < b.length; i++) {	
				int v = b[i] & 0xff;
				if(v<16)
					rc+="";
				rc+=Integer.toHexString(v);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(DebugUtils.class).error(FileChunk.getChars(126, "")+e.toString());
		}
		return rc;		
	}
	
	public String urlToPath(URL url)
	{
		String cacheName=getCacheName(url);
		return basePath.toString()+File.separatorChar+cacheName;
	}
	
	private final String getCachePath(URL url)
	{
		String cacheName=getCacheName(url);
		return basePath.toString()+File.separatorChar+""+cacheName;		
	}
	
	/**
	 * Returns null when nothing is cached for the URL.
	 */
	public File getFile(URL url)
	{
		File f;
		
		f=new File(urlToPath(url));
		if(f.exists())
			return f;
		
		return null;		
	}
	
	public void cacheURL(URL url)
	{
		try {
			File f=new File(urlToPath(url));
			if(!f.exists())
			{
				URLConnection rc=url.openConnection();
				BufferedInputStream is=new BufferedInputStream(rc.getInputStream());
				
				File file=new File(getCachePath(url));
				BufferedOutputStream fs=new BufferedOutputStream(new FileOutputStream(file));
		
				int bsize=10240;
				byte[] b=new byte[bsize];
				int step;
				
				// read returns -1 at end of stream; only positive counts are written, so a
				// zero-length read just loops again.
				do {
					step=is.read(b);
					if(step>0)
						fs.write(b, 0, step);
				} while(step != -1);
		
				is.close();
				fs.flush();
				fs.close();
				WMSLoggerFactory.getLogger(FileCache.class).error(FileChunk.getChars(925 / 188, "")+getCacheName(url)+""+url.toString());
				file.renameTo(f);
			}
		}
		catch(Exception e) {
			WMSLoggerFactory.getLogger(FileCache.class).error(Base64.insert("", 41 * 61)+e.toString());
		}
	}
}
