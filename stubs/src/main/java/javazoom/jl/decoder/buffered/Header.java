package javazoom.jl.decoder.buffered;

// Stands in for the product's JLayer Header: one MPEG audio frame header, decoded by MP3BufferedDecoder with JLayer's Header tables; a stream's Xing/VBRI header is read by JLayer's own Header.
public class Header
{
	public static final int STEREO = javazoom.jl.decoder.Header.STEREO;
	public static final int JOINT_STEREO = javazoom.jl.decoder.Header.JOINT_STEREO;
	public static final int DUAL_CHANNEL = javazoom.jl.decoder.Header.DUAL_CHANNEL;
	public static final int SINGLE_CHANNEL = javazoom.jl.decoder.Header.SINGLE_CHANNEL;

	private final int syncHeader;
	private final MP3HeaderData data;
	private final int framesize;
	private final javazoom.jl.decoder.Header vbrHeader;

	Header(int syncHeader, MP3HeaderData data, int framesize, javazoom.jl.decoder.Header vbrHeader)
	{
		this.syncHeader = syncHeader;
		this.data = data;
		this.framesize = framesize;
		this.vbrHeader = vbrHeader;
	}

	public int frequency()
	{
		return MP3BufferedDecoder.frequency(this.data);
	}

	public int bitrate()
	{
		return this.vbrHeader != null ? this.vbrHeader.bitrate() : this.data.bitrate_instant();
	}

	public int samples_per_frame()
	{
		return MP3BufferedDecoder.samples_per_frame(this.data);
	}

	public boolean vbr()
	{
		return this.vbrHeader != null;
	}

	public int max_number_of_frames(int streamsize)
	{
		if (this.vbrHeader != null)
			return this.vbrHeader.max_number_of_frames(streamsize);
		int size = this.framesize + 4 - this.data.h_padding_bit;
		return size > 0 ? streamsize / size : 0;
	}

	public int mode()
	{
		return this.data.h_mode;
	}

	public int layer()
	{
		return this.data.h_layer;
	}

	public void getSyncHeader(byte[] dst)
	{
		dst[0] = (byte)(this.syncHeader >>> 24);
		dst[1] = (byte)(this.syncHeader >>> 16);
		dst[2] = (byte)(this.syncHeader >>> 8);
		dst[3] = (byte)this.syncHeader;
	}
}
