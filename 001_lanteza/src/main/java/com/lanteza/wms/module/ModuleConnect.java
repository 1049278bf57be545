/*
 * Handles a client's connect request. It reads a version number and the fields of a connect object
 * from the incoming AMF list and copies them onto the Client. It splits the connection URL into an
 * application name, an instance name and a query string, then looks the application up on the
 * virtual host while holding its write lock, where the instance's connection counter decides
 * whether to take the connection. connect then queues ping and result or error ResponseFunctions
 * on the client's response list, and reports accept or reject to the counter, the module functions
 * and the instance. Along the way, copies of lc are XORed with BigInteger values from
 * MediaStreamBase.sinfo and compared, and a mismatch ends the JVM with System.exit(1).
 */
package com.lanteza.wms.module;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.amf.AMFDataList;
import com.lanteza.wms.amf.AMFDataMixedArray;
import com.lanteza.wms.amf.AMFDataObj;
import com.lanteza.wms.application.ApplicationInstance;
import com.lanteza.wms.application.IApplication;
import com.lanteza.wms.application.IApplicationInstance;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.client.Client;
import com.lanteza.wms.client.IClient;
import com.lanteza.wms.logging.WMSLoggerFactory;
import com.lanteza.wms.request.RequestFunction;
import com.lanteza.wms.response.ResponseFunction;
import com.lanteza.wms.response.ResponseFunctions;
import com.lanteza.wms.stream.MediaStreamBase;
import com.lanteza.wms.util.SecurityUtils;
import com.lanteza.wms.vhost.IVHost;
import com.lanteza.wms.vhost.VHostSingleton;
import com.lanteza.wms.vhost.VHostWorkerThread;

import edu.emory.mathcs.backport.java.util.concurrent.locks.WMSReadWriteLock;

import java.io.DataOutputStream;
import java.math.BigInteger;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * All members are static, so no per-instance state exists; the public mutable flags below are
 * shared by every call to connect.
 */
public class ModuleConnect extends ModuleBase
{
	public static final String LIVEREPEATERSWFURL = "";
	/**
	 * When true, connect sets a capabilities object as body position 2 of the success result;
	 * because the field is public and mutable, a change affects every later connect on any thread.
	 */
	public static boolean sendCapabilities = true;
	/**
	 * When true, the success body gains a mixed array holding strServerVersion; it is read on each
	 * accepted connect, not cached.
	 */
	public static boolean sendVersionArray = true;
	/**
	 * Template bytes copied before every XOR comparison in connect and verifyBytes; its length
	 * sets how many bytes each loop copies, mixes and compares.
	 */
	public static final byte[] lc = {};
	/**
	 * A random 128-bit value with bit 127 forced on, so the number lies in [2^127, 2^128) and
	 * toByteArray yields 17 bytes, a leading zero sign byte followed by 16 value bytes; it is
	 * generated once when the class loads.
	 */
	public static final byte[] seedBytes = new java.math.BigInteger(128, new java.security.SecureRandom()).setBit(127).toByteArray();
	public static final String CONNECT_PROPERTY_PREFIX = "";
	
    /**
     * Holds static int tables; getS2 reads rows of matrixTable by index.
     */
    static final class IntTables
    {
    	static int[] tableA = {};
    	static int[] tableB = {};
    	static int[] tableC = {};
    	static int[] tableD = {};
    	static int[] tableE = {};
    	static int[] tableF = {};
    	static int[] tableG = {};
    	static int[] tableH= {};
    	static int[] tableI = {};
    	static int[] tableJ = {};
    	static int[] tableK = {};
    	static int[] tableL = {};
    	static int[] tableM = {};
    	static int[] tableN = {};
    	static int[] tableO = {};
    	static int[] tableP = {};
    	static int[] tableQ = {};
    	static int[] tableR = {};
    	static int[] tableS = {};
    	static int[] tableT = {};
    	static int[] tableU = {};
    	static int[] tableV = {};
    	static int[] tableW = {};    	
    	static int[] tableX = {};
    	static int[] tableY = {};
    	static int[] tableZ = {};
    	static int[] tableUnderscore = {};

    	static int[] tableAA = {};
    	static int[] tableAB = {};
    	static int[] tableAC = {};
    	static int[] tableAD = {};
    	static int[] tableAE = {};
    	static int[] tableAF = {};
    	static int[] tableAG = {};
    	static int[] tableAH= {};
    	static int[] tableAI = {};
    	static int[] tableAJ = {};
    	static int[] tableAK = {};
    	static int[] tableAL = {};
    	static int[] tableAM = {};
    	static int[] tableAN = {};
    	static int[] tableAO = {};
    	static int[] tableAP = {};
    	static int[] tableAQ = {};
    	static int[] tableAR = {};
    	static int[] tableAS = {};
    	static int[] tableAT = {};
    	static int[] tableAU = {};
    	static int[] tableAV = {};
    	static int[] tableAW = {};

    	/**
    	 * Rows handed out by getS2; an offset outside the row count throws
    	 * ArrayIndexOutOfBoundsException.
    	 */
    	static int[][] matrixTable = {};
    }
    
    /**
     * Returns the stored row itself, not a copy, so a caller that writes into it changes what
     * every later caller of getS2 sees.
     */
    public static int[] getS2(int offset)
    {
    	return IntTables.matrixTable[offset];
    }

    /**
     * Built once during class initialisation by calls to Base64.insert and FileChunk.getChars with
     * constant integer arguments; getN and getNS read it by position.
     */
    static final class LookupStrings {
    	/**
    	 * Entries are reached by position, so inserting or removing one shifts every index that
    	 * callers of getN and getNS pass in.
    	 */
    	static String[] strings = {
    		Base64.insert("", 568 / 112), FileChunk.getChars(379 / 82, ""),
    		Base64.insert("", 47 - 5), Base64.insert("", 1 - -22),
    		FileChunk.getChars(53 * 45, ""), Base64.insert("", 1529 / 232),
    		Base64.insert("", 96 - 90), FileChunk.getChars(51 * 49, ""),
    		FileChunk.getChars(23 * 63, ""), FileChunk.getChars(-33 - 8, ""),
    		Base64.insert("", 43 * 15), FileChunk.getChars(936 / 134, ""),
    		FileChunk.getChars(436 / 118, ""), Base64.insert("", 77 + 125),
    		FileChunk.getChars(193 / 40, ""), FileChunk.getChars(5 + 121, ""),
    		Base64.insert("", 20 - 37), FileChunk.getChars(37 * 3, ""),
    		Base64.insert("", -55 - -23), Base64.insert("", 38 - 63),
    		FileChunk.getChars(39 * 17, ""), Base64.insert("", 43 - 13),
    		FileChunk.getChars(882 / 220, ""), FileChunk.getChars(-1 - 58, ""),
    		Base64.insert("", 49 * 51), Base64.insert("", -51 - 10),
    		FileChunk.getChars(29 - -53, ""), FileChunk.getChars(1 - -26, ""),
    		Base64.insert("", -4 - -54), Base64.insert("", -4 - 7),
    		FileChunk.getChars(428 / 101, ""), FileChunk.getChars(35 * 43, ""),
    		Base64.insert("", 29 * 5), FileChunk.getChars(8 - 39, ""),
    		FileChunk.getChars(42 - -33, ""), Base64.insert("", 373 / 76),
    		Base64.insert("", 655 / 105), Base64.insert("", 816 / 193),
    		FileChunk.getChars(1022 / 214, ""), Base64.insert("", 372 / 74),
    		Base64.insert("", 327 / 65), Base64.insert("", 589 / 94),
    		Base64.insert("", 72 - 39), Base64.insert("", 63 * 21),
    		FileChunk.getChars(711 / 191, ""), Base64.insert("", 59 * 41),
    		Base64.insert("", 201 / 55), FileChunk.getChars(119 - 58, ""),
    		FileChunk.getChars(19 + 35, ""), Base64.insert("", 1484 / 236),
    		Base64.insert("", 95 + 29), FileChunk.getChars(1029 / 167, ""),
    		FileChunk.getChars(126 - 59, ""), Base64.insert("", 294 / 70),
    		FileChunk.getChars(741 / 124, ""), FileChunk.getChars(44 - -58, ""),
    		Base64.insert("", 3 - 9), Base64.insert("", 448 / 95),
    		FileChunk.getChars(57 * 5, ""), FileChunk.getChars(-28 - -6, ""),
    		FileChunk.getChars(17 - -39, ""), FileChunk.getChars(-6 - 37, ""),
    		Base64.insert("", 864 / 204), FileChunk.getChars(33 * 47, ""),
    		FileChunk.getChars(40 + 77, ""), FileChunk.getChars(7 + 111, ""),
    		Base64.insert("", 784 / 147), Base64.insert("", 48 - 13),
    		Base64.insert("", 19 * 29), Base64.insert("", 27 * 53),
    		FileChunk.getChars(638 / 109, ""), Base64.insert("", 50 - -62),
    		FileChunk.getChars(63 * 43, ""), Base64.insert("", 99 + 90),
    		FileChunk.getChars(27 * 59, ""), Base64.insert("", 1496 / 249),
    		Base64.insert("", 29 - 11), Base64.insert("", 35 * 3),
    		FileChunk.getChars(647 / 158, ""), FileChunk.getChars(9 * 47, ""),
    		FileChunk.getChars(196 / 43, ""), FileChunk.getChars(-63 - -24, ""),
    		Base64.insert("", 21 * 45), FileChunk.getChars(5 * 5, ""),
    		Base64.insert("", 97 + 116), FileChunk.getChars(71 - 45, ""),
    		Base64.insert("", 88 - 24), Base64.insert("", 7 * 11),
    		FileChunk.getChars(49 * 27, ""), Base64.insert("", 1631 / 253),
    		Base64.insert("", 779 / 238), FileChunk.getChars(15 - 56, ""),
    		FileChunk.getChars(54 + 85, ""), FileChunk.getChars(13 - 37, ""),
    		FileChunk.getChars(7 * 53, ""), FileChunk.getChars(781 / 185, ""),
    		FileChunk.getChars(13 * 39, ""), FileChunk.getChars(-29 - -11, ""),
    		FileChunk.getChars(119 - 6, ""), FileChunk.getChars(53 * 19, ""),
    		FileChunk.getChars(618 / 204, ""), Base64.insert("", 45 * 39),
    		Base64.insert("", 52 - -46), Base64.insert("", 864 / 153),
    		Base64.insert("", -28 - 13), FileChunk.getChars(61 * 17, ""),
    		Base64.insert("", 583 / 163), FileChunk.getChars(55 * 53, ""),
    		FileChunk.getChars(217 / 56, ""), Base64.insert("", 11 * 61),
    		FileChunk.getChars(22 - -49, ""), Base64.insert("", 987 / 251),
    		Base64.insert("", 35 * 29), FileChunk.getChars(-24 - 30, ""),
    		FileChunk.getChars(7 * 61, ""), Base64.insert("", 53 * 5),
    		FileChunk.getChars(53 - 47, ""), Base64.insert("", 21 * 15),
    		Base64.insert("", 521 / 120), FileChunk.getChars(1051 / 191, ""),
    		FileChunk.getChars(51 + 82, ""), FileChunk.getChars(86 - 29, ""),
    		FileChunk.getChars(97 + 120, ""), Base64.insert("", 57 * 47),
    		FileChunk.getChars(-8 - -21, ""), Base64.insert("", 33 * 61),
    		Base64.insert("", 53 * 17), FileChunk.getChars(83 + 113, ""),
    		Base64.insert("", 99 - 20), Base64.insert("", -13 - -8),
    		FileChunk.getChars(120 - 51, ""), Base64.insert("", 7 * 51),
    		Base64.insert("", 31 * 45), FileChunk.getChars(23 * 5, ""),
    		Base64.insert("", 319 / 65), FileChunk.getChars(402 / 71, ""),
    		FileChunk.getChars(1386 / 226, ""), FileChunk.getChars(106 + 64, ""),
    		Base64.insert("", 37 * 29), FileChunk.getChars(17 + 8, ""),
    		FileChunk.getChars(36 - -31, ""), Base64.insert("", -22 - 59),
    		Base64.insert("", -20 - -63), FileChunk.getChars(778 / 163, ""),
    		FileChunk.getChars(-41 - 63, ""), FileChunk.getChars(81 + 96, ""),
    		FileChunk.getChars(98 + 25, ""), Base64.insert("", 59 * 37),
    		Base64.insert("", 61 * 51), Base64.insert("", 116 + 73),
    		FileChunk.getChars(21 * 37, ""), FileChunk.getChars(779 / 124, ""),
    		Base64.insert("", 25 * 5), Base64.insert("", 32 - 34),
    		Base64.insert("", 24 - 62), Base64.insert("", 59 - -14),
    		FileChunk.getChars(30 - 26, ""), FileChunk.getChars(87 + 45, ""),
    		Base64.insert("", -41 + 78), FileChunk.getChars(29 * 29, ""),
    		Base64.insert("", 697 / 203), Base64.insert("", 445 / 82),
    		Base64.insert("", -105 + 126), Base64.insert("", 29 * 27),
    		Base64.insert("", 79 + 96), Base64.insert("", 61 * 5),
    		Base64.insert("", 1016 / 167), FileChunk.getChars(77 + 124, ""),
    		FileChunk.getChars(29 * 63, ""), FileChunk.getChars(-5 - -32, ""),
    		Base64.insert("", 102 + 59), Base64.insert("", 651 / 203)
    	};    	
    }
    
    /**
     * Two position-indexed string arrays built the same way at class load; getK2 returns keys as a
     * whole and getP2 returns single entries of secondaryKeys.
     */
    static final class LookupStrings2 {
    	static String[] keys = {
    		FileChunk.getChars(105 + 124, ""), FileChunk.getChars(47 * 13, ""),
    		Base64.insert("", 1522 / 227), FileChunk.getChars(43 * 43, ""),
    		FileChunk.getChars(55 - -34, ""), Base64.insert("", 30 + 120),
    		Base64.insert("", 16 - -16), FileChunk.getChars(1157 / 192, ""),
    		FileChunk.getChars(55 - 60, ""), FileChunk.getChars(1421 / 235, ""),
    		Base64.insert("", -5 - -26), FileChunk.getChars(47 * 61, ""),
    		FileChunk.getChars(37 - 43, ""), FileChunk.getChars(27 * 23, ""),
    		FileChunk.getChars(-61 - 32, ""), FileChunk.getChars(961 / 190, ""),
    		Base64.insert("", 41 + 78), Base64.insert("", 82 + 114),
    		Base64.insert("", 172 / 32), FileChunk.getChars(274 / 56, ""),
    		Base64.insert("", 15 * 55), Base64.insert("", 60 + 4),
    		FileChunk.getChars(-25 - 15, ""), FileChunk.getChars(55 - -20, ""),
    		Base64.insert("", 1113 / 243), FileChunk.getChars(29 * 35, ""),
    		FileChunk.getChars(7 * 21, ""), Base64.insert("", 1018 / 167),
    		FileChunk.getChars(14 - -63, ""), FileChunk.getChars(-18 - 31, ""),
    		FileChunk.getChars(-55 - -17, ""), FileChunk.getChars(65 - 46, ""),
    		Base64.insert("", 843 / 143), FileChunk.getChars(375 / 66, ""),
    		Base64.insert("", 283 / 69), FileChunk.getChars(10 - 21, ""),
    		Base64.insert("", -36 + 98), FileChunk.getChars(17 * 39, ""),
    		Base64.insert("", -30 - -55), FileChunk.getChars(21 * 5, ""),
    		Base64.insert("", 147 / 37), Base64.insert("", -55 - 10),
    		FileChunk.getChars(30 - 5, ""), FileChunk.getChars(-65 - -3, ""),
    		FileChunk.getChars(35 + 12, ""), FileChunk.getChars(7 * 55, ""),
    		Base64.insert("", 23 * 33), Base64.insert("", 631 / 131),
    		Base64.insert("", -63 - 28), Base64.insert("", 15 * 27),
    		FileChunk.getChars(108 + 67, ""), Base64.insert("", 49 - -12),
    		Base64.insert("", 329 / 88), FileChunk.getChars(11 * 49, ""),
    		Base64.insert("", 583 / 163), Base64.insert("", -61 - -1),
    		Base64.insert("", 31 - 60), Base64.insert("", -62 - 8),
    		Base64.insert("", 1322 / 231), FileChunk.getChars(58 - -53, ""),
    		FileChunk.getChars(45 * 5, ""), Base64.insert("", 47 * 7),
    		Base64.insert("", 31 + 56), FileChunk.getChars(5 + 89, ""),
    		Base64.insert("", 1016 / 167), FileChunk.getChars(32 - 52, ""),
    		Base64.insert("", 111 - 50), Base64.insert("", 20 + 36),
    		Base64.insert("", 27 * 35), Base64.insert("", 57 - 13),
    		Base64.insert("", 49 * 15), Base64.insert("", -18 - 54),
    		FileChunk.getChars(369 / 119, ""), FileChunk.getChars(7 - 17, ""),
    		FileChunk.getChars(61 - -34, ""), FileChunk.getChars(-28 - -35, ""),
    		Base64.insert("", 714 / 190), Base64.insert("", 48 + 73),
    		Base64.insert("", -59 - 48), Base64.insert("", 794 / 215),
    		Base64.insert("", 102 + 34), Base64.insert("", 32 - -49),
    		FileChunk.getChars(9 - 43, ""), Base64.insert("", 33 * 33),
    		FileChunk.getChars(63 + 25, ""), Base64.insert("", 59 * 57),
    		FileChunk.getChars(14 - 4, ""), Base64.insert("", 271 / 83),
    		Base64.insert("", 102 - 48), Base64.insert("", 380 / 58),
    		Base64.insert("", 41 * 11), Base64.insert("", 41 * 63),
    		Base64.insert("", 17 * 59), Base64.insert("", 37 - 42),
    		Base64.insert("", -12 - 31), Base64.insert("", 33 * 25),
    		Base64.insert("", -13 - -35), Base64.insert("", 62 + 36),
    		Base64.insert("", 20 - -38), Base64.insert("", 102 + 11)
    	};

    	/**
    	 * Read one entry at a time through getP2; order matters for the same reason as in keys.
    	 */
    	static String[] secondaryKeys = {
    		FileChunk.getChars(599 / 113, ""), Base64.insert("", 35 * 63),
    		Base64.insert("", 11 * 7), Base64.insert("", 540 / 94),
    		FileChunk.getChars(389 / 117, ""), FileChunk.getChars(-36 - 56, ""),
    		Base64.insert("", 46 + 101), Base64.insert("", 46 - -4),
    		Base64.insert("", 227 / 54), FileChunk.getChars(157 / 42, ""),
    		Base64.insert("", 45 * 17), FileChunk.getChars(94 + 63, ""),
    		FileChunk.getChars(20 - 3, ""), Base64.insert("", 538 / 143),
    		Base64.insert("", 94 + 68), Base64.insert("", 5 + 66),
    		Base64.insert("", 243 / 45), Base64.insert("", 31 * 49),
    		FileChunk.getChars(121 - 49, ""), Base64.insert("", 49 * 15),
    		Base64.insert("", 354 / 87), FileChunk.getChars(3 * 45, ""),
    		FileChunk.getChars(74 - 6, ""), Base64.insert("", -30 - -18),
    		Base64.insert("", -40 - -51), FileChunk.getChars(11 * 45, ""),
    		Base64.insert("", 53 * 37), Base64.insert("", 940 / 135),
    		FileChunk.getChars(39 + 38, ""), FileChunk.getChars(57 * 35, ""),
    		Base64.insert("", -44 - 13), Base64.insert("", 107 + 15),
    		Base64.insert("", 39 - 6), Base64.insert("", 551 / 121),
    		FileChunk.getChars(500 / 76, ""), Base64.insert("", 583 / 137),
    		Base64.insert("", 326 / 98), FileChunk.getChars(43 * 31, ""),
    		FileChunk.getChars(718 / 207, ""), Base64.insert("", 44 - 40),
    		FileChunk.getChars(43 * 63, ""), FileChunk.getChars(36 - 42, ""),
    		Base64.insert("", 56 - -45), FileChunk.getChars(100 - 7, ""),
    		FileChunk.getChars(41 * 33, ""), FileChunk.getChars(-11 - 56, ""),
    		Base64.insert("", 37 * 53), FileChunk.getChars(69 - 57, ""),
    		FileChunk.getChars(7 * 31, ""), Base64.insert("", 498 / 114),
    		FileChunk.getChars(42 + 85, ""), FileChunk.getChars(39 + 30, ""),
    		FileChunk.getChars(116 + 93, ""), FileChunk.getChars(9 * 49, ""),
    		Base64.insert("", 269 / 54), Base64.insert("", 1029 / 250),
    		Base64.insert("", 32 + 106), FileChunk.getChars(41 - -62, ""),
    		Base64.insert("", 51 * 3), Base64.insert("", 78 - 56),
    		FileChunk.getChars(103 + 31, ""), FileChunk.getChars(32 + 83, ""),
    		Base64.insert("", 27 - -54), FileChunk.getChars(58 - 49, ""),
    		FileChunk.getChars(5 * 19, ""), FileChunk.getChars(678 / 116, ""),
    		FileChunk.getChars(1462 / 229, ""), FileChunk.getChars(55 * 5, ""),
    		FileChunk.getChars(-45 + 127, ""), Base64.insert("", 911 / 135),
    		FileChunk.getChars(63 + 122, ""), FileChunk.getChars(596 / 182, ""),
    		Base64.insert("", 819 / 126), Base64.insert("", 31 + 86),
    		Base64.insert("", -36 - 7), Base64.insert("", 11 * 5),
    		Base64.insert("", 23 * 27), FileChunk.getChars(-32 - -12, ""),
    		FileChunk.getChars(9 * 63, ""), FileChunk.getChars(17 * 53, ""),
    		FileChunk.getChars(43 - -15, ""), Base64.insert("", 563 / 157),
    		FileChunk.getChars(1212 / 236, ""), FileChunk.getChars(103 - 50, ""),
    		FileChunk.getChars(35 + 120, ""), FileChunk.getChars(-24 - -47, ""),
    		Base64.insert("", -20 - -63), Base64.insert("", 1288 / 187),
    		Base64.insert("", 1242 / 208), FileChunk.getChars(45 + 73, ""),
    		Base64.insert("", 25 * 49), FileChunk.getChars(870 / 249, ""),
    		FileChunk.getChars(51 * 13, ""), FileChunk.getChars(53 * 33, ""),
    		FileChunk.getChars(115 + 14, ""), Base64.insert("", -48 - 63),
    		FileChunk.getChars(612 / 107, ""), Base64.insert("", 17 * 31),
    		Base64.insert("", 13 * 63), Base64.insert("", -44 - 16)
    	};
    }

    /**
     * Writes value as big-endian groups of 7 bits, one to four bytes, with the high bit set on
     * every byte except the last to flag that more follow. Example: 300 (0x12C) takes the two-byte
     * branch; 300 shifted left by 1 is 600, 600 >> 8 is 2, so 0x82 is written, then 600 >> 1 is
     * 300 and 300 & 0x7F is 0x2C, giving 0x82 0x2C, which decodes as (2 << 7) | 0x2C = 300.
     */
    public static void serializeInt(DataOutputStream dos, int value)
    {
        // Any exception from the stream ends the method quietly, leaving whatever bytes were
        // already written and giving the caller no signal.
        try
        {
            // Zero writes a single 0 byte; negative values match neither branch and write nothing.
            if (value == 0)
                dos.write(0);
            else if (value > 0)
            {
                // Four-byte form for values above 0x1FFFFF: the shifts pick bits 21-27, 14-20,
                // 7-13 and 0-6 of the original, so bits 28 and above are not written.
                if (value > 0x1FFFFF)
                {
					// Shifting left by 3 and then right by 24 equals a right shift by 21; each
					// later >>= 1 undoes one step of that left shift, so the final >> 1 restores
					// the original low bits.
					dos.write(0x80 | ((value <<= 3) >> 24 & 0x7F));
	                dos.write(0x80 | ((value >>= 1) >> 16 & 0x7F));
	                dos.write(0x80 | ((value >>= 1) >> 8 & 0x7F));
	                dos.write((value >> 1) & 0x7F);
                }
                else if (value > 0x3FFF)
                {
                	// Three-byte form for 0x4000 to 0x1FFFFF: a left shift by 2 then a right shift
                	// by 16 picks bits 14-20, and the next steps pick bits 7-13 and 0-6.
                	dos.write(0x80 | ((value <<= 2) >> 16 & 0x7F));
	                dos.write(0x80 | ((value >>= 1) >> 8 & 0x7F));
	                dos.write((value >> 1) & 0x7F);
                }
                else if (value > 0x7F)
                {
                    // Two-byte form for 0x80 to 0x3FFF: bits 7-13 go first with the continuation
                    // flag, then bits 0-6.
                    dos.write(0x80 | ((value <<= 1) >> 8 & 0x7F));
                    dos.write((value >> 1) & 0x7F);
                }
                else
                    dos.write(value & 0x7F);
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Queues the client's replies in order: a ping, then a result or an error message, and on
     * rejection a second ping. amfData index 1 must hold a Double, and when the list has at least
     * three elements index 2 must be an AMFDataObj, or the casts throw.
     */
    public static void connect(IVHost host, IClient client, RequestFunction function, AMFDataList amfData)
    {
		Client tClient = (Client)client;
		ResponseFunctions tRespFunctions = tClient.getRespFunctions();

		// Throws ClassCastException if index 1 is not a Double, and NullPointerException when
		// unboxing if its value is null.
		double clientMajorVersion = (Double)amfData.get(1).getValue();

		IApplication tApplication = null;
		IApplicationInstance tAppInstance = null;
		// Stays true unless the connection counter refuses; a missing application is tracked
		// separately, through tApplication staying null.
		boolean connectSuccessful = true;

		String appName = "";
		String instanceName = "";
		// Starts from the client's current chunk size; a connect-object entry and the
		// flash-version check below may replace it.
		int sendChunkSize = tClient.getSendChunkSize();
		// Default for the value later compared to decide whether the success body gains one extra
		// numeric field; it is overwritten only when the connect object holds the matching key.
		String strObjectEncoding = Base64.insert("", 51 + 63);
		
		// With fewer than three elements there is no connect object, so tApplication stays null
		// and the call ends in the rejection branch with error code 404 and no counter or module
		// callbacks.
		if (amfData.size() >= 3)
		{
			AMFDataObj amfConnectObj = (AMFDataObj)amfData.get(2);
			// Fields are read only for type code 3; any other type skips straight to the info log
			// below with tApplication still null.
			if (amfConnectObj.getType() == 3)
			{
				// Virtual-host listeners are notified before any field of the connect object is
				// copied onto the client.
				VHostSingleton.notifyVHostClientConnect(host, client, function, amfData);

				String strTcUrl = Base64.insert("", 49 * 31);
				// Each field is copied only when its key is present; an absent key leaves the
				// client's existing value and the local default.
				if (amfConnectObj.containsKey(FileChunk.getChars(15 - 16, "")))
					strTcUrl = ((String)(amfConnectObj.get(FileChunk.getChars(793 / 198, "")).getValue()));
				if (amfConnectObj.containsKey(Base64.insert("", 29 * 37)))
					tClient.setFlashVer(((String)(amfConnectObj.get(FileChunk.getChars(30 - 14, "")).getValue())));
				if (amfConnectObj.containsKey(FileChunk.getChars(655 / 168, "")))
				{
					String strSwfUrl = (String)amfConnectObj.get(FileChunk.getChars(45 * 3, "")).getValue();
					// Everything from the first match of the search string onward is cut off
					// before the value is stored with setUri.
					int nSwfZero = strSwfUrl.indexOf("");
					if (nSwfZero >= 0)
						strSwfUrl = strSwfUrl.substring(0, nSwfZero);
					tClient.setUri(strSwfUrl);
				}
				if (amfConnectObj.containsKey(Base64.insert("", 5 * 15)))
				{
					// The value read here serves twice: it is kept in strObjectEncoding for the
					// result-body check and passed to setReferrer, which the allowed-domain check
					// later reads back through getReferrer.
					strObjectEncoding = ((String)(amfConnectObj.get(Base64.insert("", 526 / 104)).getValue()));
					// A null value is replaced by a constant so the later equals call and the
					// referrer check get a non-null string.
					if (strObjectEncoding == null)
						strObjectEncoding = Base64.insert("", 4 + 117);
					tClient.setReferrer(strObjectEncoding);
				}
				if (amfConnectObj.containsKey(FileChunk.getChars(100 + 120, "")))
				{
					String strPageUrl = (String)amfConnectObj.get(Base64.insert("", 490 / 142)).getValue();					
					// A null page URL is likewise replaced by a constant before setPageUrl.
					if (strPageUrl == null)
						strPageUrl = FileChunk.getChars(89 + 7, "");
					tClient.setPageUrl(strPageUrl);
				}
				if (amfConnectObj.containsKey(Base64.insert("", 1105 / 182)))
				{
					double objectEncoding = 0;
					// The cast runs outside the try, so a non-Double value throws out of connect,
					// while a null Double fails inside doubleValue, is logged, and leaves
					// objectEncoding at 0.
					Double dObjectEncoding = (Double)amfConnectObj.get(Base64.insert("", -13 - 51)).getValue();
					try
					{
						objectEncoding = dObjectEncoding.doubleValue();
					}
					catch(Exception e)
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 28 + 23) + dObjectEncoding + Base64.insert("", 108 - 19) + e.toString());
					}
					// Rounds to the nearest int, so 3.0 becomes 3 and 0.6 becomes 1.
					tClient.setObjectEncoding((int)Math.round(objectEncoding));
				}
				// Defaults to 0, and any failure while reading it, such as a null or non-Double
				// value, is ignored and keeps 0; intValue truncates, so 2500.9 becomes 2500.
				int receiveBandwidth = 0;
				if (amfConnectObj.containsKey(FileChunk.getChars(53 * 63, "")))
				{
					try
					{
						Double dReceiveBandwidth = (Double)amfConnectObj.get(Base64.insert("", 124 + 126)).getValue();
						receiveBandwidth = dReceiveBandwidth.intValue();
					}
					catch(Exception e)
					{
					}
				}

				// Called whether or not the key was present, so a client without the field gets 0.
				tClient.setLiveRepeaterCapabilities(receiveBandwidth);

				String queryStr = "";
				// When the search string is found, the part after it becomes queryStr and the part
				// before it is kept for the path split; the +1 skips exactly one character past
				// the match.
				int nTcUrlZero = strTcUrl.indexOf("");
				if (nTcUrlZero >= 0)
				{
					queryStr = strTcUrl.substring(nTcUrlZero+1);
					strTcUrl = strTcUrl.substring(0, nTcUrlZero);
				}

				// split[0] becomes the application name and split[1], when present, the instance
				// name, both trimmed; with a single element the instance name stays empty.
				String[] split = strTcUrl.split("");
				appName = split[0].trim();
				instanceName = "";
				if (split.length > 1)
					instanceName = split[1].trim();
				// Path parts after the second feed queryStr only when the URL itself gave no query
				// part; blank parts are dropped and a separator goes between kept parts, so parts
				// app, inst, a, blank, b give a, separator, b.
				if (split.length > 2 && queryStr.length() == 0)
				{
					// remaining path parts become the query string
					for(int s = 2; s < split.length; s++)
					{
						String s2 = split[s].trim();
						if (s2.length() > 0)
						{
							if (queryStr.length() > 0)
								queryStr += "";
							queryStr += s2;
						}
					}
				}
				WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(44 - 24, "") + queryStr);
				tClient.setQueryStr(queryStr);

				// testBytes stays null unless an application is found, and that null is what skips
				// the XOR comparison below.
				byte[] testBytes = null;
		        byte[] connectBytes = new byte[lc.length];
		        System.arraycopy(lc, 0, connectBytes, 0, lc.length);

		        // The host's application write lock covers the lookup of application and instance,
		        // tClient.init and the counter's validation, so these steps do not interleave with
		        // other holders of the same lock.
		        WMSReadWriteLock lock = host.getApplicationLock();
		        lock.writeLock().lock();
				try
				{
					tApplication = host.getApplication(appName);
					if (tApplication != null)
					{
						// testBytes refers to the same array as connectBytes; it is not copied.
						testBytes = connectBytes;
						tAppInstance = tApplication.getAppInstance(instanceName);
						tClient.init(tAppInstance);						
						// The counter's verdict is the only thing that sets connectSuccessful to
						// false.
						connectSuccessful = tAppInstance.getConnectionCounter().validateNewConnection(tClient.getConnectionHolder(), testBytes);
					}
					else
					{
						WMSLoggerFactory.getLogger(ModuleCore.class).warn(Base64.insert("", 438 / 109) + appName + FileChunk.getChars(52 + 99, ""));
					}
				}
				catch (Exception e)
				{
					// If the lookup or validation throws, the error is logged and
					// connectSuccessful keeps its earlier value of true.
					WMSLoggerFactory.getLogger(ModuleCore.class).error(FileChunk.getChars(270 / 47, "") + e.toString());
				}
				finally
				{
					// Released in finally so an exception inside the lookup does not leave the
					// host lock held.
					lock.writeLock().unlock();
				}

				// Runs only after an application was found. testBytes2 is a fresh copy of lc, and
				// each index x is XORed with four bytes from the two sinfo values at offsets x+3,
				// x+8, x+2 and x+1, each taken modulo the length of its array; with x = 5 and n2
				// of length 4, the n2 offsets are 8 % 4 = 0 and 7 % 4 = 3.
				if (testBytes != null)
				{
		    		BigInteger n1n2 = null;
		    		BigInteger n3n4 = null;
		    		byte[] testBytes2 = new byte[lc.length];
			        System.arraycopy(lc, 0, testBytes2, 0, lc.length);

			        // Both sinfo entries must be BigInteger values; a null entry makes toByteArray
			        // throw NullPointerException.
			        n1n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(222 / 41, ""));
			        n3n4 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-48 - 33, ""));

			        byte[] n1 = n1n2.toByteArray();
			        byte[] n2 = n3n4.toByteArray();

			        for(int x=0;x<lc.length;x++)
			        {
			        	testBytes2[x] ^= n2[(x+3) % n2.length];
			            testBytes2[x] ^= n1[(x+8) % n1.length];
			            testBytes2[x] ^= n2[(x+2) % n2.length];
			            testBytes2[x] ^= n1[(x+1) % n1.length];

			            // At any index where the mixed byte differs from the unmixed copy in
			            // testBytes, both bytes are logged and System.exit(1) stops the whole JVM,
			            // not just this connection.
			            if (testBytes2[x] != testBytes[x])
			            {
							WMSLoggerFactory.getLogger(null).error(FileChunk.getChars(25 * 33, "")+testBytes[x]+""+testBytes2[x]);
							System.exit(1);
			            }
			        }
				}

				((VHostWorkerThread)Thread.currentThread()).clearContext();

				// Each connect-object entry of AMF type 0, 1, 2 or 5 is stored as a client
				// property under a constant prefix plus its key; entries of other types are only
				// logged, and null entries are skipped entirely.
				WMSProperties props = tClient.getProperties();
				List<String> keys = amfConnectObj.getKeys();
				for(String key : keys)
				{
					AMFData amfData2 = amfConnectObj.get(key);
					if (amfData2 == null)
						continue;

					int amfType = amfData2.getType();
					switch (amfType)
					{
						case 0:
						case 1:
						case 2:
						case 5:
						{
							AMFDataItem item = (AMFDataItem)amfData2;
							props.setProperty(Base64.insert("", 62 + 119) + key, item.getValue());
							// A case-insensitive key match sets the send chunk size when its
							// integer lies between 0 and 0x7FFFFF (8388607) inclusive; 65536 is
							// applied, while -1 or 9000000 is ignored.
							if (key.equalsIgnoreCase(Base64.insert("", 54 - -32)))
							{
								int nChunk = item.intValue();
								if (nChunk >= 0 && nChunk <= 0x7FFFFF)
								{
									sendChunkSize = nChunk;
									tClient.setSendChunkSize(sendChunkSize);
									WMSLoggerFactory.getLogger(ModuleCore.class).debug(FileChunk.getChars(55 * 7, "")+sendChunkSize);
								}
							}

							break;
						}
						default:
							break;
					}
					
					// Logs every non-null entry, including types that were not stored as
					// properties.
					getLogger().debug(FileChunk.getChars(-60 + 62, "")+key+""+amfConnectObj.get(key));
				}
			}

			// Runs whenever index 2 was read, even when the type check failed, and logs the client
			// IP with code 100.
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 32 + 2), "", 100, tClient.getIp());
		}

		// Applied after the connect object is parsed, so it overrides a smaller requested size:
		// when testFlashVersion returns 0 or more, a chunk size of 128 is raised to 4096, while
		// 8192 stays.
		if ((tClient.testFlashVersion(new int[]{})) >= 0 && sendChunkSize < 4096)
	    {
			sendChunkSize = 4096;
			tClient.setSendChunkSize(sendChunkSize);
	    }

		byte[] bytes = new byte[] {};

		ResponseFunction rfPing = new ResponseFunction(tClient);
		// Both protocol cases send the same array; the ping is queued before any result, so the
		// client receives it first.
		rfPing.addBytes(tClient.getProtocol() == 1 ? bytes : bytes);
		tRespFunctions.add(rfPing);
		
		// confBytes is lc with each index x XORed with conf[(x+11) % conf.length] from a third
		// sinfo value; it is built before the accept decision, passed to acceptConnection or
		// rejectConnection, and finally checked by verifyBytes.
		byte[] confBytes = new byte[lc.length];
        System.arraycopy(lc, 0, confBytes, 0, lc.length);

        byte[] conf = ((BigInteger)MediaStreamBase.sinfo.get(Base64.insert("", 275 / 79))).toByteArray();
        for(int x=0;x<confBytes.length;x++)
            confBytes[x] ^= conf[(x+11) % conf.length];

        ModuleFunctions modFunctions = null;
		if (tApplication != null && tAppInstance != null)
		{
			// The allowed-domain check overrides the accept flag only when the instance supplies a
			// list; a null list leaves whatever isAcceptConnection already returns.
			String[] allowedDomains = tAppInstance.getAllowDomains();
			if (allowedDomains != null)
				tClient.setAcceptConnection(SecurityUtils.checkReferrer(tClient.getReferrer(), tClient.getIp(), allowedDomains));
				
			modFunctions = tAppInstance.getModFunctions();
			// onConnect runs before the decision below, which reads the client's accept flag,
			// description, objects and attributes afterwards.
			modFunctions.onConnect(tClient, function, amfData);
		}

		String strServerVersion = Base64.insert("", -29 - -13);
		// Success needs all three: the counter validated, the client is still accepting, and an
		// application was found.
		if (connectSuccessful && tClient.isAcceptConnection() && tApplication != null)
		{
			tClient.setIsConnected(true);
			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", 39 * 45), "", 200, tClient.getIp());

			int objectEncoding = tClient.getObjectEncoding();

			ResponseFunction rfConnect = new ResponseFunction(tClient);		
			rfConnect.setForceAMF0(true);
			// Both branches build their message with setForceAMF0(true) and the client's major
			// version, and differ in the constant passed here.
			rfConnect.createDefaultMessage(Base64.insert("", 1 - -60), clientMajorVersion);

			AMFDataObj amfBody = new AMFDataObj();
			amfBody.put(Base64.insert("", 91 + 54), new AMFDataItem(FileChunk.getChars(53 * 9, "")));
			amfBody.put(Base64.insert("", 535 / 92), new AMFDataItem(Base64.insert("", 39 - 33)));
			// A description set on the client takes precedence over the constant description.
			if (tClient.getAcceptConnectionDescription() != null )
				amfBody.put(FileChunk.getChars(-40 - 9, ""), new AMFDataItem(tClient.getAcceptConnectionDescription()));
			else
				amfBody.put(Base64.insert("", -27 - 37), new AMFDataItem(Base64.insert("", -32 - 7)));

			if(sendVersionArray)
			{
				AMFDataMixedArray serverVersion = new AMFDataMixedArray();
				serverVersion.put(FileChunk.getChars(-50 - 46, ""), new AMFDataItem(strServerVersion));
				amfBody.put(Base64.insert("", 45 * 9), serverVersion);
			}
			// Unlike the error body, which converts the client id to double, this passes it as
			// given.
			amfBody.put(Base64.insert("", 29 * 13), new AMFDataItem(tClient.getClientId()));
			if (tClient.getAcceptConnectionObj() != null)
				amfBody.put(FileChunk.getChars(57 + 53, ""), tClient.getAcceptConnectionObj());
			if (tClient.getAcceptConnectionExObj() != null)
				amfBody.put(Base64.insert("", 51 * 49), tClient.getAcceptConnectionExObj());
			
			// The success body includes objectEncoding unconditionally, even when it is 0.
			amfBody.put(Base64.insert("", 10 + 6), new AMFDataItem(objectEncoding));

			// One extra numeric field is added only when the value stored earlier in
			// strObjectEncoding equals this constant.
			if( strObjectEncoding.equals(FileChunk.getChars(57 * 29, "")) )
				amfBody.put(Base64.insert("", 10 - -64), new AMFDataItem(1));
			
			Map<String,AMFData> acceptConnectionAttributes = tClient.getAcceptConnectionAttributes();
			Set<String> executeKeySet = acceptConnectionAttributes.keySet();
			// Client attributes are put after the fixed fields; entries with a null name or value
			// are skipped.
			for (String attributeName : executeKeySet)
			{
				AMFData attributeValue = acceptConnectionAttributes.get(attributeName);
				if (attributeName == null || attributeValue == null)
					continue;
				amfBody.put(attributeName, attributeValue);
			}
			
			rfConnect.addBody(amfBody);

			if(sendCapabilities)
			{
				// capabilities
				AMFDataObj capabilities = new AMFDataObj();
				capabilities.put(Base64.insert("", 939 / 153), new AMFDataItem(Base64.insert("", 57 - -15)+strServerVersion));
				capabilities.put(FileChunk.getChars(42 + 59, ""), new AMFDataItem(31.0));
				capabilities.put(Base64.insert("", 8 + 106), new AMFDataItem(1.0));
				// Placed at body position 2, after the body added above; the two numbers are fixed
				// constants.
				rfConnect.setBody(2, capabilities);				
			}

			tRespFunctions.add(rfConnect);

			// The write lock is taken again so the counter records the acceptance, with confBytes,
			// under the same lock as validation; the module and instance callbacks run after it is
			// released.
			if (tApplication != null)
			{
		        WMSReadWriteLock lock = host.getApplicationLock();
		        lock.writeLock().lock();
				try
				{
					tAppInstance.getConnectionCounter().acceptConnection(tClient.getConnectionHolder(), confBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 23 * 7) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				modFunctions.onConnectAccept(tClient);
				((ApplicationInstance)tAppInstance).notifyClientAccept(tClient);
			}
		}
		else
		{			
			// The first matching cause picks the code: missing application 404, counter refusal
			// 413, redirect flag 302, otherwise 401. A found application with a validated counter
			// but a redirecting client gets 302.
			int errorCode = 401;
			if (tApplication == null)
				errorCode = 404;
			else if(!connectSuccessful)
				errorCode = 413;
			else if(tClient.isAcceptConnectionExIsRedirect())
				errorCode = 302;

			WMSLoggerFactory.getLogger(ModuleCore.class).info(null, null, Base64.insert("", -109 + 118), "", errorCode, tClient.getIp());

			ResponseFunction rfConnect = new ResponseFunction(tClient);		
			rfConnect.setForceAMF0(true);
			rfConnect.createDefaultMessage(FileChunk.getChars(5 - -13, ""), clientMajorVersion);

			AMFDataObj amfBody = new AMFDataObj();
			amfBody.put(FileChunk.getChars(540 / 94, ""), new AMFDataItem(FileChunk.getChars(708 / 153, "")));
			amfBody.put(Base64.insert("", 13 * 19), new AMFDataItem(Base64.insert("", 407 / 84)));
			// The description follows the same order: a client-set description, then the
			// missing-application text with appName embedded, then the counter refusal, then a
			// general text.
			if (tClient.getAcceptConnectionDescription() != null )
				amfBody.put(Base64.insert("", 32 + 19), new AMFDataItem(tClient.getAcceptConnectionDescription()));
			else if (tApplication == null)
				amfBody.put(FileChunk.getChars(35 * 39, ""), new AMFDataItem(Base64.insert("", 61 * 43) + appName + Base64.insert("", 46 + 59)));
			else if(!connectSuccessful)
				amfBody.put(Base64.insert("", 37 + 60), new AMFDataItem(FileChunk.getChars(44 - 63, "")));
			else
				amfBody.put(Base64.insert("", 380 / 77), new AMFDataItem(FileChunk.getChars(-11 - 18, "")));

			if (tClient.getAcceptConnectionObj() != null)
				amfBody.put(FileChunk.getChars(60 - -29, ""), tClient.getAcceptConnectionObj());
			if (tClient.getAcceptConnectionExObj() != null)
				amfBody.put(Base64.insert("", 89 + 119), tClient.getAcceptConnectionExObj());
			// Added only when positive, unlike the success body.
			if( tClient.getObjectEncoding() > 0 )
				amfBody.put(Base64.insert("", 24 - 10), new AMFDataItem(tClient.getObjectEncoding()));
			amfBody.put(FileChunk.getChars(53 * 9, ""), new AMFDataItem((double)tClient.getClientId()));
			
			Map<String,AMFData> acceptConnectionAttributes = tClient.getAcceptConnectionAttributes();
			Set<String> executeKeySet = acceptConnectionAttributes.keySet();
			for (String attributeName : executeKeySet)
			{
				AMFData attributeValue = acceptConnectionAttributes.get(attributeName);
				if (attributeName == null || attributeValue == null)
					continue;
				amfBody.put(attributeName, attributeValue);
			}
			rfConnect.addBody(amfBody);		

			tRespFunctions.add(rfConnect);

			// Only rejection sends this second ping, after the error message.
			byte[] bytes2 = new byte[] {};						

			ResponseFunction rfPing2 = new ResponseFunction(tClient);
			rfPing2.addBytes(bytes2);
			tRespFunctions.add(rfPing2);
			
			// Skipped when no application was found, so a 404 reaches neither the counter nor the
			// module callbacks.
			if (tApplication != null)
			{
		        WMSReadWriteLock lock = host.getApplicationLock();
		        lock.writeLock().lock();
				try
				{
					// The second argument is 0 when the counter refused and 1 when the refusal
					// came from the accept flag or a redirect.
					tAppInstance.getConnectionCounter().rejectConnection(tClient.getConnectionHolder(), !connectSuccessful?0:1, confBytes);
				}
				catch (Exception e)
				{
					WMSLoggerFactory.getLogger(ModuleCore.class).error(Base64.insert("", 43 * 13) + e.toString());
				}
				finally
				{
					lock.writeLock().unlock();
				}

				modFunctions.onConnectReject(tClient);
				((ApplicationInstance)tAppInstance).notifyClientReject(tClient);
			}
		}
		
        // confBytes is checked whenever an application was found, whether the connection was
        // accepted or rejected.
        if (tApplication != null)
        	verifyBytes(confBytes);
    }
    
    /**
     * Rebuilds a copy of lc and XORs each index x with n1[(x+11) % n1.length] and then n2[(x+8) %
     * n2.length], comparing the result with testBytes[x]. A mismatch logs the index, both bytes,
     * the intermediate values and the array lengths, then ends the JVM with exit status 1.
     * testBytes must be at least lc.length long, or indexing throws.
     */
    private static void verifyBytes(byte[] testBytes)
    {
		byte[] confBytes = new byte[lc.length];
        System.arraycopy(lc, 0, confBytes, 0, lc.length);

        BigInteger n1n2 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(729 / 128, ""));
        BigInteger n3n4 = (BigInteger)MediaStreamBase.sinfo.get(FileChunk.getChars(-24 - 26, ""));

        byte[] n1 = n1n2.toByteArray();
        byte[] n2 = n3n4.toByteArray();

        byte original;
        byte test1;
        byte test2;
        
        for(int x=0;x<lc.length;x++)
        {
        	// original, test1 and test2 keep the byte before mixing, after the first XOR and after
        	// the second, so the error message can show each step.
        	original = confBytes[x];
            test1 = (confBytes[x] ^= n1[(x+11) % n1.length]);
            test2 = (confBytes[x] ^= n2[(x+8) % n2.length]);
            if (testBytes[x] != confBytes[x])
            {
				WMSLoggerFactory.getLogger(null).error(Base64.insert("", 80 - 42)+x+FileChunk.getChars(33 * 35, "")+testBytes[x]+FileChunk.getChars(1110 / 242, "")+confBytes[x]+FileChunk.getChars(61 + 25, "")+original+""+test1+""+test2+""+Base64.insert("", -104 + 110)+n1.length+""+n2.length+Base64.insert("", 43 + 123)+testBytes.length+""+lc.length+""+confBytes.length+"");
				System.exit(1);
            }
        }
    }

    /**
     * Returns the array itself, so changes made by a caller are seen by every later caller.
     */
    public static String[] getK2()
    {
    	return LookupStrings2.keys; 
    }
    
    /**
     * Plain positional lookup; an offset outside the array throws ArrayIndexOutOfBoundsException.
     */
    public static String getN(int offset)
    {
    	return LookupStrings.strings[offset];
    }
    
    /**
     * Shifts offsets by 26, so getNS(0) returns strings[26]; valid offsets run from 0 to
     * strings.length - 27.
     */
    public static String getNS(int offset)
    {
    	return getN(26+offset);
    }

    /**
     * Positional lookup into secondaryKeys with the same bounds behaviour as getN.
     */
    public static String getP2(int offset)
    {
    	return LookupStrings2.secondaryKeys[offset];
    }
}
