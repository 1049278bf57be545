package com.lanteza.wms.sip;

import com.lanteza.wms.rtp.model.RTPRequestStatus;

// SIP response status codes and their reason phrases (RFC 3261 21)
public class SIPStatics
{
	/**
	 * Sets both code and reason phrase on the status; an unlisted 2xx code is phrased "OK" and
	 * every other unlisted code "Error".
	 */
	public static void setStatus(RTPRequestStatus status, int code)
	{
		String msg;
		switch (code)
		{
			case 100: msg = "Trying"; break;
			case 180: msg = "Ringing"; break;
			case 200: msg = "OK"; break;
			case 400: msg = "Bad Request"; break;
			case 401: msg = "Unauthorized"; break;
			case 403: msg = "Forbidden"; break;
			case 404: msg = "Not Found"; break;
			case 405: msg = "Method Not Allowed"; break;
			case 408: msg = "Request Timeout"; break;
			case 481: msg = "Call/Transaction Does Not Exist"; break;
			case 486: msg = "Busy Here"; break;
			case 500: msg = "Server Internal Error"; break;
			case 501: msg = "Not Implemented"; break;
			case 503: msg = "Service Unavailable"; break;
			// For example, 202 gives "OK" and 302 gives "Error".
			default: msg = (code >= 200 && code < 300) ? "OK" : "Error"; break;
		}
		status.setResponseCode(code);
		status.setResponseMessage(msg);
	}
}
