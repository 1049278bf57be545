package com.lanteza.wms.mediareader.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.io.IRandomAccessReader;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.FastIntBuffer;
import com.lanteza.util.FastIntDirect;
import com.lanteza.util.FastLongBuffer;
import com.lanteza.util.FastLongDirect;
import com.lanteza.util.IFastIntBuffer;
import com.lanteza.util.IFastLongBuffer;
import com.lanteza.wms.drm.playready.PlayReadyMediaInfo;
import com.lanteza.wms.drm.playready.PlayReadySampleIndex;
import com.lanteza.wms.drm.playready.PlayReadyTrackInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.media.h264.H264Utils;
import com.lanteza.wms.mediareader.h264.atom.AVCCData;
import com.lanteza.wms.mediareader.h264.atom.ESDSData;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.atom.QTAtomedts;
import com.lanteza.wms.mediareader.h264.atom.QTAtommdia;
import com.lanteza.wms.mediareader.h264.atom.QTAtommfhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomminf;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoof;
import com.lanteza.wms.mediareader.h264.atom.QTAtommoov;
import com.lanteza.wms.mediareader.h264.atom.QTAtomsinf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomstbl;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtkhd;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtraf;
import com.lanteza.wms.mediareader.h264.atom.QTAtomtrak;
import com.lanteza.wms.mediareader.h264.atom.QTAtomudta;
import com.lanteza.wms.mediareader.h264.atom.QTEditListEntry;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentMfhdData;
import com.lanteza.wms.mediareader.h264.atom.QTFragmentTrakData;
import com.lanteza.wms.mediareader.h264.atom.QTMediaContainer;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GData;
import com.lanteza.wms.mediareader.h264.atom.QTTX3GFont;

import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * Holds only static helpers; the only shared values are the constants below.
 */
public class QTUtils
{
	public static final boolean debug = false;
	/**
	 * Length in bytes of the key IDs and system IDs read from protection data; parseAtomtraf,
	 * parseAtommoov and parseAtomsinf all size their buffers with it.
	 */
	public static final int PLAYREADY_KEYIDSIZE = 16;
	
	/**
	 * Compared in parseAtomsinf with the 16-byte identifier of a grandchild; a match means an
	 * algorithm ID, IV size and key ID follow.
	 */
	public static final byte[] UUID_TRACKBOX = new byte[] {};
	/**
	 * Compared in parseAtomtraf with the 16-byte identifier of a fragment child; a match builds a
	 * PlayReadySampleIndex for that fragment.
	 */
	public static final byte[] UUID_FRAGBOX = new byte[] {};
	/**
	 * Compared in parseAtommoov with the 16-byte identifier of a movie-level child; a match reads
	 * a system ID and extra data into PlayReadyMediaInfo.
	 */
	public static final byte[] UUID_PROTECTIONBOX = new byte[] {};

	/**
	 * Moves the reader forward by bytes with an absolute seek from the current position. Any
	 * exception is printed to standard output and not rethrown, so callers carry on from wherever
	 * the reader was left.
	 */
	public static void skipBytesLong(IRandomAccessReader ra, long bytes)
	{
		try
		{
			ra.seek(ra.getFilePointer() + bytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 690/194) + e.toString());
			return;
		}		
	}

	/**
	 * Same relative skip for a RandomAccessFile, with the same print-and-continue handling of
	 * failures.
	 */
	public static void skipBytesLong(RandomAccessFile ra, long bytes)
	{
		try
		{
			ra.seek(ra.getFilePointer() + bytes);
		}
		catch (Exception e)
		{
			System.out.println(Base64.insert("", 840/126) + e.toString());
			return;
		}		
	}

	/**
	 * Reads one atom header at the current position and leaves the reader just after it. The first
	 * four bytes give the size and the next four the type; a size field equal to 1 means an 8-byte
	 * size follows the type, so headerSize becomes 16 instead of 8. For example a size field of 1,
	 * a type, then an 8-byte size of 5000000000 give dataSize 5000000000 and headerSize 16. The
	 * recorded offset is the position before the size field, and exceptions reach the caller
	 * unchanged.
	 */
	public static QTAtom readAtomHeader(IRandomAccessReader ra) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long offset = ra.getFilePointer();
			int headerSize = 0;
			byte[] mem = new byte[4];
			ra.read(mem, 0, 4);
			long dataSize = BufferUtils.byteArrayToLong(mem, 0, 4);
			headerSize += 4;
            
			ra.read(mem, 0, 4);
			headerSize += 4;
			// The type is built with a named charset; the String constructor throws
			// UnsupportedEncodingException if that name is not supported.
			String type = new String(mem, Base64.insert("", 1475/238));

			// Extended size: the real 64-bit size follows the type and adds 8 bytes to the header.
			if (dataSize == 1)
			{
				byte[] mem64 = new byte[8];
				ra.read(mem64, 0, 8);
				dataSize = BufferUtils.byteArrayToLong(mem64, 0, 8);
				headerSize += 8;
			}
			
			atom = new QTAtom(type, offset, dataSize, headerSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * RandomAccessFile twin of the method above; readFully throws EOFException when the file ends
	 * inside the header instead of returning a partial read.
	 */
	public static QTAtom readAtomHeader(RandomAccessFile ra) throws Exception
	{
		QTAtom atom = null;
		try
		{
			long offset = ra.getFilePointer();
			int headerSize = 0;
			byte[] mem = new byte[4];
			ra.readFully(mem, 0, 4);
			long dataSize = BufferUtils.byteArrayToLong(mem, 0, 4);
			headerSize += 4;
            
			ra.readFully(mem, 0, 4);
			headerSize += 4;
			String type = new String(mem, Base64.insert("", 13*57));

			if (dataSize == 1)
			{
				byte[] mem64 = new byte[8];
				ra.readFully(mem64, 0, 8);
				dataSize = BufferUtils.byteArrayToLong(mem64, 0, 8);
				headerSize += 8;
			}
			
			atom = new QTAtom(type, offset, dataSize, headerSize);
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses the top-level atoms in the next dataSize bytes and returns the filled container.
	 * Besides parsing children it pairs each fragment with the file position of a payload atom,
	 * choosing the pairing direction once, at the first fragment. It throws when an atom reports a
	 * size of zero or less and when no child reached parseAtommoov; container.flush() runs once
	 * after the loop, only when that check passes.
	 */
	public static QTMediaContainer parseQTMediaContainer(IRandomAccessReader ra, long dataSize, QTParseContext context) throws Exception
	{
		QTMediaContainer container = null;
		
		try
		{
			container = new QTMediaContainer(FileChunk.getChars(-11 - -48, ""), ra.getFilePointer(), dataSize, 0);
			
			long pos = 0;
			QTAtom atom = null;
			
			boolean	moovFound = false;
			boolean	fragmentFound = false;
			
			QTAtommoof lastMoofAtom = null;

			// Position just after the header of the most recent payload atom; -1 until one has
			// been seen.
			long lastMdatIndexPos = -1;
			// Fixed at the first fragment: true when a payload atom came before it, so each
			// fragment takes the payload before it; false means each payload is handed to the
			// fragment before it.
			boolean	moofAfterMdat = false;
			while (pos < dataSize)
			{
				// Fewer than 8 bytes cannot hold an atom header, so trailing bytes are ignored.
				if ((dataSize - pos) < 8)
					break;
				if ((atom = readAtomHeader(ra)) == null)
					break;
					
				// Movie atom: parsed in full and stored, and the flag satisfies the check after
				// the loop.
				if (atom.isType(FileChunk.getChars(-12 - -61, "")))
				{
					QTAtommoov moovAtom = parseAtommoov(ra, atom, context);
					container.setMoovAtom(moovAtom);
					moovFound = true;
				}
				else if (atom.isType(FileChunk.getChars(586/181, "")))
				{
					// Fragment atom. With payload P1, fragment F1, payload P2, fragment F2: P1
					// sets lastMdatIndexPos, F1 finds it set so moofAfterMdat becomes true and F1
					// gets P1's offset, then F2 gets P2's. With F1, P1, F2, P2 instead
					// moofAfterMdat stays false and the payload branch gives P1 to F1 and P2 to
					// F2.
					lastMoofAtom = parseAtommoof(ra, atom, context, container);
					// Decided only once; later fragments keep the first answer.
					if (!fragmentFound)
						moofAfterMdat = lastMdatIndexPos >= 0;
					fragmentFound = true;
					if (moofAfterMdat && lastMoofAtom != null)
						lastMoofAtom.setMdatFileOffset(lastMdatIndexPos, container);
					container.setFragmented(true);
				}
				else if (atom.isType(FileChunk.getChars(19 - -44, "")))
				{
					// Records where this payload's body starts, the reader being just past its
					// header, before skipping it.
					lastMdatIndexPos = ra.getFilePointer();
					// In the fragment-first layout the newest fragment receives this offset; a
					// second payload before the next fragment calls setMdatFileOffset again with
					// the later offset.
					if (!moofAfterMdat && lastMoofAtom != null)
						lastMoofAtom.setMdatFileOffset(lastMdatIndexPos, container);					
					skipBytesLong(ra, atom.getDataSize());
				}
				else
					skipBytesLong(ra, atom.getDataSize());
					
				// A size of zero or less would leave pos unchanged and the loop would never end,
				// so the file is rejected.
				long size = atom.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(1157/245, "") + size);
				pos += size;
			}
			
			// Without a movie atom the container is unusable, even if fragments were found.
			if (!moovFound)
				throw new Exception(Base64.insert("", 33));
						
			container.flush();
		}
		catch (Exception e)
		{
			throw e;
		}
				
		return container;
	}
	
	/**
	 * Reads the children of a user-data atom, each a 4-byte size and 4-byte type, into a
	 * QTAtomudta. The loops count their own bytes in pos and i; at the end the reader goes back to
	 * the body start and past the whole data size, so its final position does not depend on where
	 * they stopped. Bad child sizes inside the nested loops throw, while a bad top-level child
	 * size just ends the scan.
	 */
	public static QTAtomudta parseAtomudta(IRandomAccessReader ra, QTAtom atomudta, QTParseContext context) throws Exception
	{
		QTAtomudta atom = null;
		
		try
		{
			atom = new QTAtomudta(atomudta);
			
			byte[] mem = new byte[4];
			long savePos = ra.getFilePointer();
			long dataSize= atomudta.getDataSize();		
			long pos = 0;
			
			while (pos < dataSize)
			{
				ra.read(mem, 0, 4);
				pos += 4;
				int boxSize = BufferUtils.byteArrayToInt(mem);
				// A size of 4 or less cannot cover its own header and a size beyond the atom
				// cannot fit, so either ends the scan; the remaining bytes are passed over by the
				// final seek.
				if (boxSize <= 4 || boxSize > dataSize)
					break;
				ra.read(mem, 0, 4);
				pos += 4;
				String boxType = new String(mem, Base64.insert("", 259/78));
				// Container whose children are only stepped over: each child's size and type are
				// read, the size checked, and the rest of the child skipped.
				if (boxType.equals(Base64.insert("", -54-38)))
				{
					// i counts bytes used inside the box: each pass adds 8 for the child header
					// and hinfSize-8 for its body, so a 40-byte box with children of 20 and 12
					// bytes ends the loop at i = 32 = boxSize-8.
					for (int i = 0; i < boxSize-8; )
					{
						ra.read(mem, 0, 4);
						i += 4;
						int hinfSize = BufferUtils.byteArrayToInt(mem);
						ra.read(mem, 0, 4);
						i += 4;
						new String(mem, Base64.insert("", -41-18));
						// Child sizes are checked against the whole atom before being used to
						// skip.
						if (hinfSize < 0 || hinfSize > atomudta.getDataSize())
							throw new Exception(FileChunk.getChars(1365/238, "") + hinfSize + "" + atomudta.getDataSize());
						skipBytesLong(ra,hinfSize-8);
						i += hinfSize-8;
					}
					pos += boxSize-8;
				}
				else if (boxType.equals(FileChunk.getChars(743/232, "")))
				{
					// Container whose children are kept: one tag is decoded into a code and a
					// string, every other child is stored raw with addHinfData.
					for (int i = 0; i < (boxSize-8);)
					{
						ra.read(mem, 0, 4);
						i += 4;
						int hinfSize = BufferUtils.byteArrayToInt(mem);
						ra.read(mem, 0, 4);
						i += 4;
						String hinfTag = new String(mem, FileChunk.getChars(55*15, ""));

						if (hinfSize < 0 || hinfSize > atomudta.getDataSize())
							throw new Exception(Base64.insert("", 842/214) + hinfTag + FileChunk.getChars(9 - -54, "") + hinfSize + "" + atomudta.getDataSize());
							
						// Layout of this child: 8-byte header, a 4-byte code, one byte read and
						// not kept, then the remaining hinfSize-13 bytes as a string, so hinfSize
						// 25 yields a 12-byte string.
						if (hinfTag.equals(FileChunk.getChars(494/146, "")))
						{
							ra.read(mem, 0, 4);
							i += 4;
							int paytCode = BufferUtils.byteArrayToInt(mem);
							ra.read(mem, 0, 1);
							i += 1;
							byte[] paytMem = new byte[hinfSize-8-5];
							ra.read(paytMem, 0, hinfSize-8-5);
							i += hinfSize-8-5;
							String paytStr = new String(paytMem, FileChunk.getChars(99+37, ""));

							atom.setPaytType(paytCode);
							atom.setPaytStr(paytStr);
							// i already includes the whole child, so the loop goes straight to the
							// next one.
							continue;
						}
						else
						{
							if (hinfSize < 0 || hinfSize > atomudta.getDataSize())
								throw new Exception(Base64.insert("", 90+84) + hinfTag + FileChunk.getChars(92+9, "") + hinfSize + "" + atomudta.getDataSize());
							byte[] hinfMem = new byte[hinfSize-8];
							ra.read(hinfMem,0,hinfSize-8);
							i += hinfSize-8;
							// The raw body is stored under its tag whatever its length.
							atom.addHinfData(hinfTag, hinfMem);
							
							if (hinfTag.equals(FileChunk.getChars(23+58, "")))
							{
								BufferUtils.byteArrayToInt(hinfMem);
								BufferUtils.byteArrayToInt(hinfMem, 4);
							}
							else if ((hinfSize-8) == 4)
							{
								BufferUtils.byteArrayToInt(hinfMem);
							}
							else if ((hinfSize-8) == 8)
							{
								BufferUtils.byteArrayToLong(hinfMem, 0, 8);
							}							
						}
					}
					pos += boxSize-8;
				}
				else if (boxType.equals(Base64.insert("", 629/164)))
				{
					// The whole body of this child, boxSize-8 bytes, becomes the atom's name.
					byte[] nameMem = new byte[boxSize-8];
					ra.read(nameMem, 0, boxSize-8);
					pos += boxSize-8;
					atom.setName(new String(nameMem, Base64.insert("", 49*7)));
				}
				else
				{
					skipBytesLong(ra, boxSize-8);
					pos += boxSize-8;
				}
			}
			// Return to the body start and skip it whole, so the caller's next header read starts
			// after this atom however far the loop got.
			ra.seek(savePos);
			
			skipBytesLong(ra, atomudta.getDataSize());
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses one fragment atom, passing children of one type to parseAtomtraf with this fragment
	 * and the container and skipping the rest. The position after the header is stored with
	 * setMoofFileOffset before any child is read, because parseAtomtraf derives default data
	 * offsets from it.
	 */
	public static QTAtommoof parseAtommoof(IRandomAccessReader ra, QTAtom atommoof, QTParseContext context, QTMediaContainer container) throws Exception
	{
		QTAtommoof atom = null;
		
		try
		{
			atom = new QTAtommoof(atommoof);
			
			atom.setMoofFileOffset(ra.getFilePointer());			
			
			long pos = 0;
			QTAtom atom2 = null;
			long dataSize = atommoof.getDataSize();
			while (pos < dataSize)
			{
				// A null header ends parsing and returns what has been built so far.
				if ((atom2 = readAtomHeader(ra)) == null)
					return atom;
				if (atom2.isType(Base64.insert("", -49 - -34)))
					parseAtomtraf(ra, atom2, context, atom, container);
				else if (atom2.isType(FileChunk.getChars(1060/224, "")))
				{
					// This child type is skipped like any unknown one; none of its fields are
					// read.
					skipBytesLong(ra, atom2.getDataSize());
				}
				else
					skipBytesLong(ra, atom2.getDataSize());
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(-42 - -60, "") + size);
				pos += size;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Consumes a fragment header atom without reading any of its fields: the reader is moved past
	 * the body and a QTAtommfhd built from the header alone is returned.
	 */
	public static QTAtommfhd parseAtommfhd(IRandomAccessReader ra, QTAtom atommfhd, QTParseContext context) throws Exception
	{
		QTAtommfhd atom = null;
		
		try
		{
			atom = new QTAtommfhd(atommfhd);
			
			byte[] mem = new byte[4];
			
			ra.seek(ra.getFilePointer());

			skipBytesLong(ra, atommfhd.getDataSize());			
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	
	
	/**
	 * Parses one track fragment: a header child selects the track and its defaults, sample-run
	 * children append durations, sizes, offsets, sync points and chunks, a child of per-sample
	 * flag bytes marks sync points, and an identifier-bearing child registers a protection index.
	 * fragmentMfhdData belongs to this fragment and track and holds the defaults plus the count of
	 * samples in earlier runs; fragmentTrakData belongs to the container and counts samples across
	 * every fragment of the track. The header child must come first in the fragment, since the
	 * other branches use the objects it looks up.
	 */
	public static QTAtomtraf parseAtomtraf(IRandomAccessReader ra, QTAtom atomtraf, QTParseContext context, QTAtommoof atommoof, QTMediaContainer container) throws Exception
	{
		QTAtomtraf atom = null;
		
		try
		{
			atom = new QTAtomtraf(atomtraf);
			
			byte[] mem = new byte[4];
			
			long pos = 0;
			QTAtom atom2 = null;
			long dataSize = atomtraf.getDataSize();			
			
			QTFragmentMfhdData fragmentMfhdData = null;    
			QTFragmentTrakData fragmentTrakData = null;    
			QTAtomtrak trak = null;
			QTAtomstbl stbl = null;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					return atom;
				// Position after this child's header; each branch returns here and skips the full
				// body, so optional fields that are not read cannot shift the next header.
				long savePos = ra.getFilePointer();
				// Header child: version and flags, a track ID, then optional fields present only
				// when their flag bit is set, read in increasing bit order.
				if (atom2.isType(FileChunk.getChars(65-60, "")))
				{
					ra.read(mem, 0, 4);		// version(8) & flags(24)
					// Flags are bytes 1 to 3 of the first word; byte 0 is the version.
					int flags = BufferUtils.byteArrayToInt(mem, 1, 3);
					ra.read(mem, 0, 4);		// track_ID (32)
					int trackID = BufferUtils.byteArrayToInt(mem, 0, 4);
					
					// Per-fragment data for this track, owned by the fragment atom.
					fragmentMfhdData = atommoof.getFragmentTrakData(trackID);
					
					// Track data kept by the container across all fragments; its current sample
					// count is the global index of this fragment's first sample, because run
					// children raise it only afterwards.
					fragmentTrakData = container.getFragmentTrakData(trackID);
					// set start sample offset to the current sample index in the file
					fragmentMfhdData.startSampleOffset = fragmentTrakData.getCurrentSample();

                    // When the movie atom is already known it gives the track and its sample
                    // table; stbl later supplies default protection settings.
                    QTAtommoov moov = container.getMoovAtom();
                    if (moov != null)
                    {
                        trak = moov.getTrackById(trackID);
                        if (trak != null)
                            stbl = trak.getMdiaAtom().getMinfAtom().getStblAtom();
                    }
					
					// Bit 0x1: an 8-byte base data offset follows.
					if ((flags & 0x0001) == 1)
					{
						byte[] mem64 = new byte[8];
						ra.read(mem64, 0, 8);
						fragmentMfhdData.base_data_offset = BufferUtils.byteArrayToLong(mem64);
					}
					if ((flags & 0x0002) == 2)	// SAMPLE DESCRIPTION INDEX
					{
						ra.read(mem, 0, 4);
						fragmentMfhdData.sample_description_index = BufferUtils.byteArrayToInt(mem, 0, 4);
					}

					if ((flags & 0x0008) == 8)	// DEFAULT SAMPLE DURATION
					{
						ra.read(mem, 0, 4);
						fragmentMfhdData.default_sample_duration = BufferUtils.byteArrayToInt(mem, 0, 4);
					}

					if ((flags & 0x0010) == 0x10)	// DEFAULT SAMPLE SIZE
					{
						ra.read(mem, 0, 4);
						fragmentMfhdData.default_sample_size = BufferUtils.byteArrayToInt(mem, 0, 4);
					}

					if ((flags & 0x0020) == 0x20)	// DEFAULT SAMPLE FLAGS
					{
						ra.read(mem, 0, 4);
						fragmentMfhdData.default_sample_flags = BufferUtils.byteArrayToInt(mem, 0, 4);
					}
					
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else if (atom2.isType(Base64.insert("", 35*17)))
				{
					// Sample-run child: version/flags, a sample count, an optional data offset and
					// first-sample flags, then one record per sample whose fields appear only when
					// bits 0x100, 0x200, 0x400 and 0x800 are set, read in that order.
					ra.read(mem, 0, 4);		// version(8) & flags(24)
					int flags = BufferUtils.byteArrayToInt(mem, 1, 3);
					
					int sampleOffset = 0;
					int firstSampleFlags = 0;
					
					ra.read(mem, 0, 4);		// sample_count (32)
					int sampleCount = BufferUtils.byteArrayToInt(mem, 0, 4);
					
                    // The global count grows before the loop; the sync indices below use the
                    // fragment's start offset, so this does not shift them.
                    fragmentTrakData.incCurrentSample(sampleCount);
                    
					if ((flags & 0x0001) == 0x01)	// DATA OFFSET
					{
						ra.read(mem, 0, 4);		// data_offset
						sampleOffset = BufferUtils.byteArrayToInt(mem, 0, 4);
					}
					
					if ((flags & 0x0004) == 0x04)	// FIRST SAMPLE FLAGS
					{
						ra.read(mem, 0, 4);		// first_sample_flags
						firstSampleFlags = BufferUtils.byteArrayToInt(mem, 0, 4);
					}
					
					for (int i = 0; i < sampleCount; i++)
					{
						
						// Defaults from the header child stand in for any field the run leaves
						// out.
						int sample_size = fragmentMfhdData.default_sample_size;
						int sample_duration = fragmentMfhdData.default_sample_duration;
						if ((flags & 0x100) == 0x100)	// SAMPLE DURATION
						{											
							ra.read(mem, 0, 4);		// sample_duration
							sample_duration = BufferUtils.byteArrayToInt(mem, 0, 4);
						}
						fragmentTrakData.addTimeToSample(sample_duration);
						
						int sample_flags = fragmentMfhdData.default_sample_flags;
						if ((flags & 0x200) == 0x200)		// SAMPLE SIZE
						{
							ra.read(mem, 0, 4);		// sample_size
							sample_size = BufferUtils.byteArrayToInt(mem,0,4);
						}
						fragmentTrakData.addSampleSize(sample_size);
						
						// First-sample flags replace the default for sample 0 only, and per-sample
						// flags, when present, override both.
						if (i == 0 && (flags & 0x0004) == 0x0004)
							sample_flags = firstSampleFlags;
							
						if ((flags & 0x400) == 0x400)					// SAMPLE FLAGS
						{
							ra.read(mem, 0, 4);		// sample_flags
							sample_flags = BufferUtils.byteArrayToInt(mem,0,4);
						}
						
						//--- mark the sync points		
						int is_leading = (sample_flags >> 24) & 0x3;
						// Bits 24 and 25 equal to 2 mark a sync sample: 0x02000000 gives
						// (0x02000000 >> 24) & 3 = 2, while 0x01010000 gives 1 and is not marked.
						// The index is global: a start offset of 100, 30 samples in earlier runs
						// of this fragment and i = 5 give sample 135.
						if (is_leading == 2)
							fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset+fragmentMfhdData.trunSampleOffset+i);
						
						// Defaults to 0 so each sample gets exactly one entry.
						int sample_composition_time_offset = 0;
						if ((flags & 0x800) == 0x800)					// SAMPLE COMPOSITION TIME OFFSET
						{
							ra.read(mem, 0, 4);		// sample_composition_time_offset
							sample_composition_time_offset = BufferUtils.byteArrayToInt(mem,0,4);
						}
						fragmentTrakData.addCTTS(sample_composition_time_offset);
						
					}
					// Later runs in the same fragment continue numbering after this one.
					fragmentMfhdData.trunSampleOffset += sampleCount;

					// Each run becomes one chunk holding all its samples.
					fragmentTrakData.addChunk(sampleCount, fragmentMfhdData.sample_description_index);
					long base_data_offset = fragmentMfhdData.base_data_offset;
					// Without an explicit base, a positive data offset counts from the fragment
					// atom's start: moofFileOffset is just after the 8-byte header, so a header at
					// 1000 gives 1008 - 8 = 1000, and a data offset of 120 places the chunk at
					// 1120.
					if (base_data_offset <= 0 && sampleOffset > 0)
					{
						base_data_offset = atommoof.getMoofFileOffset()-8;
					}
					// When the sum is not positive no chunk offset is added and doFileoffset is
					// set instead.
					if ((base_data_offset + sampleOffset) > 0)
						fragmentTrakData.addChunkFileOffset(base_data_offset + sampleOffset);
                    else
                        fragmentMfhdData.doFileoffset = true;
					
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else if (atom2.isType(FileChunk.getChars(106+23, "")))
				{
					// sync points are only marked for the first video track
					ra.read(mem, 0, 4);		// version(8) flags(24)
					// Stays true when there is no movie atom or no track at that position, so the
					// flag bytes are then read for any track.
					boolean isVideoTrack = true;
					QTAtommoov moov = container.getMoovAtom();
					if (moov != null)
					{
						QTAtomtrak trakAtom = moov.getTrak(fragmentMfhdData.trakId-1);
						if (trakAtom != null)
						{
							isVideoTrack = trakAtom.equals(moov.getVideoTrack(0));
						}
					}
					if (isVideoTrack)
					{
						// One byte per sample follows the 4-byte version/flags word; bits 4 and 5
						// equal to 2 mark a sync sample, so byte 0x20 is marked and 0x10 is not.
						// Indices start at the fragment's start offset with no run offset added.
						int sampleFlagCount = (int)(atom2.getDataSize()) - 4;
					
						byte[] syncSampleData = new byte[sampleFlagCount];
						ra.read(syncSampleData, 0, sampleFlagCount);
						for (int i = 0; i < sampleFlagCount; i++)
						{
							int is_leading = (syncSampleData[i] >> 4) & 0x3;
							if (is_leading == 2)
							{
								fragmentTrakData.addSyncSample(fragmentMfhdData.startSampleOffset+i);
							}
						}
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else if (atom2.isType(Base64.insert("", 31*15)))
				{
					// Child with a 16-byte identifier followed by a version byte and 3 flag bytes.
					byte[] uuid = new byte[16];
					ra.read(uuid, 0, 16);
					ra.read(mem, 0, 1);		// version(8)
					ra.read(mem, 0, 3);		// flags(24)
					int flags = BufferUtils.byteArrayToInt(mem,0,3);
					if (Arrays.equals(UUID_FRAGBOX, uuid))
					{
						PlayReadySampleIndex index = new PlayReadySampleIndex();
						index.setFlags(flags);
						// Flag bit 0x1 means the fragment carries its own 3-byte algorithm ID,
						// 1-byte IV size and 16-byte key ID; otherwise the values come from the
						// track's sample table when one was found and has PlayReadyTrackInfo.
						if ((flags & 0x1) == 1)
						{
							ra.read(mem, 0, 3);		// AlgorithmID
							int algorithmID = BufferUtils.byteArrayToInt(mem,0,3);
							ra.read(mem, 0, 1);		// IV_Size
							int ivSize = BufferUtils.byteArrayToInt(mem,0,1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							ra.read(keyID, 0, keyID.length);
							index.setAlgorithmID(algorithmID);
							index.setIvSize(ivSize);
							index.setKeyID(keyID);
							index.setLocalKeyId(true);
						}
						else
						{
							if (stbl != null)
							{
								PlayReadyTrackInfo info = stbl.getPlayReadyTrackInfo();
								if (info != null)
								{
									index.setAlgorithmID(info.getAlgorithmID());
									index.setIvSize(info.getIvSize());
									index.setKeyID(info.getKeyID());
								}
							}
						}
						// The 4-byte sample count is skipped and the index records where the
						// entries start and how many bytes of the child remain, instead of reading
						// them here. Without per-fragment keys 24 bytes follow the header up to
						// this point, so size is dataSize - 24; with them it is dataSize - 44.
						ra.read(mem, 0, 4);		// SampleCount
						long sizePos = ra.getFilePointer();
						
						int size = (int) (atom2.getDataSize() - (sizePos-savePos));
						index.setFilePos(sizePos);
						index.setSize(size);
						// Kept only when the track was found, keyed by the fragment's first global
						// sample; each kept index adds one to the context's reference count.
						if (trak != null)
						{
							trak.addPlayReadyIndex(fragmentMfhdData.startSampleOffset, index);
							context.incIndexRefCount();
						}
					}
					
					
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else
					skipBytesLong(ra, atom2.getDataSize());
				
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(Base64.insert("", 49*51) + size);
				pos += size;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}
	
	/**
	 * Parses the movie atom: track children go through parseAtomtrak and are filtered by the
	 * context, the user-data child goes to parseAtomudta, and an identifier-bearing child may
	 * supply PlayReadyMediaInfo.
	 */
	public static QTAtommoov parseAtommoov(IRandomAccessReader ra, QTAtom atommoov, QTParseContext context) throws Exception
	{
		QTAtommoov atom = null;
		
		try
		{
			atom = new QTAtommoov(atommoov);
			
			long dataSize = atommoov.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break;
				
				long savePos = ra.getFilePointer(); 

				if (atom2.isType(Base64.insert("", 1230/214)))
				{
					QTAtomtrak trak = parseAtomtrak(ra, atom, atom2, context);
					boolean	addTrack = false;
					// Audio and video tracks are kept only when the context asks for them, tracks
					// of any other kind always. parseAtomtrak has already registered each track by
					// ID with putTrack, so getTrackById still finds a rejected one.
					if (trak.isAudio())
					{
						if (context.isParseAudioTrack())
							addTrack = true;
					}
					else if (trak.isVideo())
					{
						if (context.isParseVideoTrack())
							addTrack = true;
					}
					else	// unhandled track type
					{
						addTrack = true;
					}
					
					if (addTrack)
					{
						atom.addTrak(trak);
					} else {
						// A null entry is added for a rejected track, so every track atom still
						// takes one place among the added entries.
						atom.addTrak(null);
					}
			
				}
				else if (atom2.isType(Base64.insert("", 31+98)))
				{
					atom.setUdtaAtom(parseAtomudta(ra, atom2, context));
				}
				else if (atom2.isType(FileChunk.getChars(88+55, "")))
				{
					// The 16-byte identifier and a 4-byte version/flags word are read before the
					// comparison.
					byte[] uuid = new byte[16];
					
					ra.read(uuid, 0, uuid.length);
					byte[] mem = new byte[4];
					ra.read(mem, 0, 4);
					if (Arrays.equals(uuid, UUID_PROTECTIONBOX))
					{
						byte[] systemID = new byte[PLAYREADY_KEYIDSIZE];
						ra.read(systemID, 0, systemID.length);
						ra.read(mem,0,4);
						int dataLength = BufferUtils.byteArrayToInt(mem, 0 , 4);
						byte[] extraData = null;
						// Extra data is read only when its length is positive and no larger than
						// this child; otherwise it stays null, and the info is stored either way.
						if (dataLength > 0 && dataLength <= atom2.getDataSize())
						{
							extraData = new byte[dataLength];
							ra.read(extraData, 0, extraData.length);
						}
						PlayReadyMediaInfo info = new PlayReadyMediaInfo();
						info.setSystemId(systemID);
						info.setExtraData(extraData);
						atom.setPlayReadyInfo(info);
					}
	
					// Back to the body start and past the whole child, whether or not the
					// identifier matched.
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());	
				}
				else
					skipBytesLong(ra, atom2.getDataSize());
					
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(Base64.insert("", 26+115) + size);
				pos += size;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		
		return atom;
	}

	/**
	 * Parses one track atom's children into a QTAtomtrak. The track header child supplies the
	 * track ID, takes the next index from the context and registers the track with the parent
	 * movie atom under that ID, so the track is findable by ID even before the caller decides
	 * whether to keep it.
	 */
	public static QTAtomtrak parseAtomtrak(IRandomAccessReader ra, QTAtommoov parentAtom, QTAtom atomtrak, QTParseContext context) throws Exception
	{
		QTAtomtrak atom = null;
		
		try
		{
			atom = new QTAtomtrak(atomtrak);
			
			byte[] mem = new byte[4];
			long dataSize= atomtrak.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break; 
				
				if (atom2.isType(FileChunk.getChars(5*31, "")))
				{
					atom.setMdiaAtom(parseAtommdia(ra, atom2, context));
				}
				else if (atom2.isType(Base64.insert("", 106+124)))
				{
					QTAtomudta atomudta = parseAtomudta(ra, atom2, context);
					atom.setUdtaAtom(atomudta);
				}
				else if (atom2.isType(FileChunk.getChars(-61 - -44, "")))
				{
					QTAtomtkhd atomtkhd = parseAtomtkhd(ra, atom2, context);
					atom.setTkhdAtom(atomtkhd);
					int trackId = (int)atomtkhd.getTrackId();				
					atom.setTrackId(trackId);
					// Indices follow the order in which track headers are met across the file,
					// counted in the shared context.
					atom.setTrackIndex(context.getAndIncTrackIndex());
					parentAtom.putTrack(trackId, atom);
				}
				else if (atom2.isType(Base64.insert("", 53-1)))
					parseAtomedts(ra, atom2, atom, context);
				else
					skipBytesLong(ra, atom2.getDataSize());
				
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(Base64.insert("", 383/62) + size);
				pos += size;
			}
		}
		catch (Exception e)
		{			
			throw e;		
		}
		
		return atom;
	}

	/**
	 * Parses an edit container and appends each entry of its edit list child to the track with
	 * addEditListEntry. The finally block always restores the body start and skips the data size,
	 * so the reader ends at the atom's end even when parsing throws; the exception is still
	 * rethrown.
	 */
	public static QTAtomedts parseAtomedts(IRandomAccessReader ra, QTAtom atomedts, QTAtomtrak trak, QTParseContext context) throws Exception
	{
		QTAtomedts atom = null;
		
		long savePos = ra.getFilePointer();
		try
		{
			atom = new QTAtomedts(atomedts);
						
			byte[] mem = new byte[4];
			long dataSize= atomedts.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break; 
				
				if (atom2.isType(FileChunk.getChars(5*11, "")))
				{
					// parse edit list
					ra.read(mem, 0, 1);
					// Version byte and flags are read and not kept; each entry below is read as
					// three 4-byte fields.
					BufferUtils.byteArrayToInt(mem,0,1);
					ra.read(mem, 0, 3);
					BufferUtils.byteArrayToInt(mem,0,3);
					ra.read(mem, 0, 4);
					// Entry count; each entry takes 12 bytes.
					int count = BufferUtils.byteArrayToInt(mem,0,4);
					for (int i = 0; i < count; i++)
					{
						QTEditListEntry edit = new QTEditListEntry();
						ra.read(mem, 0, 4);
						edit.trackDuration = BufferUtils.byteArrayToLong(mem,0,4);
						ra.read(mem, 0, 4);
						edit.mediaTime = BufferUtils.byteArrayToInt(mem,0,4);
						ra.read(mem, 0, 4);
						// Rate is 16.16 fixed point: 0x00010000 gives 1.0 and 0x00008000 gives
						// 0.5.
						edit.mediaRate = BufferUtils.byteArrayToInt(mem,0,4)/65536.0;
						trak.addEditListEntry(edit);
					}
				}
				else
					skipBytesLong(ra, atom2.getDataSize());
				
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(-12-42, "") + size);
				pos += size;
			}

		}
		catch (Exception e)
		{			
			throw e;		
		}
		finally {
			ra.seek(savePos);
			skipBytesLong(ra, atomedts.getDataSize());
		}
		
		return atom;
	}
	
	/**
	 * Reads a track header body into a QTAtomtkhd. The loop body runs at most once, because of the
	 * break at its end, and only when the data size is positive. The finally block returns to the
	 * body start and skips its whole size.
	 */
	public static QTAtomtkhd parseAtomtkhd(IRandomAccessReader ra, QTAtom atomtkhd, QTParseContext context) throws Exception
	{
		QTAtomtkhd atom = null;
		
		long savePos = ra.getFilePointer();
		try
		{
			atom = new QTAtomtkhd(atomtkhd);
						
			byte[] mem = new byte[4];
			byte[] mem64 = new byte[8];
			
			long pos = 0;
			while (pos < atomtkhd.getDataSize())
			{
				ra.read(mem, 0, 1);	// version (8)
				int version = mem[0] & 0xFF;
				ra.read(mem, 0, 3);	// flags (24)
				atom.setFlags(BufferUtils.byteArrayToInt(mem,0,3));
				// Any version above 0 uses 8-byte times and duration, version 0 uses 4-byte
				// fields; either way 4 reserved bytes sit between track ID and duration.
				if (version > 0)
				{
					/* Creation time */								
					ra.read(mem64, 0, 8);
					atom.setCreationTime(BufferUtils.byteArrayToLong(mem64,0,8));
					/* Modify time */							
					ra.read(mem64, 0, 8);      
					atom.setModificationTime(BufferUtils.byteArrayToLong(mem64,0,8));      

					/* Track ID */									
					ra.read(mem, 0, 4);
					atom.setTrackId(BufferUtils.byteArrayToLong(mem,0,4));
					/* skip reserved field */								
					ra.seek(ra.getFilePointer()+4);

					/* Duration */									
					ra.read(mem64, 0, 8);
					atom.setDuration(BufferUtils.byteArrayToLong(mem64,0,8));
				}
				else
				{
					/* Creation time */								
					ra.read(mem, 0, 4);
					atom.setCreationTime(BufferUtils.byteArrayToLong(mem,0,4));
					/* Modify time */							
					ra.read(mem, 0, 4);       
					atom.setModificationTime(BufferUtils.byteArrayToLong(mem,0,4));

					/* Track ID */									
					ra.read(mem, 0, 4);
					atom.setTrackId(BufferUtils.byteArrayToLong(mem,0,4));
					/* skip reserved field */								
					ra.seek(ra.getFilePointer()+4);

					/* Duration */									
					ra.read(mem, 0, 4);
					atom.setDuration(BufferUtils.byteArrayToLong(mem,0,4));
				}
				/* skip reserved field */								
				ra.seek(ra.getFilePointer()+8);
							
				/* Movie layer */								
				ra.read(mem, 0, 2);        
				atom.setLayer(BufferUtils.byteArrayToInt(mem,0,2));
				/* Alternate group */								
				ra.read(mem, 0, 2);        
				atom.setAlternateGroup(BufferUtils.byteArrayToInt(mem,0,2));
				/* Volume */								
				ra.read(mem, 0, 2);     
				atom.setVolume(BufferUtils.byteArrayToInt(mem,0,2));
				/* skip reserved field */								
				ra.seek(ra.getFilePointer()+2);

				/* skip matrix structure */								
				ra.seek(ra.getFilePointer()+36);

				/* Track dimensions */
				ra.read(mem, 0, 4);
				// Width and height are 16.16 fixed point; shifting right by 16 keeps the integer
				// part, so 0x01400000 becomes 320.
				atom.setTrackWidth(BufferUtils.byteArrayToLong(mem,0,4) >> 16);
				ra.read(mem, 0, 4);
				atom.setTrackHeight(BufferUtils.byteArrayToLong(mem,0,4) >> 16);
				break;
			}
		}
		catch (Exception e)
		{
			throw e;
		}
		finally {
			ra.seek(savePos);
			skipBytesLong(ra, atomtkhd.getDataSize());			
		}
		
		return atom;
	}
	
	/**
	 * Parses a media atom: one child supplies timescale, duration and language, another the
	 * handler subtype, and a third goes to parseAtomminf. The first two save the body start, read
	 * their fields and then skip the whole body.
	 */
	public static QTAtommdia parseAtommdia(IRandomAccessReader ra, QTAtom atommdia, QTParseContext context) throws Exception
	{
		QTAtommdia atom = null;
		
		try
		{
			atom = new QTAtommdia(atommdia);
			
			byte[] mem = new byte[4];
			long dataSize= atommdia.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break; 
				
				if (atom2.isType(FileChunk.getChars(22 - -2, "")))
				{
					long savePos = ra.getFilePointer();
					ra.read(mem, 0, 1);	// version (8)
					int version = mem[0] & 0xFF;
					ra.seek(ra.getFilePointer()+3); // skip flags

					// Version 1 stores creation and modification times in 8 bytes each, other
					// versions in 4 each; duration below follows the same rule.
					if (version == 1)
						ra.seek(ra.getFilePointer()+16); // skip creation, modification times
					else
						ra.seek(ra.getFilePointer()+8); // skip creation, modification times

					/* Time scale divisor for the media in this track */									
					ra.read(mem, 0, 4);
					long timeScale = BufferUtils.byteArrayToLong(mem, 0 , 4);
					
					/* Duration */
					long duration = 0;
					if (version == 1)
					{
						byte[] mem64 = new byte[8];
						ra.read(mem64, 0, 8);
						duration = BufferUtils.byteArrayToLong(mem64, 0 , 8);
					}
					else
					{
						ra.read(mem, 0, 4);
						duration = BufferUtils.byteArrayToLong(mem, 0 , 4);
					}
					
					atom.setTimescale(timeScale);
					atom.setDuration(duration);
					
					// The 2-byte language field is stored as read, without unpacking.
					ra.read(mem, 0, 2);
					int language = BufferUtils.byteArrayToInt(mem,0,2);

					atom.setLanguage(language);
		
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());	
				}
				else if (atom2.isType(FileChunk.getChars(5*39, "")))
				{
					long savePos = ra.getFilePointer();					
					// Skips the version/flags word and the 4 bytes after it; the next 4 bytes are
					// the handler type.
					ra.seek(ra.getFilePointer() +8); 
	
					ra.read(mem, 0, 4);
					String handlerType = new String(mem, FileChunk.getChars(7*11, ""));
	
					atom.setSubType(handlerType);
	
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());					
				}
				else if (atom2.isType(FileChunk.getChars(669/183, "")))
					atom.setMinfAtom(parseAtomminf(ra, atom2, context));							
				else
					skipBytesLong(ra, atom2.getDataSize());
					
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(89+19, "") + size);
				pos += size;
			}
		}
		catch (Exception e)
		{			
			throw e;
		}
		
		return atom;
	}

	/**
	 * Reads the media information atom in two passes over the same children. The first pass sets
	 * the minf type from whichever of five recognised child types appear, a later one replacing an
	 * earlier one; the second pass, after seeking back to the body start, hands the sample table
	 * child to parseAtomstbl with that type. Two passes make the type known even when the sample
	 * table comes before the child that sets it.
	 */
	public static QTAtomminf parseAtomminf(IRandomAccessReader ra, QTAtom atomminf, QTParseContext context) throws Exception
	{
		QTAtomminf atom = null;
		
		try
		{
			atom = new QTAtomminf(atomminf);
			
			long dataSize= atomminf.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			long savePos = ra.getFilePointer();

			while (pos < dataSize)
			{
				atom2 = QTUtils.readAtomHeader(ra);
				if (atom2.isType(Base64.insert("", 1362/219)))
					atom.setMinfType(FileChunk.getChars(20 - -27, ""));
				else if (atom2.isType(FileChunk.getChars(5*59, "")))
					atom.setMinfType(Base64.insert("", 20+123));
				else if (atom2.isType(Base64.insert("", 99-88)))
					atom.setMinfType(Base64.insert("", 51*25));
				else if (atom2.isType(FileChunk.getChars(-62 - -49, "")))
					atom.setMinfType(FileChunk.getChars(41*25, ""));
				else if (atom2.isType(FileChunk.getChars(-38-47, "")))
					atom.setMinfType(FileChunk.getChars(117-3, ""));
				
				// The first pass skips every child, including those that set the type.
				QTUtils.skipBytesLong(ra, atom2.getDataSize());
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(Base64.insert("", 61*45) + size);
				pos += size;
			}
			
			// Rewind so the second pass starts at the first child again.
			ra.seek(savePos);
				
			pos = 0;
			
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break; 
				
				if (atom2.isType(FileChunk.getChars(-30-8, "")))
					atom.setStblAtom(parseAtomstbl(ra, atom2, atom.getMinfType(), context));
				else					
					skipBytesLong(ra, atom2.getDataSize());
					
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(FileChunk.getChars(30 - -30, "") + size);
				pos += size;
			}
		}
		catch (Exception e)
		{			
			throw e;		
		}
		return atom;
	}

	/**
	 * Parses a sample table atom into a QTAtomstbl. Each table child has version/flags, a count
	 * and fixed-size entries; a table is read into memory unless the context has a second reader
	 * and the table exceeds the context's buffer size, in which case a buffered object reads it
	 * from that reader at this file position and the context's reference count grows. In the
	 * sample description child, stblType from parseAtomminf chooses between the layout with frame
	 * dimensions and the one with a channel count.
	 */
	public static QTAtomstbl parseAtomstbl(IRandomAccessReader ra, QTAtom atomstbl, String stblType, QTParseContext context) throws Exception
	{
		QTAtomstbl atom = null;
		
		try
		{
			atom = new QTAtomstbl(atomstbl);
			
			byte[] mem = new byte[4];
			byte[] mem64 = new byte[8];
			long savePos = 0; 
			long dataSize= atomstbl.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
						
			while (pos < dataSize)
			{
				if ((atom2 = readAtomHeader(ra)) == null)
					break; 
				
				savePos = ra.getFilePointer(); 
			
				if (atom2.isType(FileChunk.getChars(74-44, "")))
				{			
					// First table: 8-byte entries of two 4-byte values, stored with
					// setTimeToSample.
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					int count = BufferUtils.byteArrayToInt(mem);
					if (count > 0)
					{
						int entrySize = 8;
						int indexSize = count * entrySize;
						// The int product turns overflow into a negative size: a count of
						// 0x10000000 times 8 is 2^31, which wraps negative and throws. A table
						// larger than the whole sample table atom also throws.
						if (indexSize < 0 || indexSize > atomstbl.getDataSize())
							throw new Exception(FileChunk.getChars(683/106, "") + atom2 + Base64.insert("", 23-61) + indexSize + "" + atomstbl.getDataSize());
	
						IRandomAccessReader ra2 = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						IFastIntBuffer indexData = null;
						// With a second reader and a 65536-byte buffer, 10000 entries of 8 bytes
						// (80000 bytes) go to a FastIntBuffer and 1000 entries (8000 bytes) are
						// read into memory; without a second reader every table is read into
						// memory.
						if (ra2 != null && indexSize > indexBufferSize)
						{
							indexData = new FastIntBuffer();
							indexData.setName(stblType + FileChunk.getChars(-45-30, ""));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize/2);
							indexData.setBufferSize(indexBufferSize);
							indexData.setRandomAccessReader(ra2);
							// The buffered table starts at the first entry, the current position,
							// in the second reader's file.
							indexData.setRandomAccessReaderStartPos(ra.getFilePointer());
							indexData.setTotalSize(indexSize);
							indexData.allocateBuffer();
							// Counts the buffered table as another user of the second reader.
							context.incIndexRefCount();
						}
						else
						{
							indexData = new FastIntDirect();
							indexData.setName(stblType + FileChunk.getChars(63+63, ""));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize/2);
							byte[] mem2 = new byte[indexSize];
							ra.read(mem2, 0, mem2.length);
							indexData.setData(mem2);
						}
						atom.setTimeToSample(indexData);
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}		
				else if (atom2.isType(FileChunk.getChars(-14-22, "")))
				{			
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					// Table of 4-byte entries stored with setSyncSamples.
					int count = BufferUtils.byteArrayToInt(mem);
					// For a child with 48 data bytes the derived count is (48 - 8) / 4 = 10.
					if (count == 0)
					{
						// a zero count: take the entry count from the atom size
						count = (int) ((atom2.getDataSize()-8)/4);		
					}
					if (count > 0)
					{
						int entrySize = 4;
						int indexSize = count * entrySize;
						
						IRandomAccessReader ra2 = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						
						if (indexSize < 0 || indexSize > atomstbl.getDataSize())
							throw new Exception(FileChunk.getChars(-64-38, "") + atom2 + FileChunk.getChars(-40 - -61, "") + indexSize + "" + atomstbl.getDataSize());
						IFastLongBuffer indexData = null;						
						if (ra2 != null && indexSize > indexBufferSize)
						{
							indexData = new FastLongBuffer();
							indexData.setName(stblType + Base64.insert("", 847/164));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize);
							indexData.setBufferSize(indexBufferSize);
							indexData.setRandomAccessReader(ra2);
							indexData.setRandomAccessReaderStartPos(ra.getFilePointer());
							indexData.setTotalSize(indexSize);
							indexData.allocateBuffer();
							// Only this buffered table calls generateIndex after allocating its
							// buffer.
							indexData.generateIndex();
							context.incIndexRefCount();
						}
						else
						{
							indexData = new FastLongDirect();
							indexData.setName(stblType + FileChunk.getChars(46+61, ""));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize);
							byte[] mem2 = new byte[indexSize];
							ra.read(mem2, 0, mem2.length);
							indexData.setData(mem2);
						}
						atom.setSyncSamples(indexData);
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}		
				else if (atom2.isType(Base64.insert("", 23+90)))
				{			
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					// Table of 12-byte entries, three 4-byte values each, stored with
					// setSampleToChunk.
					int count = BufferUtils.byteArrayToInt(mem);
					if (count > 0)
					{
						int entrySize = 12;
						int indexSize = count * entrySize;
						IRandomAccessReader ra2 = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();
						if (indexSize < 0 || indexSize > atomstbl.getDataSize())
							throw new Exception(Base64.insert("", 35 - -49) + atom2 + FileChunk.getChars(525/147, "") + indexSize + "" + atomstbl.getDataSize());
						IFastIntBuffer indexData = null;
						if (ra2 != null && indexSize > indexBufferSize)
						{
							indexData = new FastIntBuffer();
							indexData.setName(stblType + Base64.insert("", 748/222));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize/3);
							indexData.setBufferSize(indexBufferSize);
							indexData.setRandomAccessReader(ra2);
							indexData.setRandomAccessReaderStartPos(ra.getFilePointer());
							indexData.setTotalSize(indexSize);
							indexData.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							indexData = new FastIntDirect();
							indexData.setName(stblType + Base64.insert("", 1124/248));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize/3);
							byte[] mem2 = new byte[indexSize];
							ra.read(mem2, 0, mem2.length);
							indexData.setData(mem2);
						}
						atom.setSampleToChunk(indexData);
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}		
				else if (atom2.isType(Base64.insert("", 36+28)))
				{			
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					// A nonzero value is one size for every sample and no table follows; zero
					// means a count and one 4-byte size per sample follow.
					int sampleSize = BufferUtils.byteArrayToInt(mem);
					if (sampleSize != 0)
					{
						atom.setSampleSize(sampleSize);
					}
					else
					{
						ra.read(mem, 0, 4);
						int count = BufferUtils.byteArrayToInt(mem);
						
						int entrySize = 4;
						int indexSize = count * entrySize;
						// Checked before the count test, so a count of 0 passes and stores no
						// table.
						if (indexSize < 0 || indexSize > atomstbl.getDataSize())
							throw new Exception(Base64.insert("", 45-31) + atom2 + FileChunk.getChars(51*3, "") + indexSize + "" + atomstbl.getDataSize());
						
						if (count > 0)
						{	
							IRandomAccessReader ra2 = context.getIndexFilePtr();
							int indexBufferSize = context.getIndexBufferSize();						
							IFastIntBuffer indexData = null;
							if (ra2 != null && indexSize > indexBufferSize)
							{
								indexData = new FastIntBuffer();
								indexData.setName(stblType + FileChunk.getChars(888/173, ""));
								indexData.setEntrySize(entrySize);
								indexData.setDataSize(entrySize);
								indexData.setBufferSize(indexBufferSize);
								indexData.setRandomAccessReader(ra2);
								indexData.setRandomAccessReaderStartPos(ra.getFilePointer());
								indexData.setTotalSize(indexSize);
								indexData.allocateBuffer();
								context.incIndexRefCount();
							}
							else
							{
								indexData = new FastIntDirect();
								indexData.setName(stblType + FileChunk.getChars(-55 - -7, ""));
								indexData.setEntrySize(entrySize);
								indexData.setDataSize(entrySize);
								byte[] mem2 = new byte[indexSize];
								ra.read(mem2, 0, mem2.length);
								indexData.setData(mem2);
							}
							atom.setSampleSizes(indexData);
						}
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}		
				else if (atom2.isType(Base64.insert("", 20 - -15)) || atom2.isType(Base64.insert("", -41 - -7)))
				{			
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					int count = BufferUtils.byteArrayToInt(mem);
					// The two accepted types differ in entry width: 8 bytes when the type matches
					// the string tested here, otherwise 4; both are stored with setChunkOffsets.
					int entrySize = (atom2.isType(Base64.insert("", 17-35)))?8:4;
					if (count > 0)
					{
						int indexSize = count * entrySize;
						IRandomAccessReader ra2 = context.getIndexFilePtr();
						int indexBufferSize = context.getIndexBufferSize();						
						if (indexSize < 0 || indexSize > atomstbl.getDataSize())
							throw new Exception(FileChunk.getChars(60-63, "") + atom2 + FileChunk.getChars(43*39, "") + indexSize + "" + atomstbl.getDataSize());
						IFastLongBuffer indexData = null;
						if (ra2 != null && indexSize > indexBufferSize)
						{
							indexData = new FastLongBuffer();
							indexData.setName(stblType + FileChunk.getChars(41*11, ""));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize);
							indexData.setBufferSize(indexBufferSize);
							indexData.setRandomAccessReader(ra2);
							indexData.setRandomAccessReaderStartPos(ra.getFilePointer());
							indexData.setTotalSize(indexSize);
							indexData.allocateBuffer();
							context.incIndexRefCount();
						}
						else
						{
							indexData = new FastLongDirect();
							indexData.setName(stblType + Base64.insert("", 10+80));
							indexData.setEntrySize(entrySize);
							indexData.setDataSize(entrySize);
							byte[] mem2 = new byte[indexSize];
							ra.read(mem2, 0, mem2.length);
							indexData.setData(mem2);
						}
						atom.setChunkOffsets(indexData);
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else if (atom2.isType(FileChunk.getChars(23*61, "")))
				{			
					ra.seek(ra.getFilePointer()+4);	// skip version/flags
					ra.read(mem, 0, 4);
					// Number of sample description entries; each starts with its own 4-byte size
					// and type.
					int sdcount = BufferUtils.byteArrayToInt(mem);

					for (int sd = 0; sd < sdcount; sd++)
					{	
						/* Size of the atom */
						ra.read(mem, 0, 4);
						int sdatomSize = BufferUtils.byteArrayToInt(mem);				
						/* Type of the atom */
						ra.read(mem, 0, 4);
						String sdatomType = new String(mem, Base64.insert("", 1165/182));
												
						// Every entry's type is recorded, whatever its layout.
						atom.addDataType(sdatomType);

						// Start of the entry body; the fixed fields and the child-box loops are
						// measured from here.
						long sdSavePos = ra.getFilePointer();
						AVCCData avccData = null;
						ESDSData esdsData = null;
						// Entry read field by field into QTTX3GData, in the order given by the
						// trailing comments.
						if (sdatomType.equals(Base64.insert("", 7-61)))
						{
							QTTX3GData tx3gData = new QTTX3GData();
							
							ra.read(mem, 0, 4);		//- [4] reserved: 0
							tx3gData.reserved1 = BufferUtils.byteArrayToInt(mem, 0 , 4);
							
							ra.read(mem, 0, 2);		//- [2] reserved: 0
							tx3gData.reserved2 = BufferUtils.byteArrayToInt(mem, 0 , 2);
							
							ra.read(mem, 0, 2);		//- [2] data reference index
							tx3gData.dataRefIndex = BufferUtils.byteArrayToInt(mem, 0 , 2);
							
							ra.read(mem, 0, 4);		//- [4] display flags
							tx3gData.displayFlags = BufferUtils.byteArrayToInt(mem, 0 , 4);
							
							ra.read(mem, 0, 1);		//- [1] justification horiz
							tx3gData.justificationHoriz = BufferUtils.byteArrayToInt(mem, 0 , 1);
							
							ra.read(mem, 0, 1);		//- [1] justification vert
							tx3gData.justificationVert = BufferUtils.byteArrayToInt(mem, 0 , 1);
							
							ra.read(mem, 0, 4);		//- [4] background color
							tx3gData.backgroundColor = BufferUtils.byteArrayToLong(mem, 0 , 4);
							
							for (int ii = 0; ii < tx3gData.textBox.length; ii++)
							{
								ra.read(mem, 0, 2);		//- [2] text box
								tx3gData.textBox[ii] = BufferUtils.byteArrayToInt(mem, 0 , 2);
							}
							
							ra.read(mem, 0, 2);		//- [2] start char
							tx3gData.startChar = BufferUtils.byteArrayToInt(mem, 0 , 2);
						 
							ra.read(mem, 0, 2);		//- [2] end char
							tx3gData.endChar = BufferUtils.byteArrayToInt(mem, 0 , 2);
						 
							ra.read(mem, 0, 2);		//- [2] font ID
							tx3gData.fontId = BufferUtils.byteArrayToInt(mem, 0 , 2);
						   
							ra.read(mem, 0, 1);		//- [1] face style flags
							tx3gData.faceStyleFlags = BufferUtils.byteArrayToInt(mem, 0 , 1);
							
							ra.read(mem, 0, 1);		//- [1] font size
							tx3gData.fontSize = BufferUtils.byteArrayToInt(mem, 0 , 1);
							
							ra.read(mem, 0, 4);		//- [4] text color
							tx3gData.textColor = BufferUtils.byteArrayToLong(mem, 0 , 4);
							
							// At least 8 bytes left in the entry means a font table follows: its
							// size and type are read and dropped, then entryCount records of font
							// ID, 1-byte name length and name.
							if ((sdatomSize - 8 - (ra.getFilePointer() - sdSavePos)) >= 8)
							{
								ra.read(mem, 0, 4);		//- [4] box size
								BufferUtils.byteArrayToInt(mem);

								ra.read(mem, 0, 4);		//- [4] type
								new String(mem, FileChunk.getChars(-12-38, ""));

								ra.read(mem, 0, 2);		//- [2] entryCount
								int entryCount = BufferUtils.byteArrayToInt(mem,0,2);
								for (int i = 0; i < entryCount; i++)
								{
									// A failing font record is logged with the client ID and the
									// loop moves on to the next.
									try {
										QTTX3GFont font = new QTTX3GFont();
										ra.read(mem, 0, 2);		//- [2] font id
										font.fontId = BufferUtils.byteArrayToInt(mem, 0 , 2);
										
										ra.read(mem, 0, 1);		//- [1] font name length
										int length = BufferUtils.byteArrayToInt(mem, 0 , 1);
										
										byte[] fontMem = new byte[length];
										ra.read(fontMem, 0, length);
										font.fontName = new String(fontMem, FileChunk.getChars(91-60, ""));
										
										tx3gData.fonts.put(Integer.valueOf(font.fontId), font);
									} catch (Exception e)
									{
										WMSLoggerFactory.getLogger(QTUtils.class).error(FileChunk.getChars(-24+32, "") + context.getClientId() + Base64.insert("", 559/126) + e.toString());
									}
								}
							}
							
							atom.setTX3GData(tx3gData);
						}
						
						// Layout with frame dimensions: 24 bytes skipped, then width, height,
						// 16.16 resolutions cut to integers, 4 bytes skipped and frames per
						// sample. Display size starts as the frame size and may be replaced by the
						// decoder configuration below.
						if (stblType.equals(FileChunk.getChars(1312/236, "")))
						{
							ra.seek(ra.getFilePointer()+24);	// skip to the frame dimensions
							ra.read(mem, 0, 2);
							int frameWidth = BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.read(mem, 0, 2);
							int frameHeight = BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.read(mem, 0, 4);	// horizontal resolution
							int horizontalResolution = BufferUtils.byteArrayToInt(mem,0,4)>>16;
							
							ra.read(mem, 0, 4);	// vertical resolution
							int verticalResolution = BufferUtils.byteArrayToInt(mem,0,4)>>16;
							
							ra.seek(ra.getFilePointer()+4);
							
							ra.read(mem, 0, 2);
							int framesPerSample = BufferUtils.byteArrayToInt(mem,0,2);

							atom.setFrameWidth(frameWidth);
							atom.setFrameHeight(frameHeight);
							atom.setDisplayWidth(frameWidth);
							atom.setDisplayHeight(frameHeight);
							atom.setHorizontalResolution(horizontalResolution);
							atom.setVerticalResolution(verticalResolution);
							atom.setFramesPerSample(framesPerSample);

							// skip to the end of the stream descriptor
							ra.seek(ra.getFilePointer()+32);
							// After the 32 + 4 bytes skipped here the fixed part is 78 bytes from
							// the body start, so a 150-byte entry leaves 150 - 8 - 78 = 64 bytes
							// for child boxes.
							ra.seek(ra.getFilePointer()+4);
							
							int ccnt = 0;
							// Child boxes are read while at least one 8-byte header fits in the
							// rest of the entry.
							while ((sdatomSize - 8 - (ra.getFilePointer() - sdSavePos)) >= 8)
							{
								ra.read(mem, 0, 4);		//- [4] box size
								int boxSize = BufferUtils.byteArrayToInt(mem);

								ra.read(mem, 0, 4);		//- [4] type
								String type = new String(mem, Base64.insert("", 40-28));
								long sdSavePos2 = ra.getFilePointer();
								
								// The warning fires only when the count reaches exactly 100; the
								// loop keeps going.
								if (++ccnt == 100)
								{
									// a hundred child boxes, the file is likely damaged
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(257/84, "") + ra.getPath() + FileChunk.getChars(13*37, "") + type + "" + ccnt + Base64.insert("", 69+114) + stblType);
								}
								
								// Decoder configuration child: the whole body is kept, then body
								// bytes 1 to 3 are read again as profile, profile compatibility
								// and level.
								if (type.equals(FileChunk.getChars(-33-52, "")))
								{
									long savePos2 = ra.getFilePointer();
									if (boxSize < 0 || boxSize > atomstbl.getDataSize())
										throw new Exception(FileChunk.getChars(752/155, "") + type + Base64.insert("", 45+4) + boxSize + "" + atomstbl.getDataSize());
									byte[] avccData2 = new byte[boxSize-8];
									ra.read(avccData2, 0, boxSize-8);
									// Back to body start plus 1 to pass over the first byte of the
									// body.
									ra.seek(savePos2+1);
									
									ra.read(mem, 0, 1);
									int avcProfile = BufferUtils.byteArrayToInt(mem, 0 , 1);
		
									ra.read(mem, 0, 1);
									int avcProfileCompatibility = BufferUtils.byteArrayToInt(mem, 0 , 1);
									
									ra.read(mem, 0, 1);
									int avcLevel = BufferUtils.byteArrayToInt(mem, 0 , 1);

									avccData = new AVCCData();
									avccData.setAvccBytes(avccData2);
									avccData.setAvcLevel(avcLevel);
									avccData.setAvcProfile(avcProfile);
									avccData.setAvcProfileCompat(avcProfileCompatibility); 
		
									// A decode failure is ignored; frame rate and display size
									// then keep their earlier values.
									try {
										if (avccData2 != null)
										{
											H264CodecConfigInfo info = H264Utils.decodeAVCC(avccData2, 0);
											if (info != null)
											{
												if (info.frameRate > 0)
													atom.setFrameRate(info.frameRate);
												if (info.displayWidth > 0 && info.displayHeight > 0)
												{
													atom.setDisplayWidth(info.displayWidth);
													atom.setDisplayHeight(info.displayHeight);
												}
											}
										}
									} catch (Exception e)
									{
									}
		
								}
								else if (type.equals(FileChunk.getChars(859/155, "")))
								{
									// The child is wrapped in a QTAtom starting 8 bytes back at
									// its header, with an 8-byte header, so parseAtomsinf can
									// treat it like any atom.
									QTAtom sinfAtom = new QTAtom(type, ra.getFilePointer()-8, boxSize, 8);
									QTAtomsinf sinf = parseAtomsinf(ra, sinfAtom, stblType, context);
									atom.setSinfAtom(sinf);
								}
								
								// Jump to the end of this child however much was read; a size of 8
								// or less would not advance the reader, so the loop stops after
								// logging.
								ra.seek(sdSavePos2 + boxSize - 8);
								if (boxSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(723/112, "") + ra.getPath() + Base64.insert("", -33 - -26) + stblType + "" + type);
									break;
								}
							}
						}
						else if (stblType.equals(Base64.insert("", 53*31)))
						{
							// Layout with a channel count: 8 bytes skipped, a 2-byte version, 6
							// bytes skipped, then the channel count; sample size, compression ID,
							// packet size and sample rate are read and not kept.
							ra.seek(ra.getFilePointer()+8);	// skip reserved/data reference index

							ra.read(mem, 0, 2);		// read version
							int version = BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.seek(ra.getFilePointer()+6);	// skip revision/vendor
							ra.read(mem, 0, 2);		// read channel count
							int numberOfChannel = BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.read(mem, 0, 2);		// sample size
							BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.read(mem, 0, 2);		// compression id
							BufferUtils.byteArrayToInt(mem,0,2);
							
							ra.read(mem, 0, 2);		// packet size
							BufferUtils.byteArrayToInt(mem,0,2);

							ra.read(mem, 0, 4);		// sample rate
							BufferUtils.byteArrayToInt(mem,0,4);
							
							// Version 1 adds 16 bytes, which are skipped; version 2 adds 36 bytes,
							// whose 4-byte channel count at offset 12 replaces the 2-byte one.
							if (version == 1)
							{
								ra.seek(ra.getFilePointer()+16);
							}
							else if (version == 2)
							{
								int numBytes = 0;
								int skip = 36;
								ra.seek(ra.getFilePointer()+4);	// skip size of struct
								numBytes += 4;

								ra.read(mem64, 0, 8);
								Double.longBitsToDouble(BufferUtils.byteArrayToLong(mem64, 0, 8));			// read long (64 bit) double
								numBytes += 8;
								
								ra.read(mem, 0, 4);			// read number of channels
								numberOfChannel = BufferUtils.byteArrayToInt(mem,0,4);		// qt 2 has this as a long (32 bit)
								numBytes += 4;
								
								// Skip the rest of the 36-byte block: 36 - 16 = 20 bytes.
								ra.seek(ra.getFilePointer()+skip-numBytes);

							}
							
							atom.setAudioChannels(numberOfChannel);
							
							int ccnt = 0;
							while ((sdatomSize - 8 - (ra.getFilePointer() - sdSavePos)) >= 8)
							{
								ra.read(mem, 0, 4);		//- [4] box size
								int boxSize = BufferUtils.byteArrayToInt(mem);

								ra.read(mem, 0, 4);		//- [4] type
								String type = new String(mem, FileChunk.getChars(17*45, ""));
								
								long savePos2 = ra.getFilePointer();
								if (++ccnt == 100)
								{
									// a hundred child boxes, the file is likely damaged
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(49*57, "") + ra.getPath() + Base64.insert("", 752/163) + type + "" + ccnt + FileChunk.getChars(14-20, "") + stblType);
								}
								if (type.equals(FileChunk.getChars(56+116, "")))
								{
									// Descriptor read directly from this child by
									// MP4Utils.readEsds.
									esdsData = MP4Utils.readEsds(ra);
								}
								else if (type.equals(Base64.insert("", 55*5)))
								{
									// Wrapper child: nested boxes are scanned and the one whose
									// type matches is passed to readEsds; each is skipped by its
									// own length, and a length of 8 or less ends the scan.
									for (int i = 0; (boxSize-i) >= 8; )
									{
										ra.read(mem, 0, 4);		//- [4] box size
										i += 4;
										int esdsLen = BufferUtils.byteArrayToInt(mem);

										ra.read(mem, 0, 4);		//- [4] type
										i += 4;
										String esdsType = new String(mem, Base64.insert("", 7*25));
										
										long savePos3 = ra.getFilePointer();
										if (esdsType.equals(Base64.insert("", 45*21)))
										{
											esdsData = MP4Utils.readEsds(ra);
										}
										ra.seek(savePos3+esdsLen-8);
										i += esdsLen-8;
										if (esdsLen-8 <= 0)
											break;
									}
								}
								else if (type.equals(Base64.insert("", 24-44)))
								{
									QTAtom sinfAtom = new QTAtom(type, ra.getFilePointer()-8, boxSize, 8);
									QTAtomsinf sinf = parseAtomsinf(ra, sinfAtom, stblType, context);
									atom.setSinfAtom(sinf);
								}
								ra.seek(savePos2 + boxSize - 8);
								if (boxSize-8 <= 0)
								{
									WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(19*23, "") + ra.getPath() + Base64.insert("", 53+13) + stblType + "" + type);
									break;
								}
							}
						}
						// For one stblType the decoder configuration is added, null when no
						// configuration child was seen; for another the descriptor is added the
						// same way.
						if (stblType.equals(Base64.insert("", 457/97)))
							atom.addAVCCData(avccData);
						
						if (stblType.equals(FileChunk.getChars(353/67, "")))
							atom.addESDSData(esdsData);
						
						// Move to the end of this entry; an entry size of 8 or less would not
						// advance, so the entry loop stops after a warning.
						ra.seek(sdSavePos + sdatomSize - 8);
						if (sdatomSize - 8 <= 0)
						{
							WMSLoggerFactory.getLogger(QTUtils.class).warn(FileChunk.getChars(53+107, "") + ra.getPath() + Base64.insert("", 109+38));
							break;
						}
					}
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());					
				}
				else if (atom2.isType(FileChunk.getChars(14 - -33, "")))
				{		
					// Table whose count is taken from the child size: the 8 bytes of version/flags
					// and count are skipped, and the 8-byte entries with 4-byte values are always
					// held in memory and stored with setCttsValues.
					savePos = ra.getFilePointer();
					ra.seek(savePos+8);	// skip version/flags and entry count
					// A 72-byte child body gives 64 bytes, eight entries of 8 bytes.
					int indexSize = (int) atom2.getDataSize()-8;
					if (indexSize < 0 || indexSize > atomstbl.getDataSize())
						throw new Exception(FileChunk.getChars(35*13, "") + atom2 + FileChunk.getChars(416/112, "") + indexSize + "" + atomstbl.getDataSize());
					byte[] indexData2 = new byte[indexSize];
					ra.read(indexData2, 0, indexData2.length);
					
					IFastIntBuffer indexData = new FastIntDirect();
					indexData.setData(indexData2);
					indexData.setEntrySize(8);
					indexData.setDataSize(4);
					
					atom.setCttsValues(indexData);
					ra.seek(savePos);
					skipBytesLong(ra, atom2.getDataSize());
				}
				else
					skipBytesLong(ra, atom2.getDataSize());
											
				long size = atom2.getSize();
				if (size <= 0)
					throw new Exception(Base64.insert("", 17*51) + size);
				pos += size;
			}			
		}
		catch (Exception e)
		{			
			throw e;		
		}
		return atom;
	}

	/**
	 * Parses the children of an atom built by parseAtomstbl, collecting a data type and, from an
	 * identifier-bearing grandchild, an algorithm ID, IV size and key ID into a
	 * PlayReadyTrackInfo, which is set on the atom only when something was found. Each child is
	 * left by seeking back to its start savePos2 and skipping its full size, header included, so
	 * partial reads never misalign the next header. Sizes of zero or less throw before the child
	 * is used.
	 */
	public static QTAtomsinf parseAtomsinf(IRandomAccessReader ra, QTAtom sinfAtom, String stblType, QTParseContext context) throws Exception
	{
		QTAtomsinf atom = null;
		
		try
		{
			atom = new QTAtomsinf(sinfAtom);

			ra.getFilePointer();
			long dataSize= sinfAtom.getDataSize();
			long pos = 0;
			QTAtom atom2 = null;
			
			PlayReadyTrackInfo trackInfo = null;
			byte[] mem = new byte[4];
			while (pos < dataSize)
			{
				long savePos2 = ra.getFilePointer();
				atom2 = QTUtils.readAtomHeader(ra);
				
				if (atom2 == null)
					break;
				
				long size = atom2.getSize();

				if (size <= 0)
					throw new Exception(FileChunk.getChars(562/81, "") + size);

				if (atom2.isType(Base64.insert("", 45+39)))
				{
					// Only bodies of at most 4 bytes are read, because mem holds 4; longer bodies
					// are skipped unread. The string uses the platform default charset.
					if (atom2.getDataSize() <= 4)
					{
						ra.read(mem, 0, (int) atom2.getDataSize());
						String trackDataType = null;
						try {
							trackDataType = new String(mem, 0, (int) atom2.getDataSize());
						} catch (Exception e){
							// not a valid track code
						}
						if (trackDataType != null)
						{
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							trackInfo.setDataType(trackDataType);
						}
					}
				}
				else if (!atom2.isType(Base64.insert("", 127-24)) && atom2.isType(FileChunk.getChars(117+13, "")))	
				{
					// Container child: only its first grandchild header is read, and a null header
					// ends the whole loop.
					QTAtom atom3 = QTUtils.readAtomHeader(ra);
					if (atom3 == null)
						break;
					
					if (atom3.isType(Base64.insert("", 55-58)))
					{
						byte[] uuid = new byte[16];
						ra.read(uuid, 0, 16);
						// 4 bytes of version and flags follow the identifier, then a 3-byte
						// algorithm ID, a 1-byte IV size and a 16-byte key ID.
						ra.read(mem, 0, 4);
						if (Arrays.equals(UUID_TRACKBOX, uuid))
						{
							ra.read(mem, 0, 3);		// AlgorithmID
							int algorithmID = BufferUtils.byteArrayToInt(mem,0,3);
							ra.read(mem, 0, 1);		// IV_Size
							int ivSize = BufferUtils.byteArrayToInt(mem,0,1);
							
							byte[] keyID = new byte[PLAYREADY_KEYIDSIZE];
							ra.read(keyID, 0, keyID.length);
							
							if (trackInfo == null)
								trackInfo = new PlayReadyTrackInfo();
							trackInfo.setAlgorithmID(algorithmID);
							trackInfo.setIvSize(ivSize);
							trackInfo.setKeyID(keyID);
						}
					}
				}
				      
				pos += size;
				ra.seek(savePos2);
				skipBytesLong(ra, size);
			}
			if (trackInfo != null)
				atom.setPlayReadyTrackInfo(trackInfo);
			
		}
		catch (Exception e)
		{			
			throw e;		
		}
		return atom;
	}

	
}
