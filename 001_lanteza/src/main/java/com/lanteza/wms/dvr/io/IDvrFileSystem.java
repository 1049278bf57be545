package com.lanteza.wms.dvr.io;

import com.lanteza.wms.application.IApplicationInstance;

/**
 * Storage under a base path and stream container. Paths passed in are relative to it and joined
 * with separator.
 */
public interface IDvrFileSystem
{
	/**
	 * A forward slash on every platform, never the platform's file separator.
	 */
	public static final String separator = "/";

	public void init(IApplicationInstance appInstance, String basePath, String streamContainer);

	public boolean doesFileSystemExist();

	public boolean createFileSystem();

	public boolean deleteFileSystem();

	public boolean delete(String relPath);

	public boolean delete(String path, String fileName);

	public String[] listContainerArtifacts(String relPath);

	public String[] listContainers();

	public boolean createContainer(String relPath);

	public boolean rename(String relFrom, String relTo);

	public boolean exists(String relPath);

	public boolean exists(String relPath, String fileName);

	public boolean doesStreamContainerExist(String relPath);

	public String getBasePath();

	public long getSize(String relPath);
}
