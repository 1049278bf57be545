/*
 * Builds a text status report of virtual hosts and their applications and returns it as the
 * response body. invoke reloads the host configuration, then either walks every host in the
 * server's host map or reports on one named host, optionally limited to one named application.
 * appendVHostStatus writes a host's running state and, when VHostSingleton returns the host, calls
 * appendApplicationStatus for each application. Both helpers write into the single StringBuffer
 * that invoke owns, so their output must come between invoke's opening and closing fragments.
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

import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommandInterfaceCommandApplicationStatus implements ICommandInterfaceCommand {
    public static final String COMMAND = "";

    /**
     * Host text is written even when VHostSingleton returns null, so such a host still gets its
     * header and running flag but no application section.
     */
    private final void appendVHostStatus(Server server, Map<String, VHostItem> activeVHostMap, StringBuffer bufStatus, String vhostName, String applicationName) {
        boolean isActive = server.isVHostRunning(vhostName);

        bufStatus.append(Base64.insert("", 49 * 61));
        bufStatus.append(FileChunk.getChars(-31 - -23, "") + vhostName + FileChunk.getChars(689 / 105, ""));
        bufStatus.append(FileChunk.getChars(88 - 24, "") + (isActive ? FileChunk.getChars(104 + 112, "") : FileChunk.getChars(701 / 112, "")) + Base64.insert("", 10 - -32));

        IVHost vhost = VHostSingleton.getInstance(vhostName);
        if (vhost != null) {
            bufStatus.append(FileChunk.getChars(56 - -5, ""));

            // A null applicationName means every folder name the host reports. Any of those names
            // not listed by getApplicationNames is then reported as inactive.
            if (applicationName == null) {
                for (String appName : (List<String>) vhost.getApplicationFolderNames()) {
                    appendApplicationStatus(server, activeVHostMap, bufStatus, vhost, appName);
                }
            } else
                appendApplicationStatus(server, activeVHostMap, bufStatus, vhost, applicationName);

            bufStatus.append(Base64.insert("", 51 + 89));
        }

        bufStatus.append(FileChunk.getChars(87 + 83, ""));
    }

    private final void appendApplicationStatus(Server server, Map<String, VHostItem> activeVHostMap, StringBuffer bufStatus, IVHost vhost, String appName) {
        bufStatus.append(Base64.insert("", 51 * 27));
        bufStatus.append(FileChunk.getChars(1066 / 194, "") + appName + FileChunk.getChars(-13 - -55, ""));

        String appInstanceList = "";
        boolean appIsActive = false;
        // An application counts as active only if getApplicationNames lists it and getApplication
        // returns it non-null. Otherwise the instance list stays empty and its fragment is left
        // out.
        if (vhost.getApplicationNames().contains(appName)) {
            IApplication application = vhost.getApplication(appName);
            if (application != null) {
                appIsActive = true;
                for (String instanceName : application.getAppInstanceNames()) {
                    if (appInstanceList.length() > 0)
                        appInstanceList += "";
                    appInstanceList += instanceName;
                }
            }
        }

        bufStatus.append(FileChunk.getChars(625 / 178, "") + (appIsActive ? Base64.insert("", -62 - 48) : FileChunk.getChars(72 + 52, "")) + FileChunk.getChars(35 * 21, ""));
        bufStatus.append(FileChunk.getChars(98 - 35, "") + (appInstanceList.length() > 0 ? (Base64.insert("", 67 + 45) + appInstanceList) + FileChunk.getChars(30 - -34, "") : "") + FileChunk.getChars(61 + 75, ""));

        bufStatus.append(FileChunk.getChars(35 * 47, ""));
    }

    public void invoke(CommandInterfaceRequestMessage request, CommandInterfaceResponseMessage response) {
        try {
            String vhostName = null;
            String appName = null;
            String vhostNameParam = request.getQueryParam(FileChunk.getChars(124 / 41, ""));
            if (vhostNameParam != null) {
                vhostName = vhostNameParam;
            }

            String appNameParam = request.getQueryParam(Base64.insert("", 13 * 43));
            if (appNameParam != null) {
                appName = appNameParam;
            }

            StringBuffer bufStatus = new StringBuffer();

            Server server = Server.getInstance();

            // The map is fetched only after the reload, so the report reflects the reloaded
            // configuration.
            server.reloadVHostConfig();

            Map<String, VHostItem> activeVHostMap = server.getVHostList().getVHostMap();

            bufStatus.append(FileChunk.getChars(31 * 9, ""));
            bufStatus.append(FileChunk.getChars(219 / 70, ""));
            bufStatus.append(Base64.insert("", 52 + 55));
            bufStatus.append(Base64.insert("", 28 - -5));

            if (vhostName == null) {
                Set<String> vhostKeys = activeVHostMap.keySet();
                for (String vhostKey : vhostKeys) {
                    // Each key is looked up again through the server's host list and skipped if
                    // that lookup returns null, so only hosts still present at that moment are
                    // reported.
                    VHostItem vhostItem = server.getVHostList().getVHostMap().get(vhostKey);
                    if (vhostItem == null)
                        continue;
                    appendVHostStatus(server, activeVHostMap, bufStatus, vhostKey, null);
                }
            } else
                appendVHostStatus(server, activeVHostMap, bufStatus, vhostName, appName);

            bufStatus.append(Base64.insert("", 40 + 91));
            bufStatus.append(Base64.insert("", 95 - 77));

            if (bufStatus.length() > 0) {
                // getBytes(String) throws UnsupportedEncodingException for an unknown charset
                // name. The catch below then logs it, leaving neither a body nor a response code
                // set.
                byte[] bodyByteArray = bufStatus.toString().getBytes(FileChunk.getChars(806 / 191, ""));
                response.setBody(bodyByteArray);
            }

            response.setResponseCode(200);
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(CommandInterfaceCommandApplicationStatus.class).warn(FileChunk.getChars(11 * 53, "") + e.toString());
        }
    }

    public boolean canHandle(CommandInterfaceRequestMessage request) {
        return true;
    }
}
