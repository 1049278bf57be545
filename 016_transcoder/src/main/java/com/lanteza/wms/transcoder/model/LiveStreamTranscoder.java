/*
 * Runs transcoding for one live stream. The constructor first checks license data and fails when
 * the check does not pass. init then loads the first transcode template it can locate, either from
 * a local directory or through a config URL, reads tuning values from the transcoder properties,
 * and initializes the shared session and stream objects. Packets and metadata pass to the session
 * only while the license holder reports valid, and reset, close and shutdown forward to the stream
 * and session in a fixed order. Registered action listeners are told of each lifecycle step by
 * notify methods that work on a copy of the listener set and log listener exceptions instead of
 * passing them on.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.URLUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.request.RTMPRequestAdapter;
import com.lanteza.wms.server.LicensingException;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderApplicationContext;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderBase;
import com.lanteza.wms.stream.livetranscoder.LiveStreamTranscoderItem;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.SystemUtils;

public class LiveStreamTranscoder extends LiveStreamTranscoderBase
{
	/**
	 * Both objects are created with the transcoder and shared for its lifetime. init hands stream
	 * to the template loader and then to both init calls, so whatever the template put into stream
	 * is what the session is initialized with.
	 */
	private TranscoderSession session = new TranscoderSession();
	private TranscoderStream stream = new TranscoderStream();

	/**
	 * Defaults only. init replaces each of these with a transcoder property when one is present,
	 * using the current value as the fallback.
	 */
	private int videoDecodingBuffers = 1;
	private int videoEncodingBuffers = 2;
	private int audioDecodingBuffers = 1;
	private int audioEncodingBuffers = 2;

	/**
	 * Default for the stream name group start delay. init may override it from properties, and it
	 * is read through getStreamNameGroupDelayStartTimeout, which has no matching setter.
	 */
	private long streamNameGroupDelayStartTimeout = 5000;

	/**
	 * Packet sorting is on by default, with a buffer size of 750 and a flush interval of 75. init
	 * may replace each of these from properties.
	 */
	private boolean sortPackets = true;
	private int sortBufferSize = 750;
	private int sortFlushInterval = 75;

	/**
	 * Both stay null until init copies them from the application context. templateName may hold
	 * several candidate names, which init tries in order.
	 */
	private String templateName = null;
	private String templateDir = null;
	
	/**
	 * Guarded by synchronizing on the set itself. Because it is a HashSet, adding the same
	 * listener twice keeps a single entry, and listeners are not called in any fixed order.
	 */
	private Set<ILiveStreamTranscoderActionNotify> actionListeners = new HashSet<ILiveStreamTranscoderActionNotify>();
	
	/**
	 * Source frame-rate defaults, which init replaces with property values when they are set.
	 */
	private double sourceStreamFrameRate = 29.97000;
	private double sourceStreamMaxFrameRate = 80.0;
	
	/**
	 * Set once in the constructor. handlePacket and handleOnMetadata consult it before each
	 * forward to the session.
	 */
	private LicenseHolder licenseHolder;

	/**
	 * Creates the license holder and then checks license text built from entries in
	 * MediaStreamBase.sinfo. If either required segment is missing from that text, or if any step
	 * throws, construction fails with LicensingException, so no transcoder object is created
	 * unless the check passes.
	 */
	public LiveStreamTranscoder() throws LicensingException
	{
		licenseHolder = new LicenseHolder();
		
		try
		{
			String key = (String)MediaStreamBase.sinfo.get("");

			// The license text comes from RTMPRequestAdapter.fS, applied to the bytes of a
			// BigInteger held in sinfo together with the key read just above. If an entry is
			// absent, the resulting cast or null failure is caught below.
			String licenseInfo = RTMPRequestAdapter.fS((((BigInteger)MediaStreamBase.sinfo.get("")).toByteArray()), key);

			// indexOf returns a negative value when the expected segment does not occur anywhere
			// in the license text.
			if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(Base64.insert("", 35 * 57)) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(137))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));

			if (licenseInfo.indexOf("" + (String)MediaStreamBase.sinfo.get(FileChunk.getChars(23 * 35, "")) + "" + RTMPRequestAdapter.fN(ModuleConnect.getN(143))) < 0)
				throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
		catch(Exception e)
		{
			// Every exception ends up here, including the LicensingExceptions thrown inside the
			// try. Each is rethrown as a new LicensingException whose message comes from the same
			// lookup.
			throw new LicensingException(RTMPRequestAdapter.fN(ModuleConnect.getN(0)));
		}
	}

	/**
	 * Same check as the overload, with a warning logged when the result is false.
	 */
	public static boolean isTranscoderAvailable()
	{
		return isTranscoderAvailable(true);
	}
	
	/**
	 * Returns true only when two system properties hold accepted values: the first must equal one
	 * fixed string, and the platform value must equal one of two fixed strings. When the platform
	 * property is unset, a value is picked from the running operating system. On an OS other than
	 * Windows, Linux or macOS it stays null, and the result is false.
	 */
	public static boolean isTranscoderAvailable(boolean logErrorOnFalse)
	{
		boolean isValid = false;
		
		String property = System.getProperty(FileChunk.getChars(55 * 3, ""));
		
		String platformProperty = System.getProperty(Base64.insert("", -1 - -42));
		
		// fall back to a value derived from the operating system
		if (platformProperty == null)
		{
			if (SystemUtils.IS_OS_WINDOWS)
				platformProperty = FileChunk.getChars(79 - 7, "");
			else if (SystemUtils.IS_OS_LINUX)
				platformProperty = FileChunk.getChars(31 * 7, "");
			else if (SystemUtils.IS_OS_MAC_OSX)
				platformProperty = FileChunk.getChars(35 * 37, "");
		}
		
		// A null in either value skips the comparison, so isValid stays false.
		if (property != null && platformProperty != null)
		{
			if ((platformProperty.equals(FileChunk.getChars(78 - 37, "")) || platformProperty.equals(FileChunk.getChars(101 - 97, ""))) && property.equals(Base64.insert("", -59 - 58)))
				isValid = true;
		}

		// The warning includes both raw values, even when null, so the log shows which input
		// caused the failure.
		if (logErrorOnFalse && !isValid)
		{
			WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
			logger.warn(Base64.insert("", 995 / 163)+platformProperty+FileChunk.getChars(86 + 9, "")+property);
		}
		
		return isValid;
	}
	
	/**
	 * The order of steps matters here. Listeners hear about the start before the base class init
	 * runs, templateDir is then expanded, and the template is loaded. Properties are read after
	 * that, and session and stream are initialized last, so both see the final settings and the
	 * loaded template.
	 */
	@Override
	public void init(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		notifyInitStart(streamName, transcoderName, appInstance, transcoderItem);		
		
		super.init(streamName, transcoderName, appInstance, transcoderItem);

		LiveStreamTranscoderApplicationContext context = appInstance.getTranscoderApplicationContext();
		
		templateName = context.getTemplateName();
		templateDir = context.getTemplateDir();

		IVHost vhost = appInstance.getVHost();

		// Placeholder values for expanding templateDir: the vhost name, the vhost home path, the
		// application name and the instance name.
		Map<String, String> vars = new HashMap<String, String>();
		
		vars.put(FileChunk.getChars(60 - -57, ""), vhost.getName());
		vars.put(FileChunk.getChars(1110 / 245, ""), vhost.getHomePath());
		vars.put(FileChunk.getChars(11 * 33, ""), appInstance.getApplication().getName());
		vars.put(Base64.insert("", 79 + 9), appInstance.getName());
		
		templateDir = com.lanteza.util.SystemUtils.expandEnvironmentVariables(templateDir, vars);

		notifyInitBeforeLoadTemplate();

		// Splits the configured value into candidate template names. Each name is trimmed, and
		// names that are blank after trimming are skipped.
		String[] templateList = templateName.split("");

		for(int i=0;i<templateList.length;i++)
		{
			String templateName1 = templateList[i].trim();
			if (templateName1.length() == 0)
				continue;
			
			// Replaces a fixed token in the name with the stream name, so a template can be chosen
			// per stream.
			templateName1 = templateName1.replace(FileChunk.getChars(41 * 15, ""), streamName);

			String templatePath = templateDir + "" + templateName1;
			String templateLoc = null;

			if (templateLoc == null)
			{
				// An existing local file is preferred and is converted to a file URL.
				if (new File(templatePath).exists())
					templateLoc = URLUtils.pathToFileURL(templatePath);
			}

			// Only when no local file was found, and only when Bootstrap supplies a config URL, a
			// query URL is built from the vhost name, a fixed value, the application name and the
			// template name. TranscoderStreamUtils then checks whether that template exists at the
			// URL. If it does, a second URL built the same way with its own parameter strings
			// becomes the template location.
			if (templateLoc == null)
			{
				String configURL = Bootstrap.getConfigURL();
			
				if (configURL != null)
				{
					String appName = appInstance.getApplication().getName();
					
					String url = URLUtils.appendParamsToUrl(
						configURL,
						Base64.insert("", 1244 / 222)+URLUtils.encodeValue(vhost.getName()) +
						FileChunk.getChars(-27 - 36, "")+URLUtils.encodeValue(Base64.insert("", 1644 / 241)) +
						Base64.insert("", 114 + 48)+URLUtils.encodeValue(appName) +
						Base64.insert("", 450 / 129)+URLUtils.encodeValue(templateName1));
					
					if (TranscoderStreamUtils.doesTemplateExist(url))
					{
						templateLoc = URLUtils.appendParamsToUrl(
							configURL,
							Base64.insert("", 25 - -36)+URLUtils.encodeValue(vhost.getName()) +
							Base64.insert("", 3 * 39)+URLUtils.encodeValue(Base64.insert("", 13 + 109)) +
							Base64.insert("", 58 - 31)+URLUtils.encodeValue(appName) +
							Base64.insert("", 17 * 9)+URLUtils.encodeValue(templateName1));
					}
				}
			}
			
			// The first candidate that resolves is loaded into stream, and the loop stops, so
			// later names are never tried. If no candidate resolves, nothing is loaded and
			// isTemplateLoaded reports false.
			if (templateLoc != null)
			{
				WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);

				logger.info(FileChunk.getChars(-61 - -33, "")+appInstance.getContextStr()+""+streamName+Base64.insert("", 1312 / 210)+templateLoc);

				TranscoderStreamUtils.loadTemplate(this, stream, templateLoc);
				
				break;
			}
		}
		
		notifyInitAfterLoadTemplate();

		WMSLogger transcoderLogger = WMSLoggerFactory.getLogger(TranscoderSession.class);
		// The stream's toString is only built when debug logging is enabled.
		if (transcoderLogger.isDebugEnabled())
			transcoderLogger.debug(FileChunk.getChars(45 * 5, "")+appInstance.getContextStr()+""+streamName+FileChunk.getChars(19 - 24, "")+stream.toString());

		// Each read passes the field's current value as the default. A missing property therefore
		// keeps the value the field holds at this point, which is the initializer value unless
		// something assigned it earlier.
		videoDecodingBuffers = super.properties.getPropertyInt(Base64.insert("", 63 * 7), videoDecodingBuffers);
		videoEncodingBuffers = super.properties.getPropertyInt(Base64.insert("", 21 * 11), videoEncodingBuffers);
		audioDecodingBuffers = super.properties.getPropertyInt(Base64.insert("", 940 / 208), audioDecodingBuffers);
		audioEncodingBuffers = super.properties.getPropertyInt(Base64.insert("", 290 / 71), audioEncodingBuffers);

		sortPackets = super.properties.getPropertyBoolean(FileChunk.getChars(34 - -37, ""), sortPackets);
		sortBufferSize = super.properties.getPropertyInt(FileChunk.getChars(762 / 140, ""), sortBufferSize);
		sortFlushInterval = super.properties.getPropertyInt(FileChunk.getChars(198 / 43, ""), sortFlushInterval);		
		streamNameGroupDelayStartTimeout = super.properties.getPropertyLong(FileChunk.getChars(153 / 40, ""), streamNameGroupDelayStartTimeout);
		sourceStreamFrameRate = super.properties.getPropertyDouble(Base64.insert("", 61 * 11), sourceStreamFrameRate);
		sourceStreamMaxFrameRate = super.properties.getPropertyDouble(FileChunk.getChars(31 * 45, ""), sourceStreamMaxFrameRate);

		// session.init runs before stream.init, and both receive this transcoder and the stream
		// that the template was loaded into.
		session.init(this, stream);
		stream.init(this, stream);    
		
		notifyInitStop();
	}
	
	/**
	 * A non-empty stream is how this method detects that a template was loaded.
	 */
	public boolean isTemplateLoaded()
	{
		return !stream.isEmpty();
	}

	/**
	 * Joins the vhost name, the application context and the stream name with fixed separators.
	 */
	public String getContextStr()
	{
		return getAppInstance().getVHost().getName() + "" + getAppInstance().getContextStr()+"" + getStreamName();
	}

	/**
	 * Builds the property name by wrapping the codec's string form in a fixed prefix and suffix.
	 * The method returns 0 when that property is not set.
	 */
	public int getDecoderAudioImplementation(int codecID)
	{
		int value = 0;
		
		String propName = Base64.insert("", 57 * 45)+FLVUtils.audioCodecToString(codecID)+Base64.insert("", 63 * 27);
		value = super.properties.getPropertyInt(propName, value);
		
		return value;
	}

	/**
	 * Same lookup as the audio version, but keyed by the video codec's string form and using its
	 * own prefix and suffix.
	 */
	public int getDecoderVideoImplementation(int codecID)
	{
		int value = 0;

		String propName = FileChunk.getChars(46 - 10, "")+FLVUtils.videoCodecToString(codecID)+Base64.insert("", 364 / 85);
		value = super.properties.getPropertyInt(propName, value);
		
		return value;
	}

	public TranscoderSession getTranscodingSession()
	{
		return session;
	}

	public TranscoderStream getTranscodingStream()
	{
		return stream;
	}

	/**
	 * Forwards only while licenseHolder reports valid. Otherwise the packet is dropped without any
	 * log entry.
	 */
	public void handlePacket(IMediaStream stream, AMFPacket packet)
	{
		if (licenseHolder.isValid())
			session.handlePacket(stream, packet);
	}

	/**
	 * Same gating as handlePacket, applied to metadata.
	 */
	public void handleOnMetadata(IMediaStream stream, AMFPacket packet, long tcUsecs, boolean isOverwriteTrackTime)
	{
		if (licenseHolder.isValid())
			session.handleOnMetadata(stream, packet, tcUsecs, isOverwriteTrackTime);
	}

	/**
	 * Listeners are notified before the session resets the stream.
	 */
	public void resetStream(IMediaStream stream)
	{
		notifyResetStream();
		session.resetStream(stream);
	}

	/**
	 * The parameter shadows the field, so this.stream is the transcoder's own stream, which is
	 * closed before the session is closed for the given media stream.
	 */
	public void close(IMediaStream stream)
	{
		this.stream.close(this);
		session.close(stream);
	}

	/**
	 * Listeners are notified before and after the stream and then the session shut down. A
	 * listener exception is only logged, so shutdown always reaches the session.
	 */
	public void shutdown(IMediaStream stream)
	{
		notifyShutdownStart();
		
		this.stream.shutdown(this);
		session.shutdown(stream);
		
		notifyShutdownStop();
	}
	
	public int getVideoDecodingBuffers()
	{
		return videoDecodingBuffers;
	}
	
	public void setVideoDecodingBuffers(int videoDecodingBuffers)
	{
		this.videoDecodingBuffers = videoDecodingBuffers;
	}

	public int getVideoEncodingBuffers()
	{
		return videoEncodingBuffers;
	}

	public void setVideoEncodingBuffers(int videoEncodingBuffers)
	{
		this.videoEncodingBuffers = videoEncodingBuffers;
	}

	public int getAudioDecodingBuffers()
	{
		return audioDecodingBuffers;
	}

	public void setAudioDecodingBuffers(int audioDecodingBuffers)
	{
		this.audioDecodingBuffers = audioDecodingBuffers;
	}

	public int getAudioEncodingBuffers()
	{
		return audioEncodingBuffers;
	}

	public void setAudioEncodingBuffers(int audioEncodingBuffers)
	{
		this.audioEncodingBuffers = audioEncodingBuffers;
	}

	public boolean isSortPackets()
	{
		return sortPackets;
	}

	public void setSortPackets(boolean sortPackets)
	{
		this.sortPackets = sortPackets;
	}

	public int getSortBufferSize()
	{
		return sortBufferSize;
	}

	public void setSortBufferSize(int sortBufferSize)
	{
		this.sortBufferSize = sortBufferSize;
	}

	public int getSortFlushInterval()
	{
		return sortFlushInterval;
	}

	public void setSortFlushInterval(int sortFlushInterval)
	{
		this.sortFlushInterval = sortFlushInterval;
	}

	public String getTemplateName()
	{
		return templateName;
	}

	/**
	 * init overwrites templateName from the application context, so a value set before init does
	 * not choose which template is loaded.
	 */
	public void setTemplateName(String templateName)
	{
		this.templateName = templateName;
	}

	public String getTemplateDir()
	{
		return templateDir;
	}

	/**
	 * init overwrites templateDir from the application context and expands it, so a value set
	 * before init is discarded.
	 */
	public void setTemplateDir(String templateDir)
	{
		this.templateDir = templateDir;
	}

	/**
	 * Every notify loop iterates a copy of the set, so a listener added during a notification is
	 * called only from the next notification on.
	 */
	public void addActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			actionListeners.add(actionNotify);
		}
	}
	
	/**
	 * Returns true only when the listener was registered. A notification already in progress may
	 * still call it once, because the loop works on its earlier copy.
	 */
	public boolean removeActionListener(ILiveStreamTranscoderActionNotify actionNotify)
	{
		synchronized(actionListeners)
		{
			return actionListeners.remove(actionNotify);
		}
	}
	
	/**
	 * Copies the set under its lock and returns the copy, or returns null when there are no
	 * listeners, so every caller checks for null. Listeners are called outside the lock, so a
	 * callback may add or remove listeners without causing a concurrent modification.
	 */
	private final List<ILiveStreamTranscoderActionNotify> getActionNotifyListeners()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = null;
		
		synchronized(actionListeners)
		{
			if (actionListeners.size() > 0)
			{
				currentActionListeners = new ArrayList<ILiveStreamTranscoderActionNotify>();
				currentActionListeners.addAll(actionListeners);
			}
		}

		return currentActionListeners;
	}

	/**
	 * init calls this before the base class init, so a listener sees the transcoder before the
	 * template, the settings, the session and the stream are set up.
	 */
	public void notifyInitStart(String streamName, String transcoderName, IApplicationInstance appInstance, LiveStreamTranscoderItem transcoderItem)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				// Each listener runs in its own try block, so one failure is logged and the
				// remaining listeners are still called.
				try
				{
					actionNotify.onInitStart(this, streamName, transcoderName, appInstance, transcoderItem);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 11 * 15)+e.toString());
				}
			}
		}
	}

	/**
	 * Called as the last step of init, after session and stream have been initialized.
	 */
	public void notifyInitStop()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onInitStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(46 + 49, "")+e.toString());
				}
			}
		}
	}

	/**
	 * Called by shutdown before the stream and session shut down.
	 */
	public void notifyShutdownStart()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onShutdownStart(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 34 + 66)+e.toString());
				}
			}
		}
	}

	/**
	 * Called by shutdown after both the stream and the session have finished.
	 */
	public void notifyShutdownStop()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onShutdownStop(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1206 / 178, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Called by resetStream before the session reset.
	 */
	public void notifyResetStream()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onResetStream(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(1176 / 187, "")+e.toString());
				}
			}
		}
	}
	
	/**
	 * Called by init after templateDir has been expanded and before any template is looked up.
	 */
	public void notifyInitBeforeLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onInitBeforeLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", -18 - -57)+e.toString());
				}
			}
		}			
	}

	/**
	 * Called by init after the template search, whether or not a template was found, and before
	 * properties are read.
	 */
	public void notifyInitAfterLoadTemplate()
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onInitAfterLoadTemplate(this);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-45 + 52, "")+e.toString());
				}
			}
		}			
	}
	
	/**
	 * This and the notify methods after it follow the same pattern as the lifecycle ones: take a
	 * snapshot, call each listener, and log a failing listener's exception with its own message
	 * before moving on. This one passes the bitrate through unchanged.
	 */
	public void notifyCalculateSourceVideoBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onCalculateSourceVideoBitrate(this, bitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 141 / 45)+e.toString());
				}
			}
		}			
	}

	public void notifyCalculateSourceAudioBitrate(long bitrate)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onCalculateSourceAudioBitrate(this, bitrate);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(90 - 25, "")+e.toString());
				}
			}
		}			
	}
	
	/**
	 * Passes on the destination object the caller supplies. Listeners receive the same reference,
	 * not a copy.
	 */
	public void notifySessionDestinationCreate(TranscoderSessionDestination sessionDestination)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionDestinationCreate(this, sessionDestination);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(860 / 156, "")+e.toString());
				}
			}
		}			
	}
	
	/**
	 * The video encode notifications for create, init, setup and codec info each pass the encode
	 * object through. Any ordering between them is set by the callers.
	 */
	public void notifySessionVideoEncodeCreate(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCreate(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 492 / 75)+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionAudioEncodeCreate(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCreate(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 19 * 25)+e.toString());
				}
			}
		}			
	}

	public void notifySessionDataEncodeCreate(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionDataEncodeCreate(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(775 / 151, "")+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionVideoEncodeInit(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeInit(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 15 + 62)+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionAudioEncodeInit(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeInit(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(23 * 37, "")+e.toString());
				}
			}
		}			
	}

	public void notifySessionDataEncodeInit(TranscoderSessionDataEncode sessionDataEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionDataEncodeInit(this, sessionDataEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 9 * 37)+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionVideoEncodeSetup(TranscoderSessionVideoEncode sessionVideoEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeSetup(this, sessionVideoEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(79 - 28, "")+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionAudioEncodeSetup(TranscoderSessionAudioEncode sessionAudioEncode)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeSetup(this, sessionAudioEncode);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 988 / 159)+e.toString());
				}
			}
		}			
	}

	/**
	 * Passes both the encode object and its video codec info to each listener.
	 */
	public void notifySessionVideoEncodeCodecInfo(TranscoderSessionVideoEncode sessionVideoEncode, MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionVideoEncodeCodecInfo(this, sessionVideoEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(31 - 49, "")+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionAudioEncodeCodecInfo(TranscoderSessionAudioEncode sessionAudioEncode, MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionAudioEncodeCodecInfo(this, sessionAudioEncode, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 98 - 20)+e.toString());
				}
			}
		}			
	}

	/**
	 * Decode codec info notifications carry only the codec info, with no session object attached.
	 */
	public void notifySessionVideoDecodeCodecInfo(MediaCodecInfoVideo codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionVideoDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(57 * 23, "")+e.toString());
				}
			}
		}			
	}
	
	public void notifySessionAudioDecodeCodecInfo(MediaCodecInfoAudio codecInfo)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onSessionAudioDecodeCodecInfo(this, codecInfo);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(7 * 27, "")+e.toString());
				}
			}
		}		
	}
	
	/**
	 * Notifications for stream name group registration and unregistration. Both hand each listener
	 * the group object supplied by the caller.
	 */
	public void notifyRegisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onRegisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(31 * 29, "")+e.toString());
				}
			}
		}		
	}
	
	public void notifyUnregisterStreamNameGroup(TranscoderStreamNameGroup streamNameGroup)
	{
		List<ILiveStreamTranscoderActionNotify> currentActionListeners = getActionNotifyListeners();
		
		if (currentActionListeners != null)
		{
			for(ILiveStreamTranscoderActionNotify actionNotify : currentActionListeners)
			{
				try
				{
					actionNotify.onUnregisterStreamNameGroup(this, streamNameGroup);
				}
				catch(Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(11 * 3, "")+e.toString());
				}
			}
		}		
	}	

	/**
	 * No setter exists, so the value is either the default or the property read in init.
	 */
	public long getStreamNameGroupDelayStartTimeout()
	{
		return streamNameGroupDelayStartTimeout;
	}
	
	public double getSourceStreamFrameRate()
	{
		return sourceStreamFrameRate;
	}

	public void setSourceStreamFrameRate(double sourceStreamFrameRate)
	{
		this.sourceStreamFrameRate = sourceStreamFrameRate;
	}

	public double getSourceStreamMaxFrameRate()
	{
		return sourceStreamMaxFrameRate;
	}

	public void setSourceStreamMaxFrameRate(double sourceStreamMaxFrameRate)
	{
		this.sourceStreamMaxFrameRate = sourceStreamMaxFrameRate;
	}

	/**
	 * Returns the holder created in the constructor, which is the same instance that gates packet
	 * and metadata forwarding.
	 */
	public LicenseHolder getLicenseHolder()
	{
		return licenseHolder;
	}

	/**
	 * Delegates to the session, passing checkAge through unchanged.
	 */
	public boolean isTranscoderActive(long checkAge)
	{
		return session.isSessionActive(checkAge);
	}	
}
