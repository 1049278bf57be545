/*
 * Holds the result of an RTP request as a response code, a message and details; 200 is the default
 * code and the only one isGood accepts.
 */
package com.lanteza.wms.rtp.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

public class RTPRequestStatus
{
	private int responseCode = 200;
	private String responseMessage;
	private String details;

	public RTPRequestStatus()
	{
		this.responseMessage = FileChunk.getChars(19 * 23, "");
		this.details = FileChunk.getChars(6 - -52, "");
	}
	
	public boolean isGood()
	{
		return (this.responseCode == 200);
	}

	public RTPRequestStatus(int responseCode, String responseMessage)
	{
		// The default message set here is immediately replaced by the responseMessage argument;
		// only the default details string remains.
		this.responseMessage = Base64.insert("", 730 / 111);
		this.details = FileChunk.getChars(431 / 132, "");
		this.responseCode = responseCode;
		this.responseMessage = responseMessage;
	}

	public int getResponseCode()
	{
		return this.responseCode;
	}

	public void setResponseCode(int responseCode)
	{
		this.responseCode = responseCode;
	}

	public String getResponseMessage()
	{
		return this.responseMessage;
	}

	public void setResponseMessage(String responseMessage)
	{
		this.responseMessage = responseMessage;
	}

	public String getDetails()
	{
		return this.details;
	}

	public void setDetails(String details)
	{
		this.details = details;
	}

}
