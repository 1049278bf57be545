package com.lanteza.wms.dvr.impl;

import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.DvrBasePlaylistRequestDelegate;
import com.lanteza.wms.logging.WMSLoggerFactory;

/**
 * Constructs concrete playlist request delegates
 *
 */
public class DvrPlaylistRequestDelegateFactory
{
    private static final Class<DvrPlaylistRequestDelegateFactory> loggerClass = DvrPlaylistRequestDelegateFactory.class;

    /**
     * Interrogates the supplied class name and returns an instance for interacting with the playlist delegate.
     * 
     * @param delegateClassName
     *            the name of the delegate class
     * @return the delegate for interacting with the playlist for this particular delegate
     */
    public static DvrBasePlaylistRequestDelegate createInstance(String delegateClassName)
    {

        Object newObject = null;
        DvrBasePlaylistRequestDelegate response;

        try
        {
            newObject = Class.forName(delegateClassName).newInstance();

            if (!(newObject instanceof DvrBasePlaylistRequestDelegate))
            {
                WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -31 - 25) + delegateClassName + Base64.insert("", 11 * 61));
                newObject = null;
            }
            response = (DvrBasePlaylistRequestDelegate) newObject;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -31 - -37) + e.toString());
            response = null;
        }

        return response;
    }
}
