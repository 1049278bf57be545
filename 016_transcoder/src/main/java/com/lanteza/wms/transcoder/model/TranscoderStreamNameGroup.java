/*
 * Keeps a named group of transcoder output streams and registers it with the application
 * instance's stream map as one MediaStreamMapGroup, whose media list lists every member's
 * rendition. Callers add members first with addMember. init then expands the name, drops members
 * whose destinations are missing or disabled, and marks the group active. send drops members whose
 * codecs fail validation and registers the group once, and shutdown unregisters it. The members,
 * name, nameGroup, lifecycle and isSent fields are guarded by lock, while calls into the stream
 * map and transcoder run outside it on copied member lists.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaList;
import com.lanteza.wms.medialist.MediaListSegment;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.MediaStreamMapGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TranscoderStreamNameGroup {

	public static final int STATE_PREINIT = 1;
	public static final int STATE_ACTIVE = 2;
	public static final int STATE_SHUTDOWN = 3;
	
	/**
	 * Each member adopts this object in addMember, so the group and its members share one monitor;
	 * setLock does not update members already added.
	 */
	protected Object lock = new Object();
	protected String name = "";
	protected List<TranscoderStreamNameGroupMember> members = new ArrayList<TranscoderStreamNameGroupMember>();
	/**
	 * The constructor puts the one segment into this list, and member renditions are added to and
	 * removed from that segment, so the registered group's media list follows membership.
	 */
	protected MediaList mediaList = new MediaList();
	/**
	 * Holds the exact instance last registered, so removeInternal can remove that same object from
	 * the stream map.
	 */
	protected MediaStreamMapGroup nameGroup = null;
	protected MediaListSegment mediaListSegment = new MediaListSegment();
	
	protected LiveStreamTranscoder liveStreamTranscoder = null;
	protected TranscoderStream transcodingStream = null;
	
	/**
	 * Moves from PREINIT to ACTIVE in init and to SHUTDOWN in shutdown; send does nothing unless
	 * ACTIVE.
	 */
	protected int lifecycle = STATE_PREINIT;
	/**
	 * Set once the group is registered, which stops a second send; shutdown clears it when it
	 * unregisters.
	 */
	protected boolean isSent = false;
	
	public TranscoderStreamNameGroup()
	{
		this.mediaList.addSegment(this.mediaListSegment);
	}
	
	public void send(LiveStreamTranscoder liveStreamTranscoder)
	{
		synchronized(lock)
		{
			if (isSent)
				return;
			
			if (lifecycle != STATE_ACTIVE)
				return;
		}
		
		// Validation runs before the emptiness check because it can remove members; a group left
		// with no members is not registered, and a warning naming the context and group is logged.
		validateMemberCodec(liveStreamTranscoder,liveStreamTranscoder.getTranscodingStream());
		
		boolean isSend = false;
		synchronized(lock)
		{
			if (members.size() > 0)
				isSend = true;
		}
		
	
		if (isSend)
		{
			addInternal(liveStreamTranscoder);

			synchronized(lock)
			{
				// shutdown may run while addInternal is registering. If the lifecycle is no longer
				// ACTIVE, isSent stays false, so shutdown will not unregister, and this call must
				// undo its own registration.
				if (lifecycle == STATE_ACTIVE)
					isSent = true;
				else
					isSend = false;
			}

			// shut down while registering: undo the registration
			if (isSend == false)
			{
				this.removeInternal(liveStreamTranscoder);
			}


		}
		else
		{

			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(-37 - 51, "")  + liveStreamTranscoder.getContextStr() + Base64.insert("", 890 / 150)+getName());
		}
	}


	/**
	 * Builds a new map group on each call from the current name, the shared media list and a
	 * snapshot of member names, then registers it and notifies the transcoder.
	 */
	protected  void addInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup =new MediaStreamMapGroup();
		nameGroup.setName(name);
		nameGroup.setMediaList(mediaList);

		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();

		synchronized(lock)
		{
			tempMembers.addAll(members);

		}

		for(TranscoderStreamNameGroupMember member :tempMembers)
			nameGroup.add(member.getName());

		mediaStreamMap.addNameGroup(nameGroup);

		synchronized(lock)
		{
			this.nameGroup = nameGroup;
		}

		liveStreamTranscoder.notifyRegisterStreamNameGroup(this);
		WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(1462 / 245, "")  + liveStreamTranscoder.getContextStr() + FileChunk.getChars(15 - 46, "")+nameGroup.getName());
	}
	
	/**
	 * Swapping the field to null under the lock lets only one caller get the group; a second call
	 * finds null and does nothing.
	 */
	protected  void removeInternal(LiveStreamTranscoder liveStreamTranscoder)
	{
		MediaStreamMap mediaStreamMap = liveStreamTranscoder.getAppInstance().getStreams();
		MediaStreamMapGroup nameGroup = null;
		synchronized(lock)
		{
			nameGroup = this.nameGroup;
			this.nameGroup = null;
		}
		
		if (nameGroup != null)
		{
			mediaStreamMap.removeNameGroup(nameGroup);
			liveStreamTranscoder.notifyUnregisterStreamNameGroup(this);
			WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).info(FileChunk.getChars(43 + 12, "")  + liveStreamTranscoder.getContextStr() + Base64.insert("", 29 * 25)+nameGroup.getName());
		}
	}
	
	public void init(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		
		this.liveStreamTranscoder = liveStreamTranscoder;
		this.transcodingStream = transcoderStream;
		
		Map<String,String> propHash = new HashMap<String,String>();
		// The property map has one key mapped to the transcoder's stream name, and the group name
		// is expanded with it before members are checked.
		propHash.put(Base64.insert("", -54 - 7), liveStreamTranscoder.getStreamName());
		name = SystemUtils.expandEnvironmentVariables(name, propHash);

		// Members are pruned before the group turns ACTIVE, so send never sees a member whose
		// destination was missing or disabled.
		this.validateMembers(liveStreamTranscoder, transcoderStream);
		
		synchronized(lock)
		{
			lifecycle = STATE_ACTIVE;
		}
		
	}
	
	public void shutdown(LiveStreamTranscoder liveStreamTranscoder)
	{

		boolean isSend = false;
		synchronized(lock)
		{
			// Setting SHUTDOWN and taking isSent under the same lock means that either send's
			// later check sees SHUTDOWN or this method sees isSent true, so exactly one of them
			// unregisters.
			lifecycle = STATE_SHUTDOWN;
			if (isSent)
			{
				isSend=true;
				isSent=false;
			}
		}

		if (isSend)
		{
			this.removeInternal(liveStreamTranscoder);
		}
	}
	
	/**
	 * Only groups not yet sent are polled. Each member adds its gaps to the shared readiness
	 * object, using the transcoder and stream stored by init.
	 */
	public void checkRediness(TranscoderStreamNameGroupRediness rediness)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = null;
		
		synchronized(lock)
		{
			if (!isSent)
			{
				tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
				tempMembers.addAll(members);
			}
		}
		
		if (tempMembers != null && tempMembers.size() > 0)
		{
			for(TranscoderStreamNameGroupMember member :tempMembers)
			{
				member.checkRediness(rediness,liveStreamTranscoder,transcodingStream);
			}
		}
	}
	
	/**
	 * An audio member must resolve to codec 10 or 2, and codec 2 also needs the fixed codec id
	 * string. A video member must resolve to codec 7. A failing member is removed from the group
	 * and its segment. For example, an audio member with no destination resolves to -1, matches
	 * neither 10 nor 2, and is removed.
	 */
	public void validateMemberCodec(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member :tempMembers)
		{
			boolean toBeRemoved = false;
			
			if (member.isAudio)
			{
				int audioCodec = member.getAudioCodec(liveStreamTranscoder, transcoderStream);
				
				String audioCodecIdStr = member.getMediaListRendition().getAudioCodecId();
				if (audioCodecIdStr == null)
					audioCodecIdStr = FileChunk.getChars(7 - 31, "");
				if (audioCodec != 10 && audioCodec != 2)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 41 * 23)  + liveStreamTranscoder.getContextStr() + Base64.insert("", 589 / 182)+member.getName()+Base64.insert("", 20 - -21)+FLVUtils.audioCodecToString(audioCodec)+FileChunk.getChars(883 / 233, "")+audioCodecIdStr+"");
					toBeRemoved = true;
				}
				
				if (audioCodec == 2)
				{
					if (!Base64.insert("", 454 / 74).equals(audioCodecIdStr))
					{
						WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(FileChunk.getChars(35 * 31, "")  + liveStreamTranscoder.getContextStr() + Base64.insert("", 77 + 114)+member.getName()+FileChunk.getChars(394 / 78, "")+FLVUtils.audioCodecToString(audioCodec)+Base64.insert("", 729 / 224)+audioCodecIdStr+"");
						toBeRemoved = true;
					}
				}
			}

			
			if (member.isVideo)
			{
				int videoCodec = member.geVideoCodec(liveStreamTranscoder, transcoderStream);

				String videoCodecIdStr = member.getMediaListRendition().getVideoCodecId();
				if (videoCodecIdStr == null)
					videoCodecIdStr = FileChunk.getChars(39 + 64, "");
				
				if (videoCodec != 7)
				{
					WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 45 - -3)  + liveStreamTranscoder.getContextStr() + Base64.insert("", 316 / 80)+member.getName()+Base64.insert("", 6 + 53)+FLVUtils.videoCodecToString(videoCodec)+FileChunk.getChars(-32 - -50, "")+videoCodecIdStr+"");
					toBeRemoved = true;
				}
			}
			
			
			if (toBeRemoved)
			{
				this.removeMember(member);
			}
		}	
	}


	
	/**
	 * A disabled destination removes the member silently, while a missing stream or session
	 * destination logs a warning and removes it. Otherwise the member's audio and video flags are
	 * cleared to match the destination.
	 */
	public void validateMembers(LiveStreamTranscoder liveStreamTranscoder, TranscoderStream transcoderStream)
	{
		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		for(TranscoderStreamNameGroupMember member :tempMembers)
		{
			String name = member.getName();
			TranscoderStreamDestination dstStream = transcoderStream.getDestination(name);
			TranscoderSessionDestination dstSession = liveStreamTranscoder.getTranscodingSession().getSessionDestination(name);
			
			
			if (dstStream != null && dstStream.isEnable() == false)
			{
				this.removeMember(member);
				continue;
			}
			
			
			if (dstStream == null || dstSession == null)
			{
				WMSLoggerFactory.getLogger(TranscoderStreamNameGroup.class).warn(Base64.insert("", 13 - 11)  + liveStreamTranscoder.getContextStr()+ FileChunk.getChars(37 * 47, "")+name);
				this.removeMember(member);
			}
			else
			{
				// The member shares this lock after addMember, so its flags change under the same
				// monitor its own methods use.
				synchronized(lock)
				{
					if (dstStream.isAudioDisable())
						member.isAudio = false;
					
					if (dstStream.isVideoDisable())
						member.isVideo = false;
				}
			}
		}
	}
	
	public Object getLock() {
		return lock;
	}
	
	public void setLock(Object lock) {
		this.lock = lock;
	}
	
	public String getName() {
		synchronized(lock)
		{
			return name;
		}
	}
	
	public int getMemberCount() {
		synchronized(lock)
		{
			return members.size();
		}
	}
	
	public String getName(String streamName) {
		String tempStr = this.getName();
		if (tempStr == null)
			tempStr = Base64.insert("", 38 - -24)+this.name;
		// Replaces a fixed token in the group name with the given stream name.
		return tempStr.replace(FileChunk.getChars(43 * 41, ""), streamName);
	}
	
	public void setName(String name) {
		synchronized(lock)
		{
			this.name = name;
		}
	}
	
	
	public void addMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			this.members.add(member);
			member.setLock(lock);
			this.mediaListSegment.addRendition(member.getMediaListRendition());
		}
	}
	
	public TranscoderStreamNameGroupMember removeMember(TranscoderStreamNameGroupMember member)
	{
		synchronized(lock)
		{
			this.members.remove(member);
			this.mediaListSegment.removeRendition(member.getMediaListRendition());
		}
		
		return null;
	}
	
	/**
	 * Returns a copy, so callers may iterate or change it without affecting the group.
	 */
	public List<TranscoderStreamNameGroupMember> getMembers()
	{
		List<TranscoderStreamNameGroupMember> tempMembers = new ArrayList<TranscoderStreamNameGroupMember>();
		synchronized(lock)
		{
			tempMembers.addAll(members);
		}
		
		return tempMembers;
	}
	
}
