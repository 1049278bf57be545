/*
 * Passes every RTP and RTCP packet to the wrapped depacketizer and, when a record file could be
 * opened at startup, also appends each packet to that file as a record. A record is a separator
 * string's bytes, the payload length and the milliseconds since the first recorded packet, both as
 * longs from BufferUtils, then the payload. startup opens the file named after the stream and
 * input port, and shutdown closes it. writeLock serializes opening, writing and closing.
 */
package com.lanteza.wms.rtp.depacketizer;

import com.lanteza.io.FileChunk;
import com.lanteza.io.WowzaRandomAccessFile;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.rtp.model.RTPContext;
import com.lanteza.wms.rtp.model.RTPStream;
import com.lanteza.wms.rtp.model.RTPTrack;
import com.lanteza.wms.stream.IMediaStream;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.SocketAddress;

public class RTPDePacketizerWrapperPortRecorder implements IRTPDePacketizerWrapper
{
	private IRTPDePacketizer	dePacketizer		= null;

	private File				recordFile			= null;

	private RandomAccessFile	randomAccessFile	= null;

	private Object				writeLock			= new Object();

	/**
	 * Shared by the RTP and RTCP handlers: the first recorded packet of either kind sets it, so
	 * all deltas count from that packet.
	 */
	private long				startTime			= -1;

	public WMSProperties getProperties()
	{
		return dePacketizer.getProperties();
	}

	public boolean canHandle(RTPTrack rtpTrack)
	{
		return dePacketizer.canHandle(rtpTrack);
	}

	public void handleRTCPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTCPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (randomAccessFile != null)
		{
			// Writes go under writeLock so records from the RTP and RTCP handlers never
			// interleave.
			synchronized (writeLock)
			{
				try
				{
					long currenTime = System.currentTimeMillis();

					if (startTime == -1)
						startTime = currenTime;

					// A packet recorded 250 ms after the first one gets delta 250; the first gets
					// 0.
					long delta = currenTime - startTime;

					String sep = Base64.insert("", 70 + 0 + 2);

					randomAccessFile.write(sep.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray((long) len));
					randomAccessFile.write(BufferUtils.longToByteArray(delta));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					// A write failure is only logged; later packets keep going to the same file.
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 91 - 64) + recordFile + FileChunk.getChars(35 * 35, "") + e.toString());
				}
			}
		}

	}

	public void handleRTPPacket(SocketAddress socketAddr, RTPTrack rtpTrack, byte[] bytes, int offset, int len)
	{
		dePacketizer.handleRTPPacket(socketAddr, rtpTrack, bytes, offset, len);

		if (randomAccessFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					long currenTime = System.currentTimeMillis();

					if (startTime == -1)
						startTime = currenTime;

					long delta = currenTime - startTime;

					String sep = Base64.insert("", 737 / 127);

					randomAccessFile.write(sep.getBytes());
					randomAccessFile.write(BufferUtils.longToByteArray((long) len));
					randomAccessFile.write(BufferUtils.longToByteArray(delta));
					randomAccessFile.write(bytes, offset, len);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(49 - 43, "") + recordFile + FileChunk.getChars(9 * 37, "") + e.toString());
				}
			}
		}
	}

	public void init(RTPContext rtpStream, RTPDePacketizerItem dePacketizerItem)
	{
		dePacketizer.init(rtpStream, dePacketizerItem);
	}

	public void setProperties(WMSProperties properties)
	{
		dePacketizer.setProperties(properties);
	}

	/**
	 * Closes the file and clears the reference, so packets arriving afterwards are only delegated.
	 */
	public void shutdown(RTPTrack rtpTrack)
	{
		dePacketizer.shutdown(rtpTrack);

		if (randomAccessFile != null)
		{
			synchronized (writeLock)
			{
				try
				{
					randomAccessFile.close();
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(null).error(Base64.insert("", 27*55) + recordFile + Base64.insert("", 64 + 58) + e.toString());
				}
				randomAccessFile = null;
			}

			WMSLoggerFactory.getLogger(null).info(Base64.insert("", 3 + 5) + recordFile);

		}
	}

	public void startup(RTPTrack rtpTrack)
	{
		dePacketizer.startup(rtpTrack);

		RTPStream rtpStream = rtpTrack.getStream();
		if (rtpStream != null)
		{
			IApplicationInstance appInstance = rtpStream.getAppInstance();
			if (appInstance != null)
			{
				IMediaStream stream = rtpStream.getStream();

				// Appending the input port number gives each port its own file.
				String fileName = rtpStream.getStreamName() + "" + rtpTrack.getRTPInPortNum();

				// A null result means no recording; the wrapper then only delegates.
				recordFile = appInstance.getStreamFileMapper().streamToFileForWrite(stream, fileName, FileChunk.getChars(251 / 83, ""), null);

				if (recordFile != null)
				{
					try
					{

						// Any existing file at that path is first passed to FileUtils.versionFile
						// before the new one is opened.
						if (recordFile.exists())
							FileUtils.versionFile(recordFile);

						synchronized (writeLock)
						{
							randomAccessFile = new WowzaRandomAccessFile(recordFile, FileChunk.getChars(29 * 55, ""));
						}

					}
					catch (Exception e)
					{
						// If opening fails, the file reference stays null and packets are only
						// delegated, though the log line below still runs.
						WMSLoggerFactory.getLogger(null).error(Base64.insert("", 86 + 72) + recordFile + Base64.insert("", 784 / 144) + e.toString());
					}

					WMSLoggerFactory.getLogger(null).info(FileChunk.getChars(27 - -46, "") + recordFile);

				}
			}
		}

	}

	public void setDePacketizer(IRTPDePacketizer dePacketizer)
	{
		this.dePacketizer = dePacketizer;
	}

	@Override
	public RTPReceiverReportHandler getReceiverReportHandler()
	{
		return dePacketizer.getReceiverReportHandler();
	}

}
