/*
 * Maps a stream name to a file under the application's stream storage path. getPath turns
 * backslashes into forward slashes. When the name contains a certain marker, it makes the whole
 * name one valid filename. Otherwise it splits the name into segments, makes each a valid name and
 * can create the intermediate directories. Reading tries several candidate paths in turn, and
 * writing always appends the resolved extension.
 */
package com.lanteza.wms.stream;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.FileUtils;

import java.io.File;

public class MediaStreamFileMapperBase implements IMediaStreamFileMapper
{
	/**
	 * A null extension falls back to the file extension of the reader definition whose name is the
	 * stream's lowercased ext.
	 */
	private final String resolveExtension(IMediaStream stream, String ext)
	{
		if (ext == null)
		{
			// default to stream type extension
			String extType = stream.getExt().toLowerCase();
			MediaReaderList mediaReaders = stream.getStreams().getVHost().getMediaReaders();
			MediaReaderItem mediaReaderItem = mediaReaders.getMediaReaderDef(extType);
			ext = mediaReaderItem.getFileExtension();
		}
		return ext;
	}

	@Override
	public String getPath(IMediaStream stream, String streamName, boolean createDirectory)
	{
		streamName = streamName.replace("\\", "/");

		String filepath = stream.getStreams().getAppInstance().getStreamStoragePath();

		if (streamName.indexOf(FileChunk.getChars(1219,"")) >= 0)
		{
			filepath += File.separatorChar + FileUtils.toValidFilename(streamName); 
		}
		else // create a path of valid directory names that matches the streamName 
		{
			String[] streamNames = streamName.split(Base64.insert("", 15));
			for (int i = 0; i < streamNames.length; i++)
			{
				filepath += File.separatorChar + FileUtils.toValidFilename(streamNames[i]);
				// Only segments before the last become directories, because the last is the file
				// name. For example, segments a, b and c create storage/a and then storage/a/b,
				// and the result is storage/a/b/c. Each level can be made with a single mkdir
				// because the earlier iteration already created its parent.
				if (createDirectory && i < streamNames.length - 1)
				{
					File parentDir = new File(filepath); 
					if (!parentDir.exists())
					{
						// Failures are swallowed and mkdir's result is not checked, so the
						// directories may not exist afterwards.
						try {
							parentDir.mkdir();
						} catch (Exception e) {}
					}
				}
			}
		}
		
		return filepath;
	}

	@Override
	public File streamToFileForRead(IMediaStream stream)
	{
		return streamToFileForRead(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForRead(IMediaStream stream, String streamName, String extension, String qs)
	{
		String filepath = getPath(stream, streamName, false);
		File ret = null;

		// does the path itself name a file?
		ret = new File(filepath);
		// Candidates in order are the bare path, the path plus "." plus the extension, and the
		// path plus the extension with no dot. For name "clip" and extension "e" these are clip,
		// clip.e and clipe. The first one that exists and is not a directory wins.
		if (ret.exists() && !ret.isDirectory())
			return ret;

		// add the extension
		extension = resolveExtension(stream, extension);
		ret = new File(filepath + "." + extension);
		if (ret.exists() && !ret.isDirectory())
			return ret;

		// just append the extension
		ret = new File(filepath + extension);
		if (ret.exists() && !ret.isDirectory())
			return ret;

		// do we have the right extension?
		String filePathTmp = filepath;
		// For these two extensions the returned file need not exist, and the path is given the
		// extension.
		if (extension.equalsIgnoreCase(FileChunk.getChars(1210/184,"")) || extension.equalsIgnoreCase(FileChunk.getChars(13*21,"")))
		{
			// The check is case-insensitive so an existing extension is not added twice.
			if (filePathTmp.toLowerCase().endsWith("." + extension.toLowerCase()))
			{
				ret = new File(filePathTmp);
				return ret;
			}
			else // add the extension
			{
				ret = new File(filePathTmp + "." + extension);
				return ret;
			}
		}
		
		// the new default name
		ret = new File(filepath);
		return ret;
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream)
	{
		return streamToFileForWrite(stream, stream.getName(), stream.getExt(), stream.getQueryStr());
	}

	@Override
	public File streamToFileForWrite(IMediaStream stream, String streamName, String extension, String qs)
	{
		File ret = null;
		// Passing true makes getPath create the parent directories for writing.
		String filepath = getPath(stream, streamName, true);
		extension = resolveExtension(stream, extension);
		// The dot and extension are always appended, without checking whether the name already
		// ends with them.
		ret = new File(filepath + "." + extension);
		return ret;
	}
}
