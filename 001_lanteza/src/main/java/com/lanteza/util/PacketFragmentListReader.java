/*
 * Reads bytes one at a time across a list of packet fragments as if they formed one continuous
 * stream, where each fragment supplies a buffer, an offset into it and a length. The cursor is
 * fragmentIndex plus fragmentPos, and the current fragment's buffer, offset and length are cached
 * alongside it. getByte moves to the next non-empty fragment when the current one is used up, and
 * skip and get are built on it. bytesRead counts the bytes consumed and, with the totalLength
 * given to the constructor, yields remaining. The static trim cuts a fragment list in place down
 * to a byte limit.
 */
package com.lanteza.util;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PacketFragmentListReader
{
    private List<IPacketFragment> fragments = null;
    /**
     * -1 means no fragment is loaded yet, so the first getByte call loads fragment 0.
     */
    private int fragmentIndex = -1;
    private int fragmentPos = 0;
    private int fragmentLen = 0;

    private byte[] buffer = null;
    private int bufferOffset = 0;
    private int totalLength = 0;
    private int bytesRead = 0;

    public PacketFragmentListReader(List<IPacketFragment> fragments, int totalLength)
    {
        this.fragments = fragments;
        this.totalLength = totalLength;
    }

    /**
     * Sums fragment lengths in order: fragments that fit inside trimToLen are kept, the one
     * crossing the limit is shortened, and every later one is removed; for example lengths 4, 4, 4
     * with trimToLen 6 become 4, 2.
     */
    public static void trim(List<IPacketFragment> fragments, int trimToLen)
    {
        List<IPacketFragment> removeFragments = null;

        int currLen = 0;
        Iterator<IPacketFragment> it = fragments.iterator();
        while (it.hasNext())
        {
            IPacketFragment fragment = it.next();

            if (currLen >= trimToLen)
            {
                if (removeFragments == null)
                    removeFragments = new ArrayList<IPacketFragment>();
                removeFragments.add(fragment);
                continue;
            }

            int fLen = fragment.getLen();

            if (currLen + fLen <= trimToLen)
            {
                currLen += fLen;
                continue;
            }

            fragment.setLen(trimToLen - currLen);
            // currLen now equals trimToLen, so every following fragment is collected for removal.
            currLen += (trimToLen - currLen);
        }

        if (removeFragments != null)
        {
            // Removal happens after the loop rather than through the list while the iterator is
            // walking it.
            fragments.removeAll(removeFragments);
        }
    }

    public int remaining()
    {
        // Relies on totalLength as passed in; it is not checked against the fragment lengths.
        return totalLength - bytesRead;
    }

    public int count()
    {
        return bytesRead;
    }

    /**
     * Returns the next byte as 0 to 255, or 0 once the fragments run out, in which case bytesRead
     * does not advance.
     */
    public int getByte()
    {
        int r = 0;
        if (fragmentIndex == -1 || fragmentPos >= fragmentLen)
        {
            // advance to the next fragment that has data
            while (true)
            {
                fragmentIndex++;
                buffer = null;
                if (fragmentIndex >= fragments.size())
                    break;
                IPacketFragment fragment = fragments.get(fragmentIndex);
                buffer = fragment.getBuffer();
                bufferOffset = fragment.getOffset();
                fragmentLen = fragment.getLen();
                // Fragments with a buffer but zero length are skipped; a null buffer also ends the
                // search, and then no byte is read.
                if (buffer == null || fragmentLen > 0)
                    break;
            }
            fragmentPos = 0;
        }

        if (buffer != null)
        {
            // Masking turns a signed byte such as -1 into 255.
            r = buffer[bufferOffset + fragmentPos] & 0xff;
            fragmentPos++;
            bytesRead++;
        }

        return r;
    }

    public void skip()
    {
        getByte();
    }

    /**
     * A negative length is logged and ignored, and zero does nothing; otherwise one byte is read
     * so a fragment is loaded, and the cursor then jumps forward inside fragments.
     */
    public void skip(int length)
    {
        if (length <= 0)
        {
            if (length < 0)
                WMSLoggerFactory.getLogger(PacketFragmentListReader.class).warn(FileChunk.getChars(13 * 47, "") + length);

            return;
        }

        int count = 0;
        int l = 0;
        getByte();
        count++;
        while (true)
        {
            l = length - count;

            if (l == 0)
                break;

            if (l > (fragmentLen - fragmentPos))
            {
                // Consumes the rest of this fragment, then getByte loads the next one and reads
                // its first byte, which is counted; e.g. length 10 with 3 bytes left after the
                // first read gives count 1, then 4, then 5.
                int l2 = (fragmentLen - fragmentPos);
                count += l2;
                fragmentPos += l2;
                bytesRead += l2;
                getByte();
                count++;
            }
            else
            {
                count += l;
                fragmentPos += l;
                bytesRead += l;
            }

            if (count == length)
                break;
        }
    }

    public void get(byte[] b)
    {
        get(b, 0, b.length);
    }

    /**
     * Each byte goes through getByte, so reading past the end writes zeros.
     */
    public void get(byte[] b, int off, int length)
    {
        for (int i = 0; i < length; i++)
            b[off + i] = (byte) getByte();
    }
}
