package com.lanteza.wms.amf;

import java.util.List;

/**
 * Named AMF values with lookup, insertion, removal and key listing.
 */
public interface IAMFDataObj
{
	public AMFData get(String name);
	public void put(String name, AMFData data);
	public void put(String name, String data);
	public AMFData remove(String name);
	public boolean containsKey(String name);
	public List<String> getKeys();
	public int size();
}
