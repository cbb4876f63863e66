/*
 * States the hand-written query contract for actions. It covers listing unique actions, paged
 * action lists filtered by a request, a search map and statuses, a matching count, and purging.
 * PurgeDBEntries calls deleteOldEntries or deleteAll here.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.MonitoringRequest;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;

/**
 * Custom interface for actions
 * 
 */
@Component
public interface CustomActionRepository {
	
	public List<String> getUniqueActions(MonitoringRequest request, List<JobStatus> statuses);
	public List<Action> getActions(MonitoringRequest request, PageRequest pageRequest , Map<String, List<String>> searchColumns, List<JobStatus> statuses);
	public List<Action> getActionsForWorkflowId(MonitoringRequest request, PageRequest pageRequest,Map<String, List<String>> searchColumns);
	/**
	 * Takes the same filters as getActions, minus the PageRequest.
	 */
	public long getActionCount(MonitoringRequest request, Map<String, List<String>> searchColumns, List<JobStatus> statuses);

    public void deleteOldEntries(Date purgeDate);
    public void deleteAll();
}
