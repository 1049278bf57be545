package com.lanteza.wms.dvr.impl;

import com.lanteza.wms.dvr.DvrPacketHolder;
import com.lanteza.wms.dvr.IDvrStreamStore;

public interface IDvrChunkInterceptorDelegate
{
	public void init(IDvrStreamStore store);

	/**
	 * Parameter order is audio, video, data, unlike DvrDebugUtils.logChunk.
	 */
	public boolean shouldStoreChunk(int audioDuration, DvrPacketHolder audioPacketHolder, int videoDuration, DvrPacketHolder videoPacketHolder, int dataDuration, DvrPacketHolder dataPacketHolder);
}
