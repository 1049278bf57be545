/*
 * Static helpers and text constants for building HLS live playlists and chunks. The constants hold
 * playlist tags and URL or file-name templates whose {placeholder} tokens callers replace. The
 * methods parse chunk file names back into an index or a stream mode and load a stream's
 * CupertinoEncInfo from a key file under the application's stream key path. encryptChunk uses that
 * info to encrypt a chunk's blocks with an IV built from the chunk index. Other helpers build
 * codec and resolution strings, round durations and make random media names.
 */
package com.lanteza.wms.httpstreamer.cupertinostreaming.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertino;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamPacketizerCupertinoChunk;
import com.lanteza.wms.httpstreamer.cupertinostreaming.livestreampacketizer.LiveStreamingCupertinoBlock;
import com.lanteza.wms.util.HTTPStreamerUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.model.MediaCodecInfoAudio;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;

import java.io.File;
import java.nio.file.Path;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class LiveStreamPacketizerCupertinoUtils
{
	/**
	 * The first encryptChunk call registers the security provider and then clears this flag, even
	 * if registration failed, so registration is tried only once.
	 */
	public static boolean initProvider = true;
	
	public static final String CRLF_STR							= "\n";
	
	public static final String EMPTYPLAYLISTSTR					= "";
	public static final String PLAYLISTSTARTSTR					= "";
	
	public static final String EXTXVERSIONPLACEHOLDER			= "{ext-x-version}";
	public static final String EXTXVERSIONSTR					= "#EXT-X-VERSION:" + EXTXVERSIONPLACEHOLDER;
	public static final String PLAYLISTSTOPSTR					= "#EXT-X-ENDLIST";
	public static final String PLAYLISTTARGETDURATIONSTR		= "#EXT-X-TARGETDURATION";
	public static final String PLAYLISTMEDIASEQSTR				= "#EXT-X-MEDIA-SEQUENCE";
	public static final String PLAYLISTITEMSTR					= "#EXTINF";
	public static final String CACHECONTROLSTR					= "#EXT-X-ALLOW-CACHE";
	public static final String AVAILABILITYSTR					= "";
	public static final String PLAYLISTSTREAMINF				= "";  
	
	public static final String DOMAINPLACHOLDER					= "{domain}";
	public static final String APPLICATIONPLACHOLDER			= "{application}";
	public static final String APPINSTANCEPLACHOLDER			= "{appInstance}";
	public static final String STREAMPLACHOLDER					= "{stream}";
	public static final String FILENAMEPLACHOLDER				= "{filename}";
	public static final String INDEXPLACHOLDER					= "{index}";
	public static final String EXTPLACEHOLDER					= "";
	public static final String QUERYSTRPLACHOLDER				= "{query}";
	public static final String QUERYSTR_NODVR_PLACHOLDER		= "{query_no_dvr}";
	public static final String RESOLUTIONPLACEHOLDER			= "{resolution}";
	public static final String RESOLUTIONWIDTHPLACEHOLDER		= "{resolution-width}";
	public static final String RESOLUTIONHEIGHTPLACEHOLDER		= "{resolution-height}";
	
	public static final String AUDIOONLYPLACHOLDER				= "{audioOnly}";

	public static final String PLAYSTARTNAME					= "{playStartName}";
	public static final String PLAYSTARTVALUE					= "{playStartValue}";
	/**
	 * Expands to "{playStartName}={playStartValue}", a name=value pair whose two tokens are
	 * replaced separately.
	 */
	public static final String PLAYSTARTPLACHOLDER				= PLAYSTARTNAME + "=" + PLAYSTARTVALUE;

	public static final String PLAYDURATIONNAME					= "{playDurationName}";
	public static final String PLAYDURATIONVALUE				= "{playDurationValue}";
	public static final String PLAYDURATIONPLACHOLDER			= PLAYDURATIONNAME + "=" + PLAYDURATIONVALUE;
	
	public static final String QUERYSTRAUDIOONLYPLACHOLDER		= QUERYSTRPLACHOLDER+AUDIOONLYPLACHOLDER;
	
	public static final String ENCKEYPLACEHOLDERPLACHOLDER		= "{enckeyurl}";
	public static final String ENCMETHODPLACEHOLDERPLACHOLDER	= "{encmethod}";
	public static final String ENCIVPLACEHOLDER					= "";
	/**
	 * Renders as #EXT-X-KEY:METHOD={encmethod},URI="{enckeyurl}"; the next form adds an IV
	 * attribute filled from {encIV}.
	 */
	public static final String ENCKEYSTR						= "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\"";
	public static final String ENCKEYSTRWITHIV					= "#EXT-X-KEY:METHOD=" + ENCMETHODPLACEHOLDERPLACHOLDER + ",URI=\"" + ENCKEYPLACEHOLDERPLACHOLDER + "\",IV=\"{encIV}\"";
	
	public static final String DISCONTINUITYSTR					= "#EXT-X-DISCONTINUITY";
	public static final String RESOLUTIONSTR					= ",RESOLUTION=" + RESOLUTIONWIDTHPLACEHOLDER + "x" + RESOLUTIONHEIGHTPLACEHOLDER; 
	
	public static final String MEDIANAMEPLACEHOLDER				= "{mediaName}";
	public static final String BITRATEPLACEHOLDER				= "{bitrate}";
	/**
	 * Gives names such as {mediaName}{bitrate}_{index}{ext}; chunkFilenameToIndex reads the index
	 * back from between the last underscore and the last dot.
	 */
	public static final String FILENAMEPATTERN					= MEDIANAMEPLACEHOLDER + BITRATEPLACEHOLDER + "_" + INDEXPLACHOLDER + "{ext}";
	public static final String URLPATTERN						= DOMAINPLACHOLDER+"/"+APPLICATIONPLACHOLDER+"/"+APPINSTANCEPLACHOLDER+"/"+STREAMPLACHOLDER+"/"+FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	/**
	 * The relative form keeps only the file name and query, so the player resolves it against the
	 * playlist's own URL.
	 */
	public static final String URLPATTERN_RELATIVE				= FILENAMEPLACHOLDER+"?"+QUERYSTRPLACHOLDER;
	
	public static final String ENCMETHOD_DEFAULT				= "AES-128";
	
	public static final String DEFAULT_MEDIANAME				= "media";
	
	public static final String DEFAULT_CHUNKLISTNAME			= "chunklist";
	
	public static String streamModeToFileExtension(int streamMode)
	{
		// Default extension, replaced only for MP3 and AAC modes; every other mode keeps it.
		String ext = FileChunk.getChars(22 - 46, "");
		switch (streamMode)
		{
			case LiveStreamPacketizerCupertino.STREAMMODE_MP3:
				ext = FileChunk.getChars(35 - 23, "");
				break;
			case LiveStreamPacketizerCupertino.STREAMMODE_AAC:
				ext = FileChunk.getChars(-16 - -5, "{76;");
				break;	
		}

		return ext;
	}

	/**
	 * Returns -1 when there is no underscore, no dot, the dot comes before the underscore, or the
	 * text between them is not an integer. For example, "media_42.x" gives 42 and "media_4a.x"
	 * gives -1.
	 */
	public static int chunkFilenameToIndex(String name)
	{
		int rc = -1;
		int sepPos = name.lastIndexOf("_");
		if (sepPos >= 0)
		{
			int extPos = name.lastIndexOf(".");
			if (extPos >= 0 && sepPos < extPos)
			{
				String indexStr = name.substring(sepPos+1, extPos);
				try{rc = Integer.parseInt(indexStr);}
				catch(Exception e){}
			}
		}
		
		return rc;
	}
	
	/**
	 * Does nothing for null encInfo. One cipher runs over all blocks in order, so the output is a
	 * single continuous encrypted stream split into new blocks. The block list is replaced only
	 * after every block succeeds; on an exception the error is logged and the chunk keeps its
	 * original blocks. An empty block list never reaches doFinal and is replaced by an empty list.
	 */
	public static void encryptChunk(LiveStreamPacketizerCupertinoChunk chunk, CupertinoEncInfo encInfo)
	{
		if (encInfo == null)
			return;
		
		if (initProvider)
		{
			try{SystemUtils.addBouncyCastleSecurityProvider();}
			catch(Exception e) {WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).info(Base64.insert("", 110 + 124) + e.toString());}
			initProvider = false;
		}
		
		try
		{
			SecretKeySpec encSecretKey = new SecretKeySpec(encInfo.getEncKeyBytes(), FileChunk.getChars(513 / 83, ""));

			long chunkIndex = chunk.getChunkIndex();
			
			// IV is the chunk index in the last 8 bytes
			byte[] iv = new byte[16];
			// The first 8 IV bytes stay zero and the chunk index fills bytes 8 to 15, so each
			// chunk gets its own IV that a player can rebuild from the index.
			BufferUtils.longToByteArray(chunkIndex, iv, 8, 8);
			AlgorithmParameterSpec ivSpec = new IvParameterSpec(iv);

			Cipher cipher = Cipher.getInstance(Base64.insert("", 54 + 57), "");
	        cipher.init(Cipher.ENCRYPT_MODE, encSecretKey, ivSpec);
			
			List<LiveStreamingCupertinoBlock> blockList = chunk.getBlockList();
			
			List<LiveStreamingCupertinoBlock> newList = new ArrayList<LiveStreamingCupertinoBlock>();
			
			int len = blockList.size();
			int totalLen = 0;
			int totalEncLen = 0;
			
			for(int i=0;i<len;i++)
			{
				LiveStreamingCupertinoBlock block = blockList.get(i);
				
				totalLen += block.getLen();
				
				byte[] encBuf = null;
				
				// do last block - otherwise update
				if (i == len-1)
					encBuf = cipher.doFinal(block.getBuffer(), block.getOffset(), block.getLen());
				else
					encBuf = cipher.update(block.getBuffer(), block.getOffset(), block.getLen());
				
				// Cipher.update returns null when it has buffered the input without producing
				// output, so no block is added for that step.
				if (encBuf != null)
				{
					totalEncLen += encBuf.length;

					LiveStreamingCupertinoBlock encBlock = new LiveStreamingCupertinoBlock(encBuf, 0, encBuf.length);
					newList.add(encBlock);
				}
			}
			
			chunk.setBlockList(newList);
		}
		catch (Exception e) 
		{
			WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).error(FileChunk.getChars(33 - -14, "") + e.toString());
		}
			
	}
	
	/**
	 * Looks up the URL under several keys in turn and the key under two. A key string that is not
	 * 32 characters long is logged and left undecoded, yet an info object is still returned, with
	 * null bytes, so isValid is false. Without both a URL and a key string, the result is null.
	 */
	public static CupertinoEncInfo getEncInfo(IApplicationInstance appInstance, String streamName)
	{
		String keyBytesStr = null;
		byte[] keyBytes = null;
		String keyUrl = null;
		
		String streamKeyPath = appInstance.getStreamKeyPath();
		File encryptKeyFile = new File(streamKeyPath+"/"+streamName+Base64.insert("", 440 / 71));
		// Stops a stream name such as "../x" from reaching a key file outside the stream key path.
		if (isInsideFolder(encryptKeyFile, streamKeyPath) && encryptKeyFile.exists())
		{
			Map<String, String> map = HTTPStreamerUtils.parseEncryptionKeyFile(encryptKeyFile);
			keyUrl = map.get(FileChunk.getChars(-29 - -43, "{}|"));
			if (keyUrl == null)
			{
				keyUrl = map.get(FileChunk.getChars(19 * 17, "66,"));
				if (keyUrl == null)
				{
					keyUrl = map.get(Base64.insert("", 1135 / 212));
					if (keyUrl == null)
						keyUrl = map.get(FileChunk.getChars(489 / 100, ""));
				}
			}
			keyBytesStr = map.get(FileChunk.getChars(19 * 45, "<= "));
			if (keyBytesStr == null)
				keyBytesStr = map.get(FileChunk.getChars(887 / 201, ""));
			if (keyBytesStr != null)
			{
				if (keyBytesStr.length() == CupertinoEncInfo.ENCKEYBYTELENGTH * 2)
					keyBytes = BufferUtils.decodeHexString(keyBytesStr);
				else
					WMSLoggerFactory.getLogger(LiveStreamPacketizerCupertino.class).warn(FileChunk.getChars(49 - -54, "") + encryptKeyFile + Base64.insert("", 33 * 51) + keyBytesStr.length());
			}
		}
		
		CupertinoEncInfo encInfo = null;
		if (keyUrl != null && keyBytesStr != null)
			encInfo = new CupertinoEncInfo(keyBytesStr, keyBytes, keyUrl);
		
		return encInfo;
	}
	
	/**
	 * Both paths are made absolute and normalized, and the file must lie strictly below the
	 * folder; the folder itself, or any exception, gives false.
	 */
	private static boolean isInsideFolder(File file, String folder)
	{
		try
		{
			Path basePath = new File(folder+"/").toPath().toAbsolutePath().normalize();
			Path filePath = file.toPath().toAbsolutePath().normalize();
			return filePath.startsWith(basePath) && !filePath.equals(basePath);
		}
		catch(Exception e)
		{
			return false;
		}
	}
	
	/**
	 * Rounds to the nearest second with a minimum of 1: 1499 ms gives 1, 1500 gives 2, and 400, 0
	 * or negative values give 1.
	 */
	public static int millisToSecondsDuration(long duration)
	{
		int rc = (int)Math.round(duration / 1000.0);
		if (rc <= 0)
			rc = 1;
		return rc;
	}
	
	/**
	 * Returns null unless the video info exists and both display dimensions are positive.
	 */
	public static String codecInfoVideoToResolutionStr(MediaCodecInfoVideo mVideo)
	{
		String resolutionStr = null;
		if (mVideo != null)
		{
			int videoWidth = mVideo.getDisplayWidth();
			int videoHeight = mVideo.getDisplayHeight();
			if (videoWidth > 0 && videoHeight > 0)
			{
				resolutionStr = videoWidth+""+videoHeight;
			}
		}
		return resolutionStr;
	}

	/**
	 * Only codec ids 2 and 10 produce a string, as a prefix plus the audio object type; for id 10
	 * the type must also be positive. Any other id gives null.
	 */
	public static String codecInfoAudioToCodecsStr(MediaCodecInfoAudio mAudio)
	{
		String codecStr = null;
		if (mAudio != null)
		{
			switch (mAudio.getCodecId())
			{
				case 2:
					codecStr = FileChunk.getChars(60 - -47, "")+mAudio.getAudioObjectType();
					break;
				case 10:
					if (mAudio.getAudioObjectType() > 0)
						codecStr = FileChunk.getChars(264 / 73, "")+mAudio.getAudioObjectType();
					break;
			}
		}
		return codecStr;
	}

	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mVideo)
	{
		return codecInfoVideoToCodecsStr(mVideo, false);
	}

	/**
	 * Only codec id 7 is handled. With baselineOnly set, a fixed string is returned; otherwise the
	 * result is a prefix plus profile "." level, such as profile 100 and level 31 giving the
	 * prefix then "100.31", or null if either value is not positive.
	 */
	public static String codecInfoVideoToCodecsStr(MediaCodecInfoVideo mVideo, boolean baselineOnly)
	{
		String codecStr = null;
		if (mVideo != null)
		{
			switch (mVideo.getCodecId())
			{
				case 7:
					if (baselineOnly)
						codecStr = FileChunk.getChars(-30 - -34, "");
					else
					{
						int level = mVideo.getVideoLevel();
						int profile = mVideo.getVideoProfile();
						if (level > 0 && profile > 0)
							codecStr = FileChunk.getChars(2 - -62, "")+profile+"."+level;
					}
					break;
			}
		}
		return codecStr;
	}

	public static int chunkFilenameToStreamMode(String name)
	{
		int sepPos = name.lastIndexOf(".");
		// Defaults to TS when there is no dot or no extension matches; if both checks match, the
		// later MP3 check wins.
		int streamMode = LiveStreamPacketizerCupertino.STREAMMODE_TS;
		if (sepPos >= 0)
		{
			try
			{
				String withExt = name.substring(sepPos);
				if (!StringUtils.isEmpty(withExt))
				{
					if (withExt.startsWith(FileChunk.getChars(126 + 23, "")))
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_AAC;
					if (withExt.startsWith(FileChunk.getChars(1201 / 245, "")))
						streamMode = LiveStreamPacketizerCupertino.STREAMMODE_MP3;
				}
			}
			catch(Exception e)
			{
			}
		}
		
		return streamMode;
	}
	
	/**
	 * Appends len characters from the alphas table to a fixed prefix; masking with 0x7F gives
	 * 0..127, and the modulo keeps the index inside the table. The seed is the current time, so
	 * calls in the same millisecond produce the same name. A len of 0 gives the prefix alone.
	 */
	public static String getRandomMediaName(int len)
	{
		String mediaName = FileChunk.getChars(37 * 3, "\"55;2");
		Random random = new Random(System.currentTimeMillis());
		byte[] b = new byte[len];
		random.nextBytes(b);
		for(int i=0;i<len;i++)
		{
			mediaName += BufferUtils.alphas[(b[i] & 0x7F) % BufferUtils.alphas.length];
		}
		return mediaName;
	}
}
