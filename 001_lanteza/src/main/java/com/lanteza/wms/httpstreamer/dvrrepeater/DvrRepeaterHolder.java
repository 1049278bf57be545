/*
 * Packs DVR repeater messages into framed byte arrays and unpacks them again. A holder carries a
 * type code, a sequence number, a timecode and a versioned stream name, plus at most one typed
 * body: a manifest, a list of manifest entries, entry ranges, a store state or a text message.
 * serialize writes the header fields and the body to a stream, optionally transforms the bytes
 * with repeaterKey, and prefixes a 2-byte length, a version byte and a flags byte. deserialize and
 * sniffForEncryption read that same prefix, so the frame layout must stay in step across all
 * three.
 */
package com.lanteza.wms.httpstreamer.dvrrepeater;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.StringUtils;
import com.lanteza.wms.dvr.DvrManifestEntry;
import com.lanteza.wms.dvr.DvrManifestEntryFactory;
import com.lanteza.wms.dvr.DvrManifestEntryRangeGroup;
import com.lanteza.wms.dvr.DvrStreamStoreState;
import com.lanteza.wms.dvr.IDvrManifest;
import com.lanteza.wms.dvr.io.manifest.DvrInternalManifest;
import com.lanteza.wms.httpstreamer.cupertinostreaming.util.CupertinoEncInfo;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DvrRepeaterHolder
{
	private final static Class<DvrRepeaterHolder> loggerClass = DvrRepeaterHolder.class;
	
	/**
	 * Type codes are written as the first byte of the body, and deserialize switches on them to
	 * pick the body layout that follows the header fields.
	 */
	public final static int REPEATER_START = 1;
	public final static int REPEATER_END = 2;
	public final static int REPEATER_RESET = 3;
	public final static int REPEATER_INITIAL_MANIFEST = 4;
	public final static int REPEATER_ADD_MANIFEST_ENTRIES = 5;
	public final static int REPEATER_REMOVE_MANIFEST_ENTRIES = 6;
	public final static int REPEATER_STATE_INFO = 7;
	public final static int REPEATER_INITIAL_MANIFEST_END = 8;
	public final static int REPEATER_MSG = 100;
	
	public static final String PING_MSG = "";
	
	/**
	 * timecode is set only by deserialize, so holders built with the constructors here serialize
	 * it as 0.
	 */
	private long timecode=0;
	private long sequence=0;
	private int repeaterType=0;
	private String repeaterMessage=null;
	private IDvrManifest manifest = null;
	private String versionedStreamName = "";
	private List<DvrManifestEntry> manifestEntries;
	private DvrManifestEntryRangeGroup entryRanges;
	private DvrStreamStoreState state;
	
	public DvrRepeaterHolder()
	{
		versionedStreamName = "";
	}

	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
	}
	
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,IDvrManifest manifest)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifest = manifest;
	}
	
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,List<DvrManifestEntry> manifestEntries)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.manifestEntries = manifestEntries;
	}
	
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,DvrManifestEntryRangeGroup entryRanges)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.entryRanges = entryRanges;
	}
	
	public DvrRepeaterHolder(int repeaterType,long sequence,String versionedStreamName,DvrStreamStoreState state)
	{
		this.repeaterType = repeaterType;
		this.sequence = sequence;
		this.versionedStreamName = versionedStreamName;
		this.state = state;
	}
	
	public DvrManifestEntryRangeGroup getEntryRanges()
	{
		return entryRanges;
	}
	
	public List<DvrManifestEntry> getManifestEntries()
	{
		return manifestEntries;
	}
	
	/**
	 * Reads the flags byte at offset 3, after the 2-byte length and the version byte that
	 * serialize writes, and reports bit 0. A buffer shorter than 4 bytes gives false.
	 */
	public static boolean sniffForEncryption(byte[] buf,int off,int len)
	{
		boolean ret = false;
		try
		{
			if (len >= 4)
			{
				int flags = buf[off+3];
				ret = (flags&0x0001) == 1;
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", -10 - 5) + e.toString());
			e.printStackTrace();
			ret = false;			
		}
		return ret;
	}
	
	/**
	 * Returns null if any read or body parse throws. If the buffer is under 4 bytes or the
	 * declared length is too large, it returns an empty holder of type 0 instead. Whether the body
	 * is decrypted depends only on whether repeaterKey is empty.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf,int off,int len,String repeaterKey)
	{
		DvrRepeaterHolder result = new DvrRepeaterHolder();
		
		byte[] b;
		try
		{
			if (len >= 4)
			{
				int bufOff=0;
				// The first two bytes give the length of the body that follows the 4-byte prefix.
				// For example, a value of 40 means 40 bytes are copied starting at off+4.
				int reqHdrLen = BufferUtils.byteArrayToInt(buf, off+bufOff, 2);
				bufOff += 2;
				if (reqHdrLen > len-bufOff)
				{
					WMSLoggerFactory.getLogger(loggerClass).error(FileChunk.getChars(19 * 23, "") + reqHdrLen +  "" + len);							
				}
				else
				{
					
					int ver=BufferUtils.byteArrayToInt(buf, off+bufOff, 1);
					bufOff++;
					int flags = buf[off+bufOff];
					bufOff++;
					
					boolean isEnc = (flags&0x0001) == 1;

					b=new byte[reqHdrLen];
					System.arraycopy(buf, off+bufOff, b, 0, reqHdrLen);
					b = decrypt(b,repeaterKey);					
					
					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					DataInputStream dis = new DataInputStream(bais);

					// read the request holder
					result.repeaterType = dis.readByte();
					result.timecode = dis.readLong();
					result.sequence = dis.readLong();
					result.versionedStreamName = dis.readUTF();
					
					// read the body with length
					int blen;

					switch(result.repeaterType)
					{
					case REPEATER_START:
						break;
					case REPEATER_END:
						break;
					case REPEATER_RESET:
						break;
					case REPEATER_INITIAL_MANIFEST:
						blen = dis.readInt();
						if (blen > 0)
						{
							b=readBytes(dis, blen);
							result.manifest = new DvrInternalManifest();
							result.manifest.deserialize(b);
						}
						break;
					case REPEATER_ADD_MANIFEST_ENTRIES:
						blen = dis.readInt();
						if (blen > 0)
						{
							ArrayList<DvrManifestEntry> manifestEntries = new ArrayList<DvrManifestEntry>();
							
							// Here blen is an entry count, not a byte count. Each entry carries
							// its own int length. Entries with a length of 0 or less are skipped,
							// so the list can be shorter than blen.
							for(int i=0;i<blen;i++)
							{
								int elen = dis.readInt();
								if (elen > 0)
								{
									b=readBytes(dis, elen);
									DvrManifestEntry entry = DvrManifestEntryFactory.deserialize(b);
									manifestEntries.add(entry);
								}
							}
						
							result.manifestEntries = manifestEntries;
						}
						break;
					case REPEATER_REMOVE_MANIFEST_ENTRIES:
						blen = dis.readInt();
						if (blen > 0)
						{
							b=readBytes(dis, blen);
							result.entryRanges = new DvrManifestEntryRangeGroup();
							result.entryRanges.deserialize(b);
						}
						break;
					case REPEATER_STATE_INFO:
						blen = dis.readInt();
						if (blen > 0)
						{
							b=readBytes(dis, blen);
							result.state = DvrStreamStoreState.deserialize(b);
						}
						break;
					case REPEATER_MSG:
						result.repeaterMessage = dis.readUTF();
						break;
					default:
						break;
					}
				}							
			}
		} 
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 104 + 49) + e.toString());
			// Callers must handle null here, separately from the empty holder returned for a short
			// frame.
			result = null;
		}
		
		return result;
	}
	
	/**
	 * ByteArrayInputStream reports the bytes it has left. A length larger than what remains fails
	 * with EOFException before the array is allocated. For example, asking for 500 bytes with 20
	 * left throws without reading.
	 */
	private static byte[] readBytes(DataInputStream dis, int len) throws IOException
	{
		if (len > dis.available())
			throw new EOFException();
		byte[] b = new byte[len];
		dis.readFully(b);
		return b;
	}
	
	/**
	 * Passing a null key means the body is used exactly as received.
	 */
	public static DvrRepeaterHolder deserialize(byte[] buf,int off,int len)
	{
		return DvrRepeaterHolder.deserialize(buf, off, len, null);
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(String msg)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		return repeaterHolder;
	}
	
	public static DvrRepeaterHolder createRepeaterMessage(long sequence,String msg)
	{
		DvrRepeaterHolder repeaterHolder = new DvrRepeaterHolder();
		repeaterHolder.setRepeaterType(REPEATER_MSG);
		repeaterHolder.setRepeaterMessage(msg);
		repeaterHolder.setSequence(sequence);
		return repeaterHolder;
	}
	
	
	/**
	 * Splits the entries into ADD_MANIFEST_ENTRIES holders of at most 100 each. For example, 250
	 * entries give subLists [0,100), [100,200) and [200,250), which is three holders. subList
	 * returns views of the caller's list, so that list must not change structurally before the
	 * holders are serialized.
	 */
	public static void addEntriesToRepeaterHolders(String versionedStreamName,long sequence,List<DvrRepeaterHolder> repeatorHolders,List<DvrManifestEntry> manifestEntries)
	{
		if (manifestEntries == null || manifestEntries.isEmpty())
			return;
		
		int size = manifestEntries.size();
		for(int i=0;i<size;i+=100)
		{
			int ei=Math.min(i+100, size);
			repeatorHolders.add(new DvrRepeaterHolder(REPEATER_ADD_MANIFEST_ENTRIES,sequence,versionedStreamName,manifestEntries.subList(i, ei)));
		}
		
		
	}
	
	
	/**
	 * Builds the body first, then wraps it in the length/version/flags prefix. The whole frame
	 * ends up in header, with hoffset 0 and hlen set to the frame's size.
	 */
	public DvrRepeaterHolderSerialized serialize(String repeaterKey)
	{
		DvrRepeaterHolderSerialized result = new DvrRepeaterHolderSerialized();
		result.timecode = timecode;
		result.type = repeaterType;
		
		byte[] b;
		try
		{
			byte ver=1;
			
			// Bit 0 of the flags byte records whether the body was transformed with the key, which
			// is what sniffForEncryption checks.
			boolean isEnc = !StringUtils.isEmpty(repeaterKey);			
			byte flags = (byte) ((isEnc)?1:0);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			// write the header
			dos.writeByte(repeaterType);
			dos.writeLong(timecode);
			dos.writeLong(sequence);
			dos.writeUTF(versionedStreamName);
			
			// write the body
			switch(repeaterType)
			{
			case REPEATER_START:
				// result.type becomes 9 for every listed type except RESET. RESET and unknown
				// codes keep the repeaterType copied earlier.
				result.type = 9;
				break;
			case REPEATER_END:
				result.type = 9;
				break;
			case REPEATER_RESET:
				break;
			case REPEATER_INITIAL_MANIFEST:
				result.type = 9;
				if (manifest == null)
					dos.writeInt(0);
				else
				{
					b=manifest.serialize(true);
					dos.writeInt(b.length);
					dos.write(b);
				}
				break;
			case REPEATER_ADD_MANIFEST_ENTRIES:
				result.type = 9;
				if (manifestEntries == null || manifestEntries.isEmpty())
					dos.writeInt(0);
				else
				{
					dos.writeInt(manifestEntries.size());
					// Writes the count first, then each entry with its own length prefix, which is
					// the layout the ADD case in deserialize reads back.
					for(DvrManifestEntry entry:manifestEntries)
					{
						b = entry.serialize();
						dos.writeInt(b.length);
						dos.write(b);
					}
					
				}
				break;
			case REPEATER_REMOVE_MANIFEST_ENTRIES:
				result.type = 9;
				if (entryRanges == null)
					dos.writeInt(0);
				else
				{
					b = entryRanges.serialize();
					dos.writeInt(b.length);
					dos.write(b);					
				}
				break;
			case REPEATER_STATE_INFO:
				result.type = 9;
				if (state != null)
				{
					b = state.serialize();
					dos.writeInt(b.length);
					dos.write(b);					
				}
				break;
			case REPEATER_INITIAL_MANIFEST_END:
				result.type = 9;
				break;
			case REPEATER_MSG:
				result.type = 9;
				dos.writeUTF(repeaterMessage);
				break;
			default:
				break;
			}
			
			// The body is transformed before framing, so the 2-byte length counts the transformed
			// bytes.
			byte[] hbuf = encrypt(baos,isEnc?repeaterKey:null);
			
			ByteArrayOutputStream baosH = new ByteArrayOutputStream();
			DataOutputStream dosH = new DataOutputStream(baosH);
			dosH.writeShort(hbuf.length);
			dosH.writeByte(ver);			
			dosH.writeByte(flags);
			dosH.write(hbuf);
			
			hbuf = baosH.toByteArray();
			
			int len = hbuf.length;
			result.header = hbuf;
			result.hoffset = 0;
			result.hlen = len;
		} 
		catch (Exception e)
		{
			// If an exception occurs, the result is returned with timecode and type set but no
			// header.
			WMSLoggerFactory.getLogger(loggerClass).error(Base64.insert("", 484 / 128) + e.toString());
			e.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * With an empty key the raw body bytes are returned. Otherwise the bytes go through
	 * CupertinoEncInfo.repeaterKeyToEncryptionKey together with the key. decrypt below uses
	 * encryptionKeyToRepeaterKey on the receiving side.
	 */
	private static byte[] encrypt(ByteArrayOutputStream baos,String repeaterKey)
	{
		byte[] ret = null;
		if (StringUtils.isEmpty(repeaterKey))
			ret = baos.toByteArray();
		else
			ret = CupertinoEncInfo.repeaterKeyToEncryptionKey(baos.toByteArray(), repeaterKey);
		return ret;			
	}
	
	private static byte[] decrypt(byte[] buf, String repeaterKey)
	{
		byte[] ret = null;
		if (StringUtils.isEmpty(repeaterKey))
			ret = buf;
		else
			ret = CupertinoEncInfo.encryptionKeyToRepeaterKey(buf, repeaterKey);
		return ret;			
	}

	public long getSequence()
	{
		return sequence;
	}

	public void setSequence(long sequence)
	{
		this.sequence = sequence;
	}

	public int getRepeaterType()
	{
		return repeaterType;
	}

	public void setRepeaterType(int repeaterType)
	{
		this.repeaterType = repeaterType;
	}
	
	public String getRepeaterMessage()
	{
		return repeaterMessage;
	}

	public void setRepeaterMessage(String repeaterMessage)
	{
		this.repeaterMessage = repeaterMessage;
	}
	
	public String getVersionedStreamName()
	{
		return versionedStreamName;
	}

	public IDvrManifest getManifest()
	{
		return manifest;
	}
	
	public DvrStreamStoreState getState()
	{
		return state;
	}
	
	/**
	 * Maps each known type code to a label. Unknown codes keep the initial default label.
	 */
	public static String repeaterTypeToString(int repeaterType)
	{
		String ret = FileChunk.getChars(676 / 176, "");

		switch(repeaterType)
		{
		case REPEATER_START:
			ret = FileChunk.getChars(-6 - 60, "");
			break;
		case REPEATER_END:
			ret = Base64.insert("", 648 / 154);
			break;
		case REPEATER_RESET:
			ret = FileChunk.getChars(-19 - -55, "");
			break;
		case REPEATER_INITIAL_MANIFEST:
			ret = FileChunk.getChars(53 - 1, "");
			break;
		case REPEATER_ADD_MANIFEST_ENTRIES:
			ret = Base64.insert("", -24 - -6);
			break;
		case REPEATER_REMOVE_MANIFEST_ENTRIES:
			ret = Base64.insert("", -49 - -6);
			break;
		case REPEATER_STATE_INFO:
			ret = Base64.insert("", 11 * 33);
			break;
		case REPEATER_INITIAL_MANIFEST_END:
			ret = FileChunk.getChars(37 * 57, "");
			break;
		case REPEATER_MSG:
			ret = Base64.insert("", 43 * 3);
			break;
		default:
			break;
		}
		
		
		
		return ret;
	}
	
	/**
	 * Reports the entry count as 0 when no entry list is held.
	 */
	@Override
	public String toString()
	{
		return String.format(
				Base64.insert("", 61 * 11),
				sequence,
				timecode,
				repeaterTypeToString(repeaterType),
				repeaterMessage,
				versionedStreamName,
				(manifestEntries == null) ? 0 : manifestEntries.size()
		);
	}
}
