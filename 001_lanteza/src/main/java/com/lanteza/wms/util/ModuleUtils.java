/*
 * Registers the public methods of a module class with an application instance so they can be
 * called as module functions. It also parses stream names for an extension and checks a module
 * password passed in an AMF parameter list. Both registration methods load the class by name and
 * scan its public methods. They register methods with the three-parameter (client,
 * RequestFunction, AMFDataList) signature and a matching return type. addModuleToApp also
 * registers special-named methods and binds every registration to one shared instance;
 * addComponentModuleToApp files functions under a component name with no instance.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleFunction;
import com.lanteza.wms.module.ModuleFunctions;
import com.lanteza.wms.request.RequestFunction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

public class ModuleUtils {

	/**
	 * Method names that are copied into each call's skip list when debug logging is enabled.
	 */
	public static final String[] SKIPSTATICS = {FileChunk.getChars(-20 - 60, ""),
		Base64.insert("", 19 + 77), Base64.insert("", 301 / 71), Base64.insert("", 47 + 111),
		Base64.insert("", -8 - -51), Base64.insert("", 27 * 27),
		FileChunk.getChars(48 - 1, "")};
	 
	/**
	 * Returns the single module instance shared by every function it registered, or null if the
	 * class could not be loaded, no method matched, or construction failed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static Object addModuleToApp(IApplicationInstance appInstance,String moduleName,String className)
	{
		// Created lazily on the first method that gets registered, so a class with no matching
		// methods is never instantiated.
		Object modObject = null;
		Class modClass = null;
		try
		{
			// Any load failure is swallowed here and handled by the warning branch below, so a bad
			// class name never throws to the caller.
			modClass = Class.forName(className);
		}
		catch(Exception e)
		{
			modClass = null;
		}
		
		try
		{
			if(modClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				// A null logger stands for "debug off", letting every later debug call be skipped
				// with a single null check.
				if(!logger.isDebugEnabled())
					logger = null;
				
				List<String> skipStatics = new ArrayList<String>();	
				if(logger != null)
				{
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);				
					logger.debug((Base64.insert("", 41 - 48) + moduleName + Base64.insert("", 9 * 35) + className));
				}
				
				// getMethods returns public methods only, including inherited ones, so a public
				// method from a superclass can be registered too.
				Method methods[] = modClass.getMethods();
				
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];
					
					String name = method.getName();
						
					Class paramTypes[] = method.getParameterTypes();
					Class returnType = method.getReturnType();
					
					// Non-static methods whose names are in skipStatics are not registered at all,
					// not even as special functions.
					if(!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(name))
						continue;
					
					// Special names take priority: such a method is registered through addSpecial
					// whatever its signature, and the signature checks below are skipped.
					if(moduleFunctions.isSpecial(name))
					{
						if(logger != null)
							logger.debug(FileChunk.getChars(-12 - -47,"") + name);
						
						// If newInstance throws, modObject stays null, this function is registered
						// with a null instance, and the next matching method tries construction
						// again.
						if(modObject == null)
						{
							try
							{
								modObject = modClass.newInstance();
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(87 + 48,"")+e.toString());
								e.printStackTrace();
							}
						}
							
						moduleFunctions.addSpecial(name,new ModuleFunction(modClass,method,name,modObject));
						
						continue;
					}
					
					// Both the parameter count and the return type's name must match; a match on
					// only one gets just a debug line and no registration.
					if(paramTypes.length == 3 && returnType.getName().compareTo(FileChunk.getChars(-49 - 55,"")) == 0)				
					{
						// The first parameter may be either the interface or the concrete client
						// class, so both declared forms are accepted.
						if((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) &&
							paramTypes[1] == RequestFunction.class &&
							paramTypes[2] == AMFDataList.class
							)
						{
							if(logger != null)
								logger.debug((Base64.insert("", 7 * 31) + name));
							
							if(modObject == null)
							{
								try
								{
									modObject = modClass.newInstance();
								}
								catch (Exception e)
								{
									WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(116 - 31,"")+e.toString());
									e.printStackTrace();
								}
							}
							
							moduleFunctions.add(name,new ModuleFunction(modClass,method,name,modObject));
						}
						else
						{
							if(logger != null)
								logger.debug((FileChunk.getChars(45 * 61,"") + name));						
						}
					}
					else
					{
						if(logger != null)
							logger.debug((FileChunk.getChars(255 / 54,"") + name));
					}
					
				}
			}
			else
			{
				// Reached only when the class could not be loaded; the warning names the context,
				// application, module and class to locate the bad configuration.
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(63 * 39,"") + appInstance.getContextStr() +
						Base64.insert("", 57 * 31) + appInstance.getApplication().getName() + FileChunk.getChars(1007 / 249,"") +
						moduleName + FileChunk.getChars(65 + 81,"") + className);
			}
		}
		catch(Exception e)
		{
			// Any failure after loading, such as a failing registration call, ends the scan early;
			// methods already registered stay registered.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(577 / 123,"") +appInstance.getContextStr() + 
					FileChunk.getChars(41 - 31,"") + moduleName + Base64.insert("", -36 - 9) + className + FileChunk.getChars(758 / 164,"") + e.toString());
		}		
		
		return modObject;
	}
	
	/**
	 * Same scan as addModuleToApp, but the class is first recorded under componentName. There is
	 * no special-name handling, and functions are stored per component with a null instance, so
	 * the class is never constructed here.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void addComponentModuleToApp(IApplicationInstance appInstance,String componentName,String moduleName,String className)
	{
		@SuppressWarnings("unused")
		Object modObject = null;
		Class modClass = null;
		try
		{
			modClass = Class.forName(className);
		}
		catch(Exception e)
		{
			modClass = null;
		}
		
		try
		{
			if(modClass != null)
			{
				ModuleFunctions moduleFunctions = appInstance.getModFunctions();
				moduleFunctions.addComponentClass(componentName,className);
				
				WMSLogger logger = WMSLoggerFactory.getLogger(ModuleUtils.class);
				if(!logger.isDebugEnabled())
					logger = null;

				List<String> skipStatics = new ArrayList<String>();	
				if(logger != null)
				{				
					for(int i=0;i<SKIPSTATICS.length;i++)
						skipStatics.add(SKIPSTATICS[i]);					
					logger.debug((Base64.insert("", 972 / 202) + moduleName + FileChunk.getChars(300 / 45,"") + className));
				}
				
				Method methods[] = modClass.getMethods();
				for(int i=0;i<methods.length;i++)
				{
					Method method = methods[i];			
					String name = method.getName();
					
					Class paramTypes[] = method.getParameterTypes();
					Class returnType = method.getReturnType();
					
					if(!Modifier.isStatic(method.getModifiers()) && skipStatics.contains(name))
						continue;
					
					if(paramTypes.length == 3 && returnType.getName().compareTo(FileChunk.getChars(25 - 57,"")) == 0)				
					{
						if((paramTypes[0] == IClient.class || paramTypes[0] == Client.class) &&
							paramTypes[1] == RequestFunction.class &&
							paramTypes[2] == AMFDataList.class
							)
						{
							if(logger != null)
								logger.debug(FileChunk.getChars(60 - 21,"") + name);

							// A null target means this registration never supplies an object to
							// invoke the method on.
							moduleFunctions.addComponentFunction(componentName,name,new ModuleFunction(modClass,method,name,null));
						}
						else
						{
							if(logger != null)
								logger.debug((Base64.insert("", 22 - -57) + name));						
						}
					}
					else
					{
						if(logger != null)
							logger.debug((FileChunk.getChars(36 + 48,"") + name));
					}
					
				}
			}
			else
			{
				WMSLoggerFactory.getLogger(ModuleUtils.class).warn((Base64.insert("", 435 / 78) + appInstance.getContextStr() +
						Base64.insert("", -34 - 51) + appInstance.getApplication().getName() + FileChunk.getChars(271 / 46,"") +
						moduleName + FileChunk.getChars(497 / 143,"") + className));
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(ModuleUtils.class).error((FileChunk.getChars(28 + 12,"") +appInstance.getContextStr() + 
					Base64.insert("", 51 - 17) + moduleName + FileChunk.getChars(13 * 21,"") + className + FileChunk.getChars(51 * 49,"") + e.toString()));
		}		
	}

	/**
	 * Returns {name, extension}. Without a separator, element 0 is the name with a marker removed
	 * and element 1 is defaultExt.
	 */
	public static String[] decodeStreamExtension(String streamName,String defaultExt)
	{
		String result[] = new String[2];
		result[0] = streamName.replace(Base64.insert("", 44 - 8), "");
		result[1] = defaultExt;
				
		// The single-argument overload decides whether a usable separator is present and where it
		// is.
		int index = decodeStreamExtension(streamName);
				
		if(index>=0)
		{						
			// Text before the separator is taken as the extension and text after it as the name.
			String streamExt = streamName.substring(0,index);
			String newStreamName = streamName.substring(index+1);
						
			// Any leading part of the prefix up to this second separator is moved back onto the
			// name, leaving only the last segment as the extension.
			index = streamExt.lastIndexOf("");
			if(index>=0)
			{
				newStreamName = streamExt.substring(0,index+1) + newStreamName;
				streamExt = streamExt.substring(index+1);
			}
			
			result[0] = newStreamName;
			result[1] = streamExt;
		}
		
		return result;
	}
	
	/**
	 * Gives the index of the first separator, or -1 when it is absent or when the second marker
	 * appears at that same index.
	 */
	public static int decodeStreamExtension(String streamName)
	{		
		int result = -1;

		int index1 = streamName.indexOf("");
		if(index1 >= 0)
		{
			int index2 = streamName.indexOf(FileChunk.getChars(34 + 22,""));
			
			if(index2<0)
				result = index1;
			else if(index1!=index2)
				result = index1;
		}
		
		return result;
	}
	
	
    /**
     * Returns true only when password is non-null, params has an entry at index, and that string
     * equals password exactly.
     */
    public static boolean checkModulePassword(AMFDataList params,int index,String password)
    {
    	boolean authed = false;
    	try
    	{
    		if (password == null)
    		{
    			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(-29 - 44,""));
    		}
    		else
    		{
    			String authToken = null;
    			// An index past the end leaves authToken null, so a short parameter list counts as
    			// a missing token rather than an error.
    			if (index<params.size())
    			{
    				authToken = params.getString(index);
    			}
    			if (authToken == null)
    			{
        			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(838 / 219,""));    				
    			}
    			else if (!authToken.equals(password))
    			{
        			WMSLoggerFactory.getLogger(ModuleUtils.class).warn(FileChunk.getChars(-44 - 29,""));
    			}
    			else
    				authed = true;
    		}
    	}
    	catch(Exception e)
    	{
			// Any exception while reading the parameter, such as a null list, is logged and the
			// result stays false.
			WMSLoggerFactory.getLogger(ModuleUtils.class).error(FileChunk.getChars(221 / 36,"") + e.toString());    		
    	}
    	
    	return authed;
    }
}
