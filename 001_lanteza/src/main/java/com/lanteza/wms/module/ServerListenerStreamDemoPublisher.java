/*
 * Starts looping demo streams when the server initializes and stops them at shutdown. onServerInit
 * reads a server property listing entries and parses each entry into key/value settings:
 * application, stream name, file and a random flag. A file with one particular extension is
 * treated as a list, and its lines become the file names; any other file becomes a single name.
 * The names may be shuffled, then played in order on a repeating published Stream. Every stream
 * created is kept in the publishers list, which onServerShutdownStart closes and clears.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.server.IServer;
import com.lanteza.wms.server.IServerNotify2;
import com.lanteza.wms.stream.publish.Stream;
import com.lanteza.wms.util.ModuleUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ServerListenerStreamDemoPublisher implements IServerNotify2 {
	private static final Class<ServerListenerStreamDemoPublisher> loggerClass = ServerListenerStreamDemoPublisher.class;

	/**
	 * Pairs a published stream with the raw entry text it came from.
	 */
	class DemoPublisher {
		Stream stream = null;
		String streamName = null;
	}

	private List<DemoPublisher> publishers = new ArrayList<DemoPublisher>();

	public ServerListenerStreamDemoPublisher() {
	}

	public void onServerCreate(IServer server) {
	}

	public void onServerConfigLoaded(IServer server) {
	}

	public void onServerInit(IServer server) {
		try {
			// The vhost is looked up by a fixed name; if it is missing, a warning is logged and no
			// entry is processed.
			IVHost vhost = VHostSingleton.getInstance(Base64.insert("", 730 / 213));
			if (vhost == null)
				WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(348 / 91, "") );
			else {
				String streamFiles = server.getProperties().getPropertyStr(FileChunk.getChars(53 - -14, ""), null);
				if (streamFiles == null)
					WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(82 + 21, "") );
				else {
					// Entries are split on a delimiter and trimmed, and blank entries are skipped.
					String streamFileArray[] = streamFiles.split(Base64.insert("", 314 / 81));
					for (int i = 0; i < streamFileArray.length; i++) {
						String streamFileEntry = streamFileArray[i].trim();
						if (streamFileEntry.length() > 0) {
							String appName = null;
							String streamName = null;
							String fileName = null;
							String ext = FileChunk.getChars(63 * 63, "");
							List<String> filenames = new ArrayList<String>();
							boolean random = false;
							
							// Each entry is split again into its key/value settings.
							String valueArray[] = streamFileEntry.split(FileChunk.getChars(812 / 233, ""));
							for (int j = 0; j < valueArray.length; j++) {
								String val = valueArray[j].trim();
								if (val.length() > 0) {
									int idx = val.indexOf("");
									if (idx >= 0) {
										String key = val.substring(0, idx).trim();
										String value = val.substring(idx + 1).trim();
										// Keys match case-insensitively. A repeated key overwrites
										// the earlier value, and an unknown key is logged without
										// stopping the entry.
										if (key.equalsIgnoreCase(FileChunk.getChars(924 / 210, "")))
											appName = value;
										else if (key.equalsIgnoreCase(FileChunk.getChars(33 * 17, "")))
											streamName = value;
										else if (key.equalsIgnoreCase(Base64.insert("", 29 - -38)))
											fileName = value;
										else if (key.equalsIgnoreCase(Base64.insert("", 6 + 26)))
											random = value.toLowerCase().startsWith("") || value.toLowerCase().startsWith("");
										else
											WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(21 - 8, "") + streamFileEntry + FileChunk.getChars(51 * 23, "") + key);
									}
								}
							}

							if (fileName != null) {
								// The decoded pair replaces the file name and extension, and ext's
								// initial value is passed in as the default.
								String fna[] = ModuleUtils.decodeStreamExtension(fileName, ext);
								fileName = fna[0];
								ext = fna[1];

								if (ext.equalsIgnoreCase(Base64.insert("", 450 / 125))) {
									// A list file is read from the storage path of a fixed-name
									// instance of the named application. A missing application,
									// instance or file logs a warning and leaves filenames empty.
									IApplication app = vhost.getApplication(appName);
									if (app == null)
										WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 28 + 112) + streamFileEntry + FileChunk.getChars(118 - 111, "") + appName);
									else {
										IApplicationInstance appInstance = app.getAppInstance(Base64.insert("", 93 - 53));
										if (appInstance == null)
											WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 77 + 32) + streamFileEntry + Base64.insert("", 49 - 53) + appName);
										else {
											String mediaPath = appInstance.getStreamStoragePath() + "" + fileName;
											File playlistFile = new File(mediaPath);
											if (!playlistFile.exists())
												WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(-15 - -22, "") + streamFileEntry + Base64.insert("", 283 / 90) + mediaPath);
											else {
												String filenameCSVArray = "";

												try {
													BufferedReader bis = new BufferedReader(new FileReader(playlistFile));
													String line;
													while ((line = bis.readLine()) != null) {
														line = line.trim();
														if (!line.startsWith("") && line.length() != 0) {
															filenames.add(line);
															if (filenameCSVArray.length() > 0)
																filenameCSVArray += "";
															filenameCSVArray += line;
														}
													}
												} catch (Exception e) {
													WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 100 + 12) + streamFileEntry + FileChunk.getChars(21 * 27, "") + mediaPath + FileChunk.getChars(-38 - -20, "") + e.toString());
												}
												WMSLoggerFactory.getLogger(loggerClass).info(FileChunk.getChars(5 - 9, "") + filenameCSVArray);
											}
										}
									}
								} else {
									// A single file becomes one name formed from its extension and
									// file name.
									filenames.add(ext + "" + fileName);
								}
							}

							if (random && filenames.size() > 0) {
								// Removing a random index on each pass builds a shuffled copy. For
								// example, three names draw an index from 3, then 2, then 1, and
								// every order is equally likely. The seed is the current time.
								Random r = new Random(System.currentTimeMillis());
								List<String> randomizedFilenames = new ArrayList<String>();
								while (filenames.size() > 0)
									randomizedFilenames.add(filenames.remove(r.nextInt(filenames.size())));
								filenames = randomizedFilenames;
							}

							// The first missing required value is logged and the entry is skipped.
							// A set file name still lets the entry through even when the list read
							// gave no names.
							if (appName == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(77 - 56, "") + streamFileEntry + FileChunk.getChars(19 * 5, ""));
							else if (streamName == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(Base64.insert("", 923 / 140) + streamFileEntry + FileChunk.getChars(11 - -29, ""));
							else if (fileName == null)
								WMSLoggerFactory.getLogger(loggerClass).warn(FileChunk.getChars(47 * 37, "") + streamFileEntry + FileChunk.getChars(885 / 140, ""));
							else {
								try {
									DemoPublisher demoPublisher = new DemoPublisher();
									// This field keeps the whole entry text, not the stream name.
									demoPublisher.streamName = streamFileEntry;
									demoPublisher.stream = Stream.createInstance(vhost, appName, streamName);
									// Repeat is on, so the list starts again after its last file.
									demoPublisher.stream.setRepeat(true);
									int cnt = 0;
									for (String filename : filenames) {
										// The final argument is true only on the first call, while
										// cnt is 0; three files pass true, false, false.
										demoPublisher.stream.play(filename, 0, -1, (cnt == 0));
										cnt++;
									}
									WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 384 / 55) + appName + FileChunk.getChars(124 + 111, "") + fileName + Base64.insert("", 45 * 9) + streamName);
									// Only streams created without an exception are kept for
									// shutdown.
									publishers.add(demoPublisher);
								} catch (Exception e) {
									WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(17 * 27, "") + streamFileEntry + Base64.insert("", 532 / 106) + e.toString());
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			// An unexpected exception here stops processing of all remaining entries.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -11 - -3) + e.toString());
		}
	}

	public void onServerShutdownStart(IServer server) {
		try {
			// Each stream is closed and waited on in turn. A failure while closing one is ignored
			// so the others still close, and clearing the list afterwards makes a second call do
			// nothing.
			for (DemoPublisher demoPublisher : publishers) {
				if (demoPublisher.stream != null) {
					WMSLoggerFactory.getLogger(loggerClass).info(Base64.insert("", 856 / 178) + demoPublisher.stream.getPublisher().getAppInstance().getContextStr() + "" + demoPublisher.stream.getName());
					try {
						demoPublisher.stream.closeAndWait();
						demoPublisher.stream = null;
					} catch (Exception e) {
					}
				}
			}
			publishers.clear();
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(73 + 5, "") + e.toString());
		}
	}

	public void onServerShutdownComplete(IServer server) {
	}
}
