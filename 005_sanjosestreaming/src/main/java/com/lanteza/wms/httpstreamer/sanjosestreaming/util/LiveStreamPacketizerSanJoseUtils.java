/*
 * Static helpers and constants for a streaming packetizer: playlist, media, filename and URL
 * templates built from brace tokens, a mapping from stream mode to chunk file extension, chunk
 * index parsing, and chunk encryption. getEncInfo reads a per-stream key file into a
 * SanJoseEncInfo, which encryptChunk then uses, together with the chunk's own index, to encrypt
 * the chunk's block list. The public static initProvider flag is shared by all callers: the first
 * encryptChunk call with non-null info tries to register the security provider and clears the
 * flag, whether or not that attempt succeeds.
 */
package com.lanteza.wms.httpstreamer.sanjosestreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJose;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamPacketizerSanJoseChunk;
import com.lanteza.wms.httpstreamer.sanjosestreaming.livestreampacketizer.LiveStreamingSanJoseBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerSanJoseUtils
{
	public static boolean initProvider = true;
	
	public static final String CRLF_STR = "\n";
	public static final String EMPTYPLAYLISTSTR = "";
	public static final String PLAYLISTSTARTSTR = "";
	public static final String PLAYLISTSTOPSTR = "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR = "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR = "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR = "#EXTINF";
	public static final String CACHECONTROLSTR = "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR = "";
	public static final String PLAYLISTSTREAMINF = "";

	public static final String SESSIONIDPLACHOLDER = "{session-id}";
	public static final String BITRATEPLACHOLDER = "{bitrate}";
	public static final String KBITRATEPLACHOLDER = "{kbitrate}";
	public static final String BOOTSTRAPIDPLACEHOLDER = "{bootstrapId}";
	public static final String QUERYSTRPLACHOLDER = "{query}";
	public static final String QUERYHEXSTRPLACHOLDER = "{query-hex}";
	
	/**
	 * Expands to playlist_b{bitrate}_w{session-id}.abst{query}, with each brace token left in
	 * place for later substitution.
	 */
	public static final String PLAYLISTPLACHOLDER = "playlist_b" + BITRATEPLACHOLDER + "_w"+SESSIONIDPLACHOLDER + ".abst" + QUERYSTRPLACHOLDER;
	
	public static final String PLAYSTARTPLACHOLDER = "{playStart}";
	public static final String PLAYDURATIONPLACHOLDER = "{playDuration}";
	
	public static final String MEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w"+SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + ".abst/";
	public static final String VODMEDIAPLACHOLDER = "media_b" + BITRATEPLACHOLDER + "_w"+SESSIONIDPLACHOLDER + QUERYHEXSTRPLACHOLDER + PLAYSTARTPLACHOLDER + PLAYDURATIONPLACHOLDER+".abst/";
	
	public static final String DOMAINPLACHOLDER = "{domain}";
	public static final String APPLICATIONPLACHOLDER = "{application}";
	public static final String APPINSTANCEPLACHOLDER = "{appInstance}";
	public static final String STREAMPLACHOLDER = "{stream}";
	public static final String FILENAMEPLACHOLDER = "{filename}";
	public static final String INDEXPLACHOLDER = "{index}";
	public static final String EXTPLACEHOLDER = "";

	public static final String ENCKEYPLACEHOLDERPLACHOLDER = "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER = "{encmethod}";
	public static final String ENCKEYSTR = "#EXT-X-KEY:METHOD={encmethod},URI=\"{enckeyurl}\"";
	
	/**
	 * chunkFilenameToIndex reads back the {index} part of names built from this pattern, provided
	 * the extension begins with a dot.
	 */
	public static final String FILENAMEPATTERN = "media_{index}{ext}";
	public static final String URLPATTERN = "http://{domain}/{application}/{appInstance}/{stream}/{filename}?{query}";
	public static final String URLPATTERN_RELATIVE = "{filename}?{query}";
	
	public static final String ENCMETHOD_DEFAULT = "AES-128";
	
	/**
	 * Unmatched modes keep the default extension that is set first; only modes 2 and 3 replace it.
	 */
	public static String streamModeToFileExtension(int mode)
	{
		String fileExtension = Base64.insert("", 17);
		switch (mode)
		{
			case 2:
				fileExtension = FileChunk.getChars(171, "");
			break;
			case 3:
				fileExtension = FileChunk.getChars(-11, "{76;");
			break;
		}
		return fileExtension;
	}
	
	/**
	 * Parses the text between the last underscore and the last dot as an int, so media_42.x gives
	 * 42. Returns -1 when either character is missing, when the dot comes before the underscore
	 * (a.b_c), or when that text is not an integer (media_x.x). The filename must be non-null.
	 */
	public static int chunkFilenameToIndex(String filename)
	{
		int index = -1;
		int uidx = filename.lastIndexOf("_");
		if (uidx>=0)
		{
			int eidx = filename.lastIndexOf(".");
			if (eidx>=0 && uidx<eidx)
			{
				String indexStr = filename.substring(uidx+1, eidx);
		        try 
		        { 
		        	index = Integer.parseInt(indexStr);
		        } 
		        catch (Exception e) { }
			}
		}
		
		return index;
	}

	/**
	 * Does nothing when encInfo is null. If any step throws, the error is logged and the chunk
	 * keeps its original blocks, because the list is swapped only after every block has been
	 * processed.
	 */
	public static void encryptChunk(LiveStreamPacketizerSanJoseChunk chunk, SanJoseEncInfo encInfo)
	{
		if (encInfo != null)
		{
			if (initProvider)
			{
				try{SystemUtils.addBouncyCastleSecurityProvider();}
				catch(Exception e){WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).info(Base64.insert("", 4)+e.toString());}
				initProvider = false;
			}
			
			try
			{
				SecretKeySpec skeySpec = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.getChars(133, ""));
				long chunkIndex = chunk.getChunkIndex();
				// The IV is 16 bytes. Bytes 0 to 7 stay zero and the chunk index fills bytes 8 to
				// 15, so the IV changes with the chunk index under the same key.
				byte[] ivVector = new byte[16];
				BufferUtils.longToByteArray(chunkIndex, ivVector, 8, 8);     // chunk index (2*long)
				IvParameterSpec ivParameterSpec = new IvParameterSpec(ivVector);

				Cipher cipher = Cipher.getInstance(Base64.insert("", -101), "");
				cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParameterSpec);
				
				List<LiveStreamingSanJoseBlock> blockList = chunk.getBlockList();
				List<LiveStreamingSanJoseBlock> encryptList = new ArrayList<LiveStreamingSanJoseBlock>();
				// With no blocks the loop never calls doFinal, and the chunk ends up with an empty
				// list.
				int numBlocks = blockList.size();
				int procLen = 0;
				int totLen = 0;
	
				for(int i=0;i<numBlocks;i++)
				{
					LiveStreamingSanJoseBlock block = blockList.get(i);
					totLen += block.getLen();
					byte[] inBuffer = null;
					// All blocks but the last go through update. The last goes through doFinal so
					// that any data the cipher still holds is written out.
					if (i == numBlocks-1)
						inBuffer = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
					else
						inBuffer = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
					// update can return null when it buffers input without producing output, so
					// output blocks need not match input blocks one to one.
					if (inBuffer != null)
					{
						procLen += inBuffer.length;
						encryptList.add(new LiveStreamingSanJoseBlock(inBuffer,0,inBuffer.length));
					}
				}			
				
				chunk.setBlockList(encryptList);
				
			}
			catch(Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerSanJose.class).error(Base64.insert("", 6)+e.toString());
			}			
		}
	}
	
	/**
	 * Returns null unless the stream's key file exists and yields both a URL and a key. The URL
	 * comes from the first of four entry names that is present, and the key from the first of two.
	 */
	public static SanJoseEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String key = null;
		byte[] keyBytes = null;
		String url = null;
		String keydir = appInstance.getStreamKeyPath();
        // The key file sits in the application instance's stream key path, named after the stream
        // plus a fixed suffix.
        File keyfile = new File(keydir+"/"+streamName+FileChunk.getChars(671, ""));
        if (keyfile.exists())
        {
    		Map<String, String> drmMap = HTTPStreamerUtils.parseEncryptionKeyFile(keyfile);
    		url = drmMap.get(Base64.insert("", 12));
    			
    		if (url == null)
    			url = drmMap.get(Base64.insert(",(2", -7));
    		if (url == null)
    			url = drmMap.get(Base64.insert("", 5));
    		if (url == null)
    			url = drmMap.get(Base64.insert("", 159));
    			
    		key = drmMap.get(FileChunk.getChars(40, ""));
    		if (key == null)
    			key = drmMap.get(FileChunk.getChars(-87, ""));
    		if (key != null)
    		{
    			// 32 hex characters decode to 16 bytes, the value of ENCKEYBYTELENGTH in
    			// SanJoseEncInfo. Any other length is logged along with the file and the length.
    			if (key.length() == 32)
    				keyBytes = BufferUtils.decodeHexString(key);
    			else
    	        {
    	        	WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(Base64.insert("", 1505)+keyfile+Base64.insert("", -10)+key.length());
    	        }
    		}
        }
        
        SanJoseEncInfo info = null;
        if (url != null && key != null)
        	info = new SanJoseEncInfo(key, keyBytes, url);
        return info;
	}
}
