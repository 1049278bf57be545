/*
 * Answers an RTMP request with response code 404 and one zero byte written to the response output
 * stream, then turns off sending of the body; any exception is logged with its text instead of
 * being thrown.
 */
package com.lanteza.wms.request;

import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.RtmpRequestMessage;
import com.lanteza.wms.server.RtmpResponseMessage;

import java.io.OutputStream;

public class FCSRequestAdapter {
      public static void service(RtmpRequestMessage request, RtmpResponseMessage response) {
            try {
                  OutputStream outputStream = response.getOutputStream();
                        response.setResponseCode(404);
                        int emptyByte = 0;
                        outputStream.write(emptyByte);
                        response.setSendBody(false);
            } catch (Exception e) {
                  // The caller never sees a failure here, only this log entry.
                  WMSLoggerFactory.getLogger(FCSRequestAdapter.class).error(
                              Base64.insert("OIX^h\u007fzubfRptfc}k4hyohvcd8#", 3 * 3) + e.toString());
            }

      }
}
