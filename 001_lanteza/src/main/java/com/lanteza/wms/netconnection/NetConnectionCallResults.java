/*
 * Matches replies to outgoing calls by an integer result index, keeping one callback per index
 * until its reply arrives. `add` stores a callback under the current index and then moves the
 * index on by one. `handleResult` reads the index back from the reply's second item, removes the
 * callback under the object's lock and runs it after the lock is released. The two constants are
 * the starting values the constructors accept, and the no-argument constructor starts from the
 * first one.
 */
package com.lanteza.wms.netconnection;

import com.lanteza.io.FileChunk;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;

import java.util.HashMap;
import java.util.Map;

public class NetConnectionCallResults
{
	public static final int RESULTINDEX_SERVER2CLIENT=0x0732FA88;
	public static final int RESULTINDEX_CLIENT2SERVER=0x00000001;
	
	/**
	 * Raw map from an Integer index to its INetConnectionCallResult, guarded by this object's
	 * monitor in `add` and `handleResult`.
	 */
	private Map results = new HashMap();
	
	private int resultIndex = RESULTINDEX_SERVER2CLIENT;
	
	
	public NetConnectionCallResults()
	{
		initResultIndex(RESULTINDEX_SERVER2CLIENT);
	}
	
	public NetConnectionCallResults(int initResultIndex)
	{
		initResultIndex(initResultIndex);
	}
	
	private final void initResultIndex(int initResultIndex) {
		resultIndex = initResultIndex;
	}
	
	/**
	 * Hands out indexes in sequence: starting from 1, the first call returns 1 and leaves the
	 * counter at 2, and the next returns 2.
	 */
	public synchronized int add(INetConnectionCallResult callResult)
	{
		int result = resultIndex;
		results.put(new Integer(resultIndex),callResult);
		resultIndex++;
		WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(-14 - 45, "")+result);
		return result;
	}

	public void handleResult(INetConnection conn,RequestFunction function,AMFDataList results)
	{
		INetConnectionCallResult callResult = null;
		
		synchronized(this)
		{
			// The reply's second item must hold a Double; it is truncated to int, so 5.0 finds
			// index 5, and any other value type throws ClassCastException.
			Integer resultIndex = new Integer(((Double)results.get(1).getValue()).intValue());
			
			callResult = (INetConnectionCallResult)this.results.get(resultIndex);
			if (callResult != null)
			{
				// Removing the entry means each index is answered at most once; a second reply
				// with the same index finds nothing and takes the error branch.
				this.results.remove(resultIndex);
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).debug(FileChunk.getChars(13 - 55, "")+conn.getNetConnectionId()+FileChunk.getChars(19 * 47, "")+resultIndex);
			}
			else
				WMSLoggerFactory.getLogger(NetConnectionCallResults.class).error(FileChunk.getChars(57 * 41, "")+conn.getNetConnectionId()+FileChunk.getChars(47 * 35, "")+resultIndex);
		}
		// The callback runs outside the synchronized block, so it may call `add` or send new calls
		// without this object's lock being held.
		if (callResult != null)
			callResult.onResult(conn,function,results);
	}

	public int getResultIndex() { return resultIndex; }
	public void setResultIndex(int resultIndex) { this.resultIndex=resultIndex; }

}
