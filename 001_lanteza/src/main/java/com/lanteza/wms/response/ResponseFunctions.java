/*
 * Queues outgoing response functions from any thread and writes them to an output stream in
 * batches. Every access to the queue locks the vector. output removes a batch under that lock and
 * writes it after releasing it, so add is not held up by stream I/O. A batch ends at the first
 * function with doBreak set, which splits the queue across several output calls.
 */
package com.lanteza.wms.response;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class ResponseFunctions
{
	private Vector<ResponseFunction> functions = new Vector<ResponseFunction>();

	public void add(ResponseFunction function)
	{
		synchronized (functions)
		{
			functions.add(function);
		}
	}

	public void clear()
	{
		synchronized (functions)
		{
			functions.clear();
		}
	}

	public boolean isPending()
	{
		boolean pending = false;
		synchronized (functions)
		{
			// The answer can be out of date as soon as the lock is released.
			pending = functions.size() > 0;
		}
		return pending;
	}

	public int output(OutputStream outputStream, int outChunkSize)
	{
		List<ResponseFunction> functionsOut = new ArrayList<ResponseFunction>();

		synchronized (functions)
		{
			while (functions.size() > 0)
			{
				// Functions leave in insertion order; with A, B (doBreak) and C queued, this call
				// writes A and B and leaves C for the next one.
				ResponseFunction function = functions.remove(0);
				functionsOut.add(function);
				if(function.doBreak)
				{
					break;
				}
			}
		}

		int bytecount = 0;
		
		try
		{
			if (functionsOut.size() > 0)
			{
				Iterator<ResponseFunction> it = functionsOut.iterator();
				while (it.hasNext())
				{
					ResponseFunction responseFunction = it.next();
					// Each function's byte count is summed; functions removed above are not
					// re-queued even if writing fails.
					bytecount += responseFunction.write(outputStream, outChunkSize);
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(ResponseFunctions.class).error(FileChunk.getChars(37 * 43, "") + e.toString());
		}
		
		return bytecount;
	}
}
