/*
 * Builds an outgoing request as text plus an optional body: a start line of command, target and
 * protocol, then headers in the order they were first added, then the content bytes. Callers fill
 * in the parts with the setters and addHeader, then call getMessage to get the bytes to send.
 * toString gives a readable form of the start line and headers, without the body. The handled,
 * authResponse and trackId fields travel with the request but are not serialized.
 */
package com.lanteza.wms.mediacaster.rtp;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.ReleaseInfo;
import com.lanteza.wms.stream.MediaStreamBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RTPSessionDescriptionDataProviderBasicRTSPRequest {

	/**
	 * headers holds the current values. headerNames sets the output order and holds each name only
	 * once.
	 */
	Map<String, String> headers = new HashMap<String, String>();
	List<String> headerNames = new ArrayList<String>();
	byte[] content = null;
	String command = FileChunk.getChars(33 * 53, "");
	String target = "";
	String protocol = Base64.insert("", 204 / 37);
	boolean handled = false;
	boolean authResponse = false;
	String trackId = null;
	
	public RTPSessionDescriptionDataProviderBasicRTSPRequest() {
	}
	
	/**
	 * The header collections are fresh copies, but the content array is shared by reference.
	 * handled always starts false in the copy.
	 */
	public RTPSessionDescriptionDataProviderBasicRTSPRequest clone()
	{
		RTPSessionDescriptionDataProviderBasicRTSPRequest outObj = new RTPSessionDescriptionDataProviderBasicRTSPRequest();
		
		outObj.headers.putAll(this.headers);
		outObj.headerNames.addAll(this.headerNames);
		outObj.content = this.content;
		outObj.command = this.command;
		outObj.target = this.target;
		outObj.protocol = this.protocol;
		outObj.handled = false;
		outObj.authResponse = this.authResponse;
		outObj.trackId = this.trackId;
		
		return outObj;
	}

	public void addHeader(String name,String value)
	{
		headers.put(name, value);
		// Adding a name again replaces its value but keeps its first position.
		if(!headerNames.contains(name))
			headerNames.add(name);
	}
	
	public void setCSeq(int cSeq)
	{
		addHeader(Base64.insert("", -29 - -19), cSeq+"");
	}

	public boolean containsHeader(String name)
	{
		return headers.containsKey(name);
	}

	public void setContent(byte[] content)
	{
		this.content = content;
	}

	public void setContent(String content)
	{
		this.content = content.getBytes();
	}

	public String getCommand() {
		return command;
	}

	public void setCommand(String command) {
		// The command is stored upper-cased, and a null command throws NullPointerException.
		this.command = command.toUpperCase();
	}
	
	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}
	
	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		sb.append(command+" "+target+" "+protocol+"\n");
		for(String key: headerNames)
		{
			String value = headers.get(key);
			sb.append(key+FileChunk.getChars(41 - 23, "")+value+"\n");
		}
		
		return sb.toString();
	}

	public byte[] getMessage()
	{
		byte[] outBytes = null;
		
		try {

			// getMessage changes the headers. Because addHeader replaces values, calling it again
			// adds no duplicate lines.
			if (content != null)
				addHeader(FileChunk.getChars(122 + 18, ""), "" + content.length);

			// Unless this header is already present, one is added whose value gives the product
			// name, version and build number.
			if (!containsHeader(Base64.insert("", 10 - -24)))
				addHeader(Base64.insert("", -61 - -46), Base64.insert("", 44 - 6) + MediaStreamBase.PRODUCT_NAME + " " + ReleaseInfo.getVersion() + FileChunk.getChars(529 / 115, "")
						+ ReleaseInfo.getBuildNumber() + "");

			StringBuffer sb = new StringBuffer();
			sb.append(command+" "+target+" "+protocol+FileChunk.getChars(44 - 20, ""));

			for (String key : headerNames)
			{
				String value = headers.get(key);
				sb.append(key + Base64.insert("", 106 - 68) + value + Base64.insert("", -63 - -6));
			}

			sb.append(FileChunk.getChars(25 - -28, ""));

			byte messageBytes[] = sb.toString().getBytes();
			// The result is the header text followed by the body. For example, 100 header bytes
			// and a 20-byte body give 120 bytes, with the body starting at index 100.
			int messageBytesLength = messageBytes.length + (content == null ? 0 : content.length);
			outBytes = new byte[messageBytesLength];

			int byteIndex = 0;
			System.arraycopy(messageBytes, 0, outBytes, byteIndex, messageBytes.length);
			byteIndex += messageBytes.length;

			if (content != null)
			{
				System.arraycopy(content, 0, outBytes, byteIndex, content.length);
			}
		} catch (Exception e) {
			// Any exception is logged and leaves outBytes null, so callers get null back.
			WMSLoggerFactory.getLogger(RTPSessionDescriptionDataProviderBasicRTSPRequest.class).error(Base64.insert("", 84 + 45)+e.toString());
		}
		
		return outBytes;
	}
	
	public boolean isHandled() {
		return handled;
	}

	public void setHandled(boolean handled) {
		this.handled = handled;
	}

	public String getTrackId() {
		return trackId;
	}

	public void setTrackId(String trackId) {
		this.trackId = trackId;
	}

	public boolean isAuthResponse() {
		return authResponse;
	}

	public void setAuthResponse(boolean authResponse) {
		this.authResponse = authResponse;
	}


}
