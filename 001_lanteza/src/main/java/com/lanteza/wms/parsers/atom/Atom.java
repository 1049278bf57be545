package com.lanteza.wms.parsers.atom;

// A box: 4-byte size, 4-byte type, then its data or its child boxes.
public class Atom extends AtomBase
{
	public Atom(String id)
	{
		super(id);
	}

	public int getAtomLength()
	{
		// 8 covers the size and type fields. With no children, 20 data bytes give 28.
		return 8 + getDataLen() + getChildrenAtomLength();
	}
}
