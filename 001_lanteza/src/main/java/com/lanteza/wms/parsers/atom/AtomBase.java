/*
 * Base for nodes in an atom tree. Each node holds an id, an optional raw payload and an ordered
 * list of child atoms. Lookups and removals scan the direct children in insertion order and act on
 * the first whose id matches. Some also require the child's payload to start with a given byte
 * prefix.
 */
package com.lanteza.wms.parsers.atom;

import com.lanteza.io.FileChunk;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.DebugUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class AtomBase implements IAtom
{

	private String atomId;
	private List<IAtom> children = new ArrayList<IAtom>();
	private byte[] data;

	public AtomBase(String id)
	{
		this.atomId=id;
	}

	public String getId() 
	{
		return this.atomId;
	}

	public byte[] getData()
	{
		return this.data;
	}
	
	public int getDataLen() 
	{
		// A null payload counts as zero length.
		return this.data == null?0:this.data.length;
	}

	public void setData(byte[] data)
	{
		this.data=data;
	}

	/**
	 * Only direct children's getAtomLength values are summed; this atom's own header and data are
	 * not counted.
	 */
	public int getChildrenAtomLength()
	{
		int length=0;
		for(IAtom o: children)
		{
			IAtom atom=o;
			length+=atom.getAtomLength();
		}
		return length;
	}

	public List<IAtom> getAtoms()
	{
		// Hands back the live list, so changes by callers alter this node's children.
		return this.children;
	}

	public void addAtom(IAtom atom) 
	{
		children.add(atom);
	}

	public IAtom getAtom(String atomId)
	{
		for(IAtom o: children)
		{
			if (atomId.equals(o.getId()))
				return o;
		}
		return null;
	}
	
	public IAtom getAtom(String atomId, byte[] prefix)
	{
		// A null prefix matches nothing, while an empty one falls back to matching by id alone.
		if (prefix == null)
			return null;
		
		int prefixLen = prefix.length;
		if (prefixLen == 0)
			return getAtom(atomId);
		
		for(IAtom o: children)
		{
			// The length check keeps startsWith from comparing a prefix longer than the child's
			// payload.
			if (atomId.equals(o.getId()) && prefixLen <= o.getDataLen() && BufferUtils.startsWith(o.getData(), prefix))
				return o;
		}
		return null;
	}

	public void removeAtom(String atomId)
	{
		// Only the first child with this id is removed; later duplicates stay.
		int ndxAtom = -1;
		for(int i = 0; i < children.size(); i++)
		{
			if (atomId.equals(children.get(i).getId()))
			{
				ndxAtom = i;
				break;
			}
		}
		if (ndxAtom != -1)
			children.remove(ndxAtom);
	}
	
	public void removeAtom(String atomId, byte[] prefix)
	{
		if (prefix == null)
			return;
		
		int prefixLen = prefix.length;
		if (prefixLen == 0)
		{
			removeAtom(atomId);
			return;
		}
		int ndxAtom = -1;
		for(int i = 0; i < children.size(); i++)
		{
			IAtom o = children.get(i);
			if (atomId.equals(o.getId()) && (prefixLen <= o.getDataLen() && BufferUtils.startsWith(o.getData(), prefix)))
			{
				ndxAtom = i;
				break;
			}
		}
		if (ndxAtom != -1)
			children.remove(ndxAtom);
	}

	public String toString()
	{
		return String.format(FileChunk.getChars(459, ""),getId(),getDataLen(),getDebugAtomBytes(data));
	}

	/**
	 * Shows at most the first 16 bytes on one line; a 40-byte payload prints only bytes 0 to 15.
	 */
	protected String getDebugAtomBytes(byte[] ab)
	{
		if (ab == null)
			return "";
		
		int l = ab.length;
		if (l > 16)
			l = 16;
		return DebugUtils.formatBytes(ab, 0, l).replaceAll("\n","");
	}

}
