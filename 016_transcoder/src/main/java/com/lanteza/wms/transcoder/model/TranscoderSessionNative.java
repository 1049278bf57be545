/*
 * Binds Java code to a native transcoding library through JNI, and collects the numeric constants
 * that its callers pass to or test against it. Loading the class runs a static block once. That
 * block reads a list file in Bootstrap's native library directory, hands each listed library to
 * System.load, and then calls nativeInitialize. After that, callers work through the native
 * methods. createInstance returns a long and destroyInstance takes one back. Every other method
 * apart from nativeInitialize takes that instance id as its first argument and returns a long. The
 * methods fall into licensing, video decoder, video encoder, audio decoder, audio encoder and log
 * retrieval groups.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.bootstrap.Bootstrap;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.List;

public class TranscoderSessionNative
{
	/**
	 * Sample buffer sizes are typed as long so they can go straight into the long parameters of
	 * the native calls, such as audioDecoderBuffersAllocate's size, without a cast.
	 */
	public static final long AAC_SAMPLEBUFFER_SIZE = 1024L;
	public static final long MP3_SAMPLEBUFFER_SIZE = 2048L;
	
	public static final long CODEC_IMPL_DEFAULT = 0L;

	/**
	 * Each decode-result value is a distinct power of two, so one result word can carry several
	 * flags at once. For example, FRAMEDONE|FRAMEVALID is 1|4 = 5, and a caller tests each flag
	 * with a bitwise AND.
	 */
	public static final long DECODERESULT_FRAMEDONE  = 1L;
	public static final long DECODERESULT_FRAMEREADY = 2L;
	public static final long DECODERESULT_FRAMEVALID = 4L;
	public static final long DECODERESULT_FRAMESKIP  = 8L;
	public static final long DECODERESULT_FRAMEERROR = 16L;
	public static final long DECODERESULT_SEQHEADER  = 32L;
	public static final long DECODERESULT_ERROR      = 64L;
	
	/**
	 * The H.264 preset ids run without gaps from 0 to 26, so a value v lies in this table exactly
	 * when 0 <= v < H264_LAST_H264_TYPE.
	 */
	public static final long H264_BASELINE = 0L;
	public static final long H264_CIF = 1L;
	public static final long H264_MAIN = 2L;
	public static final long H264_SVCD = 3L;
	public static final long H264_D1 = 4L;
	public static final long H264_HIGH = 5L;
	public static final long H264_DVD = 6L;
	public static final long H264_HD_DVD = 7L;
	public static final long H264_BD = 8L;
	public static final long H264_BD_HDMV = 9L;
	public static final long H264_PSP = 10L;
	public static final long H264_HDTV_720p = 11L;
	public static final long H264_HDTV_1080i = 12L;
	public static final long H264_iPOD = 13L;
	public static final long H264_AVCHD = 14L;
	public static final long H264_iPOD_640x480 = 15L;
	public static final long H264_1SEG = 16L;
	public static final long H264_INTRA_HIGH_10 = 17L;
	public static final long H264_INTRA_CLASS_50 = 18L;
	public static final long H264_INTRA_CLASS_100 = 19L;
	public static final long H264_PSP_480x270 = 20L;
	public static final long H264_PSP_640x480 = 21L;
	public static final long H264_DIVX = 22L;
	public static final long H264_FLASH_LOWRES = 23L;
	public static final long H264_FLASH_HIGHRES = 24L;
	public static final long H264_3GP = 25L;
	public static final long H264_SILVERLIGHT = 26L;
	/**
	 * This value is one past the last preset (26 + 1 = 27), so it works as an exclusive upper
	 * bound for range checks or loops over the presets.
	 */
	public static final long H264_LAST_H264_TYPE = H264_SILVERLIGHT + 1L;


	/**
	 * At 0x40 (64), this value sits outside the 0..26 range, so a bound check against
	 * H264_LAST_H264_TYPE rejects it.
	 */
	public static final long H264_HD_DVD_BD_MV = 0x40;
	
	/**
	 * The flag reads inverted: true means the libraries have not been loaded yet. The static block
	 * sets it to false before doing any work, so the load is attempted at most once.
	 */
	private static boolean initialized = true;
	private static Object lock = new Object();
	
	static
	{
		// Both the list-file check and the loading happen inside this lock, tested against the
		// same flag, so the one-time step is never entered twice.
		synchronized(lock)
		{
			if (initialized == true)
			{
				initialized = false;

				// load native libraries
				String nativeLibPath = Bootstrap.getNativeLibPath();
									
				BufferedReader reader = null;
								
				try
				{
					// The file name is appended to nativeLibPath with no separator added, so the
					// path from Bootstrap must already end with one.
					File file = new File(nativeLibPath+FileChunk.getChars(43 * 55, ""));
					// A missing list file only logs a warning. Control still falls through to the
					// close step and to nativeInitialize below.
					if (!file.exists())
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.getChars(7 * 9, "")+nativeLibPath);
					else
					{
						WMSLoggerFactory.getLogger(TranscoderSessionNative.class).info(FileChunk.getChars(843 / 148, "")+nativeLibPath+Base64.insert("", -44 - 54));
						
						// The reader opened here is closed in the separate try after the catch, so
						// it is released whether the loop finishes or throws.
						reader = new BufferedReader(new FileReader(file));
						String line = null;
						// The file is read one line at a time, and each line names one library.
						// Surrounding whitespace is trimmed before the line is tested.
						while((line = reader.readLine()) != null)
						{
							String nativeLibName = line.trim();
							if (nativeLibName.startsWith("") || nativeLibName.length() == 0)
								continue;
							
							// The chosen name goes to System.load, which requires an absolute path
							// name. A relative entry would therefore need the directory prefix
							// from this branch.
							String nativeLibPathName = nativeLibName.startsWith("") ? nativeLibName : nativeLibPath+""+nativeLibName;
							
							WMSLoggerFactory.getLogger(TranscoderSessionNative.class).debug(FileChunk.getChars(39 - -50, "")+nativeLibPathName);
							
							// Each library is loaded inside its own try, so an exception for one
							// entry is logged as a warning and the loop moves on to the next line.
							try
							{
								System.load(nativeLibPathName);
							}
							catch(Exception e) 
							{
								WMSLoggerFactory.getLogger(TranscoderSessionNative.class).warn(FileChunk.getChars(64 + 2, "")+nativeLibPath+""+nativeLibName);
							}
										
						}
					}	
				}
				catch (java.lang.Exception e)
				{
					WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("", 107 + 12)+nativeLibPath);
				}
					 
				// The reader is closed and the local path is cleared. A failure while closing is
				// logged rather than thrown, so it never stops the static block before
				// nativeInitialize.
				try{ if (reader != null) reader.close();nativeLibPath = null; }catch(java.lang.Exception e){WMSLoggerFactory.getLogger(TranscoderSessionNative.class).error(Base64.insert("", 11 * 13)+e.toString()); }
				
					
				// nativeInitialize runs on a throwaway instance and its return value is ignored.
				// It runs even when the list file was missing or some loads failed.
				new TranscoderSessionNative().nativeInitialize();
			}
		}
	}
	
	public native long nativeInitialize();
	
	/**
	 * The instance id from createInstance is the handle that every call below expects first.
	 * destroyInstance takes the same id back.
	 */
	public native long createInstance();
	public native long destroyInstance(long instanceId);
	/**
	 * TranscoderLongByReference parameters give these calls a mutable holder in addition to their
	 * long return value.
	 */
	public native long getLicenseChallenge(long instanceId, TranscoderLongByReference eLicenseType);
	public native long setLicenseResponse(long instanceId, long length);
	
	/**
	 * videoDecoderCreate has two overloads. One takes a frame size and a GPU device id, and the
	 * other takes a default decoder type and a frame buffer count.
	 */
	public native long videoDecoderCreate(long instanceId, long width, long height, long gpuDeviceId);
	public native long videoDecoderCreate(long instanceId, long defaultVideoDecoderType, long frameBufferCount);	
	public native long videoDecoderBuffersCreate(long instanceId, long videoDecoderId);
	public native long videoDecoderBufferGetVideoFrame(long instanceId, long videoDecoderId, TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderBufferSetOverlayVideoFrame(long instanceId, long videoDecoderId, TranscoderNativeVideoFrame nativeVideoFrame);
	public native long videoDecoderSetGPUID(long instanceId, long gpuDeviceId);
	public native long videoDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters);
	public native long videoDecoderInitialize(long instanceId);
	/**
	 * Byte-array calls take an index and a size, so a caller can pass a slice of a larger buffer
	 * instead of copying the frame out first.
	 */
	public native long videoDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long index, long size);
	public native long videoDecoderAddFrame(long instanceId, byte[] frameData, long index, long size, long timecode, long frameType);
	public native long videoDecoderDecode(long instanceId, long videoDecoderId, TranscoderLongByReference decodeResult);
	public native long videoDecoderTransferFrame(long instanceId, long videoDecoderId, long frameBufferId);
	
	public native long videoEncoderBufferSetsCreate(long instanceId, long videoEncoderId);
	/**
	 * videoEncoderBufferAdd has two overloads. One takes width and height, and the other takes an
	 * input colour format. Both take bits per pixel and a holder for the frame buffer size.
	 */
	public native long videoEncoderBufferAdd(long instanceId, long videoEncoderId, long width, long height, long inputColorBitsPerPixel, TranscoderLongByReference frameBufferSizeRef);
	public native long videoEncoderBufferAdd(long instanceId, long videoEncoderId, long inputColorFormat, long inputColorBitsPerPixel, TranscoderLongByReference frameBufferSizeRef);
	public native long videoEncoderBufferGetVideoFrame(long instanceId, long videoEncoderId, long frameBufferId, TranscoderNativeVideoFrame videoFrame);
	public native long videoEncoderBufferSetOverlayVideoFrame(long instanceId, long videoEncoderId, long kbSetID, TranscoderNativeVideoFrame overlayVideoOut);
	/**
	 * Crop and source rectangles are passed as raw long arrays, so their element order must match
	 * what the native side expects.
	 */
	public native long videoEncoderBufferSetCrop(long instanceId, long videoEncoderId, long[] cropArray);
	public native long videoEncoderBufferSetSourceRect(long instanceId, long videoEncoderId, long[] sourceRectArray);
	public native long videoEncoderAdd(long instanceId, long videoEncoderId, long codecId, TranscoderLongByReference frameSize);
	public native long videoEncoderSetDefaults(long instanceId, long videoEncoderId, long width, long height);
	public native long videoEncoderSetBitrate(long instanceId, long locallId, long bitrateKbps);
	public native long videoEncoderSetFrameSize(long instanceId, long videoEncoderLocalId, long width, long height);
	public native long videoEncoderSetKeyFrameFollow(long instanceId, long videoEncoderLocalId, long keyFrameMs);
	public native long videoEncoderSetFrameRate(long instanceId, long videoEncoderLocalId, double frameRate);
	public native long videoEncoderSetGPUID(long instanceId, long videoEncoderLocalId, long gpuDeviceId);
	public native long videoEncoderGetParameterValues(long instanceId, long videoEncoderLocalId, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderSetParameterValues(long instanceId, long videoEncoderLocalId, TranscoderNativeParameterValue[] parameters);
	public native long videoEncoderInitialize(long instanceId, long videoEncoderId);
	public native long videoEncoderAddFrame(long instanceId, long videoEncoderId, long frameBufferId, long timeCode, long forceKeyFrame);
	/**
	 * The encoder output calls take a List<TranscoderPacket> as their last argument instead of
	 * returning packets.
	 */
	public native long videoEncoderGetEncodedFrames(long instanceId, long videoEncoderId, List<TranscoderPacket> packetList);
	
	/**
	 * audioDecoderCreate is overloaded: one form adds a default decoder type, and the other takes
	 * only a channel count and a sample rate.
	 */
	public native long audioDecoderCreate(long instanceId, long defaultAudioDecoderType, long decoderChannels, long decoderSampleRate);
	public native long audioDecoderCreate(long instanceId, long numChannels, long sampleRate);
	public native long audioDecoderSetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderGetParameterValues(long instanceId, TranscoderNativeParameterValue[] parameters);
	public native long audioDecoderInitialize(long instanceId);
	public native long audioDecoderDecodeCodecConfig(long instanceId, byte[] codecConfig, long index, long size);
	public native long audioDecoderIsFirstFrameDecoded(long instanceId);
	public native long audioDecoderDecodeFirstFrame(long instanceId, byte[] frameData, long index, long size);
	/**
	 * forceDecode is passed as a long, like every other option here.
	 */
	public native long audioDecoderDecodeFrame( long instanceId, byte[] frameData, long index, long size, long timecode, long forceDecode);
	public native long audioDecoderResetDecodedFrameState(long instanceId);
	public native long audioDecoderGetSampleRate(long instanceId, TranscoderLongByReference sampleRate);
	public native long audioDecoderGetChannels(long instanceId, TranscoderLongByReference channels);
	public native long audioDecoderBuffersCreate(long instanceId, long frameBuffersId);
	public native long audioDecoderBuffersAllocate(long instanceId, long frameBuffersId, long outputIndex, long size);
	
	/**
	 * outputAudioCodecId is the per-encoder handle that each audioEncoder call after this one
	 * takes.
	 */
	public native long audioEncoderAdd(long instanceId, long outputAudioCodecId, long decoderLayer, TranscoderLongByReference frameSize);
	public native long audioEncoderSetSampleRate(long instanceId, long outputAudioCodecId, long sampleRate);
	public native long audioEncoderSetChannels(long instanceId, long outputAudioCodecId, long decoderChannels);
	public native long audioEncoderSetQuality(long instanceId, long outputAudioCodecId, double quality);
	public native long audioEncoderSetBitrate(long instanceId, long outputAudioCodecId, long bitrate);
	public native long audioEncoderSetParameterValues(long instanceId, long outputAudioCodecId, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderGetParameterValues(long instanceId, long outputAudioCodecId, TranscoderNativeParameterValue[] parameters);
	public native long audioEncoderInitialize(long instanceId, long outputAudioCodecId);
	public native long audioEncoderGetHeaders(long instanceId, long outputAudioCodecId, List<TranscoderPacket> packetList);
	public native long audioEncoderAddSampleBuffer(long instanceId, long outputAudioCodecId, long sampleIndex, List<TranscoderPacket> packetList);

	/**
	 * Log statements are read through the same instance id, into a List<TranscoderLogStatement>.
	 */
	public native long getLogStatements(long instanceId, List<TranscoderLogStatement> logStatementList);	
}
