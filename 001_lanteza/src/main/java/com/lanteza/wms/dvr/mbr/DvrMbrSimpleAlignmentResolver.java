/*
 * Builds the per-bit-rate entries of a multi-bit-rate DVR playlist alignment. For each store, in
 * the alignment's ascending bit-rate order, createSpans reads the first and last recorded manifest
 * entries of the alignment type and records them as one DvrChunkSpan. createPlaylistMap then turns
 * each store's spans into a DvrPlaylistAlignmentEntry carrying playlist positions and time
 * offsets, and adds it back to the alignment. updateAlignment gathers spans the same way and hands
 * them to updatePlaylistMap. Messages go to standard output or the server logger, depending on
 * logToSystem.
 */
package com.lanteza.wms.dvr.mbr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.ArrayUtils;
import com.lanteza.util.Base64;
import com.lanteza.util.CollectionUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.Set;
import java.util.TreeSet;

public class DvrMbrSimpleAlignmentResolver implements IDvrMbrAlignmentResolver
{
	/**
	 * Read for bit rates, stores, type and properties, and written through add.
	 */
	private IDvrMbrPlaylistAlignment playlistAlignment;

	private boolean logEnabled=false;
	private boolean logToSystem=false;

	private static final Class<DvrMbrSimpleAlignmentResolver> logClass = DvrMbrSimpleAlignmentResolver.class;

	/**
	 * Both logging flags default to false unless the alignment's properties set them.
	 */
	public DvrMbrSimpleAlignmentResolver(IDvrMbrPlaylistAlignment playlistAlignment)
	{
		this.playlistAlignment = playlistAlignment;

		WMSProperties properties = playlistAlignment.getProperties();
		
		logEnabled=properties.getPropertyBoolean(Base64.insert("", 638 / 207), logEnabled);
		logToSystem=properties.getPropertyBoolean(FileChunk.getChars(36 - 61, ""), logToSystem);
	}

	public boolean isLogToSystem()
	{
		return logToSystem;
	}

	/**
	 * Overrides the flags read from properties; note that logToSystem comes first.
	 */
	public void setLogging(boolean logToSystem, boolean logEnabled)
	{
		this.logToSystem=logToSystem;
		this.logEnabled=logEnabled;
	}

	@Override
	public void createAlignment()
	{
		DvrChunkSpans[] alignment = getStoreSpans();

		createPlaylistMap(alignment);
	}

	public void updateAlignment()
	{
		DvrChunkSpans[] alignment = getStoreSpansUpdate();
		
		updatePlaylistMap(alignment);
	}
	
	/**
	 * Slots follow ascending bit rate. A bit rate without a store is skipped without advancing
	 * pos, so later spans move down and the last slots stay null.
	 */
	public DvrChunkSpans[] getStoreSpans()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		
		int pos=0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore stream = playlistAlignment.getStore(bitRate);
			if (stream == null)
				continue;
			
			spans[pos] = createSpans(stream, playlistAlignment.getAlignmentType());
			if (logEnabled)
				logSpans(Base64.insert("", 11 * 45) + stream.getContextStr(), spans[pos]);
			pos++;
		}

		// The second pass repeats the skip rule, so pos lines up with the slots filled above.
		if (logEnabled)
		{
			pos=0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore stream = playlistAlignment.getStore(bitRate);
				if (stream == null)
					continue;
				
				logSpans(FileChunk.getChars(17 + 97, "") + stream.getContextStr(), spans[pos]);
				pos++;
			}
		}
		
		return spans;
	}
	
	/**
	 * Like getStoreSpans, but it also fetches each bit rate's current alignment entry, which is
	 * null before any entry exists.
	 */
	public DvrChunkSpans[] getStoreSpansUpdate()
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();

		DvrChunkSpans spans[] = new DvrChunkSpans[bitRates.size()];
		
		int pos=0;
		for (Long bitRate : bitRates)
		{
			DvrPlaylistAlignmentEntry oldAlignment = playlistAlignment.getAlignmentByBitrate(bitRate);
			IDvrStreamStore stream = playlistAlignment.getStore(bitRate);
			if (stream == null)
				continue;
			
			spans[pos] = createUpdatedSpans(oldAlignment, stream, playlistAlignment.getAlignmentType());
			if (logEnabled)
				logSpans(Base64.insert("", 63 * 7) + stream.getContextStr(), spans[pos]);
			
			pos++;
		}

		if (logEnabled)
		{
			pos=0;
			for (Long bitRate : bitRates)
			{
				IDvrStreamStore stream = playlistAlignment.getStore(bitRate);
				if (stream == null)
					continue;
				
				logSpans(FileChunk.getChars(624 / 164, "") + stream.getContextStr(), spans[pos]);
				pos++;
			}
		}
		
		return spans;
	}

	/**
	 * Logs each span with its position, then the gaps under the spans' identifier.
	 */
	private final void logSpans(String context, DvrChunkSpans spans)
	{
		int len = spans.size();
		for (int i = 0; i < len; i++)
		{
			DvrChunkSpan span = spans.get(i);
			logMessage(String.format(FileChunk.getChars(576 / 150, ""), context, spans.identifier, i, span));
		}

		TreeSet<DvrSpanGap> gaps = spans.gaps;
		logGaps(context + " " + spans.identifier, gaps);
	}

	private final void logGaps(String context, TreeSet<DvrSpanGap> gaps)
	{
		for (DvrSpanGap gap : gaps)
			logMessage(String.format(Base64.insert("", 17 + 37), context, gap));
	}

	/**
	 * Locking the stream keeps the first and last entries consistent with each other. An empty
	 * manifest yields spans with no span at all. Otherwise, one span covers first through last
	 * index; for example, a start timecode of 0 and a last stop of 60000 give a duration of 60000.
	 */
	private final DvrChunkSpans createSpans(IDvrStreamStore stream, int typeIndex)
	{
		synchronized (stream)
		{

			DvrChunkSpans spans = new DvrChunkSpans(stream.getStreamName());
			
			IDvrManifest manifest = stream.getManifest();
			DvrManifestEntry first = manifest.getFirstEntry(typeIndex);
			DvrManifestEntry last = manifest.getLastRecordedEntry(typeIndex);

			if (first == null || last == null)
				return spans;

			long duration = last.getStopTimecode() - first.getStartTimecode();

			spans.addSpan(new DvrChunkSpan(first.getIndex(), last.getIndex(), duration, first.getStartTimecode(), first.getPacketStartTime(), first.getUtcStartTime()));

			return spans;
		}
	}

	/**
	 * Rebuilds the spans from the current manifest through createSpans.
	 */
	private final DvrChunkSpans createUpdatedSpans(DvrPlaylistAlignmentEntry oldAlignment, IDvrStreamStore stream, int typeIndex)
	{
		return createSpans(stream, typeIndex);
	}

	
	/**
	 * bitRateGaps must be indexed in the same ascending bit-rate order as getBitRates, and every
	 * bit rate must have a store, since the store is used without a null check.
	 */
	public void createPlaylistMap(DvrChunkSpans bitRateGaps[])
	{
		Set<Long> bitRates = playlistAlignment.getBitRates();
		if (ArrayUtils.isEmpty(bitRateGaps) || CollectionUtils.isEmpty(bitRates))
			return;

		int typeIndex = playlistAlignment.getAlignmentType();

		int bitRatePos=0;
		for (Long bitRate : bitRates)
		{
			IDvrStreamStore stream = playlistAlignment.getStore(bitRate);			
			IDvrManifest manifest = stream.getManifest();	
			DvrChunkSpans gaps = bitRateGaps[bitRatePos];
			
			if (logEnabled)
				logMessage(String.format(FileChunk.getChars(-16 - 22, ""), FileChunk.getChars(537 / 84, ""), bitRate, stream.getStreamName()));
			
			DvrPlaylistAlignmentEntry alignment = new DvrPlaylistAlignmentEntry(playlistAlignment, stream, bitRate);

			// spanPos is the running playlist position, and timeStart is the running playlist
			// time.
			int spanPos=0;
			long timeStart=0;
			for (DvrChunkSpan span : gaps.getSpans())
			{
				if (logEnabled)
					logMessage(String.format(Base64.insert("", 1406 / 252), FileChunk.getChars(47 * 29, ""), spanPos, timeStart));
				
				DvrManifestEntry startEntry = manifest.getRecordedEntryByIndex(typeIndex, (int)span.startIndex);
				if (startEntry == null)
				{
					// Logged even when logEnabled is false, because logMessage itself does not
					// check that flag.
					logMessage(String.format(Base64.insert("", 1013 / 240), FileChunk.getChars(32 + 95, ""), span));
					continue;
				}

				long startDelta=startEntry.getStartTimecode();
				if (logEnabled)
					logMessage(String.format(FileChunk.getChars(21 - 55, ""), Base64.insert("", -30 - 26), timeStart, startEntry, spanPos, span.startIndex, timeStart - startDelta));

				// The offset maps playlist time onto store time. For example, a span starting at
				// timecode 5000 with timeStart 0 gets an offset of -5000.
				alignment.addSpan(spanPos, span.startIndex, timeStart, timeStart - startDelta);
				
				timeStart += span.duration;
				
				// Advances by the number of indexes in the span: for indexes 10 to 29, that is 20
				// positions.
				spanPos +=  (span.endIndex - span.startIndex + 1);
			}

			// Records the total positions and time covered once every span has been mapped.
			alignment.markLastAlignment(spanPos, timeStart);
			
			// Replaces any earlier entry for the same stream name or bit rate in the alignment.
			playlistAlignment.add(alignment);
			
			bitRatePos++;
		}
	}
	
	public void updatePlaylistMap(DvrChunkSpans spans[])
	{
	}


	private final void logMessage(String message)
	{
		if (logToSystem)
			System.out.println(message);
		else
			WMSLoggerFactory.getLogger(logClass).info(message);
	}

}
