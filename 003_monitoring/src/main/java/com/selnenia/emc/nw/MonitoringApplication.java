/*
 * Boots the Spring application. @EnableScheduling lets the @Scheduled methods of its beans run,
 * such as the first purge that the service test waits out.
 */
package com.selnenia.emc.nw;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Starts the monitoring service: the 001_nw entities and repositories and every bean under
 * com.selnenia.emc.nw. The settings file is named by -Dpropertiesfile.
 */
@SpringBootApplication
@EnableScheduling
public class MonitoringApplication {

	public static void main(String[] args) {
		SpringApplication.run(MonitoringApplication.class, args);
	}
}
