/*
 * Hands out increasing integer ids for pending call results and later dispatches a reply carrying
 * that id to the stored callback. add and the map lookup share one lock, while the callback runs
 * outside it. Each id is used at most once, because the entry is removed when its reply arrives.
 */
package com.lanteza.wms.client;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.IModuleCallResult;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class ClientCallResults
{
	public static final int RESULTINDEX_CLIENT2SERVER = 1;
	/**
	 * Default starting id for results this side registers. For example, the first add returns
	 * 120781448 and the next returns 120781449.
	 */
	public static final int RESULTINDEX_SERVER2CLIENT = 120781448;
	
	private int resultIndex;
	private Map results = new HashMap();
	
	public ClientCallResults()
	{
		resetResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public ClientCallResults(int resultIndex)
	{
		resetResultIndex(resultIndex);
	}

	private final void resetResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}

	/**
	 * Returns the id the result was stored under, which is the counter's value before the
	 * increment.
	 */
	public synchronized int add(IModuleCallResult result)
	{
		int resultIndex = this.resultIndex;

		results.put(new Integer(resultIndex), result);
		this.resultIndex++;

		return resultIndex;
	}
	
	public void handleResult(IClient client, RequestFunction request, AMFDataList parameters)
	{
		IModuleCallResult result = null;

		synchronized (this)
		{
			// The result id is read from the second parameter as a Double and truncated to int to
			// match the Integer key used by add.
			Double resultNumber = (Double)parameters.get(1).getValue();
			Integer resultIdInt = new Integer(resultNumber.intValue());
			result = (IModuleCallResult)results.get(resultIdInt);
			if (result != null)
				results.remove(resultIdInt);
			else
			{
				WMSLoggerFactory.getLogger(ClientCallResults.class).error(FileChunk.getChars(7 * 5, "") + resultIdInt);
			}
					
		}
		
		// The callback runs after the lock is released, so a callback that calls back into this
		// object cannot block on it.
		if (result != null)
			result.onResult(client, request, parameters);				
	}

	/**
	 * @hidden
	 */
	public int getResultIndex()
	{
		return resultIndex;
	}
	
	/**
	 * @hidden
	 */
	public void setResultIndex(int resultIndex)
	{
		this.resultIndex = resultIndex;
	}
}
