/*
 * Periodically scans the stream storage folders of listed application instances and keeps one
 * media caster stream running for each matching file. onServerInit reads a server property that
 * lists application instances and looks each one up through its virtual host. It wraps each
 * instance in a StartupStreamsAppInstance seeded with server-level defaults, and starts a daemon
 * StartupStreamsMonitorThread if at least one instance was found. That thread calls each wrapper's
 * run about every monitorFrequency milliseconds. run compares the files found on disk with the
 * files map, starting streams for new files and stopping streams whose files are gone;
 * onServerShutdownStart asks the thread to stop.
 */
package com.lanteza.wms.serverlistener;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Server listener that watches the content folders of the configured application instances. Whenever a file
 * matching the extension filter appears it is started as a media caster stream; when the file is removed again,
 * the stream is stopped.
 */
public class ServerListenerStartupStreamsMonitor implements IServerNotify2 
{
	/**
	 * One known media file, keyed in the files map by the name built during the scan; touched
	 * records whether the current scan saw it.
	 */
	class StartupStreamsFile
	{
		boolean touched = false;
		String fileName = null;
		
		public StartupStreamsFile(String fileName)
		{
			this.fileName = fileName;
		}
		
		public boolean isTouched()
		{
			return touched;
		}
		
		public void setTouched(boolean touched)
		{
			this.touched = touched;
		}
		
		public String getFileName()
		{
			return fileName;
		}
	}
	
	class StartupStreamsAppInstance
	{
		String name = "";
		/**
		 * Files this instance has started streams for, keyed by the name passed to
		 * startMediaCasterStream; entries are added in startStreams and removed in stopStreams.
		 */
		Map<String, StartupStreamsFile> files = new HashMap<String, StartupStreamsFile>();
		IApplicationInstance appInstance = null;
		
        String streamPrefix = FileChunk.getChars(35 * 31, "");
        String mediaCasterType = FileChunk.getChars(11 * 25, "");
        /**
         * Stays empty until parseExtensionFilter runs; with an empty filter no file matches, so
         * nothing is started.
         */
        String[] extensionFilter = new String[]{};
        String extensionFilterText = FileChunk.getChars(59 * 9, "");

        public StartupStreamsAppInstance(String name, IApplicationInstance appInstance)
        {
        	this.name = name;
        	this.appInstance = appInstance;
        }
        
        /**
         * Must run before the first scan. Each current field is passed as the default, so the
         * instance's own properties override values set through the setters; it then turns
         * extensionFilterText into extensionFilter.
         */
        public void init()
        {
        	WMSProperties properties = appInstance.getProperties();
        	streamPrefix = properties.getPropertyStr(FileChunk.getChars(55 * 63, ""), streamPrefix);
        	mediaCasterType = properties.getPropertyStr(FileChunk.getChars(340 / 51, ""), mediaCasterType);
        	extensionFilterText = properties.getPropertyStr(Base64.insert("", 865 / 152), extensionFilterText);
        	
        	parseExtensionFilter();
        	
        	String streamStoragePath = appInstance.getStreamStoragePath();
        	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 37 * 55)+name+Base64.insert("", 493 / 107)+streamStoragePath);
        }

        
        /**
         * Splits extensionFilterText on a fixed delimiter, trims each piece and drops empty ones;
         * for the pieces ' a ', '' and 'b' the filter becomes ['a', 'b']. If nothing remains, the
         * filter is set to an empty array, which disables matching.
         */
        private final void parseExtensionFilter()
    	{
                String[] arrStreams = extensionFilterText.split(Base64.insert("", 6 + 116));
                List<String> streams = new ArrayList<String>();
                
                // skip any entries that are empty
                for (int i = 0; i < arrStreams.length; i++)
                {
                    String stream = arrStreams[i].trim();
                    if(stream.length() > 0)
                    	streams.add(stream);
                }

                if (streams.size() > 0)
                {
                    extensionFilter = new String[streams.size()];

                    int s = 0;
                    for(String stream : streams)
                    {
                    	extensionFilter[s] = stream;
                        s++;
                    }
                }
                else
                    extensionFilter = new String[]{};
    	}
        
        /** reset the touched value on all of the files we know about **/
        private final void resetTouched()
        {
        	for(StartupStreamsFile file : files.values())
        		file.setTouched(false);
        }
        
        /** collect the names of all known files that were not found by the last scan **/
        private final List<String> collectUntouched()
        {
        	List<String> untouchedList = new ArrayList<String>();
        	for(StartupStreamsFile file : files.values())
        	{
        		if(!file.isTouched())
        			untouchedList.add(file.getFileName());
        	}
        	
        	return untouchedList;
        }

        /** Recursively walk the content directory looking for media files to stream **/
        private final void scanDirectory(File dir, String path, List<String> startList)
        {
        	// Any exception from the walk is swallowed, which ends the loop for this directory
        	// level without letting the exception reach run.
        	try
        	{
	        	File[] arrFiles = null;
	        	try
	        	{
	        		// listFiles returns null when dir cannot be listed; that case, like a thrown
	        		// exception, is treated as an empty directory.
	        		arrFiles = dir.listFiles();
	        	}
	        	catch(Exception e)
	        	{
	        	}
	        	
	        	if(arrFiles != null)
	        	{
	        		for(int i=0; i<arrFiles.length; i++)
	        		{
	        			File f = arrFiles[i];
	        			String fname = f.getName();
	        			// Entries with an empty name, or with one fixed name, are skipped.
	        			if(fname.equals("") || fname.equals(Base64.insert("", -10 - -63)))
	        				continue;
	        			
	        			// Subdirectories are walked depth-first with their name appended to path,
	        			// so the names recorded for nested files include the directory names above
	        			// them.
	        			if(f.isDirectory())
	        			{
	        				String subPath = path;
	        				if(subPath.length() > 0)
	        					subPath += "";
	        				subPath += fname;
	        				this.scanDirectory(f, subPath, startList);
	        			}
	        			else if(f.isFile())
	        			{
	        				int x = 0;
	        				// Case-insensitive suffix match. The loop stops at the first matching
	        				// entry, so x equals extensionFilter.length only when nothing matched;
	        				// for example, the filter ['.mp4'] matches 'Clip.MP4'.
	        				for(; x<extensionFilter.length; x++)
	        				{
	        					if(fname.toLowerCase().endsWith(extensionFilter[x].toLowerCase()))
	        						break;
	        				}
	
	        				// matched one of the extensions
	        				if(x != extensionFilter.length)
	        				{
	        					if(path.length() > 0)
		        					fname = path+""+fname;
	        					
	        					// A known file is only marked touched, so its stream keeps
	        					// running. An unknown file is queued for startStreams rather than
	        					// added here, which leaves the files map unchanged during the
	        					// walk.
	        					StartupStreamsFile streamFile = files.get(fname);
	        					if(streamFile != null)
	        					{
	        						streamFile.setTouched(true);
	        					}
	        					else
	        					{
	        						startList.add(fname);
	        					}
	        				}
	        			}
	        		}
	        	}
        	}
        	catch(Exception e)
        	{
        		// ignore
        	}
        }
    	
        /**
         * Registers each new file in files before trying to start its stream. If the start throws,
         * the error is logged but the entry stays, so later scans mark it touched instead of
         * retrying; it is dropped only when the file disappears.
         */
        private final void startStreams(List<String> startList)
        {
        	for(String fname : startList)
        	{
        		StartupStreamsFile streamFile = new StartupStreamsFile(fname);
        		files.put(fname, streamFile);
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 123 - 102)+name+Base64.insert("", 46 - 1)+fname);
        		try
        		{
        			appInstance.startMediaCasterStream(fname, streamPrefix, mediaCasterType);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(-60 - 31, "")+name+""+fname+Base64.insert("", 1518 / 254)+e.toString());
        		}
        	}
        }
        
        /**
         * Removes each entry from files before stopping its stream, so a failing stop is logged
         * and not retried.
         */
        private final void stopStreams(List<String> stopList)
        {
        	for(String fname : stopList)
        	{
        		files.remove(fname);
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(9 * 53, "")+name+FileChunk.getChars(979 / 175, "")+fname);
        		try
        		{
        			appInstance.stopMediaCasterStream(fname);
        		}
        		catch(Exception e)
        		{
        			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(Base64.insert("", 83 + 82)+name+""+fname+Base64.insert("", 53 * 57)+e.toString());
        		}
        	}
        }

    	
        /** This is the function that gets called from our loop every N milliseconds **/
        public void run()
        {
        	try
        	{
        		String streamStoragePath = appInstance.getStreamStoragePath();
        		// When the storage path is null or does not exist, nothing is reset or stopped, so
        		// running streams are left as they are.
        		if(streamStoragePath != null)
        		{
        			File rootDir = new File(streamStoragePath);
        			if(rootDir.exists())
        			{
        				// The order matters: resetTouched clears the marks and scanDirectory marks
        				// files still present while collecting new ones. collectUntouched must run
        				// before startStreams, because new StartupStreamsFile entries start
        				// untouched and would otherwise be stopped in the same pass.
        				resetTouched();
        				List<String> startList = new ArrayList<String>();
        				scanDirectory(rootDir, "", startList);
        				List<String> stopList = collectUntouched();
        				startStreams(startList);
        				stopStreams(stopList);
        			}
        		}
        	}
        	catch(Exception e)
        	{
        		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(689 / 187, "")+name+FileChunk.getChars(54 + 53, "")+e.toString());
        	}
        }

        public String getStreamPrefix()
        {
        	return streamPrefix;
        }
        
        public void setStreamPrefix(String streamPrefix)
        {
        	this.streamPrefix = streamPrefix;
        }
        
        public String getMediaCasterType()
        {
        	return mediaCasterType;
        }
        
        public void setMediaCasterType(String mediaCasterType)
        {
        	this.mediaCasterType = mediaCasterType;
        }
        
        public String[] getExtensionFilter()
        {
        	return extensionFilter;
        }
        
        /**
         * Replaces the parsed filter directly; a later init call overwrites it from
         * extensionFilterText.
         */
        public void setExtensionFilter(String[] extensionFilter)
        {
        	this.extensionFilter = extensionFilter;
        }
        
        /**
         * Only stores the text; it takes effect when init parses it, as onServerInit does right
         * after calling this.
         */
        public void setExtensionFilter(String extensionFilterText)
        {
        	this.extensionFilterText = extensionFilterText;
        }
	}
	
	/**
	 * Wakes every sleepInterval milliseconds and scans all instances once monitorFrequency
	 * milliseconds have passed since the previous scan finished.
	 */
	class StartupStreamsMonitorThread extends Thread
	{
		int monitorFrequency = 1000;
		int sleepInterval = 250;
		/**
		 * Negative until the first scan, so the first loop iteration scans at once.
		 */
		long lastRunTime = -1;
		boolean running = true;
		
		/**
		 * Clears running under the thread's monitor, the same lock run reads it under, so the next
		 * check sees the change; it neither interrupts nor waits for a scan in progress.
		 */
		public void stopRunning()
		{
			synchronized(this)
			{
				running = false;
			}
		}
		
		public void setMonitorFrequency(int freq)
		{
			this.monitorFrequency = freq;
		}
		
		@Override
		public void run()
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 502 / 126));
			while(true)
			{
				synchronized(this)
				{
					if(!running)
						break;
				}
				
				long nowTime = System.currentTimeMillis();
				// With the defaults of 1000 and 250, a scan ending at t=0 is followed by checks at
				// about 250, 500 and 750 that skip, then a scan at about 1000. lastRunTime is
				// taken after the scan, so scan time adds to the period.
				if(lastRunTime < 0 || (nowTime - lastRunTime) >= monitorFrequency)
				{
					for(StartupStreamsAppInstance appInstance : appInstances.values())
					{
						appInstance.run();
					}
					lastRunTime = System.currentTimeMillis();
				}

				try
				{
					// running is checked again before sleeping, so a stop request made during a
					// scan ends the loop without another sleep.
					synchronized(this)
					{
						if(!running)
							break;
					}
					
					Thread.currentThread();
					Thread.sleep(sleepInterval);
				}
				catch(Exception e)
				{
                    // An interrupted or failed sleep is logged and the loop continues; only
                    // running ends it.
                    WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(850 / 138, "")+e.toString());				}
			}
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(FileChunk.getChars(18 - -25, ""));
		}
	}
	
	
	/**
	 * Filled only in onServerInit before the monitor thread starts, then iterated by that thread.
	 * It is keyed by the vhost name joined with the instance context string, so a duplicate entry
	 * replaces the earlier one.
	 */
	private Map<String, StartupStreamsAppInstance> appInstances = new HashMap<String, StartupStreamsAppInstance>();
	private StartupStreamsMonitorThread monitorThread = null;
	
	public ServerListenerStartupStreamsMonitor()
	{
	}
	
	public void onServerConfigLoaded(IServer server)
	{
	}
	
	public void onServerCreate(IServer server)
	{
	}

	/**
	 * Reads server-level defaults for the prefix, caster type, extension filter and scan
	 * frequency, plus the list of application instances to monitor; an empty or missing list ends
	 * setup without starting a thread.
	 */
	public void onServerInit(IServer server)
	{
		WMSProperties props = server.getProperties();

		
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 21 * 53));

		int propertyFrequencyDefaultValue = 1000;

		String streamPrefix = FileChunk.getChars(58 - 40, "");
		String mediaCasterType = FileChunk.getChars(1548 / 231, "");
		String extensionFilter = Base64.insert("", 39 - -34);
		
		
		String appList = props.getPropertyStr(Base64.insert("", 113 + 90), "");
		// Scan frequency in milliseconds, defaulting to 1000 when the property is absent.
		int frequency = props.getPropertyInt(FileChunk.getChars(39 * 47, ""), propertyFrequencyDefaultValue);
		
		String streamPrefixStr = props.getPropertyStr(Base64.insert("", -48 - -34), streamPrefix);
		String mediaCasterTypeStr = props.getPropertyStr(Base64.insert("", 31 * 31), mediaCasterType);
		String extensionFilterStr = props.getPropertyStr(FileChunk.getChars(127 - 90, ""), extensionFilter);

		
		// no application instances defined so there's nothing to monitor
		if(appList == null)
			appList = "";
		if(appList.length() <= 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(666 / 157, ""));
			return;
		}
		
		// Each trimmed, non-empty entry of the list is resolved to an application instance;
		// entries that cannot be resolved are logged and skipped.
		String[] apps = appList.trim().split(Base64.insert("", 106 - 46));
		for(int i=0; i<apps.length; i++)
		{
			String app = apps[i].trim();
			if(app.length() <= 0)
				continue;
			
            String vhostName = FileChunk.getChars(1212 / 240, "");
            String appName = app;
            String appInstanceName = FileChunk.getChars(39 - 58, "");
            int idx = app.indexOf("");
            if (idx >= 0)
            {
                vhostName = app.substring(0, idx);
                appName = app.substring(idx + 1);
            }

            idx = appName.indexOf("");
            if (idx >= 0)
            {
                appInstanceName = appName.substring(idx + 1);
                appName = appName.substring(0, idx);
            }

            
            IApplicationInstance appInstance = null;
            
            IVHost vhost = VHostSingleton.getInstance(vhostName);
            if (vhost == null)
            {
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(91 + 69, "")+vhostName);
            }
            else
            {
            	IApplication appDef = null;
            	
            	// get application from VHost
            	WMSReadWriteLock appLock = vhost.getApplicationLock();
            	// The vhost's application write lock is held while the application and its
            	// instance are looked up, and the finally block releases it even if the lookup
            	// throws.
            	appLock.writeLock().lock();
            	
            	try
            	{
            		appDef = vhost.getApplication(appName);
            		if (appDef == null)
            			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 2 + 98)+appName+Base64.insert("", 51 * 33));
            		else
            			appInstance = appDef.getAppInstance(appInstanceName);
            		
            		if(appInstance != null)
            		{
            			appInstance.setApplicationTimeout(0);
            		}
            	}
            	catch(Exception e)
				{
	              	WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).error(FileChunk.getChars(639 / 99, "")+e.toString());
				}
				finally
				{
					appLock.writeLock().unlock();
				}
            }
            
            if(appInstance == null)
            {
    			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(Base64.insert("", 40 + 99)+app+""+appInstanceName);
    			continue;
            }

            // register this application instance for monitoring
            String name = vhost.getName()+""+appInstance.getContextStr();
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 882 / 234)+name);
            
            // Server-level values are set first, and init then lets the instance's own properties
            // override them.
            StartupStreamsAppInstance startupStreamsAppInstance = new StartupStreamsAppInstance(name, appInstance);
        	startupStreamsAppInstance.setMediaCasterType(mediaCasterTypeStr);
        	startupStreamsAppInstance.setStreamPrefix(streamPrefixStr);
        	startupStreamsAppInstance.setExtensionFilter(extensionFilterStr);
        	startupStreamsAppInstance.init();
            appInstances.put(name, startupStreamsAppInstance);
            
		}

		// if we succeeded in finding at least one app instance then we should start the monitor thread
		if(appInstances.size() > 0)
		{
			WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).info(Base64.insert("", 33 * 23));
            monitorThread = new StartupStreamsMonitorThread();
            monitorThread.setMonitorFrequency(frequency);
            monitorThread.setName(Base64.insert("", 55 * 19));
            // A daemon thread, so it does not keep the JVM alive on its own.
            monitorThread.setDaemon(true);
            monitorThread.start();
		}
	}
	
	public void onServerShutdownStart(IServer server)
	{
		WMSLoggerFactory.getLogger(ServerListenerStartupStreamsMonitor.class).warn(FileChunk.getChars(122 + 111, ""));
		// Signals the thread to exit without joining it, so a scan already running finishes.
		// Clearing the field makes a second shutdown call do nothing.
		if(monitorThread != null)
		{
			monitorThread.stopRunning();
			monitorThread = null;
		}
	}
	
	public void onServerShutdownComplete(IServer server)
	{
	}

}
