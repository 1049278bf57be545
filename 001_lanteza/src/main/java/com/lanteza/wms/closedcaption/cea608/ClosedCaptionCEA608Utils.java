/*
 * Holds constants and helpers for building CEA-608 caption data carried in an SEI message: a fixed
 * start-code byte sequence, two-value control-code pairs, format and layout constants, character
 * tables, and an odd-parity lookup used by the two calcParity overloads. Callers combine these
 * values into 16-bit caption words, and calcParity sets the top bit of each 7-bit byte so that the
 * byte has odd parity. The class keeps no state of its own, but its public arrays are still
 * writable element by element, because final only fixes the reference, so any caller can change
 * them for every other user.
 */
package com.lanteza.wms.closedcaption.cea608;

public class ClosedCaptionCEA608Utils
{
	/**
	 * Also embedded at index 5 of SEI_STARTCODE, so changing it changes that sequence as well.
	 */
	public static final byte	SEI_PAYLOADTYPE				= (byte)4;
	/**
	 * Embedded at index 10 of SEI_STARTCODE.
	 */
	public static final byte	SEI_USERDATATYPECODE		= (byte)3;	

	/**
	 * A 14-byte prefix that takes its two variable bytes from the constants above, while all other
	 * bytes are literals.
	 */
	public static final byte[]	SEI_STARTCODE				= { (byte)0, 0, 0, 1, 6, SEI_PAYLOADTYPE, 13, 1, 0, 0, SEI_USERDATATYPECODE, 23, (byte)132, 31 };	
	public static final int		MAX_CCCOUNT					= 31;
	
	/**
	 * Both DONOTHING constants share the value 0x8080 and are typed short, so the BYTE variant is
	 * a 16-bit value despite its name.
	 */
	public static final short	DONOTHING_SHORT				= (short)0x8080;
	public static final short	DONOTHING_BYTE				= (short)0x8080;

	/**
	 * Each control-code array holds two 16-bit values that differ only in bit 0x0800 of the high
	 * byte, here 0x1420 versus 0x1C20. Which element is used is chosen by the caller, not by this
	 * class.
	 */
	public static final short[]	CONTROLCODES_RCL			= { 0x1420, 0x1C20 };
	public static final short[]	CONTROLCODES_BS				= { 0x1421, 0x1C21 };
	public static final short[]	CONTROLCODES_AOF			= { 0x1422, 0x1C22 };
	public static final short[]	CONTROLCODES_AON			= { 0x1423, 0x1C23 };
	public static final short[]	CONTROLCODES_DER			= { 0x1424, 0x1C24 };
	public static final short[]	CONTROLCODES_RU2			= { 0x1425, 0x1C25 };
	public static final short[]	CONTROLCODES_RU3			= { 0x1426, 0x1C26 };
	public static final short[]	CONTROLCODES_RU4			= { 0x1427, 0x1C27 };
	public static final short[]	CONTROLCODES_FON			= { 0x1428, 0x1C28 };
	public static final short[]	CONTROLCODES_RDC			= { 0x1429, 0x1C29 };
	public static final short[]	CONTROLCODES_TR				= { 0x142A, 0x1C2A };
	public static final short[]	CONTROLCODES_RTD			= { 0x142B, 0x1C2B };
	public static final short[]	CONTROLCODES_EDM			= { 0x142C, 0x1C2C };
	public static final short[]	CONTROLCODES_CR				= { 0x142D, 0x1C2D };
	public static final short[]	CONTROLCODES_ENM			= { 0x142E, 0x1C2E };
	public static final short[]	CONTROLCODES_EOC			= { 0x142F, 0x1C2F };
	
	/**
	 * Same two-value layout, here with high bytes 0x17 and 0x1F.
	 */
	public static final short[]	CONTROLCODES_TO1			= { 0x1721, 0x1F21 };
	public static final short[]	CONTROLCODES_TO2			= { 0x1722, 0x1F22 };
	public static final short[]	CONTROLCODES_TO3			= { 0x1723, 0x1F23 };

	/**
	 * The pairs from here through BAS use high bytes 0x10 and 0x18, and the low byte rises by one
	 * per constant from 0x20 to 0x2F.
	 */
	public static final short[]	CONTROLCODES_BWO			= { 0x1020, 0x1820 };
	public static final short[]	CONTROLCODES_BWS			= { 0x1021, 0x1821 };

	public static final short[]	CONTROLCODES_BGO			= { 0x1022, 0x1822 };
	public static final short[]	CONTROLCODES_BGS			= { 0x1023, 0x1823 };

	public static final short[]	CONTROLCODES_BBO			= { 0x1024, 0x1824 };
	public static final short[]	CONTROLCODES_BBS			= { 0x1025, 0x1825 };

	public static final short[]	CONTROLCODES_BCO			= { 0x1026, 0x1826 };
	public static final short[]	CONTROLCODES_BCS			= { 0x1027, 0x1827 };

	public static final short[]	CONTROLCODES_BRO			= { 0x1028, 0x1828 };
	public static final short[]	CONTROLCODES_BRS			= { 0x1029, 0x1829 };

	public static final short[]	CONTROLCODES_BYO			= { 0x102A, 0x182A };
	public static final short[]	CONTROLCODES_BYS			= { 0x102B, 0x182B };

	public static final short[]	CONTROLCODES_BMO			= { 0x102C, 0x182C };
	public static final short[]	CONTROLCODES_BMS			= { 0x102D, 0x182D };

	public static final short[]	CONTROLCODES_BAO			= { 0x102E, 0x182E };
	public static final short[]	CONTROLCODES_BAS			= { 0x102F, 0x182F };
	
	public static final short[]	CONTROLCODES_BT				= { 0x172D, 0x1F2D };
	public static final short[]	CONTROLCODES_FA				= { 0x172E, 0x1F2E };
	public static final short[]	CONTROLCODES_FAU			= { 0x172F, 0x1F2F };
	
	// lookup table: 7-bit value to 8-bit value with odd parity in the most significant bit
	public static final byte[]	ODDPARITY = {
		(byte)0x80, (byte)0x01, (byte)0x02, (byte)0x83, (byte)0x04, (byte)0x85, (byte)0x86, (byte)0x07, (byte)0x08, (byte)0x89, (byte)0x8A, (byte)0x0B, (byte)0x8C, (byte)0x0D, (byte)0x0E, (byte)0x8F,
		(byte)0x10, (byte)0x91, (byte)0x92, (byte)0x13, (byte)0x94, (byte)0x15, (byte)0x16, (byte)0x97, (byte)0x98, (byte)0x19, (byte)0x1A, (byte)0x9B, (byte)0x1C, (byte)0x9D, (byte)0x9E, (byte)0x1F,
		(byte)0x20, (byte)0xA1, (byte)0xA2, (byte)0x23, (byte)0xA4, (byte)0x25, (byte)0x26, (byte)0xA7, (byte)0xA8, (byte)0x29, (byte)0x2A, (byte)0xAB, (byte)0x2C, (byte)0xAD, (byte)0xAE, (byte)0x2F,
		(byte)0xB0, (byte)0x31, (byte)0x32, (byte)0xB3, (byte)0x34, (byte)0xB5, (byte)0xB6, (byte)0x37, (byte)0x38, (byte)0xB9, (byte)0xBA, (byte)0x3B, (byte)0xBC, (byte)0x3D, (byte)0x3E, (byte)0xBF,
		(byte)0x40, (byte)0xC1, (byte)0xC2, (byte)0x43, (byte)0xC4, (byte)0x45, (byte)0x46, (byte)0xC7, (byte)0xC8, (byte)0x49, (byte)0x4A, (byte)0xCB, (byte)0x4C, (byte)0xCD, (byte)0xCE, (byte)0x4F,
		(byte)0xD0, (byte)0x51, (byte)0x52, (byte)0xD3, (byte)0x54, (byte)0xD5, (byte)0xD6, (byte)0x57, (byte)0x58, (byte)0xD9, (byte)0xDA, (byte)0x5B, (byte)0xDC, (byte)0x5D, (byte)0x5E, (byte)0xDF,
		(byte)0xE0, (byte)0x61, (byte)0x62, (byte)0xE3, (byte)0x64, (byte)0xE5, (byte)0xE6, (byte)0x67, (byte)0x68, (byte)0xE9, (byte)0xEA, (byte)0x6B, (byte)0xEC, (byte)0x6D, (byte)0x6E, (byte)0xEF,
		(byte)0x70, (byte)0xF1, (byte)0xF2, (byte)0x73, (byte)0xF4, (byte)0x75, (byte)0x76, (byte)0xF7, (byte)0xF8, (byte)0x79, (byte)0x7A, (byte)0xFB, (byte)0x7C, (byte)0xFD, (byte)0xFE, (byte)0x7F
	};
	
	public static final int		CHANNEL1					= 0;
	public static final int		CHANNEL2					= 1;
	public static final int		FIELD1						= 0;
	public static final int		FIELD2						= 1;
	
	public static final int		COUNT_ROWS					= 15;
	public static final int		COUNT_COLS					= 31;
	public static final int		COL0_WHITE					= 0x00;
	public static final int		COL0_GREEN					= 0x02;
	public static final int		COL0_BLUE					= 0x04;
	public static final int		COL0_CYAN					= 0x06;
	public static final int		COL0_RED					= 0x08;
	public static final int		COL0_YELLOW					= 0x0A;
	public static final int		COL0_MAGENTA				= 0x0C;
	
	public static final int		COL_0						= 0x00;
	public static final int		COL_5						= 0x04;
	
	public static final short[]	FORMAT_COLOR				= {};
	/**
	 * These are single 16-bit values rather than two-element pairs, and each has the top bit of
	 * its high byte set.
	 */
	public static final short	FORMAT_ITALICS				= (short)0x91AE;
	public static final short	FORMAT_ITALICS_UNDERLINE	= (short)0x912F;
	public static final short	FORMAT_FLASH				= (short)0x94A8;
	
	/**
	 * Same 0x17/0x1F high-byte layout as the TO pairs, with low bytes running from 0x24 to 0x2A.
	 */
	public static final short[]	LANG_ASCII					= { 0x1724, 0x1F24 };
	public static final short[]	LANG_ASCII_DBL				= { 0x1725, 0x1F25 };
	public static final short[]	LANG_PRIV1					= { 0x1726, 0x1F26 };
	public static final short[]	LANG_PRIV2					= { 0x1727, 0x1F27 };
	public static final short[]	LANG_GB231280				= { 0x1728, 0x1F28 };
	public static final short[]	LANG_KSC56011987			= { 0x1729, 0x1F29 };
	public static final short[]	LANG_REG1					= { 0x172A, 0x1F2A };

	/**
	 * Each table has one row of sixteen elements. The leading COL0_WHITE is an int, but as a
	 * compile-time constant that fits in a short it is accepted in a short[] initializer without a
	 * cast.
	 */
	public static final short[][]	COL0_HIBYTE				= {
		{
			COL0_WHITE, (short)0x808E, (short)0x8780, (short)0x83A1, (short)0x848A, (short)0x82AC, (short)0x8184, (short)0x9081, (short)0x928E, (short)0x9786, (short)0x958A, (short)0x91A8, (short)0x9884, (short)0x9AA1, (short)0x9B8A, (short)0x99AC
		}
	};
	
	public static final short[][]	COL0_LOWBYTE			= {
		{
			COL0_WHITE, (short)0xB0F0, (short)0x812E, (short)0xB4F4, (short)0x85AB, (short)0xB5B5, (short)0x871F, (short)0xB8F8, (short)0xB9F9, (short)0x8A2B, (short)0x8B6A, (short)0xBDFD, (short)0x8C6D, (short)0xBEFE, (short)0xBFFF, (short)0x8E6C
		}
	};

	public static final int COL_4							= 0x02;
	public static final int COL_12							= 0x06;
	public static final int COL_16							= 0x08;
	public static final int COL_20							= 0x0A;
	public static final int COL_24							= 0x0C;
	public static final int COL_28							= 0x0E;

	/**
	 * Each row begins with a column constant, and these leading values rise by 2 from 0x00 to 0x0E
	 * in row order. Row lengths differ: the COL_0 and COL_16 rows have fifteen elements and the
	 * others have sixteen, so indexes must be bounded by each row's own length.
	 */
	public static final short[][] COLN_LOWBYTE				= {
		{
			COL_0, (short)0x807F, (short)0x8782, (short)0x85A6, (short)0x8489, (short)0x82AD, (short)0xB0F0, (short)0xB3F3, (short)0xB5F5, (short)0xB6F6, (short)0x81A4, (short)0x83A3, (short)0x848B, (short)0x87A0, (short)0xB8F8
		}, {
			COL_4, (short)0xB9F9, (short)0xBAFA, (short)0x8BA7, (short)0xBCFC, (short)0x8DAA, (short)0x8EA9, (short)0x8529, (short)0xC1F1, (short)0xC2F2, (short)0x83A6, (short)0x8684, (short)0xC5F5, (short)0xC6F6, (short)0xC7F7, 0
		}, {
			COL_5, (short)0xC8F8, (short)0xC9F9, (short)0x8AA8, (short)0x886D, (short)0xCCFC, (short)0xCDFD, (short)0x82AF, (short)0x8380, (short)0x8ACB, (short)0x81AD, (short)0xD2F2, (short)0x89AA, (short)0xD4F4, (short)0xD5F5, 0
		}, {
			COL_12, (short)0xD6F6, (short)0x83AF, (short)0x82AE, (short)0x8BCC, (short)0xD9F9, (short)0xDAFA, (short)0x86AC, (short)0xDCFC, (short)0x8ECF, (short)0x8DCE, (short)0xDFFF, (short)0xA3A3, (short)0xA6A6, (short)0xA7A7, (short)0xA8A8
		}, {
			COL_16, (short)0xACAC, (short)0xE1F1, (short)0xE2F2, (short)0xA3A3, (short)0xE3F3, (short)0xA5A5, (short)0xA6A6, (short)0xE7F7, (short)0xE8F8, (short)0xA3A3, (short)0xEAFA, (short)0xACAC, (short)0xEFFF, 0
		}, {
			COL_20, (short)0xEDFD, (short)0xA6A6, (short)0xA7A7, (short)0xF0F0, (short)0xA2A2, (short)0xF3F3, (short)0x87AE, (short)0x86AD, (short)0x85AA, (short)0xF1F1, (short)0x84A9, (short)0xFDFD, (short)0xFEFE, (short)0x89EF, 0
		}, {
			COL_24, (short)0xF9F9, 0, 0, 0, 0, 0, 0, (short)0xF5F5, (short)0xF4F4, 0, 0, 0, 0, (short)0xF8F8, 0
		}, {
			COL_28, (short)0x8296, (short)0x81B3, (short)0xC0C0, (short)0xA1B1, (short)0xB2B2, (short)0x85BD, (short)0x84BC, (short)0xBBBB, (short)0x86BE, (short)0xBFBF, (short)0x91D4, 0, (short)0xD6D6, 0, 0
		}
	};

	/**
	 * @param b Most significant bit of 7-bit word (ignored)
	 * @return 8-bit representation of supplied 7-bit word with most significant bit supplying proper odd parity
	 */
	public static byte calcParity(byte b)
	{
		// Masking with 0x7F drops bit 7 and keeps the index within 0..127, the 128 entries of
		// ODDPARITY. A negative byte such as (byte)0x81 therefore looks up entry 1 instead of
		// throwing.
		return ((byte)(ODDPARITY[b & 0x7F] & 0xFF));
	}
	
	/**
	 * @param w Most significant bits of 7-bit words (ignored)
	 * @return 16-bit representation of supplied 7-bit words with most significant bits supplying proper odd parity
	 */
	public static short calcParity(short w)
	{
		// Bits 8-14 and bits 0-6 become the two table indexes, and input bits 7 and 15 are
		// discarded. For example, 0x9421 looks up entries 0x14 and 0x21.
		byte hb = (byte)((w >> 8) & 0x7F);
		byte lb = (byte)(w & 0x7F);
		// The low lookup is masked with 0xFF because a byte with its top bit set would otherwise
		// sign-extend to all ones and overwrite the high byte in the OR. The shifted high lookup
		// also sign-extends, but those extra upper bits are dropped by the cast to short.
		return (short)((ODDPARITY[hb] << 8) | (ODDPARITY[lb] & 0xFF));
	}	
}
