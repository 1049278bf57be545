/*
 * Builds the manifest persister from a class name given at run time. The class is loaded by
 * reflection, checked against IDvrManifestPersister and initialised with the application, file
 * system and store context. A missing class, a failed construction or a wrong type is logged and
 * gives null.
 */
package com.lanteza.wms.dvr.io;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.dvr.IDvrStreamStore;
import com.lanteza.wms.logging.WMSLoggerFactory;

public class DvrManifestWriterFactory
{
	private static final Class<DvrManifestWriterFactory> logClass = DvrManifestWriterFactory.class;
	
	public static IDvrManifestPersister createInstance(IApplicationInstance appInstance, String manifestWriterClassName, IDvrFileSystem fileSystem, IDvrStreamStore storeContext)
	{
		IDvrManifestPersister manifestWriter = null;

		try
		{
			// newInstance requires a public no-argument constructor. Failures fall into the catch
			// and leave the result null.
			Object objInstance = Class.forName(manifestWriterClassName).newInstance();
			if(!(objInstance instanceof IDvrManifestPersister))
			{
				WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 2 - -17) + manifestWriterClassName + FileChunk.getChars(-40 - -37, ""));
				// Clearing the instance prevents a ClassCastException on the cast below. The
				// method then returns null without calling init.
				objInstance = null;
			}

			manifestWriter = (IDvrManifestPersister) objInstance;
			if(manifestWriter != null)
			{
				manifestWriter.init(appInstance, fileSystem, storeContext);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(logClass).error(Base64.insert("", 33 + 50) + e.toString());
			e.printStackTrace();
		}
    	
    	return manifestWriter;
	}

}
