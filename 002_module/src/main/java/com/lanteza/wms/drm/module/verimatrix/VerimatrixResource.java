package com.lanteza.wms.drm.module.verimatrix;

// A key of a resource at one rotation position, as fetched from the key server
public class VerimatrixResource
{
	public long resourceId = -1;
	public long position = 0;
	public String streamId = null;
	public byte[] keyBytes = null;
	public String keyUrl = null;
	public String liveKeyUrl = null;
	public long lastAccessTime = 0;

	protected VerimatrixResource()
	{
	}

	public VerimatrixResource(long resourceId, long position, String streamId)
	{
		this.resourceId = resourceId;
		this.position = position;
		this.streamId = streamId;
	}

	/**
	 * Cache key of one position. For example, resource 7, position 3 and stream "a" give "7/3/a".
	 * A null streamId becomes "null".
	 */
	public static String getPositionId(long resourceId, long position, String streamId)
	{
		return resourceId+"/"+position+"/"+streamId;
	}

	public String getPositionId()
	{
		return getPositionId(resourceId, position, streamId);
	}
}
