/*
 * States the hand-written query contract for jobs. It has a paged list and a count filtered by a
 * request and search map, and a batch lookup that returns jobs in a HashMap keyed by String for a
 * list of job ids. It also has the purge methods called by PurgeDBEntries.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.MonitoringRequest;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Custom interface for jobs
 * 
 */
@Component
public interface CustomJobsRepository {
		public List<Jobs> getSaveJobs(MonitoringRequest mRequest, PageRequest pageRequest , Map<String,List<String>> searchColumns);
	    public long getJobsCount(MonitoringRequest request, Map<String, List<String>> searchColumns);
	    public HashMap<String, Jobs> populateJobObjectsByJobIds(List<String> jobIds);
	    
	    public void deleteOldEntries(Date purgeDate);
	    public void deleteAll();
}
