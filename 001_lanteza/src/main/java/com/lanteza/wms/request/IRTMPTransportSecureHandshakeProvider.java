package com.lanteza.wms.request;

import com.lanteza.wms.client.Client;

public interface IRTMPTransportSecureHandshakeProvider
{
	public byte getServerHandshakeType(byte requestedHandshakeType);
	public void generateServerHandshake(byte[] sendBuffer, Client client, byte[] receiveBuffer, int receiveOffset, int clientType);
}
