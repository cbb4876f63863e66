/*
 * Runs a daily scheduled purge of monitoring data across the workflow, action, client, jobs and
 * session stores. A configuration flag chooses between two modes: removing every record through
 * each store's deleteAll, or removing only records older than a cutoff derived from a retention
 * setting in days. Both settings come from the properties file named by the propertiesfile
 * property. When that property is not set, the file defaults to monitoring-app.properties in the
 * working directory.
 */
package com.selnenia.emc.nw.model.util;

import com.selnenia.emc.nw.repositories.CustomActionRepository;
import com.selnenia.emc.nw.repositories.CustomClientRepository;
import com.selnenia.emc.nw.repositories.CustomJobsRepository;
import com.selnenia.emc.nw.repositories.CustomSessionRepository;
import com.selnenia.emc.nw.repositories.CustomWorkflowRepository;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.PropertySource;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

/**
 * PurgeDBEntries a component which uses @scheduled anntoation , which will auto delete Monitoring data based on purge period
 */
@Component
@PropertySource("file:${propertiesfile:./monitoring-app.properties}")
public class PurgeDBEntries {
	private static final Logger logger = LogManager.getLogger("Monitoring");
	
	@Autowired 
	private CustomWorkflowRepository custWorkflowRepo;
	@Autowired
	private CustomActionRepository custActionRepo;
	@Autowired
	private CustomClientRepository custClientRepo;
	@Autowired
	private CustomJobsRepository custJobsRepo;
	@Autowired
	private CustomSessionRepository custSessionRepo;
	
	@Value("${monitoring.data.retention.period.days}")
	private int monitoringDataRetentionPeriod;
	
	@Value("${monitoring.data.cleanup}")
	private boolean manualCleanup;

	/*
	 * Scheduled to run every 24 hours
	 */
	@Transactional
	@Scheduled(initialDelay = 10000, fixedRate = 86400000)
	public void deleteOldEntries(){
		
		// When the cleanup flag is true, the retention period is not read and all rows are
		// removed.
		if (this.manualCleanup) {
			cleanPostgressDB();
		}
		else{
			logger.info("Purging Monitoring data older than " + this.monitoringDataRetentionPeriod + " days");
			Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			// Subtracts the retention days from now while keeping the time of day. With 30, the
			// cutoff is this same clock time 30 days ago; with 0, it is the current instant.
			cal.add(Calendar.DAY_OF_MONTH, -monitoringDataRetentionPeriod);
			Date purgeDate = cal.getTime();
			
			logger.info("Purge records older than " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));
			
			this.custWorkflowRepo.deleteOldEntries(purgeDate);
			this.custActionRepo.deleteOldEntries(purgeDate);
			this.custClientRepo.deleteOldEntries(purgeDate);
			this.custJobsRepo.deleteOldEntries(purgeDate);
			this.custSessionRepo.deleteOldEntries(purgeDate);
		}
		
	
	}

	@Transactional
	public void cleanPostgressDB() {
		logger.info("Clean up Monitoring data");
		this.custWorkflowRepo.deleteAll();
		this.custActionRepo.deleteAll();
		this.custClientRepo.deleteAll();
		this.custJobsRepo.deleteAll();
		this.custSessionRepo.deleteAll();
	}
}
