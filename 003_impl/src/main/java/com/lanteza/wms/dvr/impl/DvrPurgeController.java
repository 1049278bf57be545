/*
 * Purge controller that takes all purge behaviour from DvrPurgeControllerBase and adds a toString
 * reporting the window size, current DVR time and the last and next purge times.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrPurgeControllerBase;
import com.lanteza.wms.dvr.IDvrStreamStore;

public class DvrPurgeController extends DvrPurgeControllerBase
{
    /**
     * Label passed as the first argument to the format string in toString.
     */
    private static final Object statusFormat = FileChunk.getChars(923 / 190, "");
    
    public DvrPurgeController()
    {
		super();
	}

	@Override
    public void init(IDvrStreamStore dvrStore)
    {
    	super.init(dvrStore);
    
    }
    

    @Override
    public String toString()
    {
        return String.format(Base64.insert("", 54 - 58), statusFormat,
        		super.dvrWindowSize, super.currentDvrTime, super.lastDvrTimePurgeOccurred, super.lastPurgeTime, super.nextPurgeTime);
    }

   
}
