/*
 * Video part of a destination. It holds frame sizing and fit mode, profile, key-frame interval
 * settings, pixel layout as a fourcc code, optional crop and source rectangles and encoding
 * parameters. Overlays per layer and frame-grab requests are added under one private lock.
 * getAndClearPendingOverlays and getAndClearPendingFrameGrabs drain them by copying and clearing
 * under that lock, so each entry is handed out once. init reads the logging flag from the
 * destination's properties, then recomputes fourcc from the codec, so the order of setFourcc and
 * init decides which value stays.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamDestinationVideo extends TranscoderStreamDestinationBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	private int fitMode = TranscoderStream.FRAMESIZE_FITMODE_FITHEIGHT;
	private int frameSizeWidth = 0;
	private int frameSizeHeight = 0;
	private int displayWidth = 0;
	private int displayHeight = 0;
	private int frameWidth = 0;
	private int frameHeight = 0;
	private String profile = FileChunk.getChars(27 + 74, "");
	private boolean keyFrameIntervalFollowSource = true;
	private int keyFrameIntervalMaxInterval = 90;
	private int keyFrameIntervalMinInterval = 8;
	private int keyFrameIntervalInterval = 90;
	private int fourcc = TranscoderStream.FOURCC_YV12;
	private int skipFrameCount = 0;
	private int[] crop = null;
	private int[] srcRect = null;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logEncodingParameters = false;
	/**
	 * Pending overlays by layer; a null value is a stored request to clear that layer, not an
	 * absent entry.
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	/**
	 * Pending frame-grab requests in the order queued; repeated requests from the same listener
	 * are all kept.
	 */
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();

	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}

	public Map<String, String> getEncodingParameters()
	{
		return encodingParameters;
	}

	public TranscoderStreamDestinationVideo(TranscoderStreamDestination destination)
	{
		this.destination = destination;
	}

	// implType is not used for the choice
	public static int encoderToFourcc(int videoEncoderType, int implType)
	{
		int fourcc = TranscoderStream.FOURCC_YV12;
		
		// Only codec value 8 selects I420; every other value, such as the pass-through code -1,
		// keeps the YV12 default.
		switch (videoEncoderType)
		{
		case 8:
			fourcc = TranscoderStream.FOURCC_I420;
			break;
		default:
			break;			
		}
		
		return fourcc;
	}

	@Override
	public void init(TranscoderStreamDestination destination)
	{
		super.init(destination);
		logEncodingParameters = destination.getProperties().getPropertyBoolean(FileChunk.getChars(82 - 36, ""), logEncodingParameters);		
		
		// Overwrites any layout given earlier with setFourcc; a different layout must be set after
		// init to stay.
		fourcc = encoderToFourcc(codec, implementation);
	}

	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(Base64.insert("", 15 - 2));
		// As in the audio part, only the pass-through code gets fixed text; other codecs are named
		// by FLVUtils.videoCodecToString, and fourcc below by
		// TranscoderStreamUtils.fourccToString.
		sb.append(FileChunk.getChars(-33 - -10, "") + ((codec == TranscoderStream.TRANSCODING_PASSTHROUGH) ? Base64.insert("", 9 * 47) : FLVUtils.videoCodecToString(codec)) + FileChunk.getChars(-60 - 41, ""));
		sb.append(FileChunk.getChars(74 + 55, "") + implementation + FileChunk.getChars(269 / 42, ""));
		sb.append(Base64.insert("", 59 - -50) + TranscoderStreamUtils.fourccToString(fourcc) + Base64.insert("", 7 - -24));
		sb.append(FileChunk.getChars(34 + 46, "") + bitrate + FileChunk.getChars(31 * 9, ""));
		sb.append(Base64.insert("", 634 / 170) + profile + Base64.insert("", 186 / 59));
		sb.append(Base64.insert("", 1049 / 211) + keyFrameIntervalFollowSource + Base64.insert("", 532 / 92));
		sb.append(FileChunk.getChars(-21 - -17, "") + keyFrameIntervalMaxInterval + Base64.insert("", 19 * 23));
		sb.append(FileChunk.getChars(861 / 183, "") + keyFrameIntervalMinInterval + FileChunk.getChars(610 / 118, ""));
		sb.append(Base64.insert("", 55 * 33) + TranscoderStreamUtils.frameSizeFitModeToString(fitMode) + Base64.insert("", 53 * 5));
		sb.append(Base64.insert("", 47 * 27) + frameSizeWidth + "" + frameSizeHeight + FileChunk.getChars(568 / 98, ""));
		sb.append(FileChunk.getChars(91 + 88, "") + displayWidth + "" + displayHeight + FileChunk.getChars(552 / 141, ""));
		sb.append(FileChunk.getChars(51 * 39, "") + frameWidth + "" + frameHeight + "");
		// crop and srcRect are read at indexes 0 to 3, so an array with fewer than four elements
		// makes toString throw ArrayIndexOutOfBoundsException.
		if (crop != null)
			sb.append(Base64.insert("", 21 * 47) + crop[0] + "" + crop[1] + "" + crop[2] + "" + crop[3] + "");
		if (srcRect != null)
			sb.append(FileChunk.getChars(19 - -33, "") + srcRect[0] + "" + srcRect[1] + "" + srcRect[2] + "" + srcRect[3] + "");
		sb.append("");
		return sb.toString();
	}

	public int getFrameSizeFitMode()
	{
		return fitMode;
	}

	public void setFrameSizeFitMode(int fitMode)
	{
		this.fitMode = fitMode;
	}

	public int getFrameSizeWidth()
	{
		return frameSizeWidth;
	}

	public void setFrameSizeWidth(int frameSizeWidth)
	{
		this.frameSizeWidth = frameSizeWidth;
	}

	public int getFrameSizeHeight()
	{
		return frameSizeHeight;
	}

	public void setFrameSizeHeight(int frameSizeHeight)
	{
		this.frameSizeHeight = frameSizeHeight;
	}

	public int getDisplayWidth()
	{
		return displayWidth;
	}

	public void setDisplayWidth(int displayWidth)
	{
		this.displayWidth = displayWidth;
	}

	public int getDisplayHeight()
	{
		return displayHeight;
	}

	public void setDisplayHeight(int displayHeight)
	{
		this.displayHeight = displayHeight;
	}

	public int getFrameWidth()
	{
		return frameWidth;
	}
	public void setFrameWidth(int frameWidth)
	{
		this.frameWidth = frameWidth;
	}
	public int getFrameHeight()
	{
		return frameHeight;
	}

	public void setFrameHeight(int frameHeight)
	{
		this.frameHeight = frameHeight;
	}

	public String getProfile()
	{
		return profile;
	}

	public void setProfile(String profile)
	{
		this.profile = profile;
	}

	public boolean isKeyFrameIntervalFollowSource()
	{
		return keyFrameIntervalFollowSource;
	}

	public void setKeyFrameIntervalFollowSource(boolean keyFrameIntervalFollowSource)
	{
		this.keyFrameIntervalFollowSource = keyFrameIntervalFollowSource;
	}

	public int getKeyFrameIntervalMaxInterval()
	{
		return keyFrameIntervalMaxInterval;
	}

	public void setKeyFrameIntervalMaxInterval(int keyFrameIntervalMaxInterval)
	{
		this.keyFrameIntervalMaxInterval = keyFrameIntervalMaxInterval;
	}

	public int getKeyFrameIntervalMinInterval()
	{
		return keyFrameIntervalMinInterval;
	}

	public void setKeyFrameIntervalMinInterval(int keyFrameIntervalMinInterval)
	{
		this.keyFrameIntervalMinInterval = keyFrameIntervalMinInterval;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}

	public int getSkipFrameCount()
	{
		return skipFrameCount;
	}

	public void setSkipFrameCount(int skipFrameCount)
	{
		this.skipFrameCount = skipFrameCount;
	}

	public int getKeyFrameIntervalInterval()
	{
		return keyFrameIntervalInterval;
	}

	public void setKeyFrameIntervalInterval(int keyFrameIntervalInterval)
	{
		this.keyFrameIntervalInterval = keyFrameIntervalInterval;
	}

	/**
	 * True for any non-null array, even an empty one; setCrop(null) turns cropping off.
	 */
	public boolean isCrop()
	{
		return (crop != null);
	}

	/**
	 * Returns the stored array itself, as setCrop stores the caller's array, so either side's
	 * edits change this crop.
	 */
	public int[] getCrop()
	{
		return crop;
	}

	public void setCrop(int[] crop)
	{
		this.crop = crop;
	}

	public boolean isSrcRect()
	{
		return (srcRect != null);
	}

	public int[] getSrcRect()
	{
		return srcRect;
	}

	public void setSrcRect(int[] srcRect)
	{
		this.srcRect = srcRect;
	}

	public boolean isLogEncodingParameters()
	{
		return logEncodingParameters;
	}

	public void setLogEncodingParameters(boolean logEncodingParameters)
	{
		this.logEncodingParameters = logEncodingParameters;
	}
	
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider#addOverlay(int, com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame)
	 */
	public void addOverlay(int layer, TranscoderVideoOverlayFrame overlay)
	{
		// A second overlay on the same layer before the next drain replaces the first, so only the
		// latest per layer is delivered.
		synchronized(lock)
		{
			overlays.put(new Integer(layer), overlay);
		}
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider#clearOverlay(int)
	 */
	public void clearOverlay(int layer)
	{
		// Stores null rather than removing the key, so isOverlayAvailable turns true and the next
		// drain reports the layer with a null frame.
		synchronized(lock)
		{
			overlays.put(new Integer(layer), null);
		}
	}
	
	/**
	 * Pending clears count as well as pending frames, since null values add to the map size.
	 */
	public boolean isOverlayAvailable()
	{
		synchronized(lock)
		{
			return(overlays.size() > 0);
		}
	}
	
	/**
	 * Copy and clear share one synchronized block, so a concurrent addOverlay lands in exactly one
	 * drain. Example: add layer 1 A, add layer 1 B, clear layer 2, then drain gives {1=B, 2=null};
	 * a second drain gives an empty map.
	 */
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> currentOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			currentOverlays.putAll(overlays);
			overlays.clear();
		}
		
		return currentOverlays;
	}
	
	/**
	 * Queues a request without a size; the overload below passes width and height to the holder.
	 */
	public void grabFrame(ITranscoderFrameGrabResult callbackListener)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(callbackListener));
		}
	}

	public void grabFrame(ITranscoderFrameGrabResult callbackListener, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(callbackListener, width, height));
		}
	}

	public boolean isFrameGrabAvailable()
	{
		synchronized(lock)
		{
			return(frameGrabs.size() > 0);
		}
	}
	
	/**
	 * Same copy-then-clear under the lock as the overlay drain; requests come back in queue order,
	 * each returned once.
	 */
	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> currentFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			currentFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		
		return currentFrameGrabs;
	}
}
