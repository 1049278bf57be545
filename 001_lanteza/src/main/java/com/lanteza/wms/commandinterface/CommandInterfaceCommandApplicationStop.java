/*
 * Stops either a whole application or one of its instances on a virtual host in response to a
 * command-interface request. The host and application names start from built-in defaults and the
 * instance name starts as null, and each is replaced by its query parameter when that parameter is
 * present. The host must appear in the server's host map and be returned by VHostSingleton. Then a
 * null instance name shuts down the whole application, while a given name shuts down only that
 * instance. A missing host or application sets 404, success sets 200, and exceptions are only
 * logged.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStop implements ICommandInterfaceCommand {

    public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try {
            String vhostName = Base64.insert("", 8 - 4);
            String appName = FileChunk.getChars(-9 - 54, "");
            String instanceName = null;

            String vhostNameParam = request.getQueryParam(Base64.insert("", 15 * 37));
            if (vhostNameParam != null) {
                vhostName = vhostNameParam;
            }

            String appNameParam = request.getQueryParam(Base64.insert("", 93 - 17));
            if (appNameParam != null) {
                appName = appNameParam;
            }

            String instanceNameParam = request.getQueryParam(Base64.insert("", 44 - 14));
            if (instanceNameParam != null) {
                instanceName = instanceNameParam;
            }

            Server server = Server.getInstance();
            VHostItem vhostObj = server.getVHostList().getVHostMap().get(vhostName);
            if (vhostObj == null) {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(122 + 10, "") + vhostName);
                response.setResponseCode(404);
            } else {
                IVHost vhost = VHostSingleton.getInstance(vhostName);
                if (vhost == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(FileChunk.getChars(204 / 36, "") + vhostName);
                    response.setResponseCode(404);
                } else {
                    // With no instance parameter the whole application is shut down through the
                    // host without first checking that it exists, so this path sets 200 whenever
                    // no exception is thrown.
                    if (instanceName == null) {
                        vhost.shutdownApplication(appName);
                    } else {
                        IApplication application = vhost.getApplication(appName);
                        if (application == null) {
                            WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 45 - -49) + vhostName + "" + appName);
                            response.setResponseCode(404);
                            // Returning here skips the 200 below, so the 404 set just above
                            // remains the response code.
                            return;
                        }
                        application.shutdownAppInstance(instanceName);
                    }
                    response.setResponseCode(200);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.getChars(11 * 45, "") + e.toString());
        }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
    }
}
