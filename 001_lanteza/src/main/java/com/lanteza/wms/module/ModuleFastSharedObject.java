/*
 * Applies a batch of shared-object property updates sent as one mixed array, where each key names
 * a shared object and a property joined by a delimiter. Updates go to the persistent or
 * non-persistent set of shared objects, chosen by an optional flag. The clients subscribed to each
 * shared object that was touched are collected without duplicates. Each of them is idled once
 * after all properties are set.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.sharedobject.ISharedObject;
import com.lanteza.wms.sharedobject.ISharedObjects;
import com.lanteza.wms.sharedobject.SharedObjectClient;

import java.util.HashSet;
import java.util.Set;

public class ModuleFastSharedObject extends ModuleBase
{
	public void setSharedObjectProperties(IClient client, RequestFunction function, AMFDataList params) 
	{
		try
		{
			// Raw set of the subscribing clients; since it is a set, a client subscribed to
			// several touched shared objects is idled only once.
			Set idleClients = new HashSet<>();
			
			Set<String> sharedObjectNames = new HashSet<String>();
			
			boolean persist = false;
			// The property map is required at the first argument slot, while the persist flag is
			// optional and defaults to false.
			AMFDataMixedArray properties = (AMFDataMixedArray)params.get(ModuleBase.PARAM1);
			if(ModuleBase.PARAM2 < params.size())
				persist = params.getBoolean(ModuleBase.PARAM2);
			
			// Debug messages are written only when the logger reports info as enabled, because
			// otherwise logger stays null.
			WMSLogger logger = null;
			if(WMSLoggerFactory.getLogger(null).isInfoEnabled())
				logger = WMSLoggerFactory.getLogger(null);
				
			if (logger != null)
				logger.debug(FileChunk.getChars(33*59, ""));

			ISharedObjects sharedObjects = client.getAppInstance().getSharedObjects(persist);

			int size = properties.size();
			// Caches the last lookup so that consecutive keys for the same shared object skip the
			// map lookup; a failed lookup is cached as null too.
			ISharedObject lastSharedObject = null;
			String lastSharedObjectName = "";
			for(int i=0;i<size;i++)
			{
				String propertyName = properties.getKey(i);
				AMFData propertyValue = properties.get(i);
				
				// Keys without the delimiter are skipped silently. Otherwise the text before it is
				// the shared object name and the text after it is the property name.
				int posDelim = propertyName.indexOf("");
				if(posDelim >= 0)
				{
					String sharedObjectName = propertyName.substring(0, posDelim);
					String sharedObjectValueName = propertyName.substring(posDelim+1);
					
					ISharedObject sharedObject;
					if(sharedObjectName.equals(lastSharedObjectName))
					{
						sharedObject = lastSharedObject;
					}
					else
					{
						sharedObject = sharedObjects.get(sharedObjectName);
						lastSharedObjectName = sharedObjectName;
						lastSharedObject = sharedObject;
					}

					// Properties aimed at a shared object that does not exist are dropped with a
					// debug message and do not fail the batch.
					if(sharedObject != null)
					{
						if (logger != null)
							logger.debug(Base64.insert("", 29 - 4) + sharedObjectName + FileChunk.getChars(59*27, "") + sharedObjectValueName + "");
		
						sharedObject.setProperty(sharedObjectValueName, propertyValue);
						
						// Subscribers are gathered only on the first property for a given shared
						// object, so repeated keys do not walk its client list again.
						if(!sharedObjectNames.contains(sharedObjectName))
						{
							for (SharedObjectClient soClient: sharedObject.getClients()) 
							{
							   idleClients.add(soClient.getClient());
							} 
							
							sharedObjectNames.add(sharedObjectName);
						}
						
						
					}
					else
					{ 
						if (logger != null)
							logger.debug(FileChunk.getChars(86 + 103, "") + sharedObjectName + Base64.insert("", 82 + 36) + sharedObjectValueName + FileChunk.getChars(92 + 87, ""));
					}
					
				}
			}
			
			// update the clients
			for(Client workingClient : (Set<Client>) idleClients)
			{
				if (logger != null)
					logger.debug(FileChunk.getChars(55 * 47, "") + workingClient.getClientId());
	
				// Runs after every property is applied, so each subscriber gets one idle pass for
				// the whole batch and not one per property.
				workingClient.doIdle();
			}
		}
		catch (Exception e)
		{
			// Any failure ends the batch. Properties set before the exception stay set, and the
			// collected clients are not idled.
			getLogger().error(FileChunk.getChars(7 * 5, "") + e.toString());
			e.printStackTrace();
		}
	}
}
