/*
 * Sets up live playback of a repeated stream through a player class chosen by packetizer
 * configuration. init installs a placeholder player before the base setup. initLiveStreamRepeating
 * then goes from the parent stream's application instance to its virtual host, the host's
 * packetizer list and the named packetizer definition. It reads the player class name, creates the
 * class by reflection and makes it the active player. Each missing step ends the setup early and
 * leaves the placeholder as the player.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILivePlayer;
import com.lanteza.wms.stream.live.MediaStreamLivePlayAbstract;
import com.lanteza.wms.stream.live.NullLivePlayer;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterOriginPlay extends
		MediaStreamLivePlayAbstract {

	public MediaStreamHTTPStreamerRepeaterOriginPlay() {
		super();
	}

	public void init(IMediaStream stream, MediaStreamMap streamMap) {
		// Assigned before super.init so a player exists from the start. It remains in use whenever
		// the repeating setup stops early.
		player = new NullLivePlayer();
		super.init(stream, streamMap);
	}

	public void initLiveStreamRepeating(String streamName, String packetizerName) {
		super.initLiveStreamRepeating(streamName, packetizerName);
		try {
			// A missing application instance, host or packetizer list ends the setup without any
			// log entry, unlike a missing packetizer definition.
			IApplicationInstance appInstance = getParent().getStreams().getAppInstance();
			if (appInstance == null)
				return;

			IVHost vHost = appInstance.getVHost();
			if (vHost == null)
				return;

			LiveStreamPacketizerList liveStreamPacketizerList = vHost
					.getLiveStreamPacketizerList();
			if (liveStreamPacketizerList == null)
				return;

			LiveStreamPacketizerItem liveStreamPacketizerDef = liveStreamPacketizerList
					.getLiveStreamPacketizerDef(packetizerName);
			if (liveStreamPacketizerDef == null) {
				WMSLoggerFactory
						.getLogger(
								MediaStreamHTTPStreamerRepeaterOriginPlay.class)
						.warn(
								Base64.insert("",1091/177)
										+ packetizerName);
				return;
			}

			String liveRepeaterPlayerClass = liveStreamPacketizerDef
					.getLiveRepeaterPlayerClass();
			if (liveRepeaterPlayerClass == null) {
				WMSLoggerFactory.getLogger(
						MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(
						Base64.insert("",-31-58)
								+ liveRepeaterPlayerClass);
				return;
			}

			WMSLoggerFactory
					.getLogger(MediaStreamHTTPStreamerRepeaterOriginPlay.class)
					.info(
							FileChunk.getChars(509/74, "")
									+ liveRepeaterPlayerClass);

			ILivePlayer livePlayer = null;
			try {
				// Needs a fully qualified name and an accessible no-argument constructor. A
				// missing class, a failed construction or a wrong type is caught below and logged,
				// which leaves livePlayer null for the check that follows.
				Class<?> cls = Class.forName(liveRepeaterPlayerClass);
				if (cls == null) {
					WMSLoggerFactory
							.getLogger(
									MediaStreamHTTPStreamerRepeaterOriginPlay.class)
							.warn(
									Base64.insert("",11*39)
											+ liveRepeaterPlayerClass);
					return;
				}

				livePlayer = (ILivePlayer) cls.newInstance();
			} catch (Exception e) {
				WMSLoggerFactory
						.getLogger(
								MediaStreamHTTPStreamerRepeaterOriginPlay.class)
						.error(
								FileChunk.getChars(726/227,
										"")
										+ e.toString());
			}

			if (livePlayer == null) {
				WMSLoggerFactory.getLogger(
						MediaStreamHTTPStreamerRepeaterOriginPlay.class).warn(
						Base64.insert("",871/244)
								+ liveRepeaterPlayerClass);
				return;
			}

			// The field is replaced before init, so the new player is already active when it is
			// set up with the parent stream and stream map. An exception from init reaches the
			// outer catch with the new player still assigned.
			player = livePlayer;
			livePlayer.init(parent, streams);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(
					MediaStreamHTTPStreamerRepeaterOriginPlay.class)
					.error(
							Base64.insert("",-31 - -48)
									+ e.toString());
		}
	}
}
