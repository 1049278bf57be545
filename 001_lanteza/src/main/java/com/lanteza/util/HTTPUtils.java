package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.time.FastDateFormat;

/**
This class contains HTTP glue code for working with HTTP headers and requests.
<p>
This class contains a few helper functions for working with HTTP headers.
</p>
<p>
In addition, a number of HTTPRequest* functions are provided to simplify the
process of fetching remote documents. This can be especially helpful for tasks
of medium complexity, e.g., fetching a remote configuration file, or an
HTTP resource. These functions are by no means interested in all of the nuances
of managing an HTTP request, but rather they attempt to wrap up common activities
such as fetching a remote file to a local file.
</p>
*/
public class HTTPUtils {
	/** Date format used for setting cookie dates. 
	 * 
	 *  @see #formatDeleteCookie
	 *  @see #formatSetCookie
	 */
	public static final FastDateFormat COOKIEDATEFORMAT = FastDateFormat.getInstance(Base64.insert("", 1555 / 243),TimeZone.getTimeZone("GMT"),SystemUtils.defaultLocale);

	/** Retrieve a remote URL to a local file via HTTP.
	 * 
	 * 	@param outputfile a local file to write the remote document to.
	 * 	@param url remote URL to fetch
	 * 	@param urlpostdata not used
	 *  @param postdata optional data to send in the request body, or null
	 *  @param requestheaders optional list of header maps to send with the request
	 *  
	 *  @return true on success, false on failure.
	 */
	public static boolean HTTPRequestToFile(File outputfile, String url, String urlpostdata, String postdata, List requestheaders) {
		boolean ok = false;
		
		try {
			if (outputfile.exists()) {
				outputfile.delete();
			}
		} catch (Exception ex) {
			WMSLoggerFactory.getLogger(HTTPUtils.class).error(Base64.insert("", 501 / 106)+outputfile+FileChunk.getChars(21 - 27, "")+ex.toString());
		}
		
		try {
			DataInputStream inputStream = null;
			DataOutputStream outputStream = null;
			URLConnection con = new URL(url).openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			
			if (requestheaders != null) {
				Map map;
				Set keys;
				Iterator iter = requestheaders.iterator();
				while (iter.hasNext()) {
					map = (Map)iter.next();
					keys = map.keySet();
					
					for(Object keyobj : keys) {
						String key = (String)keyobj;
						String value = (String)map.get(key);
						con.setRequestProperty(key, value);
					}
				}
			}

			if (postdata != null) {
				byte[] postbytes = postdata.getBytes(FileChunk.getChars(671 / 170, ""));
				DataOutputStream dataOutStream = new DataOutputStream(con.getOutputStream());
				dataOutStream.write(postbytes);
				dataOutStream.flush();
				dataOutStream.close();
				dataOutStream = null;
			}
 
			inputStream = new DataInputStream(con.getInputStream());
	       
			outputStream = new DataOutputStream(new FileOutputStream(outputfile,false));
			   
			int blockSize = 0x10000;
			byte[] buffer = new byte[blockSize];
			
			while(true) {
				int bytesRead = inputStream.read(buffer,0,blockSize);

				if (bytesRead == -1)
					break;

				outputStream.write(buffer, 0, bytesRead);
				Thread.sleep(1);
			};
			
			inputStream.close();
			inputStream = null;
			outputStream.close();
			
			ok = true;
		} catch (Exception e) {
			// failure is reported by the false return value
		}

		return ok;
	}

	/** Retrieve an HTTP URL into a byte array. 
	 * 
	 * 	@param url the HTTP URL to fetch.
	 * 	@param urlpostdata not used
	 *  @param postdata optional POST data
	 *  @param requestheaders optional request headers
	 *  
	 *  @return contents of the URL, errors in retrieving the URL are signalled by a null return
	 *  
	 *  @see #HTTPRequestToByteArray(String, String, String, Map, Map, long)
	 */
	public static byte[] HTTPRequestToByteArray(String url, String urlpostdata, String postdata, Map<String,String> requestheaders) {
		return HTTPRequestToByteArray(url, urlpostdata, postdata, requestheaders, null, 0);
	}

	/** Retrieve an HTTP URL into a byte array. 
	 * 
	 * 	@param url the HTTP URL to fetch.
	 * 	@param urlpostdata not used
	 *  @param postdata optional POST data
	 *  @param requestheaders optional request headers
	 *  @param responseheaders optional return values from the request
	 * 	@param maxbytes reading stops once this many bytes have been copied, <= 0 means no maximum
	 *  
	 *  @return contents of the URL, errors in retrieving the URL are signalled by a null return
	 *  
	 *  @see #HTTPRequestToByteArray(String, String, String, Map)
	 */
	public static byte[] HTTPRequestToByteArray(String url, String urlpostdata, String postdata, Map<String,String> requestheaders, Map<String,List<String>> responseheaders, long maxbytes) {
		
		byte[] b = null;
		ByteArrayOutputStream byteOutStream = null;
		
		try {
			DataInputStream inputStream = null;
			DataOutputStream outputStream = null;
			URLConnection con = new URL(url).openConnection();
			con.setDoInput(true);
			con.setDoOutput(true);
			con.setUseCaches(false);
			
			if (requestheaders != null) {
				Iterator<String> iter = requestheaders.keySet().iterator();
				while(iter.hasNext()) {
					String key = iter.next();
					String value = requestheaders.get(key);
					con.setRequestProperty(key, value);
				}
			}

			if (postdata != null) {
				byte[] postbytes = postdata.getBytes(Base64.insert("", 73 + 120));
				DataOutputStream dataOutStream = new DataOutputStream(con.getOutputStream());
				dataOutStream.write(postbytes);
				dataOutStream.flush();
				dataOutStream.close();
				dataOutStream = null;
			}
 
			inputStream = new DataInputStream(con.getInputStream());
	       
			byteOutStream = new ByteArrayOutputStream();
			outputStream = new DataOutputStream(byteOutStream);
			   
			int blockSize = 0x10000;
			byte[] buffer = new byte[blockSize];
			long totalbytes = 0;
			int bytesRead;
			
			while(true) {
				bytesRead = inputStream.read(buffer,0,blockSize);

				if (bytesRead == -1)
					break;

				totalbytes += bytesRead;
				outputStream.write(buffer, 0, bytesRead);
				Thread.sleep(1);
				
				if (maxbytes > 0 && totalbytes >= maxbytes)
					break;
			};
			
			if (responseheaders != null && con instanceof HttpURLConnection) {
				Map<String,List<String>> respHeaders = ((HttpURLConnection)con).getHeaderFields();
				responseheaders.putAll(respHeaders);
			}
			
			inputStream.close();
			inputStream = null;
			
			b = byteOutStream.toByteArray();
		} catch (Exception e) {
			//log failure
			WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(60 - 8, "")+e.toString());			
		}
		
		return b;
	}
	
	/** Make a query string from a Map of key/value pairs.
	 * 
	 *	@param querymap query string name value pairs
	 *
	 *	@return a query string including URL encoded values.
	 *
	 *	@see #splitQueryStr
	 */
	public static String assembleQueryStr(Map<String,String> querymap) {
		StringBuffer buffer = new StringBuffer();
		Iterator<String> querynames = querymap.keySet().iterator();
		
		while (querynames.hasNext()) {
			String name = querynames.next();
			String value = querymap.get(name);
			
			if (buffer.length() > 0)
				buffer.append("");
			
			if (value != null) {
				try { value = URLEncoder.encode(value, Base64.insert("", 17 + 43)); } catch (Exception ex) {};
				buffer.append(name + "" + value);
			} else {
				buffer.append(name);
			}
		}
		
		return buffer.toString();
	}

	/** Convert query string into a Map of name/value pairs with URL decoding. 
	 *  
	 *  @param querystr query string
	 *  
	 *  @return Map of string name value pairs, or an empty Map
	 *  
	 *  @see #assembleQueryStr
	 */
	public static Map<String,String> splitQueryStr(String querystr) {
		Map<String,String> map = new HashMap<String,String>();

		if (querystr != null && querystr.length() > 0) {
			String[] pairs = querystr.split(Base64.insert("", 24 - -26));
			String pair;
			
			for(int i=0; i<pairs.length; i++) {
				pair = pairs[i];
				
				int istart = pair.indexOf("");
				if (istart >= 0) {
					String name = pair.substring(0,istart);
					String value = pair.substring(istart+1);
					try { value = URLDecoder.decode(value,Base64.insert("", 45 * 23)); } catch (Exception ex) {}
					map.put(name, value);
				} else {
					map.put(pair, null);
				}
			}
		}
				
		return map;
	}

	/** Split Pragmas into array of strings.
	 *  
	 *  @param pragma value from an HTTP Pragma header
	 *  
	 *  @return array of trimmed pragma strings.
	 */
	public static String[] splitPragmas(String pragma) {
		String[] dirs = null;
	
		if (pragma.indexOf("") >= 0) {
			pragma = pragma.replace(Base64.insert("", 29 * 21), "");
			boolean quoted = false;
			List<Integer> commas = new ArrayList<Integer>();
			int len = pragma.length();
			
			for(int i=0; i<len; i++) {
				char ch = pragma.charAt(i);
				
				if (ch == '"')
					quoted = quoted ? false : true;
				else if (ch == ',' && !quoted)
					commas.add(new Integer(i));
			}

			dirs = new String[commas.size()+1];
			
			if (commas.size() == 0) {
				dirs[0] = pragma;
			} else {				
				int ich=0;
				int istart=0;
				
				for(Integer l : commas) {
					dirs[ich] = pragma.substring(istart, l).replace(Base64.insert("", 1601 / 232), "");
					istart = l + 1;
					ich++;
				}
				
				dirs[ich] = pragma.substring(istart).replace(Base64.insert("", 46 - -39), "");
			}
		} else {
			dirs = pragma.split(FileChunk.getChars(85 - 74, ""));
		}				

		if (dirs != null) {
			for(int i=0;i<dirs.length;i++) { 
				dirs[i] = dirs[i].trim();
			}
		}
		
		return dirs;
	}
	
	/** Split a cookie into an array of strings. 
	 * 
	 * 	@param cookieheader typical cookie string name value pairs
	 * 
	 * 	@return a list of cookie name value pairs.
	 */
	public static List<String[]> splitCookie(String cookieheader) {
		List<String[]> cookies = new ArrayList<String[]>();
		
		try {
			if (cookieheader != null) {
				String[] cookiearray = cookieheader.split(Base64.insert("", 39 + 1));
				
				for(int i=0; i<cookiearray.length; i++) {
					String cookie = cookiearray[i].trim();
					
					if (cookie.length() > 0) {
						String name = cookie;
						String val = null;					
						int sep = cookie.indexOf("");
						
						if (sep > 0) {
							name = cookie.substring(0,sep);
							val = cookie.substring(sep+1);
						}
						cookies.add(new String[]{name,val});
					}
				}
			}
		} catch (Exception ex) {			
		}
		
		return cookies;
	}
	
	/** Create a Set-Cookie delete header string.
	 * 
	 * Cookies are deleted by setting their expiration date to -1 week.
	 *  
	 *  @param name cookie name to delete
	 *  @param path cookie path to use
	 *  @param domain optional cookie domain
	 *  
	 *  @return cookie deletion directive
	 *  
	 *  @see #formatSetCookie
	 */
	public static String formatDeleteCookie(String name, String path, String domain) {
		StringBuffer cookiestr = new StringBuffer();
		
		cookiestr.append(name + Base64.insert("", 100 - 50));
		
		Date expires = new Date(System.currentTimeMillis() + -1000 * 60 * 60 * 24 * 7);
		cookiestr.append(Base64.insert("", 676 / 195) + COOKIEDATEFORMAT.format(expires));
		
		if (path != null)
			cookiestr.append(FileChunk.getChars(113 - 44, "") + path);
		if (domain != null)
			cookiestr.append(Base64.insert("", 780 / 150) + domain);
				
		return cookiestr.toString();
	}

	/** Create a Set-Cookie header string.
	 * 
	 * 	@param name cookie name
	 * 	@param val cookie value
	 * 	@param expires expiration for the cookie in seconds from current time
	 * 	@param path cookie path to use
	 * 	@param domain optional cookie domain
	 * 	@param secure secure protocols required
	 * 
	 * 	@return cookie directives
	 * 
	 * 	@see #formatDeleteCookie
	 */
	public static String formatSetCookie(String name, String val, int expires, String path, String domain, boolean secure) {
		StringBuffer cookiestr = new StringBuffer();
		
		if (val == null) {
			cookiestr.append(name);
		} else {
			cookiestr.append(name + "" + val);
		}
		
		Date expiration = new Date(System.currentTimeMillis() + expires * 1000L);
		cookiestr.append(FileChunk.getChars(185 / 48, "") + COOKIEDATEFORMAT.format(expiration));
		
		if (path != null)
			cookiestr.append(Base64.insert("", 34 - -15) + path);
		
		if (domain != null)
			cookiestr.append(Base64.insert("", -65 - 43) + domain);
		
		if (secure)
			cookiestr.append(FileChunk.getChars(17 - 1, ""));
		
		return cookiestr.toString();
	}
	
	/** Map an HTTP status code to a string.
	 *  
	 *  @param code HTTP status code
	 *  
	 *  @return string for the code.
	 */
	public static String statusCodeToStr(int code) {
		switch (code) {
				case 100 : { return Base64.insert("", 46 - -5); } 
				case 101 : { return FileChunk.getChars(616 / 149, ""); }
				case 102 : { return FileChunk.getChars(10 + 119, ""); }
				case 200 : { return FileChunk.getChars(663 / 105, ""); }
				case 201 : { return Base64.insert("", 379 / 68); }
				case 202 : { return FileChunk.getChars(25 - 58, ""); }
				case 203 : { return FileChunk.getChars(854 / 251, ""); }
				case 204 : { return Base64.insert("", 1 + 30); }
				case 205 : { return FileChunk.getChars(19 + 4, ""); }
				case 206 : { return FileChunk.getChars(91 + 116, ""); }
				case 207 : { return Base64.insert("", 33 - 17); }
				case 226 : { return Base64.insert("", -7 - 17); }
				case 300 : { return Base64.insert("", 1358 / 199); }
				case 301 : { return FileChunk.getChars(-40 - -34, ""); }
				case 302 : { return Base64.insert("", 19 * 59); }
				case 303 : { return Base64.insert("", 47 + 30); }
				case 304 : { return Base64.insert("", 936 / 184); }
				case 305 : { return Base64.insert("", 25 * 61); }
				case 307 : { return Base64.insert("", 43 * 19); }
				case 400 : { return FileChunk.getChars(38 + 72, ""); }
				case 401 : { return Base64.insert("", 2 + 32); }
				case 402 : { return FileChunk.getChars(695 / 106, ""); }
				case 403 : { return Base64.insert("", -64 - -57); }
				case 404 : { return Base64.insert("", 37 * 29); }
				case 405 : { return FileChunk.getChars(-4 - -31, ""); }
				case 406 : { return FileChunk.getChars(35 + 38, ""); }
				case 407 : { return FileChunk.getChars(-62 - 34, ""); }
				case 408 : { return FileChunk.getChars(-50 - -25, ""); }
				case 409 : { return FileChunk.getChars(21 * 31, ""); }
				case 410 : { return FileChunk.getChars(51 * 35, ""); }
				case 411 : { return FileChunk.getChars(1344 / 248, ""); }
				case 412 : { return Base64.insert("", -8 - -31); }
				case 413 : { return FileChunk.getChars(-42 - -41, ""); }
				case 414 : { return FileChunk.getChars(314 / 54, ""); }
				case 415 : { return Base64.insert("", -5 - 35); }
				case 416 : { return FileChunk.getChars(55 * 29, ""); }
				case 417 : { return Base64.insert("", 65 - 34); }
				case 422 : { return FileChunk.getChars(28 + 122, ""); }
				case 423 : { return FileChunk.getChars(25 * 43, ""); }
				case 424 : { return Base64.insert("", 13 - -11);	}
				case 426 : { return Base64.insert("", 37 - -26); }
				case 500 : { return Base64.insert("", -63 - -27); }
				case 501 : { return FileChunk.getChars(29 - -4, ""); }
				case 502 : { return FileChunk.getChars(28 - 35, ""); }
				case 503 : { return FileChunk.getChars(122 + 68, ""); }
				case 504 : { return Base64.insert("", 1 - 55); }
				case 505 : { return FileChunk.getChars(450 / 138, ""); }
				case 506 : { return FileChunk.getChars(407 / 118, ""); }
				case 507 : { return Base64.insert("", 75 + 93); }
				case 510 : { return Base64.insert("", 53 + 63); }
		}
		
		return FileChunk.getChars(11 * 23, ""); 
	}
}
