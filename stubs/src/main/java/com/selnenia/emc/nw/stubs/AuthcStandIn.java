// STAND-IN for the AuthC sign-in service (not the real program): see the class comment.
package com.selnenia.emc.nw.stubs;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * STAND-IN for the AuthC sign-in service, which is not rebuilt here. An HTTPS server on localhost
 * answering GET /auth-server/api/sec/validateToken with 200 when the header
 * "Authorization: JWTBearer &lt;token&gt;" carries one of the tokens it was started with, 401
 * otherwise.
 * Arguments: {@code <port> <PKCS12 keystore> <keystore password> <token>...}
 */
public class AuthcStandIn {

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), args[1], args[2], Arrays.asList(args).subList(3, args.length));
	}

	public static HttpsServer start(int port, String keystore, String password, Collection<String> tokens)
			throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore)) {
			keyStore.load(in, password.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, password.toCharArray());
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(kmf.getKeyManagers(), null, null);

		HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		server.createContext("/auth-server/api/sec/validateToken", exchange -> {
			String header = exchange.getRequestHeaders().getFirst("Authorization");
			boolean valid = header != null && header.startsWith("JWTBearer ")
					&& tokens.contains(header.substring("JWTBearer ".length()));
			exchange.sendResponseHeaders(valid ? 200 : 401, -1);
			exchange.close();
		});
		server.start();
		return server;
	}
}
