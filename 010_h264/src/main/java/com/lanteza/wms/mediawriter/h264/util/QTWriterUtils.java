/*
 * Writes QuickTime/MP4-style atom trees into a RandomAccessFile and reopens existing files so more
 * samples can be appended. Every atom goes through startAtom, which writes an 8-byte zero
 * placeholder and returns the position after it. The body is then written, and stopAtom seeks back
 * to fill in size and type before returning to the end. Container atoms keep their start positions
 * on the context's push/pop stack, so start and stop calls must nest, innermost closed first. For
 * appending, loadForAppend copies the old movie atom into a second file, truncates the first after
 * its media data and parses the copy in pass 0; flushForAppend later patches the media-data size
 * and re-parses each track in pass 1. The parsers register table entries on the track objects as
 * blocks of at most 4096 entries, each with a file offset and a byte length, and the write methods
 * emit those blocks next to the new entries.
 */
package com.lanteza.wms.mediawriter.h264.util;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.wms.amf.AMFPacket;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.media.h264.H264CodecConfigInfo;
import com.lanteza.wms.mediareader.h264.atom.QTAtom;
import com.lanteza.wms.mediareader.h264.util.QTUtils;
import com.lanteza.wms.stream.IMediaStream;

import java.io.RandomAccessFile;
import java.util.Iterator;

/**
 * All methods are static and the only fields are constants; per-file state lives in the
 * QTWriterContext and QTWriterContextTrack objects passed into each call.
 */
public class QTWriterUtils
{
	/**
	 * Pass number that loadForAppend gives the loadForAppendParse methods. Branches guarded by
	 * pass==0 run only in this pass: the movie header, track header, media header, handler, STTS,
	 * sample descriptions and STSC.
	 */
	public static final int PARSETEMP_OPEN = 0;
	/**
	 * Pass number used by flushForAppend; the STSS, STSZ, CTTS and STCO branches run only in this
	 * pass, once the new samples exist.
	 */
	public static final int PARSETEMP_CLOSE = 1;
	/**
	 * Chunk size for copying the old movie atom in loadForAppend: 1024 * 48 = 49152 bytes per read
	 * and write.
	 */
	public static final int MOOVCOPYBUFFERSIZE = 1024 * 48;
	
	/**
	 * Closes an atom opened by startAtom. startOffset is the position just after the 8-byte
	 * placeholder, so the body length is the current pointer minus startOffset and the header sits
	 * at startOffset - 8. Both paths leave the pointer at the end of the body, so the caller can
	 * keep writing or close the enclosing atom. Errors are logged and not thrown.
	 */
	public static void stopAtom(RandomAccessFile outStream, QTWriterContext context, String atomName, long startOffset)
	{
		try
		{
			// Example: startOffset 1000 and pointer 1120 give dataSize 120; the small path then
			// writes size 128 at offset 992.
			long dataSize = outStream.getFilePointer() - startOffset;
			byte[] atomHdrBuffer;
			// The header is built in the context's shared work buffer, so two writes on the same
			// context must not run at the same time.
			byte[] buffer = context.getWorkBuffer();
			// A 32-bit size field holds at most 4294967295 (2^32 - 1). A larger atom needs the
			// 16-byte header form: size field 1, the type, then an 8-byte size.
			if (dataSize + 8 > 4294967295L)
			{
				// The 16-byte header is 8 bytes longer than the placeholder, so it takes over the
				// 8 bytes in front of it. This seek lands at startOffset - 12, the type field of
				// an 8-byte atom directly in front. writeNewFileHeader places the empty atom from
				// writeAtomWIDE just before the media-data placeholder, which puts such an atom
				// there.
				outStream.seek((outStream.getFilePointer() - dataSize - 16) + 4);
				atomHdrBuffer = new byte[4];
				outStream.read(atomHdrBuffer, 0, 4);
				String typeStr = Base64.insert("", 32 + 109);
				try
				{
					// The four type bytes are decoded with the charset named by the lookup. If
					// decoding fails, typeStr keeps its default and matches neither accepted type,
					// so the size is left unpatched.
					typeStr = new String(atomHdrBuffer, Base64.insert("", -66 - -3));
				}
				catch (Exception e)
				{

				}
				// The read moved the pointer to startOffset - 8; stepping back 8 puts it at
				// startOffset - 16, the start of the atom being taken over.
				outStream.seek(outStream.getFilePointer() - 8);
				// The atom in front is overwritten only when its type is one of the two accepted
				// ones. With any other atom there, the size stays unpatched and a warning is
				// logged.
				if (typeStr.equals(Base64.insert("", 1200 / 188)) || typeStr.equals(FileChunk.getChars(51 * 45, "")))
				{
					BufferUtils.intToByteArray(1, buffer, 0, 4);
					System.arraycopy(atomName.getBytes(), 0, buffer, 4, 4);
					// The size counts the 16-byte header plus the body; for example, dataSize
					// 5,000,000,000 gives 5,000,000,016.
					BufferUtils.longToByteArray(dataSize + 16, buffer, 8, 8);
					outStream.write(buffer, 0, 16);
					outStream.seek(outStream.getFilePointer() + dataSize);
				}
				else
				{
					// From startOffset - 16, skipping 16 + dataSize lands back at the end of the
					// body.
					outStream.seek(outStream.getFilePointer() + dataSize + 16);
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(-21 - -29, "") + context.getOutPath() + Base64.insert("", 13 * 49)
							+ typeStr);
				}
			}
			else
			{
				// Small path: the header is written over the placeholder itself, with size = body
				// + 8.
				outStream.seek(outStream.getFilePointer() - dataSize - 8);
				BufferUtils.intToByteArray((int)(dataSize + 8), buffer, 0, 4);
				// atomName must have at least 4 bytes; only the first four are copied into the
				// type field.
				System.arraycopy(atomName.getBytes(), 0, buffer, 4, 4);
				outStream.write(buffer, 0, 8);
				outStream.seek(outStream.getFilePointer() + dataSize);
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 28 - 22) + context.getOutPath() + Base64.insert("", 94 - 17)
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Reserves an atom header by writing an 8-byte zero placeholder and returns the position right
	 * after it, which stopAtom needs to find the header again. If the write fails, the error is
	 * logged and 0 is returned.
	 */
	public static long startAtom(RandomAccessFile outStream, QTWriterContext context)
	{
		long atomLoc = 0;

		try
		{
			outStream.writeLong(atomLoc);
			atomLoc = outStream.getFilePointer();
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.insert("", 68 + 40) + context.getOutPath() + FileChunk.getChars(123 + 39, "") + e.toString());
			e.printStackTrace();
		}

		return atomLoc;
	}

	/**
	 * The body is the major brand's bytes, its version as a 4-byte int, then each compatible
	 * brand's bytes in array order. No length check is applied, so each brand string is expected
	 * to be exactly 4 bytes.
	 */
	public static void writeAtomFTYP(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(context.getMajorBrand().getBytes());
			outStream.write(BufferUtils.intToByteArray(context.getMajorBrandVersion()));
			String[] comaptBrands = context.getCompatibleBrands();
			for (int i = 0; i < comaptBrands.length; i++)
				outStream.write(comaptBrands[i].getBytes());

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 71 - 70), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(FileChunk.getChars(-65 - 27, "") + context.getOutPath() + Base64.insert("", 59 - -62) + e.toString());
		}
	}

	/**
	 * Writes an atom with an empty body, 8 bytes on disk. When this atom sits directly before the
	 * media-data placeholder, stopAtom's large-size path can turn the two into one 16-byte header.
	 */
	public static void writeAtomWIDE(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", -16 - 4), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.insert("", 37 + 17) + context.getOutPath() + FileChunk.getChars(25 * 5, "") + e.toString());
		}
	}

	/**
	 * Opens the media-data atom without closing it. Its start goes on the context stack for
	 * writeStopMDAT, and the position after the placeholder is recorded as the point where sample
	 * data begins.
	 */
	public static void writeStartMDAT(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
			context.setMdatLocation(outStream.getFilePointer());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class)
					.error(Base64.insert("", 115 - 68) + context.getOutPath() + FileChunk.getChars(-25 - -51, "") + e.toString());
		}
	}

	/**
	 * In append mode the media-data atom already has a header in the old file, so its size is
	 * rewritten in place instead of going through stopAtom. The new length is the current pointer
	 * (the end of the appended data) minus the atom's starting offset, header included. One of
	 * three encodings is chosen, and the pointer ends back at the end of the data.
	 */
	public static void writeAppendMDAT(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			long mdatLocation = outStream.getFilePointer();
			QTAtom atomMDAT = context.getMdatAppendAtom();
			if (atomMDAT != null)
			{
				// Example: an atom at offset 32 with the pointer at 1,000,032 gives 1,000,000,
				// which fits the 32-bit path and is written at offset 32.
				long newMDATAtomLength = (mdatLocation - atomMDAT.getOffset());

				// Primary atom size
				if (atomMDAT.getHeaderSize() > 8)
				{
					// 64 bit
					outStream.seek(atomMDAT.getOffset() + 8);
					// The header is already 16 bytes, so only its 8-byte size field at offset + 8
					// changes.
					byte[] data = new byte[8];
					BufferUtils.longToByteArray(newMDATAtomLength, data, 0, 8);
					outStream.write(data);
				}
				else if (newMDATAtomLength > 4294967295L)
				{
					// Convert to 64 bit
					outStream.seek(atomMDAT.getOffset() - 4);
					// After the seek to offset - 4, these bytes are the type field of the 8-byte
					// atom expected just in front of the media data, the same take-over used in
					// stopAtom.
					byte[] atomHdrBuffer = new byte[4];
					outStream.read(atomHdrBuffer, 0, 4);
					String typeStr = Base64.insert("", -28 - -2);
					try
					{
						typeStr = new String(atomHdrBuffer, Base64.insert("", 266 / 44));
					}
					catch (Exception e)
					{

					}
					// Holds the 16 byte header written below
					byte[] buffer = new byte[16];
					// The pointer returns to offset - 8, where the 16-byte header will start.
					outStream.seek(outStream.getFilePointer() - 8);
					if (typeStr.equals(Base64.insert("", 14 + 47)) || typeStr.equals(FileChunk.getChars(51 * 51, "")))
					{
						BufferUtils.intToByteArray(1, buffer, 0, 4);
						System.arraycopy(Base64.insert("", 1224 / 209).getBytes(), 0, buffer, 4, 4);
						// 8 is added because the header now starts 8 bytes before the atom's
						// recorded offset.
						BufferUtils.longToByteArray(newMDATAtomLength + 8, buffer, 8, 8);
						outStream.write(buffer, 0, 16);
					}
					else
					{
						// The atom in front has an unaccepted type, so the size in the file stays
						// as it was and only a warning is logged.
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(919 / 155, "") + context.getOutPath() + FileChunk.getChars(341 / 57, "")
								+ typeStr);
					}

				}
				else
				{
					// 32 bit
					outStream.seek(atomMDAT.getOffset());
					// The length fits in 32 bits, so only the 4-byte size field at the atom's
					// offset is overwritten and the type stays.
					byte[] data = new byte[4];
					BufferUtils.longToByteArray(newMDATAtomLength, data, 0, 4);
					outStream.write(data);
				}
			}
			// Every path, including the one with no append atom, returns the pointer to the end of
			// the written data.
			outStream.seek(mdatLocation);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(2 + 79, "") + context.getOutPath() + FileChunk.getChars(95 - 60, "")
							+ e.toString());
		}
	}

	/**
	 * Pops the start pushed by writeStartMDAT, so any container pushed after it must already be
	 * stopped, or the wrong atom would be closed under this type.
	 */
	public static void writeStopMDAT(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 57 - -21), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(63 * 33, "") + context.getOutPath() + FileChunk.getChars(-32 - -22, "")
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Opens the movie container; its start stays on the context stack until writeStopMOOV pops it
	 * after all children are written.
	 */
	public static void writeStartMOOV(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 643 / 184) + context.getOutPath() + Base64.insert("", 21 * 33)
					+ e.toString());
		}
	}

	/**
	 * Closes the container from the most recent unmatched start on the stack, which writeMOOVAtom
	 * arranges to be the one from writeStartMOOV.
	 */
	public static void writeStopMOOV(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(47 * 55, ""), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(67 + 56, "") + context.getOutPath() + FileChunk.getChars(53 * 47, "")
					+ e.toString());
		}
	}

	/**
	 * Writes the movie header. The version depends on the movie duration: 5,000,000,000 is at
	 * least 4,294,967,296, so it gets version 1 with 8-byte times and duration, while 3,600,000
	 * gets version 0 with 4-byte fields. The version also goes to updateHighestAtomVersion, which
	 * writeMOOVAtom checks at the end.
	 */
	public static void writeAtomMVHD(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			// The same context time is written as both the creation time and the modification
			// time.
			long dateTime = context.getTime();
			long duration = context.getDuration();

			int version = duration >= (1L << 32L) ? 1 : 0;
			context.updateHighestAtomVersion(version);
			outStream.write(version); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags
			if (version > 0)
			{
				// eight bytes per entry
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Modification Time
			}
			else
			{
				// four bytes per entry
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Modification Time
			}

			// The context timescale is cast to int before being written as 4 bytes.
			outStream.write(BufferUtils.intToByteArray((int)context.getTimescale())); // Time Scale

			if (version > 0)
				outStream.write(BufferUtils.longToByteArray(duration)); // Highest time
			else
				outStream.write(BufferUtils.longToByteArray(duration, 4)); // Highest time
			// 65536 is 1 << 16, so the value 1 sits in the upper 16 bits of the field.
			outStream.write(BufferUtils.intToByteArray(65536)); // preferred rate
			outStream.write(BufferUtils.intToByteArray(256, 2)); // preferredVolume
			outStream.write(BufferUtils.intToByteArray(0, 2));
			outStream.write(BufferUtils.intToByteArray(0)); // reserved
			outStream.write(BufferUtils.intToByteArray(0)); // reserved
			// Nine 4-byte values: 65536 in the first and fifth positions, 1073741824 (1 << 30) in
			// the ninth, zeros elsewhere, 36 bytes in all. This is the same span
			// loadForAppendParseTRAK skips for track headers.
			outStream.write(BufferUtils.intToByteArray(65536)); // Transformation matrix
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(65536));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(1073741824));
			// Preview, poster, selection and current times
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			// Comes from the context; writeAtomTKHD numbers the written tracks from 1 with trackId
			// + 1.
			outStream.write(BufferUtils.intToByteArray(context.getNextTrackId())); // Next track ID

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 57 * 3), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(78 + 94, "") + context.getOutPath() + FileChunk.getChars(31 * 5, "")
					+ e.toString());
		}
	}

	/**
	 * Opens a track container whose start stays on the context stack until writeStopTRAK, after
	 * the track header and media container are written.
	 */
	public static void writeStartTRAK(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(36 - -35, "") + context.getOutPath() + FileChunk.getChars(1136 / 235, "")
					+ e.toString());
		}
	}

	/**
	 * Pops the track start; the media container pushed later must already be closed by
	 * writeStopMDIA.
	 */
	public static void writeStopTRAK(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", -16 - -44), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 7 * 35) + context.getOutPath() + Base64.insert("", 21 * 21)
					+ e.toString());
		}
	}

	/**
	 * Writes the track header. Duration is taken in the movie timescale through
	 * track.getDuration(context.getTimescale()) so it is on the same scale as the movie header,
	 * and the version follows the same 2^32 rule. Flags start at 1 and gain bits 2 and 4 for track
	 * types 0 and 1, giving 7; other types keep 1. The field layout must stay in step with
	 * loadForAppendParseTRAK, which reaches width and height by fixed byte counts.
	 */
	public static void writeAtomTKHD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			long dateTime = context.getTime();
			long duration = track.getDuration(context.getTimescale());
			int version = duration >= (1L << 32L) ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outStream.write(version); // Version
			int tkhdFlags = 1;
			// video (0) and audio (1) tracks
			if (track.getTrackType() == 0 || track.getTrackType() == 1)
				tkhdFlags |= 0x0002 | 0x0004;
			outStream.write(BufferUtils.intToByteArray(tkhdFlags, 3)); // Flags
			if (version > 0)
			{
				// eight bytes per entry
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Modification Time
			}
			else
			{
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Modification Time
			}

			// trackId is the zero-based index of written tracks from writeMOOVAtom, so the first
			// written track gets 1.
			outStream.write(BufferUtils.intToByteArray(trackId + 1)); // Track ID starts at 1
			outStream.write(BufferUtils.intToByteArray(0)); // reserved

			if (version > 0)
				outStream.write(BufferUtils.longToByteArray(duration)); // Duration
			else
				outStream.write(BufferUtils.longToByteArray(duration, 4)); // Duration
			outStream.write(BufferUtils.intToByteArray(0)); // reserved
			outStream.write(BufferUtils.intToByteArray(0)); // reserved
			outStream.write(BufferUtils.intToByteArray(0)); // Layer, alternate group
			outStream.write(BufferUtils.intToByteArray(256, 2)); // Volume
			outStream.write(BufferUtils.intToByteArray(0, 2)); // reserved

			outStream.write(BufferUtils.intToByteArray(65536)); // Transformation matrix for this track
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(65536));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(1073741824));

			// Width and height are written with the integer in the upper 16 bits, e.g. 1280 << 16
			// = 83,886,080; loadForAppendParseTRAK shifts right by 16 to read them back. Non-video
			// tracks get zeros.
			if (track.getTrackType() == 0)
			{
				int width = track.getWidth();
				int height = track.getHeight();

				outStream.write(BufferUtils.intToByteArray(width << 16));
				outStream.write(BufferUtils.intToByteArray(height << 16));
			}
			else
			{
				outStream.write(BufferUtils.intToByteArray(0));
				outStream.write(BufferUtils.intToByteArray(0));
			}

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(21 * 61, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(238 / 69, "") + context.getOutPath() + FileChunk.getChars(35 * 7, "")
					+ e.toString());
		}
	}

	/**
	 * Opens the media container on the context stack; the media header, handler and media
	 * information atoms written after it become its children.
	 */
	public static void writeStartMDIA(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 61 * 47) + context.getOutPath() + Base64.insert("", 1645 / 243)
					+ e.toString());
		}
	}

	/**
	 * Pops the media container start; writeStopMINF must already have closed the inner container.
	 */
	public static void writeStopMDIA(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 19 - 23), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(59 * 19, "") + context.getOutPath() + Base64.insert("", 42 + 36)
					+ e.toString());
		}
	}

	/**
	 * Media header in the track's own timescale, using track.getDuration() with no argument,
	 * unlike the track header. The version follows the same 2^32 rule. loadForAppendParseMDIA
	 * reads timescale and duration back at offsets that depend on the version, so any layout
	 * change here must be mirrored there.
	 */
	public static void writeAtomMDHD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			long dateTime = context.getTime();
			long duration = track.getDuration();
			int version = duration >= (1L << 32L) ? 1 : 0;
			context.updateHighestAtomVersion(version);

			outStream.write(version); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags
			if (version > 0)
			{
				// eight bytes per entry
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime)); // Modification Time
			}
			else
			{
				// four bytes per entry
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Creation Time
				outStream.write(BufferUtils.longToByteArray(dateTime, 4)); // Modification Time
			}

			outStream.write(BufferUtils.intToByteArray((int)track.getTimescale())); // Time Scale
			if (version > 0)
				outStream.write(BufferUtils.longToByteArray(duration)); // Duration
			else
				outStream.write(BufferUtils.longToByteArray(duration, 4)); // Duration

			outStream.write(BufferUtils.intToByteArray(5575, 2)); // Language

			int quality = 0;
			outStream.write(BufferUtils.intToByteArray(quality, 2)); // Quality

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(4 - 44, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.insert("", -34 - -26) + context.getOutPath() + Base64.insert("", 89 + 70) + e.toString());
		}
	}

	/**
	 * Handler atom. The 4-byte type is picked from the track type (0, 1 or anything else) and
	 * written 8 bytes into the body, after version/flags and a zero field; loadForAppendParseMDIA
	 * reads it from that position. It is followed by 12 zero bytes, a name string and a
	 * terminating zero byte.
	 */
	public static void writeAtomMDIAHDLR(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags
			outStream.write(BufferUtils.intToByteArray(0)); // Reserved

			String handlerId = "";
			switch (track.getTrackType())
			{
				case 0: // video
					handlerId = FileChunk.getChars(9 - 16, "");
					break;
				case 1: // audio
					handlerId = Base64.insert("", 332 / 52);
					break;
				default:
					handlerId = Base64.insert("", 59 - -56);
					break;
			}

			outStream.write(handlerId.getBytes());
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(BufferUtils.intToByteArray(0));
			outStream.write(FileChunk.getChars(309 / 103, "").getBytes()); // Name

			// Single zero byte ending the name string.
			outStream.write(0);

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 199 / 56), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(10 - 6, "") + context.getOutPath() + Base64.insert("", 27 * 51) + e.toString());
		}
	}

	/**
	 * Opens the media information container; writeMOOVAtom writes the media-specific header, data
	 * information and sample table inside it.
	 */
	public static void writeStartMINF(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 8 + 75) + context.getOutPath() + Base64.insert("", 329 / 58)
					+ e.toString());
		}
	}

	/**
	 * Pops the media information start; the sample table container must already be closed by
	 * writeStopSTBL.
	 */
	public static void writeStopMINF(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 105 + 50), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(43 - 29, "") + context.getOutPath() + Base64.insert("", 10 - 49) + e.toString());
		}
	}

	/**
	 * Header written for track type 1: version/flags, then a 2-byte balance and 2 reserved bytes,
	 * all zero, for an 8-byte body.
	 */
	public static void writeAtomMINFSMHD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags
			int balance = 0;
			outStream.write(BufferUtils.intToByteArray(balance, 2)); // Balance
			int reserved = 0;
			outStream.write(BufferUtils.intToByteArray(reserved, 2)); // Reserved

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(15 * 31, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1226 / 234) + context.getOutPath() + Base64.insert("", -56 - -27)
					+ e.toString());
		}
	}

	/**
	 * Header written for track type 0: flags 1, then a 2-byte graphics mode and three 2-byte
	 * colour values, all zero, for a 12-byte body.
	 */
	public static void writeAtomMINFVMHD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(1, 3)); // Flags

			int graphicsModel = 0;
			outStream.write(BufferUtils.intToByteArray(graphicsModel, 2)); // Graphics mode
			outStream.write(BufferUtils.intToByteArray(0, 2)); // Op Color
			outStream.write(BufferUtils.intToByteArray(0, 2)); // Op Color
			outStream.write(BufferUtils.intToByteArray(0, 2)); // Op Color

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 414 / 63), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(571 / 145, "") + context.getOutPath() + Base64.insert("", 382 / 64)
					+ e.toString());
		}
	}

	/**
	 * Header written for track type 2: just version and flags, a 4-byte body.
	 */
	public static void writeAtomMINFNMHD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 41 + 36), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(33 * 23, "") + context.getOutPath() + FileChunk.getChars(714 / 143, "")
					+ e.toString());
		}
	}

	/**
	 * Writes three nested atoms using local start offsets instead of the context stack: an outer
	 * container, a table with an entry count of 1, and that single entry with flag 1. stopAtom
	 * measures each size from the current pointer, so closing innermost first makes each outer
	 * size include its children. Example: entry body 4 gives a 12-byte entry; table body 4 + 4 +
	 * 12 = 20 gives 28 bytes; the outer atom becomes 36 bytes.
	 */
	public static void writeAtomMINFDINF(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long outerAtomLoc = QTWriterUtils.startAtom(outStream, context);
			long tableAtomLoc = QTWriterUtils.startAtom(outStream, context);
			{
				outStream.write(0); // Version
				outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

				outStream.write(BufferUtils.intToByteArray(1)); // Number of entries

				long entryAtomLoc = QTWriterUtils.startAtom(outStream, context);
				{
					outStream.write(0); // Version
					outStream.write(BufferUtils.intToByteArray(1, 3)); // Flags: data is in this file
				}
				QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 43 * 37), entryAtomLoc);
			}
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 25 - -51), tableAtomLoc);

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(13 * 31, ""), outerAtomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(45 * 39, "") + context.getOutPath() + FileChunk.getChars(335 / 48, "") + e.toString());
		}
	}

	/**
	 * Opens the sample table container; every sample-table writer in writeMOOVAtom runs between
	 * this and writeStopSTBL.
	 */
	public static void writeStartSTBL(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			context.pushStartLoc(QTWriterUtils.startAtom(outStream, context));
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 9 + 98) + context.getOutPath() + Base64.insert("", 17 * 17)
					+ e.toString());
		}
	}

	/**
	 * Pops the sample table start; the leaf writers close their own atoms, so nothing else may
	 * still be on the stack above it.
	 */
	public static void writeStopSTBL(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 33 - 13), context.popStartLoc());
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(22 - 16, "") + context.getOutPath() + FileChunk.getChars(28 - -45, "") + e.toString());
		}
	}

	/**
	 * Writes one description entry per codec config, with the entry count taken from
	 * getCodecConfigCount before the loop. Configs marked pre-formatted are copied byte for byte.
	 * Others are built from the track's sample type: 3 or 4 write one small atom per data type, 0
	 * a visual entry with a nested codec-config atom, 1 an audio entry with a nested descriptor
	 * atom, and 2 an audio entry with no child.
	 */
	public static void writeAtomSTSD(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track, int trackId)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags
			outStream.write(BufferUtils.intToByteArray(track.getCodecConfigCount())); // Entry Count

			Iterator<QTWriterContextTrackCodecConfig> codecConfigs = track.getCodecConfigs().iterator();
			int codecConfigInc = 0;
			while (codecConfigs.hasNext())
			{
				QTWriterContextTrackCodecConfig codecConfig = codecConfigs.next();
				// Null configs are skipped by continue and do not advance codecConfigInc.
				if (codecConfig == null)
					continue;
				if (codecConfig.isPreFormatted())
				{
					outStream.write(codecConfig.getBytes());
					continue;
				}
				else if (track.getSampleType() == 3 || track.getSampleType() == 4)
				{
					// metadata sample types
					for (String typeAtom : codecConfig.getDataTypes())
					{
						long outerAtomLoc = QTWriterUtils.startAtom(outStream, context);
						outStream.write(BufferUtils.intToByteArray(0)); // pad
						outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
						// The 8-byte prefix is 6 zero bytes then a 2-byte 1-based index from
						// codecConfigInc, so the first built entry gets 1.
						outStream.write(BufferUtils.intToByteArray(codecConfigInc + 1, 2));
						QTWriterUtils.stopAtom(outStream, context, typeAtom, outerAtomLoc);
					}
				}
				else if (track.getSampleType() == 0)
				{
					// H.264 video

					String typeAtom = FileChunk.getChars(103 - 101, "");
					long outerAtomLoc = QTWriterUtils.startAtom(outStream, context);
					outStream.write(BufferUtils.intToByteArray(0)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(codecConfigInc + 1, 2));
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0));
					outStream.write(BufferUtils.intToByteArray(0));
					outStream.write(BufferUtils.intToByteArray(0));
					// Width and height come from the codec config, not from the track values that
					// writeAtomTKHD uses.
					outStream.write(BufferUtils.intToByteArray(codecConfig.getVideoWidth(), 2));
					outStream.write(BufferUtils.intToByteArray(codecConfig.getVideoHeight(), 2));
					outStream.write(BufferUtils.intToByteArray(4718592));
					outStream.write(BufferUtils.intToByteArray(4718592));
					outStream.write(BufferUtils.intToByteArray(0)); // pad
					outStream.write(BufferUtils.intToByteArray(1, 2)); // frames per sample
					String compName = Base64.insert("", 109 - 45);
					// Fixed 32-byte field: byte 0 holds the name length, the name bytes follow,
					// and the rest stays zero. A 10-character name fills bytes 0 to 10, and a name
					// longer than 31 bytes cannot fit.
					byte[] compNameArray = new byte[32];
					compNameArray[0] = (byte) (compName.length() & 0xff);
					System.arraycopy(compName.getBytes(), 0, compNameArray, 1, compName.length());
					outStream.write(compNameArray);
					outStream.write(BufferUtils.intToByteArray(24, 2));
					outStream.write(BufferUtils.intToByteArray(65535, 2)); // color table id

					// The nested atom's body is exactly the getH264CodecConfig() bytes. It is
					// closed before the entry so the entry's size includes it.
					long avccOffset = QTWriterUtils.startAtom(outStream, context);
					outStream.write(codecConfig.getH264CodecConfig());
					QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(-52 - -35, ""), avccOffset);

					QTWriterUtils.stopAtom(outStream, context, typeAtom, outerAtomLoc);
				}
				else if (track.getSampleType() == 1)
				{
					// AAC audio
					String typeAtom = FileChunk.getChars(394 / 110, "");
					long outerAtomLoc = QTWriterUtils.startAtom(outStream, context);
					outStream.write(BufferUtils.intToByteArray(0)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(codecConfigInc + 1, 2));
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0));
					outStream.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					outStream.write(BufferUtils.intToByteArray(16, 2)); // SampleSize
					outStream.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sampleRate
					outStream.write(BufferUtils.intToByteArray(0, 2)); // audioLen
					outStream.write(BufferUtils.intToByteArray((int)track.getTimescale(), 2)); // sampleRate
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad

					long esdsAtomLoc = QTWriterUtils.startAtom(outStream, context);
					{
						// Four zero bytes come before the descriptor tree inside this atom.
						outStream.write(BufferUtils.intToByteArray(0));
						
						byte[] codecConfigData = codecConfig.getAACCodecConfig();
						int decoderSpeificSize = 0;
						
						// getDescriptorSize gives the full on-disk size (tag, length bytes and
						// body) of the config descriptor. Without AAC config bytes the value stays
						// 0 and that descriptor is left out.
						if(codecConfigData!=null)
							decoderSpeificSize = getDescriptorSize(codecConfigData.length);

						// The outer body is 3 bytes (a 2-byte ID and a flags byte), plus the whole
						// inner descriptor with a 13 + decoderSpeificSize body, plus the whole
						// 1-byte-body descriptor (getDescriptorSize(1) = 3). Example: a 2-byte AAC
						// config gives a 4-byte config descriptor, an inner body of 17 and an
						// inner total of 19, so the outer body is 3 + 19 + 3 = 25.
						writeDescriptorHeader(outStream, 0x3, 3 + getDescriptorSize(13 + decoderSpeificSize) + getDescriptorSize(1));

						outStream.write(BufferUtils.intToByteArray(trackId + 1, 2)); // ESID
						outStream.write(0); // flags
						// 13 = 1 (0x40) + 1 (0x15) + 3 (buffer size) + 4 (max rate) + 4 (average
						// rate); the nested config descriptor is added on top.
						writeDescriptorHeader(outStream, 0x4, 13 + decoderSpeificSize);
						outStream.write(0x40); // objectID
						outStream.write(0x15);
						// The track values are cast to int, and the buffer size keeps only its low
						// 3 bytes.
						outStream.write(BufferUtils.intToByteArray((int)track.getAudESDSBufferSize(), 3));
						outStream.write(BufferUtils.intToByteArray((int)track.getAudESDSMaxRate()));
						outStream.write(BufferUtils.intToByteArray((int)track.getAudESDSAvgRate()));
						
						if(codecConfigData!=null)
						{
							writeDescriptorHeader(outStream, 0x5, codecConfigData.length);
							outStream.write(codecConfigData); // all audio config data bytes
						}					
						// Last descriptor: a 1-byte body of 0x2, whose 3 bytes are already counted
						// in the outer size.
						writeDescriptorHeader(outStream, 0x6, 1);
						outStream.write(0x2);
					}
					QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 673 / 198), esdsAtomLoc);

					QTWriterUtils.stopAtom(outStream, context, typeAtom, outerAtomLoc);
				}
				else if (track.getSampleType() == 2)
				{
					// MP3 audio

					String typeAtom = Base64.insert("", 93 + 61);
					long outerAtomLoc = QTWriterUtils.startAtom(outStream, context);
					outStream.write(BufferUtils.intToByteArray(0)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(codecConfigInc + 1, 2));
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0, 2)); // pad
					outStream.write(BufferUtils.intToByteArray(0));
					outStream.write(BufferUtils.intToByteArray(codecConfig.getAudioChannelCount(), 2));
					outStream.write(BufferUtils.intToByteArray(0, 2)); // SampleSize
					outStream.write(BufferUtils.intToByteArray(0, 2));
					outStream.write(BufferUtils.intToByteArray(0, 2));
					outStream.write(BufferUtils.intToByteArray(codecConfig.getAudioSampleRate(), 2)); // sampleRate
					outStream.write(BufferUtils.intToByteArray(0, 2)); // audioLen

					QTWriterUtils.stopAtom(outStream, context, typeAtom, outerAtomLoc);

				}
				// Counts only the entries built here; pre-formatted and null configs leave through
				// continue before this line.
				codecConfigInc++;
			}

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 23 + 35), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 11 * 55) + context.getOutPath() + FileChunk.getChars(114 + 46, "")
					+ e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Returns the full size of a descriptor whose body is sizeDescriptor bytes: 1 tag byte, plus
	 * extraSize length bytes, plus the body. extraSize is the number of 7-bit groups needed for
	 * the length, at least 1. Examples: 2 gives 1 + 1 + 2 = 4; 200 needs two groups (200 >> 7 = 1,
	 * 200 >> 14 = 0) and gives 203; 0 gives 2. writeDescriptorHeader takes its length-byte count
	 * from this, so the two must agree.
	 */
	static int getDescriptorSize(int sizeDescriptor)
    {
    	int extraSize = 1;
    	
    	while(true)
    	{
    		int testSize = sizeDescriptor >> (7*extraSize);
    		if(testSize > 0)
    			extraSize++;
    		else
    			break;
    	}
    	
    	return sizeDescriptor+1+extraSize;
    }
	
	/**
	 * Writes the tag, then the length as big-endian 7-bit groups, with 0x80 set in every byte but
	 * the last. extraSize is the number of continuation bytes, one fewer than the groups. Example:
	 * length 200 gives the tag, 0x81 (200 >> 7 = 1, plus 0x80), then 0x48 (200 & 0x7f = 72).
	 * Errors are logged and swallowed, which can leave a partial header.
	 */
	static void writeDescriptorHeader(RandomAccessFile outStream, int descriptorType, int sizeDescriptor)
    {
    	try
    	{
	    	int extraSize = getDescriptorSize(sizeDescriptor)-sizeDescriptor-2;
	    	
			outStream.write(descriptorType);
	    	while(extraSize > 0)
	    	{
	    		outStream.write((sizeDescriptor>>(7*extraSize) & 0x7f) | 0x80);
	    		extraSize--;
	    	}
	    	outStream.write(sizeDescriptor & 0x7f);	    	
    	}
    	catch(Exception e)
    	{
    		WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 27 * 41) + e.toString());
    	}
    }
	
	/**
	 * The entry count is new items, plus entries loaded from the old file (getAppendCount), plus
	 * appendCount, which is 1 if the last loaded entry is split below. In append mode, when the
	 * track's loaded samples end before the movie's loaded duration, the last loaded entry's delta
	 * is lengthened by the gap so the track's loaded duration reaches the file's.
	 */
	public static void writeAtomSTTS(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterContextTrackSTTS stts = track.getSTTS();
			
			byte[] appendBlckData = null;
			long sampleCount = 0;
			int appendCount=0;
			
			if (context.isAppend() && track.getAppendSampleCount() > 0 && stts.getAppendBlockCount() > 0)
			{
				long trackDuration = track.getAppendDuration();
				// Converts the movie duration to the track timescale: 10,000 at movie timescale
				// 1000 and track timescale 48000 gives 480,000. A track duration of 470,000 then
				// leaves a gap of 10,000; a negative gap is clamped to 0.
				long fileDuration = context.getAppendDuration() * track.getTimescale() / context.getTimescale();
				long deltaDuration = fileDuration - trackDuration;
				if (deltaDuration < 0)
					deltaDuration = 0;
				if (deltaDuration > 0)
				{
					// Stretch the last entry of the appended data to the file duration
					int edtIdx = stts.getAppendBlockCount() - 1;
					byte[] tmb = stts.getBlock(edtIdx);
					// Entries are 8 bytes each, a 4-byte sample count then a 4-byte delta, and the
					// last entry of the last loaded block is at index cnt - 1.
					int cnt = tmb.length / 8;
					long sc = BufferUtils.byteArrayToLong(tmb, (0 + (cnt - 1) * 8), 4);
					long dr = BufferUtils.byteArrayToLong(tmb, (4 + (cnt - 1) * 8), 4);
					// A run of more than one sample is split so only its final sample gets the
					// extra time. With a gap of 10,000, (5, 1024) becomes (4, 1024) followed by a
					// new (1, 11024) in a copy 8 bytes longer, and appendCount adds the new entry
					// to the total.
					if (sc > 1)
					{
						sc--;
						appendBlckData = new byte[tmb.length + 8];
						System.arraycopy(tmb, 0, appendBlckData, 0, tmb.length);
						BufferUtils.longToByteArray(sc, appendBlckData, (0 + (cnt - 1) * 8), 4);
						dr += deltaDuration;
						BufferUtils.longToByteArray(1, appendBlckData, (0 + cnt * 8), 4);
						BufferUtils.longToByteArray(dr, appendBlckData, (4 + cnt * 8), 4);
                        appendCount++;
					}
					else
					{
						// A run of a single sample is patched in the block itself, so the entry
						// count does not change.
						appendBlckData = tmb;
						dr += deltaDuration;
						BufferUtils.longToByteArray(dr, appendBlckData, (4 + (cnt - 1) * 8), 4);
					}
				}
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						Base64.insert("", 43 * 35) + context.getOutPath() + FileChunk.getChars(38 - -3, "") + trackDuration + ""
								+ fileDuration + "" + deltaDuration + "" + track.getTrackType());
			}
			
			int enties = stts.getItemCount() + stts.getAppendCount() + appendCount;
			// With no entries at all, only a zero count follows version and flags.
			if(enties>0)
			{
				outStream.write(BufferUtils.intToByteArray(enties)); // Entry Count
				int blockCnt = stts.getBlockCount();

				int appendBlockCount = stts.getAppendBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = stts.getBlock(blockId);
					if (tb != null)
					{
						// The block at appendBlockCount - 1, the last one loaded from the old
						// file, is replaced by the stretched data; null blocks are skipped.
						if(appendBlckData!=null && blockId==appendBlockCount-1)
							outStream.write(appendBlckData);
						else
							outStream.write(tb);
					}
				}
			}
			else
				outStream.write(BufferUtils.intToByteArray(0)); // Entry Count

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 22 + 104), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(291 / 74, "") + context.getOutPath() + FileChunk.getChars(13 * 33, "")
					+ e.toString());
		}
	}

	/**
	 * Loaded and new entries are counted together, and their blocks are written in stored order
	 * with null ones skipped.
	 */
	public static void writeAtomSTSC(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterContextTrackSTSC stsc = track.getSTSC();
			int entries = stsc.getItemCount() + stsc.getAppendCount();
			outStream.write(BufferUtils.intToByteArray(entries)); // Entry Count
			if (entries > 0)
			{
				int blockCnt = stsc.getBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = stsc.getBlock(blockId);
					if (tb != null)
						outStream.write(tb);
				}
			}

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(56 - 51, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 54 - -10) + context.getOutPath() + FileChunk.getChars(33 + 94, "")
					+ e.toString());
		}
	}

	/**
	 * Writes the sample size table. If parsing found that the old file used one common size the
	 * new samples cannot share (isAppendNeedToExpand), the old samples are listed one by one:
	 * getAppendSampleCount copies of that size, ahead of the stored blocks, under a common size of
	 * 0.
	 */
	public static void writeAtomSTSZ(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterContextTrackSTSZ stsz = track.getSTSZ();

			if (stsz.isAppendNeedToExpand())
			{
				QTWriterContextTrackSTTS stts = track.getSTTS();
				long fixedSize = 0;
				int totalRecs = 0;
				long valtotal = 0;
				// Example: 300 new table items + 10,000 old samples gives 10,300 entries.
				valtotal = stsz.getItemCount() + track.getAppendSampleCount(); // "extra" samples
				totalRecs = (int) valtotal;

				outStream.write(BufferUtils.intToByteArray((int) fixedSize));
				outStream.write(BufferUtils.intToByteArray(totalRecs));
				// Expand the fixed size of the appended samples into a size table
				long appSize = stsz.getAppendSampleSize();
				// 16384 bytes hold 4096 four-byte copies of appSize; the same buffer is reused for
				// every group.
				byte[] sizeBuffer = new byte[16384];
				for (int i = 0; i < 4096; i++)
					BufferUtils.longToByteArray(appSize, sizeBuffer, i << 2, 4);

				long writtenCountGroup = 0;
				long writCnt = track.getAppendSampleCount(); // "extra" samples
				// Writes in groups of up to 4096 entries, so 10,000 samples go out as 4096, 4096
				// and 1808. With 0 samples the loop still runs once and writes nothing.
				do
				{
					long writSize = writCnt;
					if (writSize > 4096)
						writSize = 4096;
					outStream.write(sizeBuffer, 0, (int) (writSize * 4));
					writtenCountGroup += writSize;
					writCnt -= writSize;
				}
				while (writCnt > 0);

				// After the expanded old sizes come the track's stored blocks, null ones skipped.
				int blockCnt = stsz.getBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = stsz.getBlock(blockId);
					if (tb != null)
						outStream.write(tb);
				}

			}
			else
			{
				boolean isAllSameSize = false;
				int entries = stsz.getItemCount() + stsz.getAppendCount();
				long fixedSize = 0;
				if (isAllSameSize)
				{
					fixedSize = stsz.getFixedSize();
					entries = 0;
				}
				// A common size of 0 followed by the count means each sample's size is listed in
				// the blocks that follow.
				outStream.write(BufferUtils.intToByteArray((int) fixedSize)); // Common Sample Size
				outStream.write(BufferUtils.intToByteArray(entries)); // Sample Count
				if (entries > 0)
				{
					int blockCnt = stsz.getBlockCount();
					for (int blockId = 0; blockId < blockCnt; blockId++)
					{
						byte[] tb = stsz.getBlock(blockId);
						if (tb != null)
							outStream.write(tb);
					}
				}
			}

			QTWriterUtils.stopAtom(outStream, context, FileChunk.getChars(350 / 62, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.insert("", 1036 / 196) + context.getOutPath() + Base64.insert("", -61 - 62) + e.toString());
		}
	}

	/**
	 * Chunk offset table. When appending to a file whose table held 4-byte offsets (isAppend64Bit
	 * false), the loaded blocks, those below getAppendBlockCount, are widened to 8-byte entries
	 * and the new blocks are written as stored. The atom type is picked from isUsing64. Widening
	 * changes the byte size but not the entry count.
	 */
	public static void writeAtomSTCO(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			boolean isUsing64 = true;
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterContextTrackSTCO stco = track.getSTCO();

			boolean isConvertingAppend = context.isAppend() && !stco.isAppend64Bit();
			int entries = stco.getItemCount() + stco.getAppendCount();
			outStream.write(BufferUtils.intToByteArray(entries)); // Entry Count
			if (entries > 0)
			{
				int blockCnt = stco.getBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = stco.getBlock(blockId);
					if (tb != null)
					{
						// A block is written unchanged when widening is off or when its index
						// shows it is a new block rather than a loaded one.
						if (!isUsing64 || !isConvertingAppend || blockId >= stco.getAppendBlockCount())
							outStream.write(tb);
						else
						{
							// Widen 32 bit offsets to 64 bit
							int items = tb.length / 4;
							byte[] td = new byte[items * 8];
							for (int i = 0; i < items; i++)
							{
								long val = BufferUtils.byteArrayToLong(tb, i << 2, 4);
								BufferUtils.longToByteArray(val, td, i << 3, 8);
							}
							outStream.write(td);
						}
					}
				}
			}

			QTWriterUtils.stopAtom(outStream, context, isUsing64 ? FileChunk.getChars(945 / 244, "") : FileChunk.getChars(1084 / 225, ""), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 43 * 47) + context.getOutPath() + Base64.insert("", 49 - 42) + e.toString());
		}
	}

	/**
	 * writeMOOVAtom calls this only for video tracks; loaded and new entries are written as one
	 * table.
	 */
	public static void writeAtomSTSS(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			outStream.write(0); // Version
			outStream.write(BufferUtils.intToByteArray(0, 3)); // Flags

			QTWriterContextTrackSTSS stss = track.getSTSS();
			int entries = stss.getItemCount() + stss.getAppendCount();
			outStream.write(BufferUtils.intToByteArray(entries)); // Entry Count
			if (entries > 0)
			{
				int blockCnt = stss.getBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = stss.getBlock(blockId);
					if (tb != null)
						outStream.write(tb);
				}
			}

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 47 * 53), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(762 / 181, "") + context.getOutPath() + FileChunk.getChars(309 / 63, "")
					+ e.toString());
		}
	}

	/**
	 * Nothing is written when no entries were loaded and every new offset is zero. If the file
	 * being appended to had samples but no loaded entries for this table, one leading entry is
	 * added that covers all getAppendSampleCount old samples with offset 0, so the entries still
	 * match the samples.
	 */
	public static void writeAtomCTTS(RandomAccessFile outStream, QTWriterContext context, QTWriterContextTrack track)
	{
		try
		{
			QTWriterContextTrackCTTS ctts = track.getCTTS();

			if (ctts.getAppendCount() == 0 && ctts.isAllZero())
				return;

			long atomLoc = QTWriterUtils.startAtom(outStream, context);

			int entries = ctts.getItemCount() + ctts.getAppendCount();

			QTWriterContextTrackSTTS stts = track.getSTTS();
			boolean isAppendSeedStart = false;

			if (context.isAppend() && ctts.getAppendCount() == 0 && track.getAppendSampleCount() > 0)
			{
				// Need to prepend the #zeros to the front
				isAppendSeedStart = true;
			}

			// The extra leading entry must be in the count written just below.
			if (isAppendSeedStart)
				entries++;

			// Version and flags (zero) followed by the entry count
			outStream.write(BufferUtils.longToByteArray(entries));

			if (entries > 0)
			{
				if (isAppendSeedStart)
				{
					// Bytes 0–3 hold the old sample count and bytes 4–7 stay zero as the offset.
					byte[] outb = new byte[8];
					BufferUtils.longToByteArray(track.getAppendSampleCount(), outb, 0, 4);
					outStream.write(outb);
				}

				int blockCnt = ctts.getBlockCount();
				for (int blockId = 0; blockId < blockCnt; blockId++)
				{
					byte[] tb = ctts.getBlock(blockId);
					if (tb != null)
						outStream.write(tb);
				}
			}

			QTWriterUtils.stopAtom(outStream, context, Base64.insert("", 39 * 7), atomLoc);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(47 * 31, "") + context.getOutPath() + Base64.insert("", 100 - 57)
					+ e.toString());
		}
	}
	
	/**
	 * Walks the children of a sample-table atom in the temporary copy, starting at its body, until
	 * size bytes are used or a header cannot be read. Each branch runs only in its own pass. It
	 * saves the body start, skips 4 bytes of version and flags, reads an entry count and registers
	 * the entries through insertBlock as blocks of at most 4096 entries with offset and byte
	 * length. It then seeks back so the common skip at the bottom lands on the next sibling.
	 * Returns false only on an exception.
	 */
	public static boolean loadForAppendParseSTBL(int pass, RandomAccessFile outStream, long size, QTWriterContextTrack track)
	{
		boolean isSuccess = true;
		try
		{
			long offs = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				// offs counts header and body bytes of each child, so the loop ends at the
				// parent's end.
				offs += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(57 * 45, "") + track.getContext().getOutPath() + FileChunk.getChars(128 / 31, "")
						+ atom.toString());
				// STTS branch, run in pass 0. Besides registering the blocks it sums the sample
				// counts, giving the number of samples already in the file. That total is used for
				// STSZ expansion, CTTS seeding and the chunk arithmetic in loadForAppendParseMOOV.
				if (atom.getType().equals(FileChunk.getChars(-65 - -38, "")))
				{
					if(pass==0)
						{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 39 * 43) + track.getContext().getOutPath() + FileChunk.getChars(189 / 59, "")
								+ recCount);
						QTWriterContextTrackSTTS stts = track.getSTTS();
						int blockIndex = 0;
						long blockId = 0;
						long remaining = 0;
						remaining = recCount;
						long startOffset = outStream.getFilePointer();
						// 4096 entries of 8 bytes need a 32768-byte buffer.
						long bufferSize = 4096 << 3;
						long sampleCount = 0;
						byte[] readBuffer = new byte[(int) bufferSize];
						// Example: 5000 entries become blocks of 4096 and 904 entries, 32768 and
						// 7232 bytes long, at startOffset and startOffset + 32768. With 0 entries,
						// one empty block is still registered.
						do
						{
							long blockSize = remaining;
							if (blockSize > 4096)
								blockSize = 4096;
							int thisSize = (int) (blockSize << 3);
							stts.insertBlock(blockIndex, FileChunk.getChars(124 + 2, ""), startOffset + (blockId << 3), thisSize);
							outStream.readFully(readBuffer, 0, (int) (blockSize << 3));
							for (int i = 0; i < blockSize; i++)
							{
								// Only the first 4 bytes of each 8-byte entry, the sample count,
								// are summed.
								long entrySampleCount = BufferUtils.byteArrayToLong(readBuffer, i << 3, 4);
								sampleCount += entrySampleCount;
							}
							blockId += blockSize;
							remaining -= blockSize;
							blockIndex++;
						}
						while (remaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 53 - 62) + track.getContext().getOutPath() + Base64.insert("", 764 / 202)
								+ sampleCount);
						track.setAppendSampleCount(sampleCount);
						// blockId ends equal to the total entry count, which writeAtomSTTS adds to
						// the new items.
						stts.setAppendCount((int) blockId);
						stts.setAppendBlockCount(blockIndex);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(63 * 59, "")))
				{
					// STSS entries are 4 bytes; in pass 1 only their offsets and lengths are
					// registered and no entry data is read.
					if(pass==1)
					{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 29 + 1) + track.getContext().getOutPath() + FileChunk.getChars(474 / 142, "")
								+ recCount);
						QTWriterContextTrackSTSS stss = track.getSTSS();
						int blockIndex = 0;
						long blockId = 0;
						long remaining = 0;
						remaining = recCount;
						long startOffset = outStream.getFilePointer();
						do
						{
							long blockSize = remaining;
							if (blockSize > 4096)
								blockSize = 4096;
							int thisSize = (int) (blockSize << 2);
							stss.insertBlock(blockIndex, FileChunk.getChars(-44 - -36, ""), startOffset + (blockId << 2), thisSize);
							blockId += blockSize;
							remaining -= blockSize;
							blockIndex++;
						}
						while (remaining > 0);
						stss.setAppendCount((int) blockId);
						stss.setAppendBlockCount(blockIndex);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(117 + 34, "")))
				{
					// In pass 0 each description entry is copied whole into a new codec config.
					// The first entry's type sets the track's sample type to 0–4; an unknown type
					// logs a warning and leaves it unchanged. readCnt counts body bytes consumed,
					// starting with the 8 bytes of version/flags and count.
					if(pass==0)
					{
						long otc = outStream.getFilePointer();
						int readCnt = 0;
						outStream.seek(otc + 4);
						readCnt += 4;
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						readCnt += 4;
						int entries = BufferUtils.byteArrayToInt(tb);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 46 - 36) + track.getContext().getOutPath() + Base64.insert("", 766 / 171)
								+ entries);
						for (int i = 0; i < entries; i++)
						{
							QTAtom innerAtom = QTUtils.readAtomHeader(outStream);
							if (innerAtom == null)
								break;
							readCnt += innerAtom.getHeaderSize();
							if (i == 0)
							{
								String innerAtomType = innerAtom.getType();
								WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
										FileChunk.getChars(7 * 41, "") + track.getContext().getOutPath() + Base64.insert("", 6 + 10) + innerAtomType);
								if (innerAtomType.equals(Base64.insert("", 95 + 93)))
									track.setSampleType(0);
								else if (innerAtomType.equals(Base64.insert("", 1491 / 221)))
									track.setSampleType(1);
								else if (innerAtomType.equals(Base64.insert("", 295 / 80)))
									track.setSampleType(2);
								else if (innerAtomType.equals(FileChunk.getChars(38 + 72, "")))
									track.setSampleType(3);
								else if (innerAtomType.equals(Base64.insert("", 56 - 8)))
									track.setSampleType(4);
								else
									WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
											FileChunk.getChars(11 - -37, "") + track.getContext().getOutPath() + FileChunk.getChars(-7 - 37, "") + innerAtomType);
							}
							int dataLen = (int) innerAtom.getDataSize();
							// An entry that claims more data than its parent holds stops the loop
							// before any buffer is allocated.
							if (dataLen > atom.getDataSize())
								break;
							// The entry is rebuilt with an 8-byte header (4-byte size dataLen + 8,
							// then the type), followed by the body read from the file.
							byte[] atomBytes = new byte[dataLen + 8];
							BufferUtils.longToByteArray(dataLen + 8, atomBytes, 0, 4);
							System.arraycopy(innerAtom.getType().getBytes(), 0, atomBytes, 4, 4);
							outStream.readFully(atomBytes, 8, dataLen);
							readCnt += atomBytes.length;

							QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
							codecConfig.setBytes(atomBytes);
							track.addCodecConfig(codecConfig);
							// Stops once the bytes consumed reach the parent's body size, even if
							// fewer entries than declared were read.
							if (readCnt >= atom.getDataSize())
								break;
						}
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 16 + 25)))
				{
					// In pass 1, a nonzero common size means no table follows, so recCount stays
					// 0. If the new samples also share one size equal to it, nothing changes;
					// otherwise writeAtomSTSZ must expand the old samples into a table. A zero
					// common size registers the 4-byte-per-entry table as blocks.
					if(pass==1)
					{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long defaultSize = BufferUtils.byteArrayToLong(tb, 0, 4);
						long recCount = 0;
						if (defaultSize == 0)
						{
							outStream.readFully(tb);
							recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 104 + 27) + track.getContext().getOutPath() + Base64.insert("", 29 * 5) + recCount
								+ "" + defaultSize);
						QTWriterContextTrackSTSZ stsz = track.getSTSZ();
						if (defaultSize != 0)
						{
							if (stsz.isAllSameSize())
							{
								if (stsz.getFixedSize() != defaultSize)
								{
									stsz.setAppendNeedToExpand(true);
									stsz.setIsAllSameSize(false);
								}
							}
							else
								stsz.setAppendNeedToExpand(true);
						}
						else
						{
							stsz.setIsAllSameSize(false);
							int blockIndex = 0;
							long blockId = 0;
							long remaining = 0;
							remaining = recCount;
							long startOffset = outStream.getFilePointer();
							do
							{
								long blockSize = remaining;
								if (blockSize > 4096)
									blockSize = 4096;
								int thisSize = (int) (blockSize << 2);
								stsz.insertBlock(blockIndex, Base64.insert("", 77 + 89), startOffset + (blockId << 2), thisSize);
								blockId += blockSize;
								remaining -= blockSize;
								blockIndex++;
							}
							while (remaining > 0);
							stsz.setAppendCount((int) blockId);
							stsz.setAppendBlockCount(blockIndex);
						}
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(43 * 59, "")))
				{
					// CTTS entries are 8 bytes; in pass 1 they are registered as blocks of at most
					// 4096, 32768 bytes each.
					if(pass==1)
					{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 47 - 39) + track.getContext().getOutPath() + FileChunk.getChars(33 * 35, "")
								+ recCount);
						QTWriterContextTrackCTTS ctts = track.getCTTS();
						int blockIndex = 0;
						long blockId = 0;
						long remaining = 0;
						remaining = recCount;
						long startOffset = outStream.getFilePointer();
						do
						{
							long blockSize = remaining;
							if (blockSize > 4096)
								blockSize = 4096;
							int thisSize = (int) (blockSize << 3);
							ctts.insertBlock(blockIndex, Base64.insert("", 546 / 154), startOffset + (blockId << 3), thisSize);
							blockId += blockSize;
							remaining -= blockSize;
							blockIndex++;
						}
						while (remaining > 0);
						ctts.setAppendCount((int) blockId);
						ctts.setAppendBlockCount(blockIndex);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(51 * 55, "")))
				{
					// STSC branch, run in pass 0. Entries are 12 bytes, with the first chunk at
					// byte 0 and samples per chunk at byte 4; the third value is not read.
					if(pass==0)
					{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(86 + 10, "") + track.getContext().getOutPath() + Base64.insert("", 15 * 57)
								+ recCount);
						QTWriterContextTrackSTSC stsc = track.getSTSC();
						int blockIndex = 0;
						long blockId = 0;
						long remaining = 0;
						remaining = recCount;
						long startOffset = outStream.getFilePointer();
						int thisSize;
						long samplesAccountedFor = 0;
						long firstChunk = -1;
						long lastSamplesPerChunk = -1;
						long bufferSize = 4096 * 12;
						byte[] readBuffer = new byte[(int) bufferSize];
						do
						{
							long blockSize = remaining;
							if (blockSize > 4096)
								blockSize = 4096;
							thisSize = (int) (blockSize * 12);
							stsc.insertBlock(blockIndex, FileChunk.getChars(120 + 41, ""), startOffset + (blockId * 12), thisSize);
							outStream.readFully(readBuffer, 0, (int) (blockSize * 12));
							for (int i = 0; i < blockSize; i++)
							{
								long thisFirstChunk = BufferUtils.byteArrayToLong(readBuffer, i * 12, 4);
								long thisSamplesPerChunk = BufferUtils.byteArrayToLong(readBuffer, i * 12 + 4, 4);
								// samplesAccountedFor adds up the samples of every run except the
								// last, whose length in chunks cannot be known from this table.
								// Example: (1,10), (5,8), (9,6) gives (5-1)*10 + (9-5)*8 = 72, a
								// last first chunk of 9 and 6 last samples per chunk.
								if (firstChunk != -1)
									samplesAccountedFor += ((thisFirstChunk - firstChunk) * lastSamplesPerChunk);
								firstChunk = thisFirstChunk;
								lastSamplesPerChunk = thisSamplesPerChunk;
							}
							blockId += blockSize;
							remaining -= blockSize;
							blockIndex++;
						}
						while (remaining > 0);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 761 / 236) + track.getContext().getOutPath() + Base64.insert("", 9 * 25)
								+ samplesAccountedFor);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 1194 / 237) + track.getContext().getOutPath() + Base64.insert("", 58 - 23)
								+ lastSamplesPerChunk);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 39 * 7) + track.getContext().getOutPath() + FileChunk.getChars(32 - -43, "")
								+ firstChunk);
						// The last three values saved here feed the chunk count in
						// loadForAppendParseMOOV.
						stsc.setAppendCount((int) blockId);
						stsc.setAppendBlockCount(blockIndex);
						stsc.setAppendSamplesAccountedFor(samplesAccountedFor);
						stsc.setAppendLastSamplesPerChunk(lastSamplesPerChunk);
						stsc.setAppendLastFirstChunk(firstChunk);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(-9 - -52, "")) || atom.getType().equals(Base64.insert("", 19 - 18)))
				{
					// Both offset atom types are handled here. is64Bit picks 8- or 4-byte entries
					// and is stored so writeAtomSTCO knows whether loaded blocks need widening.
					boolean is64Bit = atom.getType().equals(Base64.insert("", 1191 / 233));
					if(pass==1)
					{
						long otc = outStream.getFilePointer();
						outStream.seek(otc + 4);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						long recCount = BufferUtils.byteArrayToLong(tb, 0, 4);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								FileChunk.getChars(299 / 52, "") + track.getContext().getOutPath() + FileChunk.getChars(141 / 33, "") + recCount);
						QTWriterContextTrackSTCO stco = track.getSTCO();
						int blockIndex = 0;
						long blockId = 0;
						long remaining = 0;
						remaining = recCount;
						long startOffset = outStream.getFilePointer();
						do
						{
							long blockSize = remaining;
							if (blockSize > 4096)
								blockSize = 4096;
							int thisSize = (int) (blockSize << (is64Bit ? 3 : 2));
							stco.insertBlock(blockIndex, Base64.insert("", 290 / 49), startOffset + (blockId << (is64Bit ? 3 : 2)), thisSize);
							blockId += blockSize;
							remaining -= blockSize;
							blockIndex++;
						}
						while (remaining > 0);
						stco.setAppendCount((int) blockId);
						stco.setAppendBlockCount(blockIndex);
						stco.setAppend64Bit(is64Bit);
						outStream.seek(otc);
					}
				}

				// Every branch seeks back to the body start, so skipping the data size reaches the
				// next child.
				QTUtils.skipBytesLong(outStream, atom.getDataSize());
				offs += atom.getDataSize();
			}
			while (offs < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 13 * 55) + track.getContext().getOutPath() + FileChunk.getChars(912 / 157, "")
					+ e.toString());
			return false;
		}
		return isSuccess;
	}

	/**
	 * Descends into one child type through loadForAppendParseSTBL and skips all others, listed or
	 * not. The nested call's result is ignored; the position is restored and the child skipped by
	 * its data size.
	 */
	public static boolean loadForAppendParseMINF(int pass, RandomAccessFile outStream, long size, QTWriterContextTrack track)
	{
		boolean isSuccess = true;
		try
		{
			long offs = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				offs += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 62 + 106) + track.getContext().getOutPath() + FileChunk.getChars(926 / 245, "")
						+ atom.toString());

				// Only the sample table is parsed; the other atoms are skipped
				if (atom.getType().equals(Base64.insert("", -34 - 17)))
				{
				}
				else if (atom.getType().equals(Base64.insert("", 1 + 83)))
				{
				}
				else if (atom.getType().equals(Base64.insert("", 924 / 237)))
				{
				}
				else if (atom.getType().equals(Base64.insert("", 55 * 59)))
				{
				}
				else if (atom.getType().equals(Base64.insert("", 5 + 46)))
				{

					long otc = outStream.getFilePointer();
					loadForAppendParseSTBL(pass, outStream, atom.getDataSize(), track);
					outStream.seek(otc);
				}
				QTUtils.skipBytesLong(outStream, atom.getDataSize());
				offs += atom.getDataSize();
			}
			while (offs < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1075 / 167) + track.getContext().getOutPath() + Base64.insert("", 47 * 43)
					+ e.toString());
			return false;
		}
		return isSuccess;
	}

	/**
	 * Reads the media header and handler in pass 0 and descends into the media information child
	 * in both passes, which lets the sample-table branches of either pass run.
	 */
	public static boolean loadForAppendParseMDIA(int pass, RandomAccessFile outStream, long size, QTWriterContextTrack track)
	{
		boolean isSuccess = true;
		try
		{
			long offs = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				offs += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(287 / 65, "") + track.getContext().getOutPath() + FileChunk.getChars(466 / 133, "")
						+ atom.toString());
				if (atom.getType().equals(FileChunk.getChars(-58 - -43, "")))
				{
					if(pass==0)
					{
						long otc = outStream.getFilePointer();
						byte[] tb = new byte[8];
						long timescale = 0;
						long duration = 0;
						// The first body byte is the version, which decides whether times and
						// duration are 4 or 8 bytes.
						int version = outStream.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 22 + 59) + track.getContext().getOutPath() + Base64.insert("", -49 - 55) + version);
						if (version == 0)
						{
							// Version 0: skips 4 bytes of version/flags and two 4-byte times, so
							// the timescale is at body start + 12.
							outStream.seek(otc + 4 + 8);
							outStream.readFully(tb, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tb, 0, 4);
							outStream.readFully(tb, 0, 4);
							duration = BufferUtils.byteArrayToLong(tb, 0, 4);
						}
						else
						{
							// Version 1: two 8-byte times put the timescale at body start + 20,
							// followed by an 8-byte duration.
							outStream.seek(otc + 4 + 16);
							outStream.readFully(tb, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tb, 0, 4);
							outStream.readFully(tb, 0, 8);
							duration = BufferUtils.byteArrayToLong(tb, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 23 * 45) + track.getContext().getOutPath() + Base64.insert("", 77 + 115)
								+ timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 35 + 22) + track.getContext().getOutPath() + Base64.insert("", 11 * 29)
								+ duration);
						track.setTimescale(timescale);
						// The duration is in the track's own timescale; writeAtomSTTS compares it
						// with the movie duration converted to that scale.
						track.setAppendDuration(duration);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 1152 / 194)))
				{
					if(pass==0)
					{
						long otc = outStream.getFilePointer();
						// The handler type is 8 bytes into the body, after version/flags and a
						// 4-byte field, matching writeAtomMDIAHDLR's layout.
						outStream.seek(otc + 8);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						String trakTypeName = BufferUtils.byteArrayToString(tb);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
								FileChunk.getChars(342 / 53, "") + track.getContext().getOutPath() + FileChunk.getChars(31 * 9, "") + trakTypeName);
						// Known handler types map to track types 1, 0 and 2. If none is set, the
						// check against -1 in loadForAppendParseMOOV decides whether the track is
						// kept.
						if (trakTypeName.equals(FileChunk.getChars(15 * 17, "")))
							track.setTrackType(1);
						else if (trakTypeName.equals(Base64.insert("", 588 / 143)))
							track.setTrackType(0);
						else if (trakTypeName.equals(Base64.insert("", 86 + 78)))
							track.setTrackType(2);
						else
							WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
									Base64.insert("", 9 * 35) + track.getContext().getOutPath() + Base64.insert("", 116 + 81) + trakTypeName);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(Base64.insert("", 659 / 114)))
				{
				}
				else if (atom.getType().equals(Base64.insert("", 21 * 53)))
				{
					long otc = outStream.getFilePointer();
					loadForAppendParseMINF(pass, outStream, atom.getDataSize(), track);
					outStream.seek(otc);
				}
				QTUtils.skipBytesLong(outStream, atom.getDataSize());
				offs += atom.getDataSize();
			}
			while (offs < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(61 * 63, "") + track.getContext().getOutPath() + FileChunk.getChars(344 / 77, "") + e.toString());
			return false;
		}
		return isSuccess;
	}

	/**
	 * Reads width and height from the track header in pass 0 and hands the media child to
	 * loadForAppendParseMDIA in every pass.
	 */
	public static boolean loadForAppendParseTRAK(int pass, RandomAccessFile outStream, long size, QTWriterContextTrack track)
	{
		boolean isSuccess = true;
		try
		{
			long offs = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				offs += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(
						FileChunk.getChars(15 * 9, "") + track.getContext().getOutPath() + Base64.insert("", 78 + 30) + atom.toString());

				if (atom.getType().equals(Base64.insert("", 201 / 58)))
				{
					if(pass==0)
					{
						long otc = outStream.getFilePointer();
						// Skip to the width and height fields, which depend on the version
						if ((outStream.read() & 0xff) == 0)
							outStream.seek(otc + 4 + 8 + 8 + 4 + 8 + 8 + 36);
						else
							outStream.seek(otc + 4 + 16 + 8 + 8 + 8 + 8 + 36);
						byte[] tb = new byte[4];
						outStream.readFully(tb);
						// The value is stored with the integer in the upper 16 bits, so 83,886,080
						// >> 16 = 1280. Zero values, as written for non-video tracks, leave the
						// track's size unset.
						long width = BufferUtils.byteArrayToLong(tb, 0, 4) >> 16;
						outStream.readFully(tb);
						long height = BufferUtils.byteArrayToLong(tb, 0, 4) >> 16;
						if ((width > 0) && (height > 0))
						{
							track.setWidth((int) width);
							track.setHeight((int) height);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 47 * 55) + track.getContext().getOutPath() + FileChunk.getChars(443 / 71, "")
								+ width);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(27 * 29, "") + track.getContext().getOutPath() + Base64.insert("", -30 - 32)
								+ height);
						outStream.seek(otc);
					}
				}
				else if (atom.getType().equals(FileChunk.getChars(75 + 55, "")))
				{
					long otc = outStream.getFilePointer();
					loadForAppendParseMDIA(pass, outStream, atom.getDataSize(), track);
					outStream.seek(otc);
				}
				QTUtils.skipBytesLong(outStream, atom.getDataSize());
				offs += atom.getDataSize();
			}
			while (offs < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 1108 / 204) + track.getContext().getOutPath() + Base64.insert("", -13 - -58)
					+ e.toString());
			return false;
		}
		return isSuccess;
	}

	/**
	 * Walks the children of the copied movie atom. In pass 0 it reads the movie timescale and
	 * duration and builds a QTWriterContextTrack for each track atom; only tracks whose type is
	 * set are added to the context.
	 */
	public static boolean loadForAppendParseMOOV(int pass, RandomAccessFile outStream, long size, QTWriterContext context)
	{
		boolean isSuccess = true;
		try
		{
			long offs = 0;
			do
			{
				// otc is taken before the header is read, so it is the atom's start; the track
				// branch records it so flushForAppend can find the atom again.
				long otc = outStream.getFilePointer();
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				offs += atom.getHeaderSize();
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 100 + 1) + context.getOutPath() + Base64.insert("", 9 + 63)
						+ atom.toString());

				if (atom.getType().equals(Base64.insert("", 73 + 12)))
				{
					if(pass==0)
					{
						// Same version-dependent layout as the media header in
						// loadForAppendParseMDIA: timescale at body + 12 or body + 20.
						long otc1 = outStream.getFilePointer();
						byte[] tb = new byte[8];
						long timescale = 0;
						long duration = 0;
						int version = outStream.read() & 0xff;
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(53 * 39, "") + context.getOutPath() + FileChunk.getChars(62 - -28, "") + version);
						if (version == 0)
						{
							outStream.seek(otc1 + 4 + 8);
							outStream.readFully(tb, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tb, 0, 4);
							outStream.readFully(tb, 0, 4);
							duration = BufferUtils.byteArrayToLong(tb, 0, 4);
						}
						else
						{
							outStream.seek(otc1 + 4 + 16);
							outStream.readFully(tb, 0, 4);
							timescale = BufferUtils.byteArrayToLong(tb, 0, 4);
							outStream.readFully(tb, 0, 8);
							duration = BufferUtils.byteArrayToLong(tb, 0, 8);
						}
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(63 - 2, "") + context.getOutPath() + FileChunk.getChars(78 + 127, "")
								+ timescale);
						WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(845 / 182, "") + context.getOutPath() + Base64.insert("", -64 - 35) + duration);
						context.setTimescale(timescale);
						context.setAppendDuration(duration);
						outStream.seek(otc1);
					}
				}
				else if (atom.getType().equals(Base64.insert("", -60 - 60)))
				{
					if(pass==0)
					{
						QTWriterContextTrack track = new QTWriterContextTrack(context, -1);
						// The temporary item stores the type, the start offset in the read stream
						// and the total size. Its header size lets flushForAppend seek straight to
						// the body for pass 1.
						QTWriterTmpItem atomItem = new QTWriterTmpItem(FileChunk.getChars(66 + 5, ""), otc, (int) atom.getSize());
						atomItem.setHeaderSize((int) atom.getHeaderSize());
						track.setTrakAtomTmpItem(atomItem);
						long otc1 = outStream.getFilePointer();
						loadForAppendParseTRAK(pass, outStream, atom.getDataSize(), track);
						outStream.seek(otc1);
						if (track.getTrackType() != -1)
						{
							QTWriterContextTrackSTSC stsc = track.getSTSC();

							long totSamples = track.getAppendSampleCount();
							// Samples not covered by complete STSC runs belong to the last run,
							// and dividing by its samples per chunk gives the chunks it spans.
							// Example: 90 total and 72 accounted for leave 18; at 6 per chunk that
							// is 3 chunks, so the last chunk is 9 + 3 - 1 = 11. A remainder only
							// logs a warning and is dropped.
							long subSamples = totSamples - stsc.getAppendSamplesAccountedFor();
							long appendChunks = subSamples / stsc.getAppendLastSamplesPerChunk();
							long chunkedSamples = (appendChunks * stsc.getAppendLastSamplesPerChunk());
							if (subSamples != chunkedSamples)
								WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
										Base64.insert("", 499 / 95) + context.getOutPath() + Base64.insert("", 101 + 84) + subSamples + Base64.insert("", 626 / 113)
												+ appendChunks + Base64.insert("", 21 + 99) + stsc.getAppendLastSamplesPerChunk() + Base64.insert("", -28 - 40) + totSamples
												+ FileChunk.getChars(57 * 41, "") + stsc.getAppendSamplesAccountedFor());
							long lastTrakChunk = stsc.getAppendLastFirstChunk() + appendChunks - 1;
							WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 669 / 112) + context.getOutPath() + Base64.insert("", -10 - -29) + lastTrakChunk);
							track.setAppendChunkCount(lastTrakChunk);
							context.addTrack(track);
						}
					}
				}
				QTUtils.skipBytesLong(outStream, atom.getDataSize());
				offs += atom.getDataSize();
			}
			while (offs < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.insert("", 2 + 16) + context.getOutPath() + Base64.insert("", 49 * 23) + e.toString());
			return false;
		}
		return isSuccess;
	}
	
	/**
	 * Picks the finishing path from context.isAppend(), which loadForAppend sets only after a
	 * successful reload.
	 */
	public static boolean flush(RandomAccessFile outStream, RandomAccessFile readStream, QTWriterContext context)
	{
		if (context.isAppend())
			return flushForAppend(outStream, readStream, context);
		else
			return flushForNew(outStream, readStream, context);
	}

	/**
	 * context.flush runs first, then the media-data atom is closed with the location pushed by
	 * writeStartMDAT.
	 */
	public static boolean flushForNew(RandomAccessFile outStream, RandomAccessFile readStream, QTWriterContext context)
	{
		context.flush(outStream);
		QTWriterUtils.writeStopMDAT(outStream, context);
		return true;
	}

	/**
	 * Ends an append session. After context.flush, the existing media-data size is patched. Then
	 * each track that has a temporary item is re-read in pass 1 from its copy in readStream, which
	 * registers its STSS, STSZ, CTTS and STCO tables. Always returns true; errors for a single
	 * track are logged.
	 */
	public static boolean flushForAppend(RandomAccessFile outStream, RandomAccessFile readStream, QTWriterContext context)
	{
		context.flush(outStream);
		QTWriterUtils.writeAppendMDAT(outStream, context);
		for (QTWriterContextTrack track : context.getTracks())
		{
			QTWriterTmpItem tkAtomItem = track.getTrakAtomTmpItem();
			if (tkAtomItem != null)
			{
				try
				{
					// The body starts header-size bytes after the recorded offset, and the size
					// passed leaves the header out.
					readStream.seek(tkAtomItem.getOffset() + tkAtomItem.getHeaderSize());
					QTWriterUtils.loadForAppendParseTRAK(PARSETEMP_CLOSE, readStream, tkAtomItem.getSize()-tkAtomItem.getHeaderSize(), track);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(444 / 78, "") + context.getOutPath() + FileChunk.getChars(-28 - -29, "") + e.toString());
				}
			}
		}

		return true;
	}

	/**
	 * Prepares an existing file for appending. It scans the top-level atoms of outStream, copies
	 * the movie atom to the end of readStream and parses the copy in pass 0, then truncates
	 * outStream at the end of the media data. Returns true and turns on append mode only if both
	 * atoms were found, the movie atom is not above the media data, the copy finished and the
	 * truncation took effect.
	 */
	public static boolean loadForAppend(RandomAccessFile outStream, RandomAccessFile readStream, QTWriterContext context)
	{
		boolean isSuccess = false;

		QTAtom mdatAtom = null;
		QTAtom moovAtom = null;
		try
		{
			// An empty file has no atoms to reload, so the method returns false at once.
			long size = outStream.length();
			if (size == 0)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(33 * 27, "") + context.getOutPath() + FileChunk.getChars(-65 + 94, ""));
				return isSuccess;
			}
			outStream.seek(0);
			int atomCount = 0;
			do
			{
				QTAtom atom = QTUtils.readAtomHeader(outStream);
				if (atom == null)
					break;
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 48 - -63) + context.getOutPath() + FileChunk.getChars(3 * 3, "") + atom.toString());
				// If an atom type appears more than once, the last one seen is kept.
				if (atom.getType().equals(FileChunk.getChars(1310 / 246, "")))
				{
					context.setMdatAppendOffset(atom.getOffset());
					context.setMdatAppendAtom(atom);
					mdatAtom = atom;
				}
				else if (atom.getType().equals(FileChunk.getChars(13 * 57, "")))
				{
					context.setMoovAppendOffset(atom.getOffset());
					moovAtom = atom;
				}
				// A negative data size cannot be skipped, so the scan stops here.
				if (atom.getDataSize() < 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							FileChunk.getChars(-59 - 58, "") + context.getOutPath() + Base64.insert("", 7 * 63) + atom.getDataSize());
					break;
				}
				atomCount++;
				// The scan stops once more than 100 atoms have been read, so a damaged file cannot
				// keep it going.
				if (atomCount > 100)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
							FileChunk.getChars(684 / 127, "") + context.getOutPath() + FileChunk.getChars(37 * 51, "") + atomCount);
					break;
				}

				QTUtils.skipBytesLong(outStream, atom.getDataSize());
			}
			while (outStream.getFilePointer() < size);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					Base64.insert("", 94 + 120) + context.getOutPath() + Base64.insert("", 23 - -54) + e.toString());
		}
		// Only the first failing condition is logged; none of them changes the file.
		if (mdatAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(49 * 59, "") + context.getOutPath() + Base64.insert("", 23 * 33));
		else if (moovAtom == null)
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(232 / 40, "") + context.getOutPath() + FileChunk.getChars(478 / 83, ""));
		else if (context.isMoovAboveMDat())
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
					FileChunk.getChars(579 / 154, "") + context.getOutPath() + FileChunk.getChars(52 - -22, ""));
		}
		else
		{
			// The movie atom's full size, header included. The copy loop counts it down, so it
			// reaches 0 only if the whole copy succeeds.
			long moovSize = moovAtom.getHeaderSize() + moovAtom.getDataSize();
			{
				try
				{
					// Copy the existing movie atom to the end of the temporary file
					outStream.seek(moovAtom.getOffset());
					// The copy is placed at the end of readStream, after whatever it already
					// holds.
					readStream.seek(readStream.length());
					byte[] hdr = new byte[8];
					// An 8-byte record header comes before the copy: 4 type bytes, then the size
					// as 4 bytes.
					System.arraycopy(Base64.insert("", 42 + 78).getBytes(), 0, hdr, 0, 4);
					BufferUtils.intToByteArray((int) moovSize, hdr, 4, 4);
					readStream.write(hdr);
					// startPos points at the copied atom's own header, right after the record
					// header.
					long startPos = readStream.getFilePointer();

					int len = 0;
					byte[] move = new byte[MOOVCOPYBUFFERSIZE];
					do
					{
						// Copies in chunks of up to 49152 bytes; 100,000 bytes go as 49152, 49152
						// and 1696.
						int readSize = ((int) moovSize > move.length) ? move.length : (int) moovSize;
						outStream.readFully(move, 0, readSize);
						readStream.write(move, 0, readSize);
						moovSize -= readSize;
						len += readSize;
					}
					while (moovSize > 0);

					QTWriterTmpItem atomItem = new QTWriterTmpItem(Base64.insert("", 601 / 88), startPos, len);
					atomItem.setHeaderSize((int) moovAtom.getHeaderSize());
					context.setMoovAtomTmpItem(atomItem);
					// Parsing starts at the copied body, so every offset the parsers register
					// refers to readStream.
					readStream.seek(atomItem.getOffset() + atomItem.getHeaderSize());

					QTWriterUtils.loadForAppendParseMOOV(PARSETEMP_OPEN, readStream, moovAtom.getDataSize(), context);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(62 - 42, "") + context.getOutPath() + Base64.insert("", -18 - -25) + e.toString());
				}

				try
				{
					// Puts readStream's pointer back at its end after parsing moved it.
					readStream.seek(readStream.length());
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(57 + 45, "") + context.getOutPath() + FileChunk.getChars(-15 - -41, "") + e.toString());
				}

				// A copy that failed partway leaves moovSize above 0, and outStream is not
				// truncated.
				if (moovSize != 0)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(FileChunk.getChars(107 + 25, "") + context.getOutPath() + Base64.insert("", 31 * 39));
				}
				else
				{
					// Truncate the file right after the media data
					long toMdatLoc = mdatAtom.getOffset() + mdatAtom.getHeaderSize() + mdatAtom.getDataSize();

					// toMdatLoc is the first byte after the media data. Everything beyond it,
					// including the old movie atom, is removed from outStream; from then on the
					// copy in readStream is the only source for the old tables.
					long newLoc = 0;
					try
					{
						outStream.seek(toMdatLoc);
						outStream.setLength(toMdatLoc);
						newLoc = outStream.length();
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(52 - 18, "") + context.getOutPath() + Base64.insert("", 42 - 11) + e.toString());
					}

					// Comparing the new length with the target confirms the truncation took effect
					// before append mode is turned on.
					if (newLoc != toMdatLoc)
						WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
								Base64.insert("", 3 * 35) + context.getOutPath() + FileChunk.getChars(49 + 14, ""));
					else
					{
						// This is the only place append mode is turned on, which makes flush
						// choose flushForAppend.
						context.setIsAppend(true);
						isSuccess = true;
					}
				}
			}
		}

		return isSuccess;
	}

	/**
	 * Starts a new file with the file-type atom, an empty 8-byte atom, then the open media-data
	 * atom. The empty atom must stay directly before the media-data placeholder, because
	 * stopAtom's large-size path overwrites it to make room for a 16-byte header.
	 */
	public static void writeNewFileHeader(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeAtomFTYP(outStream, context);
			QTWriterUtils.writeAtomWIDE(outStream, context);
			QTWriterUtils.writeStartMDAT(outStream, context);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(
					FileChunk.getChars(-47 - -44, "") + context.getOutPath() + FileChunk.getChars(35 * 21, "") + e.toString());
		}
	}

	/**
	 * Builds the whole movie atom from the context. Containers open and close through the context
	 * stack in the nesting shown by the braces, and each leaf writer closes itself. Tracks with no
	 * samples are skipped and use no ID, so the written IDs run 1, 2, 3 without gaps. A warning is
	 * logged afterwards if any header needed version 1.
	 */
	public static void writeMOOVAtom(RandomAccessFile outStream, QTWriterContext context)
	{
		try
		{
			QTWriterUtils.writeStartMOOV(outStream, context);

			QTWriterUtils.writeAtomMVHD(outStream, context);

			int trackId = 0;
			Iterator<QTWriterContextTrack> tracks = context.getTracks().iterator();
			while (tracks.hasNext())
			{
				QTWriterContextTrack track = tracks.next();
				if (track.getTotalSampleCount() > 0)
				{
					QTWriterUtils.writeStartTRAK(outStream, context, track);
					{
						QTWriterUtils.writeAtomTKHD(outStream, context, track, trackId);
						QTWriterUtils.writeStartMDIA(outStream, context, track);
						{
							QTWriterUtils.writeAtomMDHD(outStream, context, track);
							QTWriterUtils.writeAtomMDIAHDLR(outStream, context, track);
							QTWriterUtils.writeStartMINF(outStream, context, track);
							{
								// Only types 0, 1 and 2 get a media-specific header; other types
								// go straight to the data information atom.
								switch (track.getTrackType())
								{
									case 1: // audio
										QTWriterUtils.writeAtomMINFSMHD(outStream, context, track);
										break;
									case 0: // video
										QTWriterUtils.writeAtomMINFVMHD(outStream, context, track);
										break;
									case 2:
										QTWriterUtils.writeAtomMINFNMHD(outStream, context, track);
										break;
								}
								QTWriterUtils.writeAtomMINFDINF(outStream, context, track);
								QTWriterUtils.writeStartSTBL(outStream, context, track);
								{
									QTWriterUtils.writeAtomSTSD(outStream, context, track, trackId);
									QTWriterUtils.writeAtomSTTS(outStream, context, track);
									QTWriterUtils.writeAtomCTTS(outStream, context, track);
									QTWriterUtils.writeAtomSTSC(outStream, context, track);
									QTWriterUtils.writeAtomSTSZ(outStream, context, track);
									QTWriterUtils.writeAtomSTCO(outStream, context, track);
									// Only video tracks get the STSS table; the other sample
									// tables are written for every track.
									if (track.isVideo())
										QTWriterUtils.writeAtomSTSS(outStream, context, track);
								}
								QTWriterUtils.writeStopSTBL(outStream, context, track);
							}
							QTWriterUtils.writeStopMINF(outStream, context, track);
						}
						QTWriterUtils.writeStopMDIA(outStream, context, track);
					}
					QTWriterUtils.writeStopTRAK(outStream, context, track);
					// trackId advances only for tracks that were written, matching the trackId + 1
					// numbering in writeAtomTKHD.
					trackId++;
				}
			}

			QTWriterUtils.writeStopMOOV(outStream, context);

			// The highest version was raised by the movie, track and media header writers whenever
			// a duration reached 2^32.
			if (context.getHighestAtomVersion() >= 1)
			{
				WMSLoggerFactory.getLogger(QTWriterUtils.class).warn(
						FileChunk.getChars(51 * 33, "") + context.getOutPath() + Base64.insert("", 273 / 44));
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(FileChunk.getChars(757 / 243, "") + context.getOutPath() + FileChunk.getChars(106 - 43, "") + e.toString());
		}
	}
	
    /**
     * Builds an MP3 codec config from the packet bytes after the first one and sets sample type 2.
     * An empty array fails on the negative length, and the exception is only logged.
     */
    public static void extractMP3CodecInfoFromPacket(byte[] metaData, QTWriterContextTrack track)
    {
		try
		{
			int offset = 1;
			byte[] configData = new byte[metaData.length-offset];
			System.arraycopy(metaData, offset, configData, 0, configData.length);
			
			QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
			codecConfig.extractAudioDataFromMP3Frame(configData);
			track.addCodecConfig(codecConfig);
			track.setSampleType(2);
			WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(421 / 85, "")+codecConfig.getAudioSampleRate()+Base64.insert("", 292 / 47)+codecConfig.getAudioChannelCount());
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 47 * 57) + track.getContext().getOutPath() + Base64.insert("", 11 + 3) + e.toString());
		}
    }
	
	/**
	 * Takes the audio config packet for absStartTime and ignores it if it is null or shorter than
	 * 4 bytes. The bytes after the first 2 become the AAC config that writeAtomSTSD later writes
	 * inside its descriptor tree, and the sample type is set to 1.
	 */
	public static void extractAACCodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long absStartTime)
	{
		try
		{
			int offset = 2;
			AMFPacket audioConfigPacket = stream.getAudioCodecConfigPacket(absStartTime);
			if(audioConfigPacket!=null && audioConfigPacket.getSize()>=4)
			{
				byte[] configData0 = audioConfigPacket.getData();
				byte[] configData = new byte[configData0.length-offset];
				System.arraycopy(configData0, offset, configData, 0, configData.length);
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setAACCodecConfig(configData);
				track.addCodecConfig(codecConfig);
				track.setSampleType(1);
				WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(Base64.insert("", 20 + 105)+codecConfig.getAudioSampleRate()+FileChunk.getChars(1038 / 210, "")+codecConfig.getAudioChannelCount());
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 219 / 40) + track.getContext().getOutPath() + Base64.insert("", 13 * 31) + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Takes the video config packet for absStartTime and ignores it if it is null or shorter than
	 * 5 bytes. The bytes from index 5 on become the config copied into the nested atom by
	 * writeAtomSTSD, and the sample type is set to 0; a packet of exactly 5 bytes gives an empty
	 * config.
	 */
	public static void extractH264CodecInfoFromStream(IMediaStream stream, QTWriterContextTrack track, long absStartTime)
	{
		try
		{
			int offset = 5;
			AMFPacket videoConfigPacket = stream.getVideoCodecConfigPacket(absStartTime);
			if(videoConfigPacket!=null && videoConfigPacket.getSize()>=5)
			{
				byte[] configData0 = videoConfigPacket.getData();
				byte[] configData = new byte[configData0.length-offset];
				System.arraycopy(configData0, offset, configData, 0, configData.length);					
				
				QTWriterContextTrackCodecConfig codecConfig = new QTWriterContextTrackCodecConfig();
				codecConfig.setH264CodecConfig(configData);
				track.addCodecConfig(codecConfig);
				track.setSampleType(0);

				H264CodecConfigInfo h264CodecConfigInfo = codecConfig.getH264CodecConfigInfo();
				if(h264CodecConfigInfo!=null)
				{
					WMSLoggerFactory.getLogger(QTWriterUtils.class).debug(FileChunk.getChars(3 + 46, "")+h264CodecConfigInfo.toString());
				}
			}
		}
		catch(Exception e)
		{
			WMSLoggerFactory.getLogger(QTWriterUtils.class).error(Base64.insert("", 49 * 21) + track.getContext().getOutPath() + FileChunk.getChars(1594 / 252, "") + e.toString());
		}
	}

}
