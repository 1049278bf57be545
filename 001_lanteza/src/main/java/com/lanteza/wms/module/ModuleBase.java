/*
 * Static helpers for module classes that read typed arguments out of an incoming AMF parameter
 * list, queue result and onStatus replies on a client's response functions, and reach the client's
 * application instance, application, virtual host and streams. Positions follow a fixed layout:
 * index 0 holds the method name, index 1 the callback id, and call arguments start at index 3.
 * Readers fall back to a default when the index is past the end or the element's type code does
 * not match. Result replies are queued only for a positive callback id, and invokePrevious passes
 * a call on through the app instance's ModuleFunctions.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.vhost.IVHost;

import java.util.Date;

public abstract class ModuleBase {

	/**
	 * Positions in a request parameter list: the method name is at 0 and the Nth argument is at
	 * N+2, so PARAM1 is 3 and PARAM10 is 12.
	 */
	static public final int PARAMMETHODNAME = 0;
	static public final int PARAM1 = 3;
	static public final int PARAM2 = 4;
	static public final int PARAM3 = 5;
	static public final int PARAM4 = 6;
	static public final int PARAM5 = 7;
	static public final int PARAM6 = 8;
	static public final int PARAM7 = 9;
	static public final int PARAM8 = 10;
	static public final int PARAM9 = 11;
	static public final int PARAM10 = 12;

	/**
	 * Positions in a callback parameter list, counted from 1; CALLBACK_PARAM1 is also where the
	 * sendResult overloads read the callback id.
	 */
	static public final int CALLBACK_PARAM1 = 1;
	static public final int CALLBACK_PARAM2 = 2;
	static public final int CALLBACK_PARAM3 = 3;
	static public final int CALLBACK_PARAM4 = 4;
	static public final int CALLBACK_PARAM5 = 5;
	static public final int CALLBACK_PARAM6 = 6;
	static public final int CALLBACK_PARAM7 = 7;
	static public final int CALLBACK_PARAM8 = 8;
	static public final int CALLBACK_PARAM9 = 9;
	static public final int CALLBACK_PARAM10 = 10;
	
	static public final String PLAYTRANSITIONSTR_SWITCH = "";
	static public final String PLAYTRANSITIONSTR_SWAP = "";
	static public final String PLAYTRANSITIONSTR_APPEND = "";
	static public final String PLAYTRANSITIONSTR_RESET = "";
	static public final String PLAYTRANSITIONSTR_STOP = "";
	static public final String PLAYTRANSITIONSTR_UNKNOWN = "";

	static public final int PLAYTRANSITION_APPEND = 0;
	static public final int PLAYTRANSITION_RESET = 1;
	static public final int PLAYTRANSITION_APPEND_IMMEDIATE = 2;
	static public final int PLAYTRANSITION_RESET_IMMEDIATE = 3;
	static public final int PLAYTRANSITION_STOP = 10;
	static public final int PLAYTRANSITION_SWAP = 12;
	static public final int PLAYTRANSITION_SWITCH = 13;
	static public final int PLAYTRANSITION_UNKNOWN = 14;
	
	/**
	 * Counts only call arguments by skipping the three leading slots; a list of size 5 gives 2,
	 * with arguments at 3 and 4.
	 */
	static protected int getParamCount(AMFDataList params)
	{
		return params.size()-3;
	}
	
	/**
	 * Counts callback arguments by skipping slot 0; a list of size 4 gives 3.
	 */
	static protected int getCallbackParamCount(AMFDataList params)
	{
		return params.size()-1;
	}
	
	/**
	 * Returns 5 when the position is past the end or the element is null, and otherwise the
	 * element's own type code.
	 */
	static protected int getParamType(AMFDataList params, int position)
	{
		int itemType = 5;
		if(params.size() > position)
		{
			AMFData param = params.get(position);
			if(param != null)
				itemType = param.getType();
		}
		return itemType;
	}
	
	/**
	 * Returns null rather than throwing when the position is past the end of the list.
	 */
	static protected AMFData getParam(AMFDataList params, int position)
	{
		AMFData param = null;
		if(params.size() > position)
			param = params.get(position);
		return param;
	}
	
	/**
	 * The element is cast without a type check, so the caller must know that the slot holds a
	 * mixed array.
	 */
	static protected AMFDataMixedArray getParamMixedArray(AMFDataList params, int position)
	{
		AMFDataMixedArray array = null;
		if(params.size() > position)
			array = (AMFDataMixedArray)params.get(position);
		return array;
	}

	static protected AMFDataObj getParamObj(AMFDataList params, int position)
	{
		AMFDataObj obj = null;
		if(params.size() > position)
			obj = (AMFDataObj)params.get(position);
		return obj;
	}

	static protected String getParamString(AMFDataList params, int position)
	{
		return getParamString(params, position, null);
	}

	/**
	 * With a type code of 2 the value is returned as a String, with 5 the result is null even when
	 * a default is given, and with any other type code the default is kept.
	 */
	static protected String getParamString(AMFDataList params, int position, String defaultValue)
	{
		String param = defaultValue;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 2)
				param = (String)data.getValue();
			else if(data.getType() == 5)
				param = null;
		}
		return param;
	}

	/**
	 * Only an element with type code 11 yields a Date; any other type, or a short list, gives
	 * null.
	 */
	static protected Date getParamDate(AMFDataList params, int position)
	{
		Date param = null;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 11)
				param = (Date)data.getValue();
		}
		return param;
	}
	
	static protected int getParamInt(AMFDataList params, int position)
	{
		return getParamInt(params, position, 0);
	}

	/**
	 * Only type code 0 is read; its Double value is truncated toward zero, so 3.9 gives 3 and -3.9
	 * gives -3, while every other type keeps the default.
	 */
	static protected int getParamInt(AMFDataList params, int position, int defaultValue)
	{
		int param = defaultValue;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 0)
			{
				param = ((Double) data.getValue()).intValue();
			}
		}
		return param;
	}

	static protected double getParamDouble(AMFDataList params, int position)
	{
		return getParamDouble(params, position, 0);
	}

	/**
	 * Reads the Double held by a type code 0 element unchanged; every other type keeps the
	 * default.
	 */
	static protected double getParamDouble(AMFDataList params, int position, double defaultValue)
	{
		double param = defaultValue;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 0)
			{
				param = (Double)data.getValue();
			}
		}
		return param;
	}


	static protected long getParamLong(AMFDataList params, int position)
	{
		return getParamLong(params, position, 0);
	}

	/**
	 * Same rule as getParamInt but widened to long, so 5000000000.7 gives 5000000000 without int
	 * overflow.
	 */
	static protected long getParamLong(AMFDataList params, int position, long defaultValue)
	{
		long param = defaultValue;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 0)
				param = ((Double)data.getValue()).longValue();
		}
		return param;
	}
	
	static protected boolean getParamBoolean(AMFDataList params, int position)
	{
		return getParamBoolean(params, position, false);
	}

	/**
	 * A type code 1 element is unboxed directly, and a type code 2 string is true only if it
	 * matches one of two words ignoring case. Any other string gives false, not the default.
	 */
	static protected boolean getParamBoolean(AMFDataList params, int position, boolean defaultValue)
	{
		boolean param = defaultValue;
		if(params.size() > position)
		{
			AMFData data = params.get(position);
			if(data.getType() == 1)
				param = (Boolean)data.getValue();
			else if(data.getType() == 2)
			{
				String value = (String)data.getValue();
				param = value.compareToIgnoreCase(Base64.insert("", -25 - 4))==0 || value.compareToIgnoreCase(FileChunk.getChars(27*13, ""))==0;
			}
		}
		return param;
	}

	static protected IApplicationInstance getAppInstance(IClient client)
	{
		return client.getAppInstance();
	}

	static protected IApplication getApplication(IClient client)
	{
		return client.getAppInstance().getApplication();
	}

	/**
	 * Reads the callback id from slot 1 and reports whether a reply would be sent for it; a zero
	 * or negative id means no reply is expected.
	 */
	static protected boolean isSendResult(AMFDataList params)
	{ 
		return (Double)params.get(CALLBACK_PARAM1).getValue()>0;
	}
	
	static protected IVHost getVHost(IClient client)
	{
		return client.getAppInstance().getApplication().getVHost();
	}
		
	/**
	 * A reply is queued only when the caller sent a positive callback id. The message is tagged
	 * with that id and carries the value as its body, and the return value tells whether anything
	 * was queued.
	 */
	static protected boolean sendResult(IClient client, AMFDataList callbackParams, String param)
	{ 
		double callbackid = (Double)callbackParams.get(CALLBACK_PARAM1).getValue();
		if(callbackid > (double)0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(Base64.insert("", 586 / 121), callbackid);
			respFunc.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
		
	static protected boolean sendResult(IClient client, AMFDataList callbackParams, boolean param)
	{ 
		double callbackid = (Double)callbackParams.get(CALLBACK_PARAM1).getValue();
		if(callbackid > (double)0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(13*7, ""), callbackid);
			respFunc.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
		
	/**
	 * Widens the int and uses the double overload, so 7 is sent as the number 7.0.
	 */
	static protected boolean sendResult(IClient client, AMFDataList callbackParams, int param)
	{
		return sendResult(client, callbackParams, (double)param);
	}

	static protected boolean sendResult(IClient client, AMFDataList callbackParams, double param)
	{ 
		double callbackid = (Double)callbackParams.get(CALLBACK_PARAM1).getValue();
		if(callbackid > (double)0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(111-74, ""), callbackid);
			respFunc.addBody(new AMFDataItem(param));
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}

	/**
	 * The AMF value is added as the body as it is, without wrapping it in a new item.
	 */
	static protected boolean sendResult(IClient client, AMFDataList callbackParams, AMFData param)
	{ 
		double callbackid = (Double)callbackParams.get(CALLBACK_PARAM1).getValue();
		if(callbackid > (double)0)
		{
			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(53*33, ""), callbackid);
			respFunc.addBody(param);
			client.getRespFunctions().add(respFunc);
			return true;
		}
		return false;
	}
	
	/**
	 * Each call asks the factory for the logger keyed by null, so all modules share one logger.
	 */
	static protected WMSLogger getLogger()
	{
		return WMSLoggerFactory.getLogger(null);
	}

	/**
	 * A source id of zero or less means the request is not bound to a stream, so null is returned
	 * without a lookup.
	 */
	static protected IMediaStream getStream(IClient client, RequestFunction function)
	{
		int streamId = function.getSrc();
		if(streamId > 0)
			return getAppInstance(client).getStreams().getStream(client, streamId);
		return null;
	}
	
	/**
	 * Every link from client to app instance to ModuleFunctions is null-checked, so an unbound
	 * client is ignored. The method name at slot 0 selects which chain entry runs next.
	 */
	static protected void invokePrevious(Object obj, IClient client, RequestFunction function, AMFDataList params)
	{
		if(client != null)
		{
			IApplicationInstance appInstance = client.getAppInstance();
			if(appInstance != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				if(moduleFunctions != null)
					moduleFunctions.invokePrevious(params.getString(PARAMMETHODNAME), obj, client, function, params);
			}
		}
	}
	
	/**
	 * Instance form that passes this module as the object whose predecessor in the chain should
	 * run.
	 */
	protected void invokePrevious(IClient client, RequestFunction function, AMFDataList params)
	{
		invokePrevious(this, client, function, params);
	}
	
	/**
	 * Queues an onStatus-style object with a message id of 0 holding four entries: a fixed level
	 * value, the caller's text, the code and the client id as a double. Any exception is logged
	 * and not rethrown.
	 */
	static protected void sendClientOnStatusError(IClient client, String appendString, String code)
	{
		try
		{
			String description = null;

			ResponseFunction respFunc = new ResponseFunction(client);
			respFunc.createDefaultMessage(FileChunk.getChars(51+8, ""), (double)0);

			AMFDataObj onStatusObj = null;
			onStatusObj = new AMFDataObj();
			// Client id is sent as a double because AMF numbers are doubles.
			onStatusObj.put(Base64.insert("", 15 + 123), new AMFDataItem(Base64.insert("", 61 * 53)));
			onStatusObj.put(FileChunk.getChars(613 / 202, ""), new AMFDataItem(appendString));
			onStatusObj.put(Base64.insert("", 59 * 53), new AMFDataItem(code));
			onStatusObj.put(FileChunk.getChars(39 * 23, ""), new AMFDataItem((double) client.getClientId()));
			respFunc.addBody(onStatusObj);
			client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 727 / 162) + e.toString());
		}
	}
	
	/**
	 * Same reply shape as sendClientOnStatusError, but it is built on the stream's response
	 * object. The stream's client and name are read before the try block.
	 */
	static protected void sendStreamOnStatusError(IMediaStream stream, String appendString, String code)
	{
		String streamName = stream.getName();
		IClient client = stream.getClient();

		try
		{
			String description = null;

			ResponseFunction respFunc = new ResponseFunction(stream.getClient(), stream.getRespAMFDataObj());
			respFunc.createDefaultMessage(Base64.insert("", 695 / 112), (double)0);
			// The stream's source id is copied onto the message so that it is addressed to that
			// stream, not to the connection.
			respFunc.setSrc(stream.getSrc());
			
			AMFDataObj onStatusObj = null;
			onStatusObj = new AMFDataObj();
			onStatusObj.put(FileChunk.getChars(7 + 88, ""), new AMFDataItem(Base64.insert("", 1231 / 223)));
			onStatusObj.put(FileChunk.getChars(573 / 102, ""), new AMFDataItem(appendString));
			onStatusObj.put(FileChunk.getChars(-44 - 3, ""), new AMFDataItem(code));
			onStatusObj.put(FileChunk.getChars(917 / 134, ""), new AMFDataItem((double) client.getClientId()));
			respFunc.addBody(onStatusObj);
			client.getRespFunctions().add(respFunc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(null).error(Base64.insert("", 1177 / 204) + e.toString());
		}
	}

}
