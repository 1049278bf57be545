/*
 * Writes a DvrChunk's bytes through a writer chosen by the store's properties, built with
 * DvrChunkWriterFactory. The writer is opened, given all the bytes in one write, then closed.
 * Every failure is logged rather than thrown.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.DvrChunk;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrChunkWriterUtils
{
	/**
	 * Any exception, including one from a null chunk, is caught and logged here, so nothing
	 * reaches the caller.
	 */
	private static void writeChunk(IDvrStreamStore storeContext, IApplicationInstance appInstance, String resource, DvrChunk chunk)
	{
		try
		{
			String context = appInstance.getContextStr();
			String defaultChunkWriterClassName = FileChunk.getChars(61 * 49, "");
			// The property value names the writer class, and the default is used when the key is
			// absent. The stream is passed as null to the factory.
			String chunkWriterClassName = storeContext.getProperties().getPropertyStr(FileChunk.getChars(46 - 12, ""), defaultChunkWriterClassName);
			IDvrChunkWriter chunkWriter = DvrChunkWriterFactory.createInstance(appInstance, null, chunkWriterClassName, storeContext.getFileSystem(), resource);
			if (chunkWriter == null)
			{
				WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).warn(String.format(Base64.insert("", 548 / 145), FileChunk.getChars(55 * 21, ""), context, chunkWriterClassName));
				return;
			}

			chunkWriter.open();
			// The whole byte array is written from offset 0 in one call. getBytes must not return
			// null.
			chunkWriter.write(chunk.getBytes(), 0, chunk.getBytes().length);
			try
			{
				// The write has already completed when close runs, so an error on close is
				// ignored.
				chunkWriter.close();
			}
			catch (Exception e)
			{}
			chunkWriter = null;
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("", 78 - 41), FileChunk.getChars(5 * 47, ""), resource), e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the same chunk object it was given, whether or not the write succeeded. Success can
	 * only be seen in the log.
	 */
	public static DvrChunk persistChunk(IDvrStreamStore storeContext, IApplicationInstance appInstance, String resource, DvrChunk chunk)
	{
		try
		{
			writeChunk(storeContext, appInstance, resource, chunk);
		}
		catch (Exception ex)
		{
			WMSLoggerFactory.getLogger(DvrChunkWriterUtils.class).error(String.format(Base64.insert("", 852 / 173), FileChunk.getChars(33 - -29, ""), resource), ex);
			ex.printStackTrace();
		}

		return chunk;
	}
}
