package com.lanteza.wms.mediareader.webm;

import com.lanteza.wms.mediareader.webm.util.WebMRandomAccessReaderBuffer;

// Parses the Tracks / TrackEntry elements of a WebM (Matroska) stream.
public class WebMReaderParser
{
	public static final long ID_TRACKS = 0x1654AE6BL;
	public static final long ID_TRACKENTRY = 0xAEL;
	public static final long ID_TRACKNUMBER = 0xD7L;
	public static final long ID_TRACKUID = 0x73C5L;
	public static final long ID_FLAGENABLED = 0xB9L;
	public static final long ID_FLAGDEFAULT = 0x88L;
	public static final long ID_FLAGFORCED = 0x55AAL;
	public static final long ID_FLAGLACING = 0x9CL;
	public static final long ID_DEFAULTDURATION = 0x23E383L;
	public static final long ID_NAME = 0x536EL;
	public static final long ID_CODECID = 0x86L;
	public static final long ID_CODECPRIVATE = 0x63A2L;
	public static final long ID_VIDEO = 0xE0L;
	public static final long ID_FLAGINTERLACED = 0x9AL;
	public static final long ID_STEREOMODE = 0x53B8L;
	public static final long ID_PIXELWIDTH = 0xB0L;
	public static final long ID_PIXELHEIGHT = 0xBAL;
	public static final long ID_DISPLAYWIDTH = 0x54B0L;
	public static final long ID_DISPLAYHEIGHT = 0x54BAL;
	public static final long ID_FRAMERATE = 0x2383E3L;
	public static final long ID_AUDIO = 0xE1L;
	public static final long ID_SAMPLINGFREQUENCY = 0xB5L;
	public static final long ID_OUTPUTSAMPLINGFREQUENCY = 0x78B5L;
	public static final long ID_CHANNELS = 0x9FL;
	public static final long ID_BITDEPTH = 0x6264L;

	/**
	 * Walks the elements in the next len bytes. Only Tracks and TrackEntry are acted on; all
	 * others are skipped by their size.
	 */
	public static void parseTracks(WebMRandomAccessReaderBuffer in, WebMReaderContext context, int len)
	{
		// Clamped to the buffer end, so a len reaching past the data stops at the last readable
		// byte.
		int end = Math.min(in.getEnd(), in.getPosition() + len);
		while (in.getPosition() < end)
		{
			long id = in.readId();
			long size = in.readSize();
			// Unknown size (-1) runs to the enclosing end; known sizes are clamped to it. E.g.
			// size 50 at position 10 with end 40 gives 40.
			int dataEnd = (size < 0) ? end : (int)Math.min(end, in.getPosition() + size);
			if (id == ID_TRACKS)
				parseTracks(in, context, dataEnd - in.getPosition());
			else if (id == ID_TRACKENTRY)
				parseTrackEntry(in, context, dataEnd);
			// Always resumes at the element's end, whatever the nested parse consumed, so unknown
			// IDs are skipped.
			in.setPosition(dataEnd);
		}
	}

	/**
	 * Reads one TrackEntry up to end, then reports it. Children not listed here are skipped by
	 * size.
	 */
	private static void parseTrackEntry(WebMRandomAccessReaderBuffer in, WebMReaderContext context, int end)
	{
		long number = 0;
		byte[] uid = null;
		// Defaults when an element is absent: enabled, default and lacing on, forced off.
		long enabled = 1, isDefault = 1, forced = 0, lacing = 1;
		long defaultDuration = 0;
		String codecId = null;
		String name = null;
		byte[] codecPrivate = null;
		boolean hasVideo = false, hasAudio = false;
		long interlaced = 0, stereoMode = 0, pixelWidth = 0, pixelHeight = 0;
		long[] dispSize = { 0, 0 };
		double frameRate = 0;
		// Defaults to 8000 Hz. An output frequency of 0 means the sampling frequency is reported
		// for both.
		double samplingFrequency = 8000.0, outputSamplingFrequency = 0;
		long channels = 1, bitDepth = 0;

		while (in.getPosition() < end)
		{
			long id = in.readId();
			long size = in.readSize();
			// Child sizes are clamped to the entry end, the same way as in parseTracks.
			int dataEnd = (size < 0) ? end : (int)Math.min(end, in.getPosition() + size);
			int n = dataEnd - in.getPosition();
			if (id == ID_TRACKNUMBER)
				number = in.readUnsigned(n);
			else if (id == ID_TRACKUID)
				uid = in.readBytes(n);
			else if (id == ID_FLAGENABLED)
				enabled = in.readUnsigned(n);
			else if (id == ID_FLAGDEFAULT)
				isDefault = in.readUnsigned(n);
			else if (id == ID_FLAGFORCED)
				forced = in.readUnsigned(n);
			else if (id == ID_FLAGLACING)
				lacing = in.readUnsigned(n);
			else if (id == ID_DEFAULTDURATION)
				defaultDuration = in.readUnsigned(n);
			else if (id == ID_CODECID)
				codecId = in.readString(n);
			else if (id == ID_NAME)
				name = in.readString(n);
			else if (id == ID_CODECPRIVATE)
				codecPrivate = in.readBytes(n);
			else if (id == ID_VIDEO)
				hasVideo = true;
			else if (id == ID_AUDIO)
				hasAudio = true;
			else if (id == ID_FLAGINTERLACED)
				interlaced = in.readUnsigned(n);
			else if (id == ID_STEREOMODE)
				stereoMode = in.readUnsigned(n);
			else if (id == ID_PIXELWIDTH)
				pixelWidth = in.readUnsigned(n);
			else if (id == ID_PIXELHEIGHT)
				pixelHeight = in.readUnsigned(n);
			else if (id == ID_DISPLAYWIDTH)
				dispSize[0] = in.readUnsigned(n);
			else if (id == ID_DISPLAYHEIGHT)
				dispSize[1] = in.readUnsigned(n);
			else if (id == ID_FRAMERATE)
				frameRate = in.readFloat(n);
			else if (id == ID_SAMPLINGFREQUENCY)
				samplingFrequency = in.readFloat(n);
			else if (id == ID_OUTPUTSAMPLINGFREQUENCY)
				outputSamplingFrequency = in.readFloat(n);
			else if (id == ID_CHANNELS)
				channels = in.readUnsigned(n);
			else if (id == ID_BITDEPTH)
				bitDepth = in.readUnsigned(n);
			// Video and Audio are masters. Staying at their data start lets this same loop read
			// their children (pixel size, channels and so on) as if they were TrackEntry fields.
			if (id != ID_VIDEO && id != ID_AUDIO)
				in.setPosition(dataEnd);
		}

		// A null listener still leaves the reader at the entry end.
		WebMReaderParserNotifyBase listener = context.getParserListener();
		if (listener == null)
			return;
		// Bits: 1 enabled, 2 default, 4 forced, 8 lacing. With all defaults this is 1|2|8 = 11.
		long flags = (enabled != 0 ? 1 : 0) | (isDefault != 0 ? 2 : 0) | (forced != 0 ? 4 : 0) | (lacing != 0 ? 8 : 0);
		// Each display axis falls back to the pixel size when it was not given or was 0.
		if (dispSize[0] == 0)
			dispSize[0] = pixelWidth;
		if (dispSize[1] == 0)
			dispSize[1] = pixelHeight;
		// Video and audio details are reported before onTrack. Both fire if both masters appear.
		if (hasVideo)
			listener.onTrackVideo(flags, stereoMode, pixelWidth, pixelHeight, dispSize, frameRate, interlaced != 0);
		if (hasAudio)
			listener.onTrackAudio(samplingFrequency, (outputSamplingFrequency > 0) ? outputSamplingFrequency : samplingFrequency, channels, bitDepth);
		listener.onTrack(flags, number, uid, defaultDuration, codecId, name, codecPrivate);
	}
}
