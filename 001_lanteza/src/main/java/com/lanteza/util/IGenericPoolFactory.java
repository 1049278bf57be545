package com.lanteza.util;

/**
 * destroyInstance receives objects that createInstance made.
 */
public interface IGenericPoolFactory
{
	public Object createInstance();

	public void destroyInstance(Object object);
}
