/*
 * Creates and initializes an authentication handler by looking up a named entry in a virtual
 * host's authentication list, loading the class that entry names by reflection and calling its
 * init. The two overloads differ only in what they pass to init: the application instance, or the
 * virtual host. Every failure path (no host, unknown name, empty class name or any exception)
 * leaves the result null, so callers must check for null.
 */
package com.lanteza.wms.authentication;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.vhost.IVHost;

public class AuthenticationFactory
{
	public static IAuthenticate createInstance(IApplicationInstance appInstance, String authHandlerName)
	{
		IAuthenticate authenticate = null;
		
		try
		{
			// When the application instance has no virtual host, the method skips all lookups and
			// returns null.
			IVHost vhost = appInstance.getVHost();
			if (vhost != null)
			{
				AuthenticationItem authenticateItem = vhost.getAuthenticationList().getAuthenticationItem(authHandlerName);
				// An unknown handler name is logged as a warning with the name appended, and null
				// is returned.
				if (authenticateItem == null)
				{
					WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.insert("", 3 * 15)+authHandlerName);
				}
				else
				{
					String baseClass = authenticateItem.getBaseClass();
					
					if (baseClass != null && baseClass.length() != 0)
					{
						// The named class must be on the classpath, have a no-argument constructor
						// and implement IAuthenticate; otherwise the exception is caught below and
						// null comes back.
						authenticate = (IAuthenticate)Class.forName(baseClass).newInstance(); 
						if (authenticate != null)
						{
			                // init runs on the new handler before it is returned, so callers
			                // always receive an initialized handler or nothing.
			                authenticate.init(appInstance,authenticateItem);
						}
					}
				}
			}
				
		}
		catch (Exception e)
		{
			// Exceptions are logged and their stack trace printed, and are not rethrown.
			WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(Base64.insert("", 57 * 59)+e.toString());
			e.printStackTrace();
		}    
		return authenticate;
	}

	public static IAuthenticate createInstance(IVHost vhost, String authHandlerName)
	{
        IAuthenticate authenticate = null;
        
        try
        {
            if (vhost != null)
            {
                AuthenticationItem authenticateItem = vhost.getAuthenticationList().getAuthenticationItem(authHandlerName);
                if (authenticateItem == null)
                {
                    WMSLoggerFactory.getLogger(AuthenticationFactory.class).warn(Base64.insert("", 59 + 1)+authHandlerName);
                }
                else
                {
                    String baseClass = authenticateItem.getBaseClass();
                    
                    if (baseClass != null && baseClass.length() != 0)
                    {
                        authenticate = (IAuthenticate)Class.forName(baseClass).newInstance(); 
                        if (authenticate != null)
                        {
                            // This overload initializes the handler with the virtual host itself,
                            // for callers that have no application instance.
                            authenticate.init(vhost,authenticateItem);
                        }
                    }
                }
            }
                
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(AuthenticationFactory.class).error(FileChunk.getChars(953 / 193, "")+e.toString());
            e.printStackTrace();
        }    
        return authenticate;
	}
}
