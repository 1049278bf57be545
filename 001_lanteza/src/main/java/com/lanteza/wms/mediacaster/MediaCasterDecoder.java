/*
 * Decodes incoming bytes for media caster sessions by wrapping each received buffer, whole, in a
 * `MediaCasterMessage` passed down the filter chain. Each step logs at info level.
 */
package com.lanteza.wms.mediacaster;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import org.apache.mina.common.ByteBuffer;
import org.apache.mina.common.IoSession;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.demux.MessageDecoderAdapter;
import org.apache.mina.filter.codec.demux.MessageDecoderResult;

public class MediaCasterDecoder extends MessageDecoderAdapter
{
	public MediaCasterDecoder()
	{
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(42 + 107, ""));
	}
	
    /**
     * Always reports OK, so the demultiplexer picks this decoder for every incoming buffer.
     */
    public MessageDecoderResult decodable(IoSession session, ByteBuffer in)
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(FileChunk.getChars(335 / 88, ""));
    	return MessageDecoderResult.OK;
    }
    
    public MessageDecoderResult decode(IoSession session, ByteBuffer in, ProtocolDecoderOutput out)
    throws Exception
    {
		WMSLoggerFactory.getLogger(MediaCasterSessionHandler.class).info(Base64.insert("", 859 / 161));
		MediaCasterMessage ir = new MediaCasterMessage();
		
		// The array is sized to the buffer's limit and filled in one read, so each decode call
		// emits exactly one message holding those bytes.
		byte[] b=new byte[in.limit()];
		
		in.get(b);
		
		ir.setMessage(b);
		
		out.write(ir);
    	
    	return MessageDecoderResult.OK;
    }
}
