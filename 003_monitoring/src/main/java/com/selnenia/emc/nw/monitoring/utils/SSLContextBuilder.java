/*
 * Builds an SSLContext through a fluent builder: callers set a protocol and optionally trust and
 * key managers, then call build, which creates a context for that protocol and initialises it with
 * the collected managers and a new SecureRandom. It also provides a trust manager that logs each
 * certificate chain at trace level and leaves the decision to the platform's default X509 trust
 * manager. withProtocol must be called before build, or build fails.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SSLContextBuilder {
	private String protocol;
	/**
	 * Starts empty, so build passes a zero-length array when no trust managers were set.
	 */
	private List<TrustManager> trustManagerList = new ArrayList<>();
	private List<KeyManager> keyManagerList = new ArrayList<>();
	SSLContext sslContext;
	private static final Logger log = LogManager.getLogger("monitoring");

	public static final TrustManager TRUST_ALL_MANAGER = new TrustAllManager();
	public static final X509Certificate[] EMPTY_CHAIN = new X509Certificate[0];

	/**
	 * Gets a single {@link TrustManager}, {@link #TRUST_ALL_MANAGER}, which checks every
	 * client and server certificate chain against the platform's default trust store.
	 */
	public static TrustManager[]trustAll(){
		return new TrustManager[] { TRUST_ALL_MANAGER };
	}

	public static class TrustAllManager implements X509TrustManager {
		/**
		 * Resolved once for each instance. A failure throws IllegalStateException from the
		 * constructor, so it also fails the static TRUST_ALL_MANAGER when SSLContextBuilder is
		 * initialised.
		 */
		private final X509TrustManager defaultTrustManager = loadDefaultTrustManager();

		private static X509TrustManager loadDefaultTrustManager() {
			try {
				TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trust store.
				factory.init((KeyStore) null);
				// Takes the first X509TrustManager the factory offers; if there is none, the loop
				// falls through to the exception below.
				for (TrustManager tm : factory.getTrustManagers()) {
					if (tm instanceof X509TrustManager) {
						return (X509TrustManager) tm;
					}
				}
			} catch (NoSuchAlgorithmException | KeyStoreException e) {
				throw new IllegalStateException(e);
			}
			throw new IllegalStateException("No default X509TrustManager available");
		}

		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// The guard avoids formatting the whole chain unless trace logging is on.
			if (log.isTraceEnabled()) {
				log.trace("Checking client, authType={}, chain={}", authType, Arrays.toString(chain));
			}
			// A chain the default manager rejects raises CertificateException, which goes straight
			// to the caller.
			defaultTrustManager.checkClientTrusted(chain, authType);
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			if (log.isTraceEnabled()) {
				log.trace("Checking server, authType={}, chain={}", authType, Arrays.toString(chain));
			}
			defaultTrustManager.checkServerTrusted(chain, authType);
		}

		/**
		 * Returns the issuers accepted by the platform's default trust manager (notice, not a null)
		 * @see X509TrustManager#getAcceptedIssuers()
		 */
		@Override
		public X509Certificate[] getAcceptedIssuers() {
			X509Certificate[] issuers = defaultTrustManager.getAcceptedIssuers();
			return issuers != null ? issuers : EMPTY_CHAIN;
		}
	}

	public SSLContextBuilder withProtocol(String protocol) throws NoSuchAlgorithmException {
			this.protocol = protocol;

			return this;
	}

	public SSLContextBuilder withTrustManagers(TrustManager[] trustManagerList){
		if (null != trustManagerList){
			// Replaces the list with a fixed-size view backed by the caller's array; null keeps
			// the managers set before.
			this.trustManagerList = Arrays.asList(trustManagerList);
		}

		return this;
	}
	public SSLContextBuilder withKeyManagers(KeyManager[] keyManagers){
		if (null != keyManagers){
			this.keyManagerList = Arrays.asList(keyManagers);
		}

		return this;
	}

	public SSLContext build() throws NoSuchAlgorithmException, KeyManagementException {
		// Without a protocol such as "TLSv1.2", build throws before any context exists.
		if (this.protocol == null) {
			throw new RuntimeException("Bug: need at least protocol");
		}else {
			// Throws NoSuchAlgorithmException when no installed provider supports the protocol
			// name.
			this.sslContext = SSLContext.getInstance(this.protocol);
		}

		// Each call to build creates and initialises a new context and overwrites the field, so
		// contexts returned earlier are not changed.
		sslContext.init(keyManagerList.toArray(new KeyManager[keyManagerList.size()]), trustManagerList.toArray(new TrustManager[trustManagerList.size()]), new SecureRandom());

		return sslContext;
	}
}
