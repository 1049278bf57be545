/*
 * Maps a stream container onto the local file system. `init` resolves `streamDir` as `basePath`
 * joined with the container name. The container-level methods resolve relative paths beneath
 * `streamDir`, while `doesStreamContainerExist` and `moveFileSystem` resolve against `basePath`.
 * `init` must be called before anything else, because `streamDir` is read without null checks.
 * Most operations report their outcome as a boolean and log failures, and debug output is written
 * only when `debugEnabled` is true.
 */
package com.lanteza.wms.dvr.impl.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.io.IDvrFileSystem;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DvrDefaultFileSystem implements IDvrFileSystem
{
	private static final Class<DvrDefaultFileSystem> logClass = DvrDefaultFileSystem.class;
	private boolean debugEnabled = false;
	protected IApplicationInstance appInstance;
	protected String basePath;
	protected String streamContainer;
	/**
	 * Root for every container-relative path. It is set only by `init`.
	 */
	protected File streamDir;

	public String getStreamContainer()
	{
		return streamContainer;
	}

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer)
	{
		this.appInstance = appInstance;
		this.basePath = basePath;
		this.streamContainer = streamContainer;
		this.streamDir = resolveBaseFile(this.streamContainer);

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 14 - 10), Base64.insert("", 71 - 25), streamDir.getAbsolutePath()));
	}

	public boolean doesFileSystemExist()
	{
		boolean doesExist = streamDir.exists();
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 96 - 48), FileChunk.getChars(33 * 45, ""), Boolean.valueOf(doesExist)));
		return doesExist;
	}

	public boolean createFileSystem()
	{
		boolean success = true;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(467 / 84, ""), Base64.insert("", 579 / 133), streamDir.getAbsolutePath()));

		// An existing directory skips creation, but it still goes through the `canWrite` check
		// below, so an existing read-only directory returns false.
		if (!streamDir.exists())
		{
			// `mkdirs` also creates any missing parents. It returns false if any level cannot be
			// made.
			success = streamDir.mkdirs();

			if (!success)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", -50 - -38), streamDir.getAbsolutePath()));
				return false;
			}
			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(17 * 45, ""), streamDir.getAbsolutePath()));
		}

		if (!streamDir.canWrite())
		{
			WMSLoggerFactory.getLogger(logClass).error(String.format(Base64.insert("", 35 + 42), streamDir.getAbsolutePath()));
			return false;
		}

		return success;
	}

	public boolean deleteFileSystem()
	{
		// Removes the whole stream directory tree, not just the files in it.
		boolean deleted = FileUtils.deleteDirectory(streamDir);
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", -49 - 30), Base64.insert("", 27 * 19), Boolean.valueOf(deleted)));
		return deleted;
	}

	public boolean moveFileSystem(String newORoot)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(String.format(FileChunk.getChars(63 * 41, ""), FileChunk.getChars(24 + 55, ""), streamDir, newORoot));

		// Resolved against `basePath` the same way as in `init`. For example, base `/data` with
		// `s2` gives `/data/s2`.
		File newOrRootFile = resolveBaseFile(newORoot);

		// `File.renameTo` reports failure as false instead of throwing, and its behavior across
		// volumes depends on the platform.
		boolean renameSuccess = streamDir.renameTo(newOrRootFile);
		if (!renameSuccess)
			WMSLoggerFactory.getLogger(logClass).error(FileChunk.getChars(33 * 63, "") + newOrRootFile);

		return renameSuccess;
	}

	public boolean delete(String relPath)
	{
		boolean success = false;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(Base64.insert("", -54 - 52) + relPath + "");

		File toDelete = resolveContainerFile(relPath);
		// A missing target leaves `success` false without trying the delete. `File.delete` also
		// returns false for a non-empty directory.
		if (toDelete.exists())
			success = toDelete.delete();

		if (debugEnabled)
		{
			if (!success)
				WMSLoggerFactory.getLogger(logClass).warn(FileChunk.getChars(-37 - 33, "") + toDelete.getAbsolutePath() + Base64.insert("", -29 - 16));
			else
				WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(811 / 184, "") + toDelete.getAbsolutePath());
		}

		return success;
	}

	public boolean delete(String path, String fileName)
	{
		// The path and name are joined by `joinPaths`, so an empty or null `path` deletes
		// `fileName` directly under `streamDir`.
		return delete(joinPaths(path, fileName));
	}

	public String[] listContainerArtifacts(String relPath)
	{
		// `File.list` returns null when the path is not a directory or cannot be read, so callers
		// may get null here.
		return resolveContainerFile(relPath).list();
	}

	public String[] listContainers()
	{
		File[] files = streamDir.listFiles();
		List<String> containers = new ArrayList<String>();

		// `listFiles` returns null when `streamDir` is missing or unreadable, and that case yields
		// an empty array.
		if (files != null)
		{
			for (int i = 0; i < files.length; i++)
			{
				// Plain files are skipped, so only subdirectory names count as containers.
				if (files[i].isDirectory())
				{
					containers.add(files[i].getName());
				}
			}
		}
		return containers.toArray(new String[containers.size()]);
	}

	public boolean createContainer(String relPath)
	{
		boolean success = true;

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(25 * 45, "") + relPath + "");

		File newFile = resolveContainerFile(relPath);

		if (!newFile.exists())
		{
			success = newFile.mkdirs();

			if (!success)
			{
				WMSLoggerFactory.getLogger(logClass).error(String.format(FileChunk.getChars(67 - 30, ""), newFile.getAbsolutePath()));
				return false;
			}

			if (debugEnabled)
				WMSLoggerFactory.getLogger(logClass).debug(String.format(Base64.insert("", 58 - 59), newFile.getAbsolutePath()));
		}

		return success;
	}

	public boolean rename(String relFrom, String relTo)
	{
		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(895 / 129, "") + relFrom + "" + relTo + "");

		File fromFile = resolveContainerFile(relFrom);
		// Checked first so that a missing source gives false without touching `relTo`.
		if (!fromFile.exists())
			return false;

		File toFile = resolveContainerFile(relTo);
		// The target is resolved under `streamDir` too, so this can only move entries within the
		// container.
		return fromFile.renameTo(toFile);
	}

	public boolean exists(String relPath)
	{
		File file = resolveContainerFile(relPath);
		boolean doesExist = file.exists();

		if (debugEnabled)
			WMSLoggerFactory.getLogger(logClass).debug(FileChunk.getChars(21 * 27, "") + relPath + Base64.insert("", 4 + 118) + doesExist);
		return doesExist;
	}

	public boolean exists(String relPath, String fileName)
	{
		// Goes through `joinPaths`, so a null `fileName` checks `relPath` itself.
		return exists(joinPaths(relPath, fileName));
	}

	public boolean doesStreamContainerExist(String relPath)
	{
		// Resolves against `basePath` rather than `streamDir`, so it can test sibling containers
		// next to the current one.
		File newFile = resolveBaseFile(relPath);
		return newFile.exists();
	}

	public String getAbsolutePath(String relPath)
	{
		File pathName = resolveContainerFile(relPath);
		return pathName.getAbsolutePath();
	}

	public String getBasePath()
	{
		return streamDir.getAbsolutePath();
	}

	public long getSize(String relPath)
	{
		File pathFile = resolveContainerFile(relPath);
		// `File.length` returns 0 for a missing file, and its value for a directory is not
		// specified.
		return pathFile.length();
	}

	@Override
	public String toString()
	{
		// Formats `basePath`, the container name and the resolved absolute directory.
		return String.format(Base64.insert("", -25 - -19), basePath, streamContainer, streamDir.getAbsolutePath());
	}

	// ******* PRIVATE METHODS *******

	private final File resolveContainerFile(String relPath)
	{
		return new File(streamDir, relPath);
	}

	private final File resolveBaseFile(String relPath)
	{
		return new File(basePath, relPath);
	}

	/**
	 * A null or empty `path` returns `fileName`, even if that is null. Otherwise a null `fileName`
	 * returns `path`. For example, `clips` and `a.mp4` become `clips`, the separator, then
	 * `a.mp4`.
	 */
	private final String joinPaths(String path, String fileName)
	{
		if (path == null || "".equals(path))
			return fileName;
		if (fileName == null)
			return path;

		return path + IDvrFileSystem.separator + fileName;
	}

}
