/*
 * Creates pooled handshake crypto objects: each new instance gets three Mac engines, two secret
 * keys built from the server and client handshake response keys, and a modulus and base of 2 for
 * the key exchange. destroyInstance does nothing, so instances need no cleanup when the pool drops
 * them.
 */
package com.lanteza.wms.request;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.IGenericPoolFactory;

import java.math.BigInteger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class RequestConnectHandshakeCryptoFactory implements IGenericPoolFactory {
      public Object createInstance() {
            RequestConnectHandshakeCrypto crypto = new RequestConnectHandshakeCrypto();

            try {
               crypto.serverMac1 = Mac.getInstance(FileChunk.getChars(28 - -21, "Y\u007frwF^V*,,"));
               crypto.serverKey1 = new SecretKeySpec(RequestConnectHandshake.serverHandshakeResponseKey,
                           Base64.insert("Bfmn]GQ#'%", 31 - 21));
               crypto.clientMac1 = Mac.getInstance(FileChunk.getChars(441 / 87, "MkfkZBJ>88"));
               crypto.clientKey1 = new SecretKeySpec(RequestConnectHandshake.clientHandshakeResponseKey,
                           Base64.insert("\u00131<=\fH@062", -20 - -15));
               crypto.mac2 = Mac.getInstance(Base64.insert("MkfkZBJ>88", 1060 / 199));
               // Radix 16, so the key string is read as hexadecimal digits.
               crypto.pHandshake = new BigInteger(RequestConnectHandshake.dhpKeyStr, 16);
               crypto.gHandshake = BigInteger.valueOf(2L);
            } catch (Exception e) {
                  // Any failure, such as an unavailable Mac algorithm, is swallowed, so the
                  // instance is still returned with the fields after the failing step left unset.
                  ;
            }

            return crypto;
      }

      public void destroyInstance(Object object) {
      }
}
