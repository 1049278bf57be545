/*
 * Checks the server's license against a remote service on a schedule and reports host and usage
 * data to it. `cs` runs the first check: it verifies the passed license code, gathers host
 * identity, and walks a list of hosts. For each host, `checkHost` runs four HTTP stages in strict
 * order (hello, key exchange, serial validation, report upload), and each stage relies on state
 * the previous one left in a per-host `SubSes`. After a successful `cs`, repeated `pg` calls start
 * an `MR` daemon thread once `checkIntervalMs` has passed; `lastCheckTime` and `checking`, guarded
 * by the instance lock, coordinate the two. Reports that cannot be sent are RC4-encrypted,
 * hex-encoded and kept in a local state file, then replayed on the next successful session.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.MD5DigestUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RC4;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.stream.MediaStreamBase;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.lang.time.FastDateFormat;

/**
 * Expected call order: construct, call `cs` once with the license code, then call `pg` repeatedly.
 * `cs` fills the identity fields that every later `performCheck` copies into its sessions. It also
 * sets `lastCheckTime`, without which `pg` never schedules anything.
 */
public class SubCL 
{
	/**
	 * Mutable holder so `checkHost` can hand back its stage code while returning the HTTP-level
	 * code. Stage codes: 0 means every stage ran, 1 hello failed, 2 key exchange failed, 3 serial
	 * validation failed, 4 a report upload failed. `performCheck` reads this to decide whether a
	 * local fallback save is allowed.
	 */
	class CSIResults
	{
		int resultCode = 0;
	}
	
	/**
	 * One queued report. `date` is the capture time and is the only time that gets persisted.
	 * `dateText` is filled only when lines are loaded back, and is sent as the delayed-report
	 * date. `text` is the unencrypted report body.
	 */
	class DelayedLogLine
	{
		Date date = null;
		String dateText = null;
		String text = null;
	}
	
	/**
	 * Milliseconds passed to `HttpURLConnection.setConnectTimeout` for every request. The read
	 * phase gets no limit from this value.
	 */
	private int connectTimeout = 8000;
	/**
	 * Filled by `collectSystemInfo` and copied into each `SubSes` that `checkHost` and
	 * `performCheck` create.
	 */
	private String wowzaProVersion = null;
	private String macAddress = null;
	private String serialNumber = null;
	/**
	 * Both GUIDs are read from the server instance in `collectSystemInfo` and written into every
	 * report built by `buildSystemReport`.
	 */
	private String serverGUID = null;
	private String sessionGUID = null;
	
	/**
	 * -1 means `cs` has not yet finished with a zero result; `pg` returns at once while it stays
	 * -1. Otherwise it holds the wall-clock start time of the latest check.
	 */
	private long lastCheckTime = -1;
	/**
	 * True from the moment `pg` starts an `MR` thread until that thread finishes `performCheck`.
	 * This stops `pg` from starting a second concurrent check.
	 */
	private boolean checking = false;
	/**
	 * Sent as a field in each report, then incremented only after a report is fully built. A
	 * report cut short by an exception reuses the same count next time.
	 */
	private int reportCount = 0;
	/**
	 * Default is one hour (3,600,000 ms). `cs` may replace it with a two-digit hour count taken
	 * from the license string.
	 */
	private int checkIntervalMs = 60 * 60 * 1000;
	
	/**
	 * Null unless a proxy host property is set. When set, every request in `sendRequest` goes
	 * through this HTTP proxy.
	 */
	private Proxy proxy = null;
	/**
	 * Read independently of the host. They are used only when a proxy exists and both values are
	 * non-null.
	 */
	private String proxyUser = null;
	private String proxyPassword = null;
	
	/**
	 * The running background check, or null. `MR.run` clears it under the owner's lock when it
	 * finishes.
	 */
	private MR validationThread = null;
	
	/**
	 * Reads proxy settings from the server properties. A proxy object is built only when the host
	 * property is present, with the port defaulting to 8080. Any exception, including a missing
	 * server instance, is swallowed, so construction always succeeds and requests fall back to
	 * direct connections.
	 */
	public SubCL()
	{
		try
		{
			IServer server = Server.getInstance();
			if (server != null)
			{
				// get proxy info
				String proxyHost = server.getProperties().getPropertyStr(Base64.insert("", 68 - 56), null);
				if (proxyHost != null)
				{
					int proxyPort = server.getProperties().getPropertyInt(FileChunk.getChars(31 * 3, ""), 8080);
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
				}
				
				// The second argument is the current field value, which is still null here, so an
				// absent property leaves the field null.
				proxyUser = server.getProperties().getPropertyStr(FileChunk.getChars(23 - -29, ""), proxyUser);
				proxyPassword = server.getProperties().getPropertyStr(FileChunk.getChars(23 + 33, ""), proxyPassword);
			}
		}
		catch(Exception e)
		{
		}

	}
	
	/**
	 * Connect timeout in milliseconds, as used by `sendRequest`.
	 */
	public int gct()
	{
		return connectTimeout;
	}

	/**
	 * Takes effect on the next request; a connection already open keeps its old timeout.
	 */
	public void sct(int connectTimeout)
	{
		this.connectTimeout = connectTimeout;
	}
	
	/**
	 * Joins each map entry as key, separator constant, value, putting a separator constant between
	 * entries. Order follows `HashMap` iteration, so the server must not depend on parameter
	 * order. Values are appended as they are, with no escaping; an empty map yields an empty
	 * string. The result travels as a request header value, not as a body.
	 */
	private final String encodeParams(Map<String,String> params) 
	{
	    Iterator<String> i = params.keySet().iterator();
	    
	    StringBuffer bb = new StringBuffer();
	    
	    while (i.hasNext()) 
	    {
	        String key = (String)i.next();
	        String value = params.get(key);
	        
	        if (bb.length() > 0)
	        	bb.append(FileChunk.getChars(-9 - -28, ""));
	            
	        bb.append(key+Base64.insert("", 21 * 19)+value+"");
	    }
	    
	    return bb.toString();
	}
	
	/**
	 * Sends one HTTP request and returns the whole response body, read into memory. When
	 * `responseHeaders` is non-null it is filled with the response header fields. The callers in
	 * this class ignore the returned body and act only on the headers. Any connection or I/O
	 * failure propagates as an exception, and each caller maps that to result code 4.
	 */
	private final byte[] sendRequest(String url, String method, byte[] body, Map<String,String> requestProperties, Map<String, List<String>> responseHeaders) throws Exception
	{
		DataInputStream in = null;
		OutputStream out = null;
		
		URL urlObj = new URL(url);
		
		HttpURLConnection conn = null;
		
		if (this.proxy != null)
		{
			conn = (HttpURLConnection) urlObj.openConnection(proxy);	
			
			// proxy authorization
			if (proxyUser != null & proxyPassword != null)
			{
				// calculate authorization header with proxy user/password
				String userPassword = proxyUser+""+proxyPassword;
				byte[] encoded = Base64.encodeBytes(userPassword.getBytes()).getBytes();
				String apv = Base64.insert("", 1080 / 212)+new String(encoded);
				conn.setRequestProperty(Base64.insert("", -37 - -48), apv);
			}
		}
		else
		{
			conn = (HttpURLConnection) urlObj.openConnection();
		}
		
		// Only the connect phase is bounded by `gct()`; reading the response waits with no
		// explicit limit set here.
		conn.setConnectTimeout(gct());
		
		// A null `method` leaves the connection's default request method in place. The hello, key
		// and validate stages all pass null.
		if (method != null)
			conn.setRequestMethod(method);
		
		conn.setDoInput(true);
		// Output is enabled even for requests without a body. No output stream is opened in that
		// case.
		conn.setDoOutput(true);
		conn.setUseCaches(false);
		
		conn.setRequestProperty(Base64.insert("", 1007 / 184), "");
		
		// The length header is computed from the raw body bytes, so it matches exactly what
		// `out.write` sends below.
		if (body != null)
			conn.setRequestProperty(FileChunk.getChars(1324 / 192, ""), body.length+"");
		
		// Caller-supplied properties are applied after the built-in ones, so a caller key with the
		// same name replaces them.
		if (requestProperties != null)
		{
			for (String key : requestProperties.keySet())
			{
				conn.setRequestProperty(key, requestProperties.get(key));
			}
		}
		
		// The body must be written before `getInputStream`, which is the point where the request
		// is completed and the response status is read.
		if (body != null)
		{
			out = conn.getOutputStream();
			out.write(body);
			out.flush();
		}
		
		// send the request
		in = new DataInputStream(conn.getInputStream());
		
		ByteArrayOutputStream bb = new ByteArrayOutputStream();
	    DataOutputStream bbout = new DataOutputStream(bb);
		
		int len = 0;
		int maxBlockSize = 65536;
		
		byte[] block = new byte[maxBlockSize];
			
		// loop of the bytes
		while((len = in.read(block, 0, maxBlockSize)) != -1)
		{
			bbout.write(block, 0, len);
			Thread.sleep(1);
		}
		
		// Headers are copied only after the body has been fully read. A failure during the read
		// therefore leaves the caller's map empty.
		if (responseHeaders != null)
			responseHeaders.putAll(conn.getHeaderFields());

		in.close();
		in = null;
		
		return bb.toByteArray();
	}
	
	/**
	 * Stage one of a session. It sends four parameters, including a fresh client nonce from
	 * `ses.generateNonce()`, plus the session cookies, with no body. It checks a status header,
	 * then authorizes the realm and stores the server nonce and realm in `ses` for `exchangeKey`.
	 * Returns 0 on success, 4 when the request fails, 5 when the status header value differs, 2
	 * when realm, nonce or authorization checks fail, and 1 for any other exception.
	 */
	private final int sendHello(String url, SubSes ses)
	{
		int resultCode = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String,String> requestProperties = new HashMap<String, String>();
			
	        // build the hello request
	        Map<String,String> params = new HashMap<String, String>();

	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(22)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)), ses.generateNonce());
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)), RTMPRequestAdapter.fN(ModuleConnect.getNS(26)));

	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
			
			try
			{
				sendRequest(url, null, null, requestProperties, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			// All checks below read this single-valued map from the session, not the raw
			// list-valued headers.
			Map<String, String> hdrs = ses.processHeaders(responseHeaders);

			String keyName = hdrs.get(FileChunk.getChars(11 * 57, ""));
			// A missing status header makes `keyName` null and throws here. The outer catch then
			// leaves the result at 1.
			if (!keyName.equals(FileChunk.getChars(56 + 78, "")))
			{
				return 5;
			}
			
			String realm = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)));
			if (realm == null)
			{
				return 2;
			}
			
			if (!ses.authorize(realm, RTMPRequestAdapter.fN(ModuleConnect.getNS(26))))
			{
				return 2;
			}
			
			String nonce = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(14)));
			// The nonce is stored before the null test, so a missing nonce is recorded as null and
			// the method then returns 2.
			ses.setServerNonce(nonce);
			if (nonce == null)
			{
				return 2;
			}
			
			realm = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(16)));
			// Same order as the nonce: the value is stored first and then checked. `exchangeKey`
			// later reads both through `ses`.
			ses.setServerRealm(realm);
			if (realm == null)
			{
				return 2;
			}
			
			resultCode = 0;
		}
		catch(Exception e)
		{
		}
		
		return resultCode;
	}
	
	/**
	 * Stage two. It sends the authorization response only when `sendHello` stored both a server
	 * nonce and a realm. It always sends the session's `getDHKey()` value. The server's public
	 * value from the response is passed to `ses.calculateEncryptionKey`, and success requires
	 * `getEncKey()` to be non-null afterwards. Returns 0, 4 for transport failure, 5 for a status
	 * mismatch, 6 for a missing server value or key, and 1 otherwise.
	 */
	private final int exchangeKey(String url, SubSes ses)
	{
		int resultCode = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String,String> requestProperties = new HashMap<String, String>();
			
	        Map<String,String> params = new HashMap<String, String>();

	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(23)));
	        
	        String nonce = ses.getServerNonce();
	        // When the nonce or realm is absent, the request still goes out, just without the
	        // authorization parameter. The server then decides whether to accept it.
	        if (nonce != null)
	        {
	        	String realm = ses.getServerRealm();
	        	if (realm != null)
	        	{
		        	String authVal = ses.getAuhtorizeResponse(nonce, realm);
		        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(15)), authVal);
	        	}
	        }
	        
	        String dhKey = ses.getDHKey();
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(17)), dhKey);

	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(url, null, null, requestProperties, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> hdrs = ses.processHeaders(responseHeaders);

			String keyName = hdrs.get(Base64.insert("", 14 + 27));
			if (!keyName.equals(Base64.insert("", 23 * 31)))
			{
				return 5;
			}
			
			String serverPubKey = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(18)));
			if (serverPubKey == null)
			{
				return 6;
			}
			
			// `validateSerial` and `sendReport` encode their payloads through this session
			// afterwards, so this key must exist before either runs.
			ses.calculateEncryptionKey(serverPubKey);
			if (ses.getEncKey() == null)
			{
				return 6;
			}
			
			resultCode = 0;
		}
		catch(Exception e)
		{
		}
		
		return resultCode;
	}
	
	/**
	 * Stage three. The serial number is encoded by `ses.encodeToStr` and sent with a mode
	 * parameter. The response must carry an authorization value equal to `ses.getValidateResponse`
	 * for the serial; otherwise it returns 3. A second, optional header is compared only when
	 * present, and a mismatch there returns 7. Both 3 and 7 are treated as definitive rejections
	 * by `performCheck`, `cs` and `MR`.
	 */
	private final int validateSerial(String url, SubSes ses)
	{
		int resultCode = 1;
		
		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String,String> requestProperties = new HashMap<String, String>();
			
	        Map<String,String> params = new HashMap<String, String>();

	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(24)));

	        // `getBytes()` uses the platform default charset. The same bytes feed
	        // `getValidateResponse` below through `getSerialNumber`.
	        byte[] dataBytes = ses.getSerialNumber().getBytes();
	        String dataStr = ses.encodeToStr(dataBytes,0,dataBytes.length);
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(20)), dataStr);
	        // The default mode value is put first. The block below may overwrite it when the
	        // decoded license string contains a marker; any exception there keeps the default.
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(129)));
	        try
	        {
		        String pro = (String)MediaStreamBase.sinfo.get("");
		        BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
		        // This decode of the license text with the modulus bytes recurs throughout the
		        // class. Each decision depends on whether a marker string occurs in the decoded
		        // text.
		        pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
		        if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(127))) >= 0)
		        	params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(96)), RTMPRequestAdapter.fN(ModuleConnect.getN(130)));
	        }
			catch (Exception e) {}
	        
	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());

			try
			{
				sendRequest(url, null, null, requestProperties, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> hdrs = ses.processHeaders(responseHeaders);

			String status = hdrs.get(FileChunk.getChars(41 * 25, ""));
			if (!status.equals(FileChunk.getChars(46 - -35, "cbc")))
			{
				return 5;
			}
			
			String authVal = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getNS(21)));
			if (authVal == null)
			{
				return 3;
			}
			
			if(!authVal.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
			{
				return 3;
			}
			
			authVal = hdrs.get(RTMPRequestAdapter.fN(ModuleConnect.getN(170)));
			// A null second header is accepted, so servers that omit it can still return success.
			if (authVal != null && !authVal.equals(ses.getValidateResponse(ses.getSerialNumber(), RTMPRequestAdapter.fN(ModuleConnect.getNS(36)))))
			{
				return 7;
			}
			
			
			resultCode = 0;
		}
		catch(Exception e)
		{
		}
		
		return resultCode;
	}
	
	/**
	 * Builds a newline-separated list of label and value lines: the version string, MAC list,
	 * serial number, report count, GUIDs, several system properties, the processor count, plugin
	 * names, and, when non-empty, the license usage block. Each property read has its own catch
	 * that substitutes a constant. An exception anywhere else stops the build, keeps the lines
	 * already appended, and skips the `reportCount` increment.
	 */
	private final StringBuffer buildSystemReport(SubSes ses)
	{
		StringBuffer report = new StringBuffer();
		
		try
		{

	        // add the system info
	        String propVal = null;
	        
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(27))+""+RTMPRequestAdapter.fN(ModuleConnect.getNS(35))+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(28))+""+ses.getWowzaProVersion()+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(29))+""+ses.getMacAddress()+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(30))+""+ses.getSerialNumber()+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(70))+""+(reportCount)+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(87))+""+serverGUID+"\n");
	        report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(94))+""+sessionGUID+"\n");
	        
	        // get system properties
			Base64.insert("", 15 + 68);
			try
			{
				// The per-property catch means a `SecurityException` from `System.getProperty`
				// yields a constant placeholder instead of losing the rest of the report.
				propVal = System.getProperty(Base64.insert("", 2 - -49));
			} catch (Exception e) {propVal = Base64.insert("", 942 / 204);}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(79))+""+propVal+"\n");
			
			Base64.insert("", 853 / 237);
			try
			{
				propVal = System.getProperty(Base64.insert("", 41 * 43));
			} catch (Exception e) {propVal = Base64.insert("", 698 / 105);}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(80))+""+propVal+"\n");
			
			Base64.insert("", 19 + 102);
			try
			{
				propVal = System.getProperty(FileChunk.getChars(24 - -6, ""));
			} catch (Exception e) {propVal = FileChunk.getChars(851 / 240, "");}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(81))+""+propVal+"\n");
			
			FileChunk.getChars(25 * 47, "");
			try
			{
				propVal = Runtime.getRuntime().availableProcessors()+"";
			} catch (Exception e) {propVal = Base64.insert("", 13 * 53);}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(82))+""+propVal+"\n");
			
			FileChunk.getChars(-16 - 51, "");
			try
			{
				propVal = System.getProperty(FileChunk.getChars(476 / 73, ""));
			} catch (Exception e) {propVal = Base64.insert("", 57 * 35);}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(83))+""+propVal+"\n");
			
			FileChunk.getChars(39 - -60, "");
			try
			{
				propVal = System.getProperty(Base64.insert("", 63 * 17));
			} catch (Exception e) {propVal = FileChunk.getChars(19 - 29, "");}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(84))+""+propVal+"\n");
			
			FileChunk.getChars(1316 / 220, "");
			try
			{
				propVal = System.getProperty(FileChunk.getChars(43 * 23, ""));
			} catch (Exception e) {propVal = FileChunk.getChars(105 - 99, "");}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(85))+""+propVal+"\n");
			
			FileChunk.getChars(39 - -19, "");
			try
			{
				propVal = System.getProperty(FileChunk.getChars(108 - 10, ""));
			} catch (Exception e) {propVal = Base64.insert("", 68 + 118);}
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getNS(86))+""+propVal+"\n");
			
			// A null plugin list throws in the loop. The outer catch then returns the report built
			// so far, without the plugin and license lines.
			List<String> plugins = (List<String>)MediaStreamBase.sinfo.get(FileChunk.getChars(61 * 17, "")); 
			String pluginStr = "";
			for (String pluginEntry : plugins)
			{
				// Only the first field of each split entry is kept, so any extra fields per plugin
				// are dropped.
				String[] pi = pluginEntry.split(FileChunk.getChars(1040 / 154, ""));
				if (pi.length >= 1)
				{
					if (pluginStr.length() > 0)
						pluginStr += "";
					
					pluginStr += pi[0];
				}
			}
	        
			report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(157))+""+pluginStr+"\n");
			
			// The license block is appended only when `collectLicenseInfo` produced text. Any
			// failure inside it returns an empty string.
			String licInfo = collectLicenseInfo();
			if (licInfo.length() > 0)
				report.append(RTMPRequestAdapter.fN(ModuleConnect.getN(158))+""+licInfo+"\n");
			
			// Runs only when every step above succeeded, so the counter counts complete reports.
			reportCount++;
		}
		catch(Exception e)
		{
		}
		
		return report;
	}
	
	/**
	 * Only when the decoded license text contains a marker does this gather usage data. It first
	 * counts feature markers, using `indexOf > 0` so a marker at position 0 does not count. It
	 * then drains each session tracker with a key derived from `ModuleConnect.lc`, checking the
	 * key after each call and exiting the process on any mismatch. The usage arrays become four
	 * sections, which are concatenated into the result. Any exception before the final assignment
	 * returns an empty string.
	 */
	private final String collectLicenseInfo()
	{
		String licInfo = "";

		try
		{
	        String pro = (String)MediaStreamBase.sinfo.get("");
	        BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
	        pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);

			if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(168))) >= 0)
			{
				int connSimple = 0;
				int connEnt = 0;
				int connVideo = 0;
				int connManager = 0;
				int dirWatch = 0;
				
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(134))) > 0) connSimple++;
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(140))) > 0) connSimple++;
				
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(136))) > 0) connEnt++;
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(142))) > 0) connEnt++;
				
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(138))) > 0) connVideo++;
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(144))) > 0) connVideo++;				
				
				if(pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(148))) > 0) connManager++;
				
				// Splits the license text into entries and reads an integer from the matching
				// entry. A non-numeric value throws `NumberFormatException`, and the method
				// returns an empty string.
				String[] proItems = pro.split(FileChunk.getChars(1169 / 234, ""));
				for(int i=0;i<proItems.length;i++)
				{
					String[] licItem = proItems[i].split(Base64.insert("", 353 / 105));
					if (licItem.length == 2 && licItem[0].equals(""))
					{
						dirWatch = Integer.parseInt(licItem[1]);
					}
				}
				
				Server server = Server.getInstance();
				byte[] modulus = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 917 / 245))).toByteArray();
				byte[] modulusExtra = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 25 * 9))).toByteArray();
				
				// expected license code after a tracker has processed its key
				byte[] expectedCode = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, expectedCode, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					expectedCode[i] ^= modulus[(i+11)%modulus.length];
					expectedCode[i] ^= modulusExtra[(i+6)%modulusExtra.length];
				}
				
				// Each tracker key starts as `lc` XORed only with the first modulus at offset 11,
				// which is 0x13 in the example above. The check after `getAndClear` passes only
				// where that call has changed each key byte to match `expectedCode`.
				Server.ProtocolUsageSessionTracker usageTracker = server.getProtocolUsageTracker();
				byte[] protocolKey = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, protocolKey, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					protocolKey[i] ^= modulus[(i+11)%modulus.length];
				// `protocolUsage` is read later only at row 1, columns 0 to 10. A returned array
				// with fewer rows or columns throws, and the method returns an empty string.
				boolean[][] protocolUsage = usageTracker.getAndClear(protocolKey);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (protocolKey[i] != expectedCode[i])
					{
						// Logs the mismatching byte pair and ends the JVM with status 1. No report
						// is sent for this cycle.
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 532 / 109)+protocolKey[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				// The same derive, drain and verify sequence repeats for each tracker id. Every
				// tracker is drained exactly once per report, in the order written, before its
				// section is built.
				Server.LicenseSessionTracker tracker11 = server.getLicenseTracker(11);
				byte[] key11 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key11, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key11[i] ^= modulus[(i+11)%modulus.length];
				long[] usage11 = tracker11.getAndClear(key11);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key11[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 103 + 15)+key11[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker12 = server.getLicenseTracker(12);
				byte[] key12 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key12, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key12[i] ^= modulus[(i+11)%modulus.length];
				long[] usage12 = tracker12.getAndClear(key12);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key12[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 42 + 57)+key12[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker14 = server.getLicenseTracker(14);
				byte[] key14 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key14, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key14[i] ^= modulus[(i+11)%modulus.length];
				long[] usage14 = tracker14.getAndClear(key14);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key14[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(175 / 47, "")+key14[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker15 = server.getLicenseTracker(15);
				byte[] key15 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key15, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key15[i] ^= modulus[(i+11)%modulus.length];
				long[] usage15 = tracker15.getAndClear(key15);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key15[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", -60 - 37)+key15[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker16 = server.getLicenseTracker(16);
				byte[] key16 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key16, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key16[i] ^= modulus[(i+11)%modulus.length];
				long[] usage16 = tracker16.getAndClear(key16);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key16[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 100 + 32)+key16[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker17 = server.getLicenseTracker(17);
				byte[] key17 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key17, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key17[i] ^= modulus[(i+11)%modulus.length];
				long[] usage17 = tracker17.getAndClear(key17);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key17[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1010 / 179, "")+key17[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker18 = server.getLicenseTracker(18);
				byte[] key18 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key18, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key18[i] ^= modulus[(i+11)%modulus.length];
				long[] usage18 = tracker18.getAndClear(key18);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key18[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(76 + 76, "")+key18[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker19 = server.getLicenseTracker(19);
				byte[] key19 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key19, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key19[i] ^= modulus[(i+11)%modulus.length];
				long[] usage19 = tracker19.getAndClear(key19);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key19[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(19 - -62, "")+key19[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker13 = server.getLicenseTracker(13);
				byte[] key13 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key13, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key13[i] ^= modulus[(i+11)%modulus.length];
				long[] usage13 = tracker13.getAndClear(key13);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key13[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(42 + 6, "")+key13[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker1 = server.getLicenseTracker(1);
				byte[] key1 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key1, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key1[i] ^= modulus[(i+11)%modulus.length];
				long[] usage1 = tracker1.getAndClear(key1);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key1[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(-51 + 60, "")+key1[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker2 = server.getLicenseTracker(2);
				byte[] key2 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key2, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key2[i] ^= modulus[(i+11)%modulus.length];
				long[] usage2 = tracker2.getAndClear(key2);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key2[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(49 * 23, "")+key2[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				// connection counts
				StringBuffer countsSection = new StringBuffer();
				countsSection.append("");
				countsSection.append(Base64.insert("", 237 / 51));
				// The `connVideo` count reaches 2 only when both of its markers occur after
				// position 0 in the license text.
				countsSection.append(FileChunk.getChars(1007 / 176, "")+(connVideo >= 2 ? FileChunk.getChars(19 + 90, "") : Base64.insert("", 37 + 41))+"");
				countsSection.append(FileChunk.getChars(39 * 25, "")+dirWatch+"");
				countsSection.append(Base64.insert("", 48 - 53)+(connManager > 0 ? Base64.insert("", 1512 / 238) : Base64.insert("", 99 + 50))+"");
				if (usage1 != null)
				{
					countsSection.append(FileChunk.getChars(846 / 191, "")+usage1[0]+"");
					countsSection.append(FileChunk.getChars(53 * 3, "")+usage1[1]+"");
					countsSection.append(FileChunk.getChars(25 * 7, "")+usage1[2]+"");
				}
				if (usage2 != null)
				{
					countsSection.append(FileChunk.getChars(325 / 53, "")+usage2[0]+"");
					countsSection.append(FileChunk.getChars(315 / 103, "")+usage2[1]+"");
					countsSection.append(FileChunk.getChars(684 / 191, "")+usage2[2]+"");
				}
				if (usage11 != null)
				{
					countsSection.append(FileChunk.getChars(666 / 123, "")+usage11[0]+"");
					countsSection.append(Base64.insert("", 29 * 55)+usage11[1]+"");
					countsSection.append(FileChunk.getChars(11 * 55, "")+usage11[2]+"");
				}
				if (usage12 != null)
				{
					countsSection.append(FileChunk.getChars(51 * 53, "")+usage12[0]+"");
					countsSection.append(FileChunk.getChars(35 * 25, "")+usage12[1]+"");
					countsSection.append(Base64.insert("", 39 * 23)+usage12[2]+"");
				}
				if (usage13 != null)
				{
					countsSection.append(FileChunk.getChars(-35 - -22, "")+usage13[0]+"");
					countsSection.append(Base64.insert("", 25 + 43)+usage13[1]+"");
					countsSection.append(Base64.insert("", 11 + 10)+usage13[2]+"");
				}
				if (usage14 != null)
				{
					countsSection.append(Base64.insert("", 52 - 23)+usage14[0]+"");
					countsSection.append(Base64.insert("", 47 * 39)+usage14[1]+"");
					countsSection.append(FileChunk.getChars(37 * 33, "")+usage14[2]+"");
				}
				if (usage15 != null)
				{
					countsSection.append(FileChunk.getChars(21 * 3, "")+usage15[0]+"");
					countsSection.append(Base64.insert("", 219 / 45)+usage15[1]+"");
					countsSection.append(Base64.insert("", -56 - -50)+usage15[2]+"");
				}
				if (usage16 != null)
				{
					countsSection.append(FileChunk.getChars(706 / 140, "")+usage16[0]+"");
					countsSection.append(Base64.insert("", 729 / 113)+usage16[1]+"");
					countsSection.append(Base64.insert("", 1411 / 230)+usage16[2]+"");
				}
				if (usage17 != null)
				{
					countsSection.append(Base64.insert("", 463 / 90)+usage17[0]+"");
					countsSection.append(FileChunk.getChars(44 - 41, "")+usage17[1]+"");
					countsSection.append(Base64.insert("", 39 * 49)+usage17[2]+"");
				}
				if (usage18 != null)
				{
					countsSection.append(Base64.insert("", 509 / 106)+usage18[0]+"");
					countsSection.append(Base64.insert("", 392 / 68)+usage18[1]+"");
					countsSection.append(FileChunk.getChars(1176 / 221, "")+usage18[2]+"");
				}
				if (usage19 != null)
				{
					countsSection.append(FileChunk.getChars(1174 / 223, "")+usage19[0]+"");
					countsSection.append(FileChunk.getChars(47 * 61, "")+usage19[1]+"");
					countsSection.append(Base64.insert("", -2 - -24)+usage19[2]+"");
				}
				// Drops the final character, which is the separator left by the last append.
				countsSection.setLength(countsSection.length()-1);
				countsSection.append("");
				
				// Tracker 3 is drained only after the counts section is built, and its entry at
				// index 1 feeds the flags section.
				Server.LicenseSessionTracker tracker3 = server.getLicenseTracker(3);
				byte[] key3 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key3, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key3[i] ^= modulus[(i+11)%modulus.length];
				long[] usage3 = tracker3.getAndClear(key3);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key3[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 118 - 72)+key3[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				// Flags section. One value depends on both `connEnt` markers being present.
				// Another depends on whether tracker 3 reported a positive count at index 1.
				StringBuffer flagsSection = new StringBuffer();
				flagsSection.append("");
				flagsSection.append(FileChunk.getChars(63 * 5, ""));
				flagsSection.append(Base64.insert("", -63 - -4)+(connEnt >= 2 ? FileChunk.getChars(14 - -14, "") : Base64.insert("", 59 * 33))+"");
				if (usage3 != null)
				{
					flagsSection.append(Base64.insert("", 80 + 104)+(usage3[1] > 0 ? Base64.insert("", 49 * 31) : Base64.insert("", 59 + 21))+"");
				}
				flagsSection.setLength(flagsSection.length()-1);
				flagsSection.append("");
				
				Server.LicenseSessionTracker tracker4 = server.getLicenseTracker(4);
				byte[] key4 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key4, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key4[i] ^= modulus[(i+11)%modulus.length];
				long[] usage4 = tracker4.getAndClear(key4);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key4[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(27 * 17, "")+key4[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker9 = server.getLicenseTracker(9);
				byte[] key9 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key9, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key9[i] ^= modulus[(i+11)%modulus.length];
				long[] usage9 = tracker9.getAndClear(key9);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key9[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(47 * 11, "")+key9[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker5 = server.getLicenseTracker(5);
				byte[] key5 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key5, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key5[i] ^= modulus[(i+11)%modulus.length];
				long[] usage5 = tracker5.getAndClear(key5);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key5[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(63 - 61, "")+key5[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker10 = server.getLicenseTracker(10);
				byte[] key10 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key10, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key10[i] ^= modulus[(i+11)%modulus.length];
				long[] usage10 = tracker10.getAndClear(key10);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key10[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(1175 / 233, "")+key10[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker6 = server.getLicenseTracker(6);
				byte[] key6 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key6, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key6[i] ^= modulus[(i+11)%modulus.length];
				long[] usage6 = tracker6.getAndClear(key6);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key6[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 4 - 26)+key6[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				Server.LicenseSessionTracker tracker7 = server.getLicenseTracker(7);
				byte[] key7 = new byte[ModuleConnect.lc.length];
				System.arraycopy(ModuleConnect.lc, 0, key7, 0, ModuleConnect.lc.length);
				for(int i=0;i<ModuleConnect.lc.length;i++)
					key7[i] ^= modulus[(i+11)%modulus.length];
				long[] usage7 = tracker7.getAndClear(key7);
				for(int i=0;i<ModuleConnect.lc.length;i++)
				{
					if (key7[i] != expectedCode[i])
					{
						WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(189 / 36, "")+key7[i]+""+expectedCode[i]);
						System.exit(1);
					}
				}
				
				// Each tracker flag is chosen by whether entry 1 of that tracker's array is
				// positive. Null arrays are simply omitted.
				StringBuffer trackerFlagsSection = new StringBuffer();
				trackerFlagsSection.append("");
				trackerFlagsSection.append(FileChunk.getChars(35 + 106, ""));
				// Two `connSimple` markers must both occur after position 0 to select the first
				// constant.
				trackerFlagsSection.append(FileChunk.getChars(79 + 88, "")+(connSimple >= 2 ? Base64.insert("", 928 / 188) : FileChunk.getChars(39 * 37, ""))+"");
				if (usage4 != null)
				{
					trackerFlagsSection.append(Base64.insert("", 10 - -3)+(usage4[1] > 0 ? FileChunk.getChars(353 / 52, "") : FileChunk.getChars(120 - 69, ""))+"");
				}
				if (usage5 != null)
				{
					trackerFlagsSection.append(Base64.insert("", 25 * 51)+(usage5[1] > 0 ? Base64.insert("", 82 - 73) : Base64.insert("", -60 - 30))+"");
				}
				if (usage6 != null)
				{
					trackerFlagsSection.append(FileChunk.getChars(844 / 122, "")+(usage6[1] > 0 ? FileChunk.getChars(101 - 12, "") : FileChunk.getChars(100 - 11, ""))+"");
				}
				if (usage7 != null)
				{
					trackerFlagsSection.append(FileChunk.getChars(-19 + 27, "")+(usage7[1] > 0 ? FileChunk.getChars(62 - -53, "") : FileChunk.getChars(13 - -36, ""))+"");
				}
				if (usage9 != null)
				{
					trackerFlagsSection.append(Base64.insert("", 790 / 225)+(usage9[1] > 0 ? FileChunk.getChars(37 * 63, "") : Base64.insert("", 1200 / 227))+"");
				}
				if (usage10 != null)
				{
					trackerFlagsSection.append(Base64.insert("", 47 * 27)+(usage10[1] > 0 ? Base64.insert("", 53 * 13) : Base64.insert("", 29 * 19))+"");
				}
				trackerFlagsSection.setLength(trackerFlagsSection.length()-1);
				trackerFlagsSection.append("");
				
				// protocol usage flags
				StringBuffer protocolSection = new StringBuffer();
				protocolSection.append("");
				protocolSection.append(Base64.insert("", -11 - 45));
				if (protocolUsage != null)
				{
					protocolSection.append(FileChunk.getChars(61 + 90, "")+protocolUsage[1][0]+"");
					protocolSection.append(FileChunk.getChars(49 - -21, "")+protocolUsage[1][1]+"");
					protocolSection.append(Base64.insert("", 97 + 103)+protocolUsage[1][2]+"");
					protocolSection.append(Base64.insert("", 884 / 231)+protocolUsage[1][3]+"");
					protocolSection.append(FileChunk.getChars(70 + 14, "")+protocolUsage[1][4]+"");
					protocolSection.append(FileChunk.getChars(651 / 115, "")+protocolUsage[1][5]+"");
					protocolSection.append(FileChunk.getChars(38 - -46, "")+protocolUsage[1][6]+"");
					protocolSection.append(Base64.insert("", 33 * 43)+protocolUsage[1][7]+"");
					protocolSection.append(FileChunk.getChars(1188 / 183, "")+protocolUsage[1][8]+"");
					protocolSection.append(Base64.insert("", 3 * 25)+protocolUsage[1][9]+"");
					protocolSection.append(FileChunk.getChars(661 / 194, "")+protocolUsage[1][10]+"");
					// The trailing-character trim happens only inside the non-null branch, so an
					// empty section keeps its header text intact.
					protocolSection.setLength(protocolSection.length()-1);
				}
				protocolSection.append("");
				
				// Assigned only after all four sections succeed. An earlier exception leaves
				// `licInfo` empty, and `buildSystemReport` omits the line.
				licInfo = ""+countsSection.toString()+""+flagsSection.toString()+""+trackerFlagsSection.toString()+""+protocolSection.toString()+"";
			}
		}
		catch(Exception e)
		{
		}
		
		return licInfo;
	}

	/**
	 * Returns null when `Bootstrap.getServerHome(2)` is null. Callers treat null as having no
	 * state file and skip all file work. The file is not created here.
	 */
	private final File getStateFile()
	{
		String path = null;
		File stateFile = null;
		
		String confDir = Bootstrap.getServerHome(2);
		if (confDir != null)
		{
			path = confDir+Base64.insert("", 927 / 229);
			stateFile = new File(path);
		}
		
		return stateFile;
	}
	
	/**
	 * Appends a line made of a constant prefix and a random long seeded from the clock, closes the
	 * file, rereads every line, and returns true only if that exact line reads back. Each call
	 * leaves its test line in the file until the next `loadPendingLogLines` deletes it. Any
	 * failure returns false.
	 */
	private final boolean isStateFileWritable()
	{
		boolean writable = false;
		
		try
		{
			// try to write a line to the file
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				// write a random line to the file
				long cd = (new Random(System.currentTimeMillis())).nextLong();
				String testLine = FileChunk.getChars(1113 / 164, "")+cd;
				boolean appendLine = true;
				BufferedWriter out = null;
				
				try
				{
				    // Opened in append mode, so existing pending reports are kept while testing.
				    FileWriter fstream = new FileWriter(stateFile, appendLine);
				    out = new BufferedWriter(fstream);
				    out.write(testLine+"\n");
				}
				catch (Exception e)
				{
				}

				try
				{
					if (out != null)
						out.close();
					
					out = null;
				}
				catch (Exception e){}

				// try to read the same line
				List<String> lines = new ArrayList<String>();
				BufferedReader in = null;

				try
				{
					in = new BufferedReader(new FileReader(stateFile));
					String line;
					while ((line = in.readLine()) != null)
					{
						line = line.trim();
						if (line.length() > 0)
						{
							if (line.startsWith(""))
								lines.add(line);
						}
					}
				} 
				catch (Exception e){} 

				try
				{
					if (in != null)
						in.close();
				}
				catch (Exception e){}
				
				// Lines are trimmed before comparison, and the test line has no surrounding
				// spaces, so an intact write matches exactly.
				if (lines.contains(testLine))
					writable = true;
		    }
		}
		catch (Exception e) {}
		
		return writable;
	}
	
	/**
	 * Reads the encrypted report lines, deletes the file, and returns the lines that decrypt and
	 * parse. The file is removed before decryption, so anything not returned here is gone for
	 * good. Callers must rewrite whatever they still need through `savePendingLogLines`. When the
	 * admin GUID is null, nothing is decrypted and the lines are still deleted.
	 */
	private final List<DelayedLogLine> loadPendingLogLines()
	{
		List<DelayedLogLine> logLines = new ArrayList<DelayedLogLine>();
		
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				if (stateFile.exists())
				{
					// load the pending lines, skipping the writability test lines
					List<String> encryptedLines = new ArrayList<String>();
					BufferedReader in = null; 
					try
					{
						in = new BufferedReader(new FileReader(stateFile)); 
						String line = null;
						while ((line = in.readLine()) != null)
						{
							line = line.trim();
							if (line.length() > 0)
							{
								if (!line.startsWith(""))
									encryptedLines.add(line);
							}
						}
					} catch (Exception e){} 

					try
					{
						if (in != null)
							in.close();
					}
					catch (Exception e){}
					
					// clear file
					try
					{
						// Deleting here also removes the writability test lines. It lets
						// `savePendingLogLines`, which appends, start from an empty file.
						stateFile.delete();
					}
					catch (Exception e){}
					
					if (encryptedLines.size() > 0)
					{
						// decrypt
						String guid = Server.getInstance().getAdminGUID();
						if (guid != null)
						{
							// The key is the MD5 hash of the admin GUID plus a constant. MD5 gives
							// exactly 16 bytes, which is the length `setKey` uses below, so a
							// different GUID makes every stored line unreadable.
							byte[] key = MD5DigestUtils.generateHashBytes(guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
							
							for (String line : encryptedLines)
							{
								try
								{
									// A fresh RC4 instance per line matches `savePendingLogLines`,
									// which encrypts each line from a new cipher state. Reusing
									// one instance would shift the keystream and garble every line
									// after the first.
									RC4 enc = new RC4();
									enc.setKey(key, 0, 16);
									byte[] data = BufferUtils.decodeHexString(line);
									enc.encrypt(data, 0, data.length);
									line = new String(data);
								}
								catch (Exception e)
								{
								}
								
								if (line != null)
								{
									// Decrypted lines must carry the expected prefix and suffix
									// and split into at least four parts; anything else is
									// skipped. Part 2 is the epoch-millisecond time and part 3 the
									// Base64 report text.
									if (!line.startsWith(Base64.insert("", -27 - 21)))
										continue;
									
									if (!line.endsWith(FileChunk.getChars(15 * 15, "")))
										continue;
									
									String[] parts = line.split(FileChunk.getChars(57 + 103, ""));
									if (parts.length < 4)
										continue;
									
									long timeMillis = 0;
									
									try
									{
										// An unparsable time leaves 0, which becomes the epoch
										// date, so the line is still kept.
										timeMillis = Long.parseLong(parts[2]);
									}
									catch(Exception e){}
									
									Date timeDate = null;
									String logLine = null;
									
									try
									{
										timeDate = new Date(timeMillis);
										logLine = new String(Base64.decode(parts[3]));
									}
									catch(Exception e){}
									
									if (timeDate == null || logLine == null)
										continue;
									
									DelayedLogLine dll = new DelayedLogLine();
									// `dateText` is formatted in GMT with the default locale, then
									// a constant suffix is added. `sendReport` sends it as the
									// delayed date.
									FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 57 * 23), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);
									dll.date = timeDate;
									dll.dateText = df.format(timeDate)+FileChunk.getChars(112 + 99, "");
									dll.text = logLine;
									
									logLines.add(dll);
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e) {}
		
		return logLines;
	}
	
	/**
	 * Adds `lines` to whatever the file already holds and keeps at most the 10 newest, in order.
	 * For example, 8 stored plus 4 new makes 12, and the first two (oldest stored) are removed.
	 * The combined list is written back one encrypted hex line each. Calling `loadPendingLogLines`
	 * here deletes the file first, so the append below writes the full list into an empty file.
	 * Nothing is written when the GUID is null.
	 */
	private final void savePendingLogLines(List<DelayedLogLine> lines)
	{
		try
		{
			File stateFile = getStateFile();
			if (stateFile != null)
			{
				String guid = Server.getInstance().getAdminGUID();
				if (guid != null)
				{
					List<DelayedLogLine> loadedLines = loadPendingLogLines();
					if (loadedLines != null)
					{
						loadedLines.addAll(lines);
						
						// Trims from the front because loaded lines come first and new lines were
						// added after them.
						while(loadedLines.size() > 10)
							loadedLines.remove(0);
						
						byte[] key = MD5DigestUtils.generateHashBytes(guid+""+RTMPRequestAdapter.fN(ModuleConnect.getN(169)));
						
						BufferedWriter out = null;
						try
						{
						    FileWriter fstream = new FileWriter(stateFile, true);
						    out = new BufferedWriter(fstream);
							
						    // encrypt and write each line
						    for (DelayedLogLine dll : loadedLines)
						    {
								// Lines without text or date are skipped. Only `date.getTime()`
								// and the Base64 text are stored; `dateText` is rebuilt on load.
								if (dll.text == null || dll.date == null)
									continue;
								
								String b64Text = Base64.encodeBytes(dll.text.getBytes(), 8);
								String line = FileChunk.getChars(43 * 51, "")+dll.date.getTime()+""+b64Text+Base64.insert("", 61 * 53);
								
								RC4 enc = new RC4();
								enc.setKey(key, 0, 16);
								byte[] data = line.getBytes();
								enc.encrypt(data, 0, data.length);
								
								// Hex encoding keeps the cipher bytes free of line breaks, so the
								// one-line-per-record reads in `loadPendingLogLines` stay aligned.
								String testLine = BufferUtils.encodeHexString(data);
								out.write(testLine+"\n");
						    }
						}
						catch (Exception e){}
						
						try
						{
							if (out != null)
								out.close();
							
							out = null;
						}
						catch (Exception e){}
					}
				}
			}
		}
		catch (Exception e) {}
	}
	
	/**
	 * Stage four. It appends a delayed-or-current flag line to `data`, and for delayed reports
	 * also the `date` line. It encodes the whole buffer with the session's encoder and sends it as
	 * the request body with an explicit method. The caller's `StringBuffer` is modified in place.
	 * Returns 0, 4 for transport failure, 5 when the status header value differs, or 1 for other
	 * exceptions, such as a missing status header.
	 */
	private final int sendReport(String url, SubSes ses, StringBuffer data, boolean delayed, String date)
	{
		int resultCode = 1;

		try
		{
			Map<String, List<String>> responseHeaders = new HashMap<String, List<String>>();
			Map<String,String> requestProperties = new HashMap<String, String>();

	        Map<String,String> params = new HashMap<String, String>();

	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(13)), RTMPRequestAdapter.fN(ModuleConnect.getNS(35)));
	        params.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(19)), RTMPRequestAdapter.fN(ModuleConnect.getNS(25)));

	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(10)), encodeParams(params));
	        requestProperties.put(RTMPRequestAdapter.fN(ModuleConnect.getNS(12)), ses.getCookieValues());
	        
	        data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(159))+""+(delayed ? Base64.insert("", 55 + 46) : Base64.insert("", -50 - -4))+"\n");
			
	        if (delayed)
	        {
		        data.append(RTMPRequestAdapter.fN(ModuleConnect.getN(160))+""+date+"\n");
	        }
	        
	        byte[] dataBytes = data.toString().getBytes();
	        String dataStr = ses.encodeToStr(dataBytes,0,dataBytes.length);
	
			try
			{
				// This is the only request in the class with a body, so only here does
				// `sendRequest` add the content-length header.
				sendRequest(url, Base64.insert("", -44 - -56), dataStr.getBytes(), requestProperties, responseHeaders);
			}
			catch(Exception e)
			{
				return 4;
			}
			
			Map<String, String> hdrs = ses.processHeaders(responseHeaders);

			String status = hdrs.get(FileChunk.getChars(300 / 85, ""));
			if (!status.equals(Base64.insert("", 74 - 37)))
			{
				return 5;
			}
			
			resultCode = 0;
		}
		catch(Exception e)
		{
		}
		
		return resultCode;
	}
	
	/**
	 * Compares `licenseCode` byte by byte with `lc` XORed by `modulus[(z+11) % length]`. For
	 * example, `lc[2]`=0x21 and `modulus[13]`=0x01 must give `licenseCode[2]`=0x20. On each
	 * mismatch it logs a validation failure, and unless the decoded license text contains a marker
	 * it logs and exits with status 1. `licenseCode` must be at least as long as `lc`, or an
	 * `ArrayIndexOutOfBoundsException` reaches `cs`.
	 */
	private final void checkLicenseCode(byte[] licenseCode)
	{
		byte[] expectedCode = new byte[ModuleConnect.lc.length];
		System.arraycopy(ModuleConnect.lc, 0, expectedCode, 0, ModuleConnect.lc.length);
		
		BigInteger modulus = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(55 * 59, ""));		
		byte[] modulusBytes = modulus.toByteArray();

		for(int z = 0; z < expectedCode.length; z++)
			expectedCode[z] ^= modulusBytes[(z+11)%modulusBytes.length];
		
		// The loop does not stop after a mismatch when the process survives, so each differing
		// byte logs the failure again.
		for(int i = 0; i < ModuleConnect.lc.length; i++)
		{
			if (licenseCode[i] != expectedCode[i])
			{
				logValidationFailure();
				
				String pro = (String)MediaStreamBase.sinfo.get("");
				BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
				pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
				if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(16 - 3, ""));
					System.exit(1);
				}
			}
		}
	}
	
	/**
	 * Non-blocking scheduler meant to be called often. It does nothing before the first successful
	 * `cs` or while a check thread runs. Otherwise it starts a daemon `MR` once `checkIntervalMs`
	 * has elapsed. `lastCheckTime` is set when the thread starts, not when it ends. With
	 * `lastCheckTime`=1,000,000 and the default interval, a call at 4,599,999 does nothing and a
	 * call at 4,600,000 starts a check.
	 */
	public void pg()
	{
		try
		{
			long ctime = System.currentTimeMillis();
			
			synchronized (this)
			{
				if (lastCheckTime == -1)
					return;
				
				if (checking)
					return;
				
				long checkDiff = ctime - lastCheckTime;
				if (checkDiff >= checkIntervalMs)
				{
					lastCheckTime = ctime;
					checking = true;
					validationThread = new MR(this);
					// Daemon status means a running check never keeps the JVM alive at shutdown.
					validationThread.setDaemon(true);
					validationThread.start();
				}
			}
		}
		catch(Exception e)
		{
		}
	}

	/**
	 * Builds a message from constant parts 67 to 76. Blank parts are skipped, and each remaining
	 * part is echoed to standard output and given exactly one trailing space. The result is
	 * prefixed with either the numeric `type` or `baseStr`, the final space is trimmed, and the
	 * whole is logged as an error.
	 */
	private final void logError(int type, String baseStr)
	{
		String logStr = "";
		
		for(int i=67;i<=76;i++)
		{
			String part = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (part.trim().equals(""))
				continue;
			
			System.out.println(part);
			if (!part.endsWith(" "))
				part += " ";
			
			logStr += part;
		}
		
		if (baseStr == null)
			baseStr = ""+type+Base64.insert("", 4 + 125)+logStr;
		else
			baseStr = ""+baseStr+FileChunk.getChars(114 - 42, "")+logStr;
		
		if (baseStr.endsWith(" "))
			baseStr = baseStr.substring(0, baseStr.length()-1);
		
		WMSLoggerFactory.getLogger(null).error(baseStr);
	}

	/**
	 * Same assembly as `logError`, using constant parts 86 to 94 and no prefix. Used for serial
	 * rejections (codes 3 and 7) and license-code mismatches.
	 */
	private final void logValidationFailure()
	{
		String logStr = "";
		
		for(int i=86;i<=94;i++)
		{
			String part = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (part.trim().equals(""))
				continue;
			
			System.out.println(part);
			if (!part.endsWith(" "))
				part += " ";
			
			logStr += part;
		}
		
		if (logStr.endsWith(" "))
			logStr = logStr.substring(0, logStr.length()-1);
		WMSLoggerFactory.getLogger(null).error(logStr);
	}
	
	/**
	 * Same assembly using constant parts 77 to 85. Used in `cs` for every nonzero result other
	 * than 3 and 7.
	 */
	private final void logCheckFailure()
	{
		String logStr = "";
		
		for(int i=77;i<=85;i++)
		{
			String part = RTMPRequestAdapter.fN(ModuleConnect.getN(i));
			if (part.trim().equals(""))
				continue;
			
			System.out.println(part);
			if (!part.endsWith(" "))
				part += " ";
			
			logStr += part;
		}
		
		if (logStr.endsWith(" "))
			logStr = logStr.substring(0, logStr.length()-1);
		WMSLoggerFactory.getLogger(null).error(logStr);
	}

	/**
	 * Runs the first check synchronously, and the order matters. `checkLicenseCode` may exit.
	 * `collectSystemInfo` must fill the identity fields before `performCheck` copies them into
	 * sessions. Only a zero final result XORs `licenseCode` in place, registers a copy with this
	 * instance, and sets `lastCheckTime`, which enables `pg`. On failure `lastCheckTime` stays -1,
	 * so no periodic checks follow.
	 */
	public void cs(byte[] licenseCode)	
	{
		checkLicenseCode(licenseCode);
		
		collectSystemInfo();

		int result = 0;
		
		result = performCheck();
		
		if (result != 0)
		{
			try
			{
				// Failures other than the rejections 3 and 7 are turned into success when the
				// decoded license text contains a marker, so connectivity problems alone do not
				// block that case.
				if (result != 3 && result != 7)
				{
					String pro = (String)MediaStreamBase.sinfo.get("");
					BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
					pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
					if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) >= 0)
						result = 0;
				}
			}
			catch(Exception e){}
		}
		
		try
		{
			String pro = (String)MediaStreamBase.sinfo.get("");
			BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
			pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
			if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128))) >= 0)
			{
				// The interval is the two characters found 8 positions after the marker, read as
				// hours. "06" gives 6 × 3,600,000 = 21,600,000 ms. Non-numeric text gives 1 hour,
				// and too little remaining text throws, keeping the previous interval.
				int index = pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(128)));
		    	int start = index+8;
		    	
		    	// two digit check interval in hours
		    	String schStr = pro.substring(start, start+2);
		    	int sch = 1;
		    	try{sch = Integer.parseInt(schStr);}catch(Exception e){}
		    	
		    	checkIntervalMs = sch * 60 * 60 * 1000; 
			}
		}
		catch(Exception e){}
		
		if (result != 0)
		{
			switch(result)
			{
			case 3:
			case 7:
				logValidationFailure();
				break;
			default:
				logCheckFailure();
				break;
			}
		}
		else
		{
	        BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 31 * 57));
	        byte[] modulus = imod.toByteArray();
			// This changes the caller's array in place, XORing it with the modulus at offset 8.
			// The copy registered below is taken after the change.
			for(int j = 0; j < licenseCode.length; j++)
				licenseCode[j] ^= modulus[(j+8)%modulus.length];
			
			Map<String,Object> sinfo = (Map<String,Object>)MediaStreamBase.sinfo.get(Base64.insert("", 15 * 47));
		    if (sinfo != null)
		    {
		    	for (String key : sinfo.keySet())
		    	{
		    		if (key.equals(RTMPRequestAdapter.fN(ModuleConnect.getN(115))))
		    		{
		    			List<Object> manifestList = (List<Object>)sinfo.get(key);
						byte[] manifest = new byte[licenseCode.length];
						System.arraycopy(licenseCode, 0, manifest, 0, licenseCode.length);
						// The list is locked while the code copy and this instance are added as a
						// consecutive pair, so code reading the list elsewhere under the same lock
						// sees them together.
						synchronized(manifestList)
		    			{
		    				manifestList.add(manifest);
		    				manifestList.add(this);
		    			}
		    		}
		    	}
		    }
		    
		    // Set under the same lock `pg` and `MR` use, so `pg` sees either -1 or the finished
		    // time.
		    synchronized (this)
		    {
		    	lastCheckTime = System.currentTimeMillis();
		    }
		}
	}
	
	/**
	 * Captures the version text, the serial number, and a MAC address list into the instance
	 * fields. The MAC list is built from every network interface's hardware address, read through
	 * reflection, written as uppercase hex per byte, with all-zero addresses dropped. A `TreeSet`
	 * removes duplicates and sorts, so the joined list is the same whatever the enumeration order.
	 * With no usable address, a constant placeholder is stored instead.
	 */
	private final void collectSystemInfo()
	{
        // get the wowza pro version
        String wowzaProVersion = MediaStreamBase.p+" "+ReleaseInfo.getVersion()+Base64.insert("", 125 + 21)+ReleaseInfo.getBuildNumber();
        
    	String macAddr = null;
    	
    	// get the serial number
    	String serialNumber = (String)MediaStreamBase.sinfo.get(Base64.insert("", -25 - -19));
		
    	// collect mac address info
		try
		{
			SortedSet<String> addrSortedSet = new TreeSet<String>();
			
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) 
			{
		    	try
		    	{
		    		NetworkInterface intf = interfaces.nextElement();
			    	// The three null checks log an error and exit unless the decoded license text
			    	// contains a marker. When the process survives, the next line's dereference
			    	// throws, and the per-interface catch skips that interface.
			    	if (intf == null)
			    	{
			    		logError(1, null);
			    		
						String pro = (String)MediaStreamBase.sinfo.get("");
						BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
						pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
						if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
				    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 424 / 132));
				    		System.exit(1);
						}
			    	}
			    	
			    	// read the hardware address through reflection
			    	Class intfClass = intf.getClass();
			    	if (intfClass == null)
			    	{
			    		logError(2, null);
			    		
						String pro = (String)MediaStreamBase.sinfo.get("");
						BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
						pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
						if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
				    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 26 + 113));
				    		System.exit(1);
						}
			    	}
			    	
			    	// Resolving the accessor by name through reflection means a missing method
			    	// throws `NoSuchMethodException`, which is caught per interface rather than
			    	// failing the whole scan.
			    	Method method = intfClass.getMethod(FileChunk.getChars(47 * 37, ""));
			    	if (method == null)
			    	{
			    		logError(3, null);
			    		
						String pro = (String)MediaStreamBase.sinfo.get("");
						BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
						pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
						if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
						{
				    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 127 - 108));
				    		System.exit(1);
						}
			    	}
			    	
			    	byte[] macTemp = (byte[])method.invoke(intf);
			    	if (macTemp == null)
			    		continue;
			    	
					String temp = null;
					boolean zeroMac = true;
					
					for (int x = 0; x < macTemp.length; x++) 
					{
						int v = (int)macTemp[x] & 0xff;
						
						// One nonzero byte is enough to keep the address. Only addresses made
						// entirely of zero bytes are dropped.
						if (v > 0)
							zeroMac = false;
						
						String hv = Integer.toHexString(v).toUpperCase();

						if (hv.length() < 2) 
							hv = "" + hv;

						temp = (x > 0) ? temp + "" + hv: hv;
					}
			    	
			    	// Identical addresses from different interfaces collapse to one entry in the
			    	// set.
			    	if (!zeroMac)
			    		addrSortedSet.add(temp);
		    	}
		    	catch(Exception e){}
			}
			
			// join the sorted mac addresses
			for(String addr : addrSortedSet)
			{
				if (macAddr == null)
					macAddr = "";
				else
					macAddr += "";
				
				macAddr += addr;
			}
			
			// A null `macAddr` here means the set was empty, for example on a host whose
			// interfaces all lack hardware addresses.
			if (macAddr == null)
				macAddr = FileChunk.getChars(1379 / 204, "");
		}
		catch(Exception e)
		{
    		// An exception from the interface enumeration itself lands here, and the same marker
    		// rule decides between logging only and exiting with status 1.
    		logError(6, null);
    		
			String pro = (String)MediaStreamBase.sinfo.get("");
			BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
			pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
			if (pro.indexOf(RTMPRequestAdapter.fN(ModuleConnect.getN(126))) < 0)
			{
	    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 93 + 99));
	    		System.exit(1);
			}
		}
		
		// save the wowza pro version
		this.wowzaProVersion = wowzaProVersion;
		
		// save the mac address
		this.macAddress = macAddr;

		// save the serial number
		this.serialNumber = serialNumber;
		
		// server and session guids
		this.serverGUID = Server.getInstance().getServerGUID();
		this.sessionGUID = Server.getInstance().getSessionGUID();
	}
	
	/**
	 * Picks one of two host lists, depending on whether a system property equals a constant. It
	 * then tries the hosts in order, using the resolved address or, when resolution fails, the
	 * name at the same index. It stops at the first host whose result is 0, 3 or 7; 3 and 7 are
	 * rejections, so other hosts are not asked. When every host was tried, each failed at stage 1
	 * or 2, and the state file passes the write test, the current report is queued locally.
	 * Returns the result of the last host tried.
	 */
	private final int performCheck()
	{
		// load connection urls and build connect strings
		int result = 1;

		String javaName = System.getProperty(RTMPRequestAdapter.fN(ModuleConnect.getN(99)));
		String urls = RTMPRequestAdapter.fN(ModuleConnect.getN(65));
		String urlNames = RTMPRequestAdapter.fN(ModuleConnect.getN(66));
		
		if (javaName != null && javaName.equalsIgnoreCase(RTMPRequestAdapter.fN(ModuleConnect.getN(100))))
		{
			urls = RTMPRequestAdapter.fN(ModuleConnect.getN(97));
			urlNames = RTMPRequestAdapter.fN(ModuleConnect.getN(98));
		}
		
		String[] urlList = urls.split(FileChunk.getChars(7 * 53, ""));
		// The names list must have at least as many entries as the host list. An unresolvable host
		// at a higher index throws here, and the exception is not caught.
		String[] urlNamesList = urlNames.split(Base64.insert("", 103 - 21));

		// test each url until we make connect
		int x = 0;
		boolean stateFileWritable = true;
		for(x = 0; x < urlList.length; x++)
		{
			String address = null;
			try
			{
				address = Inet4Address.getByName(urlList[x]).getHostAddress();
			}
			catch(Exception e)
			{
				address = null;
			}
			
			if (address == null)
				address = urlNamesList[x];

		    CSIResults results = new CSIResults();
		    result = checkHost(address, results);
		    
		    // Any host that got past key exchange, or finished completely, makes the local save
		    // impossible for this run. The save is meant for hosts that could not be reached at
		    // all.
		    if (results.resultCode <= 0 || results.resultCode > 2)
		    	stateFileWritable = false;
		    
			if (result != 0 && result != 3 && result != 7)
				continue;
			
			break;
		}

		// if we tried all host names without success then try to write to the status file
		if (x == urlList.length && stateFileWritable && isStateFileWritable())
		{
    		// A throwaway session serves only as the holder of identity values for
    		// `buildSystemReport`. No network stage runs on it.
    		SubSes ses = new SubSes();
	        ses.setSerialNumber(serialNumber);
	        ses.setMacAddress(macAddress);
	        ses.setWowzaProVersion(wowzaProVersion);
	        
			StringBuffer reportData = buildSystemReport(ses);
			if (reportData != null)
			{
				List<DelayedLogLine> lines = new ArrayList<DelayedLogLine>();
				DelayedLogLine dll = new DelayedLogLine();
				dll.text = reportData.toString();
				dll.date = new Date();
				lines.add(dll);
				savePendingLogLines(lines);
			}
		}
		
		return result;
	}
	
	/**
	 * Runs the four stages against one host with a fresh `SubSes`, each stage only after the
	 * previous one succeeded. After validation, it replays queued reports and sends the current
	 * one. After the first failed send, every later queued report and the current one are saved
	 * back. The stage code goes into `results` and the last stage's HTTP code is returned.
	 * Finally, when the license text has a marker, it exits if the server's header date lies
	 * outside the licensed range.
	 */
	private final int checkHost(String host, CSIResults results)
	{
		int httpResultCode = 1;
		
		SubSes ses = new SubSes();
        ses.setSerialNumber(serialNumber);
        ses.setMacAddress(macAddress);
        ses.setWowzaProVersion(wowzaProVersion);
        
		// The URL is a constant scheme prefix, the host or address, and a constant path. Every
		// stage of this session posts to the same URL.
		String url = FileChunk.getChars(33 * 47, "") + host + RTMPRequestAdapter.fN(ModuleConnect.getN(95));
		int resultCode = 0;

		// send hello
		try
		{
			httpResultCode = sendHello(url, ses);
			if (httpResultCode != 0)
			{
				resultCode = 1;
			}
			else
			{
				// exchange keys
				httpResultCode = exchangeKey(url, ses);
				if (httpResultCode != 0)
				{
					resultCode = 2;
				}
				else
				{
					// validate serial number
					httpResultCode = validateSerial(url, ses);
					if (httpResultCode != 0)
					{
						resultCode = 3;
					}
					else
					{
						// check to see if there is any data in the state file.  if
						// there is then read the data and send those reports
						//
						// - if we can't send a report then add it back to the data buffer
						
						List<DelayedLogLine> delayedLines = loadPendingLogLines();
						List<DelayedLogLine> sendBackLines = new ArrayList<DelayedLogLine>();
						
						for (DelayedLogLine line : delayedLines)
						{
							StringBuffer delayedData = new StringBuffer(line.text);
							
							if (httpResultCode == 0)
								httpResultCode = sendReport(url, ses, delayedData, true, line.dateText);
							else
								sendBackLines.add(line);
						}
						
						// send the process pending report
						
						StringBuffer reportData = buildSystemReport(ses);

						if (httpResultCode == 0)
						{
							httpResultCode = sendReport(url, ses, reportData, false, null);
						}
						else
						{
							DelayedLogLine dll = new DelayedLogLine();
							dll.text = reportData.toString();
							dll.date = new Date();
							sendBackLines.add(dll);
						}
						
						// add back any lines that did not process to the file
						if (sendBackLines.size() > 0)
						{
							// Merges with the file contents. The file was just deleted by the load
							// above, so in practice this writes exactly these lines, trimmed to
							// the newest 10.
							savePendingLogLines(sendBackLines);
						}
						
						// if sending the report didn't work then that's an error
						if (httpResultCode != 0)
						{
							resultCode = 4;
						}
						else
						{
							httpResultCode = 0;
						}
						
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		
		// Written even after an exception, so `performCheck` always sees the stage reached before
		// the failure.
		results.resultCode = resultCode;
		
        String pro = (String)MediaStreamBase.sinfo.get("");
        BigInteger imod = (BigInteger)MediaStreamBase.sinfo.get("");
        pro = RTMPRequestAdapter.fS(imod.toByteArray(), pro);
        if(pro.indexOf(Base64.insert("", 100 + 67)) >= 0)
        {
        	int minDate = 0;
        	int maxDate = 0;
        	
        	String[] proInfo = pro.split(Base64.insert("", 1 + 73));
        	for(int j=0;j<proInfo.length;j++)
			{
				String[] proTypes = proInfo[j].split(Base64.insert("", 544 / 83));
				if (proTypes.length == 2 && proTypes[0].equals(""))
				{
					String[] dates = proTypes[1].split(FileChunk.getChars(7 * 21, ""));
					if (dates.length == 2)
					{
						// Each bound is a constant prefix plus the entry text parsed as an int,
						// and the header date is formatted with a pattern and parsed the same way.
						// With bounds 100 and 200, a parsed date of 250 logs an error and exits
						// with status 0.
						minDate = Integer.parseInt(FileChunk.getChars(13 * 25, "")+dates[0]);
						maxDate = Integer.parseInt(FileChunk.getChars(11 * 33, "")+dates[1]);
					}
				}
			}
        	
        	Date headerDate = ses.getLastHeaderDate();
        	// No date check when no response header date was recorded, for example when the hello
        	// request itself failed.
        	if (headerDate != null)
        	{
        		FastDateFormat df = FastDateFormat.getInstance(Base64.insert("", 12 + 18), SystemUtils.defaultTimeZone, SystemUtils.defaultLocale);
        		String dateS = df.format(headerDate);
        		int date = Integer.parseInt(dateS);
        		if (date < minDate || date > maxDate)
        		{
        			WMSLoggerFactory.getLogger(ServerHandler.class).error(RTMPRequestAdapter.fN(ModuleConnect.getN(118)));
        			System.exit(0);
        		}
        	}
        }
    	
		return httpResultCode;
	}
	
	/**
	 * Background recheck started by `pg`. It runs only `performCheck`, with the identity values
	 * `cs` stored. It does not re-verify the license code or refresh system info.
	 */
	class MR extends Thread
	{
	    SubCL owner = null;
	    
		public MR(SubCL owner)
		{
			super();
			this.owner = owner;
		}
		
		@Override
		public void run()
		{
			int result = owner.performCheck();
			
			// Cleared under the owner's lock so a concurrent `pg` never sees `checking` false
			// while `validationThread` still points at this thread.
			synchronized (owner)
			{
				owner.checking = false;
				owner.validationThread = null;
			}
			
			// Only code 7 ends the process from a background check. Other failures, including 3,
			// leave the server running, and `pg` retries after the next interval.
			if (result == 7)
			{
	    		WMSLoggerFactory.getLogger(null).error(Base64.insert("", 288 / 49));
	    		System.exit(1);
			}
		}
	}

}
