package com.lanteza.wms.client;

// Ties one licensed use (a stream, a session) to the licence counter that counted it.
public class LicenseHolder extends ConnectionHolder
{
	/**
	 * Has no owner object; grabbing and releasing work as in ConnectionHolder.
	 */
	public LicenseHolder()
	{
		super(null);
	}
}
