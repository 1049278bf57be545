/*
 * Feeds one video output of a live transcoding session through a native encoder and delivers the
 * encoded result to that output's publisher. init reads the destination settings and registers a
 * scaled frame size with the shared video session, and setupEncoder then creates and configures
 * the native encoder. Decoded frames, pass-through packets and sorter holders are queued under the
 * session lock by the add methods and drained by run on a worker thread. For encoded frames, run
 * applies frame skipping, overlays, key-frame requests and frame grabs, then sends codec
 * configuration once and the frames after it. Each outgoing video tag goes either to the session's
 * packet sorter or, when there is none, straight to the publisher under the destination lock.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.IPacketFragment;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.media.model.MediaCodecInfoVideo;
import com.lanteza.wms.media.webm.WebMUtils;
import com.lanteza.wms.rtp.depacketizer.RTPPacketCodecConfigInfo;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Worker for a single named destination; every queue access and every change to the encode's skip
 * state happens under the lock it shares with the session's video part.
 */
public class TranscoderWorkerVideoEncoder extends TranscoderWorkerBase implements ITranscoderWorkerSorterSender
{
    private String                             	name                   			= null;
    private TranscoderStreamDestinationVideo   	streamDestination      			= null;
    private TranscoderSessionVideo             	sessionVideo           			= null;
    private TranscoderSessionDestination       	sessionDestination     			= null;
    private TranscoderVideoFrameSize           	frameSize              			= null;
    private TranscoderWorkerVideoScaler        	scalerWorker           			= null;
    /**
     * Buffer slot of this destination's scaled frame size; stays -1 until setupEncoder finds the
     * size holder.
     */
    private long                               	encoderFrameIndex      			= -1;
    /**
     * Native encoder handle; stays -1 unless videoEncoderAdd succeeds.
     */
    private long                               	encoderHandle          			= -1;
    /**
     * Always passed as the last argument of videoEncoderSetDefaults; nothing here changes it.
     */
    private long                               	defaultsArg                 	= 0;
    private long 							   	profileId					    = 0;
    /**
     * Mixed queue of frame holders, each carrying a decoded frame, a pass-through packet or a
     * sorter holder; only touched while holding lock.
     */
    private List<TranscoderEncodeFrameHolder>	frameQueue             			= new LinkedList<TranscoderEncodeFrameHolder>();
    private boolean                            	passThrough            			= false;
    private boolean                            	disabled               			= false;
    private int                                	codec                  			= -1;
	private int skipFrameCount													= 0;
	private TranscoderSessionVideoEncode encode									= null;
    /**
     * Timecode of the last H.264 frame sent, -1 before the first one.
     */
    private long                               	lastTimecode           			= -1;
	private boolean								keyFrameIntervalFollowSource	= true;		
	/**
	 * Used only when keyFrameIntervalFollowSource is false; it is the modulus of the frame count
	 * in run.
	 */
	private int									keyFrameInterval				= 60;

    /**
     * Must be called before any other method, because every other method reads the session objects
     * and the encode fetched here.
     */
    public void init(LiveStreamTranscoder transcoder, TranscoderStreamDestinationVideo streamDestination)
    {
        super.init(transcoder);
        name = streamDestination.getDestination().getName();

        sessionVideo = transcodingSession.getSessionVideo();
        sessionDestination = transcodingSession.getSessionDestination(name);
        // Adopts the session video lock, so this worker, the other encoder workers and anything
        // else using sessionVideo's lock all serialize on one monitor.
        this.lock = sessionVideo.getLock();

        passThrough = streamDestination.isPassThrough();
        disabled = streamDestination.isDisable();
        // A pass-through or disabled destination registers no frame size, so frameSize stays null;
        // setupEncoder leaves before using it in that case.
        if (!passThrough && !disabled)
        {
            this.frameSize = new TranscoderVideoFrameSize(streamDestination.getFrameSizeWidth(), streamDestination.getFrameSizeHeight(), streamDestination.getFrameSizeFitMode(), streamDestination.getCrop(),
                    streamDestination.getSrcRect(), streamDestination.getFourcc());

            sessionVideo.addEncoderFrameSize(frameSize);
        }
        
        this.streamDestination = streamDestination;
        this.scalerWorker = transcodingSession.getVideoScalerWorker();
        // Converts the profile setting to the numeric id later given to videoEncoderSetDefaults.
        profileId = TranscoderStreamUtils.videoProfileToId(streamDestination.getProfile());
        codec = streamDestination.getCodec();
        skipFrameCount = streamDestination.getSkipFrameCount();
        // The encode is looked up once by destination name and kept; run and the codec-config
        // senders rely on it being non-null.
        encode = sessionVideo.getEncode(name);      
		// Copies the key-frame settings so run does not query the destination for every frame.
		keyFrameIntervalFollowSource	= streamDestination.isKeyFrameIntervalFollowSource();
		keyFrameInterval					= streamDestination.getKeyFrameIntervalInterval();
        
    }
    
    public boolean isPassThrough()
    {
        return passThrough;
    }
    
    /**
     * Stores the decoder's size and frame rate on the shared session; setupEncoder reads the frame
     * rate back, so this should run before setup for the encoder to get the source rate.
     */
    public void setSourceVideoParams(int decoderWidth, int decoderHeight, double decoderFrameRate)
    {
        synchronized(lock)
        {
            sessionVideo.setDecoderWidth(decoderWidth);
            sessionVideo.setDecoderHeight(decoderHeight);
            sessionVideo.setDecoderFrameRate(decoderFrameRate);
        }
    }


    /**
     * Configures the native encoder in a fixed order: add, defaults, frame rate, bitrate, frame
     * size, key-frame follow, GPU id, optional parameters, optional parameter dump, then
     * initialize. Any failing step logs and leaves the labelled block, skipping the rest.
     */
    public void setupEncoder()
    {
    	// Kept outside the try so the catch can log the last native return code.
    	long ret = 0;
        // leaving this block early still marks the encode as set up below
        encoderSetup:
        try
        {
            // Pass-through and disabled destinations get no native encoder, yet still reach the
            // setup notification at the end.
            if (streamDestination.isPassThrough() || streamDestination.isDisable())
                break encoderSetup;

            // Looks up the size holder registered in init; without it there is no buffer slot or
            // actual output size to configure.
            TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
            if (frameSizeHolder == null)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 121 - 39) + name + FileChunk.getChars(916 / 197, "") + frameSize.toString());
                break encoderSetup;
            }
            
            encoderFrameIndex = frameSizeHolder.getFrameIndex();
            
            int crop[] = streamDestination.getCrop();
            int srcRect[] = streamDestination.getSrcRect();
            
            // Crop wins over the source rectangle; only one of them is sent. Each is copied
            // element by element into a long[4], so an array shorter than four throws and lands in
            // the catch.
            if (crop != null)
            {
            	long nCrop[] = new long[4];
            	
            	for(int i=0; i<4; i++)
            		nCrop[i] = crop[i];
            	
                nativeSession.videoEncoderBufferSetCrop(nativeObj, encoderFrameIndex, nCrop);
            }
            else if (srcRect != null)
            {	            	
            	long nSrcRect[] = new long[4];
            	
            	for(int i=0; i<4; i++)
            		nSrcRect[i] = srcRect[i];
            	
            	nativeSession.videoEncoderBufferSetSourceRect(nativeObj, encoderFrameIndex, nSrcRect);
            }
            
            // The native call fills the handle through this reference holder rather than returning
            // it.
            TranscoderLongByReference rHandle = new TranscoderLongByReference();
            ret = nativeSession.videoEncoderAdd(nativeObj, streamDestination.getCodec(), streamDestination.getImplementation(), rHandle);
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(61 * 5, "") + name + Base64.insert("", 51 + 122) + FLVUtils.videoCodecToString(streamDestination.getCodec()));
                break encoderSetup;
            }
            
            encoderHandle = rHandle.value;            
            // Maps the native handle to the destination name in the session's log context, so
            // native log lines can be tied to this output.
            transcodingSession.addLogContextMap(FileChunk.getChars(9 + 59, "") + encoderHandle, name);
            doNativeLogging();

            // Applies profile defaults first, so the explicit frame rate, bitrate and size set
            // after it are not reset by them.
            ret = nativeSession.videoEncoderSetDefaults(nativeObj, encoderHandle, profileId, defaultsArg);
            doNativeLogging();
            
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(31 * 63, "") + name + FileChunk.getChars(22 + 89, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(1537 / 237, "") + ret);
                break encoderSetup;
            }

            // Uses the decoder frame rate stored by setSourceVideoParams, so the encoder runs at
            // the source rate.
            ret = nativeSession.videoEncoderSetFrameRate(nativeObj, encoderHandle, sessionVideo.getDecoderFrameRate());
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(27 - -23, "") + name + Base64.insert("", 47 * 37) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.insert("", 858 / 201) + ret);
                break encoderSetup;
            }
            
            ret = nativeSession.videoEncoderSetBitrate(nativeObj, encoderHandle, streamDestination.getBitrate());
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 15 * 9) + name + FileChunk.getChars(107 + 38, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(33 * 37, "") + ret);
                break encoderSetup;
            }
            
            // Uses the holder's actual width and height, which are also the values recorded on the
            // encode after initialization.
            ret = nativeSession.videoEncoderSetFrameSize(nativeObj, encoderHandle, frameSizeHolder.getActualWidth(), frameSizeHolder.getActualHeight());
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(522 / 90, "") + name + FileChunk.getChars(85 + 111, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(32 + 90, "") + ret);
                break encoderSetup;
            }

            // Native flag is 1 to follow source key frames and 0 to use the worker's own interval
            // requests in run.
            ret = nativeSession.videoEncoderSetKeyFrameFollow(nativeObj, encoderHandle, streamDestination.isKeyFrameIntervalFollowSource() ? 1 : 0);
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 796 / 137) + name + Base64.insert("", 57 * 37) + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.insert("", 27 * 39) + ret);
                break encoderSetup;
            }

            ret = nativeSession.videoEncoderSetGPUID(nativeObj, encoderHandle, streamDestination.getGPUID());
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(-19 - -1, "") + name + FileChunk.getChars(73 + 59, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(-7 - 49, "") + ret);
                break encoderSetup;
            }            
            
            // Free-form parameters are resolved against the chosen implementation; a failure here
            // is only logged and does not stop setup, unlike the steps before it.
            Map<String, String> encodingParameters = streamDestination.getEncodingParameters();
            if (encodingParameters != null && encodingParameters.size() > 0)
            {
                List<TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.resolveVideoEncodeParameters(encodingParameters, streamDestination.getImplementation());
                if (parameterValues != null && parameterValues.size() > 0)
                {
                    TranscoderNativeParameterValue parameters[] = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
                    
                    ret = nativeSession.videoEncoderSetParameterValues(nativeObj, encoderHandle, parameters);
                    doNativeLogging();
                    if (ret != 0)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(4 - -45, "") + name + FileChunk.getChars(63 * 53, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + Base64.insert("", 92 + 74) + ret);
                    }
                }
            }
            

            
            // Optional diagnostic: reads back every parameter the implementation supports and logs
            // its type, description, group, variable and value.
            if (streamDestination.isLogEncodingParameters())
            {
                List<? extends TranscoderNativeParameterValue> parameterValues = TranscoderNativeParameterInfo.getVideoEncodeParameterListByImplementation(streamDestination.getImplementation(), true);
                if (parameterValues != null && parameterValues.size() > 0)
                {
                    TranscoderNativeParameterValue parameters[] = parameterValues.toArray(new TranscoderNativeParameterValue[parameterValues.size()]);
                    
                    ret = nativeSession.videoEncoderGetParameterValues(nativeObj, encoderHandle, parameters);
                    doNativeLogging();
                    
                    if (ret != 0)
                    {
                        WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(23 + 62, "") + name + FileChunk.getChars(1051 / 210, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(443 / 103, "") + ret);
                    }
                    else
                    {
                        WMSLogger logger = WMSLoggerFactory.getLogger(TranscoderSession.class);
                        logger.info(Base64.insert("", 89 + 116) + name + FileChunk.getChars(156 / 52, ""));
                        for(int i=0; i<parameters.length; i++)
                        {
                            // The cast assumes the list returned for the implementation holds
                            // TranscoderNativeParameterHolder objects.
                            TranscoderNativeParameterHolder parameter = (TranscoderNativeParameterHolder)parameters[i];
                            
                            logger.info(Base64.insert("", 224 / 53) + parameter.dataTypeToString() + FileChunk.getChars(21 + 80, "") + parameter.getDescription());
                            logger.info(parameter.getGroupName() + "" + parameter.getVariableName() + Base64.insert("", 21 * 45) + parameter.valueToString());
                        }
                    }
                }
            }

            // Initialization must come last, after every setting above has been applied.
            ret = nativeSession.videoEncoderInitialize(nativeObj, encoderHandle);
            doNativeLogging();
            if (ret != 0)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).warn(FileChunk.getChars(35 * 9, "") + name + FileChunk.getChars(127 + 118, "") + FLVUtils.videoCodecToString(streamDestination.getCodec()) + FileChunk.getChars(44 - -4, "") + ret);
                break encoderSetup;
            }
            else
            {
            	// Takes the session lock, then the encode's own lock, to publish the final output
            	// size and frame rate; this local encode shadows the field but is fetched by the
            	// same name.
            	synchronized(lock)
            	{
            		TranscoderSessionVideoEncode encode = sessionVideo.getEncode(name);
            		if (encode!= null)
            		{
            			synchronized(encode.getLock())
            			{
            				encode.setEncoderWidth((int)frameSizeHolder.getActualWidth());
            				encode.setEncoderHeight((int)frameSizeHolder.getActualHeight());
            				encode.setEncoderFrameRate(sessionVideo.getDecoderFrameRate());
            			}
            		}
            	}
            }
        }
        catch (Exception e)
        {
            // Exceptions are logged with the last native result and then fall through, so setup is
            // still marked done.
            WMSLoggerFactory.getLogger(TranscoderSession.class).warn(Base64.insert("", 11 + 11) + name + Base64.insert("", 29 + 63) + ret);
        }
        
        // Runs on every path, including pass-through, disabled and failed setups, so listeners
        // waiting on setup are always told it finished.
        encode.setSetup(true);
        liveStreamTranscoder.notifySessionVideoEncodeSetup(encode);
    }
    
    /**
     * Builds one summary line of the destination's bitrate and the encoded codec info. For codec
     * id 7, profile and level go through the H.264 name lookups; for other ids they are printed as
     * numbers.
     */
    private final void logCodecInfo()
    {
    	MediaCodecInfoVideo codecInfo = encode.getCodecInfo();
    	StringBuffer buff = new StringBuffer();
    	buff.append(Base64.insert("", 937 / 197) + name + Base64.insert("", -57 - 8));
    	buff.append(Base64.insert("", 60 + 112) + streamDestination.getBitrate() + FileChunk.getChars(13 * 51, ""));
    	if (codecInfo != null)
    	{
    		buff.append(FileChunk.getChars(-42 - -27, "") + FLVUtils.videoCodecToString(codecInfo.getCodecId()) + FileChunk.getChars(106 + 9, ""));
    		buff.append(Base64.insert("", 908 / 237) + (codecInfo.getCodecId() == 7 ? H264Utils.profileIDCToString(codecInfo.getVideoProfile()) : codecInfo.getVideoProfile() + "") + FileChunk.getChars(416 / 112, ""));
    		buff.append(FileChunk.getChars(187 / 47, "") + (codecInfo.getCodecId() == 7 ? H264Utils.levelIDCToString(codecInfo.getVideoLevel()) : codecInfo.getVideoLevel() + "") + FileChunk.getChars(21 - 1, ""));
    		buff.append(Base64.insert("", 23 - 38) + codecInfo.getVideoWidth() + "" + codecInfo.getVideoHeight() + FileChunk.getChars(11 * 19, ""));
    		buff.append(FileChunk.getChars(105 + 14, "") + codecInfo.getDisplayWidth() + "" + codecInfo.getDisplayHeight() + Base64.insert("", 806 / 198));
    		buff.append(FileChunk.getChars(121 + 25, "") + codecInfo.getFrameRate());
    	}

        // Emits the line only when getAndSetLogStop returns false, which limits how often this
        // summary repeats.
        if (!streamDestination.getAndSetLogStop())
        	WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).info(buff.toString(), null, FileChunk.getChars(469 / 78, ""), "", 200, liveStreamTranscoder.getStreamName());        
    }

    /**
     * The three add methods wrap their input in a queue holder and call runIfNeeded under the same
     * lock, so enqueueing and scheduling can't interleave with run deciding to stop.
     */
    public void addSorterPacket(TranscoderPacketSorterHolder packetHolder)
    {
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(packetHolder));
            runIfNeeded();
        }
    }

    public void addPassThroughPacket(AMFPacket packet)
    {
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(packet));
            runIfNeeded();
        }
    }

    public void addEncoderFrame(TranscoderDecodedFrame encoderNextFrame)
    {
        synchronized (lock)
        {
            frameQueue.add(new TranscoderEncodeFrameHolder(encoderNextFrame));
            runIfNeeded();
        }
    }
    
    /**
     * Reports work only while the worker is active and the queue is non-empty.
     */
    protected boolean isWorkWaiting()
    {

        synchronized (lock)
        {
            if (!active)
                return false;

            if (frameQueue.size() > 0)
                return true;

            return false;
        }

    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
    
    /**
     * Wraps an encoded H.264 packet in a 5-byte video tag header. Byte 0 is codec + (frameType <<
     * 4), for example 7 + (1 << 4) = 0x17 for a frame of type 1. Byte 1 is 1 for frame data, and
     * bytes 2 to 4 carry a 24-bit composition offset, here always 0.
     */
    public boolean sendH264Frame(TranscoderPacket packet)
    {
        boolean ok = false;
        try
        {
            // Empty or null payloads send nothing and return false.
            if (packet.buffer != null && packet.len > 0)
            {
                int compositionTimecode = 0;
                long dts = 0;
                if (lastTimecode >= 0)
                {
                    long interval = packet.timecode - lastTimecode;
                }
                lastTimecode = packet.timecode;
                
                byte[] header = new byte[5];
                header[0] = (byte)(codec + (packet.frameType << 4));
                header[1] = 1;
                header[2] = (byte)((compositionTimecode >> 16) & 0xFF);
                header[3] = (byte)((compositionTimecode >> 8) & 0xFF);
                header[4] = (byte)(compositionTimecode & 0xFF);
                
                // A failure in the sorter or publisher is logged by the inner catch, and the
                // method still returns true.
                try
                {
                    // With a packet sorter, the header and payload become two fragments of one
                    // holder that names this worker as sender. Without one, they are written to
                    // the publisher incrementally after declaring the total length.
                    TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                    if (packetSorter != null)
                    {
                        TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,packet.timecode);
                        holder.addFragment(header,0,header.length);
                        holder.addFragment(packet.buffer, 0,(int)packet.len);                        
                        packetSorter.addVideoPacket(name, holder);
                    }
                    else
                    {
                        // Publisher access is guarded by the destination lock, which
                        // setPublishCodec and sendSorterHolder also take.
                        synchronized (sessionDestination.getLock())
                        {
                            Publisher publisher = sessionDestination.getPublisher();
                            if (publisher != null)
                            {
                                publisher.startVideoData((int)(header.length + packet.len), packet.timecode);
                                publisher.addVideoDataInc(header, 0, header.length);
                                publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 25 * 53) + name + Base64.insert("", 27 - 5) + e.toString());
                }
                
                ok = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(612 / 188, "") + name + Base64.insert("", 63 + 14) + e.toString());
        }
        return ok;    	
    }
    
    /**
     * Same delivery as sendH264Frame, but bytes 2 to 4 of the header are fixed at zero and no
     * timecode history is kept.
     */
    public boolean sendVP8Frame(TranscoderPacket packet)
    {
        boolean ok = false;
        try
        {
            if (packet.buffer != null && packet.len > 0)
            {
                byte[] header = new byte[5];
                header[0] = (byte)(codec + (packet.frameType << 4));
                header[1] = 1;
                header[2] = (byte)0;
                header[3] = (byte)0;
                header[4] = (byte)0;
                
                try
                {
                    TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                    if (packetSorter != null)
                    {
                        TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,packet.timecode);
                        holder.addFragment(header,0,header.length);
                        holder.addFragment(packet.buffer, 0,(int)packet.len);                        
                        packetSorter.addVideoPacket(name, holder);
                    }
                    else
                    {
                        synchronized (sessionDestination.getLock())
                        {
                            Publisher publisher = sessionDestination.getPublisher();
                            if (publisher != null)
                            {
                                publisher.startVideoData((int)(header.length + packet.len), packet.timecode);
                                publisher.addVideoDataInc(header, 0, header.length);
                                publisher.addVideoDataInc(packet.buffer, 0, (int)packet.len);
                            }
                        }
                    }
                }
                catch (Exception e)
                {
                    WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 35 * 17) + name + FileChunk.getChars(120 + 48, "") + e.toString());
                }
                
                ok = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(335 / 48, "") + name + Base64.insert("", 37 + 48) + e.toString());
        }
        return ok;    	
    }
    
    /**
     * Forwards an already-encoded packet unchanged, keyed by its absolute timecode. Unlike the
     * encoded-frame senders, no header is added because the packet data already holds the full tag
     * body.
     */
    public boolean sendPassThroughPacket(AMFPacket packet)
    {
        boolean ok = false;
        try
        {
            TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
            if (packetSorter != null)
            {
                TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,packet.getAbsTimecode());
                holder.addFragment(packet.getData(),0,packet.getSize());
                packetSorter.addVideoPacket(name, holder);
            }
            else
            {
                synchronized (sessionDestination.getLock())
                {
                    Publisher publisher = sessionDestination.getPublisher();
                    if (publisher != null)
                    {
                        publisher.addVideoData(packet.getData(), 0, packet.getSize(), packet.getAbsTimecode());
                    }
                }
            }
            
            ok = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(-58 - 42, "") + name + FileChunk.getChars(59 * 9, "") + e.toString());
        }
        return ok;    	
    }
    
    /**
     * Builds VP8 codec info from the encoder's configured output size rather than from the packet.
     * It records that info on the encode and the destination, notifies listeners, logs it, and
     * then sends a config tag.
     */
    public boolean sendVP8CodecConfig(TranscoderPacket packet)
    {
        boolean ok = false;
        try
        {
            MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
            TranscoderVideoFrameSizeHolder frameSizeHolder = sessionVideo.getEncoderFrameSize(frameSize);
            // Display size is set equal to the coded size, and the frame rate is set only when the
            // decoder rate is positive, so a rate of 0 leaves it unset.
            codecInfo.setCodecId(8);
            codecInfo.setVideoWidth((int)frameSizeHolder.getActualWidth());
            codecInfo.setVideoHeight((int)frameSizeHolder.getActualHeight());
            codecInfo.setDisplayWidth((int)frameSizeHolder.getActualWidth());
            codecInfo.setDisplayHeight((int)frameSizeHolder.getActualHeight());
            double frameRate = sessionVideo.getDecoderFrameRate();
            if (frameRate > 0)
            {
                codecInfo.setFrameRate(frameRate);
            }
                        
            encode.setCodecInfo(codecInfo);
            sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
            liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, codecInfo);
            logCodecInfo();
            
            // The first five bytes of the returned array are overwritten with a video tag header.
            // 0x18 equals codec 8 + (1 << 4), matching the frame header arithmetic, and byte 1 is
            // 0 as for the H.264 config.
            byte codecConfig[] = WebMUtils.videoCodecConfigToWebMTrack(codecInfo, 0, 5);

            codecConfig[0] = 0x18;
            codecConfig[1] = 0;
            codecConfig[2] = 0;
            codecConfig[3] = 0;
            codecConfig[4] = 0;
            
            try
            {
                TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                if (packetSorter != null)
                {
                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,packet.timecode);
                    holder.addFragment(codecConfig,0,codecConfig.length);                        
                    packetSorter.addVideoPacket(name, holder);
                }
                else
                {
                    synchronized (sessionDestination.getLock())
                    {
                        Publisher publisher = sessionDestination.getPublisher();
                        if (publisher != null)
                        {
                            publisher.startVideoData(codecConfig.length, packet.timecode);
                            publisher.addVideoDataInc(codecConfig, 0, codecConfig.length);
                        }
                    }
                }
            }
            catch (Exception e)
            {
                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 101 - 12) + name + FileChunk.getChars(2 - 55, "") + e.toString());
            }
            ok = true;
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 35 - -35) + name + FileChunk.getChars(23 * 3, "") + e.toString());
        }
        return ok;    	
    }
    
    /**
     * Pulls the parameter sets out of an encoded frame, turns them into an AVCC record and decodes
     * that record to fill the codec info. Any stage returning null leaves ok false, so run keeps
     * the config pending and tries again on the next packet.
     */
    public boolean sendH264CodecConfig(TranscoderPacket packet)
    {
        boolean ok = false;
        try
        {
            if (packet.buffer != null && packet.len > 0)
            {
                RTPPacketCodecConfigInfo codecConfigInfo =  H264Utils.extractCodecConfigFromFrame(packet.buffer, 0, (int)packet.len);
                if (codecConfigInfo != null)
                {
                    byte avcc[] = H264Utils.codecConfigInfoToAVCC(codecConfigInfo);
                    if (avcc != null)
                    {
                        H264CodecConfigInfo configData = H264Utils.decodeAVCC(avcc, 0);
                        if (configData != null)
                        {
                            MediaCodecInfoVideo codecInfo = new MediaCodecInfoVideo();
                            codecInfo.setCodecId(7);
                            codecInfo.setVideoLevel(configData.levelIDC);
                            codecInfo.setVideoProfile(configData.profileIDC);
                            codecInfo.setVideoWidth(configData.width);
                            codecInfo.setVideoHeight(configData.height);
                            codecInfo.setDisplayWidth(configData.displayWidth);
                            codecInfo.setDisplayHeight(configData.displayHeight);
                            codecInfo.setFrameRate(configData.frameRate);
                            codecInfo.setCodecConfig(avcc);
                            
                            encode.setCodecInfo(codecInfo);
                            sessionDestination.updateEncodeCodecInfoVideo(packet.timecode, codecInfo);
                            liveStreamTranscoder.notifySessionVideoEncodeCodecInfo(encode, codecInfo);
                            logCodecInfo();

                            
                            // Config tag header: byte 0 is 7 + (1 << 4) = 0x17 and byte 1 is 0,
                            // which separates this record from frame tags, where byte 1 is 1.
                            long compositionTimecode = 0;
                            byte[] header = new byte[5];
                            header[0] = (byte)(codec + (1 << 4));
                            header[1] = 0;
                            header[2] = (byte)((compositionTimecode >> 16) & 0xFF);
                            header[3] = (byte)((compositionTimecode >> 8) & 0xFF);
                            header[4] = (byte)(compositionTimecode & 0xFF);
                            
                            try
                            {
                                TranscoderPacketSorterSession packetSorter = transcodingSession.getPacketSorter();
                                if (packetSorter != null)
                                {
                                    TranscoderPacketSorterHolder holder = new TranscoderPacketSorterHolder(this, 9,packet.timecode);
                                    holder.addFragment(header,0,header.length);
                                    holder.addFragment(avcc, 0, avcc.length);
                                    packetSorter.addVideoPacket(name, holder);
                                }
                                else
                                {
                                    synchronized (sessionDestination.getLock())
                                    {
                                        Publisher publisher = sessionDestination.getPublisher();
                                        if (publisher != null)
                                        {
                                            publisher.startVideoData(header.length + avcc.length, packet.timecode);
                                            publisher.addVideoDataInc(header, 0, header.length);
                                            publisher.addVideoDataInc(avcc, 0, avcc.length);
                                        }
                                    }
                                }
                            }
                            catch (Exception e)
                            {
                                WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", -65 - 16) + name + Base64.insert("", 36 - 28) + e.toString());
                            }
                            ok = true;
                        }                        
                    }
                }
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(Base64.insert("", 17 - 61) + name + Base64.insert("", 122 - 69) + e.toString());
        }
        return ok;    	
    }
    
    /**
     * Sets the publisher stream's video codec id before codec config is sent; it does nothing when
     * the destination has no publisher.
     */
    public void setPublishCodec(int codec)
    {
        synchronized (sessionDestination.getLock())
        {
            Publisher publisher = sessionDestination.getPublisher();
            if (publisher != null)
            {
                publisher.getStream().setPublishVideoCodecId(codec);
            }
        }
    }
    
    /**
     * Writes a sorter holder to the publisher, declaring fragmentList.size() as the length and
     * then appending each fragment in order. Returns true even when there is no publisher.
     */
    public boolean sendSorterHolder(TranscoderPacketSorterHolder holder)
    {
        boolean ok = false;
        try
        {
            synchronized (sessionDestination.getLock())
            {
                Publisher publisher = sessionDestination.getPublisher();
                if (publisher != null)
                {
                    publisher.startVideoData(holder.fragmentList.size(), holder.packetTimecode);
                    
                    // The raw-type double cast reinterprets the internal fragment list as
                    // IPacketFragment elements without copying.
                    List<IPacketFragment> fragList = (List<IPacketFragment>)(List)holder.fragmentList.getFragmentsInternal();
                    for(int i=0; i<fragList.size(); i++)
                    {
                        IPacketFragment fragment = fragList.get(i);
                        publisher.addVideoDataInc(fragment.getBuffer(), fragment.getOffset(), fragment.getLen());
                    }                                    
                }
                
                ok = true;
            }
        }
        catch (Exception e)
        {
            WMSLoggerFactory.getLogger(TranscoderSession.class).error(FileChunk.getChars(400 / 61, "") + name + Base64.insert("", 651 / 184) + e.toString());
        }
        return ok;
    }
    
    /**
     * Drains the queue one holder per pass. Only the dequeue and the skip decision run under the
     * lock, so native encoding does not block producers.
     */
    public void run()
    {
        int runCount = 0;
        while (true)
        {
            try
            {
                TranscoderEncodeFrameHolder holder = null;
                synchronized (lock)
                {
                    boolean stopNow = false;
                    // Stops when the worker is inactive, when more than maxCycleCount holders were
                    // handled in this call, or when the queue is empty. isRunning is cleared and
                    // runIfNeeded called while the lock is still held.
                    if (!active || runCount > maxCycleCount)
                    {
                        stopNow = true;
                    }
                    else if (frameQueue.size() > 0)
                    {
                        holder = frameQueue.remove(0);
                        runCount++;
                    }
                    else
                    {
                        stopNow = true;
                    }
                    
                    if (stopNow)
                    {
                        isRunning = false;
                        runIfNeeded();
                        return;
                    }
                }

                // A holder may carry a decoded frame, a pass-through packet and a sorter holder,
                // and each one present is handled in that order.
                if (holder.encoderNextFrame != null)
                {
                    boolean encodeFrame = true;
                    synchronized(lock)
                    {
                    	// The skip budget is the destination's count plus the encode's count. For
                    	// example 2 + 0 = 2 means two non-key frames are dropped and the third is
                    	// encoded: framesSkipped goes 0 to 1 (skip), 1 to 2 (skip), then 2 >= 2
                    	// encodes and resets it.
                    	int frameSkipCount = skipFrameCount + encode.getSkipFrameCount();
                    	boolean oldKeyFramesOnly = encode.isKeyFramesOnly();
                    	int framesSkipped = encode.getFramesSkipped();
                    	// Key-frames-only mode encodes just frames of type 1 and resets the skip
                    	// counter, so normal skipping restarts from zero when the mode ends.
                    	if (oldKeyFramesOnly)
                    	{
                    		encodeFrame = (holder.encoderNextFrame.frameType == 1);
                    		framesSkipped = 0;
                    	}
                    	else if (frameSkipCount > 0)
                        {
                    		if (holder.encoderNextFrame.frameType == 1 || framesSkipped >= frameSkipCount)
                    		{
                    			encodeFrame = true;
                                framesSkipped = 0;
                    		}
                    		else
                    		{
                    			encodeFrame = false;
                                framesSkipped++;
                    		}
                        }
                    	else
                    	{
                    		encodeFrame = true;
                            framesSkipped = 0;
                    	}

                    	// A disabled destination still updates the skip counter but never encodes.
                    	if (disabled)
                    		encodeFrame = false;
                    	
                    	encode.setFramesSkipped(framesSkipped);
                    }
                    
                    if (encodeFrame)
                    {
                        try
                        {
                            List<TranscoderPacket> outputPacketList = new ArrayList<TranscoderPacket>();

                            // The frame count only advances for frames that are actually encoded,
                            // so the key-frame interval counts encoded frames, not source frames.
                            long frameNum = incFrameCount();

                            // Request 0 leaves key frames to the source-following setting.
                            // Otherwise, with interval 60, frame 120 gives 1 and frame 121 gives
                            // 2. An interval of 0 would throw on the modulo and be logged by the
                            // catch below.
                            long keyFrameRequest = 0;
                            if (!keyFrameIntervalFollowSource)
                            	keyFrameRequest = frameNum % keyFrameInterval == 0 ? 1 : 2;
                            
                            encode.notifyOnBeforeEncodeFrame(streamDestination, frameNum);

                            //
                            //  find overlays for this frame
                            //
                            if (streamDestination.isOverlayAvailable())
                            {
                                Map<Integer, TranscoderVideoOverlayFrame> overlayFrames = streamDestination.getAndClearPendingOverlays();
                                for (int videoIndex : overlayFrames.keySet())
                                {
                                    TranscoderVideoOverlayFrame overlay = overlayFrames.get(videoIndex);
                                    
                                    if (overlay == null)
                                    {
                                        nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, videoIndex, null);
                                    }
                                    else if (overlay.isEnabled())
                                    {
                                        overlay.loadImage(liveStreamTranscoder.getAppInstance());
                                        TranscoderNativeVideoFrame frame = overlay.getVideoFrame();
                                        if (frame.a())
                                        {
                                            nativeSession.videoEncoderBufferSetOverlayVideoFrame(nativeObj, encoderFrameIndex, videoIndex, frame);
                                        }
                                    }
                                }
                            }                            
                            //
                            // end find overlays for this frame
                            //
                            
                            //
                            //  add frame to encoder
                            //
                            long ret = nativeSession.videoEncoderAddFrame(nativeObj, encoderHandle, holder.encoderNextFrame.encoderNextFrame % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, keyFrameRequest);
                            doNativeLogging();

                            // Native errors when adding a frame or fetching output are only
                            // logged; the loop goes on, and the output list may be empty.
                            if (ret != 0)
                            {
                                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", 1177 / 236) + name + Base64.insert("", -20 - -63) + ret);
                            }
                            
                            //
                            //  end add frame to encoder
                            //

                            //
                            //  get encoded frames
                            //
                            ret = nativeSession.videoEncoderGetEncodedFrames(nativeObj, encoderHandle, outputPacketList);
                            doNativeLogging();

                            if (ret != 0)
                            {
                                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).warn(Base64.insert("", 33 * 25) + name + Base64.insert("", 54 - -54) + ret);
                            }
                            //
                            //  end get encoded frames
                            //

                            //
                            //  grab frames
                            //
                            if (streamDestination.isFrameGrabAvailable())
                            {
                                List<TranscoderFrameGrabHolder> frameGrabList = streamDestination.getAndClearPendingFrameGrabs();
                                for(TranscoderFrameGrabHolder frameGrab : frameGrabList)
                                {
                                    TranscoderNativeVideoFrame grabVideoFrame = new TranscoderNativeVideoFrame();
                                    grabVideoFrame.setWidth(frameGrab.width);
                                    grabVideoFrame.setHeight(frameGrab.height);
                                    nativeSession.videoEncoderBufferGetVideoFrame(nativeObj, holder.encoderNextFrame.encoderNextFrame
                                            % sessionVideo.getEncoderTotalFrames(), encoderFrameIndex, grabVideoFrame);
                                    if (grabVideoFrame.bytes != null)
                                    {
                                        TranscoderFrameGrabRunner runner = new TranscoderFrameGrabRunner(frameGrab, grabVideoFrame);
                                        liveStreamTranscoder.getAppInstance().getVHost().getHandlerThreadPool().execute(runner);
                                    }
                                }
                            }
                            //
                            //  end grab frames
                            //
                            
                            //
                            //  send encoded frames
                            //
                            encode.notifyOnAfterEncodeFrame(streamDestination, frameNum);
                            
                            for(TranscoderPacket packet : outputPacketList)
                            {
                                
                                // While the destination still needs codec config, each packet
                                // first tries to produce it. On success the flag clears and the
                                // same packet is then sent as a frame; on failure the packet is
                                // not sent and the next one tries again.
                                boolean sendPublisherCodecConfigVideo = sessionDestination.isSendPublisherCodecConfigVideo();
                                if (sendPublisherCodecConfigVideo)
                                {
                                    setPublishCodec(codec);
                                    
                                    switch(codec)
                                    {
                                        case 7:
                                            if (sendH264CodecConfig(packet))
                                                sendPublisherCodecConfigVideo = false;
                                            break;
                                        case 8:
                                            if (sendVP8CodecConfig(packet))
                                                sendPublisherCodecConfigVideo = false;
                                            break;
                                        // For a codec other than 7 or 8, the config flag is
                                        // cleared without sending anything, and the frame switch
                                        // below sends nothing either.
                                        default:
                                            sendPublisherCodecConfigVideo = false;
                                            break;
                                        
                                    }
                                    
                                    sessionDestination.setSendPublisherCodecConfigVideo(sendPublisherCodecConfigVideo);
                                }
                                
                                if (!sendPublisherCodecConfigVideo)
                                {
                                    switch(codec)
                                    {
                                        case 7:
                                            sendH264Frame(packet);
                                            break;
                                        case 8:
                                            sendVP8Frame(packet);
                                            break;
                                    }                                        
                                }
                            }
                            //
                            //  end send encoded frames
                            //
                        }
                        catch (Exception e)
                        {
                            WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(Base64.insert("", 81 + 37) + name + FileChunk.getChars(-52 - -26, "") + e.toString());
                        }
                    }

                    // The scaler's buffer slot is released for every decoded frame, including
                    // skipped or failed ones, so the slot can be used again.
                    scalerWorker.markEncoderFrameDone(holder.encoderNextFrame.encoderNextFrame);
                }

                if (holder.packet != null)
                {
                    sendPassThroughPacket(holder.packet);
                }
                if (holder.sorterHolder != null)
                {
                    sendSorterHolder(holder.sorterHolder);
                }

                // Gives the destination a chance to send a metadata update after every holder,
                // whatever it carried.
                sessionDestination.sendOnMetadataUpdate();
            }
            catch (Exception e)
            {
                // Errors in one holder are logged with a stack trace and the loop moves on to the
                // next holder.
                WMSLoggerFactory.getLogger(TranscoderWorkerVideoDecoder.class).error(FileChunk.getChars(13 * 63, "") + e.toString());
                e.printStackTrace();
            }
        }
    }

}
