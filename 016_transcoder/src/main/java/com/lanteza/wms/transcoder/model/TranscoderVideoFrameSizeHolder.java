/*
 * Pairs a requested frame size with the output size actually used and the frame index it applies
 * to. The actual size starts equal to the requested size. calculateActualSize then takes the
 * decoded image size and adjusts it for crop or source rectangle. It recomputes one or both
 * dimensions according to the fit mode and rounds each up to an even value.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSizeHolder
{
	private TranscoderVideoFrameSize frameSize = null;
	private long frameIndex = -1;
	private long actualWidth = -1;
	private long actualHeight = -1;
	
	/**
	 * Reads frameSize fields at once, so a null argument throws here.
	 */
	public TranscoderVideoFrameSizeHolder(TranscoderVideoFrameSize frameSize)
	{
		this.frameSize = frameSize;
		this.actualWidth = frameSize.width;
		this.actualHeight = frameSize.height;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(-63 - -30, ""));
		sb.append(Base64.insert("", 777 / 221)+frameIndex+Base64.insert("", 8 - -3));
		sb.append(Base64.insert("", 31 * 57)+(frameSize == null ? FileChunk.getChars(112 - 64, "") : (frameSize.width+""+frameSize.height))+FileChunk.getChars(872 / 173, ""));
		sb.append(Base64.insert("", 361 / 104)+actualWidth+""+actualHeight+Base64.insert("", -5 - -23));
		sb.append(Base64.insert("", 43 * 41)+(frameSize == null ? Base64.insert("", 554 / 169) : TranscoderStreamUtils.frameSizeFitModeToString(frameSize.fitMode))+FileChunk.getChars(1126 / 164, ""));
		sb.append(Base64.insert("", 31 * 27)+(frameSize == null ? Base64.insert("", 554 / 169) : TranscoderStreamUtils.fourccToString(frameSize.getFourcc())));
		sb.append("");
			
		return sb.toString();
	}

	public void calculateActualSize(long imageWidth, long imageHeight)
	{
		int crop[] = frameSize.getCrop();
		int srcRect[] = frameSize.getSrcRect();
		
		// Crop takes precedence and srcRect is ignored when both are set; crop indices 0 and 1 are
		// taken from the width, 2 and 3 from the height, e.g. 1920 wide with 100 and 100 gives
		// 1720, and results below 1 are clamped to 1.
		if (crop != null)
		{
			// account for crop
			imageWidth = imageWidth - crop[0] - crop[1];
			imageHeight = imageHeight - crop[2] - crop[3];
			if (imageWidth <= 0)
				imageWidth = 1;
			if (imageHeight <= 0)
				imageHeight = 1;
		}
		else if(srcRect != null)
		{
			// The source rectangle's width and height come from indices 2 and 3, with the same
			// clamp to at least 1.
			imageWidth = srcRect[2];
			imageHeight = srcRect[3];
			if (imageWidth <= 0)
				imageWidth = 1;
			if (imageHeight <= 0)
				imageHeight = 1;
		}
		
		// Mode 2 keeps the requested width and derives height from the image aspect, e.g. 640 with
		// a 1920x1080 image gives 640*1080/1920 = 360; mode 3 keeps the height and derives width
		// the same way; mode 6 uses the image size; any other mode leaves the earlier values, from
		// the constructor or a previous call, unchanged.
		switch(frameSize.fitMode)
		{
			case 2:
				actualHeight = frameSize.width * imageHeight / imageWidth;
				break;
			case 3:
				actualWidth = frameSize.height * imageWidth / imageHeight;
				break;
			case 6:
				actualWidth = imageWidth;
				actualHeight = imageHeight;
				break;
		}
		
		// round width and height up to even values
		final int ROUND_TO = 2;
		// An odd value rounds up, e.g. 641 becomes 640 + 2 = 642; even values are unchanged.
		actualWidth = (actualWidth / ROUND_TO * ROUND_TO)+(actualWidth % ROUND_TO > 0 ? ROUND_TO : 0);
		actualHeight = (actualHeight / ROUND_TO * ROUND_TO)+(actualHeight % ROUND_TO > 0 ? ROUND_TO : 0);

		WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderVideoFrameSizeHolder.class);
		if (logger.isDebugEnabled())
			logger.debug(FileChunk.getChars(39 * 27, "")+frameIndex+FileChunk.getChars(107 + 116, "")+imageWidth+""+imageHeight+FileChunk.getChars(37 * 27, "")+actualWidth+""+actualHeight);
	}

	public TranscoderVideoFrameSize getVideoFrameSize() {
		return frameSize;
	}

	public void setVideoFrameSize(TranscoderVideoFrameSize frameSize) {
		this.frameSize = frameSize;
	}

	public long getFrameIndex() {
		return frameIndex;
	}

	public void setFrameIndex(long frameIndex) {
		this.frameIndex = frameIndex;
	}

	public long getActualWidth() {
		return actualWidth;
	}

	public void setActualWidth(long actualWidth) {
		this.actualWidth = actualWidth;
	}

	public long getActualHeight() {
		return actualHeight;
	}

	public void setActualHeight(long actualHeight) {
		this.actualHeight = actualHeight;
	}
}
