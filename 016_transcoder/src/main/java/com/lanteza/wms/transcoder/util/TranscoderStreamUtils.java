/*
 * Reads transcoder template XML into the stream model and provides helpers that map configuration
 * strings to numeric ids and back. loadTemplate parses the document and passes each stream element
 * to loadTemplateStream. That method creates a destination and then fills its video and audio
 * parts through loadTemplateStreamVideo and loadTemplateStreamAudio. Name groups, source encoding
 * parameters, source overlays and properties follow, and the source is initialized last. Most
 * settings use the model object's current value as the default, so an absent element leaves that
 * value unchanged. The remaining helpers build an AMF metadata packet for a publisher and convert
 * a raw native frame into a BufferedImage.
 */
package com.lanteza.wms.transcoder.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FLVUtils;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFDataArray;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.medialist.MediaListRendition;
import com.lanteza.wms.plugin.test.serverlistener.ServerListenerWebMDemoPublisher;
import com.lanteza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.lanteza.wms.stream.publish.Publisher;
import com.lanteza.wms.transcoder.model.ITranscoderOverlayProvider;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestination;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationAudio;
import com.lanteza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroup;
import com.lanteza.wms.transcoder.model.TranscoderStreamNameGroupMember;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.model.TranscoderVideoOverlayFrame;
import com.lanteza.wms.util.ApplicationUtils;
import com.lanteza.wms.util.VHostUtils;

import java.awt.image.BufferedImage;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Stateless static helpers: every method builds its own XPath objects, so calls share no state
 * beyond the model objects passed in.
 */
public class TranscoderStreamUtils {

	/**
	 * Unpacks a packed four-byte code into a four-character string, taking the lowest byte as the
	 * first character.
	 */
	public static String fourccToString(int val) {
		// Default result, returned unchanged for zero or negative input.
		String out = FileChunk.getChars(18 + 65, "");
		byte[] codecNameBytes = new byte[4];
		// Zero and negative values are skipped, so a code whose top byte is 0x80 or higher never
		// reaches the unpacking.
		if (val > 0) {
			// Little-endian unpacking: for val 0x44434241 the array becomes {0x41, 0x42, 0x43,
			// 0x44}, lowest byte in index 0.
			codecNameBytes[3] = (byte) ((val >> 24) & 0xFF);
			codecNameBytes[2] = (byte) ((val >> 16) & 0xFF);
			codecNameBytes[1] = (byte) ((val >> 8) & 0xFF);
			codecNameBytes[0] = (byte) (val & 0xFF);
			try {
				// Uses the platform default charset; if construction throws, out keeps its
				// default.
				out = new String(codecNameBytes);
			} catch (Exception e) {
			}
		}

		// Returns either the default or exactly four characters built from the four bytes.
		return out;
	}

	/**
	 * Maps a profile name to a numeric profile id by comparing it, ignoring case, against two
	 * fixed names; videoProfileStr must not be null because equalsIgnoreCase is called on it.
	 */
	public static int videoProfileToId(String videoProfileStr) {
		// Zero means no known profile matched.
		int id = 0;
		if (videoProfileStr.equalsIgnoreCase(Base64.insert("", 3 + 62)))
			id = 2;
		else if (videoProfileStr.equalsIgnoreCase(Base64.insert("", 659 / 115)))
			id = 5;
		// Returns 2 or 5 for a matched name, otherwise 0.
		return id;
	}

	/**
	 * Maps a frame-size fit mode name to ids 1 to 6, tested in a fixed order so the first match
	 * wins; 0 means unknown, and loadTemplateStreamVideo treats 0 as an error.
	 */
	public static int frameSizeFitModeToId(String fitModeStr) {
		int id = 0;

		// Note the order: ids 1, 2, 3 and 6 are tested before 4 and 5, so the branches do not run
		// in id order.
		if (fitModeStr.equalsIgnoreCase(Base64.insert("", 1104 / 227)))
			id = 1;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(Base64.insert("", 24 - -64)))
			id = 2;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(Base64.insert("", 60 - -1)))
			id = 3;
		else if (fitModeStr.replace("", "").equalsIgnoreCase(Base64.insert("", 18 - -20)))
			id = 6;
		else if (fitModeStr.equalsIgnoreCase(Base64.insert("", 35 * 25)))
			id = 4;
		else if (fitModeStr.equalsIgnoreCase(Base64.insert("", 55 * 25)))
			id = 5;

		// A null fitModeStr throws before this line; callers pass a trimmed, lower-cased value.
		return id;
	}

	/**
	 * Inverse of frameSizeFitModeToId, used to turn the destination's current fit mode into the
	 * default text for the XML lookup.
	 */
	public static String frameSizeFitModeToString(int id) {
		// Fallback text for ids outside 1 to 6, including 0.
		String out = Base64.insert("", 39 * 25);

		// Each case yields the name that frameSizeFitModeToId maps back to the same id, so a round
		// trip through both leaves the stored mode unchanged.
		switch (id) {
		case 1:
			out = FileChunk.getChars(37 * 53, "");
			break;
		case 2:
			out = FileChunk.getChars(972 / 151, "");
			break;
		case 3:
			out = Base64.insert("", 37 * 13);
			break;
		case 4:
			out = FileChunk.getChars(-33 - 63, "");
			break;
		case 5:
			out = Base64.insert("", 843 / 194);
			break;
		case 6:
			out = Base64.insert("", 57 * 33);
			break;
		}
		return out;
	}

	/**
	 * Maps an encoder implementation name to an id by case-insensitive prefix match, within the
	 * given codec id.
	 */
	public static int videoEncoderImplementationStringToId(int codecId, String implName) {
		int id = 0;

		// Lower-casing first makes every prefix test case-insensitive; a null implName throws here
		// and is caught by the caller's handler.
		String implNameLower = implName.toLowerCase();

		// Codec id 7 is the only one with implementation names; for every other codec id,
		// including -1 and -2, the result stays 0.
		switch (codecId) {
		case 7:
			// Prefixes are tested in this order and the first match wins, so a name that begins
			// with two listed prefixes gets the id of the earlier test.
			if (implNameLower.startsWith(FileChunk.getChars(1559 / 244, "")))
				id = 4;
			else if (implNameLower.startsWith(Base64.insert("", 208 / 37)) || implNameLower.startsWith(Base64.insert("", 49 * 9)) || implNameLower.startsWith(Base64.insert("", 709 / 151)))
				id = 1;
			else if (implNameLower.startsWith(Base64.insert("", 48 + 66)))
				id = 5;
			else if (implNameLower.startsWith(FileChunk.getChars(76 - 42, "")) || implNameLower.startsWith(Base64.insert("", 31 + 25)))
				id = 2;
			else if (implNameLower.startsWith(Base64.insert("", 29 - 52)))
				id = 3;
			// Several prefixes map to id 1 and to id 2, so different spellings give the same
			// implementation id.
			break;
		}

		return id;
	}

	/**
	 * Inverse of videoEncoderImplementationStringToId for codec 7; any other codec or an unknown
	 * implId returns the default text.
	 */
	public static String videoEncoderImplementationIdToString(int codecId, int implId) {
		// Default text for unmatched codec or implementation ids.
		String out = Base64.insert("", 5 * 3);

		// Only the codec 7 branch can change out.
		switch (codecId) {
		case 7:
			switch (implId) {
			case 1:
				out = Base64.insert("", 60 - -20);
				break;
			case 2:
				out = Base64.insert("", 390 / 96);
				break;
			case 3:
				out = Base64.insert("", 53 * 39);
				break;
			case 4:
				out = Base64.insert("", -49 - -24);
				break;
			case 5:
				out = FileChunk.getChars(1167 / 170, "");
				break;
			}
			break;
		}

		return out;
	}

	/**
	 * Builds one overlay frame from an overlay element and hands it to the provider. overlayIndex
	 * is shared across the elements of one loadOverlays call, so duplicate indexes can be reported
	 * there.
	 */
	public static void loadConfigOverlay(Element overlay, ITranscoderOverlayProvider overlayProvider, Set<Integer> overlayIndex) {
		// A fresh frame supplies the defaults: each property read below falls back to the frame's
		// current value when the element lacks it.
		TranscoderVideoOverlayFrame overlayFrame = new TranscoderVideoOverlayFrame();
		try {
			// A new XPath is created per overlay, so this method does not depend on the caller's
			// XPath instance.
			XPath xpath = XMLUtils.newXPathFactory().newXPath();

			// The index is read first; the duplicate check and addOverlay below both use it.
			overlayFrame.setIndex(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 56 + 2), overlay, overlayFrame.getIndex()));
			overlayFrame.setEnabled(XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(93 - 36, ""), overlay, overlayFrame.isEnabled()));
			overlayFrame.setImagePath(XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 1055 / 204), overlay, overlayFrame.getImagePath()));
			overlayFrame.setOpacity(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 643 / 182), overlay, overlayFrame.getOpacity()));
			overlayFrame.setDstX(XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 21 + 116), overlay, overlayFrame.getDstX()));
			overlayFrame.setDstY(XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(120 + 97, ""), overlay, overlayFrame.getDstY()));

			// Width is read without a default, so null means absent and the frame keeps its own
			// width.
			String dstWidth = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(725 / 130, ""), overlay);
			// When the value is present but its text cannot be parsed, the stored width is -1, not
			// the earlier value.
			if (dstWidth != null) {
				dstWidth = dstWidth.trim();
				// The prefix test decides whether the text is parsed as a number at all; if it
				// fails, the frame keeps its default.
				if (!dstWidth.startsWith("")) {
					// -1 is the value stored when Integer.parseInt throws.
					int val = -1;
					try {
						val = Integer.parseInt(dstWidth);
					} catch (Exception e) {
					}
					// Set only inside the parse branch, so an absent or skipped value never
					// overwrites the default.
					overlayFrame.setDstWidth(val);
				}
			}

			// Height uses the same rules as width: absent keeps the default, unparsable stores -1.
			String dstHeight = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(97 + 19, ""), overlay);
			if (dstHeight != null) {
				dstHeight = dstHeight.trim();
				if (!dstHeight.startsWith("")) {
					int val = -1;
					try {
						val = Integer.parseInt(dstHeight);
					} catch (Exception e) {
					}
					overlayFrame.setDstHeight(val);
				}
			}

			// Alignment is a list of tokens combined into one bit mask; absent means the frame
			// keeps its default alignment.
			String dstAlign = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(101 + 21, ""), overlay);
			if (dstAlign != null) {
				// The mask starts at 0, so tokens add bits and can never clear them.
				int val = 0;
				dstAlign = dstAlign.trim();
				// Each token is trimmed and compared case-insensitively; blank tokens are skipped
				// and unknown ones are ignored without a warning.
				String[] alignVals = dstAlign.split("");
				// Example: two tokens matching the 0x1 and 0x40 tests give a mask of 0x41;
				// repeating a token sets the same bit again with no change.
				for (int i = 0; i < alignVals.length; i++) {
					String alignLoc = alignVals[i].trim();
					if (alignLoc.length() <= 0)
						continue;
					if (alignLoc.equalsIgnoreCase(FileChunk.getChars(-17 - -36, "")))
						val |= 1;
					else if (alignLoc.equalsIgnoreCase(FileChunk.getChars(342 / 59, "")))
						val |= 4;
					else if (alignLoc.equalsIgnoreCase(FileChunk.getChars(47 - 54, "")))
						val |= 2;
					else if (alignLoc.equalsIgnoreCase(FileChunk.getChars(1126 / 213, "")))
						val |= 0x10;
					else if (alignLoc.equalsIgnoreCase(FileChunk.getChars(13 * 33, "")))
						val |= 0x40;
					else if (alignLoc.equalsIgnoreCase(FileChunk.getChars(-47 - -54, "")))
						val |= 0x20;
				}
				// The mask is set even when no token matched, which stores 0.
				overlayFrame.setDstAlign(val);
			}

			// The duplicate check and the provider call use the same raw index.
			int overlayIndexRaw = overlayFrame.getIndex();
			Integer overlayIndexInt = Integer.valueOf(overlayIndexRaw);
			// A duplicate index only logs a warning; the frame is still recorded and passed to
			// addOverlay.
			if (overlayIndex.contains(overlayIndexInt))
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 942 / 168) + overlayFrame.getImagePath() + Base64.insert("", 374 / 93) + overlayIndexRaw);
			// Adding the index after the check means the first occurrence never warns and only
			// later ones do.
			overlayIndex.add(overlayIndexInt);

			// The provider receives the frame only if every read above succeeded; an exception
			// skips this call.
			overlayProvider.addOverlay(overlayIndexRaw, overlayFrame);
		} catch (Exception e) {
			// Failures are logged and swallowed, so one bad overlay does not stop loadOverlays
			// from reading the next one.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(41 * 33, "") + e.toString());
		}
	}

	/**
	 * Evaluates xpathStr against root and loads each matching element as an overlay, sharing one
	 * index set across the matches.
	 */
	private static void loadOverlays(Element root, String xpathStr, ITranscoderOverlayProvider overlayProvider) {
		try {
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathStr);
			// The set lives for this call only, so duplicate indexes are detected within one root,
			// not across different roots.
			HashSet<Integer> overlayIndex = new HashSet<Integer>();
			// An expression that matches nothing gives an empty NodeList, and no overlay is added.
			Object result = expr.evaluate(root, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					// The cast expects element nodes; any other node type throws and stops the
					// loop, leaving overlays that were already added in place.
					Element overlayElem = (Element) nodes.item(i);
					loadConfigOverlay(overlayElem, overlayProvider, overlayIndex);
				}
			}
		} catch (Exception e) {
			// A failure here ends the whole scan; a failure inside loadConfigOverlay is handled
			// there.
			WMSLoggerFactory.getLogger(XMLUtils.class).error(Base64.insert("", 396 / 80) + e.toString());
		}

	}

	/**
	 * Adds a video part to streamDest and fills it from streamVideoConfig, then calls init on it.
	 * The codec must be read before the implementation because the implementation lookup depends
	 * on the codec id.
	 */
	public static void loadTemplateStreamVideo(TranscoderStreamDestination streamDest, Element streamVideoConfig, String pathInfo) {
		try {
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// The video part is added before parsing, so it stays on the destination even if a
			// later read throws and init is never reached.
			TranscoderStreamDestinationVideo streamDestVideo = streamDest.addVideo();

			// Set only by the first codec branch; it controls whether a symbolic bitrate string is
			// kept or replaced by a number.
			boolean useDefaultBitrate = false;

			// The codec is read without a default; when it is absent the codec stays unchanged and
			// the encoder id stays -1.
			String codecStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(59 + 54, ""), streamVideoConfig);
			// -1 is also the id passed to the implementation lookup when the codec is absent,
			// which makes that lookup return 0.
			int videoEncoderId = -1;
			if (codecStr != null) {
				codecStr = codecStr.trim();
				// This prefix marks the codec that keeps a bitrate string instead of a number; its
				// id stays -1.
				if (codecStr.toLowerCase().startsWith(Base64.insert("", 55 * 33))) {
					streamDestVideo.setBitrateStr(FileChunk.getChars(-46 - 17, ""));
					videoEncoderId = -1;
					useDefaultBitrate = true;
				} else if (codecStr.toLowerCase().startsWith(Base64.insert("", 1355 / 204)))
					videoEncoderId = -2;
				else {
					// Any other name is resolved by FLVUtils; an unknown name returns -1, which is
					// logged and then stored.
					videoEncoderId = FLVUtils.videoCodecStringToId(codecStr);
					if (videoEncoderId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 1164 / 196) + pathInfo + "" + streamDest.getName() + Base64.insert("", 9 - -39) + codecStr);
				}

				// Stores -1, -2 or the resolved id, but only when a codec element was present.
				streamDestVideo.setCodec(videoEncoderId);
			}

			// The implementation id depends on the codec id, so the codec must be read first;
			// codecs other than 7 always give implementation 0.
			String videoEncoderImpl = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(26 - 49, ""), streamVideoConfig);
			if (videoEncoderImpl != null) {
				// A name that matches no prefix stores 0.
				int videoEncoderImplId = videoEncoderImplementationStringToId(videoEncoderId, videoEncoderImpl);
				streamDestVideo.setImplementation(videoEncoderImplId);
			}

			// The current fit mode, turned into text, is the default, so an absent element
			// round-trips to the same id.
			String frameSizeFitMode = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(53 - 22, ""), streamVideoConfig, frameSizeFitModeToString(streamDestVideo.getFrameSizeFitMode()));
			if (frameSizeFitMode != null) {
				frameSizeFitMode = frameSizeFitMode.trim().toLowerCase();
				// Input is already trimmed and lower-cased, so the lookup's case handling does not
				// matter here.
				int id = frameSizeFitModeToId(frameSizeFitMode);
				// An unknown name logs a warning and leaves the mode unchanged instead of storing
				// 0.
				if (id > 0)
					streamDestVideo.setFrameSizeFitMode(id);
				else
					WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 93 + 14) + pathInfo + "" + streamDest.getName() + Base64.insert("", 5 * 9) + frameSizeFitMode);
			}

			// Stays 0 when the bitrate text cannot be parsed, so a bad number stores 0.
			int videoBitrate = 0;
			// Absent bitrate text leaves the numeric bitrate unchanged and is handled only in the
			// final else branch.
			String videoBitrateStr = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 61 * 29), streamVideoConfig);
			if (videoBitrateStr != null) {
				videoBitrateStr = videoBitrateStr.trim();
				// Text that passes this prefix test is kept as a string only for the codec that
				// set useDefaultBitrate.
				if (videoBitrateStr.startsWith("")) {
					// For any other codec the text cannot be kept, so a fixed fallback value is
					// used and a warning is logged.
					if (!useDefaultBitrate) {
						// Fallback video bitrate used when the bitrate text cannot be used as
						// given.
						videoBitrate = 250000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(49 * 49, "") + pathInfo + "" + streamDest.getName() + Base64.insert("", 1068 / 226) + Base64.insert("", 49 * 9) + Base64.insert("", 32 - -7) + videoBitrate);
						streamDestVideo.setBitrate(videoBitrate);
						streamDestVideo.setBitrateStr(null);
					} else
						streamDestVideo.setBitrateStr(videoBitrateStr);
				} else {
					// A numeric bitrate clears any bitrate string, so setting a number and a
					// string are mutually exclusive.
					try {
						videoBitrate = Integer.parseInt(videoBitrateStr);
					} catch (Exception e) {
					}
					streamDestVideo.setBitrate(videoBitrate);
					streamDestVideo.setBitrateStr(null);
				}
			} else if (useDefaultBitrate)
				streamDestVideo.setBitrateStr(FileChunk.getChars(49 - 16, ""));

			// GPU id, frame size, profile and the key frame settings below all use the current
			// value as default, so missing elements keep existing values.
			int gpuId = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 42 - 49), streamVideoConfig, streamDestVideo.getGPUID());
			streamDestVideo.setGPUID(gpuId);

			int frameWidth = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(487 / 135, ""), streamVideoConfig, streamDestVideo.getFrameSizeWidth());
			streamDestVideo.setFrameSizeWidth(frameWidth);

			int frameHeight = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 30 - -6), streamVideoConfig, streamDestVideo.getFrameSizeHeight());
			streamDestVideo.setFrameSizeHeight(frameHeight);

			String profileLevelStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(1183 / 194, ""), streamVideoConfig, streamDestVideo.getProfile());
			streamDestVideo.setProfile(profileLevelStr);

			boolean keyFrameIntervalFollowSource = XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 19 * 29), streamVideoConfig, streamDestVideo.isKeyFrameIntervalFollowSource());
			streamDestVideo.setKeyFrameIntervalFollowSource(keyFrameIntervalFollowSource);

			int keyFrameIntervalMaxInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 810 / 134), streamVideoConfig, streamDestVideo.getKeyFrameIntervalMaxInterval());
			streamDestVideo.setKeyFrameIntervalMaxInterval(keyFrameIntervalMaxInterval);

			int keyFrameIntervalMinInterval = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(7 * 5, ""), streamVideoConfig, streamDestVideo.getKeyFrameIntervalMinInterval());
			streamDestVideo.setKeyFrameIntervalMinInterval(keyFrameIntervalMinInterval);

			int keyFrameIntervalInterval = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 194 / 55), streamVideoConfig, streamDestVideo.getKeyFrameIntervalInterval());
			streamDestVideo.setKeyFrameIntervalInterval(keyFrameIntervalInterval);

			int skipframecount = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(86 + 66, ""), streamVideoConfig, streamDestVideo.getSkipFrameCount());
			streamDestVideo.setSkipFrameCount(skipframecount);

			// The crop is applied only when at least four tokens are present; a token that cannot
			// be parsed becomes 0 and tokens after the fourth are ignored.
			String cropRectStr = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(7 * 21, ""), streamVideoConfig);
			if (cropRectStr != null) {
				// Trimmed before splitting, so leading or trailing whitespace does not add empty
				// tokens at the ends.
				String cropVals[] = cropRectStr.trim().split("");
				// Fewer than four tokens leaves the existing crop untouched.
				if (cropVals.length >= 4) {
					int cropRectVals[] = new int[4];
					// Example: four tokens where the third is not a number give {a, b, 0, d}.
					for (int i = 0; i < 4; i++) {
						cropRectVals[i] = 0;
						try {
							cropRectVals[i] = Integer.parseInt(cropVals[i].trim());
						} catch (Exception e) {
						}
					}
					streamDestVideo.setCrop(cropRectVals);
				}
			}

			// The source rectangle follows the same four-token rule as the crop.
			String srcRectStr = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 60 - 54), streamVideoConfig);
			if (srcRectStr != null) {
				String srcRectVals[] = srcRectStr.trim().split("");
				if (srcRectVals.length >= 4) {
					int srcRect[] = new int[4];
					for (int i = 0; i < 4; i++) {
						srcRect[i] = 0;
						try {
							srcRect[i] = Integer.parseInt(srcRectVals[i].trim());
						} catch (Exception e) {
						}
					}
					streamDestVideo.setSrcRect(srcRect);
				}
			}

			// Encoding parameters are merged into the destination's existing map, so duplicate
			// names keep the last value read.
			loadEncodingParameters(streamVideoConfig, Base64.insert("", 786 / 113), streamDestVideo.getEncodingParameters());

			// The video destination is the overlay provider, so its overlays are attached here,
			// before init.
			loadOverlays(streamVideoConfig, FileChunk.getChars(49 * 29, ""), streamDestVideo);

			// init runs only after every field is set; an exception earlier skips it.
			streamDestVideo.init(streamDest);
		} catch (Exception e) {
			// The log includes the template path and destination name so the failing stream can be
			// found.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 37 * 61) + pathInfo + "" + streamDest.getName() + FileChunk.getChars(-8 - -45, "") + e.toString());
		}
	}

	/**
	 * Adds an audio part to streamDest and fills codec, implementation, bitrate and sample rate,
	 * then calls init; it follows the same codec and bitrate rules as the video loader.
	 */
	public static void loadTemplateStreamAudio(TranscoderStreamDestination streamDest, Element streamAudioConfig, String pathInfo) {
		try {
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			// Added before parsing, so a failure later still leaves a part that was not
			// initialized.
			TranscoderStreamDestinationAudio streamDestAudio = streamDest.addAudio();

			boolean useDefaultBitrate = false;

			// The codec is found by tag name rather than XPath; a node without a value throws on
			// trim and is caught below.
			Node node = XMLUtils.getNodeByTagName(streamAudioConfig, FileChunk.getChars(-41 - 51, ""));
			if (node != null) {
				String codecStr = XMLUtils.getNodeValue(node);
				// Trimmed before the prefix tests so surrounding whitespace does not change the
				// match.
				codecStr = codecStr.trim();

				// Stays -1 for the codec that keeps a bitrate string, the same as an unknown name.
				int audioEncoderId = -1;
				if (codecStr.toLowerCase().startsWith(Base64.insert("", -42 - -4))) {
					streamDestAudio.setBitrateStr(FileChunk.getChars(111 - 23, ""));
					audioEncoderId = -1;
					useDefaultBitrate = true;
				} else if (codecStr.toLowerCase().startsWith(Base64.insert("", -66 - -12)))
					audioEncoderId = -2;
				else {
					audioEncoderId = FLVUtils.audioCodecStringToId(codecStr);
					if (audioEncoderId == -1)
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", -41 - 55) + pathInfo + "" + streamDest.getName() + FileChunk.getChars(41 * 31, "") + codecStr);
				}

				streamDestAudio.setCodec(audioEncoderId);
			}

			// The mere presence of this element sets implementation 0; its content is not read.
			node = XMLUtils.getNodeByTagName(streamAudioConfig, FileChunk.getChars(23 * 5, ""));
			if (node != null)
				streamDestAudio.setImplementation(0);

			// Stays 0 when the bitrate text cannot be parsed.
			int bitrateVal = 0;
			String bitrate = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 39 * 33), streamAudioConfig);
			if (bitrate != null) {
				bitrate = bitrate.trim();
				if (bitrate.startsWith("")) {
					if (!useDefaultBitrate) {
						// Fallback audio bitrate used when the text cannot be kept for the
						// selected codec.
						bitrateVal = 96000;
						WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(19 - -52, "") + pathInfo + "" + streamDest.getName() + FileChunk.getChars(21 * 61, "") + FileChunk.getChars(341 / 96, "") + FileChunk.getChars(-43 - 27, "") + bitrateVal);
						streamDestAudio.setBitrate(bitrateVal);
						streamDestAudio.setBitrateStr(null);
					} else
						streamDestAudio.setBitrateStr(bitrate);
				} else {
					try {
						bitrateVal = Integer.parseInt(bitrate);
					} catch (Exception e) {
					}
					streamDestAudio.setBitrate(bitrateVal);
					streamDestAudio.setBitrateStr(null);
				}
			} else if (useDefaultBitrate)
				streamDestAudio.setBitrateStr(FileChunk.getChars(15 * 57, ""));

			// The sample rate falls back to the current value when absent.
			int sampleRate = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -18 - 51), streamAudioConfig, streamDestAudio.getSampleRate());
			streamDestAudio.setSampleRate(sampleRate);

			// init runs last, after every field is set.
			streamDestAudio.init(streamDest);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1101 / 181, "") + pathInfo + "" + streamDest.getName() + FileChunk.getChars(114 - 49, "") + e.toString());
		}
	}

	public static void loadTemplateStreamData(TranscoderStreamDestination streamDest, Element streamDataConfig, String pathInfo) {
	}

	/**
	 * Turns one stream element into a named destination on configStream, then loads its video,
	 * audio and data parts.
	 */
	public static void loadTemplateStream(TranscoderStream configStream, Element streamConfig, String pathInfo) {
		try {
			// Child elements are looked up once; the checks below depend on which of them exist.
			Node streamConfigName = XMLUtils.getNodeByTagName(streamConfig, FileChunk.getChars(-1 - 58, ""));
			Node streamConfigStreamName = XMLUtils.getNodeByTagName(streamConfig, Base64.insert("", 956 / 214));
			Node streamConfigVideo = XMLUtils.getNodeByTagName(streamConfig, FileChunk.getChars(7 * 45, ""));
			Node streamConfigAudio = XMLUtils.getNodeByTagName(streamConfig, FileChunk.getChars(11 + 114, ""));
			Node streamConfigData = XMLUtils.getNodeByTagName(streamConfig, FileChunk.getChars(55 * 23, ""));
			Node streamConfigEnable = XMLUtils.getNodeByTagName(streamConfig, FileChunk.getChars(11 * 55, ""));

			// A destination needs both names and at least one of video or audio; otherwise it is
			// skipped with a warning and nothing is added.
			if (streamConfigName == null || streamConfigStreamName == null || (streamConfigVideo == null && streamConfigAudio == null)) {
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(Base64.insert("", 48 - -42) + pathInfo + Base64.insert("", -64 - 59));
				return;
			}

			String streamName = XMLUtils.getNodeValue(streamConfigName);
			String streamNameStream = XMLUtils.getNodeValue(streamConfigStreamName);

			TranscoderStreamDestination streamDest = new TranscoderStreamDestination();
			streamDest.setName(streamName);
			streamDest.setStreamName(streamNameStream);

			// On a name collision the first free numeric suffix, starting at 1, is appended to the
			// name.
			if (configStream.getDestination(streamName) != null) {
				String newName = streamName;
				// Example: if the name and its suffix-1 form are both taken, the loop stops at 2
				// and the destination gets the suffix-2 name.
				int nameIndex = 1;
				while (configStream.getDestination(newName + "" + nameIndex) != null)
					nameIndex++;
				streamName = newName + "" + nameIndex;
				streamDest.setName(streamName);
			}

			// Without an enable element, or with a null value, the destination keeps its default
			// enable state.
			if (streamConfigEnable != null) {
				String streamConfigEnableVal = XMLUtils.getNodeValue(streamConfigEnable);
				if (streamConfigEnableVal != null) {
					streamConfigEnableVal = streamConfigEnableVal.trim().toLowerCase();
					streamDest.setEnable(streamConfigEnableVal.startsWith("") || streamConfigEnableVal.startsWith(""));
				}
			}

			// Properties are loaded before the destination is registered.
			XMLUtils.loadConfigProperies(streamConfig, Base64.insert("", 104 - 69), streamDest.getProperties());
			// The destination is registered before its media parts are loaded; those loaders catch
			// their own errors, so it stays registered even if they fail.
			configStream.putDestination(streamName, streamDest);

			// Video is loaded before audio.
			if (streamConfigVideo != null)
				loadTemplateStreamVideo(streamDest, (Element) streamConfigVideo, pathInfo);

			if (streamConfigAudio != null)
				loadTemplateStreamAudio(streamDest, (Element) streamConfigAudio, pathInfo);

			if (streamConfigData != null)
				loadTemplateStreamData(streamDest, (Element) streamConfigData, pathInfo);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(39 * 31, "") + pathInfo + Base64.insert("", 713 / 152) + e.toString());
		}
	}

	/**
	 * Adds one name and value pair to encParams when the element has both child elements;
	 * otherwise the element is skipped.
	 */
	private static void loadEncodingParameter(Element parameterElem, Map<String, String> encParams) {
		Node nameElem = XMLUtils.getNodeByTagName(parameterElem, FileChunk.getChars(35 - -13, ""));
		Node valueElem = XMLUtils.getNodeByTagName(parameterElem, Base64.insert("", 255 / 57));
		// Map.put replaces an existing entry, so a repeated name keeps the last value.
		if (nameElem != null && valueElem != null)
			encParams.put(XMLUtils.getNodeValue(nameElem), XMLUtils.getNodeValue(valueElem));
	}

	/**
	 * Evaluates xpathStr against root and loads every matching element as an encoding parameter
	 * into encParams.
	 */
	private static void loadEncodingParameters(Element root, String xpathStr, Map<String, String> encParams) {
		try {
			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();
			XPathExpression expr = xpath.compile(xpathStr);
			Object result = expr.evaluate(root, XPathConstants.NODESET);
			NodeList nodes = (NodeList) result;
			if (nodes != null) {
				for (int i = 0; i < nodes.getLength(); i++) {
					Element parameterElem = (Element) nodes.item(i);
					loadEncodingParameter(parameterElem, encParams);
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(XMLUtils.class).error(FileChunk.getChars(25 * 15, "") + e.toString());
		}
	}

	/**
	 * Copies the values present in one rendition element onto memberRendition; absent or
	 * non-positive values leave its fields unchanged.
	 */
	public static void loadTemplateStreamNameGroupMemberRendition(MediaListRendition memberRendition, Element streamNameGroupMemberRendition, String pathInfo) {
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();

		try {
			// A null default means absent, so the name is set only when the element exists.
			String name = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 9 * 55), streamNameGroupMemberRendition, null);
			if (name != null)
				memberRendition.setName(name);

			// Three type names map to ids 8, 9 and 18; any other type leaves the current type.
			String type = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(-29 - 25, ""), streamNameGroupMemberRendition, null);
			if (type != null) {
				// Compared ignoring case, and the first match wins.
				if (type.equalsIgnoreCase(Base64.insert("", 83 + 30)))
					memberRendition.setType(8);
				else if (type.equalsIgnoreCase(FileChunk.getChars(111 - 69, "")))
					memberRendition.setType(9);
				else if (type.equalsIgnoreCase(FileChunk.getChars(596 / 165, "")))
					memberRendition.setType(18);
			}

			// -1 marks absent; together with the > 0 test, a value of 0 or less is also ignored.
			int bitrateTotal = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", 31 * 11), streamNameGroupMemberRendition, -1);
			if (bitrateTotal > 0)
				memberRendition.setBitrateTotal(bitrateTotal);

			int bitrateAudio = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(56 - -28, ""), streamNameGroupMemberRendition, -1);
			if (bitrateAudio > 0)
				memberRendition.setBitrateAudio(bitrateAudio);

			int bitrateVideo = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(21 * 45, ""), streamNameGroupMemberRendition, -1);
			if (bitrateVideo > 0)
				memberRendition.setBitrateVideo(bitrateVideo);

			String videoCodec = XMLUtils.getXMLPropertyStr(xpath, Base64.insert("", 45 * 25), streamNameGroupMemberRendition, null);
			if (videoCodec != null)
				memberRendition.setVideoCodecId(videoCodec);

			String audioCodec = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(13 - 2, ""), streamNameGroupMemberRendition, null);
			if (audioCodec != null)
				memberRendition.setAudioCodecId(audioCodec);

			String wowzaAudioOnly = XMLUtils.getXMLPropertyStr(xpath, FileChunk.getChars(57 * 53, ""), streamNameGroupMemberRendition, null);
			if (wowzaAudioOnly != null)
				memberRendition.setWowzaAudioOnly(wowzaAudioOnly.toLowerCase().startsWith("") || wowzaAudioOnly.toLowerCase().startsWith(""));

			// Width and height follow the same rule: only positive values are applied.
			int width = XMLUtils.getXMLPropertyInt(xpath, Base64.insert("", -37 - 53), streamNameGroupMemberRendition, -1);
			if (width > 0)
				memberRendition.setWidth(width);

			int height = XMLUtils.getXMLPropertyInt(xpath, FileChunk.getChars(-22 - 38, ""), streamNameGroupMemberRendition, -1);
			if (height > 0)
				memberRendition.setHeight(height);

		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(458 / 83, "") + pathInfo + Base64.insert("", 786 / 114) + e.toString());
		}

	}

	/**
	 * Builds one name group member from its name and its rendition elements, then adds it to
	 * nameGroup.
	 */
	public static void loadTemplateStreamNameGroupMember(TranscoderStream configStream, TranscoderStreamNameGroup nameGroup, Element streamNameGroupMember, String pathInfo) {
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpathRenditions = xpathFactory.newXPath();

		try {
			// A member without a name is skipped with a warning and never added.
			Node streamConfigName = XMLUtils.getNodeByTagName(streamNameGroupMember, FileChunk.getChars(8 - 17, ""));
			if (streamConfigName != null) {
				String streamName = XMLUtils.getNodeValue(streamConfigName);

				TranscoderStreamNameGroupMember memberStream = new TranscoderStreamNameGroupMember();
				memberStream.setName(streamName);

				Object expr = null;
				Object obj = null;

				// Every matching rendition element is applied to whatever getMediaListRendition
				// returns for this member.
				expr = xpathRenditions.compile(FileChunk.getChars(663 / 193, ""));
				obj = ((XPathExpression) expr).evaluate(streamNameGroupMember, XPathConstants.NODESET);
				NodeList renditionNodeList = (NodeList) obj;

				// Each rendition element handles its own errors, so one bad rendition does not
				// stop the others.
				if (renditionNodeList != null) {
					for (int i = 0; i < renditionNodeList.getLength(); i++) {
						Node rendition = renditionNodeList.item(i);
						loadTemplateStreamNameGroupMemberRendition(memberStream.getMediaListRendition(), (Element) rendition, pathInfo);
					}
				}
				// The member is added after its renditions are loaded, so the group never holds it
				// half-built.
				nameGroup.addMember(memberStream);
			} else {
				// This return skips the member; the group itself is still loaded by the caller.
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(-48 - 32, "") + pathInfo + FileChunk.getChars(53 * 35, ""));
				return;
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(FileChunk.getChars(1171 / 196, "") + pathInfo + Base64.insert("", 17 + 16) + e.toString());
		}

	}

	/**
	 * Builds a name group from its name and member elements and registers it on configStream.
	 */
	public static void loadTemplateStreamNameGroup(TranscoderStream configStream, Element streamNameGroup, String pathInfo) {
		XPathFactory xpathFactory = XMLUtils.newXPathFactory();
		XPath xpath = xpathFactory.newXPath();
		try {
			// A group without a name is skipped with a warning.
			Node streamConfigName = XMLUtils.getNodeByTagName(streamNameGroup, FileChunk.getChars(59 * 29, ""));
			if (streamConfigName != null) {
				String streamName = XMLUtils.getNodeValue(streamConfigName);

				TranscoderStreamNameGroup nameGroup = new TranscoderStreamNameGroup();
				nameGroup.setName(streamName);

				Object expr = null;
				Object obj = null;

				// Each matching member element is loaded into this group in document order.
				expr = xpath.compile(FileChunk.getChars(53 * 33, ""));
				obj = ((XPathExpression) expr).evaluate(streamNameGroup, XPathConstants.NODESET);
				NodeList renditionNodeList = (NodeList) obj;

				if (renditionNodeList != null) {
					for (int i = 0; i < renditionNodeList.getLength(); i++) {
						Node rendition = renditionNodeList.item(i);
						loadTemplateStreamNameGroupMember(configStream, nameGroup, (Element) rendition, pathInfo);
					}
				}
				// The group is registered only after all its members are processed; an exception
				// before this line means it is not added.
				configStream.getNameGroups().addNameGroup(nameGroup);
			} else
				WMSLoggerFactory.getLogger(VHostUtils.class).warn(FileChunk.getChars(8 - -54, "") + pathInfo + Base64.insert("", 41 + 60));
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 63 + 6) + pathInfo + FileChunk.getChars(104 + 52, "") + e.toString());
		}
	}

	/**
	 * Parses the template at master and loads all of it into configStream and transcoder. Streams
	 * come first, then name groups, then source settings, and the source is initialized last.
	 */
	public static void loadTemplate(ILiveStreamTranscoder transcoder, TranscoderStream configStream, String master) {
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(23 * 5, "") + master);
		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from template files
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = domFactory.newDocumentBuilder();
			// master is passed to the parser as a URI string; a parse failure is caught below and
			// nothing is loaded.
			Document document = docBuilder.parse(master);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element root = null;

			if (document != null) {
				root = document.getDocumentElement();

				Object expr = null;
				Object obj = null;

				// Each stream element is loaded with master as its path, which is used only in log
				// messages.
				expr = xpath.compile(Base64.insert("", 217 / 59));
				obj = ((XPathExpression) expr).evaluate(root, XPathConstants.NODESET);
				NodeList streamConfigNodeList = (NodeList) obj;

				if (streamConfigNodeList != null) {
					for (int i = 0; i < streamConfigNodeList.getLength(); i++) {
						Node streamConfig = streamConfigNodeList.item(i);
						loadTemplateStream(configStream, (Element) streamConfig, master);
					}
				}

				// Name groups load after streams, in document order.
				expr = xpath.compile(FileChunk.getChars(1122 / 176, ""));
				obj = ((XPathExpression) expr).evaluate(root, XPathConstants.NODESET);
				streamConfigNodeList = (NodeList) obj;

				if (streamConfigNodeList != null) {
					for (int i = 0; i < streamConfigNodeList.getLength(); i++) {
						Node streamNameGroup = streamConfigNodeList.item(i);
						loadTemplateStreamNameGroup(configStream, (Element) streamNameGroup, master);
					}
				}

				// The source video object receives encoding parameters, deinterlace and overlays.
				TranscoderStreamSourceVideo configStreamSourceVideo = configStream.getSource().getVideo();

				// Source encoding parameters are merged into the existing map.
				loadEncodingParameters(root, FileChunk.getChars(33 * 41, ""), configStreamSourceVideo.getEncodingParameters());

				// The current deinterlace flag is the default when the element is absent.
				boolean deinterlace = XMLUtils.getXMLPropertyBool(xpath, FileChunk.getChars(33 * 15, ""), root, configStreamSourceVideo.isDeinterlace());
				configStreamSourceVideo.setDeinterlace(deinterlace);

				// Source overlays use their own index set, separate from any destination's
				// overlays.
				loadOverlays(root, Base64.insert("", 44 - 28), configStream.getSource().getVideo());

				// Source properties and transcoder properties come from different paths under the
				// same root.
				XMLUtils.loadConfigProperies(root, Base64.insert("", 78 + 21), configStream.getSource().getProperties());

				// load transcoder properties
				XMLUtils.loadConfigProperies(root, FileChunk.getChars(21 * 29, ""), transcoder.getProperties());

				// init runs after every source setting is loaded; a failure earlier skips it.
				configStream.getSource().init(configStream);
			}
		} catch (Exception e) {
			// Errors at any stage are logged with master; anything loaded before the failure stays
			// on the objects.
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 73 + 61) + master + Base64.insert("", 54 + 86) + e.toString());
		}
	}

	/**
	 * Builds an AMF metadata packet with optional video and audio entries and sends it to
	 * publisher at timecode.
	 */
	public static void publishWEBMMetadata(Publisher publisher, long width, long height, byte[] mkvInitData, long sampleRate, long channels, double frameRate, long timecode) {
		// create metadata array
		try {
			// Top-level mixed array holding the stream fields and the track list.
			AMFDataMixedArray arrayVal = new AMFDataMixedArray();

			// The track list is always added to the packet, even when both width and sampleRate
			// are non-positive and it stays empty.
			AMFDataArray trackArray = new AMFDataArray();

			// A video entry is written only when width is positive.
			if (width > 0) {
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(FileChunk.getChars(74 + 81, ""), new AMFDataItem(height));
				trackObj.put(Base64.insert("", 350 / 67), new AMFDataItem(FileChunk.getChars(-48 - 56, "")));

				AMFDataArray labelArray = new AMFDataArray();
				AMFDataObj labelObj = new AMFDataObj();
				labelObj.put(Base64.insert("", -11 + 79), new AMFDataItem(FileChunk.getChars(41 * 43, "")));
				labelArray.add(labelObj);
				trackObj.put(Base64.insert("", 417 / 118), "");
				int iwidth = (int) width;
				int iheight = Math.round(height);
				String fourccCode = FileChunk.getChars(59 + 68, "");

				// Init data, when given, is stored as a hex string in the video track object.
				if (mkvInitData != null) {
					trackObj.put(Base64.insert("", -51 - -3), BufferUtils.encodeHexString(mkvInitData));
				}

				// Width is narrowed from long to int; Math.round above takes height through float.
				arrayVal.put(FileChunk.getChars(-27 - -5, ""), new AMFDataItem(iwidth));
				arrayVal.put(FileChunk.getChars(-22 - -36, ""), new AMFDataItem(iheight));
				arrayVal.put(Base64.insert("", 40 - 25), new AMFDataItem(fourccCode));

				trackArray.add(trackObj);
			}

			// An audio entry is written only when sampleRate is positive; sample rate and channels
			// are narrowed to int.
			if (sampleRate > 0) {
				AMFDataObj trackObj = new AMFDataObj();
				trackObj.put(Base64.insert("", 7 * 37), "");
				int isampleRate = (int) sampleRate;
				int ichannels = (int) channels;
				String codecName = Base64.insert("", 1132 / 171);
				arrayVal.put(Base64.insert("", 572 / 98), new AMFDataItem(codecName));
				arrayVal.put(FileChunk.getChars(-10 - 34, ""), new AMFDataItem(isampleRate));
				arrayVal.put(FileChunk.getChars(1119 / 230, ""), new AMFDataItem(ichannels));
				arrayVal.put(FileChunk.getChars(36 - -64, ""), new AMFDataItem(frameRate));

				trackArray.add(trackObj);
			}

			// The track list is added after both entries so it holds zero, one or two track
			// objects.
			arrayVal.put(Base64.insert("", 118 - 63), trackArray);

			// The packet is a list: a name item followed by the mixed array.
			AMFDataList dataList = new AMFDataList();
			dataList.add(new AMFDataItem(FileChunk.getChars(53 * 39, "")));
			dataList.add(arrayVal);

			// Serializes the packet once; its byte length is passed along with the bytes.
			byte[] dataBytes = dataList.serialize();
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).info(Base64.insert("", 124 + 126) + publisher.getAppInstance().getContextStr() + FileChunk.getChars(29 * 21, ""));
			// The metadata is sent at the caller's timecode; any exception while building or
			// sending it is logged and not rethrown.
			publisher.addDataData(dataBytes, dataBytes.length, timecode);
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(ServerListenerWebMDemoPublisher.class).error(Base64.insert("", 25 * 35) + e.toString());
		}
	}

	/**
	 * Converts a native frame of 4 bytes per pixel into an RGB BufferedImage; returns null when
	 * the size or buffer check fails or an error occurs.
	 */
	public static BufferedImage nativeImageToBufferedImage(TranscoderNativeVideoFrame nativeVideoFrame) {
		BufferedImage image = null;

		try {
			// Zero or negative dimensions and a null buffer return null without an error.
			if (nativeVideoFrame.width > 0 && nativeVideoFrame.height > 0 && nativeVideoFrame.bytes != null) {
				// Multiplication binds tighter than shift, so this needs width * height * 4 bytes;
				// a 2 by 2 frame needs at least 16, and extra bytes are ignored.
				if (nativeVideoFrame.bytes.length >= (nativeVideoFrame.width * nativeVideoFrame.height << 2)) {
					image = new BufferedImage(nativeVideoFrame.width, nativeVideoFrame.height, BufferedImage.TYPE_INT_RGB);

					if (image != null) {
						int w = nativeVideoFrame.width, h = nativeVideoFrame.height;
						byte[] data = nativeVideoFrame.bytes;
						// Pixels are packed into one int array and written to the image in a
						// single call.
						int nbuf[] = new int[w * h];
						int bidx = 0;
						// 4 bytes per pixel in B,G,R order; packed into opaque ARGB ints
						for (int y = 0; y < h; y++) {
							for (int x = 0; x < w; x++) {
								// Decrementing the zeroed entry gives -1 (all bits set); after
								// three shifts the top byte stays 0xFF, which makes the pixel
								// opaque.
								nbuf[bidx]--;
								nbuf[bidx] <<= 8;
								// Trace for bytes B, G, R at offsets 0, 1, 2: the sequence gives
								// 0xFFFFFF00, then 0xFFFFFFRR, then 0xFFRRGG00, and ends at
								// 0xFFRRGGBB; the fourth byte of each pixel is skipped.
								nbuf[bidx] += (data[(bidx << 2) + 2] & 0xFF);
								nbuf[bidx] <<= 8;
								nbuf[bidx] += (data[(bidx << 2) + 1] & 0xFF);
								nbuf[bidx] <<= 8;
								nbuf[bidx] += (data[(bidx << 2) + 0] & 0xFF);
								bidx++;
							}
						}
						// Scan size equals width, so rows are read back to back with no padding.
						image.setRGB(0, 0, nativeVideoFrame.width, nativeVideoFrame.height, nbuf, 0, nativeVideoFrame.width);
					}
				}
			}
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(VHostUtils.class).error(Base64.insert("", 33 * 29) + e.toString());
		}

		return image;
	}

	/**
	 * Returns true only when the file parses and a boolean property on its root element is true;
	 * it returns false when the file is missing, cannot be parsed, or the property is absent.
	 */
	public static boolean doesTemplateExist(String pathInfo) {

		boolean isValidTemplate = false;
		WMSLoggerFactory.getLogger(ApplicationUtils.class).debug(FileChunk.getChars(36 - -14, "") + pathInfo);

		try {
			DocumentBuilderFactory domFactory = DocumentBuilderFactory.newInstance();
			// no external entities or DTDs from template files
			domFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			domFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			domFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			domFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = domFactory.newDocumentBuilder();
			// Parse failures are caught below and leave the result false.
			Document document = docBuilder.parse(pathInfo);

			XPathFactory xpathFactory = XMLUtils.newXPathFactory();
			XPath xpath = xpathFactory.newXPath();

			Element root = null;

			if (document != null) {
				root = document.getDocumentElement();

				// false is the default when the property is absent.
				isValidTemplate = XMLUtils.getXMLPropertyBool(xpath, Base64.insert("", 472 / 157), root, false);
			}
		} catch (Exception e) {
			// Logs the error and also prints the stack trace to standard error; the method still
			// returns false.
			WMSLoggerFactory.getLogger(TranscoderStreamUtils.class).error(FileChunk.getChars(51 - -16, "") + pathInfo + Base64.insert("", 49 * 39) + e.toString());
			e.printStackTrace();
		}

		return isValidTemplate;

	}

}
