/*
 * Value holder for a target video frame size: width, height, a fit mode code, a pixel format code
 * and optional crop and source rectangle arrays. toString builds a text description, using the
 * utility helpers to turn the fit mode and format codes into text, and adds crop and source values
 * only when they are set.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

public class TranscoderVideoFrameSize
{
	protected int width = 0;
	protected int height = 0;
	protected int fitMode = 3;
	protected int fourcc = 842094169;
	/**
	 * When set, holds at least four values; toString and the size calculation read indices 0 to 3.
	 */
	protected int crop[] = null;
	protected int srcRect[] = null;
	
	/**
	 * The arrays are kept by reference, so later changes the caller makes to them show here.
	 */
	public TranscoderVideoFrameSize(int width, int height, int fitMode, int crop[], int srcRect[], int fourcc)
	{
		this.width = width;
		this.height = height;
		this.fitMode = fitMode;
		this.fourcc = fourcc;
		this.crop = crop;
		this.srcRect = srcRect;
	}
	
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(FileChunk.getChars(71 - 10, ""));
		sb.append(Base64.insert("", 22 - -51)+this.width+""+this.height+"");
		sb.append(Base64.insert("", 17 * 51)+TranscoderStreamUtils.frameSizeFitModeToString(this.fitMode)+Base64.insert("", 125 + 64));
		sb.append(FileChunk.getChars(87 + 47, "")+TranscoderStreamUtils.fourccToString(this.fourcc)+"");
		if (crop != null)
			sb.append(Base64.insert("", 676 / 222)+crop[0]+""+crop[1]+""+crop[2]+""+crop[3]+"");
		if (srcRect != null)
			sb.append(Base64.insert("", 51 * 21)+srcRect[0]+""+srcRect[1]+""+srcRect[2]+""+srcRect[3]+"");
		sb.append("");
			
		return sb.toString();
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public int getHeight() {
		return height;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public int getFitMode() {
		return fitMode;
	}

	public void setFitMode(int fitMode) {
		this.fitMode = fitMode;
	}

	public int getFourcc() {
		return fourcc;
	}

	public void setFourcc(int fourcc) {
		this.fourcc = fourcc;
	}

	public int[] getCrop() {
		return crop;
	}

	public void setCrop(int[] crop) {
		this.crop = crop;
	}

	public int[] getSrcRect() {
		return srcRect;
	}

	public void setSrcRect(int[] srcRect) {
		this.srcRect = srcRect;
	}
}
