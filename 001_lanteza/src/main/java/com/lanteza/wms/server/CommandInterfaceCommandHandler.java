/*
 * Keeps a registry of commands keyed by action name, where each name maps to an ordered list of
 * candidates. A lookup returns the first candidate whose canHandle accepts the request. Every
 * access to the map goes through one lock object, and the methods that return names or lists hand
 * out copies, so callers cannot change the registry through them.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandHandler {

	private Map<String,List<ICommandInterfaceCommand>> commandsByName = new HashMap<String,List<ICommandInterfaceCommand>>();
	private Object lock = new Object();
	
	public void addCommand(String name,String commandClassName)
	{
		// A position of -1 means append to the end of the name's list.
		this.addCommand(name, commandClassName, -1);
	}

	public void addCommand(String name,ICommandInterfaceCommand commandInterface)
	{
		this.addCommand(name,commandInterface,-1);
	}

	public void addCommand(String name,String commandClassName,int pos)
	{
		ICommandInterfaceCommand commandInterface = null;
		
		try
		{
	        do
			{
	        	// The class must be loadable, have an accessible no-argument constructor and
	        	// implement ICommandInterfaceCommand; otherwise the exception is logged and
	        	// nothing is registered.
	        	Class<?> requestClass = Class.forName(commandClassName);
				if (requestClass == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(Base64.insert("",41*5)+commandClassName);
					break;
				}
				commandInterface = (ICommandInterfaceCommand)requestClass.newInstance();
				if (commandInterface == null)
				{
					WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).warn(FileChunk.getChars(51*7,"")+commandClassName);
					break;
				}
			}
			while (false);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterfaceCommandHandler.class).error(FileChunk.getChars(44-10,"")+e.toString());
		}
		
		if (commandInterface != null)
		{
			addCommand(name,commandInterface,pos);
		}
	}
	
	public void addCommand(String name,ICommandInterfaceCommand command,int pos)
	{
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(name);
			if (list == null)
			{
				list = new ArrayList<ICommandInterfaceCommand>();
				commandsByName.put(name,list);
			}
			
			// Positions out of range append. For example, with [A, B], pos 1 gives [A, C, B] and
			// pos 5 gives [A, B, C]. Adding the same command twice keeps both entries.
			if (pos < 0 || pos >= list.size())
				list.add(command);
			else
				list.add(pos,command);
		}
	}
	
	public Set<String> getCommandNames()
	{
		Set<String> nameSet = new HashSet<String>();

		synchronized(lock)
		{
			nameSet.addAll(commandsByName.keySet());
		}
		
		return nameSet;
	}
	
	public List<ICommandInterfaceCommand> getCommands(String name)
	{
		List<ICommandInterfaceCommand> listOut = new ArrayList<ICommandInterfaceCommand>();
		
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(name);
			if (list != null)
				listOut.addAll(list);
		}
		
		return listOut;
	}
	
	public ICommandInterfaceCommand getCommand(String name,CommandInterfaceRequestMessage requestMessage)
	{
		ICommandInterfaceCommand command = null; 
		synchronized(lock)
		{
			List<ICommandInterfaceCommand> list = commandsByName.get(name);
			if (list != null)
			{
				boolean canHandle;
				for(Iterator<ICommandInterfaceCommand> it = list.iterator(); it.hasNext();)
				{
					canHandle = false;
					ICommandInterfaceCommand cmd = it.next();
					try
					{
						// canHandle runs while the lock is held, so a slow check blocks
						// registration and other lookups; an exception from it counts as false and
						// the search moves on.
						canHandle = cmd.canHandle(requestMessage);
					}
					catch (Exception e)
					{}
					
					if (canHandle == true)
					{
						command = cmd;
						break;
					}
				}
			}
		}
		// Null when the name is unknown or no candidate accepts the request.
		return command;
	}

}
