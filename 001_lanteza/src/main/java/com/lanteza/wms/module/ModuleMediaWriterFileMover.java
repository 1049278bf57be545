/*
 * Copies each finished recording to a location built from a configured path template, then
 * optionally removes the original. onAppStart registers the module as a media writer listener and
 * reads four settings from the application properties, so it must run before any write completes.
 * Until then the path template stays null and onWriteComplete does nothing. For each write,
 * onWriteComplete expands the template with vhost, application, instance and file-name values. It
 * then creates the parent folders, versions or deletes any file already at the target, copies the
 * source and finally may delete the source, with each step's failure logged separately.
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.stream.IMediaStream;
import com.lanteza.wms.stream.IMediaWriterActionNotify;
import com.lanteza.wms.vhost.IVHost;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class ModuleMediaWriterFileMover extends ModuleBase implements IMediaWriterActionNotify {
	/**
	 * Defaults apply when the matching property is absent; onAppStart passes each current value as
	 * the fallback.
	 */
	String outputPathTemplate = null;
	String extensionOverride = null;
	boolean versionExisting = true;
	boolean deleteSource = false;

	public void onAppStart(IApplicationInstance appInstance) {
		appInstance.addMediaWriterListener(this);
		getLogger().info(FileChunk.getChars(939 / 163, "") + appInstance.getContextStr());

		WMSProperties properties = appInstance.getProperties();
		outputPathTemplate = properties.getPropertyStr(Base64.insert("", 21 * 21), outputPathTemplate);
		extensionOverride = properties.getPropertyStr(FileChunk.getChars(58 - -49, ""), extensionOverride);
		versionExisting = properties.getPropertyBoolean(Base64.insert("", 54 - -61), versionExisting);
		deleteSource = properties.getPropertyBoolean(Base64.insert("", 57 * 51), deleteSource);
	}

	/**
	 * With no override, the stream's extension is lowercased and looked up among the vhost's media
	 * reader definitions, and that reader's file extension is used; an override is returned as is.
	 */
	private final String resolveFileExtension(IMediaStream stream, String extensionOverride) {
		if (extensionOverride == null) {
			String streamExt = stream.getExt().toLowerCase();
			return stream.getStreams().getVHost().getMediaReaders().getMediaReaderDef(streamExt).getFileExtension();
		}

		return extensionOverride;
	}

	public void onWriteComplete(IMediaStream stream, File sourceFile) {
		// only move the file when an output path is configured
		if (outputPathTemplate != null) {
			String fileName = FileUtils.toValidFilename(stream.getName());
			String fileExt = resolveFileExtension(stream, extensionOverride);

			Map<String, String> envVariables = new HashMap<String, String>();
			IApplicationInstance appInstance = stream.getStreams().getAppInstance();
			IVHost vhost = appInstance.getVHost();
			envVariables.put(FileChunk.getChars(13 * 31, ""), vhost.getName());
			envVariables.put(Base64.insert("", 29 * 19), vhost.getHomePath());
			envVariables.put(Base64.insert("", -20 - 11), appInstance.getApplication().getName());
			envVariables.put(Base64.insert("", 37 * 33), appInstance.getName());
			envVariables.put(Base64.insert("", 41 * 17), fileName);

			// Placeholders in the template are replaced from the five-entry map built above.
			String outputPath = SystemUtils.expandEnvironmentVariables(outputPathTemplate, envVariables);

			// When the template lacks a particular marker substring, the sanitized stream name and
			// resolved extension are appended to the expanded path.
			if (outputPathTemplate.indexOf(FileChunk.getChars(38 - 18, "")) < 0)
				outputPath += "" + fileName + "" + fileExt;

			File outputFile = new File(outputPath);
			getLogger().info(FileChunk.getChars(52 - 29, "") + sourceFile + FileChunk.getChars(5 * 57, "") + outputFile);

			// create the folders
			try {
				// If the path has no parent, getParentFile returns null; the resulting exception
				// is caught and only logged, so the copy is still attempted.
				outputFile.getParentFile().mkdirs();
			} catch (Exception e) {
				getLogger().warn(Base64.insert("", 61 + 74) + outputFile + FileChunk.getChars(29 * 29, "") + e.toString());
			}

			// if the file exists, version it or delete it
			try {
				// An existing target is either kept under a versioned name or removed, so the copy
				// does not meet an old file.
				if (outputFile.exists()) {
					if (versionExisting)
						FileUtils.versionFile(outputFile);
					else
						outputFile.delete();
				}
			} catch (Exception e) {
				getLogger().warn(Base64.insert("", 43 * 7) + outputFile + Base64.insert("", 1239 / 216) + e.toString());
			}

			// copy the file to the new location
			try {
				FileUtils.copyFile2(sourceFile, outputFile);
			} catch (Exception e) {
				getLogger().warn(Base64.insert("", 1442 / 251) + outputFile + Base64.insert("", 40 + 90) + e.toString());
			}

			// delete the source file
			try {
				// The source is removed only when a file is present at the target path after the
				// copy step.
				if (deleteSource && outputFile.exists())
					sourceFile.delete();
			} catch (Exception e) {
				getLogger().warn(FileChunk.getChars(1107 / 253, "") + outputFile + FileChunk.getChars(239 / 52, "") + e.toString());
			}
		}
	}
	
	/**
	 * Required by the listener interface; metadata is left unchanged.
	 */
	@Override
	public void onFLVAddMetadata(IMediaStream stream, Map<String, Object> metaData) {
	}	

}
