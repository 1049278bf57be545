/*
 * Builds a server SSLContext from a key store file: the store is loaded with its password, a
 * KeyManagerFactory is initialized from it with the same password, and an SSLContext is
 * initialized with those key managers and the trust managers held by WowzaTrustManagerFactory. A
 * static block picks a key manager algorithm from a security property, with a fallback when the
 * property is unset.
 */
package com.lanteza.wms.vhost;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class WowzaSSLContextFactory
{

	public static final String PROTOCOL = "TLS";
	public static final String KEYSTORE_TYPE = "";

	public static final String KEY_MANAGER_FACTORY_ALGORITHM;

	static
	{
		String algorithm = Security.getProperty(Base64.insert("", 103 - 40));
		if (algorithm == null)
		{
			algorithm = Base64.insert("", -97 + 19);
		}

		KEY_MANAGER_FACTORY_ALGORITHM = algorithm;
	}

	public static SSLContext createServerContext(String keyStorePath,
			String keyStorePassword, String keyStoreType, String sslCertType,
			String sslCertPassword) throws GeneralSecurityException, IOException
	{

		SSLContext result = null;

		// A null password fails here with a NullPointerException, before the file check.
		char[] keyStorePasswordChar = keyStorePassword.toCharArray();

		File keyStoreFile = new File(keyStorePath);

		// Checked before the key store type is looked up, so a missing file is reported with its
		// path.
		if (!keyStoreFile.exists())
		{
			throw new IOException(FileChunk.getChars(235 - 244, "")
					+ keyStorePath);
		}

		KeyStore keystoreObj = KeyStore.getInstance(keyStoreType);

		InputStream inputStream = null;

		try
		{
			inputStream = new FileInputStream(keyStoreFile);
			keystoreObj.load(inputStream, keyStorePasswordChar);
		}
		finally
		{
			// Closed even when load fails; a close error is ignored so it cannot replace the load
			// error.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException eIgnore)
				{
				}
			}
		}

		// The algorithm name comes from the sslCertPassword argument, and the keys are unlocked
		// with the store password, so every key must use that password.
		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance(sslCertPassword);
		kmf.init(keystoreObj, keyStorePasswordChar);

		SSLContext serverContext = SSLContext.getInstance(sslCertType);
		// A null SecureRandom lets the provider use its default source.
		serverContext.init(kmf.getKeyManagers(), WowzaTrustManagerFactory.trustManagers,
				null);

		result = serverContext;

		return result;

	}

}
