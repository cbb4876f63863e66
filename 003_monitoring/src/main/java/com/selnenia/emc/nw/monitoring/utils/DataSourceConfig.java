/*
 * Builds the PostgreSQL DataSource bean and takes the database password from a secret-key entry in
 * the SSL keystore, not from properties. getDataSource first looks for a base64 password in
 * nwuidb.conf. If one is found, it is wrapped as a PBE secret and saved under a fixed alias, the
 * keystore file is rewritten and the conf file is deleted. Only then is the entry read back and
 * passed to the builder, so a new password takes effect in the same call. Every failure is logged
 * and leads to a null password instead of an exception.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.core.annotation.Order;

@Configuration
@Order(6)
@PropertySource("file:${propertiesfile:./monitoring-app.properties}")
public class DataSourceConfig {
    private static final Logger logger = LogManager.getLogger("monitoring");

    /**
     * Alias and entry protection password used both to write and to read the database password
     * entry; the two must stay in step or the read finds nothing.
     */
    private static final String MONITORING_DBPASSWORD_ALIAS = "monitoringDBPasswordAlias";
    private static final String MONITORING_DBPASSWORD_PASSWORD = "monitoringDBPasswordPassword";

    @Value("${server.ssl.key-store}")
    private String monitoringKeystore;

    @Value("${server.ssl.key-store-password}")
    private String keystorePassword;

    @Value("${server.ssl.key-store-type}")
    private String keystoreType;

    @Value("${datasource.url}")
    private String datasourceURL;

    @Value("${datasource.username}")
    private String datasourceUsername;

    /**
     * Directory that holds nwuidb.conf; backslashes are turned into slashes before the file name
     * is appended.
     */
    @Value("${nwui.datasource.path}")
    private String datasourcePath;

    @Bean
    public DataSource getDataSource() {
        // Storing before reading lets a newly supplied password replace the keystore entry in this
        // same call; null, from a missing or unreadable file, keeps the existing entry.
        String decodedDBPassword = getDecodedDBPassword();
        if(decodedDBPassword != null) {
            createKeystoreEntryForDBPassword(decodedDBPassword);
        }

        DataSourceBuilder dataSourceBuilder = DataSourceBuilder.create();
        dataSourceBuilder.driverClassName("org.postgresql.Driver");
        dataSourceBuilder.url(datasourceURL);
        dataSourceBuilder.username(datasourceUsername);
        dataSourceBuilder.password(getDBPasswordFromKeystore());
        return dataSourceBuilder.build();
    }

    /**
     * The entry's secret key is turned back into a PBEKeySpec, whose char array holds the stored
     * text. If the entry is missing, getEntry returns null, the next call throws, and the catch
     * returns null.
     */
    private String getDBPasswordFromKeystore() {
        try {
            KeyStore keyStore = loadKeyStoreFromFile();
            KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(MONITORING_DBPASSWORD_PASSWORD.toCharArray());
            KeyStore.SecretKeyEntry ske = (KeyStore.SecretKeyEntry) keyStore.getEntry(MONITORING_DBPASSWORD_ALIAS, keyStorePP);
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
            PBEKeySpec keySpec = (PBEKeySpec) factory.getKeySpec(ske.getSecretKey(), PBEKeySpec.class);
            return new String(keySpec.getPassword());
        } catch (Exception e) {
            logger.error("Unable to retrieve the database password from Keystore", e);
        }
        return null;
    }

    /**
     * A new KeyStore of the configured type is loaded from the file with the trimmed keystore
     * password. A missing file or a wrong password throws to the caller, and the stream is closed
     * either way.
     */
    private KeyStore loadKeyStoreFromFile() throws Exception {
        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        try (FileInputStream inputStream = new FileInputStream(new File(monitoringKeystore))) {
            keyStore.load(inputStream, keystorePassword.trim().toCharArray());
        }
        return keyStore;
    }

    /**
     * Trims first, so a trailing newline or spaces do not break decoding; invalid base64 throws
     * IllegalArgumentException.
     */
    private String getDecodedPassword(String password) {
        return new String(Base64.getDecoder().decode(password.trim().getBytes()));
    }

    // Reads the base64-encoded database password from nwuidb.conf, if that file exists.
    private String getDecodedDBPassword() {
        String encodedPassword = null;
        String decodedPwd = null;
        BufferedReader br = null;

        try {
            //Get the password from file
            File file = new File(datasourcePath.replace('\\', '/') + "/nwuidb.conf");
            br = new BufferedReader(new FileReader(file));

            // Each line overwrites the previous result, so only the last line counts; if a later
            // line fails to decode, the earlier line's value is returned.
            while ((encodedPassword = br.readLine()) != null) {
                decodedPwd = getDecodedPassword(encodedPassword).trim();
            }
        } catch (FileNotFoundException e){
            logger.info("DB password file not present.");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (br != null)
                    br.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return decodedPwd;
    }

    /**
     * setEntry replaces any earlier entry under the alias, and the whole keystore, with all its
     * other entries, is written back over the same file.
     */
    private void createKeystoreEntryForDBPassword(String dbPassword) {
        try {
            KeyStore keyStore = loadKeyStoreFromFile();
            KeyStore.PasswordProtection keyStorePP = new KeyStore.PasswordProtection(MONITORING_DBPASSWORD_PASSWORD.toCharArray());
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBE");
            SecretKey generatedSecret = factory.generateSecret(new PBEKeySpec(dbPassword.toCharArray()));
            keyStore.setEntry(MONITORING_DBPASSWORD_ALIAS, new KeyStore.SecretKeyEntry(generatedSecret), keyStorePP);

            try (FileOutputStream outputStream = new FileOutputStream(new File(monitoringKeystore))) {
                keyStore.store(outputStream, keystorePassword.trim().toCharArray());
            }

            // Reached only after the store succeeded, since any exception jumps to the catch; the
            // alias was just set, so the conf file is removed once the keystore holds the
            // password.
            if (keyStore.containsAlias(MONITORING_DBPASSWORD_ALIAS)) {
                deleteDBPasswordFile();
            }
        } catch (Exception e) {
            logger.error("Unable to create the DB password entry in Keystore", e);
        }
    }

    /**
     * A failed delete is only logged, so the file is read and stored again the next time
     * getDataSource runs.
     */
    private void deleteDBPasswordFile() {
        File file = new File(datasourcePath.replace('\\', '/') + "/nwuidb.conf");

        if (file.delete()) {
            logger.info("DB Password file has been deleted successfully.");
        } else {
            logger.error("DB Password file has not been deleted.");
        }
    }
}
