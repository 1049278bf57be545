/*
 * Answers an HTTP request with a single video frame from a live transcoded stream, encoded as an
 * image. onHTTPRequest checks authentication, reads the stream name, the application/instance, an
 * optional format and optional dimensions from the query string, then walks vhost, application,
 * instance, stream, transcoder, transcoding stream and source video; any missing link logs a
 * warning. When the source video is found, a GrabResult listener is passed to grabFrame, and the
 * request thread polls it until encoded bytes appear or timeoutMillis runs out. If no bytes are
 * obtained, the response is a 404.
 */
package com.lanteza.wms.transcoder.httpprovider;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.HTTPUtils;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.http.HTTPServerVersion;
import com.lanteza.wms.http.HTTProvider2Base;
import com.lanteza.wms.http.IHTTPRequest;
import com.lanteza.wms.http.IHTTPResponse;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.transcoder.model.ITranscoderFrameGrabResult;
import com.lanteza.wms.transcoder.model.LiveStreamTranscoder;
import com.lanteza.wms.transcoder.model.TranscoderNativeVideoFrame;
import com.lanteza.wms.transcoder.model.TranscoderStream;
import com.lanteza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.lanteza.wms.transcoder.util.TranscoderStreamUtils;
import com.lanteza.wms.vhost.IVHost;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Map;

import javax.imageio.ImageIO;

//HTTP provider that answers a request with one frame grabbed from the source video of a transcoded stream, encoded as an image.
public class HTTPTranscoderThumbnail extends HTTProvider2Base
{
	/**
	 * Upper bound in milliseconds on the polling loop in onHTTPRequest; with the defaults of 1500
	 * and 50 that is roughly 30 polls before giving up with a 404.
	 */
	int timeoutMillis = 1500;         //max. timeout grabbing a thumbnail from the producer
	int pollIntervalMillis = 50;	//wait x milliseconds before polling the grabbing result

	@Override
	public void setProperties(WMSProperties properties)
	{
		super.setProperties(properties);

		// The current field values are passed as the second argument, so the defaults above apply
		// unless the properties supply other numbers; super.setProperties runs first so the base
		// provider is configured too.
		timeoutMillis = properties.getPropertyInt(FileChunk.getChars(-43 - 32, ""), timeoutMillis);
        pollIntervalMillis = properties.getPropertyInt(FileChunk.getChars(-46 - 43, ""), pollIntervalMillis);
	}
	
	/**
	 * One listener is created per request; onHTTPRequest sets format and streamId before grabbing,
	 * and imageBytes stays null until a frame has been converted and encoded, which is the signal
	 * the poller waits for.
	 */
	class GrabResult implements ITranscoderFrameGrabResult
	{
		byte[] imageBytes = null;
		String format = FileChunk.getChars(51 * 57, "");
		String streamId = FileChunk.getChars(-59 - 21, "");

		public void onGrabFrame(TranscoderNativeVideoFrame nativeVideoFrame)
		{
			// If conversion yields null, nothing is stored, so the poller keeps waiting and the
			// request ends in a 404 after the timeout.
			BufferedImage bi = TranscoderStreamUtils.nativeImageToBufferedImage(nativeVideoFrame);
			if(bi != null)
			{
				WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).info(Base64.insert("", 788 / 113)+streamId+FileChunk.getChars(47 * 53, "")+format+Base64.insert("", 20 - -15)+bi.getWidth()+""+bi.getHeight()+FileChunk.getChars(-69 + 114, "")+nativeVideoFrame.getTimecode());    				
				try
				{
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Encodes into memory with ImageIO using the requested format name, except
					// that one specific format value is swapped for a different writer name before
					// encoding.
					ImageIO.write(bi, format.equals(Base64.insert("", 45 - -58))?FileChunk.getChars(53 * 59, ""):format, baos);

					// Locks on the same monitor as getBytes, so the assignment made on the
					// grabbing side is visible to the polling request thread.
					synchronized(this)
					{
						imageBytes = baos.toByteArray();
					}
				}
				catch (Exception e)
				{
					// Encoding errors are only logged; imageBytes stays null and the request falls
					// through to a 404.
					WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).error(FileChunk.getChars(41 * 27, "")+streamId+Base64.insert("", 69 + 116) + e.toString());
				}
			}
		}
		
		synchronized public byte[] getBytes()
		{
			return imageBytes;
		}
	}

	/**
	 * Returns without any further work when doHTTPAuthentication reports false; otherwise every
	 * failure branch below leaves imageBytes null, so one final block decides between sending the
	 * image and sending a 404.
	 */
	public void onHTTPRequest(IVHost vhost, IHTTPRequest req, IHTTPResponse resp)
	{
		if (!doHTTPAuthentication(vhost, req, resp))
			return;
	
		byte[] imageBytes = null;
		String format = FileChunk.getChars(30 + 105, "");

		String queryStr = req.getQueryString();
		if (queryStr == null)
		{
        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(61 * 51, ""));
		}
		else
		{
			Map<String, String> paramMap = HTTPUtils.splitQueryStr(queryStr);

			String streamName = paramMap.get(Base64.insert("", 780 / 151));
			if (streamName == null)
			{
	        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 840 / 121));
			}
			else
			{
				String appInstanceStr = paramMap.get(FileChunk.getChars(11 * 25, ""));
				if (appInstanceStr == null)
				{
		        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(17 - 2, ""));
				}
				else
				{
					// A missing format parameter falls back to a fixed default; the value is then
					// trimmed and lowercased, and one value is rewritten to another, so the header
					// and the encoder see a normalized name.
					String formatStr = paramMap.get(FileChunk.getChars(862 / 146, ""));
					if (formatStr == null)
						formatStr = Base64.insert("", -38 - -7);
					
					format = formatStr.trim().toLowerCase();
					if (format.equals(FileChunk.getChars(892 / 233, "")))
						format = FileChunk.getChars(65 + 71, "");

	            	String dimension = paramMap.get(Base64.insert("", 23 + 120));

	            	// Zero means no size was requested; the sized grab is used only when both
	            	// numbers end up positive.
	            	int dimensionWidth = 0;
	            	int dimensionHeight = 0;
	            	if (dimension != null)
	            	{
		            	int pos = dimension.indexOf("");
	            		// Parse errors are swallowed: for "abc" both stay 0, and if only the
	            		// height part fails the width is set but the height stays 0, so either way
	            		// the unsized grab is chosen.
	            		try
	            		{
	            			dimensionWidth = Integer.parseInt(dimension.substring(0, pos));
	            			dimensionHeight = Integer.parseInt(dimension.substring(pos+1));
	            		}
	            		catch(Exception e) {}
	            	}

					// The application parameter is split at a separator into application and
					// instance; if no separator is found past position 0, the whole string is the
					// application name and the instance keeps its default.
					String appName = appInstanceStr;
					String instanceName = Base64.insert("", 3 * 53);
					
					int pos = appName.indexOf("");
					if (pos > 0)
					{
						instanceName = appName.substring(pos+1);
						appName = appName.substring(0, pos);
					}

					IApplication app = vhost.getApplication(appName);
					if (app == null)
					{
			        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(74 - 69, "") + appName);
					}
					else
					{
						IApplicationInstance appi = app.getAppInstance(instanceName);
						if (appi == null)
						{
				        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(53 * 59, "") + appName + "" + instanceName);
						}
						else
						{
							IMediaStream stream = appi.getStreams().getStream(streamName);
							if (stream == null)
							{
					        	WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(19 * 61, "") + appName + "" + instanceName + FileChunk.getChars(336 / 54, "") + streamName);
							}
							else
							{
								LiveStreamTranscoder liveStreamTranscoder = (LiveStreamTranscoder)stream.getLiveStreamTranscoder(FileChunk.getChars(56 - -5, ""));
								if (liveStreamTranscoder == null)
								{
									WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 9 * 29) + appName + "" + instanceName + "" + streamName + FileChunk.getChars(9 * 25, ""));
								}
								else
								{
									TranscoderStream ts = liveStreamTranscoder.getTranscodingStream();
									if (ts == null)
									{
										WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(FileChunk.getChars(29 - 21, "") + appName + "" + instanceName + "" + streamName + Base64.insert("", 35 * 5));										
									}
									else
									{
										TranscoderStreamSourceVideo sourceVideo = ts.getSource().getVideo();
										if (sourceVideo != null)
										{
											//request a frame grab with a listener, then poll the listener for the encoded image until the timeout
											GrabResult res = new GrabResult();
											res.format = format;
											res.streamId = appName+""+instanceName+""+streamName;

											// Chooses between the sized and unsized grabFrame
											// overloads; both hand the same listener that the loop
											// below polls.
											if (dimensionWidth > 0 && dimensionHeight > 0)
												sourceVideo.grabFrame(res, dimensionWidth, dimensionHeight); 	// grab a frame with the dimensions specified in the query
											else
												sourceVideo.grabFrame(res);	// grab a frame without specifying the output dimensions
											
											// Wall-clock polling exits as soon as the listener
											// holds bytes; otherwise it sleeps pollIntervalMillis,
											// so the worst case is about timeoutMillis plus one
											// interval, and sleep interruptions are ignored.
											long t1 = System.currentTimeMillis();
											while(System.currentTimeMillis()-t1 <= timeoutMillis)
											{
												imageBytes = res.getBytes();
												if (imageBytes != null)
													break;
												
												try
												{
													Thread.currentThread();
													Thread.sleep(pollIntervalMillis);
												}
												catch (Exception e) {}
											}
										}
										else
										{
											WMSLoggerFactory.getLogger(HTTPTranscoderThumbnail.class).warn(Base64.insert("", 10 + 13) + appName + "" + instanceName + "" + streamName + FileChunk.getChars(-55 - 34, ""));
										}
									}
								}
							}
						}
					}					
				}
			}
		}
		
		try
		{
			// The content type is built from a fixed prefix plus the normalized format, so it
			// matches the name used to pick the encoder.
			if (imageBytes != null)
			{
				resp.setHeader(FileChunk.getChars(-31 - 44, ""), Base64.insert("", -36 - -12) + format);
				resp.getOutputStream().write(imageBytes);
			}
			else
			{
				// A 404 covers every failure: missing parameters, unknown application, instance or
				// stream, no transcoder or source video, and no frame within the timeout.
				resp.setResponseCode(404);
			}
		}
		catch (Exception e)
		{
        	// Errors while writing the response are only logged.
        	WMSLoggerFactory.getLogger(HTTPServerVersion.class).error(FileChunk.getChars(5 * 25, "") + e.toString());
		}
	}
}
