package com.lanteza.wms.drm.module.buydrm;

import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;

// A key fetched for a content/media id pair and the time it was last used
public class BuyDRMKeyCacheEntry
{
	/**
	 * Time of last use; nothing in this class sets it except setTimecode.
	 */
	public long timecode = 0;
	private String contentId = null;
	private String mediaId = null;
	/**
	 * Null until setKeyInfo is called.
	 */
	private PlayReadyKeyInfo keyInfo = null;

	public void setTimecode(long timecode)
	{
		this.timecode = timecode;
	}

	public String getContentId()
	{
		return contentId;
	}

	public void setContentId(String contentId)
	{
		this.contentId = contentId;
	}

	public String getMediaId()
	{
		return mediaId;
	}

	public void setMediaId(String mediaId)
	{
		this.mediaId = mediaId;
	}

	public PlayReadyKeyInfo getKeyInfo()
	{
		return keyInfo;
	}

	public void setKeyInfo(PlayReadyKeyInfo keyInfo)
	{
		this.keyInfo = keyInfo;
	}
}
