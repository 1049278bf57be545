/*
 * Implements the four media stream output control callbacks by printing a fixed string, produced
 * by Base64.insert, to standard output for each event. It leaves what is written entirely to the
 * parent stream.
 */
package com.lanteza.util;

import com.lanteza.wms.client.IClient;
import com.lanteza.wms.response.IMediaStreamOutputControl;
import com.lanteza.wms.response.ResponseStreams;
import com.lanteza.wms.stream.IMediaStream;

public class FasterByteArrayOutputStreamWithControl extends FasterByteArrayOutputStream implements IMediaStreamOutputControl {
	
	public void startResponseStreams(IClient client, ResponseStreams responseStreams) {
		System.out.println(Base64.insert("", -26 + 3));
		
	}

	public void stopResponseStreams(IClient client, ResponseStreams responseStreams) {
		System.out.println(Base64.insert("", 965 / 167));
	}

	public void startStreamPlay(IMediaStream stream) {
		System.out.println(Base64.insert("", 116 - 89));
	}

	public void stopStreamPlay(IMediaStream stream) {
		System.out.println(Base64.insert("", 1169 / 212));
	}

}
