/*
 * Serializes CommandInterfaceResponseMessage objects into HTTP-style bytes. It writes a status
 * line from the protocol string, the code and its text, then one line per header and a generated
 * length header when the body is non-empty. A blank line and the raw body follow.
 */
package com.lanteza.wms.server;

import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;

import java.nio.charset.CharsetEncoder;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.filter.codec.demux.MessageEncoder;
import org.apache.mina.util.CharsetUtil;

public class CommandInterfaceRequestEncoder implements MessageEncoder {
    /**
     * Only the response message class is listed, so the demux encoder sends just that type here.
     */
    private static final Set messageTypes;
    private final static byte[] crlf = new byte[] { 0x0d, 0x0a };

    static {
        Set set = new HashSet();
        set.add(CommandInterfaceResponseMessage.class);
        messageTypes = Collections.unmodifiableSet(set);
    }
    
    public Set getMessageTypes() {
        return messageTypes;
    }
    
    public void encode(IoSession session, Object message, ProtocolEncoderOutput out) throws Exception
    {
		// Text goes through the platform default charset, so non-ASCII header values depend on the
		// server's default encoding.
		CharsetEncoder encoder = CharsetUtil.getDefaultCharset().newEncoder();
        // The buffer starts at 1024 bytes and grows as needed.
        ByteBuffer buf = ByteBuffer.allocate(1024);
        buf.setAutoExpand(true);		
        
        CommandInterfaceResponseMessage response = (CommandInterfaceResponseMessage)message;
        
        // protocol
        buf.putString(response.getProtocolStr()+" ",encoder);
        // response code
        buf.putString(String.valueOf(response.getResponseCode()),encoder);
        // response text
        buf.putString(" "+HTTPUtils.statusCodeToStr(response.getResponseCode()),encoder);
                
        buf.put(crlf);
        
        // header fields        
        Iterator<String> keys = response.getHeaderNames().iterator();
        while (keys !=null && keys.hasNext())
        {
        	String key = keys.next();
        	String keyVal = response.getHeader(key);
            buf.putString(key,encoder);
            buf.putString(Base64.insert("",641/177),encoder);
            buf.putString(keyVal,encoder);
            buf.put(crlf);
        }
        
        byte[] body = response.getBody();
        // we have a body longer than zero
        int bodySize = 0;
        if (body != null)
        	bodySize = body.length;
        
        // The length comes from the final body bytes, which are the encrypted ones when
        // messageReceived encrypted them; a stored header with the same name would be written a
        // second time.
        if (bodySize > 0)
        {
        	// content-length
        	buf.putString(Base64.insert("",35+53),encoder);
        	buf.putString(Base64.insert("",18-12),encoder);
			buf.putString(bodySize+"",encoder);
	        buf.put(crlf);
        }
        
        // header complete
        buf.put(crlf);

        if (body != null)
        	buf.put(body);

        // flip sets the limit to the bytes written and rewinds to 0, so the output reads the whole
        // response.
        buf.flip();
        out.write(buf);
	}
}
