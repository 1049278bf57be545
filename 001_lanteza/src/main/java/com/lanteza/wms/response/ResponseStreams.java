package com.lanteza.wms.response;

import com.lanteza.util.IFasterByteArrayOutputStream;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaStreamPlay;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

// The played streams that have data ready for a client; output() writes their packets on the client's chunk streams.
public class ResponseStreams
{
	private List<IMediaStream> streams = new ArrayList<IMediaStream>();

	public synchronized void addStreamResponse(IMediaStream stream)
	{
		if (!streams.contains(stream))
			streams.add(stream);
	}

	public synchronized boolean isPending()
	{
		return streams.size() > 0;
	}

	public synchronized int size()
	{
		return streams.size();
	}

	public int output(IFasterByteArrayOutputStream outputStream, Client client)
	{
		IMediaStreamOutputControl control = outputStream instanceof IMediaStreamOutputControl ? (IMediaStreamOutputControl)outputStream : null;
		int bytecount = 0;
		synchronized (this)
		{
			if (control != null)
				control.startResponseStreams(client, this);
			long[] stats = new long[4];
			for (IMediaStream stream : streams)
			{
				IMediaStreamPlay player = stream.getPlayer();
				if (player == null)
					continue;
				try
				{
					if (control != null)
						control.startStreamPlay(stream);
					bytecount += player.play((OutputStream)outputStream, client.getRespAMFAudioObj(stream), client.getRespAMFVideoObj(stream), client.getRespAMFDataObj(stream), stats);
					if (control != null)
						control.stopStreamPlay(stream);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ResponseStreams.class).error("output: " + e.toString());
				}
			}
			if (control != null)
				control.stopResponseStreams(client, this);
			streams.clear();
		}
		return bytecount;
	}
}
