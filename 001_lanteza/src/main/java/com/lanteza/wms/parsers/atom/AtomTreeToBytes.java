package com.lanteza.wms.parsers.atom;

import com.lanteza.util.BufferUtils;

// Writes a tree of boxes back to bytes; a holder without a type of its own writes only its children.
public class AtomTreeToBytes
{
	public byte[] toBytes(IAtom atom)
	{
		byte[] bytes = new byte[atom.getAtomLength()];
		write(atom, bytes, 0);
		return bytes;
	}

	private int write(IAtom atom, byte[] bytes, int pos)
	{
		if (!(atom instanceof EmptyAtomHolder))
		{
			BufferUtils.intToByteArray(atom.getAtomLength(), bytes, pos, 4);
			byte[] id = atom.getId().getBytes();
			System.arraycopy(id, 0, bytes, pos + 4, Math.min(4, id.length));
			pos += 8;
			if (atom.getDataLen() > 0)
			{
				System.arraycopy(atom.getData(), 0, bytes, pos, atom.getDataLen());
				pos += atom.getDataLen();
			}
		}
		for (IAtom child : atom.getAtoms())
			pos = write(child, bytes, pos);
		return pos;
	}
}
