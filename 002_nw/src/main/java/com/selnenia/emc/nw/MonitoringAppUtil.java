/*
 * A command-line tool that picks an action from its first argument. It can read or store a
 * database password kept as a PBE secret-key entry in a keystore, or ask a monitoring app running
 * on localhost to shut down over HTTPS. The read paths first load a keystore, either from a
 * properties file or from direct arguments. They then pass it to getDBPasswordFromKeystore, which
 * unwraps the fixed alias using the fixed entry password. The create path writes under that same
 * alias, so reading and writing must share the two constants. The shutdown paths build a localhost
 * actuator URL and POST to it through shutdownApp.
 */
package com.selnenia.emc.nw;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class MonitoringAppUtil {

	/**
	 * The read and create paths both use this alias and entry-protection password, so changing
	 * either one makes entries written earlier unreadable.
	 */
	private static final String MONITORING_DBPASSWORD_ALIAS = "monitoringDBPasswordAlias";
	private static final String MONITORING_DBPASSWORD_PASSWORD = "monitoringDBPasswordPassword";

	public static void main(String[] args) {
		// Each branch matches both the flag and the exact argument count, so a valid flag with the
		// wrong number of arguments falls through to "Wrong Input".
		if (args.length == 2 && args[0].equals("-getDBPasswordFromProperties")) {
			try (InputStream input = new FileInputStream(args[1])) {
				Properties prop = new Properties();

				// load a properties file
				prop.load(input);
				// If any of the three keys is absent, the branch prints nothing and raises no
				// error.
				if (prop.getProperty("monitoring.keystore.password") != null
						&& prop.getProperty("server.ssl.key-store") != null
						&& prop.getProperty("server.ssl.key-store-type") != null) {

					// The keystore password is stored Base64-encoded in the properties file; it is
					// trimmed before decoding and again before use, and decoded bytes become a
					// String with the platform default charset.
					String keystorePassword = new String(Base64.getDecoder()
							.decode((prop.getProperty("monitoring.keystore.password").trim().getBytes())));
					String keystorePath = prop.getProperty("server.ssl.key-store");
					String keystoreType = prop.getProperty("server.ssl.key-store-type");

					// Only this branch takes the keystore type from configuration; the other paths
					// always use PKCS12.
					KeyStore keyStore = KeyStore.getInstance(keystoreType);
					try (FileInputStream keystoreInput = new FileInputStream(new File(keystorePath))) {
						keyStore.load(keystoreInput, keystorePassword.trim().toCharArray());
					}
					String dbPassword = getDBPasswordFromKeystore(keyStore);
					System.out.println("DB Password: " + dbPassword);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (args.length == 3 && args[0].equals("-getDBPasswordFromKeystore")) {
			try {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				try (FileInputStream keystoreInput = new FileInputStream(new File(args[1]))) {
					keyStore.load(keystoreInput, args[2].trim().toCharArray());
				}
				String dbPassword = getDBPasswordFromKeystore(keyStore);
				System.out.println("DB Password: " + dbPassword);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (args.length == 4 && args[0].equals("-createDBPasswordInKeystore")) {
			createKeystoreEntryForDBPassword(args[1], args[2], args[3]);
		} else if (args.length == 2 && args[0].equals("-shutdown")) {
			System.out.println("Shutting down monitoring app ...");
			try (InputStream input = new FileInputStream(args[1])) {
				Properties prop = new Properties();
				// load a properties file
				prop.load(input);
				// When server.port is missing, only the shutting-down message is printed and no
				// request is sent.
				if (prop.getProperty("server.port") != null) {
					String port = prop.getProperty("server.port");
					String url = "https://localhost:" + port + "/monitoring/actuator/shutdown";
					shutdownApp(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (args.length == 2 && args[0].equals("-shutdownatport")) {
			// "80a" and "-1" are rejected, while "99999" passes because there is no range check;
			// an empty argument also passes, since allMatch on an empty stream is true.
			boolean isNumeric = args[1].chars().allMatch(Character::isDigit);
			if(!isNumeric) {
				System.out.println("Wrong Port !!!");
				return;
			}
			System.out.println("Shutting down monitoring app running on port: "+args[1]);
			String url = "https://localhost:" + args[1] + "/monitoring/actuator/shutdown";
			shutdownApp(url);
		} else if (args.length == 0) {
			usage();
		} else {
			System.out.println("Wrong Input !!!");
			usage();
		}
	}

	private static void usage() {
		System.out.println("=====================");
		System.out.println("========Usage========");
		System.out.println("=====================\n");
		System.out.println(
				"1. java -jar monitoring-app-util.jar -getDBPasswordFromProperties <monitoring-app.properties File Path>");
		System.out.println(
				"2. java -jar monitoring-app-util.jar -getDBPasswordFromKeystore <NWUI Keystore Path> <Keystore Password>");
		System.out.println(
				"3. java -jar monitoring-app-util.jar -createDBPasswordInKeystore <NWUI Keystore Path> <Keystore Password> <DB Password>");
		System.out
				.println("4. java -jar monitoring-app-util.jar -shutdown <monitoring-app.properties File Path>");
		System.out
		.println("5. java -jar monitoring-app-util.jar -shutdownatport <Monitoring App Port>");
	}

	/**
	 * Returns null on any failure, including a missing alias, where getEntry yields null and the
	 * cast entry's getSecretKey call throws; callers then print "DB Password: null".
	 */
	private static String getDBPasswordFromKeystore(KeyStore keyStore) {
		try {
			KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(
					MONITORING_DBPASSWORD_PASSWORD.toCharArray());
			KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(MONITORING_DBPASSWORD_ALIAS,
					keyStorePP);
			// getKeySpec on a PBE key gives back a PBEKeySpec holding the characters that
			// createKeystoreEntryForDBPassword passed to generateSecret, which is how the plain
			// password is recovered.
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
			PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
			return new String(keySpec.getPassword());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Trims the password so a trailing space or newline in the argument still opens the keystore;
	 * only the create path uses this helper.
	 */
	private static KeyStore loadKeyStoreFromFile(String keystorePath, String keystorePassword) throws Exception {
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream keystoreInput = new FileInputStream(new File(keystorePath))) {
			keyStore.load(keystoreInput, keystorePassword.trim().toCharArray());
		}
		return keyStore;
	}

	private static void createKeystoreEntryForDBPassword(String keystorePath, String keystorePassword,
			String dbPassword) {
		try {
			KeyStore keyStore = loadKeyStoreFromFile(keystorePath, keystorePassword);
			KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(
					MONITORING_DBPASSWORD_PASSWORD.toCharArray());
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
			SecretKey generatedSecret = factory.generateSecret(new PBEKeySpec(dbPassword.toCharArray()));
			// setEntry replaces any existing entry under the alias, so running the create command
			// again updates the stored password.
			keyStore.setEntry(MONITORING_DBPASSWORD_ALIAS, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);
			try (FileOutputStream outputStream = new FileOutputStream(new File(keystorePath))) {
				// The whole keystore is written back to the path it was read from, protected by
				// the same trimmed password it was loaded with.
				keyStore.store(outputStream, keystorePassword.trim().toCharArray());
			}
			// This checks the in-memory keystore after the store call, not the file contents.
			if (keyStore.containsAlias(MONITORING_DBPASSWORD_ALIAS)) {
				System.out.println("DB Password Secret entry created in NWUI Keystore...");
			}
		} catch (Exception e) {
			System.out.println("Unable to create the DB password entry in Keystore");
			e.printStackTrace();
		}
	}

	/**
	 * Sends a POST with no body; any exception, whether a refused connection, a TLS failure or a
	 * malformed URL, produces the same "Monitoring App is not Running." message.
	 */
	public static void shutdownApp(String myURL) {
		try {
			HttpsURLConnection postConnection = (HttpsURLConnection) new URL(myURL).openConnection();
			postConnection.setSSLSocketFactory(createSslSocketFactory());
			postConnection.setRequestMethod("POST");
			postConnection.setRequestProperty("Content-Type", "application/json");
			postConnection.setDoOutput(true);

			int responseCode = postConnection.getResponseCode();
			// "Success" is printed for whatever code comes back, including non-200 codes; the
			// branch below separates the cases.
			System.out.println("Success, Response Code :  " + responseCode);

			if (responseCode == 200) {
				BufferedReader in = new BufferedReader(new InputStreamReader(postConnection.getInputStream()));
				String inputLine;
				StringBuffer response = new StringBuffer();

				// The body is read line by line and joined without separators, so multi-line JSON
				// is printed as a single line.
				while ((inputLine = in.readLine()) != null) {
					response.append(inputLine);
				}
				in.close();
				System.out.println(response.toString());

			} else {
				System.out.println("Error, Response code: " + responseCode);
			}
		} catch (Exception e) {
			System.out.println("Monitoring App is not Running.");
		}
	}

	private static SSLSocketFactory createSslSocketFactory() throws Exception {
		TrustManager[] byPassTrustManagers = new TrustManager[] { new X509TrustManager() {
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}

			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}
		} };

		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, byPassTrustManagers, new SecureRandom());
		return sslContext.getSocketFactory();
	}
}
