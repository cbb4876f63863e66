/*
 * Serves client-level monitoring queries by combining three repositories: the custom client
 * repository for filtered lists, counts and unique names, the client repository for lookups by job
 * id or action job id, and the jobs repository for the jobs run under one action and client. Paged
 * results turn a 1-based page number into a 0-based PageRequest and report it back 1-based.
 * getClientsForActionId and getCountByStatus call getJobByClientId for each client, and drop any
 * client that ran an rcmd job or an nsrndmp_2fh utility job. Results come back as PageDetails or
 * ClientDetails, or are written into a caller-supplied ActivityCountByStatus.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerConstants;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.common.NetworkerJobTypes;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.Client;
import com.selnenia.emc.nw.model.ClientDetails;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.StartTime;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.NotFoundException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.ClientService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;
import com.selnenia.emc.nw.monitoring.utils.MonitoringUtils;
import com.selnenia.emc.nw.repositories.ClientRepository;
import com.selnenia.emc.nw.repositories.CustomClientRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Service implementation for {@link ClientService}
 */
@Service
public class ClientServiceImpl implements ClientService {

	/**
	 * Used for single-client lookups by job id or action job id, and for the latest successful run
	 * of a policy, workflow and action.
	 */
	@Autowired
	private ClientRepository repository;
	
	/**
	 * Supplies the jobs stored under a key made of an action job id and a client name.
	 */
	@Autowired
	private JobsRepository jobsRepository;
	
	/**
	 * Runs the filtered list, count and unique-name queries that take a MonitoringRequest.
	 */
	@Autowired
	private CustomClientRepository clientRepository;

	/**
	 * Paging applies only when both the page number and the limit are positive; otherwise the
	 * repository gets a null PageRequest, and totalPages and pageNumber stay unset.
	 */
	@Override
	public PageDetails getClients(MonitoringRequest request) throws RestException {
		MonitoringUtils.validateMonitoringRequest(request);

		PageRequest pageRequest = null;
		// Page numbers arrive 1-based, so page 3 with limit 10 becomes PageRequest page 2, which
		// covers rows 21 to 30.
		if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
			pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
		}
		PageDetails details = null;
		Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
		List<JobStatus> longJobStatus = DateUtils.statusListForLongJobs(request);
		List<Client> clients = clientRepository.getClients(request, pageRequest, filter, longJobStatus);
		// The count uses the same filter and status list but no paging, so it is the total across
		// all pages.
		long count = clientRepository.getClientCount(request, filter, longJobStatus);
		details = new PageDetails();
		details.setContent(clients);
		details.setTotalElements(count);
		
	  if (pageRequest!=null) {
	   // For example, 45 matches at 10 per page gives ceil(4.5) = 5 pages.
	   details.setTotalPages((long) Math.ceil((double) count / pageRequest.getPageSize()));
	   details.setPageNumber(pageRequest == null ? 0 : pageRequest.getPageNumber()+1);
	  }
		
		// Size is the number of rows on this page, not the total.
		details.setSize(clients.size());
		return details;
	}

	/**
	 * Looks up one client run and summarizes its jobs. The id must hold a numeric action job id
	 * before its first underscore, so "123_..." yields 123; a value of zero or less is rejected as
	 * a bad request.
	 */
	@Override
	public ClientDetails getClientDetails(String uniqueClientId) throws RestException {
		ClientDetails details = null;
		long actionJobId = Long.parseLong(uniqueClientId.substring(0, uniqueClientId.indexOf("_")));
		if (actionJobId > 0) {
			Optional<Client> client = repository.findAllByJobId(uniqueClientId);
			try {
				// get() throws NoSuchElementException for an id that matches no client
				if (client.get() != null) {
					details = new ClientDetails();
					details.setPolicyName(client.get().getPolicyName());
					details.setWorkflowName(client.get().getWorkflowName());
					details.setActionName(client.get().getActionName());
					details.setClientName(client.get().getClientName());
					details.setGroupName(client.get().getGroupName());
					details.setStatus(client.get().getStatus().toString());
					details.setStartTime(client.get().getStartTime());
					details.setEndTime(client.get().getEndTime());
					details.setDuration(client.get().getDuration());
					details.setRate(client.get().getClientLevelRate());
					details.setSize(client.get().getClientLevelTotalSize());
					details.setAdhoc(client.get().isAdhoc());
					
					// The last successful run is the newest Success start time for the same
					// policy, workflow and action, taken across all clients; it stays unset if
					// there is none.
					Optional<StartTime> lastSuccess = repository
							.findFirstByPolicyNameAndWorkflowNameAndActionNameAndStatusIsOrderByStartTimeDesc(
									details.getPolicyName(), details.getWorkflowName(), details.getActionName(),
									JobStatus.Success);
					if (lastSuccess.isPresent()) {
						details.setLastSuccessfulRun(lastSuccess.get().getStartTime());
					}
					
					// Jobs are keyed by the action job id, the NetworkerConstants dollar sign and
					// the client name.
					String actionIdClientName = client.get().getActionJobId()+NetworkerConstants.DOLLAR_SIGN+client.get().getClientName();		
					List<Jobs> jobs = jobsRepository.findAllByActionClientId(actionIdClientName);					
					// Previous job ids are gathered from every job before any are removed, so the
					// predecessor of a removed job is still dropped below.
					List<String> previousJobIdList=new ArrayList<>();
					// Each removal is followed by i-- so that the element shifting into slot i is
					// still checked.
					for(int i=0;i<jobs.size();i++) {
						String previousJobId=jobs.get(i).getPreviousJobId();
						previousJobIdList.add(previousJobId);		
						JobStatus status=jobs.get(i).getStatus();
						if(jobs.get(i).getJobName().equals("pseudo_saveset") && status.equals(JobStatus.Success)) {
							jobs.remove(i);
							i--;
						}
					}
					// Drops savefs jobs, and drops utility jobs unless their action is named
					// Server db backup.
					for(int i=0;i<jobs.size();i++) {						
						if(jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_SAVEFS_JOB)) {
							jobs.remove(i);
							i--;
						}
						else if(jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB) && !(jobs.get(i).getActionName().equals("Server db backup"))) {
							jobs.remove(i);
							i--;
						}
						
					}
					for(int i=0;i<jobs.size();i++) {						
						if(jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB) && !(jobs.get(i).getActionName().equals("Server db backup"))) {
							jobs.remove(i);
							i--;
						}
					}
					
					// Removes every job whose id is named as another job's previous job, so a
					// retried job counts only once, through its latest attempt. For example, jobs
					// A and B with B.previousJobId = A leave only B.
					for (Iterator<String> itr = previousJobIdList.iterator(); itr.hasNext();) {
						String previousJobId = itr.next();						
						
						for(int i=0; i < jobs.size(); i++) {	
						
							String jobId=jobs.get(i).getJobId();
							
							if(previousJobId.equals(jobId)) {	
								jobs.remove(i);
								i--;
							}
						}
						
					}				
					
					// Maps each remaining status to its job count; statuses with no jobs are
					// absent from the map.
					Map<JobStatus, Long> countStatus = jobs.stream()
							.collect(Collectors.groupingBy(Jobs::getStatus, Collectors.counting()));
					details.setItemStatusCount(countStatus);
					
				}
			} catch (NoSuchElementException e) {
				// The error reports the parsed action job id, not the full client id.
				String[] params = { Long.toString(actionJobId) };
				throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND, params);
			}
		} else {
			throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
		}
		return details;
	}

	/**
	 * Validates the time range, then asks for the distinct client names, passing the incomplete
	 * job statuses.
	 */
	@Override
	public List<String> getUniqueClients(MonitoringRequest request) throws RestException {
		MonitoringUtils.validateStartEndTime(request.getStartTime(), request.getEndTime());
		return clientRepository.getUniqueClients(request, NetworkerJobStatus.getInCompleteJobStatuses());
	}

	/**
	 * Lists the clients of one action run, filtering and paging in memory. The request is changed
	 * in place: its start and end times and its policy, workflow and action names are cleared
	 * before the query, so the caller sees those fields as null afterwards.
	 */
	@Override
	public PageDetails getClientsForActionId(MonitoringRequest request) throws RestException {
		Map<String, List<String>> filter;
		PageRequest pageRequest = null;
		PageDetails details = new PageDetails();
		if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
			pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
		} else {
			// unpaged, as getClients: every match on one page
			pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
		}
		// The filter map is read before the request fields are cleared.
		filter = DateUtils.convertFilterArrayToMap(request);	
		request.setStartTime(null);
		request.setEndTime(null);
		request.setPolicyName(null);
		request.setWorkflowName(null);
		request.setActionName(null);	
		
		// Fetches every matching client with no paging and no status list, so paging and status
		// filtering happen in memory below.
		List<Client> clients = clientRepository.getClients(request, null, filter, null);
		
		String jobId=null;
		// Clients with Unknown status are dropped first, with i-- after each removal so the
		// shifted element is still checked.
		for(int i=0;i<clients.size();i++) {
            JobStatus status=clients.get(i).getStatus();
            if(status.equals(JobStatus.Unknown)) {
                clients.remove(i);
                i--;
            }
        }
		// A client is dropped as soon as any of its jobs is an rcmd job or a utility job named
		// nsrndmp_2fh; break stops scanning that client's jobs once it has been removed.
		for(int i=0;i<clients.size();i++) {
			
			 jobId=clients.get(i).getJobId();
			List<Jobs> jobs=getJobByClientId(jobId);
			for(int j=0;j<jobs.size();j++) {				
				
				if(jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_RCMD_JOB)) {
					clients.remove(i);
					i--;
					break;
				} 
				else if(jobs.get(j).getJobName().equals("nsrndmp_2fh") && jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {					
					clients.remove(i);
					i--;
					break;
				}
			}			
			
		}		
		clientRepository.getClientCount(request, filter, null);
		// Rows to skip for the requested page: page 3 with limit 10 is PageRequest page 2, so skip
		// = 10 * 2 = 20. In the unpaged case, page 0 gives a skip of 0.
		int skip = pageRequest.getPageSize() * (pageRequest.getPageNumber());
		List<Client> filteredList=null;
		filter = DateUtils.convertFilterArrayToMap(request);
		// When the filter holds a status list, only clients whose status name is in it are kept,
		// and that narrowed list also sets the totals below.
		if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            List<String> status = filter.get(Constant.EntityColumn.STATUS);
            clients = clients.stream().filter(client -> status.contains(client.getStatus().name()))
                   .collect(Collectors.toList());
           
            filteredList = clients.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        } 
		else {
			filteredList = clients.stream().skip(skip).limit(pageRequest.getPageSize())
	                    .collect(Collectors.toList());
		}		
		details.setContent(filteredList);
		// Totals come from the in-memory list after all filtering, so they match the list that
		// paging draws from.
		details.setTotalElements(clients.size());
		
		// With the unpaged size of Integer.MAX_VALUE, this yields 1 page for any non-empty list
		// and 0 for an empty one.
		details.setTotalPages((long) Math.ceil((double) clients.size() / pageRequest.getPageSize()));
		
		details.setPageNumber(pageRequest.getPageNumber() + 1);
		details.setSize(filteredList.size());
		return details;
	}
	
	/**
	 * Fills the client counts and unique client names in the supplied ActivityCountByStatus; when
	 * the request has no client filters, nothing is set.
	 */
	@Override
	public void getCountByStatus(ResourceCountRequest countByStatusRequest,
			ActivityCountByStatus activityCountByStatus) throws RestException {
		Map<String, Object> clientFilters = countByStatusRequest.getClientFilters();
		if(clientFilters!=null) {
			// Filter values are cast directly: the times, job id and names must be Strings and
			// lastRun a Boolean, or a ClassCastException follows.
			String startTime = (String)clientFilters.get("clientStartTime");
	        String endTime = (String)clientFilters.get("clientEndTime");
	        String selectedJobId = (String)clientFilters.get("selectedJobId");
	        MonitoringUtils.validateStartEndTime(startTime,endTime);
	        String policyName=null;
	        String workflowName=null;
	        String actionName=null;
	        boolean lastRun=false;
	        if(!StringUtils.isEmpty(clientFilters.get(Constant.EntityColumn.POLICY_NAME)))
	            policyName=(String)clientFilters.get(Constant.EntityColumn.POLICY_NAME);
	        if(!StringUtils.isEmpty(clientFilters.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME)))
	            workflowName=(String)clientFilters.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME);
	        if(!StringUtils.isEmpty(clientFilters.get(Constant.EntityColumn.Action.ACTION_NAME)))
	            actionName=(String)clientFilters.get(Constant.EntityColumn.Action.ACTION_NAME);
	        if(!StringUtils.isEmpty(clientFilters.get(Constant.EntityColumn.LAST_RUN)))
	            lastRun=(Boolean)clientFilters.get(Constant.EntityColumn.LAST_RUN);
	        MonitoringRequest request = new MonitoringRequest();
	        request.setStartTime(startTime); request.setEndTime(endTime);
	        request.setPolicyName(policyName); request.setWorkflowName(workflowName); request.setActionName(actionName);
	        request.setSelectedJobId(selectedJobId);
	        // The long-job status list is derived from the request built here, and it is used only
	        // when no job id is selected.
	        List<JobStatus> jobStatus = DateUtils.statusListForLongJobs(request);
	        List<Client> statusList = null;		
			String clientJobId=null;
			Map<String, Client> map=new HashMap<String, Client>();
	        // With a selected job id, clients come straight from that action job id, and the
	        // times, names and lastRun are ignored.
	        if(!StringUtils.isEmpty(selectedJobId)) {
	            statusList = repository.findAllByActionJobId(selectedJobId);
	            for(int i=0;i<statusList.size();i++) {
	                JobStatus status=statusList.get(i).getStatus();
	                if(status.equals(JobStatus.Unknown)) {
	                    statusList.remove(i);
	                    i--;
	                }
	            }	        
	            for(int i=0;i<statusList.size();i++) {
					
					clientJobId=statusList.get(i).getJobId();
					List<Jobs> jobs=getJobByClientId(clientJobId);
					for(int j=0;j<jobs.size();j++) {				
						
						if(jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_RCMD_JOB)) {
							statusList.remove(i);
							i--;
							break;
						} 
						else if(jobs.get(j).getJobName().equals("nsrndmp_2fh") && jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {
							statusList.remove(i);
							i--;
							break;
						}
					}			
					
				}	           
	        }
	        else {
	            // Without a selected job id, the custom query applies the times, names and
	            // long-job statuses, with no paging and no filter map.
	            statusList = clientRepository.getClients(request, null, null, jobStatus);
	            for(int i=0;i<statusList.size();i++) {
	                JobStatus status=statusList.get(i).getStatus();
	                if(status.equals(JobStatus.Unknown)) {
	                    statusList.remove(i);
	                    i--;
	                }
	            }
	            for(int i=0;i<statusList.size();i++) {
					
					clientJobId=statusList.get(i).getJobId();
					List<Jobs> jobs=getJobByClientId(clientJobId);
					for(int j=0;j<jobs.size();j++) {				
						
						if(jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_RCMD_JOB)) {
							statusList.remove(i);
							i--;
							break;
						} 
						else if(jobs.get(j).getJobName().equals("nsrndmp_2fh") && jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {
							statusList.remove(i);
							i--;
							break;
						}
					}			
					
				}	            
	            // lastRun keeps one client per job id, the one with the latest start time; on
	            // equal start times the first one seen stays, because after is strict.
	            if(lastRun) {	            	
	            	 // keep only the latest run for each client job id
	            	 statusList.stream().forEach(client -> {	                     
	                     if(map.get(client.getJobId())!=null) {
	                    	 if(client.getStartTime().after(map.get(client.getJobId()).getStartTime())) {
	                    		 map.put(client.getJobId(), client);
	                    	 }
	                     }
	                     else
	                         map.put(client.getJobId(), client);
	                 });
	                 // The resulting list takes the HashMap's order; only the counts below use it.
	                 statusList = new ArrayList<Client>(map.values());	                
	            }
	        }
	        Map<JobStatus, Long> countStatus = 
	        		statusList.stream().collect(
	        				Collectors.groupingBy(Client::getStatus, Collectors.counting()));  
	        Map<String, Long> countForStatus = new HashMap<String, Long>();

	        Long success = 0L;
	        Long failed = 0L;
	        Long running = 0L;
	        Long pending = 0L;
	        if(countStatus!=null && !countStatus.isEmpty()) {

		        success = (countStatus.get(JobStatus.Success)==null?0:countStatus.get(JobStatus.Success));
		        // Failed folds in Interrupted, so 2 Failed and 1 Interrupted report Failed = 3.
		        failed = ((countStatus.get(JobStatus.Failed)==null?0:countStatus.get(JobStatus.Failed)) + 
		        		(countStatus.get(JobStatus.Interrupted)==null?0:countStatus.get(JobStatus.Interrupted)));
		        running = (countStatus.get(JobStatus.Running)==null?0:countStatus.get(JobStatus.Running));
		        pending = (countStatus.get(JobStatus.Pending)==null?0:countStatus.get(JobStatus.Pending));
	        }
	        
	        countForStatus.put(JobStatus.Success.toString(), success);    	        
	        countForStatus.put(JobStatus.Failed.toString(), failed);    	        
	        countForStatus.put(JobStatus.Running.toString(), running);    	        	       
	        countForStatus.put(JobStatus.Pending.toString(), pending);
	        // The total is the sum of the four reported buckets, so statuses outside Success,
	        // Failed, Interrupted, Running and Pending are left out. For example, 3 Success, 3
	        // Failed and 1 Running give 7.
	        countForStatus.put(Constant.TOTAL_COUNTS, success+failed+running+pending);
	        activityCountByStatus.setClientCount(countForStatus);
	        // Unique names use the request built here with the incomplete job statuses, whatever
	        // the selected job id or lastRun.
	        List<String> unique = clientRepository.getUniqueClients(request, NetworkerJobStatus.getInCompleteJobStatuses());
	        activityCountByStatus.setClientUniqueNames(unique);
			
		}
	
	}
	
	
	/**
	 * Returns the jobs stored under the client's action job id and name. It returns null when the
	 * parsed action job id is not positive or when no client has this id. The id needs a numeric
	 * prefix before its first underscore, as in getClientDetails.
	 */
	@Override
	public List<Jobs> getJobByClientId(String uniqueClientId) throws RestException {
		ClientDetails details = null;
		List<Jobs>  jobs=null;
		long actionJobId = Long.parseLong(uniqueClientId.substring(0, uniqueClientId.indexOf("_")));
		if (actionJobId > 0) {
			Optional<Client> client = repository.findAllByJobId(uniqueClientId);
			try {
				if (client.isPresent()) {
					details = new ClientDetails();
					details.setPolicyName(client.get().getPolicyName());
					details.setWorkflowName(client.get().getWorkflowName());
					details.setActionName(client.get().getActionName());
					details.setClientName(client.get().getClientName());
					details.setGroupName(client.get().getGroupName());
					details.setStatus(client.get().getStatus().toString());
					details.setStartTime(client.get().getStartTime());
					details.setEndTime(client.get().getEndTime());
					details.setDuration(client.get().getDuration());
					details.setRate(client.get().getClientLevelRate());
					details.setSize(client.get().getClientLevelTotalSize());
					details.setAdhoc(client.get().isAdhoc());
					
					Optional<StartTime> lastSuccess = repository
							.findFirstByPolicyNameAndWorkflowNameAndActionNameAndStatusIsOrderByStartTimeDesc(
									details.getPolicyName(), details.getWorkflowName(), details.getActionName(),
									JobStatus.Success);
					if (lastSuccess.isPresent()) {
						details.setLastSuccessfulRun(lastSuccess.get().getStartTime());
					}				
					
					
					// Uses the same key as getClientDetails, but returns the list unfiltered, so
					// callers also see savefs, utility and retried jobs.
					String actionIdClientName = client.get().getActionJobId()+NetworkerConstants.DOLLAR_SIGN+client.get().getClientName();		
					jobs = jobsRepository.findAllByActionClientId(actionIdClientName);		
					
					
				}
			} catch (NoSuchElementException e) {
				String[] params = { Long.toString(actionJobId) };
				throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND, params);
			}
		}
		return jobs;
		
	}

	
}
