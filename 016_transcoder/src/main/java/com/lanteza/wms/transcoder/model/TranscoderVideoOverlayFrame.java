/*
 * Holds one overlay image as a native video frame, plus its enabled flag, index, source path and
 * opacity; position and destination size calls forward to that frame. The frame is filled in one
 * of two ways. The byte-array constructor fills it directly from caller bytes. loadImage fills it
 * lazily: it reads the file at imagePath after expanding path variables from the application
 * instance, converts every pixel to four bytes with opacity applied to alpha, and stores the
 * result. isGood and the guard at the start of loadImage use the same check on the native frame.
 * Loading failures are logged, not thrown.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.util.VHostUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

public class TranscoderVideoOverlayFrame
{
	public TranscoderNativeVideoFrame videoFrame = new TranscoderNativeVideoFrame();

	public boolean enabled = true;
	public int index = 0;
	public String imagePath = null;
	/**
	 * Percent; values below 100 scale each pixel's alpha, while 100 or more leave it unchanged.
	 */
	public int opacity = 100;
	
	public TranscoderVideoOverlayFrame()
	{
	}

	public TranscoderVideoOverlayFrame(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public TranscoderVideoOverlayFrame(String imagePath, int opacity)
	{
		this.imagePath = imagePath;
		this.opacity = opacity;
	}

	/**
	 * Bytes must already be four per pixel, width*height*4 long, and are passed to setBytes as
	 * given; the stride is width*4, e.g. 320 wide gives 1280, and the destination size defaults to
	 * the image size.
	 */
	public TranscoderVideoOverlayFrame(int imageWidth, int imageHeight, byte imageBytes[])
	{
		videoFrame.setFourcc(0x41524742);	// BGRA
		videoFrame.setBytes(imageBytes);
		videoFrame.setStride(imageWidth << 2);
		videoFrame.setFrameStartOffset(0);
		videoFrame.setWidth(imageWidth);
		videoFrame.setHeight(imageHeight);
		videoFrame.setDstWidth(imageWidth);
		videoFrame.setDstHeight(imageHeight);
	}
	
	public boolean isGood()
	{
		return videoFrame.a();
	}
	
	public void loadImage(IApplicationInstance appInstance)
	{
		try
		{
			// Skipped when no path is set or when the frame already passes the same check as
			// isGood, so a loaded image is not read again.
			if (!videoFrame.a() && imagePath != null)
			{
				String expandedPath = imagePath;
				if (expandedPath.indexOf("") >= 0)
				{
					// Path variables: the vhost name and home path when a vhost exists, then the
					// application name and the instance name.
					Map<String, String> vars = new HashMap<String, String>();
					IVHost vh = appInstance.getVHost();
					if (vh != null)
					{
						vars.put(Base64.insert("", 53 * 55), vh.getName());
						vars.put(Base64.insert("", -21 - 12), vh.getHomePath());
					}
					vars.put(Base64.insert("", 7 + 76), appInstance.getApplication().getName());
					if (this != null)
						vars.put(Base64.insert("", 19 * 21), appInstance.getName());
					expandedPath = SystemUtils.expandEnvironmentVariables(expandedPath, vars);
				}
				
				File file = new File(expandedPath);
				// A missing file, or a file ImageIO cannot decode, is logged and leaves the frame
				// unchanged.
				if (!file.exists())
					WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", -19 - -1)+appInstance.getContextStr()+FileChunk.getChars(23 * 51, "")+expandedPath);
				else
				{
					BufferedImage img = ImageIO.read(file);
					if (img == null)
						WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 905 / 151)+appInstance.getContextStr()+FileChunk.getChars(11 - 46, "")+expandedPath);
					else
					{
				        int w = img.getWidth();
				        int h = img.getHeight();
				        // Four bytes per pixel, rows top to bottom, e.g. a 100x50 image needs
				        // 20000 bytes.
				        byte bytes[] = new byte[(w * h) << 2];
				        int x, y, rgb, index = 0;
				        for(y = 0; y < h; y++)
				        {
				            for(x = 0; x < w; x++)
				            {
				                rgb = img.getRGB(x, y);
				                // The ARGB int from getRGB is split into blue, green, red and
				                // alpha bytes, in that order.
				                bytes[(index << 2) + 0] = (byte)((rgb >> 0) & 0xff);
				                bytes[(index << 2) + 1] = (byte)((rgb >> 8) & 0xff);
				                bytes[(index << 2) + 2] = (byte)((rgb >> 16) & 0xff);
				                
				                // apply opacity
				                int alpha = ((rgb >> 24) & 0xff);
				                // For example, alpha 255 at opacity 40 becomes 255*40/100 = 102.
				                if (opacity < 100)
				                	alpha = alpha * opacity / 100;
				                
				                bytes[(index << 2) + 3] = (byte)alpha;
				                index++;
				            }
				        }
						
						// A destination size already set by the caller is kept; only a value of 0
						// or less is replaced with the image size.
						if (videoFrame.getDstWidth() <= 0)
							videoFrame.setDstWidth(w);
						if (videoFrame.getDstHeight() <= 0)
							videoFrame.setDstHeight(h);
							
						videoFrame.setFourcc(0x41524742);	// BGRA
						videoFrame.setBytes(bytes);
						videoFrame.setStride(w << 2);
						videoFrame.setFrameStartOffset(0);
						videoFrame.setWidth(w);
						videoFrame.setHeight(h);
						
					}
				}
			}
		}
		catch(Exception e)
		{
			// Any exception, including I/O errors from reading the file, is caught and logged, so
			// callers never see it.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 98 + 32)+e.toString());
		}
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public TranscoderNativeVideoFrame getVideoFrame()
	{
		return videoFrame;
	}

	public int getIndex()
	{
		return index;
	}

	public void setIndex(int index)
	{
		this.index = index;
	}

	public String getImagePath()
	{
		return imagePath;
	}

	public void setImagePath(String imagePath)
	{
		this.imagePath = imagePath;
	}

	public int getOpacity()
	{
		return opacity;
	}

	public void setOpacity(int opacity)
	{
		this.opacity = opacity;
	}

	/**
	 * Position and destination size are stored on the native frame, not in this object.
	 */
	public int getDstX()
	{
		return videoFrame.getDstX();
	}

	public void setDstX(int dstX)
	{
		videoFrame.setDstX(dstX);
	}

	public int getDstY()
	{
		return videoFrame.getDstY();
	}

	public void setDstY(int dstY)
	{
		videoFrame.setDstY(dstY);
	}

	public int getDstWidth()
	{
		return videoFrame.getDstWidth();
	}

	public void setDstWidth(int dstWidth)
	{
		videoFrame.setDstWidth(dstWidth);
	}

	public int getDstHeight()
	{
		return videoFrame.getDstHeight();
	}

	public void setDstHeight(int dstHeight)
	{
		videoFrame.setDstHeight(dstHeight);
	}

	public int getDstAlign()
	{
		return videoFrame.getDstAlign();
	}

	public void setDstAlign(int dstAlign)
	{
		videoFrame.setDstAlign(dstAlign);
	}
}
