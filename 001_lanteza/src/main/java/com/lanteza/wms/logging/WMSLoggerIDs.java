/*
 * Declares shared constants and nothing else: string identifiers grouped by prefix into fields
 * (FD_), categories (CAT_), events (EVT_) and protocol labels (PROTO_), one CTRL_ string, integer
 * status codes (STAT_), and three string arrays, FD_ALL, CAT_ALL and EVT_ALL. The scalar constants
 * are literals fixed at compile time. The three arrays are filled once, when the class is
 * initialized, by calls to FileChunk.getChars and Base64.insert. Other code reads these members
 * directly, since the class defines no methods.
 */
package com.lanteza.wms.logging;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

/**
 * Holds only static members and declares no constructor, so Java's implicit public no-argument
 * constructor still allows instances, though an instance carries no state of its own.
 */
public class WMSLoggerIDs
{
	// Fields

    public static final String	FD_x_event = "x-event";
    public static final String	FD_x_category = "x-category";
    public static final String	FD_date = "date";
    public static final String	FD_time = "time";
    public static final String	FD_tz = "";
    public static final String	FD_x_ctx = "x-ctx";
    public static final String	FD_x_ctx_override = "x-ctx-override";
    public static final String	FD_x_vhost = "x-vhost";
    public static final String	FD_x_app = "x-app";
    public static final String	FD_x_appinst = "x-appinst";
    public static final String	FD_c_ip = "";
	public static final String	FD_c_proto = "c-proto";
	public static final String 	FD_s_uri = "s-uri";
	public static final String 	FD_c_referrer = "c-referrer";
	public static final String 	FD_c_user_agent = "c-user-agent";
	public static final String	FD_c_client_id = "c-client-id";
	/**
	 * The prefixes on names such as cs-bytes and sc-bytes are kept exactly in the values, so a
	 * lookup must use the full token, prefix included, to find the matching field.
	 */
	public static final String 	FD_cs_bytes = "cs-bytes";
	public static final String 	FD_sc_bytes = "sc-bytes";

	public static final String 	FD_x_sname = "x-sname";
	public static final String 	FD_x_file_size = "x-file-size";
	public static final String 	FD_x_file_length = "x-file-length";
	public static final String	FD_x_spos = "x-spos";
	public static final String	FD_cs_stream_bytes = "cs-stream-bytes";
	public static final String	FD_sc_stream_bytes = "sc-stream-bytes";

	public static final String	FD_s_ip = "";
	public static final String	FD_x_duration = "x-duration";
	public static final String	FD_x_status = "x-status";
	public static final String	FD_cs_uri_stem = "cs-uri-stem";
	public static final String	FD_cs_uri_query = "cs-uri-query";

	/**
	 * The constant name and its value differ only in underscores versus hyphens, for example
	 * FD_x_sname_query holds "x-sname-query", and the same pattern holds across this block.
	 */
	public static final String	FD_x_sname_query = "x-sname-query";
	
	public static final String	FD_x_file_name = "x-file-name";
	public static final String	FD_x_file_ext = "";
	public static final String	FD_x_suri_query = "x-suri-query";

	public static final String FD_x_suri_stem = "x-suri-stem";
	
	public static final String FD_x_suri = "x-suri";
	public static final String FD_x_severity = "x-severity";
	public static final String FD_x_comment = "x-comment";
	public static final String FD_s_port = "s-port";
	public static final String FD_x_stream_id = "x-stream-id";

	// Categories
    public static final String	CAT_server = "server";
    /**
     * Category values are single lowercase words with no hyphens, unlike the field tokens, so code
     * that splits on hyphens treats each category as one piece.
     */
    public static final String	CAT_vhost = "vhost";
    public static final String	CAT_application = "application";
    public static final String	CAT_session = "session";
    public static final String	CAT_stream = "stream";
    public static final String CAT_rtsp = "";
    public static final String CAT_cupertino = "cupertino";
    public static final String CAT_sanjose = "sanjose";
    public static final String CAT_smoothstreaming = "smoothstreaming";
    public static final String CAT_dvrchunk = "dvrchunk";
    public static final String CAT_webm = "";
    public static final String CAT_transcoder = "transcoder";
    public static final String CAT_mpegdash = "mpegdash";

	// Events
    public static final String EVT_connect_pending = "connect-pending"; 
    /**
     * Session and stream events in this block use single words such as "setbuffertime",
     * "recordstop" and "unpause", while the event groups further down use hyphenated values.
     */
    public static final String EVT_connect = "connect"; 
    public static final String EVT_connect_burst = "connect-burst"; 
    public static final String EVT_disconnect = "disconnect"; 
    public static final String EVT_publish = "publish"; 
    public static final String EVT_unpublish = "unpublish"; 
    public static final String EVT_play = "play"; 
    public static final String EVT_pause = "pause"; 
    public static final String EVT_setbuffertime = "setbuffertime"; 
    public static final String EVT_create = "create"; 
    public static final String EVT_destroy = "destroy"; 
    public static final String EVT_setstreamtype = "setstreamtype";
    public static final String EVT_unpause = "unpause"; 
    public static final String EVT_seek = "seek"; 
    public static final String EVT_stop = "stop"; 
    public static final String EVT_record = "record";
    public static final String EVT_recordstop = "recordstop";

    /**
     * Lifecycle events pair a scope with start or stop, for example "vhost-start" and
     * "vhost-stop", each as a hyphenated lowercase string.
     */
    public static final String EVT_server_start = "server-start";
    public static final String EVT_server_stop = "server-stop";
    public static final String EVT_vhost_start = "vhost-start";
    public static final String EVT_vhost_stop = "vhost-stop";
    public static final String EVT_app_start = "app-start";
    public static final String EVT_app_stop = "app-stop";
    public static final String EVT_comment = "comment";

    public static final String EVT_announce = "announce";
    public static final String EVT_describe = "describe";
    
    /**
     * These constant names drop the hyphens that their values carry: EVT_decoderaudiostart holds
     * "decoder-audio-start". A text search for the value will not find the constant name, and a
     * search for the name will not find the value.
     */
    public static final String EVT_decoderaudiostart = "decoder-audio-start";
    public static final String EVT_decoderaudiostop = "decoder-audio-stop";
    public static final String EVT_decodervideostart = "decoder-video-start";
    public static final String EVT_decodervideostop = "decoder-video-stop";
    public static final String EVT_encoderaudiostart = "encoder-audio-start";
    public static final String EVT_encoderaudiostop = "encoder-audio-stop";
    public static final String EVT_encodervideostart = "encoder-video-start";
    public static final String EVT_encodervideostop = "encoder-video-stop";

    /**
     * The only CTRL_ constant, and the only value in the file that starts with an uppercase prefix
     * ("CTRL-").
     */
    public static final String CTRL_playlist_node = "CTRL-playlist-node";
    
    // STATUS Codes
    public static final int STAT_connect_pending_wating = 100; 
    /**
     * Status codes are grouped by operation, and the same number appears in several groups, so a
     * bare code identifies an outcome only together with the event it was logged for.
     */
    public static final int STAT_connect_successful = 200;
    /**
     * Holds the same value, 302, as STAT_connect_redirect below, so a comparison against either
     * constant matches both outcomes.
     */
    public static final int STAT_connect_application_not_available = 302;
    public static final int STAT_connect_unknown_protocol = 400;
    /**
     * 401 is used for a rejection by the application in the connect, play and publish groups
     * alike, and 403 is used for a rejection by a module.
     */
    public static final int STAT_connect_rejected_by_application = 401;
    public static final int STAT_connect_rejected_by_module = 403;
    public static final int STAT_connect_application_not_found = 404;
    /**
     * 409 means a resource limit here but a stream already in use in the publish group
     * (STAT_publish_in_use), so its meaning depends on which group it was logged under.
     */
    public static final int STAT_connect_resource_limit = 409;
    public static final int STAT_connect_license_limit = 413;
    public static final int STAT_connect_redirect = 302;
    public static final int STAT_connect_internal_error = 500;
    public static final int STAT_connect_bad_gateway = 502;
    public static final int STAT_connect_service_unavailable = 503;
    
    
    public static final int STAT_play_successful = 200;
    /**
     * The play group uses 400 for a bad request, whereas the connect group assigns 400 to an
     * unknown protocol.
     */
    public static final int STAT_play_bad_request = 400;
    public static final int STAT_play_rejected_by_application = 401;
    public static final int STAT_play_rejected_by_module = 403;
    public static final int STAT_play_stream_not_found = 404;
    public static final int STAT_play_unsupported_media_type = 415;
    public static final int STAT_play_internal_error = 500;
    
    public static final int STAT_publish_successful = 200;
    public static final int STAT_publish_bad_request = 400;
    public static final int STAT_publish_rejected_by_application = 401;
    /**
     * Shares 409 with STAT_connect_resource_limit. The two are distinguished only by the event
     * that comes with them.
     */
    public static final int STAT_publish_in_use = 409;
    public static final int STAT_publish_unsupported_media_type = 415;
    public static final int STAT_publish_internal_error = 500;
    
    
    public static final int STAT_stop_successful = 200;
    /**
     * The stop group has two outcomes: 200 for success and 408 for a client disconnect.
     */
    public static final int STAT_stop_client_disconnect = 408;
    
    /**
     * General codes cover only success and internal error, at 200 and 500, the same numbers used
     * for those outcomes in the other groups.
     */
    public static final int STAT_general_successful = 200;
    public static final int STAT_general_internal_error = 500;
    
	// Protocols
    public static final String PROTO_RTMP 			= "";
    /**
     * Protocol values that are not empty are free-form labels containing spaces and parentheses,
     * such as "http (cupertino)", so they are compared as whole strings rather than parsed as
     * schemes.
     */
    public static final String PROTO_RTMPS 			= "";
    public static final String PROTO_RTMPT 			= "";
    public static final String PROTO_RTMPTS 		= "";
    public static final String PROTO_RTMPE 			= "rtmpe";
    /**
     * The only label that carries a version inside its parentheses, "(HTTP-1.1)", so a match on
     * the prefix "rtmpte" alone would not equal it.
     */
    public static final String PROTO_RTMPTE 		= "rtmpte (HTTP-1.1)";
    public static final String PROTO_RTSP 			= "";
    public static final String PROTO_HTTPSTREAMER 	= "http (streamer)";
    public static final String PROTO_HTTPCUPERTINO 	= "http (cupertino)";
    public static final String PROTO_HTTPSMOOTH 	= "http (smooth)";
    public static final String PROTO_HTTPSANJOSE 	= "http (sanjose)";
    public static final String PROTO_HTTPDVRCHUNK 	= "";
    /**
     * Each https label repeats its http counterpart's parenthesized suffix, except that the DVR
     * pair is declared separately and its https form reads "https (dvr)".
     */
    public static final String PROTO_HTTPSSTREAMER 	= "https (streamer)";
    public static final String PROTO_HTTPSCUPERTINO	= "https (cupertino)";
    public static final String PROTO_HTTPSSMOOTH 	= "https (smooth)";
    public static final String PROTO_HTTPSSANJOSE	= "https (sanjose)";
    public static final String PROTO_HTTPSDVRCHUNK 	= "https (dvr)";
 
    // some groupings
    public static final String FD_ALL[] = {FileChunk.getChars(1518 / 253, ""),
    	Base64.insert("", 181 / 34), Base64.insert("04\"2", 110 + 102),
    	FileChunk.getChars(56 - -10, "6*) "), FileChunk.getChars(112 + 67, ""), Base64.insert("", 42 + 115),
    	FileChunk.getChars(68 + 76, ""), FileChunk.getChars(35 * 49, ""),
    	FileChunk.getChars(-6 - -37, "g-`rsmkus"), Base64.insert("", 23 * 53),
    	FileChunk.getChars(11 + 61, ""), FileChunk.getChars(10 + 115, ""),
    	FileChunk.getChars(1239 / 213, ""), FileChunk.getChars(28 + 107, ""),
    	FileChunk.getChars(-63 - 19, ""), Base64.insert("", 26 - -14),
    	Base64.insert("", 27 * 57), FileChunk.getChars(51 * 19, ""),
    	Base64.insert("", -19 - 24), Base64.insert("", 49 * 3),
    	Base64.insert("", 70 - 37), FileChunk.getChars(33 * 19, ""),
    	Base64.insert("", -11 - 62), FileChunk.getChars(84 - 22, ""),
    	Base64.insert("", 73 + 114), Base64.insert("", 10 - -12),
    	Base64.insert("", 557 / 107), FileChunk.getChars(489 / 89, ""),
    	FileChunk.getChars(14 - 3, "s!~`n}t?bapdn"), Base64.insert("", 107 + 18),
    	FileChunk.getChars(-12 - -63, ""), Base64.insert("", -29 - -56),
    	FileChunk.getChars(29 * 31, ""), FileChunk.getChars(57 + 28, ""),
    	Base64.insert("", 30 + 122), FileChunk.getChars(51 - -10, ""),
    	FileChunk.getChars(-41 - -14, "")
    };
    /**
     * These arrays, FD_ALL above included, are not built from the named constants: each entry is
     * the result of a FileChunk.getChars or Base64.insert call, evaluated during class
     * initialization. Editing a constant above therefore leaves every array unchanged, and an
     * exception in any of those calls makes class initialization fail. CAT_ALL holds 12 entries.
     */
    public static final String CAT_ALL[] = {Base64.insert("", 33 * 15), FileChunk.getChars(57 - 29, ""),
    	Base64.insert("", 334 / 55), Base64.insert("oxmlinl", 97 - 69),
    	FileChunk.getChars(828 / 119, ""), Base64.insert("6157", 35 - -33),
    	FileChunk.getChars(699 / 133, ""), Base64.insert("", 53 * 7),
    	Base64.insert("", 50 - 48), FileChunk.getChars(23 - 46, ""),
    	Base64.insert("", 63 * 43), FileChunk.getChars(75 + 80, "")};
    /**
     * EVT_ALL holds 34 entries, each computed at class initialization like the other arrays. Its
     * index order is fixed only by this initializer, not by the order of the EVT_ constants.
     */
    public static final String EVT_ALL[] = {Base64.insert("", -50 - -23),
    	FileChunk.getChars(-19 - -48, ""), Base64.insert("", 247 / 44),
    	FileChunk.getChars(318 / 94, ""), FileChunk.getChars(639 / 192, ""),
    	FileChunk.getChars(44 - -61, ""), FileChunk.getChars(44 - -22, "2/%<"),
    	FileChunk.getChars(45 * 61, ""), Base64.insert("", 55 * 55), Base64.insert("", 1191 / 216),
    	FileChunk.getChars(53 * 9, ".*00"), Base64.insert("", 1242 / 199),
    	Base64.insert("", 118 - 53), Base64.insert("", -38 - -33),
    	Base64.insert("", 34 - 5), FileChunk.getChars(106 + 47, ""),
    	Base64.insert("", 785 / 149), FileChunk.getChars(7 + 47, ""),
    	FileChunk.getChars(92 - 46, ""), Base64.insert("", 32 - 3),
    	FileChunk.getChars(93 - 21, ""), Base64.insert("3#72 0", 3 + 109),
    	FileChunk.getChars(813 / 185, ""), FileChunk.getChars(9 + 79, ""),
    	FileChunk.getChars(59 - -59, ""), Base64.insert("gaveuako", 851 / 218),
    	FileChunk.getChars(1166 / 220, ""), Base64.insert("", -25 - 21),
    	Base64.insert("", 4 - 44), Base64.insert("", 23 * 49),
    	FileChunk.getChars(39 + 16, ""), Base64.insert("", 9 * 17),
    	FileChunk.getChars(-13 - 49, ""), Base64.insert("", 28 - 44)};
}
