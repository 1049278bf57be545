/*
 * Holds the fragment sequence number read by parseMfhdAtom; toString formats only that number.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;

public class MfhdData 
{
	public int sequence = 0;
	
	public MfhdData(int sequence) 
	{
		this.sequence = sequence;
	}

	@Override
	public String toString()
	{
		String str =String.format(Base64.insert("",58 - -52),sequence);
		return str;
	}
}
