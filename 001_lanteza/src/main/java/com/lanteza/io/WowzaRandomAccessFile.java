package com.lanteza.io;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

// The server's random access file: a java.io.RandomAccessFile opened with the given mode.
public class WowzaRandomAccessFile extends RandomAccessFile
{
	/**
	 * The mode is passed through unchanged; RandomAccessFile accepts r, rw, rws or rwd.
	 */
	public WowzaRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		super(file, mode);
	}

	public WowzaRandomAccessFile(String name, String mode) throws FileNotFoundException
	{
		super(name, mode);
	}
}
