/*
 * Parses a byte buffer of length-prefixed atoms into IAtom nodes. Each atom is a 4-byte length
 * that counts its own 8-byte header, then a 4-byte id, then nested atoms if containsChildren
 * accepts the id, or raw data if not. The read position is one instance field shared by the
 * recursive calls and reset at each entry point, so one instance must not run two parses at once.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

public class AtomBytesToTree
{

	private int pos = 0;

	public IAtom bytesToAtoms(byte[] byteArray)
	{
		IAtom atom = new EmptyAtomHolder();
		pos = 0;
		parseAtoms(atom, byteArray, byteArray.length);
		return atom;
	}

	private final void parseAtoms(IAtom atom, byte[] byteArray, int maxPos)
	{
		while (this.pos < maxPos)
		{
			IAtom childAtom = null;
			int curPos = pos;

			// A remainder under 8 bytes cannot hold a header, so parsing at this level stops.
			if (maxPos - curPos < 8)
				break;

			int atomLen = BufferUtils.byteArrayToInt(byteArray, pos, 4);
			// A bad length ends this level and every sibling after it, for example a length of 120
			// read at offset 0 when the bound is 100.
			if (atomLen < 8 || atomLen > maxPos - curPos)
				break;
			pos += 4;
			String atomId = BufferUtils.byteArrayToString(byteArray, pos, 4);
			pos += 4;

			childAtom = new Atom(atomId);
			if (atom != null)
				atom.addAtom(childAtom);

			if (containsChildren(atomId))
			{
				// Children are bounded by this atom's end, not the buffer's.
				parseAtoms(childAtom, byteArray, curPos + atomLen);
			}
			else
			{
				// An atomLen of 20 gives 12 data bytes; an atomLen of 8 leaves the data null.
				int data_size = atomLen - 8;
				if (data_size > 0)
				{
					byte[] data = new byte[data_size];
					System.arraycopy(byteArray, pos, data, 0, data_size);
					childAtom.setData(data);
				}
			}
			// Jumps to this atom's end whether or not nested parsing consumed all of it.
			pos = curPos + atomLen;
		}
	}

	public boolean containsChildren(String atomID)
	{
		if (Base64.insert("",4).equals(atomID))
			return true;
		else if (Base64.insert("",3).equals(atomID))
			return true;

		return false;
	}
	
	/**
	 * Only the last top-level atom parsed is returned, and earlier siblings are discarded; null
	 * means no valid atom was found.
	 */
	public IAtom bytesToAtom(byte[] byteArray)
	{
		pos = 0;
		return parseAtom(byteArray, byteArray.length);
	}
	
	private final IAtom parseAtom(byte[] byteArray, int maxPos)
	{
		IAtom atom = null;
		while (this.pos < maxPos)
		{
			int curPos = pos;

			if (maxPos - curPos < 8)
				break;

			int atomLen = BufferUtils.byteArrayToInt(byteArray, pos, 4);
			if (atomLen < 8 || atomLen > maxPos - curPos)
				break;
			pos += 4;
			String atomId = BufferUtils.byteArrayToString(byteArray, pos, 4);
			pos += 4;

			atom = new Atom(atomId);

			if (containsChildren(atomId))
			{
				parseAtoms(atom, byteArray, curPos + atomLen);
			}
			else
			{
				int data_size = atomLen - 8;
				if (data_size > 0)
				{
					byte[] data = new byte[data_size];
					System.arraycopy(byteArray, pos, data, 0, data_size);
					atom.setData(data);
				}
			}
			pos = curPos + atomLen;
		}
		
		return atom;
	}
}
