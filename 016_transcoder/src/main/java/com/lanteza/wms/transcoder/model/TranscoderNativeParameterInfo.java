/*
 * Builds, once at class load, maps from encoder or decoder prefix keys to tables of native
 * parameter descriptors (TranscoderNativeParameterHolder), and turns string parameter maps into
 * typed native values. The static initializer converts three four-column string tables into
 * holders, each with a group name, a setting index from a per-family band, a parsed data type and
 * a lower-cased variable name as its key. A single hand-built decode descriptor is shared under
 * two decode keys. The lookup methods split an optional prefix off a parameter name and search the
 * implementation's map before the prefixed map. The resolve methods run each map entry through
 * lookup and the holder's toParamValue, skipping names that are not found and results that carry
 * no type.
 */
package com.lanteza.wms.transcoder.model;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static-only holder of the parameter tables and their lookups; every member is static, so all
 * callers share the same two maps filled during class initialization.
 */
public class TranscoderNativeParameterInfo
{
	public static final String PARAM_PREFIX_MAINCONCEPT = "";
	public static final String PARAM_PREFIX_DEFAULT = "";
	public static final String PARAM_PREFIX_CUDA = "";
	public static final String PARAM_PREFIX_QUICKSYNC = "";

	/**
	 * Each row has four columns: [0] the variable name, which lower-cased becomes the map key; [1]
	 * the type column, optionally holding a delimiter and an array length; [2] the native type;
	 * [3] the description. Every cell is computed by a Base64.insert or FileChunk.getChars call
	 * while the class initializes. Row position matters: the static block gives the row at index j
	 * the settingIndex 10000 + j, so inserting or reordering rows shifts the index of every later
	 * row.
	 */
	public static final String MAINCONCEPT_VIDEOENCODING_PARAMETERS[][] = new String[][]{new String[]{Base64.insert("", -46 - -2), FileChunk.getChars(1032 / 205, ""), FileChunk.getChars(60 - 31, ""), FileChunk.getChars(55 + 17, "")},
		new String[]{FileChunk.getChars(61 * 21, ""), FileChunk.getChars(63 - -58, ""), FileChunk.getChars(72 + 3, ""), Base64.insert("", 13 * 45)},
		new String[]{FileChunk.getChars(57 - 42, ""), Base64.insert("", 624 / 179), Base64.insert("", 2 + 69), FileChunk.getChars(102 + 36, "")},
		new String[]{FileChunk.getChars(104 - 46, ""), FileChunk.getChars(114 + 42, ""), FileChunk.getChars(31 * 19, ""), Base64.insert("", 1441 / 229)},
		new String[]{Base64.insert("", 21 - 2), Base64.insert("", 105 + 69), Base64.insert("", 363 / 109), FileChunk.getChars(-39 - -30, "")},
		new String[]{Base64.insert("", 21 * 63), Base64.insert("", 120 - 39), Base64.insert("", -24 - -16), Base64.insert("", -63 - 2)},
		new String[]{Base64.insert("", 37 * 45), Base64.insert("", 8 - -17), FileChunk.getChars(47 * 47, ""), Base64.insert("", 45 * 49)},
		new String[]{Base64.insert("", 28 - 44), FileChunk.getChars(189 / 32, ""), Base64.insert("", -1 - -63), FileChunk.getChars(23 + 25, "")},
		new String[]{FileChunk.getChars(3 * 57, ""), Base64.insert("", 28 + 101), Base64.insert("", 124 + 101), Base64.insert("", 27 * 57)},
		new String[]{FileChunk.getChars(-27 - -39, ""), FileChunk.getChars(904 / 198, ""), FileChunk.getChars(30 + 124, ""), FileChunk.getChars(125 - 34, "")},
		new String[]{Base64.insert("", 937 / 249), Base64.insert("", 1172 / 188), FileChunk.getChars(246 / 50, ""), FileChunk.getChars(1025 / 183, "")},
		new String[]{Base64.insert("", -41 - 23), Base64.insert("", 433 / 86), Base64.insert("", 1176 / 249), FileChunk.getChars(70 + 59, "")},
		new String[]{FileChunk.getChars(99 - 13, ""), FileChunk.getChars(-18 - -30, ""), FileChunk.getChars(73 + 73, ""), Base64.insert("", 36 - 18)},
		new String[]{Base64.insert("", -66 - 31), FileChunk.getChars(60 - 21, ""), Base64.insert("", -27 - -2), FileChunk.getChars(59 + 62, "")},
		new String[]{FileChunk.getChars(41 * 15, ""), Base64.insert("", 19 * 15), Base64.insert("", -65 - -31), FileChunk.getChars(656 / 120, "")},
		new String[]{Base64.insert("", 21 * 27), Base64.insert("", 69 - 50), Base64.insert("", 7 * 19), FileChunk.getChars(59 * 49, "")},
		new String[]{Base64.insert("", 21 + 59), Base64.insert("", 37 * 17), Base64.insert("", 778 / 119), FileChunk.getChars(38 - 6, "")},
		new String[]{Base64.insert("", 48 - -49), Base64.insert("", 123 + 90), Base64.insert("", 3 * 51), FileChunk.getChars(23 * 5, "")},
		new String[]{FileChunk.getChars(26 + 84, ""), Base64.insert("", 95 + 9), Base64.insert("", 106 - 5), FileChunk.getChars(300 / 49, "")},
		new String[]{Base64.insert("", 46 - 6), Base64.insert("", 937 / 166), Base64.insert("", 5 * 41), Base64.insert("", 30 - -8)},
		new String[]{Base64.insert("", 36 + 12), Base64.insert("", -36 - -54), FileChunk.getChars(25 * 29, ""), FileChunk.getChars(98 + 8, "")},
		new String[]{Base64.insert("", 25 * 19), Base64.insert("", 115 - 61), FileChunk.getChars(756 / 133, ""), Base64.insert("", 19 * 61)},
		new String[]{Base64.insert("", 945 / 160), Base64.insert("", 57 - 15), Base64.insert("", -53 - -28), Base64.insert("", 813 / 141)},
		new String[]{Base64.insert("", 109 + 21), Base64.insert("", 79 + 35), Base64.insert("", 1258 / 198), FileChunk.getChars(15 * 23, "")},
		new String[]{Base64.insert("", 182 / 36), Base64.insert("", 91 - 65), Base64.insert("", 29 + 119), FileChunk.getChars(-26 - 47, "")},
		new String[]{FileChunk.getChars(695 / 230, ""), FileChunk.getChars(42 - -5, ""), FileChunk.getChars(3 * 23, ""), FileChunk.getChars(23 * 15, "")},
		new String[]{Base64.insert("", 1325 / 230), Base64.insert("", 71 + 13), Base64.insert("", 45 * 9), Base64.insert("", 76 - 48)},
		new String[]{FileChunk.getChars(5 * 55, ""), FileChunk.getChars(-34 - 56, ""), Base64.insert("", 63 * 55), Base64.insert("", 1000 / 232)},
		new String[]{FileChunk.getChars(20 - 61, ""), FileChunk.getChars(123 + 116, ""), Base64.insert("", -5 - -58), FileChunk.getChars(252 / 45, "")},
		new String[]{FileChunk.getChars(729 / 208, ""), Base64.insert("", 13 * 55), Base64.insert("", 434 / 117), FileChunk.getChars(23 * 35, "")},
		new String[]{FileChunk.getChars(9 * 25, ""), Base64.insert("", 51 * 25), FileChunk.getChars(-62 - -63, ""), Base64.insert("", 59 * 17)},
		new String[]{Base64.insert("", 568 / 84), FileChunk.getChars(53 - 15, ""), FileChunk.getChars(12 - 35, ""), FileChunk.getChars(27 * 41, "")},
		new String[]{Base64.insert("", 8 + 74), Base64.insert("", 127 / 32), Base64.insert("", 39 - -29), Base64.insert("", 27 * 51)},
		new String[]{FileChunk.getChars(45 * 63, ""), Base64.insert("", 17 - 43), FileChunk.getChars(56 - -33, ""), Base64.insert("", 94 + 90)},
		new String[]{Base64.insert("", 13 * 45), FileChunk.getChars(958 / 163, ""), FileChunk.getChars(60 + 71, ""), FileChunk.getChars(34 + 69, "")},
		new String[]{Base64.insert("", 29 * 15), Base64.insert("", 178 / 41), Base64.insert("", 19 - -45), Base64.insert("", 35 * 27)},
		new String[]{FileChunk.getChars(7 * 7, ""), Base64.insert("", 1233 / 212), Base64.insert("", 667 / 96), FileChunk.getChars(13 * 5, "")},
		new String[]{Base64.insert("", -42 - 16), FileChunk.getChars(450 / 106, ""), Base64.insert("", -35 - 34), FileChunk.getChars(25 * 5, "")},
		new String[]{Base64.insert("", 24 - 18), Base64.insert("", 25 * 21), FileChunk.getChars(7 * 35, ""), Base64.insert("", 241 / 43)},
		new String[]{Base64.insert("", 239 / 43), FileChunk.getChars(4 + 114, ""), FileChunk.getChars(57 + 62, ""), Base64.insert("", -51 - -64)},
		new String[]{Base64.insert("", 25 * 21), FileChunk.getChars(15 * 41, ""), Base64.insert("", 103 - 68), FileChunk.getChars(396 / 57, "")},
		new String[]{Base64.insert("", 217 / 40), Base64.insert("", 1044 / 169), Base64.insert("", 208 / 58), Base64.insert("", 46 - -6)},
		new String[]{FileChunk.getChars(10 + 63, ""), FileChunk.getChars(127 - 73, ""), FileChunk.getChars(1362 / 220, ""), FileChunk.getChars(940 / 136, "")},
		new String[]{Base64.insert("", 57 * 9), FileChunk.getChars(5 * 35, ""), Base64.insert("", 39 * 9), Base64.insert("", 23 * 11)},
		new String[]{FileChunk.getChars(14 + 4, ""), Base64.insert("", -14 - 29), FileChunk.getChars(661 / 200, ""), FileChunk.getChars(31 * 63, "")},
		new String[]{FileChunk.getChars(102 / 31, ""), FileChunk.getChars(29 * 51, ""), FileChunk.getChars(55 * 25, ""), Base64.insert("", 29 * 41)},
		new String[]{FileChunk.getChars(1109 / 212, ""), FileChunk.getChars(899 / 198, ""), Base64.insert("", 881 / 214), Base64.insert("", 59 * 9)},
		new String[]{FileChunk.getChars(678 / 128, ""), Base64.insert("", 30 - 29), Base64.insert("", -31 - 40), Base64.insert("", 63 * 31)},
		new String[]{FileChunk.getChars(1724 / 247, ""), FileChunk.getChars(374 / 91, ""), Base64.insert("", 414 / 75), FileChunk.getChars(-1 - -4, "")},
		new String[]{Base64.insert("", 45 * 7), Base64.insert("", 29 * 9), FileChunk.getChars(23 * 17, ""), FileChunk.getChars(20 - -39, "")},
		new String[]{FileChunk.getChars(525 / 115, ""), Base64.insert("", 7 * 37), FileChunk.getChars(100 + 60, ""), Base64.insert("", 22 - -62)},
		new String[]{Base64.insert("", 1166 / 240), Base64.insert("", 36 + 113), FileChunk.getChars(7 * 35, ""), Base64.insert("", 78 + 117)},
		new String[]{Base64.insert("", 9 * 11), Base64.insert("", 467 / 84), Base64.insert("", 27 + 19), Base64.insert("", 107 - 63)},
		new String[]{FileChunk.getChars(-28 - 28, ""), FileChunk.getChars(-24 - -29, ""), FileChunk.getChars(28 - -2, ""), FileChunk.getChars(21 + 16, "")},
		new String[]{Base64.insert("", 27 * 25), FileChunk.getChars(55 * 59, ""), Base64.insert("", -53 - -46), FileChunk.getChars(10 + 65, "")},
		new String[]{Base64.insert("", 77 + 104), FileChunk.getChars(55 - -20, ""), Base64.insert("", 1177 / 205), Base64.insert("", 266 / 51)},
		new String[]{FileChunk.getChars(47 + 126, ""), Base64.insert("", 851 / 145), FileChunk.getChars(492 / 90, ""), FileChunk.getChars(68 + 12, "")},
		new String[]{FileChunk.getChars(20 - 9, ""), FileChunk.getChars(49 - 34, ""), FileChunk.getChars(-29 - 19, ""), Base64.insert("", 31 - -5)},
		new String[]{Base64.insert("", 67 + 113), Base64.insert("", 29 * 55), FileChunk.getChars(408 / 136, ""), FileChunk.getChars(1246 / 198, "")},
		new String[]{FileChunk.getChars(53 * 39, ""), FileChunk.getChars(183 / 35, ""), FileChunk.getChars(857 / 204, ""), Base64.insert("", 11 * 59)},
		new String[]{Base64.insert("", 36 + 14), Base64.insert("", 121 + 45), FileChunk.getChars(49 * 59, ""), Base64.insert("", 51 * 45)},
		new String[]{Base64.insert("", 767 / 188), Base64.insert("", 122 + 107), Base64.insert("", 1388 / 241), FileChunk.getChars(-41 - -3, "")},
		new String[]{FileChunk.getChars(49 - -60, ""), FileChunk.getChars(1282 / 246, ""), Base64.insert("", 798 / 218), Base64.insert("", 36 + 71)},
		new String[]{FileChunk.getChars(99 + 53, ""), FileChunk.getChars(-28 - -11, ""), Base64.insert("", 120 + 105), Base64.insert("", 52 - -56)},
		new String[]{FileChunk.getChars(994 / 207, ""), FileChunk.getChars(-51 - -49, ""), FileChunk.getChars(47 * 51, ""), FileChunk.getChars(71 - 53, "")},
		new String[]{FileChunk.getChars(-48 - -2, ""), Base64.insert("", 19 * 61), Base64.insert("", 31 * 19), FileChunk.getChars(958 / 222, "")},
		new String[]{Base64.insert("", 232 / 65), Base64.insert("", 201 / 56), FileChunk.getChars(1272 / 216, ""), Base64.insert("", 15 * 7)},
		new String[]{FileChunk.getChars(57 * 41, ""), Base64.insert("", 35 * 15), FileChunk.getChars(43 + 95, ""), Base64.insert("", 97 - 44)},
		new String[]{FileChunk.getChars(262 / 61, ""), FileChunk.getChars(50 - 6, ""), FileChunk.getChars(13 - 45, ""), Base64.insert("", 188 / 43)},
		new String[]{FileChunk.getChars(23 - -32, ""), FileChunk.getChars(-51 - 52, ""), Base64.insert("", 84 + 50), Base64.insert("", 1091 / 178)},
		new String[]{Base64.insert("", 43 - 31), FileChunk.getChars(-35 - 1, ""), Base64.insert("", 97 + 81), FileChunk.getChars(437 / 118, "")},
		new String[]{Base64.insert("", 51 * 53), FileChunk.getChars(53 - -26, ""), FileChunk.getChars(509 / 104, ""), FileChunk.getChars(47 * 25, "")},
		new String[]{FileChunk.getChars(45 * 15, ""), Base64.insert("", 125 + 91), Base64.insert("", 49 + 46), FileChunk.getChars(-27 - 15, "")},
		new String[]{FileChunk.getChars(27 + 17, ""), FileChunk.getChars(51 + 62, ""), Base64.insert("", 21 * 45), Base64.insert("", 41 + 39)},
		new String[]{FileChunk.getChars(61 + 5, ""), Base64.insert("", 12 - -50), Base64.insert("", 41 * 11), Base64.insert("", 60 - -46)},
		new String[]{Base64.insert("", 13 * 25), Base64.insert("", 44 - 13), Base64.insert("", 46 - 29), FileChunk.getChars(55 * 25, "")},
		new String[]{FileChunk.getChars(-45 - -61, ""), FileChunk.getChars(125 - 2, ""), FileChunk.getChars(1 - 40, ""), Base64.insert("", 39 * 17)},
		new String[]{FileChunk.getChars(527 / 162, ""), FileChunk.getChars(112 + 32, ""), Base64.insert("", 51 * 63), Base64.insert("", 81 - 38)},
		new String[]{FileChunk.getChars(88 + 23, ""), FileChunk.getChars(31 * 15, ""), FileChunk.getChars(841 / 182, ""), FileChunk.getChars(52 - 57, "")},
		new String[]{Base64.insert("", 503 / 109), FileChunk.getChars(23 - 5, ""), Base64.insert("", -50 - -19), FileChunk.getChars(11 * 5, "")},
		new String[]{FileChunk.getChars(12 + 17, ""), Base64.insert("", 103 + 101), FileChunk.getChars(57 * 43, ""), FileChunk.getChars(59 - -51, "")},
		new String[]{Base64.insert("", 575 / 133), Base64.insert("", 3 * 35), FileChunk.getChars(7 * 33, ""), FileChunk.getChars(771 / 167, "")},
		new String[]{Base64.insert("", 41 * 13), Base64.insert("", -53 - -38), FileChunk.getChars(1419 / 217, ""), FileChunk.getChars(45 - 30, "")},
		new String[]{Base64.insert("", 63 - 55), Base64.insert("", 55 * 33), Base64.insert("", 65 + 2), Base64.insert("", 3 * 47)},
		new String[]{Base64.insert("", -25 - -61), Base64.insert("", 635 / 172), Base64.insert("", 938 / 171), FileChunk.getChars(5 * 27, "")},
		new String[]{Base64.insert("", 31 * 55), Base64.insert("", 13 * 51), FileChunk.getChars(646 / 112, ""), Base64.insert("", 57 - 53)},
		new String[]{Base64.insert("", 16 - -22), FileChunk.getChars(31 + 103, ""), Base64.insert("", -59 - 52), FileChunk.getChars(172 / 46, "")},
		new String[]{FileChunk.getChars(1002 / 153, ""), FileChunk.getChars(74 + 86, ""), FileChunk.getChars(53 * 59, ""), Base64.insert("", -36 - -28)},
		new String[]{FileChunk.getChars(66 - 7, ""), FileChunk.getChars(125 - 63, ""), Base64.insert("", 324 / 100), FileChunk.getChars(953 / 148, "")},
		new String[]{FileChunk.getChars(853 / 242, ""), Base64.insert("", 19 + 52), Base64.insert("", 1 + 27), Base64.insert("", 45 * 15)},
		new String[]{FileChunk.getChars(51 * 55, ""), Base64.insert("", 19 + 99), Base64.insert("", 59 * 63), FileChunk.getChars(13 - 16, "")},
		new String[]{Base64.insert("", -43 - -44), FileChunk.getChars(59 * 39, ""), Base64.insert("", 721 / 171), Base64.insert("", 836 / 140)},
		new String[]{FileChunk.getChars(-59 - 47, ""), Base64.insert("", 63 * 57), FileChunk.getChars(7 * 59, ""), FileChunk.getChars(1280 / 185, "")},
		new String[]{FileChunk.getChars(62 - -64, ""), FileChunk.getChars(31 * 63, ""), FileChunk.getChars(-38 - -62, ""), FileChunk.getChars(46 - -28, "")},
		new String[]{FileChunk.getChars(9 - -33, ""), FileChunk.getChars(53 * 17, ""), Base64.insert("", -38 - 12), FileChunk.getChars(-40 - 48, "")},
		new String[]{FileChunk.getChars(-43 - -33, ""), Base64.insert("", 976 / 221), FileChunk.getChars(268 / 54, ""), Base64.insert("", 45 * 47)},
		new String[]{Base64.insert("", 1205 / 249), FileChunk.getChars(-27 - 38, ""), Base64.insert("", 1 + 110), Base64.insert("", -2 - -17)},
		new String[]{Base64.insert("", 640 / 175), Base64.insert("", 9 * 3), Base64.insert("", 53 - 17), Base64.insert("", 21 * 61)},
		new String[]{FileChunk.getChars(-25 - -45, ""), FileChunk.getChars(63 * 55, ""), FileChunk.getChars(-36 - 47, ""), Base64.insert("", 29 * 17)},
		new String[]{FileChunk.getChars(70 + 56, ""), Base64.insert("", 105 + 62), Base64.insert("", 447 / 69), FileChunk.getChars(46 - 35, "")},
		new String[]{Base64.insert("", 133 / 33), Base64.insert("", 25 - 41), Base64.insert("", 19 * 49), FileChunk.getChars(116 + 74, "")},
		new String[]{Base64.insert("", 677 / 215), FileChunk.getChars(49 * 27, ""), Base64.insert("", 664 / 176), FileChunk.getChars(233 / 52, "")},
		new String[]{FileChunk.getChars(-50 - 8, ""), FileChunk.getChars(716 / 175, ""), Base64.insert("", 48 - -28), Base64.insert("", 17 * 19)},
		new String[]{FileChunk.getChars(1 - 7, ""), FileChunk.getChars(39 * 61, ""), Base64.insert("", 1143 / 245), FileChunk.getChars(86 + 125, "")},
		new String[]{Base64.insert("", 11 * 27), Base64.insert("", 90 - 24), FileChunk.getChars(31 * 63, ""), Base64.insert("", 45 * 29)},
		new String[]{FileChunk.getChars(3 * 35, ""), Base64.insert("", 1403 / 208), FileChunk.getChars(33 * 37, ""), FileChunk.getChars(86 + 15, "")},
		new String[]{FileChunk.getChars(170 / 50, ""), FileChunk.getChars(100 + 57, ""), FileChunk.getChars(752 / 141, ""), Base64.insert("", 91 - 88)},
		new String[]{FileChunk.getChars(39 * 17, ""), Base64.insert("", -40 - 50), Base64.insert("", 26 + 49), FileChunk.getChars(597 / 112, "")},
		new String[]{Base64.insert("", 57 * 29), Base64.insert("", 59 + 109), FileChunk.getChars(653 / 182, ""), FileChunk.getChars(-26 - 14, "")},
		new String[]{FileChunk.getChars(41 * 61, ""), Base64.insert("", -29 - 17), FileChunk.getChars(8 + 113, ""), Base64.insert("", 118 + 44)},
		new String[]{FileChunk.getChars(-56 - -27, ""), FileChunk.getChars(-17 - -47, ""), Base64.insert("", 9 * 9), Base64.insert("", -17 - 7)},
		new String[]{Base64.insert("", 93 - 23), Base64.insert("", 99 + 118), Base64.insert("", 37 - -59), Base64.insert("", 1346 / 241)},
		new String[]{FileChunk.getChars(48 + 92, ""), Base64.insert("", 37 * 49), Base64.insert("", 35 * 63), Base64.insert("", 869 / 202)},
		new String[]{Base64.insert("", 1341 / 230), FileChunk.getChars(10 + 77, ""), FileChunk.getChars(-7 - -2, ""), Base64.insert("", 55 * 59)},
		new String[]{Base64.insert("", 112 + 23), FileChunk.getChars(49 * 23, ""), FileChunk.getChars(15 * 51, ""), Base64.insert("", 57 * 13)},
		new String[]{Base64.insert("", 15 * 5), Base64.insert("", -4 - 48), Base64.insert("", 762 / 176), Base64.insert("", 400 / 65)},
		new String[]{FileChunk.getChars(61 * 19, ""), Base64.insert("", 16 - 6), Base64.insert("", 76 + 27), Base64.insert("", 49 - -61)},
		new String[]{Base64.insert("", 55 * 21), Base64.insert("", -120 + 123), Base64.insert("", 105 + 61), FileChunk.getChars(40 - 46, "")},
		new String[]{FileChunk.getChars(503 / 153, ""), FileChunk.getChars(29 + 18, ""), Base64.insert("", 56 - 4), Base64.insert("", 56 + 31)},
		new String[]{FileChunk.getChars(214 / 54, ""), FileChunk.getChars(78 + 63, ""), FileChunk.getChars(872 / 201, ""), Base64.insert("", 16 + 21)},
		new String[]{FileChunk.getChars(48 - -22, ""), Base64.insert("", 120 - 65), FileChunk.getChars(1027 / 191, ""), FileChunk.getChars(35 * 9, "")},
		new String[]{Base64.insert("", 626 / 141), FileChunk.getChars(23 * 33, ""), Base64.insert("", 25 * 55), FileChunk.getChars(39 * 57, "")},
		new String[]{Base64.insert("", 765 / 173), FileChunk.getChars(853 / 136, ""), Base64.insert("", 63 * 55), Base64.insert("", -20 - -14)},
		new String[]{Base64.insert("", 109 + 31), FileChunk.getChars(-7 - 29, ""), Base64.insert("", 628 / 155), FileChunk.getChars(15 * 55, "")},
		new String[]{Base64.insert("", 105 - 26), FileChunk.getChars(3 - -61, ""), Base64.insert("", -30 + 41), FileChunk.getChars(-20 - -58, "")},
		new String[]{FileChunk.getChars(7 * 39, ""), FileChunk.getChars(57 - 29, ""), FileChunk.getChars(7 - 33, ""), FileChunk.getChars(21 + 15, "")},
		new String[]{FileChunk.getChars(17 * 53, ""), Base64.insert("", 23 * 9), Base64.insert("", 29 + 57), FileChunk.getChars(61 * 11, "")},
		new String[]{Base64.insert("", 49 * 53), FileChunk.getChars(1 - -47, ""), FileChunk.getChars(51 - 44, ""), Base64.insert("", 381 / 99)},
		new String[]{Base64.insert("", 729 / 173), FileChunk.getChars(63 * 13, ""), FileChunk.getChars(1028 / 216, ""), Base64.insert("", 56 + 118)},
		new String[]{Base64.insert("", -100 + 106), Base64.insert("", -19 - -15), FileChunk.getChars(35 * 41, ""), Base64.insert("", 695 / 223)},
		new String[]{Base64.insert("", 51 * 9), Base64.insert("", -24 - 16), FileChunk.getChars(35 - -30, ""), FileChunk.getChars(853 / 232, "")},
		new String[]{FileChunk.getChars(9 * 41, ""), Base64.insert("", 462 / 91), Base64.insert("", 61 - -7), Base64.insert("", 61 - 36)},
		new String[]{Base64.insert("", 27 * 31), Base64.insert("", 56 - -21), Base64.insert("", 645 / 199), Base64.insert("", 75 + 116)},
		new String[]{FileChunk.getChars(-10 - -17, ""), Base64.insert("", 13 * 49), Base64.insert("", 28 + 70), Base64.insert("", -59 - 57)},
		new String[]{Base64.insert("", 49 * 57), Base64.insert("", 61 * 9), Base64.insert("", 63 * 35), Base64.insert("", 769 / 251)},
		new String[]{Base64.insert("", 1090 / 172), FileChunk.getChars(-56 - 56, ""), Base64.insert("", 71 + 54), Base64.insert("", 314 / 94)},
		new String[]{Base64.insert("", 107 - 102), FileChunk.getChars(75 - 72, ""), FileChunk.getChars(349 / 68, ""), Base64.insert("", 41 - -4)},
		new String[]{Base64.insert("", 484 / 81), Base64.insert("", -35 - 43), FileChunk.getChars(21 - 4, ""), Base64.insert("", 261 / 47)},
		new String[]{Base64.insert("", 17 * 7), FileChunk.getChars(55 - 48, ""), Base64.insert("", 27 * 25), FileChunk.getChars(29 - -59, "")},
		new String[]{Base64.insert("", 120 + 123), Base64.insert("", 96 + 38), FileChunk.getChars(1128 / 234, ""), FileChunk.getChars(5 * 47, "")},
		new String[]{FileChunk.getChars(-13 - 14, ""), Base64.insert("", 504 / 104), Base64.insert("", 6 + 42), FileChunk.getChars(58 + 29, "")}};

	/**
	 * Same four-column layout as the table above. The static block processes this table second (i
	 * == 1), even though it is declared before the CUDA table, so its rows get settingIndex 20000
	 * + row index, for example 20003 for the fourth row.
	 */
	public static final String QUICKSYNC_VIDEOENCODING_PARAMETERS[][] = new String[][]{new String[]{FileChunk.getChars(68 - 66, ""), Base64.insert("", 1023 / 168), Base64.insert("", 29 * 27), FileChunk.getChars(11 - -14, "")},
		new String[]{Base64.insert("", 28 + 45), FileChunk.getChars(9 + 70, ""), FileChunk.getChars(81 - 43, ""), Base64.insert("", -29 - 24)},
		new String[]{FileChunk.getChars(92 + 64, ""), FileChunk.getChars(61 + 56, ""), FileChunk.getChars(35 * 17, ""), Base64.insert("", 34 + 26)},
		new String[]{Base64.insert("", 23 * 27), Base64.insert("", 43 - 20), Base64.insert("", 2 - -45), Base64.insert("", 139 / 39)},
		new String[]{FileChunk.getChars(51 * 61, ""), FileChunk.getChars(57 * 45, ""), Base64.insert("", 2 - 22), Base64.insert("", 543 / 150)},
		new String[]{Base64.insert("", 107 + 54), Base64.insert("", -45 - -21), Base64.insert("", 486 / 141), Base64.insert("", 30 + 97)},
		new String[]{Base64.insert("", 37 * 9), FileChunk.getChars(94 + 9, ""), Base64.insert("", 55 * 21), FileChunk.getChars(15 + 58, "")},
		new String[]{FileChunk.getChars(66 - 19, ""), Base64.insert("", 1024 / 197), Base64.insert("", 46 + 18), Base64.insert("", 335 / 58)},
		new String[]{FileChunk.getChars(80 + 43, ""), Base64.insert("", 27 + 85), FileChunk.getChars(75 + 92, ""), Base64.insert("", 57 * 5)},
		new String[]{FileChunk.getChars(43 * 59, ""), Base64.insert("", -9 - 42), FileChunk.getChars(1089 / 158, ""), Base64.insert("", 1496 / 215)},
		new String[]{Base64.insert("", 60 - 22), Base64.insert("", 29 * 3), Base64.insert("", -7 - 51), Base64.insert("", 51 - 37)},
		new String[]{FileChunk.getChars(2 + 56, ""), Base64.insert("", 33 - 26), Base64.insert("", 45 - 46), FileChunk.getChars(17 + 24, "")},
		new String[]{FileChunk.getChars(51 + 16, ""), Base64.insert("", 44 - 18), FileChunk.getChars(452 / 74, ""), FileChunk.getChars(39 * 61, "")},
		new String[]{Base64.insert("", 126 + 108), FileChunk.getChars(46 - 54, ""), Base64.insert("", 41 * 47), Base64.insert("", 32 + 72)},
		new String[]{Base64.insert("", 730 / 137), FileChunk.getChars(-32 - 55, ""), Base64.insert("", 612 / 177), FileChunk.getChars(55 - 45, "")},
		new String[]{Base64.insert("", -36 - -42), FileChunk.getChars(839 / 129, ""), Base64.insert("", 574 / 85), Base64.insert("", 24 - 3)},
		new String[]{Base64.insert("", 53 - 10), Base64.insert("", 27 + 67), FileChunk.getChars(193 / 59, ""), FileChunk.getChars(-59 - 15, "")},
		new String[]{Base64.insert("", 645 / 204), Base64.insert("", 33 * 19), Base64.insert("", 1083 / 175), Base64.insert("", 69 + 37)},
		new String[]{Base64.insert("", 1091 / 169), Base64.insert("", 23 * 13), FileChunk.getChars(28 - 45, ""), Base64.insert("", 31 - -58)},
		new String[]{Base64.insert("", 103 - 27), Base64.insert("", 45 * 35), Base64.insert("", 55 * 63), FileChunk.getChars(45 * 51, "")}};

	/**
	 * Same four-column layout, processed third in the static block (i == 2), so its rows are
	 * numbered from 30000, for example 30010 for the eleventh row.
	 */
	public static final String CUDA_VIDEOENCODING_PARAMETERS[][] = new String[][]{new String[]{Base64.insert("", 52 - -37), FileChunk.getChars(119 - 31, ""), FileChunk.getChars(280 / 58, ""), Base64.insert("", 8 + 63)},
		new String[]{FileChunk.getChars(94 - 16, ""), FileChunk.getChars(7 * 25, ""), FileChunk.getChars(539 / 78, ""), Base64.insert("", -63 - -14)},
		new String[]{Base64.insert("", 58 - -37), FileChunk.getChars(-16 - -48, ""), Base64.insert("", 8 + 113), FileChunk.getChars(74 + 2, "")},
		new String[]{Base64.insert("", 675 / 118), Base64.insert("", 33 - -5), Base64.insert("", -20 - 25), FileChunk.getChars(35 * 25, "")},
		new String[]{Base64.insert("", 991 / 193), FileChunk.getChars(430 / 120, ""), FileChunk.getChars(620 / 126, ""), Base64.insert("", 656 / 115)},
		new String[]{FileChunk.getChars(57 - 38, ""), Base64.insert("", 61 * 21), Base64.insert("", 22 - -64), FileChunk.getChars(41 - -49, "")},
		new String[]{Base64.insert("", 61 - 9), Base64.insert("", 17 - 48), Base64.insert("", 266 / 65), FileChunk.getChars(756 / 149, "")},
		new String[]{Base64.insert("", 49 * 31), FileChunk.getChars(-43 - -20, ""), FileChunk.getChars(-20 - -49, ""), Base64.insert("", 27 * 41)},
		new String[]{FileChunk.getChars(28 + 64, ""), Base64.insert("", 56 - -42), Base64.insert("", 17 * 63), Base64.insert("", 41 - 13)},
		new String[]{FileChunk.getChars(41 * 27, ""), FileChunk.getChars(84 + 5, ""), FileChunk.getChars(114 + 11, ""), Base64.insert("", 57 * 5)},
		new String[]{FileChunk.getChars(123 + 26, ""), FileChunk.getChars(21 * 59, ""), Base64.insert("", -12 - -13), FileChunk.getChars(841 / 239, "")},
		new String[]{FileChunk.getChars(1193 / 200, ""), Base64.insert("", 38 - -8), FileChunk.getChars(116 - 3, ""), FileChunk.getChars(41 * 31, "")},
		new String[]{Base64.insert("", 87 + 18), FileChunk.getChars(88 - 48, ""), FileChunk.getChars(43 * 19, ""), Base64.insert("", 27 + 42)},
		new String[]{FileChunk.getChars(-56 - -26, ""), FileChunk.getChars(663 / 139, ""), FileChunk.getChars(-18 - -6, ""), FileChunk.getChars(986 / 239, "")},
		new String[]{Base64.insert("", 82 + 125), Base64.insert("", 702 / 230), Base64.insert("", 2 - -29), Base64.insert("", -16 - -42)},
		new String[]{FileChunk.getChars(33 * 59, ""), Base64.insert("", 371 / 89), FileChunk.getChars(587 / 90, ""), Base64.insert("", 19 * 25)},
		new String[]{FileChunk.getChars(25 * 41, ""), Base64.insert("", 7 * 41), Base64.insert("", 20 + 80), Base64.insert("", 57 - -43)},
		new String[]{Base64.insert("", 59 * 33), FileChunk.getChars(64 + 83, ""), FileChunk.getChars(-38 - -46, ""), Base64.insert("", 194 / 60)},
		new String[]{Base64.insert("", 78 + 15), Base64.insert("", 90 - 1), FileChunk.getChars(27 * 53, ""), Base64.insert("", -20 - 29)},
		new String[]{Base64.insert("", 63 * 7), Base64.insert("", -64 - 13), Base64.insert("", 560 / 90), Base64.insert("", 39 * 27)},
		new String[]{Base64.insert("", 43 * 43), FileChunk.getChars(1052 / 237, ""), FileChunk.getChars(5 * 35, ""), FileChunk.getChars(124 - 105, "")},
		new String[]{Base64.insert("", 926 / 191), Base64.insert("", 19 + 59), Base64.insert("", 49 * 31), Base64.insert("", 468 / 83)},
		new String[]{FileChunk.getChars(39 * 3, ""), Base64.insert("", 7 * 13), Base64.insert("", 20 + 113), Base64.insert("", 12 - -36)},
		new String[]{Base64.insert("", 652 / 193), Base64.insert("", 52 - 11), FileChunk.getChars(-6 - 9, ""), Base64.insert("", 39 - -33)},
		new String[]{Base64.insert("", 25 + 105), FileChunk.getChars(68 + 11, ""), Base64.insert("", 105 + 123), Base64.insert("", 43 * 33)},
		new String[]{FileChunk.getChars(-63 - 1, ""), FileChunk.getChars(126 - 46, ""), FileChunk.getChars(319 / 65, ""), Base64.insert("", 66 + 81)},
		new String[]{FileChunk.getChars(105 + 4, ""), Base64.insert("", 693 / 121), Base64.insert("", 75 - 34), Base64.insert("", 58 + 109)},
		new String[]{FileChunk.getChars(930 / 196, ""), FileChunk.getChars(28 + 39, ""), Base64.insert("", 5 * 59), FileChunk.getChars(98 + 59, "")},
		new String[]{FileChunk.getChars(400 / 98, ""), FileChunk.getChars(59 + 66, ""), FileChunk.getChars(33 * 9, ""), Base64.insert("", 59 * 23)},
		new String[]{Base64.insert("", 911 / 169), Base64.insert("", -13 - -24), Base64.insert("", 385 / 118), FileChunk.getChars(19 * 55, "")},
		new String[]{Base64.insert("", 47 * 61), Base64.insert("", 737 / 130), FileChunk.getChars(15 * 17, ""), FileChunk.getChars(90 + 61, "")},
		new String[]{Base64.insert("", 10 + 4), Base64.insert("", 61 * 35), Base64.insert("", 52 - 32), Base64.insert("", 13 * 7)},
		new String[]{Base64.insert("", 7 * 9), Base64.insert("", 16 + 28), Base64.insert("", 8 + 71), Base64.insert("", 59 * 27)},
		new String[]{FileChunk.getChars(7 + 81, ""), FileChunk.getChars(107 - 19, ""), FileChunk.getChars(-14 - 37, ""), FileChunk.getChars(84 + 41, "")},
		new String[]{FileChunk.getChars(528 / 152, ""), Base64.insert("", -21 - 62), Base64.insert("", 15 * 63), FileChunk.getChars(55 * 27, "")},
		new String[]{Base64.insert("", 73 + 96), FileChunk.getChars(108 - 77, ""), Base64.insert("", 46 + 69), FileChunk.getChars(29 * 13, "")},
		new String[]{Base64.insert("", -54 - 43), Base64.insert("", 62 + 52), Base64.insert("", -41 - 45), Base64.insert("", 55 * 7)},
		new String[]{FileChunk.getChars(55 * 37, ""), Base64.insert("", 37 * 3), Base64.insert("", 19 * 29), FileChunk.getChars(54 + 35, "")},
		new String[]{FileChunk.getChars(126 - 6, ""), Base64.insert("", 6 + 62), Base64.insert("", 1220 / 206), FileChunk.getChars(34 - 60, "")},
		new String[]{FileChunk.getChars(21 - -26, ""), Base64.insert("", -43 - -33), Base64.insert("", 340 / 69), FileChunk.getChars(9 * 31, "")},
		new String[]{Base64.insert("", -26 - 45), FileChunk.getChars(-65 - 32, ""), FileChunk.getChars(19 + 2, ""), FileChunk.getChars(59 + 98, "")}};

	/**
	 * Outer key is an encoder prefix string and the value maps lower-cased variable names to
	 * descriptors. Two outer keys point at the same inner map instance, so a put made through
	 * either key is visible through both. The field is public and mutable; the shown code writes
	 * to it only in the static block.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoEncode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Outer key is a decoder prefix string. Both keys registered in the static block refer to one
	 * shared inner map, and the decode lookups read it through a fixed key.
	 */
	public static Map<String, Map<String, TranscoderNativeParameterHolder>> paramaterMapVideoDecode = new HashMap<String, Map<String, TranscoderNativeParameterHolder>>();

	/**
	 * Runs once when the class initializes, after the array fields above are built, because static
	 * initializers run in declaration order. An exception thrown here, such as a
	 * NumberFormatException from the type column, surfaces as ExceptionInInitializerError and
	 * leaves the class unusable.
	 */
	static
	{
		{
			// The decode side has a single descriptor built by hand instead of from a table: type
			// code 1, no array length and settingIndex 0.
			Map<String, TranscoderNativeParameterHolder> textureParams = new HashMap<String, TranscoderNativeParameterHolder>();
			// np is assigned again inside the loop below; this first holder stays reachable
			// because textureParams already holds its reference once the put below has run.
			TranscoderNativeParameterHolder np = new TranscoderNativeParameterHolder();
			np.variableName = Base64.insert("", 108 + 67);
			np.groupName = FileChunk.getChars(31 * 11, "");
			np.description = FileChunk.getChars(39 * 11, "");
			np.nativeType = Base64.insert("", 3 * 35);
			np.dataType = 1;
			np.dataArrLength = 0;
			np.settingIndex = 0;
			// Unlike the encode tables, the key here is a separate string rather than
			// np.variableName. The decode lookups lower-case the requested name before calling
			// get, so this key is found only if it is stored in lower case.
			textureParams.put(Base64.insert("", -18 - 30), np);

			// The same map object goes in under two keys, so either key yields the identical
			// descriptor instance.
			paramaterMapVideoDecode.put(Base64.insert("", 8 - -15), textureParams);
			paramaterMapVideoDecode.put(Base64.insert("", 20 - -51), textureParams);

			// The three inner maps are created empty and registered first. The loop fills them
			// afterwards, and the entries become visible through paramaterMapVideoEncode because
			// the outer map holds references, not copies.
			Map<String, TranscoderNativeParameterHolder> mainconceptMap = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> cudaMap = new HashMap<String, TranscoderNativeParameterHolder>();
			Map<String, TranscoderNativeParameterHolder> quicksyncMap = new HashMap<String, TranscoderNativeParameterHolder>();

			// Two different keys share mainconceptMap, so a lookup with either prefix reaches the
			// same descriptors.
			paramaterMapVideoEncode.put(FileChunk.getChars(1 - 29, ""), mainconceptMap);
			paramaterMapVideoEncode.put(Base64.insert("", 61 - 15), mainconceptMap);
			paramaterMapVideoEncode.put(Base64.insert("", 256 / 60), cudaMap);
			paramaterMapVideoEncode.put(FileChunk.getChars(7 + 99, ""), quicksyncMap);

			// One pass per encoder family. The bound of 3 has to match the switch cases: for any
			// other i, mcParamData would stay null and the .length read below would throw
			// NullPointerException.
			for (int i = 0; i < 3; i++)
			{
				String[][] mcParamData = null;
				Map<String, TranscoderNativeParameterHolder> encodeParams = null;
				String videoEncodePrefix = null;
				int indexBase = 0;
				switch (i)
				{
					case 0:
						mcParamData = MAINCONCEPT_VIDEOENCODING_PARAMETERS;
						encodeParams = mainconceptMap;
						// The group name stored on each holder is this separate string, not the
						// key under which the family's map is registered.
						videoEncodePrefix = Base64.insert("", 43 - 58);
						// Bands 10000, 20000 and 30000 keep setting indexes distinct across
						// families as long as no table reaches 10000 rows.
						indexBase = 10000;
						break;
					case 1:
						mcParamData = QUICKSYNC_VIDEOENCODING_PARAMETERS;
						encodeParams = quicksyncMap;
						videoEncodePrefix = FileChunk.getChars(85 + 86, "");
						indexBase = 20000;
						break;
					case 2:
						mcParamData = CUDA_VIDEOENCODING_PARAMETERS;
						encodeParams = cudaMap;
						videoEncodePrefix = Base64.insert("", -30 - -36);
						indexBase = 30000;
						break;
				}

				// Each row becomes one new holder, so holders are never shared between rows or
				// families.
				for (int j = 0; j < mcParamData.length; j++)
				{
					np = new TranscoderNativeParameterHolder();
					np.variableName = mcParamData[j][0];
					np.groupName = videoEncodePrefix;
					np.description = mcParamData[j][3];
					np.nativeType = mcParamData[j][2];
					// For example, row j = 5 of the table processed at i == 2 gets 30000 + 5 =
					// 30005. The index depends only on row position, not on the name.
					np.settingIndex = indexBase + j;

					// the type column may carry an array length after a delimiter
					int dataArrLength = 0;
					// Only the type column is parsed; the name, native type and description
					// columns are copied as they are.
					String dataType = mcParamData[j][1];
					int delimIndex = dataType.indexOf("");
					if (delimIndex >= 0)
					{
						// The text after the delimiter must be a decimal integer. For example, a
						// type column of the form T<delimiter>16 yields dataArrLength 16 and type
						// name T, while non-numeric text makes parseInt throw during class
						// initialization.
						dataArrLength = Integer.parseInt(dataType.substring(delimIndex + 1));
						// Only the text before the delimiter is compared against the known type
						// names below. Without this cut, a column carrying a length would match
						// none of them.
						dataType = dataType.substring(0, delimIndex);
					}
					// Type names are compared case-insensitively and mapped to codes 1 through 4.
					// A name matching none of them keeps code 0, and the resolve methods drop any
					// value whose dataType is 0.
					int iDataType = 0;
					if (dataType.equalsIgnoreCase(FileChunk.getChars(19 * 15, "")))
					{
						iDataType = 1;
					}
					else if (dataType.equalsIgnoreCase(FileChunk.getChars(19 - -58, "")))
					{
						iDataType = 2;
					}
					else if (dataType.equalsIgnoreCase(FileChunk.getChars(-7 - 62, "")))
					{
						iDataType = 3;
					}
					else if (dataType.equalsIgnoreCase(FileChunk.getChars(60 + 95, "")))
					{
						iDataType = 4;
					}
					np.dataType = iDataType;
					np.dataArrLength = dataArrLength;
					// The key is the lower-cased variable name, so two rows whose names differ
					// only in case, or repeat, overwrite each other: the later row wins and the
					// earlier row's settingIndex is no longer reachable through the map.
					encodeParams.put(np.variableName.toLowerCase(), np);
				}
			}
		}
	}

	/**
	 * Lookup by name alone. Text before the first delimiter, lower-cased, selects the family map;
	 * without a delimiter a fixed default key is used. The remaining name is not lower-cased here,
	 * unlike in the overload below, so it matches only if the caller already passes it in lower
	 * case. Returns null when the prefix has no map or the name is absent, and a null paramName
	 * throws NullPointerException.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName)
	{
		TranscoderNativeParameterHolder tanph = null;

		String videoEncoderPrefix = FileChunk.getChars(1091 / 237, "");
		int pos = paramName.indexOf("");
		if (pos >= 0)
		{
			videoEncoderPrefix = paramName.substring(0, pos).toLowerCase();
			paramName = paramName.substring(pos + 1);
		}

		Map<String, TranscoderNativeParameterHolder> videoParamDataMap = paramaterMapVideoEncode.get(videoEncoderPrefix);
		if (videoParamDataMap != null)
		{
			tanph = videoParamDataMap.get(paramName);
		}
		return tanph;
	}

	/**
	 * The implementation code picks the primary map. A prefix inside the name only selects a
	 * fallback map, searched when the primary map lacks the name, so a name prefixed with another
	 * family's key still resolves from the implementation's own map first. Returns null when
	 * neither map has the name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoEncodeParameter(String paramName, int imp)
	{
		TranscoderNativeParameterHolder tanph = null;

		// Implementation codes with no prefix (see videoEncodeImplementationToPrefix) get a fixed
		// fallback key, so the primary map may still be found for unmapped codes.
		String videoEncodeConfigPrefix = videoEncodeImplementationToPrefix(imp);
		if (videoEncodeConfigPrefix == null)
		{
			videoEncodeConfigPrefix = FileChunk.getChars(41 * 9, "");
		}

		// The prefix is lower-cased before get, so a registered outer key that is not lower case
		// would never be found here.
		Map<String, TranscoderNativeParameterHolder> videoParamDataMap = paramaterMapVideoEncode.get(videoEncodeConfigPrefix.toLowerCase());
		Map<String, TranscoderNativeParameterHolder> videoDefaultParamDataMap = null;

		int pos = paramName.indexOf("");
		if (pos >= 0)
		{
			// Only the part before the first delimiter selects the fallback map, and the name that
			// follows is looked up without that prefix.
			String encoderPrefix = paramName.substring(0, pos).toLowerCase();
			videoDefaultParamDataMap = paramaterMapVideoEncode.get(encoderPrefix);
			paramName = paramName.substring(pos + 1);
		}

		if (tanph == null)
		{
			if (videoParamDataMap != null)
			{
				// Both maps are searched with the lower-cased name, matching how the static block
				// built the encode keys.
				tanph = videoParamDataMap.get(paramName.toLowerCase());
			}
		}

		if (tanph == null)
		{
			if (videoDefaultParamDataMap != null)
			{
				tanph = videoDefaultParamDataMap.get(paramName.toLowerCase());
			}
		}

		return tanph;
	}

	/**
	 * Decode lookup with the same two-step order as encode: the map under a fixed decode key
	 * first, then the map named by the prefix in paramName. Both maps can be the same shared
	 * instance, in which case the second search repeats the first with the same name.
	 */
	public static TranscoderNativeParameterHolder lookupVideoDecodeParameter(String paramName, int imp)
	{
		TranscoderNativeParameterHolder tanph = null;

		String videoDecodeConfigPrefix = Base64.insert("", 583 / 186);
		Map<String, TranscoderNativeParameterHolder> videoParamDataMap = paramaterMapVideoDecode.get(videoDecodeConfigPrefix);
		Map<String, TranscoderNativeParameterHolder> videoDefaultParamDataMap = null;

		// As in the encode lookups, a name without a delimiter skips the fallback map and is
		// looked up whole.
		int pos = paramName.indexOf("");
		if (pos >= 0)
		{
			String decoderPrefix = paramName.substring(0, pos).toLowerCase();
			videoDefaultParamDataMap = paramaterMapVideoDecode.get(decoderPrefix);
			paramName = paramName.substring(pos + 1);
		}

		if (tanph == null)
		{
			if (videoParamDataMap != null)
			{
				tanph = videoParamDataMap.get(paramName.toLowerCase());
			}
		}

		if (tanph == null)
		{
			if (videoDefaultParamDataMap != null)
			{
				tanph = videoDefaultParamDataMap.get(paramName.toLowerCase());
			}
		}

		return tanph;
	}

	/**
	 * Maps implementation codes to encoder prefix keys: 0 has its own prefix, 1 and 4 share one, 2
	 * and 5 share one. Any other code, such as 3, 6 or a negative number, returns null, and
	 * callers handle that themselves: the two-argument lookup substitutes a fallback key, while
	 * the list method returns an empty list.
	 */
	public static String videoEncodeImplementationToPrefix(int imp)
	{
		String videoEncodePrefix = null;
		switch (imp)
		{
			case 0:
				videoEncodePrefix = Base64.insert("", 29 - 23);
				break;
			case 1:
			case 4:
				videoEncodePrefix = Base64.insert("", 1299 / 212);
				break;
			case 2:
			case 5:
				videoEncodePrefix = FileChunk.getChars(25 * 41, "");
				break;
		}

		return videoEncodePrefix;
	}

	/**
	 * Copies the implementation's descriptors into a new list, so changes to the list do not touch
	 * the map, but the holders themselves are the shared instances stored in the map. The list
	 * follows HashMap iteration order, not table row order, so sort by settingIndex if row order
	 * is needed. Codes without a prefix or map give an empty list, never null.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoEncodeParameterListByImplementation(int imp, boolean transcoderMode)
	{
		List<TranscoderNativeParameterHolder> npList = new ArrayList<TranscoderNativeParameterHolder>();

		Map<String, TranscoderNativeParameterHolder> videoParamDataMap = null;
		String videoEncodeConfigPrefix = videoEncodeImplementationToPrefix(imp);
		if (videoEncodeConfigPrefix != null)
		{
			// Unlike the two-argument lookup, this method uses the prefix as returned, without
			// lower-casing it and without a fallback key.
			videoParamDataMap = paramaterMapVideoEncode.get(videoEncodeConfigPrefix);
		}

		if (videoParamDataMap != null)
			npList.addAll(videoParamDataMap.values());

		return npList;
	}

	/**
	 * Same copy-into-new-list pattern as the encode variant, reading the decode map under a fixed
	 * key regardless of imp. Returns an empty list when that key has no map.
	 */
	public static List<TranscoderNativeParameterHolder> getVideoDecodeParameterListByImplementation(int imp, boolean transcoderMode)
	{
		List<TranscoderNativeParameterHolder> npList = new ArrayList<TranscoderNativeParameterHolder>();
		Map<String, TranscoderNativeParameterHolder> videoDefaultParamDataMap = paramaterMapVideoDecode.get(Base64.insert("", 737 / 193));
		if (videoDefaultParamDataMap != null)
			npList.addAll(videoDefaultParamDataMap.values());
		return npList;
	}

	/**
	 * Resolves each entry of params into a typed decode value. The result is null, not an empty
	 * list, when params is empty or no entry resolves, so callers must check for null. Unknown
	 * names are logged and skipped. Output order follows the iteration order of params' key set. A
	 * null params map throws NullPointerException at size().
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoDecodeParameters(Map<String, String> params, int imp)
	{
		List<TranscoderNativeParameterValue> allValues = null;
		if (params.size() > 0)
		{
			for (String key : params.keySet())
			{
				String sParamValue = params.get(key);
				// Each key is passed to the lookup as it is, so an optional prefix in the key
				// chooses the fallback map.
				TranscoderNativeParameterHolder np = lookupVideoDecodeParameter(key, imp);
				if (np == null)
				{
					// A warning is logged and the entry skipped instead of failing, so one unknown
					// name does not stop the remaining parameters from resolving. The message text
					// joins two strings with the key repeated.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							Base64.insert("", 53 * 43) + key + FileChunk.getChars(18 + 115, "") + key);
					continue;
				}
				// Parsing the string value into the native representation is left to the holder. A
				// null result, or a result with dataType 0, is treated as unusable and silently
				// dropped without a log.
				TranscoderNativeParameterValue nativeParamValue = np.toParamValue(sParamValue);
				if (nativeParamValue == null || nativeParamValue.dataType == 0)
					continue;
				// The list is created on the first accepted value, which is why nothing accepted
				// means a null return.
				if (allValues == null)
					allValues = new ArrayList<TranscoderNativeParameterValue>();
				allValues.add(nativeParamValue);
			}
		}
		return allValues;
	}

	/**
	 * Encode counterpart of resolveVideoDecodeParameters with the same rules: null result when
	 * nothing resolves, warning and skip for unknown names, silent drop for null or type-0 values.
	 * imp selects the primary map through the two-argument lookup, so the same key can resolve to
	 * different descriptors for different implementation codes.
	 */
	public static List<TranscoderNativeParameterValue> resolveVideoEncodeParameters(Map<String, String> params, int imp)
	{
		List<TranscoderNativeParameterValue> allValues = null;
		if (params.size() > 0)
		{
			for (String key : params.keySet())
			{
				String sParamValue = params.get(key);
				// Keys may carry a prefix; the implementation's map is still searched first, and
				// the prefixed map only when that search finds nothing.
				TranscoderNativeParameterHolder np = lookupVideoEncodeParameter(key, imp);
				if (np == null)
				{
					// Logs the unresolved key and moves on, so the remaining parameters in the map
					// are still processed.
					WMSLoggerFactory.getLogger(TranscoderNativeParameterInfo.class).warn(
							Base64.insert("", 69 + 87) + key + Base64.insert("", 38 - -7) + key);
					continue;
				}
				// As in the decode path, the holder converts the string value, and a null or
				// type-0 result is skipped without a warning.
				TranscoderNativeParameterValue nativeParamValue = np.toParamValue(sParamValue);
				if (nativeParamValue == null || nativeParamValue.dataType == 0)
					continue;
				if (allValues == null)
					allValues = new ArrayList<TranscoderNativeParameterValue>();
				allValues.add(nativeParamValue);
			}
		}
		return allValues;
	}
}
