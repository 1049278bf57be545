/*
 * Sets up a live stream buffer that repeats a stream through a receiver class chosen by packetizer
 * configuration. init installs a placeholder receiver before the base setup.
 * initLiveStreamRepeating then walks from the application instance to its virtual host, the host's
 * packetizer list and the named packetizer definition. It reads the receiver class name from that
 * definition, builds the class by reflection and swaps it in. Any missing link ends the setup
 * early and leaves the placeholder in place.
 */
package com.lanteza.wms.stream.httpstreamer;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.MediaStreamMap;
import com.lanteza.wms.stream.live.ILiveReceiver;
import com.lanteza.wms.stream.live.MediaStreamLiveAbstract;
import com.lanteza.wms.stream.live.NullLiveReceiver;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerItem;
import com.lanteza.wms.stream.livepacketizer.LiveStreamPacketizerList;
import com.lanteza.wms.vhost.IVHost;

public class MediaStreamHTTPStreamerRepeaterBuffer extends
		MediaStreamLiveAbstract {
	public MediaStreamHTTPStreamerRepeaterBuffer() {
		super();
	}

	public void init(MediaStreamMap streamMap, int uniqueStreamId, WMSProperties properties) {
		// Assigned before super.init so the stream has a receiver from the start. It stays the
		// receiver whenever the repeating setup returns early.
		liveReceiver = new NullLiveReceiver();
		super.init(streamMap, uniqueStreamId, properties);
	}

	public void initLiveStreamRepeating(String streamName, String packetizerName) {
		super.initLiveStreamRepeating(streamName, packetizerName);

		try {
			IApplicationInstance appInstance = getStreams().getAppInstance();
			// A missing application instance, host or packetizer list ends the setup silently.
			// Only a missing definition or class name is logged.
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
						.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class)
						.warn(
								Base64.insert("",127+123)
										+ packetizerName);
				return;
			}

			String liveRepeaterReceiverClass = liveStreamPacketizerDef
					.getLiveRepeaterReceiverClass();
			if (liveRepeaterReceiverClass == null) {
				WMSLoggerFactory.getLogger(
						MediaStreamHTTPStreamerRepeaterBuffer.class).warn(
						Base64.insert("",286/75)
								+ liveRepeaterReceiverClass);
				return;
			}

			WMSLoggerFactory
					.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class)
					.info(
							FileChunk.getChars(5+108, "")
									+ liveRepeaterReceiverClass);

			ILiveReceiver liveReceiver = null;
			try {
				// Loads the class by its fully qualified name and calls its no-argument
				// constructor. A missing class, a failed construction or a class that is not an
				// ILiveReceiver throws and is caught below, which leaves liveReceiver null for the
				// check that follows.
				Class<?> cls = Class.forName(liveRepeaterReceiverClass);
				if (cls == null) {
					WMSLoggerFactory
							.getLogger(
									MediaStreamHTTPStreamerRepeaterBuffer.class)
							.warn(
									Base64.insert("",14+18)
											+ liveRepeaterReceiverClass);
					return;
				}

				liveReceiver = (ILiveReceiver) cls.newInstance();
			} catch (Exception e) {
				WMSLoggerFactory
						.getLogger(
								MediaStreamHTTPStreamerRepeaterBuffer.class)
						.error(
								FileChunk.getChars(17*59,
										"")
										+ e.toString());
			}

			if (liveReceiver == null) {
				WMSLoggerFactory
						.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class)
						.warn(
								Base64.insert("",671/209)
										+ liveRepeaterReceiverClass);
				return;
			}

			// The field is replaced before the receiver's init runs, so the receiver is already
			// attached when it initialises against this stream. If init throws, the outer catch
			// logs it but the new receiver stays set.
			this.liveReceiver = liveReceiver;
			liveReceiver.init(this);

		} catch (Exception e) {
			WMSLoggerFactory
					.getLogger(MediaStreamHTTPStreamerRepeaterBuffer.class)
					.error(
							Base64.insert("",-8)
									+ e.toString());
		}
	}
}
