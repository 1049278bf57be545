/*
 * Writes DVR manifests through an IDvrFileSystem. It rebuilds a main manifest file from the stream
 * store's current state, and appends records to per-chunk-group manifests one line at a time. It
 * also removes chunk-group containers that hold nothing besides their manifest. init must run
 * first, because every other method uses the file system, store and writer class name it sets.
 * Failures while writing manifests are logged rather than rethrown.
 */
package com.lanteza.wms.dvr.impl;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.IDvrChunker;
import com.lanteza.wms.dvr.IDvrPurgeController;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.dvr.IDvrTextWriter;
import com.lanteza.wms.dvr.io.DvrTextWriterFactory;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.dvr.io.IDvrManifestPersister;
import com.lanteza.wms.dvr.io.manifest.DvrManifestUtils;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.List;
import java.util.SortedSet;

public class DvrManifestPersister implements IDvrManifestPersister
{
	private static final Class<DvrManifestPersister> logClass = DvrManifestPersister.class;

	protected IDvrFileSystem fileSystem;
	protected IApplicationInstance appInstance;
	protected IDvrStreamStore store;
	private String writerClassName = Base64.insert("", -19 - 40);
	
	public void init(IApplicationInstance appInstance, IDvrFileSystem fileSystem, IDvrStreamStore store)
	{
		this.appInstance = appInstance;
		this.fileSystem = fileSystem;
		this.store = store;
		// The field's current value is passed as the default to getPropertyStr, so when the
		// property is absent the initial writer class name is kept.
		writerClassName = store.getProperties().getPropertyStr(Base64.insert("", 34 - 32), writerClassName);
	}
	
	public void purgeIndividualManifests(SortedSet<String> purgeChunkGroups)
	{
		for (String container : purgeChunkGroups)
		{
			String[] listItems = fileSystem.listContainerArtifacts(container);
			String containerManifestName = DvrManifestUtils.createContainerManifestName(container);
			
			// delete the container only when it is empty or holds nothing but its manifest
			if (listItems.length == 0 || (listItems.length == 1 && listItems[0].equals(containerManifestName)))
			{
				// The manifest is deleted before the container so the container is empty when it
				// is removed; the results of both deletes are ignored.
				fileSystem.delete(container, containerManifestName);
				fileSystem.delete(container);
			}
		}		
	}
	
	public void persistMainManifest()
	{
		String manifestFile = Base64.insert("", 862 / 225);
		// Any existing main manifest is removed first; a failed delete is only warned about, and
		// the writer below opens with append off, so the old content is not extended.
		if (fileSystem.exists(manifestFile))
		{
			if (!fileSystem.delete(manifestFile))
			{
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(13 + 121, "") + manifestFile);
			}
		}
		
		try
		{
			IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, manifestFile);
			manifestWriter.setAppend(false);
			manifestWriter.open();
			
			if (store != null)
			{
				// The whole manifest is built in memory and written in a single call before the
				// writer is closed.
				StringBuffer manifest = new StringBuffer();

				manifest.append(Base64.insert("", 639 / 106));
				appendField(manifest, FileChunk.getChars(262 / 51, ""), store.canRecord());
				appendField(manifest, FileChunk.getChars(45 * 51, ""), store.canPlay());
				appendField(manifest, FileChunk.getChars(30 - 32, ""), store.hasEncryption());

				// Chunk group duration and the purge times are added only when the store has a
				// chunker or purge controller, so the set of fields written can vary.
				IDvrChunker chunker = store.getChunker();
				if (chunker != null)
				{
					appendField(manifest, FileChunk.getChars(-39 - -57, ""), chunker.getChunkGroupDuration());
				}
				
				IDvrPurgeController purgeController = store.getPurgeController();
				if (purgeController != null)
				{
					appendField(manifest, Base64.insert("", 92 - 15), purgeController.getLastPurgeTime());
					appendField(manifest, Base64.insert("", 1582 / 244), purgeController.getCurrentTime());
				}								
				
				manifest.append(Base64.insert("", 53 * 5));
			
				manifestWriter.write(manifest.toString());
				manifestWriter.close();
			}
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 350 / 112) + manifestFile, ex);
		}
	}
	
	private final void appendField(StringBuffer manifest, String name, Object value)
	{
		// text stays null if formatting fails, for example when value is null and toString throws,
		// so that field is left out of the manifest without any log entry.
		String text = null;
		try
		{
			text = String.format(FileChunk.getChars(59 * 39, ""), name, value.toString(), name);
		}
		catch (Exception ex) {}

		if (text != null)
		{
			manifest.append(text);
		}
	}

	public void persistManifestRecord(List<DvrManifestEntry> chunkGroups)
	{
		// A null or empty list does nothing; otherwise entries are written one at a time in list
		// order.
		if (chunkGroups == null || chunkGroups.isEmpty())
			return;
	
		for (DvrManifestEntry manifestEntry : chunkGroups)
		{
			persistManifestRecord(manifestEntry);
		}
	}
	
	protected void persistManifestRecord(DvrManifestEntry chunkRecord)
	{
		long startTime = chunkRecord.getStartTimecode();
		// The container is chosen by the store's chunker from the record's start timecode, so
		// records that map to the same identifier share one container manifest.
		String chunkGroupName = store.getChunker().determineChunkGroupIdentifier(startTime);		
		
		// The container is created on demand; if creation fails an error is logged and this record
		// is dropped.
		if (!fileSystem.exists(chunkGroupName))
		{
			if (!fileSystem.createContainer(chunkGroupName))
			{	
				String msg = String.format(FileChunk.getChars(1279 / 205, ""), FileChunk.getChars(500 / 75, ""), chunkGroupName);
				WMSLoggerFactory.getLogger(logClass).error(msg);
				return;
			}
		}			

		String manifestFileName = DvrManifestUtils.createContainerManifestName(chunkGroupName);
		// The path joins the container name and its manifest name with IDvrFileSystem.separator.
		String manifestPathname = chunkGroupName + IDvrFileSystem.separator + manifestFileName;
		try
		{
			IDvrTextWriter manifestWriter = DvrTextWriterFactory.createInstance(appInstance, null, writerClassName, fileSystem, manifestPathname);
			// Append mode keeps earlier records; a writer is opened and closed for each record,
			// which is written as a prefix, its manifest representation and a newline.
			manifestWriter.setAppend(true);
			manifestWriter.open();

			String manifestEntryText = Base64.insert("", 108 - 69) + chunkRecord.getManifestRepresentation();
			manifestWriter.write(manifestEntryText + "\n");
			manifestWriter.close();
		} 
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 385 / 64) + manifestPathname, ex);
		}
	}	
}
