package com.lanteza.wms.dvr.mbr;

import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestTimeMapEntry;
import com.lanteza.wms.dvr.IDvrConstants;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.TimeMapRecord;

import java.util.List;

public class DvrMbrUtils
{
	/**
	 * True when time map packet timecodes rise strictly. A missing store or manifest counts as
	 * increasing, and entries without a mapping are skipped. Equal consecutive timecodes give
	 * false.
	 */
	public static boolean arePacketTimesIncreasing(IDvrStreamStore store)
	{
		if (store == null || store.getManifest() == null)
			return true;
		long lastPacketTime = Long.MIN_VALUE;
		for (DvrManifestEntry entry : store.getManifest().getRecordedEntries(998))
		{
			// Assumes every type-998 entry is a DvrManifestTimeMapEntry. Any other kind throws
			// ClassCastException.
			TimeMapRecord rec = ((DvrManifestTimeMapEntry)entry).getTimeMapping();
			if (rec == null)
				continue;
			if (rec.packetTimecode <= lastPacketTime)
				return false;
			lastPacketTime = rec.packetTimecode;
		}
		return true;
	}

	/**
	 * UTC time as soon as one store's packet times fail to rise, otherwise packet time. An empty
	 * list, or a list of nulls, gives packet time.
	 */
	public static IDvrConstants.DvrTimeScale chooseAlignmentTimeScale(List<IDvrStreamStore> stores)
	{
		for (IDvrStreamStore store : stores)
		{
			if (store != null && !arePacketTimesIncreasing(store))
				return IDvrConstants.DvrTimeScale.UTC_TIME;
		}
		return IDvrConstants.DvrTimeScale.PACKET_TIME;
	}
}
