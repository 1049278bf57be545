package com.lanteza.wms.plugin.test.serverlistener;

/**
 * Log category of the WebM demo publishing that TranscoderStreamUtils reports under; the code base
 * uses this class only by name.
 */
public class ServerListenerWebMDemoPublisher
{
}
