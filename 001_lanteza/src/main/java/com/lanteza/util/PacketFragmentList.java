package com.lanteza.util;

import java.util.ArrayList;
import java.util.List;

// An ordered list of packet fragments that together make one packet; size() is their total length in bytes.
public class PacketFragmentList
{
	private List<IPacketFragment> fragments = new ArrayList<IPacketFragment>();

	public void addPacketFragment(IPacketFragment fragment)
	{
		this.fragments.add(fragment);
	}

	public void addPacketFragments(PacketFragmentList fragmentList)
	{
		// Adds the same fragment objects, not copies, so both lists share them.
		for (IPacketFragment fragment : fragmentList.fragments)
			addPacketFragment(fragment);
	}

	public List<IPacketFragment> getFragments()
	{
		// Changing the returned copy leaves this list as it is; getFragmentsInternal returns the
		// live list.
		return new ArrayList<IPacketFragment>(this.fragments);
	}

	public List<IPacketFragment> getFragmentsInternal()
	{
		return this.fragments;
	}

	public int size()
	{
		int size = 0;
		// Summed again on every call.
		for (IPacketFragment fragment : this.fragments)
			size += fragment.getLen();
		return size;
	}

	public byte[] toByteArray()
	{
		byte[] data = new byte[size()];
		int pos = 0;
		for (IPacketFragment fragment : this.fragments)
		{
			System.arraycopy(fragment.getBuffer(), fragment.getOffset(), data, pos, fragment.getLen());
			pos += fragment.getLen();
		}
		return data;
	}
}
