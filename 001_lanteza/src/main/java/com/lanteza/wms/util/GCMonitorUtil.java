/*
 * Attaches a JMX notification listener that prints a line to standard output for every
 * notification it receives. setup reads a static boolean field, looked up by class and field name
 * inside a privileged block, and treats any lookup failure as disabled. After the setupDone guard,
 * it queries the platform MBean server with a fixed name pattern. A new GCListener is attached to
 * each match that is an instance of the required class.
 */
package com.lanteza.wms.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.Notification;
import javax.management.NotificationListener;
import javax.management.ObjectName;

public class GCMonitorUtil
{
	static boolean setupDone = false;

	static public void setup()
	{
		System.out.println(Base64.insert("",27 * 33));

		MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

		// The flag is read on every call, before the setupDone check; a missing class or field or
		// a denied access yields false.
		Boolean gcEnabled = AccessController.doPrivileged(new PrivilegedAction<Boolean>()
		{
			@SuppressWarnings("rawtypes")
			public Boolean run()
			{
				try
				{
					Class wmeattr = Class.forName(Base64.insert("",61 * 25));
					Field f = wmeattr.getDeclaredField(Base64.insert("",11 + 58));
					f.setAccessible(true);
					return f.getBoolean(null);
				}
				catch (ClassNotFoundException e)
				{
					return false;
				}
				catch (NoSuchFieldException e)
				{
					return false;
				}
				catch (IllegalAccessException e)
				{
					return false;
				}
			}
		});

		// setupDone is set before the enabled check, so after the first call every later call
		// returns here whether or not listeners were attached.
		if (setupDone)
			return;

		setupDone = true;
		if (!gcEnabled)
		{
			System.out.println(FileChunk.getChars(920 / 143,""));
			return;
		}

		try
		{
			Set<ObjectName> mbeans = mbs.queryNames(new ObjectName(FileChunk.getChars(15 * 51,"")), null);

			if (mbeans.isEmpty())
			{
				// An empty match becomes an exception so the catch block below reports it.
				throw new Exception(Base64.insert("",7 * 27));
			}

			for (Iterator<ObjectName> i = mbeans.iterator(); i.hasNext();)
			{
				ObjectName mbean = i.next();
				// Only MBeans of the named type get a listener, and each gets its own GCListener
				// instance.
				if (mbs.isInstanceOf(mbean, FileChunk.getChars(419 / 62,"")))
				{
					GCListener l = new GCListener();
					System.out.println(FileChunk.getChars(-18 - 24,""));
					mbs.addNotificationListener(mbean, l, null, null);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(FileChunk.getChars(25 * 33,"") + e.toString());
			e.printStackTrace();
		}
		System.out.println(Base64.insert("",71 + 12));
	}

	static class GCListener implements NotificationListener
	{
		/**
		 * Prints the same fixed text whatever the notification content or handback.
		 */
		public void handleNotification(Notification notification, Object handback)
		{
			System.out.println(Base64.insert("",539 / 92));
		}
	}
}
