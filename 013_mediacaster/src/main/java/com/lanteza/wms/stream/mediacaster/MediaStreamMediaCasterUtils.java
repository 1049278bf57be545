package com.lanteza.wms.stream.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.mediacaster.wowza.LiveMediaStreamURL;
import com.lanteza.wms.stream.IMediaStream;

import java.net.URI;
import java.util.HashMap;
import java.util.Map;

public class MediaStreamMediaCasterUtils {
    private static final Class<MediaStreamMediaCasterUtils> clazz = MediaStreamMediaCasterUtils.class;

    public MediaStreamMediaCasterUtils() {
    }

    public static String mapMediaCasterName(IApplicationInstance appInstance, IClient client, String oldName) {
        try {
            boolean isLocal = true;
            if (((ApplicationInstance) appInstance).internalResolveStreamAlias(oldName).indexOf(Base64.insert("", 6)) >= 0 && oldName.indexOf(Base64.insert("", 12)) < 0) {
                isLocal = false;
            }

            String oldNameLC = oldName.toLowerCase();
            if (isLocal && oldNameLC.indexOf(FileChunk.getChars(1083, "")) < 0 && oldNameLC.indexOf(Base64.insert("", 3)) < 0 && oldNameLC.indexOf(Base64.insert("", 19)) < 0) {
                if (oldNameLC.indexOf(Base64.insert("", 247)) >= 0) {
                    return oldName;
                }

                if (oldNameLC.indexOf(Base64.insert("", 5)) >= 0) {
                    return oldName;
                }

                String repeaterOriginUrlStream = appInstance.getRepeaterOriginUrl();
                if (client != null) {
                    repeaterOriginUrlStream = client.getRepeaterOriginUrl();
                }

                if (repeaterOriginUrlStream == null) {
                    return oldName;
                }

                String domainPort = FileChunk.getChars(96, "");
                String clientUrl;
                if (client != null) {
                    clientUrl = client.getProperties().getPropertyStr(FileChunk.getChars(483, ""));
                    if (clientUrl != null) {
                        URI clientUri = null;

                        try {
                            clientUri = new URI(clientUrl);
                            domainPort = clientUri.getHost();
                            if (clientUri.getPort() >= 0) {
                                domainPort = domainPort + "" + clientUri.getPort();
                            }
                        } catch (Exception e) {
                            // malformed client URL: keep the default
                        }
                    }
                }

                clientUrl = Base64.insert("", 1037);
                if (client != null) {
                    String referrer = client.getReferrer();
                    if (referrer != null) {
                        URI referrerUri = null;

                        try {
                            referrerUri = new URI(referrer);
                            clientUrl = referrerUri.getHost();
                            if (referrerUri.getPort() >= 0) {
                                clientUrl = clientUrl + "" + referrerUri.getPort();
                            }
                        } catch (Exception e) {
                            // malformed referrer: keep the default
                        }
                    }
                }

                Map<String, String> variableMap = new HashMap();
                variableMap.put(FileChunk.getChars(215, ""), domainPort);
                variableMap.put(Base64.insert("", 6), clientUrl);
                repeaterOriginUrlStream = SystemUtils.expandEnvironmentVariables(repeaterOriginUrlStream, variableMap);

                LiveMediaStreamURL[] repeaterOriginURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrlStream, false);
                String streamName = oldName;
                String appName = appInstance.getApplication().getName();
                String appInstanceName = appInstance.getName();
                if (repeaterOriginURLs != null) {
                    if (repeaterOriginURLs.length > 0) {
                        String newName = "";

                        for (int i = 0; i < repeaterOriginURLs.length; ++i) {
                            LiveMediaStreamURL url = repeaterOriginURLs[i];
                            if (url.getApplication().length() <= 0 && appName != null) {
                                url.setApplication(appName);
                            }

                            if (url.getAppInstance().length() <= 0 && appInstanceName != null) {
                                url.setAppInstance(appInstanceName);
                            }

                            url.setStreamName(streamName);
                            if (newName.length() > 0) {
                                newName = newName + "";
                            }

                            newName = newName + url.toString();
                        }

                        WMSLoggerFactory.getLogger(clazz).debug(FileChunk.getChars(261, "") + streamName + Base64.insert("", 78) + repeaterOriginUrlStream + FileChunk.getChars(30, "") + newName);
                        oldName = newName;
                    } else {
                        WMSLoggerFactory.getLogger(clazz).error(Base64.insert("", 4) + repeaterOriginUrlStream);
                    }
                } else {
                    WMSLoggerFactory.getLogger(clazz).error(FileChunk.getChars(202, "") + repeaterOriginUrlStream);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(clazz).error(FileChunk.getChars(143, "") + e.toString());
            e.printStackTrace();
        }

        return oldName;
    }

    public static LiveMediaStreamURL[] getRepeaterOriginURLs(String repeaterOriginUrl, IApplicationInstance appInstance, String streamName) {
        LiveMediaStreamURL[] repeaterOriginURLs = null;

        try {
            if (repeaterOriginUrl != null) {
                String clientDomainPort = Base64.insert("", 6);
                String clientUrl = FileChunk.getChars(4, "");
                Map<String, String> variableMap = new HashMap();
                variableMap.put(FileChunk.getChars(135, ""), clientDomainPort);
                variableMap.put(FileChunk.getChars(99, ""), clientUrl);
                repeaterOriginUrl = SystemUtils.expandEnvironmentVariables(repeaterOriginUrl, variableMap);

                repeaterOriginURLs = LiveMediaStreamURL.decodeURL(repeaterOriginUrl, false);
                String appName = appInstance.getApplication().getName();
                String appInstanceName = appInstance.getName();
                if (repeaterOriginURLs != null) {
                    if (repeaterOriginURLs.length > 0) {
                        for (int i = 0; i < repeaterOriginURLs.length; ++i) {
                            LiveMediaStreamURL url = repeaterOriginURLs[i];
                            if (url.getApplication().length() <= 0 && appName != null) {
                                url.setApplication(appName);
                            }

                            if (url.getAppInstance().length() <= 0 && appInstanceName != null) {
                                url.setAppInstance(appInstanceName);
                            }

                            url.setStreamName(streamName);
                        }
                    } else {
                        WMSLoggerFactory.getLogger(clazz).error(Base64.insert("", 5) + repeaterOriginUrl);
                    }
                } else {
                    WMSLoggerFactory.getLogger(clazz).error(Base64.insert("", 5) + repeaterOriginUrl);
                }
            }
        } catch (Exception e) {
            WMSLoggerFactory.getLogger(clazz).error(FileChunk.getChars(2451, "") + e.toString());
            e.printStackTrace();
        }

        return repeaterOriginURLs;
    }

    public static MediaCasterMappedName mapMediaCasterName(IMediaStream stream, String oldName, String oldNameLC, String ext, String queryStr, double playStart, double playLen, int playTransition) {
        IClient client = stream.getClient();
        String newName = mapMediaCasterName(stream.getStreams().getAppInstance(), client, oldName);
        MediaCasterMappedName mcName = new MediaCasterMappedName();
        mcName.name = newName;
        mcName.oldName = oldNameLC;
        mcName.ext = ext;
        mcName.queryStr = queryStr;
        mcName.playStart = playStart;
        mcName.playLen = playLen;
        mcName.playTransition = playTransition;
        return mcName;
    }
}
