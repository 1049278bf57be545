package com.lanteza.wms.vhost;

import java.security.KeyStore;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

// The trust managers of the SSL contexts that WowzaSSLContextFactory makes: the JVM's default trust store.
public class WowzaTrustManagerFactory
{
	/**
	 * Built once when the class loads; null if no default trust manager factory could be made.
	 */
	public static final TrustManager[] trustManagers = defaultTrustManagers();

	private static TrustManager[] defaultTrustManagers()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null key store makes init use the JVM's default trust store.
			factory.init((KeyStore)null);
			return factory.getTrustManagers();
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
