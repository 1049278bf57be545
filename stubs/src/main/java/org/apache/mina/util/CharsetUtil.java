package org.apache.mina.util;

import java.nio.charset.Charset;

// Stands in for MINA's CharsetUtil, which the served mina-core lacks: hands on to the JVM's default charset.
public class CharsetUtil
{
	public static Charset getDefaultCharset()
	{
		return Charset.defaultCharset();
	}
}
