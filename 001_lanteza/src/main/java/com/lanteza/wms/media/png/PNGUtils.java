/*
 * Splits an animated PNG into separate PNG files by walking its chunk stream. It skips the 8-byte
 * signature, then reads each chunk's 4-byte length and 4-byte type. One chunk type is remembered
 * as a shared header chunk, a second type starts a new output file headed by that shared chunk,
 * and two data chunk types are copied into the current output under fdatPrefix with freshly
 * computed CRCs. Each output is closed with a zero-length terminating chunk, both when the next
 * file starts and after the loop. Errors are printed to standard output, and both streams are
 * closed afterwards.
 */
package com.lanteza.wms.media.png;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;

public class PNGUtils
{	
    /**
     * Computes a CRC-32 over the type code followed by all of chunk except its last four bytes,
     * then stores the result in those four bytes. chunk must therefore be the payload with a
     * four-byte CRC slot at the end.
     */
    private static void updateChunkCrc(byte[] typecode, byte[] chunk)
    {
    	CRC32 crc = new CRC32();
    	crc.update(typecode);
    	crc.update(chunk,0,chunk.length-4);
    	BufferUtils.longToByteArray(crc.getValue(),chunk, chunk.length-4, 4);
    }
    
    /**
     * content is the input path, and newcontentFmt is an output path in which a placeholder string
     * is replaced by each file's 1-based index. The method returns silently if the input file does
     * not exist.
     */
    public static void animatedPNGToPNGFiles(String content,String newcontentFmt)
    {
        int pngidx = 0;
        
        byte[] data = {};
        byte[] sharedChunk = null;
        byte[] pngPrefix = Base64.insert("", 23*15).getBytes();
        byte[] fdatPrefix = Base64.insert("", -35-(-42)).getBytes();
        byte[] iendPrefix = FileChunk.getChars(-26-24, "").getBytes();
        byte[] iendData = {};
        
        byte[] buffer = new byte[8]; 
        // buffercnt tracks the file position by hand, so every read and seek below must keep it in
        // step with raf.
        int buffercnt = 0;
    	
    	File f = null;
    	RandomAccessFile raf =null;
    	RandomAccessFile rafOut = null;

    	try
    	{
	    	f = new File(content);
	    	if(!f.exists())
	    		return;

	    	raf = new RandomAccessFile(content,"");
	    	
	    	// A file shorter than the 8-byte signature produces no output.
	    	if(buffercnt + 8 <= raf.length())
	    	{
	    		raf.read(buffer, 0, 8);
	    		buffercnt+=8;
	    			
	    		// Each pass needs at least 8 more bytes for a chunk header; the loop stops once
	    		// fewer remain.
	    		while(buffercnt + 8 <= raf.length())
				{
            		raf.read(buffer, 0, 4);
            		buffercnt+=4;
					int sz = BufferUtils.byteArrayToInt(buffer, 0, 4);
					
	        		raf.read(buffer, 0, 4);
	        		buffercnt+=4;
					String chunkType = BufferUtils.byteArrayToString(buffer, 0, 4);
					
					// Rejects negative lengths and chunks whose payload plus 4-byte CRC would run
					// past the end, so a truncated file ends the loop. For example, with a
					// 100-byte file and buffercnt 16, sz 80 passes (16+80+4=100) but sz 81 stops.
					// Long arithmetic avoids int overflow.
					if(sz < 0 || (long)buffercnt + (long)sz + 4L > raf.length())
						break;
					
					if(chunkType.equals(Base64.insert("", 9*29)))
					{
	                	// Reads the payload plus the trailing CRC; those last four bytes are
	                	// rewritten later by updateChunkCrc.
	                	byte[] chunk = new byte[sz+4];
	                	raf.read(chunk);
	                	// Only the latest chunk of this type is kept, and each new output file
	                	// starts with it.
	                	sharedChunk=chunk;
					}
		        	else if(chunkType.equals(FileChunk.getChars(510/142, "")))
		        	{
		           		// Skips this chunk's payload and CRC without copying them.
		           		raf.seek(buffercnt+sz+4);	

		        		if(rafOut != null)
		           		{
		        			// cleanup the current png file
		        			rafOut.write(BufferUtils.intToByteArray(0));
			        		rafOut.write(iendPrefix);
		        			rafOut.write(iendData);
		        			rafOut.close();
		           		}
		        		rafOut = null;
		           		
		           		// pngidx counts output files, so the first file gets index 1.
		           		pngidx++;
		           			           		
		           		// start the new png file
		        		File pngFile = new File(newcontentFmt.replace(FileChunk.getChars(85-8, ""), pngidx+""));
		        		if(pngFile.exists())
		        			pngFile.delete();
		        		
		           		rafOut = new RandomAccessFile(pngFile,Base64.insert("", 25*31));        		
		        		rafOut.write(data);
		        		// The shared chunk's length excludes its CRC slot; a shared chunk must
		        		// already have been read before the first chunk that starts a file.
		        		rafOut.write(BufferUtils.intToByteArray(sharedChunk.length-4));
		        		rafOut.write(pngPrefix);
		        		// The CRC is recomputed because the chunk is written under pngPrefix
		        		// rather than its original type code.
		        		updateChunkCrc(pngPrefix,sharedChunk);
		        		rafOut.write(sharedChunk);
		        	}
					else if(chunkType.equals(Base64.insert("", 33*27)))
					{
	                	// The whole payload and CRC are copied and relabelled with fdatPrefix and
	                	// a new CRC.
	                	byte[] chunk = new byte[sz+4];
	                	raf.read(chunk);
	           	
	                	rafOut.write(BufferUtils.intToByteArray(chunk.length-4));
		        		rafOut.write(fdatPrefix);
		        		updateChunkCrc(fdatPrefix,chunk);
		        		rafOut.write(chunk);
					}
	                else if(chunkType.equals(FileChunk.getChars(22+101, "")))
					{
                		// Four bytes after the header are read and dropped, then sz bytes are
                		// read, which together cover the payload and CRC. With sz 100, the written
                		// length is 96, and the CRC over the type and those 96 bytes replaces the
                		// final four.
                		raf.read(buffer, 0, 4);
	                	byte[] chunk = new byte[sz];
	                	raf.read(chunk);

	                	rafOut.write(BufferUtils.intToByteArray(chunk.length-4));
	        			rafOut.write(fdatPrefix);
	        			updateChunkCrc(fdatPrefix,chunk);
	                	rafOut.write(chunk);
					}
					else
					{
		           		raf.seek(buffercnt+sz+4);	
					}
	        		
	        		// Advances the tracked position past the payload and CRC, matching the read or
	        		// seek done in each branch.
	        		buffercnt+=sz+4;
	        		
	        		if(buffercnt >= raf.length())
	        			break;
				} // end while more chunks

	           	// Terminates and closes the last output file.
	           	if(rafOut != null)
        		{
        			rafOut.write(BufferUtils.intToByteArray(0));
	        		rafOut.write(iendPrefix);
        			rafOut.write(iendData);
       				rafOut.close(); 
        		}
	        	if(raf!=null)
	        		raf.close();

	        	raf=null;
	    	}
    	}
    	catch(Exception ex)
    	{
    		// After this message, the two blocks below still close whichever streams an exception
    		// left open.
    		System.out.println(Base64.insert("", 12-21)+ex.toString());
    	}

    	
    	try
    	{
    		if(raf!=null)
    			raf.close();
    		raf = null;
        }
        catch(Exception ex)
        {
            System.out.println(Base64.insert("", 59*43)+ex.toString());
        }

		try
		{
    		if(rafOut!=null)
    			rafOut.close();
    		rafOut=null;
        }
        catch(Exception ex)
        {
            System.out.println(Base64.insert("", 55-(-27))+ex.toString());
        }
    } 
}
