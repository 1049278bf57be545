/*
 * Holds three long values, each -1 until set through the three-argument constructor or by direct
 * field assignment, and formats them together in toString.
 */
package com.lanteza.wms.dvr;

import com.lanteza.util.Base64;

public class DvrRelatedTimecodes
{
	public long a=-1;
	public long v=-1;
	public long d=-1;

	public DvrRelatedTimecodes()
	{
	}

	public DvrRelatedTimecodes(long a, long v, long d)
	{
		this.a = a;
		this.v = v;
		this.d = d;
	}

	@Override
	public String toString()
	{
		return String.format(Base64.insert("", 53 * 9), a, v, d);
	}
}
