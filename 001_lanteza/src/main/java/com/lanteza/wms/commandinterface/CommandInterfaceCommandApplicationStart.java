/*
 * Starts one application instance on a virtual host in response to a command-interface request.
 * invoke begins with built-in default names for the host, application and instance, and replaces
 * each with the matching query parameter when that parameter is present. The host must both appear
 * in the server's host map and be returned by VHostSingleton before startApplicationInstance is
 * called. A failed lookup at either step sets 404 and success sets 200, while an exception is only
 * logged and this method sets no response code.
 */
package com.lanteza.wms.commandinterface;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.CommandInterfaceRequestMessage;
import com.lanteza.wms.server.CommandInterfaceResponseMessage;
import com.lanteza.wms.server.ICommandInterfaceCommand;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostItem;
import com.lanteza.wms.vhost.VHostSingleton;

public class CommandInterfaceCommandApplicationStart implements ICommandInterfaceCommand {

    public static final String COMMAND = "";

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try {
            String vhostName = FileChunk.getChars(120 - 76, "");
            String appName = FileChunk.getChars(477 / 150, "");
            String instanceName = FileChunk.getChars(109 + 21, "");

            String vhostNameParam = request.getQueryParam(FileChunk.getChars(49 * 35, ""));
            if (vhostNameParam != null) {
                vhostName = vhostNameParam;
            }

            String appNameParam = request.getQueryParam(FileChunk.getChars(552 / 140, ""));
            if (appNameParam != null) {
                appName = appNameParam;
            }

            String instanceNameParam = request.getQueryParam(FileChunk.getChars(3 * 59, ""));
            if (instanceNameParam != null) {
                instanceName = instanceNameParam;
            }

            Server server = Server.getInstance();
            // The map lookup and the singleton lookup are separate checks: a host listed in the
            // map that VHostSingleton does not return gets its own warning but the same 404.
            VHostItem vhostObj = server.getVHostList().getVHostMap().get(vhostName);
            if (vhostObj == null) {
                WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", 840 / 130) + vhostName);
                response.setResponseCode(404);
            } else {
                IVHost vhost = VHostSingleton.getInstance(vhostName);
                if (vhost == null) {
                    WMSLoggerFactory.getLogger(CommandInterfaceCommandVHostStart.class).warn(Base64.insert("", -63 - -12) + vhostName);
                    response.setResponseCode(404);
                } else {
                    vhost.startApplicationInstance(appName, instanceName);
                    response.setResponseCode(200);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStart.class).warn(FileChunk.getChars(-29 - -55, "") + e.toString());
        }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
    }
}
