package org.apache.mina.common.support;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoFilterAdapter;
import org.apache.mina.common.IoFilterChain;
import org.apache.mina.common.IoSession;

// Stands in for the product's MINA addition IoSession.addWriteListener/clearWriteListeners: a filter at the tail of the session's
// chain numbers each write and tells the listeners when it is queued and sent, with the bytes a counter at the head saw handed down for it.
public class WriteListenerFilter extends IoFilterAdapter
{
	private static final String NAME = WriteListenerFilter.class.getName();
	private static final AtomicLong nextWriteId = new AtomicLong();

	private final List<IWriteListener> listeners = new CopyOnWriteArrayList<IWriteListener>();
	private final LinkedList<TrackedWriteRequest> queued = new LinkedList<TrackedWriteRequest>();
	private final ThreadLocal<TrackedWriteRequest> writing = new ThreadLocal<TrackedWriteRequest>();

	private final IoFilterAdapter byteCounter = new IoFilterAdapter()
	{
		public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
		{
			TrackedWriteRequest request = writing.get();
			if (request != null && writeRequest.getMessage() instanceof ByteBuffer)
				request.bytes += ((ByteBuffer)writeRequest.getMessage()).remaining();
			nextFilter.filterWrite(session, writeRequest);
		}
	};

	public static void addWriteListener(IoSession session, IWriteListener listener)
	{
		IoFilterChain chain = session.getFilterChain();
		synchronized (chain)
		{
			WriteListenerFilter filter = (WriteListenerFilter)chain.get(NAME);
			if (filter == null)
			{
				filter = new WriteListenerFilter();
				chain.addFirst(NAME + ".bytes", filter.byteCounter);
				chain.addLast(NAME, filter);
			}
			if (!filter.listeners.contains(listener))
				filter.listeners.add(listener);
		}
	}

	public static void clearWriteListeners(IoSession session)
	{
		WriteListenerFilter filter = (WriteListenerFilter)session.getFilterChain().get(NAME);
		if (filter != null)
			filter.listeners.clear();
	}

	public void filterWrite(NextFilter nextFilter, IoSession session, WriteRequest writeRequest) throws Exception
	{
		if (!listeners.isEmpty())
		{
			TrackedWriteRequest request = new TrackedWriteRequest(writeRequest, nextWriteId.getAndIncrement());
			synchronized (this)
			{
				queued.add(request);
			}
			for (IWriteListener listener : listeners)
				listener.onQueWriteRequest(request);
			writing.set(request);
			try
			{
				nextFilter.filterWrite(session, request);
			}
			finally
			{
				writing.remove();
			}
		}
		else
			nextFilter.filterWrite(session, writeRequest);
	}

	public void messageSent(NextFilter nextFilter, IoSession session, Object message) throws Exception
	{
		TrackedWriteRequest request = null;
		synchronized (this)
		{
			for (Iterator<TrackedWriteRequest> i = queued.iterator(); request == null && i.hasNext();)
			{
				TrackedWriteRequest queuedRequest = i.next();
				if (queuedRequest.getMessage() == message)
				{
					request = queuedRequest;
					i.remove();
				}
			}
		}
		if (request != null)
		{
			for (IWriteListener listener : listeners)
			{
				listener.onWriteWriteRequest(request, request.bytes);
				listener.onCompleteWriteRequest(request);
			}
		}
		nextFilter.messageSent(session, message);
	}
}
