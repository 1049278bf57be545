package com.lanteza.wms.drm.module.verimatrix;

// The resource a stream is mapped to and its key rotation settings (-1: module default)
public class VerimatrixResourceToStream extends VerimatrixResource
{
	public String streamName = null;
	public int streamIndex = -1;
	public long positionCount = -1;
	public int rotateInterval = -1;
	/**
	 * The chunk counts start at 0, not -1 like the fields above.
	 */
	public int liveRotateChunks = 0;
	public int vodRotateChunks = 0;
}
