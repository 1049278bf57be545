/*
 * Queues media packets and control commands for one live stream and delivers them on a thread pool
 * to each transcoder registered for that stream. The public handle, reset, close and shutdown
 * methods append a holder to a lock-guarded queue and submit this runnable only when no run is
 * already scheduled. run drains up to maxCycleCount entries, then resubmits itself if work
 * remains, so at most one run works the queue at a time. Per-transcoder TranscoderInfo tracks
 * codec ids and pending codec config, so a codec change resets the transcoder stream and a config
 * packet is sent ahead of the first AAC or H.264 frame. Transcoders are only called when their
 * license holder is non-null and valid, except for the release steps after shutdown.
 */
package com.lanteza.wms.stream.live;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.client.LicenseHolder;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.module.ModuleConnect;
import com.lanteza.wms.server.Server;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.vhost.ThreadPool;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LiveStreamTranscoderRunner implements Runnable
{
	/**
	 * Command types stamped on each queued PacketHolder; run dispatches on them in queue order.
	 */
	public static final int COMMAND_PACKET = 1;
	public static final int COMMAND_RESETSTREAM = 2;
	public static final int COMMAND_CLOSE = 3;
	public static final int COMMAND_ONMETADATA = 4;
	public static final int COMMAND_SHUTDOWN = 5;
	
	/**
	 * One queued entry: a media packet, an onMetaData call with its timecode and modified flag, or
	 * a bare command; which constructor is used decides the type.
	 */
	class PacketHolder
	{
		AMFPacket packet = null;
		long timecode = 0;
		boolean isModified = false;
		
		int type = COMMAND_PACKET;
		
		public PacketHolder(int type)
		{
			this.type = type;
		}
		
		public PacketHolder(AMFPacket packet)
		{
			this.packet = packet;
			this.type = COMMAND_PACKET;
		}
		
		public PacketHolder(AMFPacket packet,long timecode,boolean isModified)
		{
			this.packet = packet;
			this.timecode = timecode;
			this.isModified = isModified;
			type = COMMAND_ONMETADATA;
		}
	}
	
	/**
	 * Codec state kept per transcoder name; -1 means no codec seen yet, and each pending flag
	 * stays true until a config packet has been sent or turned out not to be needed.
	 */
	class TranscoderInfo
	{
		boolean audioConfigPending = true;
		boolean videoConfigPending = true;
		int videoCodecId = -1;
		int audioCodecId = -1;

		/**
		 * Returns to the initial state so the next audio and video packets re-learn their codec
		 * ids and config is sent again.
		 */
		final void reset()
		{
			audioConfigPending = true;
			videoConfigPending = true;
			audioCodecId = -1;
			videoCodecId = -1;
		}

	}

	private ThreadPool threadPool = null;
	private Map<String, ILiveStreamTranscoder> liveStreamTranscoders = null;
	/**
	 * Entries are created lazily in run, keyed by transcoder name, and never removed here.
	 */
	private Map<String, TranscoderInfo> transcoderInfos = new HashMap<String, TranscoderInfo>();
	/**
	 * FIFO of pending work guarded by lock; producers append at the end and run removes from index
	 * 0.
	 */
	private List<PacketHolder> packetQueue = new ArrayList<PacketHolder>();
	/**
	 * True from the moment this runnable is submitted until its run finishes; read and written
	 * only under lock, it keeps a second run from being submitted.
	 */
	private boolean scheduled = false;
	private Object lock = new Object();
	/**
	 * Bounds how many entries one run takes, so one busy stream does not hold a pool thread; with
	 * 20, a backlog of 50 entries is worked in runs of 20, 20 and 10.
	 */
	private int maxCycleCount = 20;
	private IMediaStream stream = null;
	/**
	 * Names from the last setLiveStreamTranscoders call; run resolves each through the stream on
	 * every entry and skips names that return null.
	 */
	private List<String> transcoderNames = new ArrayList<String>();
	
	public LiveStreamTranscoderRunner(IMediaStream stream,ThreadPool threadPool)
	{
		this.threadPool = threadPool;
		this.stream = stream;
	}

	/**
	 * Replaces the name list with the map's keys; the map is stored, but run looks transcoders up
	 * through the stream instead.
	 */
	public void setLiveStreamTranscoders(Map<String, ILiveStreamTranscoder> liveStreamTranscoders)
	{
		this.liveStreamTranscoders = liveStreamTranscoders;
		transcoderNames.clear();
		transcoderNames.addAll(liveStreamTranscoders.keySet());
	}
	
	/**
	 * Queues a reset, so it takes effect only after every packet queued before it has been
	 * delivered.
	 */
	public void resetTimecodes()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_RESETSTREAM));

			// Submits only when no run is pending; an active run will take this entry, or its
			// closing scheduleIfPending call will resubmit.
			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Queues an onMetaData call, keeping it in order with the packets around it.
	 */
	public void handleOnMetadata(AMFPacket amf0Packet, long timecode, boolean isModified)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(amf0Packet, timecode, isModified));

			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void handlePacket(AMFPacket packet)
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(packet));

			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void close()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_CLOSE));

			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public void shutdown()
	{
		synchronized (lock)
		{
			packetQueue.add(new PacketHolder(COMMAND_SHUTDOWN));

			if (scheduled == false)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	/**
	 * Called from run while lock is already held; Java monitors are reentrant, so the nested
	 * synchronized does not block.
	 */
	private final void scheduleIfPending()
	{
		synchronized (lock)
		{
			if (scheduled == false && packetQueue.size() > 0)
			{
				scheduled = true;
				threadPool.execute(this);
			}
		}
	}

	public int getMaxCycleCount()
	{
		return maxCycleCount;
	}

	public void setMaxCycleCount(int maxCycleCount)
	{
		this.maxCycleCount = maxCycleCount;
	}

	/**
	 * Each loop iteration takes one queue entry under lock and processes it outside the lock, so
	 * producers keep queuing while transcoders work.
	 */
	public void run()
	{
		int cycle = 0;
		boolean done = false;

		stream.getName();
		stream.getStreams();

		do
		{
			try
			{
				PacketHolder packetHolder = null;

				synchronized (lock)
				{
					// The counter also advances on the last, empty check, so a run processes at
					// most maxCycleCount entries before it ends.
					cycle++;
					if (cycle > maxCycleCount)
					{
						done = true;
					}
					else if (packetQueue.size() > 0)
					{
						packetHolder = packetQueue.remove(0);
					}
					else
					{
						done = true;
					}
				}

				if (packetHolder != null)
				{
					int totalTranscoders = transcoderNames.size();

					for (int i = 0; i < totalTranscoders; i++)
					{
						String transcoderName = transcoderNames.get(i);
						// Looked up per entry, so a transcoder that has left the stream is skipped
						// from then on.
						ILiveStreamTranscoder liveStreamTranscoder = stream.getLiveStreamTranscoder(transcoderName);
						if (liveStreamTranscoder == null)
							continue;

						TranscoderInfo transcoderInfo = transcoderInfos.get(transcoderName);
						if (transcoderInfo == null)
						{
							transcoderInfo = new TranscoderInfo();
							transcoderInfos.put(transcoderName, transcoderInfo);
						}

						if (packetHolder.type == COMMAND_PACKET)
						{
							int packetType = packetHolder.packet.getType();
							boolean videoCodecChanged = false;
							boolean audioCodecChanged = false;
							// Message type 8 is audio and 9 is video; packets with no data leave
							// the recorded codec id unchanged.
							if (packetType == 8) // audio
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int audioCodecId = FLVUtils.getAudioCodec(packetHolder.packet);
									// The first codec seen is recorded without a reset; a later
									// different id, say audio 10 then 2, counts as a change.
									if (transcoderInfo.audioCodecId < 0)
										transcoderInfo.audioCodecId = audioCodecId;
									else if (transcoderInfo.audioCodecId != audioCodecId)
									{
										transcoderInfo.audioCodecId = audioCodecId;
										audioCodecChanged = true;
									}
								}
							}
							else if (packetType == 9) // video
							{
								if (packetHolder.packet.getSize() > 0)
								{
									int videoCodecId = FLVUtils.getVideoCodec(packetHolder.packet);
									if (transcoderInfo.videoCodecId < 0)
										transcoderInfo.videoCodecId = videoCodecId;
									else if (transcoderInfo.videoCodecId != videoCodecId)
									{
										transcoderInfo.videoCodecId = videoCodecId;
										videoCodecChanged = true;
									}
								}
							}

							// The reset clears both pending flags, so config is looked up again
							// for this same packet below.
							if (audioCodecChanged || videoCodecChanged)
							{
								resetTranscoderStream(liveStreamTranscoder, transcoderInfo);
							}

							// get the video/audio codec configs now.. not later
							AMFPacket codecPacket = null;
							// At most one config packet is fetched per media packet, chosen by the
							// packet's type.
							if (transcoderInfo.audioConfigPending || transcoderInfo.videoConfigPending)
							{
								if (transcoderInfo.audioConfigPending && packetType == 8)
								{
									transcoderInfo.audioConfigPending = false;
									if (packetHolder.packet.getSize() <= 0)
									{
										transcoderInfo.audioConfigPending = true; // wait for the first audio packet that includes data
									}
									else if (FLVUtils.getAudioCodec(packetHolder.packet) == 10 && !FLVUtils.isAudioCodecConfig(packetHolder.packet)) // AAC
									{
										codecPacket = stream.getAudioCodecConfigPacket(packetHolder.packet.getAbsTimecode());
										if (codecPacket == null)
											transcoderInfo.audioConfigPending = true;
									}
								}
								else if (transcoderInfo.videoConfigPending && packetType == 9)
								{
									transcoderInfo.videoConfigPending = false;

									if (packetHolder.packet.getSize() <= 0)										transcoderInfo.videoConfigPending = true; // wait for the first video packet that includes data
									else if (FLVUtils.getVideoCodec(packetHolder.packet) == 7 && !FLVUtils.isVideoCodecConfig(packetHolder.packet)) // H.264
									{
										codecPacket = stream.getVideoCodecConfigPacket(packetHolder.packet.getAbsTimecode());
										if (codecPacket == null)
											transcoderInfo.videoConfigPending = true;
									}
								}
							}

							LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
							if (codecPacket != null)
							{
								// A copy stamped with the current packet's timecode, so the config
								// sits at the frame's time while the stored config packet stays
								// unchanged.
								AMFPacket sendCodecPacket = new AMFPacket(codecPacket.getType(), codecPacket.getSrc(), codecPacket.getSize());
								sendCodecPacket.setAbsTimecode(packetHolder.packet.getAbsTimecode());
								sendCodecPacket.addData(codecPacket.getData(), 0, codecPacket.getSize());
								if (lh != null && lh.isValid() == true)
									liveStreamTranscoder.handlePacket(stream, sendCodecPacket);
							}

							// The config copy is handed over first, then the media packet itself.
							if (lh != null && lh.isValid() == true)
								liveStreamTranscoder.handlePacket(stream, packetHolder.packet);
						}
						else if (packetHolder.type == COMMAND_ONMETADATA)
						{
							LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
							if (lh != null && lh.isValid() == true)
								liveStreamTranscoder.handleOnMetadata(stream, packetHolder.packet, packetHolder.timecode, packetHolder.isModified);

						}
						else if (packetHolder.type == COMMAND_RESETSTREAM)
						{
							resetTranscoderStream(liveStreamTranscoder, transcoderInfo);
						}
						else if (packetHolder.type == COMMAND_CLOSE)
						{
							// A failure while closing one transcoder is logged and the loop goes
							// on to the next transcoder.
							try
							{
								transcoderInfo.reset();
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									if (lh.isValid() == true)
										liveStreamTranscoder.close(stream);
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.getChars(105 - 84, "") + e.toString());
							}
						}
						else if (packetHolder.type == COMMAND_SHUTDOWN)
						{
							try
							{
								transcoderInfo.reset();
								LicenseHolder lh = liveStreamTranscoder.getLicenseHolder();
								if (lh != null)
								{
									if (lh.isValid() == true)
									{
										liveStreamTranscoder.shutdown(stream);
										stream.getStreams().getAppInstance().notifyLiveStreamTranscoderDestroy(liveStreamTranscoder, stream);
									}
								}
							}
							catch (Exception e)
							{
								WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(Base64.insert("", 13 * 49) + e.toString());
							}
							
							// After shutdown, the transcoder is disconnected from the
							// application's license counter and then unregistered from the server;
							// exceptions in either block are swallowed.
							LicenseHolder appLicenseHolder = liveStreamTranscoder.getLicenseHolder();
							if (appLicenseHolder != null)
							{
		
								try {
		
									IApplicationInstance appInstance = stream.getStreams().getAppInstance();

		
							    	int transsrc = 1;
//			Transcoder

									BigInteger keyValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 88 - 23));
									BigInteger checkValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 3 + 122));
						    		byte[] keyBytes = keyValue.toByteArray();
									byte[] checkBytes = checkValue.toByteArray();
									Object unusedValue = null;
									
									// unmask the license code with the stream key
						    		byte[] lc = new byte[ModuleConnect.lc.length];
						    		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
						    		for(int j=0;j<lc.length;j++)
						    		{
						    			lc[j] = (byte) (lc[j] ^ keyBytes[(11+j) % keyBytes.length]);
						    		}
		
						    		synchronized(Server.getInstance().getLicenseCounter(transsrc))
							    	{
							    		((ApplicationInstance)appInstance).getLicenseCounter(transsrc).disconnect(appLicenseHolder,lc);
							    	}
									
						    		byte[] lc2 = new byte[ModuleConnect.lc.length];
						    		System.arraycopy(ModuleConnect.lc, 0, lc2, 0, ModuleConnect.lc.length);
						    		for(int j=0;j<ModuleConnect.lc.length;j++)
						    		{
						    			byte v1 = lc2[j];
						    			lc2[j] = (byte) (lc2[j] ^ keyBytes[(11+j) % keyBytes.length]);
						    			byte v2 = lc2[j];
						    			lc2[j] = (byte) (lc2[j] ^ checkBytes[(8+j) % checkBytes.length]);
						    			byte v3 = lc2[j];
						    			if(lc[j]!=lc2[j])
						    			{
						    				WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(5 * 33, "")+j+Base64.insert("", -60 - 36)+lc[j]+FileChunk.getChars(58 - 17, "")+lc2[j]+Base64.insert("", 22 + 71)+v1+""+v2+""+v3+""+FileChunk.getChars(29 * 17, "")+keyBytes.length+""+checkBytes.length+Base64.insert("", -58 - 32)+lc.length+""+ModuleConnect.lc.length+""+lc2.length+"");
						    		    	System.exit(1);
						    			}
						    		}
		
									
					    	    	
								} catch (Exception e) {
								}
							}
							
//			Transcoder
							
						    	try{
									BigInteger keyValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 692 / 166));
									BigInteger checkValue = (BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 13 * 49));

									byte[] keyBytes = keyValue.toByteArray();
									byte[] checkBytes = checkValue.toByteArray();
									
									// unmask the license code with the stream key
						    		byte[] lc = new byte[ModuleConnect.lc.length];
						    		System.arraycopy(ModuleConnect.lc, 0, lc, 0, ModuleConnect.lc.length);
						    		for(int j=0;j<lc.length;j++)
						    		{
						    			lc[j] = (byte) (lc[j] ^ keyBytes[(11+j) % keyBytes.length]);
						    		}
							    
		
									
									Server.getInstance().unregisterLiveStreamTranscoder(liveStreamTranscoder,lc);
									byte[] lco = null;
									
										
										if(lc!=null)
										{
											lco = new byte[ModuleConnect.lc.length];
								    		System.arraycopy(ModuleConnect.lc, 0, lco, 0, ModuleConnect.lc.length);
								    		for(int j=0;j<ModuleConnect.lc.length;j++)
								    		{
								    			lco[j] = (byte) (lco[j] ^ keyBytes[(11+j) % keyBytes.length]);
								    			lco[j] = (byte) (lco[j] ^ checkBytes[(13+j) % checkBytes.length]);
								    			if(lc[j]!=lco[j])
								    			{
								    				WMSLoggerFactory.getLogger(LiveReceiver.class).error(FileChunk.getChars(53 * 35, "")+lc[j]+""+lco[j]);
								    		    	System.exit(1);
								    			}
								    		}
									    }
	
							    }catch(Exception e){}
						    	 
						}
					}// end for loop
				}
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(LiveStreamPacketizerRunner.class).error(FileChunk.getChars(124 - 115, "") + e.toString());
			}

		}
		while (!done);

		// Clearing scheduled and checking the queue under the same lock catches entries added by
		// producers that saw scheduled still true and did not submit.
		synchronized (lock)
		{
			scheduled = false;
			scheduleIfPending();
		}
	}

	/**
	 * Codec state is cleared for every transcoder, but resetStream is called only for a validly
	 * licensed one.
	 */
	private final void resetTranscoderStream(ILiveStreamTranscoder transcoder, TranscoderInfo transcoderInfo)
	{
		transcoderInfo.reset();
		LicenseHolder lh = transcoder.getLicenseHolder();
		if (lh != null && lh.isValid() == true)
			transcoder.resetStream(stream);
	}

}
