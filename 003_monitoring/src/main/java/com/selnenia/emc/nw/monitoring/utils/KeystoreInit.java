/*
 * Supplies the primary ServerProperties bean. Its SSL key password is the base64-decoded
 * monitoring.keystore.password. The decoded value is also set as the system property
 * server.ssl.key-store-password, so placeholders that Spring resolves afterwards see the decoded
 * form. Only the key password is set on a fresh Ssl object.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.util.Base64;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.web.ServerProperties;
import org.springframework.boot.web.server.Ssl;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
@PropertySource("file:${propertiesfile:./monitoring-app.properties}")
public class KeystoreInit {
	private static final Logger logger = LogManager.getLogger("monitoring");
	private final Environment environment;

	@Value("${monitoring.keystore.password}")
	private String keystorePassword;

	@Autowired
	public KeystoreInit(Environment environment) {
		this.environment = environment;
	}

	@Bean
	@Primary
	public ServerProperties serverProperties() {
		ServerProperties serverProperties = new ServerProperties();
		Ssl ssl = new Ssl();

		String decodedKeystorePassword = getDecodedKeystorePassword();

		ssl.setKeyPassword(decodedKeystorePassword.trim());
		System.setProperty("server.ssl.key-store-password", decodedKeystorePassword.trim());
		serverProperties.setSsl(ssl);

		return serverProperties;
	}

	/**
	 * Logs and returns null when the property is empty. Otherwise it trims and then decodes, and
	 * invalid base64 makes the decoder throw IllegalArgumentException.
	 */
	private String getDecodedKeystorePassword() {
		if (keystorePassword != null && !keystorePassword.isEmpty()) {
			return new String(Base64.getDecoder().decode(keystorePassword.trim().getBytes()));
		} else {
			logger.error("Keystore password not present");
		}
		return null;
	}

}
