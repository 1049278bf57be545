/*
 * Turns RTCP SDES items into an AMF0 data message and writes it into the live media stream, but
 * only when the RTP stream has SDES events enabled. The items become entries of a mixed array that
 * follows a string item, and the list is serialized and written as one data packet. Any exception
 * is logged here and not passed back to the RTCP parser.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.util.Map;

public class RTCPEventHandlerGeneric implements IRTCPEventNotify {

	private IRTPTimecodeProvider timecodeProvider = null;
	
	public void setTimecodeProvider(IRTPTimecodeProvider timecodeProvider)
	{
		this.timecodeProvider = timecodeProvider;		
	}
	
	
	public void onSDES(RTPTrack rtpTrack, long ssrc, Map<String, String> items)
	{		
		try 
		{
			if (rtpTrack.getRTPStream().isSendSDESEvents())
			{
				AMFDataMixedArray dataList = new AMFDataMixedArray();
				for (String key : items.keySet())
				{
					dataList.put(key, new AMFDataItem(items.get(key)));
				}
				
				AMFDataList outList = new AMFDataList();
				outList.add(new AMFDataItem(FileChunk.getChars(580 / 110, "jhTLLY")));
				outList.add(dataList);

				byte[] outBuffer = outList.serialize();
				
				IMediaStream stream = rtpTrack.getRTPStream().getStream();
				if (stream == null || outBuffer == null)
					return;

				// Holding the stream lock keeps the type, timecode, size, start and add calls
				// together as one sequence against other writers using that lock.
				synchronized(rtpTrack.getRTPStream().getStreamLock()){

					// The larger of the two timecodes places the data at the newest media point;
					// for example, audio 5000 and video 4960 give 5000. A value of 0 or less means
					// no media has been written yet, so the event is dropped rather than stamped
					// at zero.
					long streamTimecode = Math.max(stream.getAudioTC(), stream.getVideoTC());
					
					if (streamTimecode <= 0)
						return;

					// 18: AMF0 data packet
					stream.setDataType(18);
					stream.setDataTC(streamTimecode,true);
					stream.setDataSize(outBuffer.length);
					stream.startDataPacket();						
					stream.addDataData(outBuffer, 0, outBuffer.length);
				
				}
				
				
				
			}
		}
		
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(RTCPEventHandlerGeneric.class).error(Base64.insert("", 42 + 8) + e.toString());
			e.printStackTrace();
		}
	}

}
