package javazoom.jl.decoder.buffered;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import com.lanteza.io.IRandomAccessReader;

// Stands in for the product's JLayer Bitstream over an IRandomAccessReader: reads whole MPEG audio frames in place (the reader's position is always the next frame's),
// skips a leading ID3v2 tag, and exposes the frame (framesize, frame_bytes), rewind() and tail_size(); headers are decoded by MP3BufferedDecoder, the first frame's VBR header by JLayer.
public class Bitstream
{
	public int framesize = -1;
	public byte[] frame_bytes = new byte[1732];

	private final IRandomAccessReader source;
	private final byte[] syncbuf = new byte[4];
	private long header_pos = 0;

	public Bitstream(IRandomAccessReader source)
	{
		this.source = source;
		byte[] id3 = new byte[10];
		source.seek(0);
		if (readFully(id3, 0, 10) == 10 && id3[0] == 'I' && id3[1] == 'D' && id3[2] == '3')
		{
			this.header_pos = 10 + ((id3[6] & 0x7F) << 21) + ((id3[7] & 0x7F) << 14) + ((id3[8] & 0x7F) << 7) + (id3[9] & 0x7F);
			if ((id3[5] & 0x10) != 0)
				this.header_pos += 10;
		}
		rewind();
	}

	public int header_pos()
	{
		return (int)this.header_pos;
	}

	// the size of an ID3v1 tag at the end of the stream, else 0
	public int tail_size()
	{
		long pos = this.source.getFilePointer();
		long tagPos = this.source.length() - 128;
		int size = 0;
		if (tagPos >= this.header_pos)
		{
			byte[] tag = new byte[3];
			this.source.seek(tagPos);
			if (readFully(tag, 0, 3) == 3 && tag[0] == 'T' && tag[1] == 'A' && tag[2] == 'G')
				size = 128;
		}
		this.source.seek(pos);
		return size;
	}

	public void rewind()
	{
		this.source.seek(this.header_pos);
		this.framesize = -1;
	}

	public Header readFrame()
	{
		boolean first = this.source.getFilePointer() == this.header_pos;
		if (readFully(this.syncbuf, 0, 4) < 4)
			return null;
		MP3HeaderData data = new MP3HeaderData();
		int syncHeader;
		while ((syncHeader = MP3BufferedDecoder.syncHeader((byte)0, this.syncbuf, data)) == 0)
		{
			System.arraycopy(this.syncbuf, 1, this.syncbuf, 0, 3);
			if (readFully(this.syncbuf, 3, 1) < 1)
				return null;
		}
		MP3BufferedDecoder.decodeHeader(syncHeader, 0, data);
		int size = MP3BufferedDecoder.calculateFrameSize(data);
		if (size > 0)
		{
			if (this.frame_bytes.length < size)
				this.frame_bytes = new byte[size];
			if (readFully(this.frame_bytes, 0, size) < size)
				return null;
		}
		this.framesize = size;
		return new Header(syncHeader, data, size, first && size > 0 ? readVBRHeader(syncHeader) : null);
	}

	// JLayer reads the Xing/VBRI header of the stream's first frame (followed by a copy of its sync header, as its frame check wants)
	private javazoom.jl.decoder.Header readVBRHeader(int syncHeader)
	{
		byte[] frame = new byte[this.framesize + 8];
		for (int i = 0; i < 4; i++)
			frame[i] = frame[this.framesize + 4 + i] = (byte)(syncHeader >>> (24 - 8 * i));
		System.arraycopy(this.frame_bytes, 0, frame, 4, this.framesize);
		try
		{
			javazoom.jl.decoder.Header header = new javazoom.jl.decoder.Bitstream(new ByteArrayInputStream(frame)).readFrame();
			if (header != null && header.vbr())
				return header;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public void closeFrame()
	{
		this.framesize = -1;
	}

	public void close() throws IOException
	{
		this.source.close();
	}

	private int readFully(byte[] b, int off, int len)
	{
		int total = 0;
		while (total < len)
		{
			int n = this.source.read(b, off + total, len - total);
			if (n <= 0)
				break;
			total += n;
		}
		return total;
	}
}
