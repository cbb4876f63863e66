/*
 * States the hand-written query contract for sessions. It has a paged list and a count filtered by
 * a request and search map, a grouping of sessions under String keys for a list of action job ids,
 * and the purge methods called by PurgeDBEntries.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.Session;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**custom interfaces for session repositories
 * 
 *
 */
@Component
public interface CustomSessionRepository {
	public  List<Session>  getSessions(MonitoringRequest request, PageRequest pageRequest, Map<String,List<String>> searchColumns); 
	public long getSessionsCount(MonitoringRequest request, Map<String, List<String>> searchColumns); 
	
	public HashMap<String,List<Session>> populateJobIdToSessions(List<String> actionJobIds); 
	
    public void deleteOldEntries(Date purgeDate);
    public void deleteAll();
}
