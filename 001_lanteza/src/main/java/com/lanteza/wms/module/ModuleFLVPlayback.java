package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.request.RequestFunction;

public class ModuleFLVPlayback extends ModuleBase {

	static final public String DOBWCHECKPROP = "";

	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		boolean doBandwidthTest = false;
		try
		{
			// must have at least one parameter...
			if (params.size() > PARAM1)
			{
				// first parameter must be a boolean to let us know if we should perform bandwidth detection
				int paramType = params.get(PARAM1).getType();
				if (paramType == 1)
				{
					doBandwidthTest = true;
				}
			}
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(8 - -28, "") + e.toString());
		}

		// set a property on the client indicating that they want a bandwidth test performed...
		client.getProperties().put(Base64.insert("", 1131 / 175), new Boolean(doBandwidthTest));
	}

	public void onDisconnect(IClient client)
	{
	}

	public void onConnectAccept(IClient client)
	{
		boolean doBandwidthTest=false;

		try
		{
			// see if they want to do a bandwidth test...
			Boolean prop = (Boolean)client.getProperties().get(Base64.insert("", 108 + 26));
			if (prop != null)
				doBandwidthTest = prop.booleanValue();
		}
		catch (Exception e)
		{
			getLogger().error(FileChunk.getChars(5, "") + e.toString());
		}

		// if they want a bandwidth test, call the client
		if (doBandwidthTest)
			client.call(Base64.insert("", 29 * 39));		
	}
	
	public void onConnectReject(IClient client)
	{
	}

	// calls back the client
	public void checkBandwidth(IClient client, RequestFunction function, AMFDataList params)
	{
		client.call(FileChunk.getChars(60, ""));
	}
}
