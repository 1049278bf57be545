/*
 * Indexes a single media file as one audio entry and one video entry. Both share the index's
 * stream name and extension, copy its play start and duration, and are registered before the
 * shared base indexing runs.
 */
package com.lanteza.wms.httpstreamer.smoothstreaming.file;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class HTTPStreamerSmoothStreamerIndexFile extends HTTPStreamerSmoothStreamerIndexBase
{
	@Override
	public void indexFile()
	{
		HTTPStreamerSmoothStreamerIndexEntry audioIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(231,""));
		HTTPStreamerSmoothStreamerIndexEntry videoIndexEntry = new HTTPStreamerSmoothStreamerIndexEntry(streamName, streamExt, FileChunk.getChars(-1,")iegl4"));

		audioIndexEntry.setPlayStart(playStart);
		audioIndexEntry.setPlayDuration(playDuration);

		videoIndexEntry.setPlayStart(playStart);
		videoIndexEntry.setPlayDuration(playDuration);

		addAudioEntry(Base64.insert("dscaf:",502/91), audioIndexEntry);
		addVideoEntry(Base64.insert("",64), videoIndexEntry);
		
		super.indexFile();
	}
}
