package javazoom.jl.decoder.buffered;

import javazoom.jl.decoder.Header;

// Stands in for the product's JLayer addition: the fields of one decoded MPEG audio frame header (as JLayer's Header keeps them), filled by MP3BufferedDecoder.
public class MP3HeaderData
{
	public int h_version = 0;
	public int h_layer = 0;
	public int h_protection_bit = 0;
	public int h_bitrate_index = 0;
	public int h_sample_frequency = 0;
	public int h_padding_bit = 0;
	public int h_mode = 0;
	public int h_mode_extension = 0;

	public int bitrate_instant()
	{
		return Header.bitrates[this.h_version][this.h_layer - 1][this.h_bitrate_index];
	}
}
