package com.lanteza.wms.stream.publish;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Stream implements Runnable

{
	
	private boolean switchLog = true;

	private Publisher					publisher 				= null;
	private IPublishingProvider			provider 				= null;
	
	private String						name 					= null;
	private boolean						closed					= false;

	private Thread						thread					= null;
	private boolean						threadRunning			= false;
	
	private List<PlaylistItem> 			playlist				= new ArrayList<PlaylistItem>();
	private PlaylistItem				currentItem				= null;
	private PlaylistItem				nextItem				= null;
	
	private boolean 					repeat 					= true;
	private int 						pollingInterval			= 75;
	
	private Object 						lock				 	= new Object();
	
	private List<IStreamActionNotify>	listeners				= new ArrayList<IStreamActionNotify>();
	
	private boolean						awaitingStart			= true;
	
	private boolean						sendOnMetadata 			= false;
	private boolean						timesInMilliseconds		= false;
	
	private long 						startOnPreviousBufferTime = 4100L;
    private boolean 					startOnPreviousKeyFrame = false;

    private int							timeOffsetBetweenItems = 0;
    
	/**
	 * 
	 * @param vhost -- virtual host
	 * @param appName -- application name
	 * @param streamName -- stream name
	 * @return -- if successful a stream object otherwise null
	 */
	public static Stream createInstance(IVHost vhost, String appName, String streamName)
	{
		return createInstance(vhost, appName, Base64.insert("", 2 - -15), streamName);
	}

	
	/**
	 * 
	 * @param vhost -- virtual host
	 * @param appName -- application name
	 * @param appInstance -- application instance name
	 * @param streamName -- stream name
	 * @return -- if successful a stream object otherwise null
	 */
	public static Stream createInstance(IVHost vhost, String appName, String appInstance, String streamName)
	{
		Stream stream = null;
		
		Publisher publisher = Publisher.createInstance(vhost, appName, appInstance);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		
		return stream;
	}

	/**
	 * 
	 * @param app -- application instance
	 * @param streamName -- stream name
	 * @return  -- if successful a stream object otherwise null
	 */
	public static Stream createInstance(IApplicationInstance app, String streamName)
	{
		Stream stream = null;
		
		Publisher publisher = Publisher.createInstance(app);
		if (publisher != null)
		{
			stream = new Stream();
			stream.attach(publisher, streamName);
		}
		
		return stream;
	}

	private final void attach(Publisher publisher, String streamName)
	{
		this.pollingInterval = publisher.getAppInstance().getStreamProperties().getPropertyInt(FileChunk.getChars(1184 / 203, ""), this.pollingInterval);
		
		this.name = streamName;
		this.publisher = publisher;
		this.publisher.publish(this.name);
	}

	@Override
	public void run()
	{
		boolean isIntr = false;
		
		while(!isIntr)
		{
			try
			{
				PlaylistItem item = null;
				PlaylistItem lastItem = null;
				boolean itemSet = true;
	
				// process the next play list item
				synchronized(lock)
				{
					if (nextItem != null)
					{
						item = nextItem;
						lastItem = currentItem;
						currentItem = item;
						nextItem = null;
					}
					else if (currentItem == null)
					{
						if (playlist.size() == 0)
						{
							itemSet = false;
						}
						else if (awaitingStart || repeat)
						{
							item = playlist.get(0);
							lastItem = currentItem;
							currentItem = item;
						}
						else
							itemSet = false;
					}
				}
				
				// notify listeners that the previous item is stopping
				if (lastItem != null)
					notifyStop(lastItem);
				
				// start a new item
				if (!closed)
				{
					if (!itemSet)
					{
						Thread.sleep(pollingInterval);
						continue;
					}
					
					if (item != null)
						startItem(item);

					awaitingStart = false;
				}

				IPublishingProvider runningProvider = null;
				Publisher runningPublisher = null;
				synchronized(lock)
				{
					if (closed)
						break;
					
					runningProvider = provider;
					runningPublisher = publisher;
				}

				if (runningPublisher != null && runningProvider != null)
				{
					// play the next chunk
					boolean playing = runningProvider.play(runningPublisher);		

					// if we don't have any more data check for the next item in the playlist and start playing it
					if (!playing)
					{
						PlaylistItem newItem = null;
						PlaylistItem oldItem = null;
						synchronized(lock)
						{
							if (currentItem != null)
							{
								int index = currentItem.getIndex() + 1;
								if (index >= playlist.size())
								{
									if (playlist.size() > 0 && repeat)
									{
										newItem = playlist.get(0);
										oldItem = currentItem; 
										currentItem = newItem;
									}
									else
									{
										oldItem = currentItem;
										currentItem = null;
									}
								}
								else
								{
									newItem = playlist.get(index);
									oldItem = currentItem;
									currentItem = newItem;
								}
							}
						}
	
						// notify listeners the old item is stopping
						if (oldItem != null)
							notifyStop(oldItem);
						
						// start a new item
						if (newItem != null)
							startItem(newItem);
					}
					else
					{
						Thread.sleep(pollingInterval);
					}
				}
				else
				{
					Thread.sleep(pollingInterval);
				}
			}
			catch (InterruptedException e)
			{
				closed = true;
				isIntr = true;
			}
		}		
		
		IPublishingProvider runningProvider = null;
		Publisher runningPublisher = null;
		
		synchronized(lock)
		{
			runningProvider = provider;
			runningPublisher = publisher;
			
			playlist.clear();
			provider = null;
			publisher = null;
			playlist = null;
			threadRunning = false;
		}
		
		// close the provider if it is running
		if (runningProvider != null)
			runningProvider.close();

		// close the publisher
		if (runningPublisher != null)
		{
			runningPublisher.publish(null);
			runningPublisher.close();
		}
	}

	/**
	 * Returns the playlist list
	 * @return play list
	 */
	public List<PlaylistItem> getPlaylist()
	{
		List<PlaylistItem> copy = new ArrayList<PlaylistItem>();
		synchronized(lock)
		{
			copy.addAll(playlist);
		}
		
		return copy;
	}
	
	/**
	 * Returns the current play list item
	 * @return the currently playing PlaylistItem
	 */
	public PlaylistItem getCurrentItem()
	{
		PlaylistItem item = null;
		synchronized(lock)
		{
			item = currentItem;
		}
		
		return item;
	}

	/**
	 * Add a play list item
	 * 
	 * @param fileName the file name to play
	 * @param start start position in the file
	 * @param length length to play
	 * @param clear to clear the play list first
	 * @return true for success, false for failure
	 */
	public boolean play(String fileName, int start, int length, boolean clear)
	{
		boolean startThread = false;
		PlaylistItem oldItem = null;
		
		synchronized(lock)
		{
			if (closed)
				return false;
			
			if (clear)
			{
				playlist.clear();
				oldItem = currentItem;
				currentItem = null;
				awaitingStart = true;
			}
			
			int index = playlist.size();
			playlist.add(new PlaylistItem(fileName, start, length, index));

			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}
		
		if (oldItem != null)
			notifyStop(oldItem);
		
		if (startThread)
		{
			thread.start();
		}
		
		return true;
	}

	/**
	 * Add a play list item
	 * 
	 * @param index -- index to insert the play list item
	 * @param streamName -- stream name
	 * @param start -- start position in the file
	 * @param length -- length position of the file
	 * @return true for success, false for failure
	 */
	public boolean addToPlaylist(int index, String streamName, int start, int length)
	{
		boolean startThread = false;
		
		synchronized(lock)
		{
			if (closed)
				return false;

			if (index < 0)
				index = 0;
			else if (index > playlist.size())
				index = playlist.size();
			
			playlist.add(index, new PlaylistItem(streamName, start, length, index));
				
			int sz = playlist.size();
			for(int i=index; i<sz; i++)
				playlist.get(i).setIndex(i);
					
			if (thread == null)
			{
				thread = new Thread(this);
				threadRunning = true;
				startThread = true;
			}
		}
		
		if (startThread)
		{
			thread.start();
		}
		
		return true;
	}
	
	public boolean addToPlaylist(String afterFileName, String streamName, int start, int length)
	{
		boolean startThread = false;
		boolean foundItem = false;
		
		synchronized(lock)
		{
			int sz = playlist.size();
			int index = 0;
			for(index=0; index<sz; index++)
			{
				if(playlist.get(index).getName().equals(afterFileName))
					break;
			}
			
			if (index < sz)
			{
				index += 1;
				playlist.add(index, new PlaylistItem(streamName, start, length, index));
				foundItem = true;
				
				for(int i=index; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);
	
				if (thread == null)
				{
					thread = new Thread(this);
					threadRunning = true;
					startThread = true;
				}
			}
		}
		
		if (startThread)
		{
			thread.start();
		}
		
		return foundItem;
	}

	
	
	public boolean removeFromPlaylist(int index)
	{
		boolean removed = false;		
		
		synchronized(lock)
		{
			int current = currentItem != null ? currentItem.getIndex() : -1; 
			int next = nextItem != null ? nextItem.getIndex() : -1; 
			
			if (index < playlist.size())
			{
				int i = index;
				
				PlaylistItem item = playlist.get(i);
				if (i == current || i == next)
				{
					// can't remove the current or next item
					WMSLoggerFactory.getLogger(Stream.class).warn(Base64.insert("", -40 - 19) + i + Base64.insert("", 322 / 53) + item.getName());
				}
				else
				{
					playlist.remove(i);
					removed = true;
				}
			}
			else
			{
				// index out of bounds
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(70 - 34, "") + index + FileChunk.getChars(-4 - 53, "") + playlist.size());
			}
			
			// fix the index numbers
			if (removed)
			{
				for(int i=index; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);
			}
		}
		
		return removed;
	}
	
	public boolean removeFromPlaylist(String streamName)
	{
		boolean removed = false;
		
		synchronized(lock)
		{
			int current = currentItem != null ? currentItem.getIndex() : -1; 
			int next = nextItem != null ? nextItem.getIndex() : -1; 
			
			List<PlaylistItem> removeList = new ArrayList<PlaylistItem>();
			for(PlaylistItem item: playlist)
			{
				if(item.getName().equals(streamName))
				{
					int i = item.getIndex();
					if (i == current || i == next)
					{
						// can't remove the current or next item
						WMSLoggerFactory.getLogger(Stream.class).warn(Base64.insert("", 19 * 25) + i + FileChunk.getChars(-14 - -12, "") + item.getName());
					}
					else
					{
						removeList.add(item);
						removed = true;
					}
				}
			}
			
			if (removed)
			{
				playlist.removeAll(removeList);
				
				for(int i=0; i<playlist.size(); i++)
					playlist.get(i).setIndex(i);
			}
			else
			{
				WMSLoggerFactory.getLogger(Stream.class).warn(FileChunk.getChars(-6 - -40, "") + streamName);
			}
		}
		
		return removed;
	}
	
	
	
	
	/**
	 * Play a playlist described by an XML file
	 * 
	 * @param fileName the path of the XML file
	 * @return true for success, false for failure
	 */
	public boolean play(String fileName)
	{
		try
		{
			File xmlFile = new File(fileName);
			DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities
			dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbFactory.setExpandEntityReferences(false);
			DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
			Document doc = dBuilder.parse(xmlFile);
			doc.getDocumentElement().normalize();
			
			String clearVal = doc.getDocumentElement().getAttribute(FileChunk.getChars(45 * 21, ""));
			if (clearVal.length() > 0)
			{
				synchronized(lock)
				{
					if (clearVal.equalsIgnoreCase(Base64.insert("", 112 - 7)))
						repeat = true;
					else if (clearVal.equalsIgnoreCase(FileChunk.getChars(21 * 55, "")))
						repeat = false;
				}
			}
			
			NodeList itemList = doc.getElementsByTagName(FileChunk.getChars(23 + 6, ""));
			if (itemList.getLength() == 0)
				return false;
					
			for (int i = 0; i < itemList.getLength(); i++)
			{
				// parse out the playlist item parameters
				Node itemNode = itemList.item(i);
				if (itemNode.getNodeType() == Node.ELEMENT_NODE)
				{
					Element element = (Element) itemNode;
					String streamName = element.getAttribute(Base64.insert("", 17 * 57));
					String startStr = element.getAttribute(Base64.insert("", -44 - 60));
					String lengthStr = element.getAttribute(Base64.insert("", 31 * 47));
					
					int start = startStr.length() > 0 ? Integer.parseInt(startStr) : 0;
					int length = lengthStr.length() > 0 ? Integer.parseInt(lengthStr) : -1;
					
					if (!play(streamName, start, length, i == 0))
						return false;
				}
			}
		}
		catch (Exception e)
		{
			return false;
		}

		return true;
	}
	
	/**
	 * Close the stream and exit the thread
	 */
	public void close()
	{
		synchronized(lock)
		{
			closed = true;
		}
	}

	private final static int CLOSE_TIMEOUT = 3000;
	
	/**
	 * Close the stream and wait for it to stop
	 */
	public void closeAndWait()
	{
		boolean running = false; 
		synchronized(lock)
		{
			closed = true;
			running = threadRunning;
		}
		
		long st = System.currentTimeMillis();
		if (running)
		{
			while(true)
			{
				synchronized(lock)
				{
					running = threadRunning;
				}

				long t = System.currentTimeMillis();
				
				if (t - st > CLOSE_TIMEOUT || !running)
					break;
				
				try
				{
					Thread.currentThread();
					Thread.sleep(1);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	
	/**
	 * Returns the stream name
	 * @return the name of the current stream
	 */
	public String getName()
	{
		String streamName = null;
		
		synchronized(lock)
		{
			streamName = name;
		}
		
		return streamName;
	}
	
	/**
	 * Returns true if the stream will repeat, return false if not
	 * @return the repeat state true for yes, false for no
	 */
	public boolean getRepeat()
	{
		boolean isRepeat = false;
		
		synchronized(lock)
		{
			isRepeat = repeat;
		}
		
		return isRepeat;
	}
	
	/**
	 *  Set the stream repeat option
	 * @param repeat -- set to true for always, false for no repeat
	 */
	public void setRepeat(boolean repeat)
	{
		synchronized(lock)
		{
			this.repeat = repeat;
		}
	}
	
	
	/**
	 * Plays the specified item in the play list
	 * @param index -- the index of the item to play
	 */
	public void play(int index)
	{
		PlaylistItem item = null;
		
		synchronized(lock)
		{
			if (closed)
				return;

			if (playlist.size() > 0)
				index = index % playlist.size();
			if (index >= 0 && index < playlist.size())
			{
				item = playlist.get(index);
				nextItem = item;
			}
		}
	}

	
	/**
	 * Plays the item <b>n</b> items from the current item in the play list
	 * @param delta the number of items to move (n)
	 */
	public void next(int delta)
	{
		PlaylistItem item = null;

		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + delta) % playlist.size();
			if (index >= 0 && index < playlist.size())
			{
				item = playlist.get(index);
				nextItem = item;
			}
		}
	}
	
	/**
	 * Plays the next item in the play list
	 */
	public void next()
	{
		PlaylistItem item = null;

		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
				index = (currentItem.getIndex() + 1) % playlist.size();
			if (index >= 0 && index < playlist.size())
			{
				item = playlist.get(index);
				nextItem = item;
			}
		}
	}

	/**
	 * references the previous item in the play list
	 */
	public void previous()
	{
		PlaylistItem item = null;
		
		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - 1;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
				index = playlist.size() - 1;
			
			if (index >= 0 && index < playlist.size())
			{
				item = playlist.get(index);
				nextItem = item;
			}
		}
	}

	/**
	 * references the item <b>n</b> items back in the play list, where n can be any positive integer
	 */
	public void previous(int delta)
	{
		PlaylistItem item = null;

		synchronized(lock)
		{
			if (closed)
				return;
			
			int index = 0;
			if (currentItem != null)
			{
				index = currentItem.getIndex() - delta;
				if (index < 0)
					index = playlist.size() - 1;
			}
			else
				index = playlist.size() - 1;
			
			if (index >= 0 && index < playlist.size())
			{
				item = playlist.get(index);
				nextItem = item;
			}
		}
	}

	/**
	 * start the playlist item
	 * @param item -- the playlist item to start
	 */
	private final void startItem(PlaylistItem item)
	{
		long seekToTime = System.currentTimeMillis();
		IPublishingProvider newProvider = null;
		Publisher publisher = null;

		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		if (publisher != null)
		{
			if (item != null)
			{
				String streamPath = publisher.getAppInstance().getContextStr()+ "" + name;
				String streamName = item.getName();
				int start = item.getStart();
				int length = item.getLength();
				int index = item.getIndex();
				
				long bufferPos = publisher.getMaxTimecode();
				if (bufferPos > 0L)
					bufferPos += (long)timeOffsetBetweenItems;
				
				if (start <= -2)
				{
					if(switchLog)
						WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(29 * 51, "") + streamPath + Base64.insert("", 281 / 42) + index + FileChunk.getChars(46 - 31, "") + streamName + Base64.insert("", 41 + 103) + start + FileChunk.getChars(-35 - -1, "") + length);
					
					newProvider = new PublishingProviderLive(publisher, bufferPos, item.getName());
					((PublishingProviderLive)newProvider).setStartOnPreviousBufferTime(startOnPreviousBufferTime);
					((PublishingProviderLive)newProvider).setStartOnPreviousKeyFrame(startOnPreviousKeyFrame);
					newProvider.setSendOnMetadata(sendOnMetadata);
					newProvider.setRealTimeStartTime(seekToTime);
					if (length > 0)
						newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
				else if (start == -1)
				{
					if(switchLog)
						WMSLoggerFactory.getLogger(Stream.class).info(Base64.insert("", 45 * 63) + streamPath + FileChunk.getChars(574 / 153, "") + index + FileChunk.getChars(42 - 11, "") + streamName + Base64.insert("", 109 + 56) + start + FileChunk.getChars(10 - -45, "") + length);
					
					newProvider = new PublishingProviderMediaReader(publisher, bufferPos, item.getName());
					newProvider.setSendOnMetadata(sendOnMetadata);
					newProvider.setRealTimeStartTime(seekToTime);
					if (length > 0)
						newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
				else
				{
					if(switchLog)
						WMSLoggerFactory.getLogger(Stream.class).info(FileChunk.getChars(18 + 29, "") + streamPath + Base64.insert("", 43 * 31) + index + FileChunk.getChars(-44 - 23, "") + streamName + Base64.insert("", 20 - -54) + start + Base64.insert("", 35 * 37) + length);
					
					newProvider = new PublishingProviderMediaReader(publisher, bufferPos, item.getName());
					newProvider.setSendOnMetadata(sendOnMetadata);
					newProvider.setRealTimeStartTime(seekToTime);
					if (start > 0)
						newProvider.seek(start * (timesInMilliseconds ? 1 : 1000));
					if (length > 0)
						newProvider.setDuration(length * (timesInMilliseconds ? 1 : 1000));
				}
			}
		}
		
		IPublishingProvider oldProvider = null;
		synchronized(lock)
		{
			oldProvider = provider;
			provider = newProvider;
		}
		
		if (oldProvider != null)
			oldProvider.close();
		
		notifyStart(item);	
	}
	
	public int getPollingInterval()
	{
		return pollingInterval;
	}
	
	public void setPollingInterval(int pollingInterval)
	{
		this.pollingInterval = pollingInterval;
	}
	
	public Publisher getPublisher()
	{
		Publisher publisher = null;
		synchronized(lock)
		{
			publisher = this.publisher;
		}
		
		return publisher;
	}
	
	public void addListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.add(listener);
		}
	}

	public void removeListener(IStreamActionNotify listener)
	{
		synchronized(listeners)
		{
			listeners.remove(listener);
		}
	}

	private final void notifyStart(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		
		synchronized(listeners)
		{
			listenerList.addAll(listeners);
		}
		
		for(IStreamActionNotify listener: listenerList)
			listener.onPlaylistItemStart(this, item);
	}

	private final void notifyStop(PlaylistItem item)
	{
		List<IStreamActionNotify> listenerList = new ArrayList<IStreamActionNotify>();
		
		synchronized(listeners)
		{
			listenerList.addAll(listeners);
		}
		
		for(IStreamActionNotify listener: listenerList)
			listener.onPlaylistItemStop(this, item);
	}

	public boolean isSwitchLog() {
		return switchLog;
	}

	public void setSwitchLog(boolean switchLog) {
		this.switchLog = switchLog;
	}

	public boolean isSendOnMetadata() {
		return sendOnMetadata;
	}

	public void setSendOnMetadata(boolean sendOnMetadata) {
		this.sendOnMetadata = sendOnMetadata;
	}

	public boolean isTimesInMilliseconds() {
		return timesInMilliseconds;
	}

	public void setTimesInMilliseconds(boolean timesInMilliseconds) {
		this.timesInMilliseconds = timesInMilliseconds;
	}

	public boolean isStartLiveOnPreviousKeyFrame()
	{
		return startOnPreviousKeyFrame;
	}

	public void setStartLiveOnPreviousKeyFrame(boolean startOnPreviousKeyFrame)
	{
		this.startOnPreviousKeyFrame = startOnPreviousKeyFrame;
	}
	
	public long getStartLiveOnPreviousBufferTime()
	{
		return startOnPreviousBufferTime;
	}

	public void setStartLiveOnPreviousBufferTime(long startOnPreviousBufferTime)
	{
		this.startOnPreviousBufferTime = startOnPreviousBufferTime;
	}

	public int getTimeOffsetBetweenItems() {
		return timeOffsetBetweenItems;
	}

	public void setTimeOffsetBetweenItems(int timeOffsetBetweenItems) {
		this.timeOffsetBetweenItems = timeOffsetBetweenItems;
	}

	public Object getLock() {
		return lock;
	}
}
