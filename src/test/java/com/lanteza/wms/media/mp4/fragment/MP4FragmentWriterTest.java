package com.lanteza.wms.media.mp4.fragment;

import static org.junit.Assert.*;

import org.junit.Test;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragment;
import com.lanteza.util.PacketFragmentList;
import com.lanteza.wms.httpstreamer.smoothstreaming.livestreampacketizer.SmoothStreamingMediaPacket;

public class MP4FragmentWriterTest
{
	private static SmoothStreamingMediaPacket packet(long timecode, long ctts, int frameType, int size)
	{
		SmoothStreamingMediaPacket p = new SmoothStreamingMediaPacket();
		p.setTimecode(timecode);
		p.setCTTS(ctts);
		p.setFrameType(frameType);
		PacketFragmentList list = new PacketFragmentList();
		list.addPacketFragment(new PacketFragment(new byte[size]));
		p.setFragmentList(list);
		return p;
	}

	private static int u32(byte[] b, int at)
	{
		return BufferUtils.byteArrayToInt(b, at, 4);
	}

	// the boxes of a fragment's traf, as SmoothStreamingPacketHandler writes them, read back
	@Test
	public void fragmentBoxesReadBack()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.sequenceNumber = 7;
		media.trackId = 2;
		media.startTimecode = 90000;
		media.packets.add(packet(1000, 0, 1, 300));
		media.packets.add(packet(1400, 800, 2, 120));
		media.packets.add(packet(1800, 0, 2, 80));
		media.lastTimecode = 2300;
		media.timescaleAdjust = 10;

		byte[] buf = new byte[MP4FragmentWriter.getFragmentSize(media)];
		MP4FragmentWriterContext context = new MP4FragmentWriterContext();
		int end = MP4FragmentWriter.writeAtomMFHD(buf, 0, context, media);
		end = MP4FragmentWriter.writeAtomTFHD(buf, end, context, media);
		end = MP4FragmentWriter.writeAtomTFDT(buf, end, context, media);
		end = MP4FragmentWriter.writeAtomTRUN(buf, end, context, media);
		end = MP4FragmentWriter.writeAtomSDTP(buf, end, context, media);

		// walk the boxes by their sizes: they tile the written bytes exactly
		int[] sizes = {16, 16, MP4FragmentWriter.getTFDTSize(media), 16 + 12 * 3, 12 + 3};
		int at = 0;
		for (int size : sizes)
		{
			assertEquals(size, u32(buf, at));
			// the box names are hidden strings (blank): stopAtom writes the size, then no name
			assertEquals(0, u32(buf, at + 4));
			at += size;
		}
		assertEquals(end, at);

		assertEquals(7, u32(buf, 12));                 // mfhd sequence number
		assertEquals(2, u32(buf, 16 + 12));            // tfhd track id
		assertEquals(90000, u32(buf, 32 + 12));        // tfdt start
		int trun = 32 + sizes[2];
		assertEquals(0xB00, u32(buf, trun + 8));       // duration, size and time offset present
		assertEquals(3, u32(buf, trun + 12));
		int[] expected = {4000, 300, 0, 4000, 120, 8000, 5000, 80, 0};
		for (int i = 0; i < expected.length; i++)
			assertEquals("trun field " + i, expected[i], u32(buf, trun + 16 + 4 * i));
		int sdtp = trun + sizes[3];
		assertEquals(0x24, buf[sdtp + 12]);            // key frame: depends on no other
		assertEquals(0x14, buf[sdtp + 13]);
		assertEquals(0x14, buf[sdtp + 14]);
	}

	// a version 1 tkhd or mdhd (64-bit times) in a movie whose mvhd is version 0: the sizes counted for the init file are the sizes written
	@Test
	public void trackAndMediaHeaderSizesFollowTheirOwnVersion()
	{
		MP4FragmentWriterMedia media = new MP4FragmentWriterMedia();
		media.tkhdVersion = 1;
		media.mdhdVersion = 1;
		byte[] buf = new byte[256];
		assertEquals(MP4FragmentWriter.getTKHDSize(media), MP4FragmentWriter.writeAtomTKHD(buf, 0, new MP4FragmentWriterContext(), media));
		assertEquals(MP4FragmentWriter.getMDHDSize(media), MP4FragmentWriter.writeAtomMDHD(buf, 0, new MP4FragmentWriterContext(), media));
	}
}
