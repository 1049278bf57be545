package com.lanteza.wms.transcoder.model;

/**
 * Overlays are set and cleared by layer number.
 */
public interface ITranscoderOverlayProvider
{
	public void addOverlay(int layer, TranscoderVideoOverlayFrame overlay);
	public void clearOverlay(int layer);
}
