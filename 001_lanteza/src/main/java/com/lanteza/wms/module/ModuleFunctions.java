/*
 * Keeps a registry of module callbacks and dispatches calls and events to them. Ordinary functions
 * are stored per name in registration order, so get returns the newest and invokePrevious lets a
 * handler chain to the one registered before it. Special event handlers live in lists keyed by the
 * fixed names in SPECIALFUNCTIONS, and each on* method sends one event to every handler under its
 * key. Components pair a class name with named functions and with objects that invokeComponent
 * creates lazily, one per instance name, and reuses on later calls.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.drm.playready.PlayReadyKeyInfo;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.httpstreamer.cupertinostreaming.file.IHTTPStreamerCupertinoIndex;
import com.lanteza.wms.httpstreamer.cupertinostreaming.httpstreamer.HTTPStreamerSessionCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.httpstreamer.model.IHTTPStreamerSession;
import com.lanteza.wms.httpstreamer.sanjosestreaming.httpstreamer.HTTPStreamerSessionSanJose;
import com.lanteza.wms.httpstreamer.smoothstreaming.httpstreamer.HTTPStreamerSessionSmoothStreamer;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.rtp.model.RTPSession;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.livepacketizer.ILiveStreamPacketizer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

@SuppressWarnings("rawtypes")
public class ModuleFunctions
{

	/**
	 * Key set for specialFunctions: the constructor creates one empty list per entry, and
	 * addSpecial only accepts names found here, so a name outside this array can never gain
	 * special handlers.
	 */
	public static final String[] SPECIALFUNCTIONS = new String[] {
			Base64.insert("", 935 / 134),
			FileChunk.getChars(62 - -51, ""),
			Base64.insert("", 36 - 38),
			FileChunk.getChars(-50 - 48, ""),
			FileChunk.getChars(49 * 47, ""),
			Base64.insert("", 81 + 99),
			Base64.insert("", 875 / 178),
			FileChunk.getChars(125 - 8, ""),
			Base64.insert("", 39 - 60),
			FileChunk.getChars(25 - -19, ""),
			Base64.insert("", 633 / 97),
			FileChunk.getChars(31 - 1, ""),
			Base64.insert("", 112 + 13),
			FileChunk.getChars(424 / 99, ""),
			Base64.insert("", -52 - 32),
			Base64.insert("", 195 / 36),
			Base64.insert("", 1087 / 223),
			Base64.insert("", 492 / 83),
			FileChunk.getChars(1077 / 162, ""),
			FileChunk.getChars(4 + 19, ""),
			FileChunk.getChars(18 - -55, ""),
			FileChunk.getChars(407 / 126, ""),
			Base64.insert("", 33 * 33),
			FileChunk.getChars(-49 - 14, ""),
			FileChunk.getChars(49 * 41, ""),
			FileChunk.getChars(-58 - -23, ""),
			FileChunk.getChars(117 + 93, ""),
			Base64.insert("", 20 - -46),
			FileChunk.getChars(10 + 57, ""),
			FileChunk.getChars(45 * 7, "")
	};

	/**
	 * Each name maps to every function registered under it, oldest first; get and invokePrevious
	 * rely on this order.
	 */
	private Map<String, java.util.List<ModuleFunction>> functionsByName = new HashMap<String, java.util.List<ModuleFunction>>();
	/**
	 * Holds an empty list for every preset special name from construction onward, so lookups for
	 * those names do not return null; keys are never removed.
	 */
	private Map<String, java.util.List<ModuleFunction>> specialFunctions = new HashMap<String, java.util.List<ModuleFunction>>();
	/**
	 * Registration record for one component: the class to instantiate, its functions by name, and
	 * the objects already created for it.
	 */
	class ComponentItem
	{
		public String name = null;
		public String classStr = null;
		/**
		 * Function name to ModuleFunction; a repeated name replaces the earlier function.
		 */
		public Map functions = new HashMap();
		/**
		 * Instance name to ComponentInstance, filled lazily by invokeComponent and emptied for one
		 * name after a particular function runs.
		 */
		public Map instances = new HashMap();

		ComponentItem(String name, String classStr)
		{
			this.name = name;
			this.classStr = classStr;
		}
	}

	/**
	 * Pairs an instance name with the object invokeComponent created for it.
	 */
	class ComponentInstance
	{
		public String name = null;
		public Object instance = null;

		ComponentInstance(String name, Object instance)
		{
			this.name = name;
			this.instance = instance;
		}
	}

	/**
	 * Component name to ComponentItem; the first registration through addComponentClass wins.
	 */
	private Map components = new HashMap();

	public ModuleFunctions()
	{
		// A duplicate name in the array would only replace its list with another empty one,
		// leaving a single key.
		for (int i = 0; i < SPECIALFUNCTIONS.length; i++)
			specialFunctions.put(SPECIALFUNCTIONS[i], new java.util.ArrayList<ModuleFunction>());
	}

	/**
	 * Appends rather than replaces, so registering one name twice keeps both; e.g. modules A then
	 * B registering the same name give the list [A, B], and get then returns B.
	 */
	public void add(String name, ModuleFunction moduleFunc)
	{
		java.util.List<ModuleFunction> list = functionsByName.get(name);
		if (list == null)
			functionsByName.put(name, list = new java.util.ArrayList<ModuleFunction>());

		list.add(moduleFunc);
	}
	
	/**
	 * Names that are not preset special keys have no list, so the function is dropped without
	 * error.
	 */
	public void addSpecial(String name, ModuleFunction moduleFunc)
	{
		java.util.List<ModuleFunction> list = specialFunctions.get(name);
		if(list!=null)
			list.add(moduleFunc);
	}

	/**
	 * Counts distinct names, not registered functions: two registrations under one name count as
	 * one.
	 */
	public int size()
	{
		return functionsByName.size();
	}

	/**
	 * Returns the most recent registration, or null when the name was never added; lists are not
	 * empty because add stores an element right after creating one.
	 */
	public ModuleFunction get(String name)
	{
		java.util.List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
			return list.get(list.size() - 1);

		return null;
	}

	/**
	 * listLocation is not range-checked; an index outside 0..size-1 throws
	 * IndexOutOfBoundsException from the list.
	 */
	public ModuleFunction get(String name, int listLocation)
	{
		java.util.List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
			return list.get(listLocation);

		return null;
	}

	/**
	 * Returns the position of the first entry whose target is the very same object (reference
	 * comparison, not equals), or -1 when the name or object is absent.
	 */
	public int getIndex(String name, Object moduleClass)
	{
		java.util.List<ModuleFunction> list = functionsByName.get(name);
		if (list != null)
		{
			int count = 0;
			for (Iterator<ModuleFunction> it = list.iterator(); it.hasNext();)
			{
				ModuleFunction moduleFunction = it.next();
				if (moduleFunction.targetObject == moduleClass)
					return count;
				count++;
			}
		}

		return -1;
	}

	public boolean exists(String name)
	{
		return functionsByName.containsKey(name);
	}

	/**
	 * Lets a handler hand off to the one registered just before it. Example: with list [A, B, C]
	 * and moduleClass matching C, getIndex gives 2, so B at index 1 runs and true is returned; for
	 * A (index 0) or an unregistered object (-1), nothing runs and false is returned.
	 */
	public boolean invokePrevious(String name, Object moduleClass, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean retVal = false;

		int listLocation = getIndex(name, moduleClass);
		if (listLocation > 0)
		{
			listLocation--;
			ModuleFunction moduleFunc = get(name, listLocation);
			if (moduleFunc != null)
			{
				moduleFunc.invoke(client, function, params);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Only the newest registration runs; earlier ones are reached only if it chains through
	 * invokePrevious. Returns false when nothing is registered under the name.
	 */
	public boolean invoke(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean retVal = false;

		ModuleFunction moduleFunc = get(name);
		if (moduleFunc != null)
		{
			moduleFunc.invoke(client, function, params);
			retVal = true;
		}

		return retVal;
	}

	/**
	 * Dispatches a three-part name to a component function, creating the component object the
	 * first time an instance name is used, so later calls with the same instance name share that
	 * object.
	 */
	public boolean invokeComponent(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		boolean retVal = false;

		// name is split into component, instance and function parts
		String[] cfnpParts = name.split(FileChunk.getChars(1318 / 216, ""));
		// Any other part count, including a name without the separator, makes the call a no-op
		// that returns false; split treats the separator as a regular expression and drops
		// trailing empty parts.
		if (cfnpParts.length == 3)
		{
			String modName = cfnpParts[0];
			String instance = cfnpParts[1];
			String funcName = cfnpParts[2];

			// An unknown component name returns false without logging.
			ComponentItem comp = (ComponentItem) components.get(modName);
			if (comp != null)
			{
				ComponentInstance componentInstance = (ComponentInstance) comp.instances.get(instance);
				// Creation happens only once per instance name; the cached object is reused until
				// it is removed below.
				if (componentInstance == null)
				{
					Class cl;
					try
					{
						// Loads the class by name, and newInstance needs an accessible no-argument
						// constructor; any failure is caught and logged with the class name and
						// exception text, and nothing is cached.
						cl = Class.forName(comp.classStr);
						if (cl != null)
						{
							Object componentInstanceObj = cl.newInstance();
							componentInstance = new ComponentInstance(instance, componentInstanceObj);
							comp.instances.put(instance, componentInstance);
						}
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleFunction.class).error(FileChunk.getChars(40 + 75, "") + comp.classStr + Base64.insert("", 49 * 9) + e.toString());
					}
				}

				ModuleFunction componentFunction = (ModuleFunction) comp.functions.get(funcName);
				if (componentFunction != null)
				{
					componentFunction.invoke(client, function, params, componentInstance.instance);
					// After this one function name runs, the cached object is dropped, so the next
					// call with the same instance name builds a fresh object.
					if (funcName.equals(FileChunk.getChars(114 + 95, "")))
						comp.instances.remove(instance);
					retVal = true;
				}
			}
		}
		return retVal;
	}
	
	/**
	 * Calls every handler under the special key in registration order, passing the called name
	 * along with the client data, and returns true if at least one non-null handler ran. The key
	 * must be a preset special name, because the list is used without a null check.
	 */
	private boolean invokeSpecialWithName(String function, String name, IClient client, RequestFunction fnObj, AMFDataList params)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(name, client, fnObj, params);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Same pass over the key's handlers as invokeSpecialWithName, but without a function name;
	 * used for the connect event, which carries the request and its parameters.
	 */
	private boolean invokeSpecialWithClient(String function, IClient client, RequestFunction fnObj, AMFDataList params)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(client, fnObj, params);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Passes the Cupertino session with the HTTP request and response to each handler, so handlers
	 * can write the reply.
	 */
	private boolean invokeSpecialCupertinoRequest(String function, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Like invokeSpecialCupertinoRequest but also hands each handler the byte array; handlers
	 * share the same array in turn.
	 */
	private boolean invokeSpecialCupertinoRequestData(String function, HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp, data);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * San Jose counterpart of invokeSpecialCupertinoRequest, giving handlers the session, request
	 * and response.
	 */
	private boolean invokeSpecialSanJoseRequest(String function, HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, req, resp);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Gives each handler a Cupertino session and a byte array, used for VOD key creation.
	 */
	private boolean invokeSpecialCupertinoData(String function, HTTPStreamerSessionCupertino httpSession, byte[] data)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Gives each handler the session, index, encryption info, chunk id and bitrate, so a key can
	 * be chosen per chunk.
	 */
	private boolean invokeSpecialCupertinoChunk(String function, HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkId, int bitrate)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, index, encInfo, chunkId, bitrate);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * San Jose counterpart of invokeSpecialCupertinoData.
	 */
	private boolean invokeSpecialSanJoseData(String function, HTTPStreamerSessionSanJose httpSession, byte[] data)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, data);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Per-stream live variant: handlers get the application instance, the stream name and the byte
	 * array instead of a session.
	 */
	private boolean invokeSpecialInstanceData(String function, IApplicationInstance appInstance, String name, byte[] data)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, data);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Live per-chunk variant keyed by packetizer and stream name rather than by an HTTP session.
	 */
	private boolean invokeSpecialPacketizerChunk(String function, ILiveStreamPacketizer packetizer, String name, CupertinoEncInfo encInfo, long chunkId, int bitrate)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(packetizer, name, encInfo, chunkId, bitrate);
				retVal = true;
			}
		}

		return retVal;
	}
	
	/**
	 * Gives each handler a Smooth Streaming session and PlayReady key info.
	 */
	private boolean invokeSpecialSmoothPlayReady(String function, HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo kid)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(httpSession, kid);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Live PlayReady variant: handlers get the application instance and stream name with the key
	 * info.
	 */
	private boolean invokeSpecialInstancePlayReady(String function, IApplicationInstance appInstance, String name, PlayReadyKeyInfo kid)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(appInstance, name, kid);
				retVal = true;
			}
		}

		return retVal;
	}	
	
	/**
	 * Used by the lifecycle events, whose handlers take one object: the application, client,
	 * stream or session involved.
	 */
	private boolean invokeSpecialWithObject(String function, Object moduleClass)
	{
		boolean retVal = false;

		java.util.List<ModuleFunction> functionList = specialFunctions.get(function);
		for (Iterator<ModuleFunction> it = functionList.iterator(); it.hasNext();)
		{
			ModuleFunction moduleFunction = it.next();
			if (moduleFunction != null)
			{
				moduleFunction.invoke(moduleClass);
				retVal = true;
			}
		}

		return retVal;
	}

	/**
	 * Each on* method below forwards one event to the handler list of its own special key and
	 * discards whether any handler ran.
	 */
	public void onAppStart(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(Base64.insert("", 13 + 102), appInstance);
	}

	public void onAppStop(IApplicationInstance appInstance)
	{
		invokeSpecialWithObject(FileChunk.getChars(215 / 56, ""), appInstance);
	}

	/**
	 * Only connect passes the request and its parameters; the other client events pass the client
	 * alone.
	 */
	public void onConnect(IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithClient(FileChunk.getChars(79 + 19, ""), client, function, params);
	}

	public void onDisconnect(IClient client)
	{
		invokeSpecialWithObject(FileChunk.getChars(100 - 89, ""), client);
	}

	public void onConnectAccept(IClient client)
	{
		invokeSpecialWithObject(FileChunk.getChars(22 - 59, ""), client);
	}

	public void onConnectReject(IClient client)
	{
		invokeSpecialWithObject(Base64.insert("", 1236 / 224), client);
	}

	public void onStreamCreate(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.getChars(30 - -54, ""), stream);
	}

	public void onStreamDestroy(IMediaStream stream)
	{
		invokeSpecialWithObject(FileChunk.getChars(83 + 23, ""), stream);
	}

	public void onHTTPSessionCreate(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.insert("", 19 * 13), httpSession);
	}

	public void onHTTPSessionDestroy(IHTTPStreamerSession httpSession)
	{
		invokeSpecialWithObject(Base64.insert("", -77 + 114), httpSession);
	}

	public void onHTTPCupertinoStreamingSessionCreate(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(Base64.insert("", 86 + 19), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionCreate(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(FileChunk.getChars(-21 + 48, ""), httpSession);
	}
	
	public void onHTTPCupertinoStreamingSessionDestroy(HTTPStreamerSessionCupertino httpSession)
	{
		invokeSpecialWithObject(FileChunk.getChars(107 + 117, ""), httpSession);
	}
	
	public void onHTTPSanJoseStreamingSessionDestroy(HTTPStreamerSessionSanJose httpSession)
	{
		invokeSpecialWithObject(FileChunk.getChars(49 + 115, ""), httpSession);
	}
	
	public void onHTTPSmoothStreamingSessionCreate(HTTPStreamerSessionSmoothStreamer streamSession)
	{
		invokeSpecialWithObject(Base64.insert("", 23 * 37), streamSession);
	}
	
	public void onHTTPSmoothStreamingSessionDestroy(HTTPStreamerSessionSmoothStreamer streamSession)
	{
		invokeSpecialWithObject(FileChunk.getChars(36 + 29, ""), streamSession);
	}
	
	public void onRTPSessionCreate(RTPSession rtpSession)
	{
		invokeSpecialWithObject(Base64.insert("", 7 + 31), rtpSession);
	}
	
	public void onRTPSessionDestroy(RTPSession rtpSession)
	{
		invokeSpecialWithObject(Base64.insert("", -11 - 9), rtpSession);
	}

	public void onHTTPCupertinoEncryptionKeyRequest(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialCupertinoRequest(Base64.insert("", 643 / 122), httpSession, req, resp);
	}
	
	public void onHTTPCupertinoEncryptionKeyData(HTTPStreamerSessionCupertino httpSession, IHTTPRequest req, IHTTPResponse resp, byte[] data)
	{
		invokeSpecialCupertinoRequestData(FileChunk.getChars(47 * 49, ""), httpSession, req, resp, data);
	}
	
	public void onHTTPSanJoseEncryptionKeyRequest(HTTPStreamerSessionSanJose httpSession, IHTTPRequest req, IHTTPResponse resp)
	{
		invokeSpecialSanJoseRequest(FileChunk.getChars(35 * 47, ""), httpSession, req, resp);		
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateVOD(HTTPStreamerSessionCupertino httpSession, byte[] keyBytes)
	{
		invokeSpecialCupertinoData(Base64.insert("", -15 - -10), httpSession, keyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyVODChunk(HTTPStreamerSessionCupertino httpSession, IHTTPStreamerCupertinoIndex index, CupertinoEncInfo encInfo, long chunkId, int bitrate)
	{
		invokeSpecialCupertinoChunk(FileChunk.getChars(25 - 28, ""), httpSession, index, encInfo, chunkId, bitrate);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateVOD(HTTPStreamerSessionSanJose httpSession, byte[] keyBytes)
	{
		invokeSpecialSanJoseData(Base64.insert("", 713 / 134), httpSession, keyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyCreateLive(IApplicationInstance appInstance, String name, byte[] keyBytes)
	{
		invokeSpecialInstanceData(FileChunk.getChars(47 * 43, ""), appInstance, name, keyBytes);
	}
	
	public void onHTTPCupertinoEncryptionKeyLiveChunk(ILiveStreamPacketizer packetizer, String name, CupertinoEncInfo encInfo, long chunkId, int bitrate)
	{
		invokeSpecialPacketizerChunk(Base64.insert("", 36 - 34), packetizer, name, encInfo, chunkId, bitrate);
	}
	
	public void onHTTPSanJoseEncryptionKeyCreateLive(IApplicationInstance appInstance, String name, byte[] keyBytes)
	{
		invokeSpecialInstanceData(Base64.insert("", 55 - 9), appInstance, name, keyBytes);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateVOD(HTTPStreamerSessionSmoothStreamer httpSession, PlayReadyKeyInfo kidInfo)
	{
		invokeSpecialSmoothPlayReady(FileChunk.getChars(61 * 49, ""), httpSession, kidInfo);
	}
	
	public void onHTTPSmoothStreamingPlayReadyCreateLive(IApplicationInstance appInstance, String name, PlayReadyKeyInfo kidInfo)
	{
		invokeSpecialInstancePlayReady(FileChunk.getChars(852 / 212, ""), appInstance, name, kidInfo);
	}		

	/**
	 * Handlers receive the called name, so one handler can serve every call made on the client.
	 */
	public void onCall(String name, IClient client, RequestFunction function, AMFDataList params)
	{
		invokeSpecialWithName(FileChunk.getChars(35 * 29, ""), name, client, function, params);
	}

	/**
	 * True when at least one entry sits under this key, even a null one, since size counts null
	 * elements.
	 */
	public boolean isOnCall()
	{
		java.util.List<ModuleFunction> functionList = specialFunctions.get(Base64.insert("", -55 - 63));
		if (functionList.size() > 0)
			return true;

		return false;
	}

	/**
	 * True for every preset special key, whether or not any handler was added, because the map
	 * holds all preset keys from construction.
	 */
	public boolean isSpecial(String name)
	{
		return specialFunctions.containsKey(name);
	}

	/**
	 * Must follow addComponentClass for the same modName, or the function is dropped silently.
	 */
	public void addComponentFunction(String modName, String fnName, ModuleFunction fn)
	{
		ComponentItem modItem = (ComponentItem) components.get(modName);
		if (modItem != null)
			modItem.functions.put(fnName, fn);
	}

	/**
	 * Registers only the first class for a name; a later call with a different classStr is
	 * ignored.
	 */
	public void addComponentClass(String modName, String classStr)
	{
		ComponentItem modItem = (ComponentItem) components.get(modName);
		if (modItem == null)
		{
			modItem = new ComponentItem(modName, classStr);
			components.put(modName, modItem);
		}
	}
}
