/*
 * Runs the MonitoringAppUtil command-line tool in the same JVM and checks what it prints: storing
 * a DB password entry in a PKCS12 keystore and reading it back, and the messages for wrong
 * arguments.
 */
package com.selnenia.emc.nw;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MonitoringAppUtilTest {

	/**
	 * Swaps System.out for a buffer while main runs and restores it in finally, so output goes
	 * back to the console even if main throws.
	 */
	static String run(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			MonitoringAppUtil.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	@Test
	void createsAndReadsTheDBPasswordInAKeystore(@TempDir Path dir) throws Exception {
		String keystore = dir.resolve("nwui.p12").toString();
		// The tool is given an existing keystore file, so an empty one is stored first, under the
		// same store password the tool is then handed.
		KeyStore empty = KeyStore.getInstance("PKCS12");
		empty.load(null, null);
		try (OutputStream out = new FileOutputStream(keystore)) {
			empty.store(out, "storepass".toCharArray());
		}

		assertTrue(run("-createDBPasswordInKeystore", keystore, "storepass", "db-secret")
				.contains("DB Password Secret entry created in NWUI Keystore..."));
		// A separate run reads the entry back, which proves it was saved to the file and not only
		// held in memory.
		assertEquals("DB Password: db-secret", run("-getDBPasswordFromKeystore", keystore, "storepass").trim());
	}

	@Test
	void wrongArgumentsGetTheUsage() {
		String usage = run();
		assertTrue(usage.contains("========Usage========") && usage.contains("-shutdownatport <Monitoring App Port>"));
		// The exact match shows that a wrong argument count prints the marker line followed by the
		// whole usage and nothing else, while a port that is not a number prints only its own
		// line.
		assertEquals("Wrong Input !!!\n" + usage, run("-getDBPasswordFromKeystore", "only-one-argument"));
		assertEquals("Wrong Port !!!", run("-shutdownatport", "84a3").trim());
	}
}
