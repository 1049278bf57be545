/*
 * Sends JMX notifications about connection license limits. sendConnectionLicenseLimit fills a
 * ConnectionLicenseLimit from the client's vhost, application, instance, IP and referrer and uses
 * its text as the message. It then broadcasts the message through a lazily created shared
 * instance, with a sequence number taken from that instance's counter. getNotificationInfo tells
 * JMX listeners which notification types to expect.
 */
package com.lanteza.wms.admin;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.admin.notification.ConnectionLicenseLimit;
import com.lanteza.wms.client.IClient;

import javax.management.MBeanNotificationInfo;
import javax.management.Notification;
import javax.management.NotificationBroadcasterSupport;

public class AdminServerNotifier extends NotificationBroadcasterSupport implements AdminServerNotifierMBean {
	
	public static final String NOTIFYTYPE_CONNECTIONWARNING_SERVERLICENSELIMIT = "com.lanteza.wms.connect.WarningServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_SERVERLICENSELIMIT = "com.lanteza.wms.connect.ErrorServerLicenseLimit";
	public static final String NOTIFYTYPE_CONNECTIONWARNING_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.WarningVHostLimit";
	public static final String NOTIFYTYPE_CONNECTIONERROR_VHOSTLICENSELIMIT = "com.lanteza.wms.connect.ErrorVHostLimit";
	
	/**
	 * The counter is post-incremented per notification: the first one sent carries 0, the next 1,
	 * and so on.
	 */
	private int notificationSequence = 0;
	/**
	 * The shared instance is created by the first getInstance call. Because the field is public,
	 * it can also be set directly.
	 */
	public static AdminServerNotifier instance = null;

	@Override
	public MBeanNotificationInfo[] getNotificationInfo() {
		// Four types are advertised under one MBeanNotificationInfo. The typeName passed to
		// sendConnectionLicenseLimit is not checked against them.
		String[] types = new String[] {
			Base64.insert("", -15 - 47),
				FileChunk.getChars(33 * 27,""),
				FileChunk.getChars(27 * 49,""),
				FileChunk.getChars(4 - 9,"")
		};
		String name = Base64.insert("", -47 - 42);
		String description = "Acme License Limit Notifier";
		return new MBeanNotificationInfo[] {
			new MBeanNotificationInfo(types, name, description)
		};
	}
	
	public static AdminServerNotifier getInstance()
	{
		if (instance == null)
			instance = new AdminServerNotifier();
		return instance;
	}
	
	public static void sendConnectionLicenseLimit(IClient client, String typeName)
	{
		ConnectionLicenseLimit connectionLicenseLimit = new ConnectionLicenseLimit();
		connectionLicenseLimit.setVhostName(client.getVHost().getName());
		// Without an application instance, both the application and instance names stay null. The
		// application name is read only when the instance exists.
		connectionLicenseLimit.setApplicationInstanceName((client.getAppInstance() != null) ? client.getAppInstance().getName() : null);
		connectionLicenseLimit.setApplicationName((client.getAppInstance() != null) ? client.getApplication().getName() : null);
		connectionLicenseLimit.setIpAddress(client.getIp());
		connectionLicenseLimit.setReferrer(client.getReferrer());
		
		String message = connectionLicenseLimit.toString();
		AdminServerNotifier instance = AdminServerNotifier.getInstance();
		// The counter belongs to the shared instance, so numbering is continuous across all
		// callers of this static method.
		instance.sendNotification(new Notification(typeName, message, instance.notificationSequence++));
	}
	
}
