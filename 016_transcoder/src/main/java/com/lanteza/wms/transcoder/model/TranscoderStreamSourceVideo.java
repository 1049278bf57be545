/*
 * Describes the video side of a transcoder source: decoding parameters, a pixel format code, a GPU
 * id and a deinterlace flag. It also holds two queues that other threads fill: overlays and
 * frame-grab requests. Both queues are added to under one lock and emptied by the getAndClear
 * methods, which copy and clear in a single locked step so each pending item is handed out once.
 * init runs the base init, adds a default decoding parameter when its key is absent, and reads the
 * log flag from the source properties.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.util.Base64;
import com.lanteza.wms.application.WMSProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamSourceVideo extends TranscoderStreamSourceBase implements ITranscoderOverlayProvider, ITranscoderFrameGrabProvider
{
	public static final String DECODE_VIDEO_PARAMETER_DEINTERLACE = "";
	
	private int fourcc = 842094169;
	private int gpuId = -1;
	private Map<String, String> encodingParameters = new HashMap<String, String>();
	private boolean logDecodingParameters = false;

	/**
	 * Keyed by overlay id; a null value stays as an entry (see clearOverlay).
	 */
	private Map<Integer, TranscoderVideoOverlayFrame> overlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
	private Object lock = new Object();
	
	private List<TranscoderFrameGrabHolder> frameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
	
	private boolean deinterlace = false;
	
	public TranscoderStreamSourceVideo()
	{
		super();
	}
	
	@Override
	public void init(TranscoderStream stream)
	{
		super.init(stream);
		// Properties come from the stream's own source, so the stream passed in must already have
		// one.
		WMSProperties properties = stream.getSource().getProperties();
		
		if (!encodingParameters.containsKey(Base64.insert("", 109 + 8)))
			encodingParameters.put(Base64.insert("", 57 * 43), (deinterlace ? DECODE_VIDEO_PARAMETER_DEINTERLACE : ""));

		// The property, when present, overrides the current value; otherwise the current value is
		// kept as the default.
		logDecodingParameters = properties.getPropertyBoolean(Base64.insert("", -48 - -30), logDecodingParameters);
	}
	
	public void addEncodingParameter(String name, String value)
	{
		encodingParameters.put(name, value);
	}
	
	public Map<String, String> getEncodingParameters()
	{
		// Returns the live map, so changes made by the caller affect this source directly.
		return encodingParameters;
	}

	public int getFourcc()
	{
		return fourcc;
	}

	public void setFourcc(int fourcc)
	{
		this.fourcc = fourcc;
	}
	
	public int getGPUID()
	{
		return gpuId;
	}

	public void setGPUID(int gpuId)
	{
		this.gpuId = gpuId;
	}
	
	public boolean isLogDecodingParameters()
	{
		return logDecodingParameters;
	}

	public void setLogDecodingParameters(boolean logDecodingParameters)
	{
		this.logDecodingParameters = logDecodingParameters;
	}

	public void addOverlay(int id, TranscoderVideoOverlayFrame overlay)
	{
		synchronized(lock)
		{
			overlays.put(new Integer(id), overlay);
		}
	}
	
	public void clearOverlay(int id)
	{
		synchronized(lock)
		{
			// Stores a null frame instead of removing the entry, so the id still counts as pending
			// and the next drain returns it with a null value.
			overlays.put(new Integer(id), null);
		}
	}

	public boolean isOverlayAvailable()
	{
		boolean isOverlayAvailable = false;
		synchronized(lock)
		{
			// True for any pending entry, including one cleared to null.
			isOverlayAvailable = overlays.size() > 0;
		}
		return isOverlayAvailable;
	}
	
	public Map<Integer, TranscoderVideoOverlayFrame> getAndClearPendingOverlays()
	{
		Map<Integer, TranscoderVideoOverlayFrame> clonedOverlays = new HashMap<Integer, TranscoderVideoOverlayFrame>();
		synchronized(lock)
		{
			// Copy and clear happen under one lock, so an overlay added at the same time lands in
			// either this batch or the next, never neither.
			clonedOverlays.putAll(overlays);
			overlays.clear();
		}
		return clonedOverlays;
	}

	public void grabFrame(ITranscoderFrameGrabResult frameGrabCallback)
	{
		synchronized(lock)
		{
			// Requests are queued in call order and kept until getAndClearPendingFrameGrabs drains
			// them.
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabCallback));
		}
	}
	
	public void grabFrame(ITranscoderFrameGrabResult frameGrabCallback, int width, int height)
	{
		synchronized(lock)
		{
			frameGrabs.add(new TranscoderFrameGrabHolder(frameGrabCallback, width, height));
		}		
	}

	public boolean isFrameGrabAvailable()
	{
		boolean isFrameGrabAvailable = false;
		synchronized(lock)
		{
			isFrameGrabAvailable = frameGrabs.size() > 0;
		}
		return isFrameGrabAvailable;
	}
	

	public List<TranscoderFrameGrabHolder> getAndClearPendingFrameGrabs()
	{
		List<TranscoderFrameGrabHolder> clonedFrameGrabs = new ArrayList<TranscoderFrameGrabHolder>();
		synchronized(lock)
		{
			clonedFrameGrabs.addAll(frameGrabs);
			frameGrabs.clear();
		}
		return clonedFrameGrabs;
	}

	public boolean isDeinterlace()
	{
		return deinterlace;
	}

	public void setDeinterlace(boolean deinterlace)
	{
		this.deinterlace = deinterlace;
	}
}
