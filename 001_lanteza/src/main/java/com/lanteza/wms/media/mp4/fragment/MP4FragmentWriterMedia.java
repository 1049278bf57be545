package com.lanteza.wms.media.mp4.fragment;

import java.util.ArrayList;
import java.util.List;

import com.lanteza.wms.drm.playready.PlayReadySampleData;

// What the fragment writer needs to know about one track: its samples and its header values.
public class MP4FragmentWriterMedia
{
	public List<IMP4MediaPacket> packets = new ArrayList<IMP4MediaPacket>();
	public long startTimecode = 0;
	public long lastTimecode = 0;
	public long duration = 0;
	public long timescaleAdjust = 1;
	public int sequenceNumber = 1;
	public boolean writeUUID = true;
	public long[] readAheadStartTimes = new long[0];
	public long[] readAheadDurations = new long[0];
	public PlayReadySampleData playReadySampleData = null;
	public int trunFlags = MP4FragmentWriter.MP4_TRUN_DATA_OFFSET | MP4FragmentWriter.MP4_TRUN_SAMPLE_DURATION | MP4FragmentWriter.MP4_TRUN_SAMPLE_SIZE | MP4FragmentWriter.MP4_TRUN_SAMPLE_TIME_OFFSET;

	public String majorBrand = null;
	public int majorBrandVersion = 0;
	public String[] compatibleBrands = new String[0];
	public int sidxReferenceId = 1;
	public long sidxFirstOffset = 0;
	public int mediaSize = 0;
	public long timescale = 10000000;
	public long createTime = 0;
	public int mvhdVersion = 0;
	public int tkhdVersion = 0;
	public int mdhdVersion = 0;

	public int trackId = 1;
	public int trackType = 9;
	public int trackCodec = 7;
	public long trackDuration = 0;
	public long trackTimescale = 10000000;
	public int trackWidth = 0;
	public int trackHeight = 0;
	public int trackAudioChannelCount = 2;
	public int trackAudioSampleRate = 44100;
	public String componentName = null;
	public byte[] trackAVCCBytes = null;
	public byte[] trackAACConfigBytes = null;
}
