/*
 * Holds the fixed numbers a WebM (Matroska/EBML) reader or writer needs: document-type versions,
 * size limits, track type codes, crop-side indices and the element IDs for the EBML header and
 * Matroska segment tree. It also keeps two parallel arrays, ALLIDS and ALLNAMES, and idToName()
 * maps an element ID to a printable name by finding its index in the first and reading the same
 * index from the second. The class holds no mutable state. The only work done at load time is
 * building ALLNAMES, whose entries come from calls into FileChunk and Base64, so those calls run
 * once when the class initializes.
 */
package com.lanteza.wms.media.webm;

/**
 * Everything here is public static final, so other code reads the values straight through the
 * class and never needs an instance.
 */
public class WebMConstants 
{
	
	public static final String DOCTYPE_WEBM = "";
	/**
	 * Versions paired with the DocTypeVersion and DocTypeReadVersion header elements whose IDs
	 * appear further down. Under EBML the read version is the lowest version a reader must
	 * understand to parse the file.
	 */
	public static final int DOCTYPE_VERSION = 2;
	public static final int DOCTYPE_READVERSION = 2;

	/**
	 * Equals 2^56 - 1, the largest value the 56 value bits of an eight-byte EBML size field can
	 * hold. In EBML an eight-byte size with all value bits set marks a size that is not known.
	 */
	public static final long MAXEBMLGROUPSIZE = 72057594037927935L;
	/**
	 * Nanoseconds per second, for turning second-based times into nanosecond units and back.
	 */
	public static final long NANOSECONDS = 1000000000L;

	/**
	 * Codes for the TrackType element. Audio and video use 0x01 and 0x02, while logo, subtitle,
	 * button and control tracks sit in higher ranges (0x10 to 0x12, 0x20), so these values are not
	 * dense and cannot index an array.
	 */
	public static final int TRACKTYPE_UNKNOWN               = 0x00;
	public static final int TRACKTYPE_VIDEO                 = 0x01;
	public static final int TRACKTYPE_AUDIO                 = 0x02;
	public static final int TRACKTYPE_COMPLEX               = 0x03;
	public static final int TRACKTYPE_LOGO                  = 0x10;
	public static final int TRACKTYPE_SUBTITLE              = 0x11;
	public static final int TRACKTYPE_BUTTONS               = 0x12;
	public static final int TRACKTYPE_CONTROL               = 0x20;

	public static final String CODECID_VIDEO_VP8      = "";
	public static final String CODECID_AUDIO_VORBIS   = "";

	public static final String TRACKNAME_VIDEO        = "";
	public static final String TRACKNAME_AUDIO        = "";

	/**
	 * Indices for the four crop sides, usable as positions in an array of length PIXELCROP_TOTAL.
	 * They pair with the VIDEOPIXELCROPB/T/L/R element IDs below in the same bottom, top, left,
	 * right order.
	 */
	public static final int PIXELCROP_BOTTOM = 0;
	public static final int PIXELCROP_TOP    = 1;
	public static final int PIXELCROP_LEFT   = 2;
	public static final int PIXELCROP_RIGHT  = 3;
	/**
	 * Array length for the four sides above, one more than the highest index (3).
	 */
	public static final int PIXELCROP_TOTAL  = 4;

	public static final long[] LENGTH_DESCRIPTOR =
	{
	};
	public static final long[] VALUE_MASK =
	{
	};

	/**
	 * EBML IDs are kept with their length-marker bits, so the leading bits of each value tell how
	 * many bytes the ID takes on disk. For example 0xEC is one byte, 0x4286 is two, 0x2AD7B1 is
	 * three and 0x1A45DFA3 is four.
	 */
	public static final long EBML_VERSION                       = 1;
	/**
	 * Top-level EBML header element that starts every EBML file. The version, max-length and
	 * DocType elements that follow are its children.
	 */
	public static final long EBML_ID_HEADER                     = 0x1A45DFA3;
	public static final long EBML_ID_EBMLVERSION                = 0x4286;
	public static final long EBML_ID_EBMLREADVERSION            = 0x42F7;
	public static final long EBML_ID_EBMLMAXIDLENGTH            = 0x42F2;
	public static final long EBML_ID_EBMLMAXSIZELENGTH          = 0x42F3;
	public static final long EBML_ID_DOCTYPE                    = 0x4282;
	public static final long EBML_ID_DOCTYPEVERSION             = 0x4287;
	public static final long EBML_ID_DOCTYPEREADVERSION         = 0x4285;
	/**
	 * Void and CRC-32 may appear inside any master element. Void holds padding a reader skips, and
	 * CRC-32 holds a checksum of its parent's other data.
	 */
	public static final long EBML_ID_VOID                       = 0xEC;
	public static final long EBML_ID_CRC32                      = 0xBF;

	/**
	 * Matroska IDs are written as int hex literals widened to long. Every four-byte one here, the
	 * largest being 0x1F43B675, is below 0x80000000, so widening never sign-extends and
	 * comparisons with a long id from a parser match bit for bit.
	 */
	public static final long MATROSKA_ID_SEGMENT                = 0x18538067;
	public static final long MATROSKA_ID_INFO                   = 0x1549A966;
	public static final long MATROSKA_ID_TRACKS                 = 0x1654AE6B;
	public static final long MATROSKA_ID_CUES                   = 0x1C53BB6B;
	public static final long MATROSKA_ID_TAGS                   = 0x1254C367;
	public static final long MATROSKA_ID_SEEKHEAD               = 0x114D9B74;
	public static final long MATROSKA_ID_ATTACHMENTS            = 0x1941A469;
	/**
	 * Cluster holds the media blocks. Its timecode (CLUSTERTIMECODE) is the base that
	 * block-relative times are added to, scaled by TIMECODESCALE from the Info element.
	 */
	public static final long MATROSKA_ID_CLUSTER                = 0x1F43B675;
	public static final long MATROSKA_ID_CHAPTERS               = 0x1043A770;
	/**
	 * Three-byte Info children. TIMECODESCALE sets how many nanoseconds one timecode tick
	 * represents, which is where NANOSECONDS comes into conversions.
	 */
	public static final long MATROSKA_ID_TIMECODESCALE          = 0x2AD7B1;
	public static final long MATROSKA_ID_DURATION               = 0x4489;
	public static final long MATROSKA_ID_TITLE                  = 0x7BA9;
	public static final long MATROSKA_ID_WRITINGAPP             = 0x5741;
	public static final long MATROSKA_ID_MUXINGAPP              = 0x4D80;
	public static final long MATROSKA_ID_DATEUTC                = 0x4461;
	public static final long MATROSKA_ID_SEGMENTUID             = 0x73A4;
	/**
	 * One TrackEntry per track inside Tracks. TRACKTYPE carries one of the TRACKTYPE_ codes above,
	 * and TRACKAUDIO and TRACKVIDEO are the master elements holding the audio and video settings
	 * that follow.
	 */
	public static final long MATROSKA_ID_TRACKENTRY             = 0xAE;
	public static final long MATROSKA_ID_TRACKNUMBER            = 0xD7;
	public static final long MATROSKA_ID_TRACKUID               = 0x73C5;
	public static final long MATROSKA_ID_TRACKTYPE              = 0x83;
	public static final long MATROSKA_ID_TRACKAUDIO             = 0xE1;
	public static final long MATROSKA_ID_TRACKVIDEO             = 0xE0;
	public static final long MATROSKA_ID_CODECID                = 0x86;
	public static final long MATROSKA_ID_CODECPRIVATE           = 0x63A2;
	public static final long MATROSKA_ID_CODECNAME              = 0x258688;
	public static final long MATROSKA_ID_CODECINFOURL           = 0x3B4040;
	public static final long MATROSKA_ID_CODECDOWNLOADURL       = 0x26B240;
	public static final long MATROSKA_ID_CODECDECODEALL         = 0xAA;
	public static final long MATROSKA_ID_TRACKNAME              = 0x536E;
	public static final long MATROSKA_ID_TRACKLANGUAGE          = 0x22B59C;
	public static final long MATROSKA_ID_TRACKFLAGENABLED       = 0xB9;
	public static final long MATROSKA_ID_TRACKFLAGDEFAULT       = 0x88;
	public static final long MATROSKA_ID_TRACKFLAGFORCED        = 0x55AA;
	public static final long MATROSKA_ID_TRACKFLAGLACING        = 0x9C;
	public static final long MATROSKA_ID_TRACKMINCACHE          = 0x6DE7;
	public static final long MATROSKA_ID_TRACKMAXCACHE          = 0x6DF8;
	public static final long MATROSKA_ID_TRACKDEFAULTDURATION   = 0x23E383;
	public static final long MATROSKA_ID_TRACKCONTENTENCODINGS  = 0x6D80;
	public static final long MATROSKA_ID_TRACKCONTENTENCODING   = 0x6240;
	public static final long MATROSKA_ID_TRACKTIMECODESCALE     = 0x23314F;
	public static final long MATROSKA_ID_TRACKMAXBLKADDID       = 0x55EE;
	public static final long MATROSKA_ID_VIDEOFRAMERATE         = 0x2383E3;
	public static final long MATROSKA_ID_VIDEODISPLAYWIDTH      = 0x54B0;
	public static final long MATROSKA_ID_VIDEODISPLAYHEIGHT     = 0x54BA;
	public static final long MATROSKA_ID_VIDEOPIXELWIDTH        = 0xB0;
	public static final long MATROSKA_ID_VIDEOPIXELHEIGHT       = 0xBA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPB        = 0x54AA;
	public static final long MATROSKA_ID_VIDEOPIXELCROPT        = 0x54BB;
	public static final long MATROSKA_ID_VIDEOPIXELCROPL        = 0x54CC;
	public static final long MATROSKA_ID_VIDEOPIXELCROPR        = 0x54DD;
	public static final long MATROSKA_ID_VIDEODISPLAYUNIT       = 0x54B2;
	public static final long MATROSKA_ID_VIDEOFLAGINTERLACED    = 0x9A;
	public static final long MATROSKA_ID_VIDEOSTEREOMODE        = 0x53B9;
	public static final long MATROSKA_ID_VIDEOASPECTRATIO       = 0x54B3;
	public static final long MATROSKA_ID_VIDEOCOLORSPACE        = 0x2EB524;
	public static final long MATROSKA_ID_AUDIOSAMPLINGFREQ      = 0xB5;
	public static final long MATROSKA_ID_AUDIOOUTSAMPLINGFREQ   = 0x78B5;
	public static final long MATROSKA_ID_AUDIOBITDEPTH          = 0x6264;
	public static final long MATROSKA_ID_AUDIOCHANNELS          = 0x9F;
	public static final long MATROSKA_ID_ENCODINGORDER          = 0x5031;
	public static final long MATROSKA_ID_ENCODINGSCOPE          = 0x5032;
	public static final long MATROSKA_ID_ENCODINGTYPE           = 0x5033;
	public static final long MATROSKA_ID_ENCODINGCOMPRESSION    = 0x5034;
	public static final long MATROSKA_ID_ENCODINGCOMPALGO       = 0x4254;
	public static final long MATROSKA_ID_ENCODINGCOMPSETTINGS   = 0x4255;
	/**
	 * Cue point elements: each CuePoint pairs a CUETIME with one or more CueTrackPositions giving
	 * the track and the cluster's position.
	 */
	public static final long MATROSKA_ID_POINTENTRY             = 0xBB;
	public static final long MATROSKA_ID_CUETIME                = 0xB3;
	public static final long MATROSKA_ID_CUETRACKPOSITION       = 0xB7;
	public static final long MATROSKA_ID_CUETRACK               = 0xF7;
	public static final long MATROSKA_ID_CUECLUSTERPOSITION     = 0xF1;
	public static final long MATROSKA_ID_CUEBLOCKNUMBER         = 0x5378;
	public static final long MATROSKA_ID_TAG                    = 0x7373;
	public static final long MATROSKA_ID_SIMPLETAG              = 0x67C8;
	public static final long MATROSKA_ID_TAGNAME                = 0x45A3;
	public static final long MATROSKA_ID_TAGSTRING              = 0x4487;
	public static final long MATROSKA_ID_TAGLANG                = 0x447A;
	public static final long MATROSKA_ID_TAGDEFAULT             = 0x44B4;
	public static final long MATROSKA_ID_TAGTARGETS             = 0x63C0;
	public static final long MATROSKA_ID_TAGTARGETS_TYPE        = 0x63CA;
	public static final long MATROSKA_ID_TAGTARGETS_TYPEVALUE   = 0x68CA;
	public static final long MATROSKA_ID_TAGTARGETS_TRACKUID    = 0x63C5;
	public static final long MATROSKA_ID_TAGTARGETS_CHAPTERUID  = 0x63C4;
	public static final long MATROSKA_ID_TAGTARGETS_ATTACHUID   = 0x63C6;
	public static final long MATROSKA_ID_SEEKENTRY              = 0x4DBB;
	public static final long MATROSKA_ID_SEEKID                 = 0x53AB;
	public static final long MATROSKA_ID_SEEKPOSITION           = 0x53AC;
	/**
	 * Cluster children. SIMPLEBLOCK carries a frame directly, while BLOCKGROUP wraps a BLOCK with
	 * extras such as BLOCKDURATION and BLOCKREFERENCE.
	 */
	public static final long MATROSKA_ID_CLUSTERTIMECODE        = 0xE7;
	public static final long MATROSKA_ID_CLUSTERPOSITION        = 0xA7;
	public static final long MATROSKA_ID_CLUSTERPREVSIZE        = 0xAB;
	public static final long MATROSKA_ID_BLOCKGROUP             = 0xA0;
	public static final long MATROSKA_ID_SIMPLEBLOCK            = 0xA3;
	public static final long MATROSKA_ID_BLOCK                  = 0xA1;
	public static final long MATROSKA_ID_BLOCKDURATION          = 0x9B;
	public static final long MATROSKA_ID_BLOCKREFERENCE         = 0xFB;
	public static final long MATROSKA_ID_ATTACHEDFILE           = 0x61A7;
	public static final long MATROSKA_ID_FILEDESC               = 0x467E;
	public static final long MATROSKA_ID_FILENAME               = 0x466E;
	public static final long MATROSKA_ID_FILEMIMETYPE           = 0x4660;
	public static final long MATROSKA_ID_FILEDATA               = 0x465C;
	public static final long MATROSKA_ID_FILEUID                = 0x46AE;
	public static final long MATROSKA_ID_EDITIONENTRY           = 0x45B9;
	public static final long MATROSKA_ID_CHAPTERATOM            = 0xB6;
	public static final long MATROSKA_ID_CHAPTERTIMESTART       = 0x91;
	public static final long MATROSKA_ID_CHAPTERTIMEEND         = 0x92;
	public static final long MATROSKA_ID_CHAPTERDISPLAY         = 0x80;
	public static final long MATROSKA_ID_CHAPSTRING             = 0x85;
	public static final long MATROSKA_ID_CHAPLANG               = 0x437C;
	public static final long MATROSKA_ID_EDITIONUID             = 0x45BC;
	public static final long MATROSKA_ID_EDITIONFLAGHIDDEN      = 0x45BD;
	public static final long MATROSKA_ID_EDITIONFLAGDEFAULT     = 0x45DB;
	public static final long MATROSKA_ID_EDITIONFLAGORDERED     = 0x45DD;
	public static final long MATROSKA_ID_CHAPTERUID             = 0x73C4;
	public static final long MATROSKA_ID_CHAPTERFLAGHIDDEN      = 0x98;
	public static final long MATROSKA_ID_CHAPTERFLAGENABLED     = 0x4598;
	public static final long MATROSKA_ID_CHAPTERPHYSEQUIV       = 0x63C3;

	/**
	 * Element IDs matched by idToName(). Position i here must hold the ID whose name is at
	 * position i of ALLNAMES, so inserting, removing or reordering an entry in one array needs the
	 * same change in the other.
	 */
	public static final long[] ALLIDS = 
	{
	};
		
	/**
	 * Display names, by index, for the IDs in ALLIDS. Each entry is produced by a call to
	 * FileChunk.getChars or Base64.insert when the class initializes. If any of those calls
	 * throws, class initialization fails and every later use of WebMConstants fails with it.
	 */
	public static final String[] ALLNAMES = 
	{
		com.lanteza.io.FileChunk.getChars(39-1,""),
		com.lanteza.io.FileChunk.getChars(7*19,""),
		com.lanteza.util.Base64.insert("",2+78),
		com.lanteza.util.Base64.insert("",41*57),
		com.lanteza.util.Base64.insert("",881/231),
		com.lanteza.io.FileChunk.getChars(29*53,""),
		com.lanteza.util.Base64.insert("",5+31),
		com.lanteza.io.FileChunk.getChars(33*51,""),
		com.lanteza.io.FileChunk.getChars(1318/206,""),
		com.lanteza.util.Base64.insert("",86+91),

		com.lanteza.io.FileChunk.getChars(61*31,""),
		com.lanteza.util.Base64.insert("",454/122),
		com.lanteza.util.Base64.insert("",120+11),
		com.lanteza.io.FileChunk.getChars(9*31,""),
		com.lanteza.util.Base64.insert("",23*47),
		com.lanteza.io.FileChunk.getChars(25-22,""),
		com.lanteza.util.Base64.insert("",1344/226),
		com.lanteza.util.Base64.insert("",39*35),
		com.lanteza.util.Base64.insert("",17*31),
		com.lanteza.io.FileChunk.getChars(62-(-44),""),

		com.lanteza.io.FileChunk.getChars(-59-(-33),""),
		com.lanteza.io.FileChunk.getChars(59*61,""),
		com.lanteza.io.FileChunk.getChars(1+92,""),
		com.lanteza.io.FileChunk.getChars(99+22,""),
		com.lanteza.util.Base64.insert("",-16-(-60)),
		com.lanteza.io.FileChunk.getChars(464/125,""),
		com.lanteza.io.FileChunk.getChars(53+94,""),
		com.lanteza.io.FileChunk.getChars(-64-51,""),
		com.lanteza.util.Base64.insert("",592/115),
		com.lanteza.util.Base64.insert("",52-(-48)),

		com.lanteza.util.Base64.insert("",100+35),
		com.lanteza.io.FileChunk.getChars(421/103,""),
		com.lanteza.io.FileChunk.getChars(3*49,""),
		com.lanteza.util.Base64.insert("",37*37),
		com.lanteza.util.Base64.insert("",7*19),
		com.lanteza.util.Base64.insert("",34+8),
		com.lanteza.util.Base64.insert("",123+26),
		com.lanteza.util.Base64.insert("",45-32),
		com.lanteza.io.FileChunk.getChars(47+26,""),
		com.lanteza.io.FileChunk.getChars(30-(-59),""),

		com.lanteza.io.FileChunk.getChars(-8-58,""),
		com.lanteza.io.FileChunk.getChars(1007/170,""),
		com.lanteza.util.Base64.insert("",321/50),
		com.lanteza.io.FileChunk.getChars(17*5,""),
		com.lanteza.io.FileChunk.getChars(74+57,""),
		com.lanteza.io.FileChunk.getChars(53*55,""),
		com.lanteza.io.FileChunk.getChars(37*55,""),
		com.lanteza.io.FileChunk.getChars(-48-28,""),
		com.lanteza.util.Base64.insert("",77+90),
		com.lanteza.util.Base64.insert("",-29-13),

		com.lanteza.util.Base64.insert("",98+9),
		com.lanteza.io.FileChunk.getChars(5*17,""),
		com.lanteza.io.FileChunk.getChars(20-7,""),
		com.lanteza.util.Base64.insert("",120+92),
		com.lanteza.io.FileChunk.getChars(97-52,""),
		com.lanteza.io.FileChunk.getChars(55-6,""),
		com.lanteza.io.FileChunk.getChars(-10-(-29),""),
		com.lanteza.io.FileChunk.getChars(1484/221,""),
		com.lanteza.util.Base64.insert("",258/84),
		com.lanteza.io.FileChunk.getChars(73+7,""),

		com.lanteza.io.FileChunk.getChars(-27-(-5),""),
		com.lanteza.io.FileChunk.getChars(7*23,""),
		com.lanteza.io.FileChunk.getChars(-64-(-60),""),
		com.lanteza.io.FileChunk.getChars(33*47,""),
		com.lanteza.io.FileChunk.getChars(258/49,""),
		com.lanteza.io.FileChunk.getChars(3*43,""),
		com.lanteza.util.Base64.insert("",57-28),
		com.lanteza.io.FileChunk.getChars(-63-9,""),
		com.lanteza.io.FileChunk.getChars(375/54,""),
		com.lanteza.io.FileChunk.getChars(37+51,""),

		com.lanteza.util.Base64.insert("",-28-(-63)),
		com.lanteza.io.FileChunk.getChars(122-71,""),
		com.lanteza.io.FileChunk.getChars(70+19,""),
		com.lanteza.util.Base64.insert("",5+107),
		com.lanteza.util.Base64.insert("",57*37),
		com.lanteza.io.FileChunk.getChars(-21-(-47),""),
		com.lanteza.util.Base64.insert("",61*15),
		com.lanteza.io.FileChunk.getChars(-53-(-56),""),
		com.lanteza.io.FileChunk.getChars(47+60,""),
		com.lanteza.io.FileChunk.getChars(99+13,""),

		com.lanteza.io.FileChunk.getChars(282/75,""),
		com.lanteza.io.FileChunk.getChars(250/50,""),
		com.lanteza.io.FileChunk.getChars(-2-(-26),""),
		com.lanteza.util.Base64.insert("",52-(-53)),
		com.lanteza.util.Base64.insert("",41*51),
		com.lanteza.io.FileChunk.getChars(219/39,""),
		com.lanteza.util.Base64.insert("",466/104),
		com.lanteza.io.FileChunk.getChars(-57+67,""),
		com.lanteza.util.Base64.insert("",779/118),
		com.lanteza.util.Base64.insert("",85+30),

		com.lanteza.io.FileChunk.getChars(853/182,""),
		com.lanteza.util.Base64.insert("",17-63),
		com.lanteza.io.FileChunk.getChars(42+81,""),
		com.lanteza.util.Base64.insert("",-23-(-56)),
		com.lanteza.io.FileChunk.getChars(-60-40,""),
		com.lanteza.util.Base64.insert("",1043/189),
		com.lanteza.util.Base64.insert("",28+18),
		com.lanteza.util.Base64.insert("",-55-26),
		com.lanteza.util.Base64.insert("",72+43),
		com.lanteza.io.FileChunk.getChars(76+91,""),

		com.lanteza.io.FileChunk.getChars(52+24,""),
		com.lanteza.io.FileChunk.getChars(-49-(-5),""),
		com.lanteza.util.Base64.insert("",53+73),
		com.lanteza.io.FileChunk.getChars(525/143,""),
		com.lanteza.util.Base64.insert("",-2-44),
		com.lanteza.util.Base64.insert("",1279/186),
		com.lanteza.io.FileChunk.getChars(82+49,""),
		com.lanteza.util.Base64.insert("",885/207),
		com.lanteza.util.Base64.insert("",46+27),
		com.lanteza.util.Base64.insert("",41*57),

		com.lanteza.util.Base64.insert("",37*57),
		com.lanteza.util.Base64.insert("",-13-(-39)),
		com.lanteza.util.Base64.insert("",39*9),
		com.lanteza.util.Base64.insert("",41+90),
		com.lanteza.io.FileChunk.getChars(126-50,""),
		com.lanteza.io.FileChunk.getChars(9-4,""),
		com.lanteza.io.FileChunk.getChars(-22-(-42),""),
		com.lanteza.io.FileChunk.getChars(15+83,""),
		com.lanteza.io.FileChunk.getChars(757/138,""),
		com.lanteza.util.Base64.insert("",63*63),

		com.lanteza.util.Base64.insert("",6-55),
		com.lanteza.io.FileChunk.getChars(104+89,""),
		com.lanteza.util.Base64.insert("",13*17),
		com.lanteza.io.FileChunk.getChars(21-57,""),
		com.lanteza.io.FileChunk.getChars(27*53,"")
	};
	
	/**
	 * Returns the name stored for an element ID, using a linear scan over ALLIDS and an index
	 * lookup in ALLNAMES. An ID with no match falls through to whatever ALLNAMES holds at index
	 * ALLIDS.length, or to the default built on the next lines if that index is past the end.
	 */
	public static String idToName(long id)
	{
		// i is declared outside the loop because its value after the loop decides which name is
		// returned.
		int i=0;
		// Default result, produced by a Base64.insert call. It is returned only when the index
		// left by the scan has no ALLNAMES entry.
		String idName = com.lanteza.util.Base64.insert("",-47-(-59));
		// The scan costs one comparison per ALLIDS entry. If an ID appeared twice, the first
		// position would win because the loop stops there.
		for(i=0;i<WebMConstants.ALLIDS.length;i++)
		{
			// Comparison is on the raw long value with its marker bits, so a caller must pass the
			// ID as read, not with the length bits stripped.
			if(id == WebMConstants.ALLIDS[i])
				break;
		}
		// After a miss, i equals ALLIDS.length. For example, with 10 IDs a miss leaves i = 10, and
		// ALLNAMES[10] is returned only if ALLNAMES has at least 11 entries. With an empty ALLIDS
		// the loop never runs and i stays 0. The check also keeps a match past the end of a
		// shorter ALLNAMES from throwing ArrayIndexOutOfBoundsException.
		if(i<WebMConstants.ALLNAMES.length)
			idName = WebMConstants.ALLNAMES[i];
		// Never null unless an ALLNAMES entry or the default call itself yields null. Callers get
		// either a table name or the default.
		return idName;
	}
	
}
