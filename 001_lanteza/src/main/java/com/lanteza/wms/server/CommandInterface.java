/*
 * Handles each decoded command request on a MINA session: it optionally authenticates the request,
 * picks a command by a query parameter, runs it and writes a response back to the session.
 * Authentication builds a hex digest from the request line, a timestamp header, the body length
 * and the server's admin GUID. It compares that digest to the second token of an auth header and
 * derives from the GUID and the digest a 16 byte key. The key decrypts the request body and is
 * kept on the response so messageReceived can encrypt the reply body. Command lookup goes to the
 * CommandInterfaceCommandHandler taken from the server at construction.
 */
package com.lanteza.wms.server;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.BufferUtils;
import com.lanteza.util.SystemUtils;
import com.lanteza.wms.application.WMSProperties;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang.time.FastDateFormat;
import org.apache.mina.common.IdleStatus;
import org.apache.mina.common.IoHandlerAdapter;
import org.apache.mina.common.IoSession;

public class CommandInterface extends IoHandlerAdapter {

	public static final String DATEFORMAT = "";

	private IServer server = null;
	private CommandInterfaceCommandHandler commandHandler = null;
	
	/**
	 * Maximum allowed gap in milliseconds between the request's timestamp header and the server
	 * clock; zero or a negative value turns the skew check off in authenticate.
	 */
	private int messageDateTolerance = 60000;

	/**
	 * When false, messageReceived never calls authenticate, so requests run unauthenticated and no
	 * key is stored on the response, which leaves response bodies unencrypted.
	 */
	private boolean authEnabled = true;

	/**
	 * Shared formatter for getHTTPDate, fixed to GMT; FastDateFormat is thread-safe, so one
	 * instance can serve every session.
	 */
	private FastDateFormat dateFormat = FastDateFormat.getInstance(Base64.insert("",65-25), SystemUtils.gmtTimeZone, SystemUtils.defaultLocale);

	public static final String QUERY_ACTION = "";

	public static final int MESSAGE_DATE_TOLERANCE = 60000;
	
	public CommandInterface(IServer server)
	{
		this.server = server;
		// The handler object is captured once, so commands registered on it after construction are
		// still found.
		this.commandHandler = server.getCommandInterfaceCommandHandler();

		WMSProperties properties = this.server.getProperties();
		// The current field values are passed as the defaults for these property lookups.
		messageDateTolerance = properties.getPropertyInt(Base64.insert("",1113/236), messageDateTolerance);
		authEnabled = properties.getPropertyBoolean(FileChunk.getChars(704/144,""), authEnabled);
	}

	public void sessionCreated(IoSession session) {
	}

	public void sessionOpened(IoSession session) {
		// Sessions idle for 10 seconds in both directions raise idle events, but sessionIdle does
		// nothing with them.
		session.setIdleTime(IdleStatus.BOTH_IDLE, 10);
	}

	public void sessionClosed(IoSession session) throws Exception {
	}

	public void sessionIdle(IoSession session, IdleStatus status)
			throws Exception {

	}
	
	public String getHTTPDate()
	{
		// Formats the current time with the shared GMT formatter and appends a fixed suffix.
		return dateFormat.format(new Date())+FileChunk.getChars(30+23,"");
	}

    // derives the 16 byte body encryption key from the secret and the request digest
    private static byte[] deriveKey(String nonce, String uri) {
        byte[] secretBytes = null;
        try {
            // Any lookup or encoding failure is logged and leaves the result null, and
            // authenticate stores that result on the response as the key.
            MessageDigest digest = MessageDigest.getInstance(FileChunk.getChars(47*3,""));

            byte[] digBytes = digest.digest((nonce + "" + uri).getBytes(Base64.insert("",763/146)));

            if (digBytes != null) {
                secretBytes = new byte[16];
                // Only the first 16 bytes of the digest are kept as the key.
                System.arraycopy(digBytes, 0, secretBytes, 0, secretBytes.length);
            }
        } catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(97-65,"")+e.toString());
        }
        return secretBytes;
    }

    private static String hashHex(String data) {
        byte[] hash = null;
        String hashStr = null;
        try {
            // Returns the digest as a hex string, or null when hashing fails; a null digest can
            // never equal the request's digest, so authentication then fails.
            MessageDigest digest = MessageDigest.getInstance(Base64.insert("",188/37));
            hash = digest.digest(data.getBytes(FileChunk.getChars(1+63,"")));
        } catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(37*13,"")+e.toString());
        }

        if (hash != null) {
            hashStr = BufferUtils.encodeHexString(hash);
        }
        return hashStr;
    }

    public static String httpDate() {
        // A new SimpleDateFormat is built per call because that class is not thread-safe and this
        // method is static.
        SimpleDateFormat sdf = new SimpleDateFormat(FileChunk.getChars(53*63,""), Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(Base64.insert("",102+9)));
        return (sdf.format( new Date() )+Base64.insert("",76-60));
    }
    
    public static Date parseHTTPDate(String httpDate) {
    	Date httpDateObj = null;
    	// Parse failures are logged and yield null, which makes authenticate reject the request.
    	SimpleDateFormat sdf = new SimpleDateFormat(Base64.insert("",1295/246), Locale.US);
        sdf.setTimeZone(TimeZone.getTimeZone(Base64.insert("",340/69)));
        try {
			httpDateObj = sdf.parse( httpDate );
		} catch (Exception e) {
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(354/60,"")+httpDate+Base64.insert("",19+70)+e.toString());
		}
		return httpDateObj;
    }

	private static byte[] decrypt(byte[] key,byte[] body) {
		byte[] bodyOut = null;
		
		try
		{
			SecretKeySpec keyObj = new SecretKeySpec(key,FileChunk.getChars(833/209,""));
	        // Returns null on any failure, including a body that does not decrypt under the key;
	        // authenticate then rejects the request.
	        Cipher encryptionObj = Cipher.getInstance(Base64.insert("",72+70));
	        encryptionObj.init(Cipher.DECRYPT_MODE, keyObj);
	        bodyOut = encryptionObj.doFinal(body);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(Base64.insert("",43-29)+e.toString());
		}
		
		return bodyOut;
	}

	private static byte[] encrypt(byte[] key,byte[] body) {
		byte[] bodyOut = null;
		
		try
		{
			SecretKeySpec keyObj = new SecretKeySpec(key,Base64.insert("",703/169));
	        // Returns null on failure, in which case messageReceived leaves the unencrypted body
	        // in place.
	        Cipher encryptionObj = Cipher.getInstance(FileChunk.getChars(-5+39,""));
	        encryptionObj.init(Cipher.ENCRYPT_MODE, keyObj);
	        bodyOut = encryptionObj.doFinal(body);
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(436/130,"")+e.toString());
		}
		
		return bodyOut;
	}
	
	private final boolean authenticate(CommandInterfaceRequestMessage requestMsg,CommandInterfaceResponseMessage responseMsg)
	{
		boolean authResult = false;
		
		try
		{
			// Requires the server to be a Server instance; a ClassCastException is caught below
			// and counts as failed authentication. A null admin GUID rejects every request.
			String adminGUID = ((Server)server).getAdminGUID();
			if (adminGUID != null)
			{
				String requestMethod = requestMsg.getMethod();
				if (requestMethod != null)
				{
					String requestPath = requestMsg.getPath();
					if (requestPath != null)
					{
						String requestProtocolStr = requestMsg.getProtocolStr();
						if (requestProtocolStr != null)
						{
							String requestDateStr = requestMsg.getHeader(FileChunk.getChars(53*21,""));
							if (requestDateStr != null)
							{
								// get the body length
								long bodyLength = requestMsg.getContentLength();
					            // The timestamp header is parsed, but the digest uses its original
					            // string, so the client must hash exactly the text it sent.
					            Date requestDateObj = parseHTTPDate(requestDateStr);
					            if (requestDateObj != null)
					            {
					            	// check the date skew
									long dateDifference = Math.abs((new Date()).getTime() - requestDateObj.getTime());									
									// Example: with the default 60000, a timestamp 45 seconds old
									// gives a difference of 45000 and passes, while one 90 seconds
									// old gives 90000 and is rejected.
									if (messageDateTolerance <= 0 || dateDifference <= messageDateTolerance)
									{
										// get our digest
										String hashDigest = hashHex(requestMethod + "\n"
										+ requestPath + "\n"
										+ requestProtocolStr + "\n"
										+ requestDateStr + "\n"
										+ bodyLength + "\n"
										+ adminGUID);

										// get the request encryption key
										byte[] encryptionKey = deriveKey(adminGUID,hashDigest);
										
										// set the response encryption key
										if (responseMsg != null)
											responseMsg.setEncryptionKey(encryptionKey);													

										// The key is stored on the response before the auth header
										// is examined, so a request that passes the date check but
										// fails the digest comparison still has a key on its
										// response. The digest covers the body length only, not
										// the body bytes.
										String authenticationTxt = requestMsg.getHeader(Base64.insert("",19+52));
										if (authenticationTxt != null)
										{
											// The header is trimmed and split on single spaces;
											// the second token must equal the computed hex digest
											// exactly, and any later tokens are ignored.
											String[] authParts = authenticationTxt.trim().split(" ");
									
											if (authParts.length >= 2)
											{
												String requestDigest = authParts[1];
												// if we have a digest and it equals our digest
												if (requestDigest != null && requestDigest.equals(hashDigest))
												{
													boolean decryptResult = true;
													
													// if there is a body
													if (bodyLength > 0)
													{
														// With a declared body, success also requires
														// decryption; the decoder leaves the body unset when
														// the length exceeds its maximum, so such requests
														// fail here.
														decryptResult = false;
														
														// if we have an encryption key
														if (encryptionKey != null)
														{
															// get the body and decrypt it
															byte[] body = requestMsg.getBody();
															if (body != null)
															{
																byte[] bodyOut = decrypt(encryptionKey, body);
																// if we have it
																if (bodyOut != null)
																{
																	// set it and flag we decrypted it
																	requestMsg.setBody(bodyOut);
																	decryptResult = true;
																}
															}
														}
													}
													
													// if we authenticated and decrypted
													if (decryptResult == true)
													{
														authResult = true;
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(108-62,"")+e.toString());
		}

		return authResult;
	}
	
	public void messageReceived(IoSession session, Object message) {
		// Anything other than a decoded request is dropped without a reply.
		if (!(message instanceof CommandInterfaceRequestMessage))
			return;
		
		CommandInterfaceRequestMessage msg = (CommandInterfaceRequestMessage)message;
		CommandInterfaceResponseMessage responseMsg = null;

		// The session is attached to the request before any command runs, so the message carries
		// it during invoke.
		msg.setIoSession(session);
		// lets start building our response
		responseMsg = new CommandInterfaceResponseMessage();

		if (authEnabled && authenticate(msg,responseMsg) != true)
		{
			WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("",-62-(-49)));
			// Authentication failure answers 404, the same code as a missing or unknown action, so
			// a caller cannot tell these cases apart.
			responseMsg.setResponseCode(404);
		}
		else
		{	
			String action = msg.getQueryParam(Base64.insert("",11*11));
			if (action == null)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("",54-14));
				responseMsg.setResponseCode(404);
			}
			else
			{
				// Because the action is lower-cased, only commands registered under lower-case
				// names can be reached from here.
				action = action.toLowerCase();
				ICommandInterfaceCommand command = commandHandler.getCommand(action, msg);
				if (command == null)
				{
					WMSLoggerFactory.getLogger(CommandInterface.class).warn(FileChunk.getChars(-44+47,"")+action);
					responseMsg.setResponseCode(404);					
				}
				else
				{
					// lets execute the command
					try
					{
						command.invoke(msg,responseMsg);
					}
					catch (Exception e)
					{
						WMSLoggerFactory.getLogger(CommandInterface.class).warn(Base64.insert("",49*39)+e.toString());
						// An exception from the command becomes a 500, and the response built so
						// far is still sent.
						responseMsg.setResponseCode(500);
					}
				}
			}
		}
		
		// if we have a response, then encrypt it and return it
		if (responseMsg != null)
		{
			byte[] body = responseMsg.getBody();
			byte[] encryptionKey = responseMsg.getEncryptionKey();
			// The body is encrypted only when authenticate stored a key, so with authentication
			// off or a failed date check it goes out as is.
			if (body != null && encryptionKey != null)
			{
				byte[] bodyOut = encrypt(encryptionKey, body);
				if (bodyOut != null)
					responseMsg.setBody(bodyOut);
			}
			
			try
			{
				session.write(responseMsg);
			}
			catch (Exception e)
			{
				WMSLoggerFactory.getLogger(CommandInterface.class).error(FileChunk.getChars(-53-42,"")+e.toString());
			}
		}
	}

	public void exceptionCaught(IoSession session, Throwable cause) {
		// Any exception in the pipeline closes the session without sending a response.
		session.close();
	}

	public int getMessageDateTolerance() {
		return messageDateTolerance;
	}

	public void setMessageDateTolerance(int messageDateTolerance) {
		// The field is read on each authenticate call, so a new value applies from the next
		// request.
		this.messageDateTolerance = messageDateTolerance;
	}

}
