package com.lanteza.wms.media.mp4.fragment;

import com.lanteza.util.BufferUtils;
import com.lanteza.util.PacketFragmentList;

// Fragment of a text (data) track: one sample that spans the fragment, its size known only when the mdat is closed.
public class MP4TextTrackFragmentWriter extends MP4FragmentWriter
{
	private static MP4FragmentWriterMedia singleSample(final MP4FragmentWriterMedia media)
	{
		MP4FragmentWriterMedia sample = new MP4FragmentWriterMedia();
		sample.startTimecode = media.startTimecode;
		sample.lastTimecode = media.startTimecode + media.duration;
		sample.timescaleAdjust = media.timescaleAdjust;
		sample.packets.add(new IMP4MediaPacket()
		{
			public int getSize()
			{
				return 0;
			}

			public long getTimecode()
			{
				return media.startTimecode;
			}

			public long getCTTS()
			{
				return 0;
			}

			public int getFrameType()
			{
				return 1;
			}

			public PacketFragmentList getFragmentList()
			{
				return null;
			}
		});
		return sample;
	}

	public static int getFragmentSize(MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.getFragmentSize(media, true) + 12 + 1;
	}

	public static int writeAtomTRUN(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		context.textSampleSizeOffset = offset + ATOMHEADERSIZE + VERSIONFLAGSSIZE + 4 + 4;
		return MP4FragmentWriter.writeAtomTRUN(atomData, offset, context, singleSample(media));
	}

	public static int writeAtomSDTP(byte[] atomData, int offset, MP4FragmentWriterContext context, MP4FragmentWriterMedia media)
	{
		return MP4FragmentWriter.writeAtomSDTP(atomData, offset, context, singleSample(media));
	}

	public static int writeStopMDAT(byte[] atomData, int offset, MP4FragmentWriterContext context, int mdatSize)
	{
		if (context.textSampleSizeOffset >= 0)
			BufferUtils.intToByteArray(mdatSize, atomData, context.textSampleSizeOffset, 4);
		return MP4FragmentWriter.writeStopMDAT(atomData, offset, context, mdatSize);
	}
}
