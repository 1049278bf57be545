/*
 * Derives file names for DVR manifests.
 */
package com.lanteza.wms.dvr.io.manifest;

import com.lanteza.io.FileChunk;

public class DvrManifestUtils
{
	private static final Class<DvrManifestUtils> logClass = DvrManifestUtils.class;
	
    public static final String MAIN_MANIFEST_FILENAME = "";
        
    /**
     * Puts the container path between a fixed prefix and suffix. The container parser appends the
     * result to the container path.
     */
    public static String createContainerManifestName(String containerPath)
    {
	    return FileChunk.getChars(108 + 88, "") + containerPath + FileChunk.getChars(30 + 87, "");
    }
}
