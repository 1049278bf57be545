/*
 * An atom with no payload of its own: getData is null, getDataLen is 0 and its length is its
 * children's total.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;

public class EmptyAtomHolder extends AtomBase {
	
	public EmptyAtomHolder() 
	{
		super(FileChunk.getChars(-33 - -57, ""));
	}

	@Override
	public byte[] getData() 
	{
		return null;
	}

	@Override
	public int getDataLen() 
	{
		return 0;
	}

	public int getAtomLength()
	{
		return super.getChildrenAtomLength();
	}
	
}
