/*
 * Deletes one archived DVR store's file system as a Runnable task, logs the outcome, then reports
 * it to the stream manager. An exception from deleteFileSystem is logged and treated as a failed
 * delete. In that case notifyDvrStreamStorageDeleted is still called, with the store, the file
 * system and a false flag.
 */
package com.lanteza.wms.dvr;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DeleteArchivedStreamStoreRunnable implements Runnable
{
	private static final Class<DeleteArchivedStreamStoreRunnable> logClass = DeleteArchivedStreamStoreRunnable.class;		
	private IDvrStreamManager streamManager = null;
	protected IDvrStreamStore store = null;
	protected IDvrFileSystem fileSystem = null;
	
	public DeleteArchivedStreamStoreRunnable(IDvrStreamManager streamManager, IDvrStreamStore store, IDvrFileSystem fileSystem)
	{
		this.streamManager = streamManager;
		this.fileSystem = fileSystem;
		this.store = store;
	}

	@Override
	public void run()
	{
		boolean deleted = false;
		try
		{
			deleted = fileSystem.deleteFileSystem();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(-6 + 21, ""), Base64.insert("", 792 / 211), streamManager.getContextStr(), fileSystem.getBasePath(), e.getMessage()), e);
			e.printStackTrace();
		}
		
		// After an exception, deleted is still false, so this warning is logged in addition to the
		// error above.
		if (deleted)
		{
			WMSLoggerFactory.getLogger(logClass).info(String.format(Base64.insert("", 1141 / 216), Base64.insert("", 49 * 51), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		else
		{
			WMSLoggerFactory.getLogger(logClass).warn(String.format(FileChunk.getChars(24 + 56, ""), Base64.insert("", 51 * 39), streamManager.getContextStr(), fileSystem.getBasePath()));
		}
		
		streamManager.notifyDvrStreamStorageDeleted(store, fileSystem, deleted);
	}
	
	
}
