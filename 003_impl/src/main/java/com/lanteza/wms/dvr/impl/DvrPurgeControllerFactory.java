/*
 * Creates an IDvrPurgeController by reflection from a class name, initialises it with the given
 * stream store and returns it. When the class can't be loaded or instantiated, or doesn't
 * implement the interface, the factory logs the problem and returns null.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrPurgeControllerFactory
{
    private static final Class<DvrPurgeControllerFactory> loggerClass = DvrPurgeControllerFactory.class;

    public static IDvrPurgeController createInstance(IDvrStreamStore streamStore, String dvrPurgeControllerClass)
    {
        Object newObject;
        IDvrPurgeController response = null;

        try
        {
            // Class.newInstance needs an accessible no-argument constructor; any exception it
            // throws goes to the catch below and leaves response null.
            newObject = Class.forName(dvrPurgeControllerClass).newInstance();

            if (!(newObject instanceof IDvrPurgeController))
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 123 - 6) + dvrPurgeControllerClass + FileChunk.getChars(657 / 193,""));
                newObject = null;
            }

            response = (IDvrPurgeController) newObject;
            
            if(response != null)
            {
            	// init runs only on a valid instance, so callers receive a controller already
            	// bound to streamStore.
            	response.init(streamStore);
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(-32 - -40,"") + e.toString());
            e.printStackTrace();
        }

        return response;
    }

}
