/*
 * Serves the monitoring views of backup actions: paged and filtered action lists, a
 * latest-run-per-action list, per-status counts and a detail record for one action job. Filtered
 * lookups go through the custom action repository, which takes the request, a filter map built by
 * DateUtils and sometimes a list of long-running job statuses. Single-record lookups use the plain
 * repositories. Two list methods read everything that matches and then sort, status-filter and
 * page in memory, so their totals count that filtered list rather than a database count. Those
 * same two methods change fields of the request passed in before querying, so callers see those
 * changes after return. getActionDetailsStatusCount reuses getActionDetails to supply only the
 * item counts.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import static java.util.stream.Collectors.groupingBy;

import com.selnenia.emc.nw.common.ActionComparator;
import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.common.NetworkerJobTypes;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.ActionDetails;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.Client;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.KeyValue;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.StartTime;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.model.util.Constant.EntityColumn;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.NotFoundException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.ActionService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;
import com.selnenia.emc.nw.monitoring.utils.MonitoringUtils;
import com.selnenia.emc.nw.repositories.ActionRepository;
import com.selnenia.emc.nw.repositories.ClientRepository;
import com.selnenia.emc.nw.repositories.CustomActionRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ActionServiceImpl implements ActionService {

    @Autowired
    private ActionRepository actionRepo;
    
    /**
     * Takes the request, an optional PageRequest, a filter map and a status list; a null
     * PageRequest is passed wherever paging is done in memory in this class.
     */
    @Autowired
    private CustomActionRepository custActionRepo;
    
    @Autowired
    private ClientRepository clientRepo;
    
    @Autowired
    private JobsRepository jobsRepo;
    
    /**
     * Used only by getActionDetails to read the jobs of each client when deciding which clients to
     * count.
     */
    @Autowired
    private ClientServiceImpl clientServiceImpl;

    /**
     * Pages are requested 1-based. Total pages and page number are set only when both page number
     * and limit are positive. Otherwise the query gets a null PageRequest, and the returned
     * details carry just the content, its size and the total count.
     */
    @Override
    public PageDetails getActions(MonitoringRequest request) throws RestException {
        MonitoringUtils.validateMonitoringRequest(request);
        PageRequest pageRequest = null;
        // E.g. page 3 with limit 20 becomes zero-based page index 2.
        if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
            pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
        }

        PageDetails details = null;

        Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
        List<JobStatus> longJobStatus = DateUtils.statusListForLongJobs(request);
        List<Action> actions = custActionRepo.getActions(request, pageRequest, filter, longJobStatus);
        // Raw job types are replaced in place on the returned actions with their display form.
        actions.forEach( action ->
            action.setJobType(NetworkerJobTypes.DisplayActionJobTypes.getEnum(action.getJobType())));

        // The total comes from a separate count query with the same request, filter and status
        // list, so it covers all matches, not just this page.
        long count = custActionRepo.getActionCount(request, filter, longJobStatus);
        details = new PageDetails();
        details.setContent(actions);
        details.setTotalElements(count);
        if (pageRequest != null) {
            // Rounded up, e.g. 45 elements at size 20 give 3.
            details.setTotalPages((long) Math.ceil((double) count / pageRequest.getPageSize()));
            details.setPageNumber(pageRequest == null ? 0 : pageRequest.getPageNumber() + 1);
        }
        details.setSize(actions.size());
        return details;
    }
    
    /**
     * Loads every matching action, then sorts, filters by status and pages in memory. Without a
     * positive page number and limit, everything is one page of size Integer.MAX_VALUE, which
     * gives a total page count of 1, or 0 when nothing matches.
     */
    @Override
    public PageDetails getActionsForWorkflowId(MonitoringRequest request) {
        
        PageRequest pageRequest = null;
        PageDetails details = new PageDetails();
        if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
            pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
        } else {
            // unpaged, as getActions: every match on one page
            pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        }
        Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
        // Policy, workflow and time window are cleared on the caller's request so the query is not
        // narrowed by them; the caller's request keeps these nulls after return.
        request.setPolicyName(null);
        request.setWorkflowName(null);
        request.setStartTime(null);
        request.setEndTime(null);
        // Neither a PageRequest nor a long-job status list is passed; paging happens below, after
        // sorting and status filtering.
        List<Action> actions = custActionRepo.getActions(request, null, filter, null);
        
        ActionComparator comparator = null;
        // A sort value equal to ASC in any letter case sorts ascending; any other value, including
        // null, sorts descending by the given key.
        if (Direction.ASC.name().equalsIgnoreCase(request.getSort().getValue())) {
            comparator = new ActionComparator(request.getSort().getKey(), Direction.ASC);
        } else {
            comparator = new ActionComparator(request.getSort().getKey(), Direction.DESC);
        }
        Collections.sort(actions, comparator);
        
        List<Action> filteredList = null;
        // skip = size × zero-based index.
        int skip = pageRequest.getPageSize() * pageRequest.getPageNumber();        
        // Status filtering happens here rather than in the query, matching each action's status
        // name against the filter's status values. The filtered list replaces actions, so the
        // totals below count only matching actions; e.g. page 3 at limit 20 then skips the first
        // 40 of them.
        if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            List<String> status = filter.get(Constant.EntityColumn.STATUS);
            actions = actions.stream().filter(action -> status.contains(action.getStatus().name())).collect(Collectors.toList());
            filteredList = actions.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        } else {
            filteredList = actions.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        }
        
        // Only the actions on the returned page get display job types.
        filteredList.forEach( action ->
        action.setJobType(NetworkerJobTypes.DisplayActionJobTypes.getEnum(action.getJobType())));
        
        details.setContent(filteredList);
        // Totals and page count use the status-filtered, unpaged list, e.g. 45 matches at size 20
        // give 45 elements and 3 pages.
        details.setTotalElements(actions.size());
        details.setTotalPages((long) Math.ceil((double) actions.size() / pageRequest.getPageSize()));
        details.setPageNumber(pageRequest.getPageNumber() + 1);
        details.setSize(filteredList.size());

        return details;
    }

    /**
     * Does nothing unless the request carries action filters. Otherwise it fills the given result
     * object in place with counts per status and the list of unique action names.
     */
    @Override
    public void getCountByStatus(ResourceCountRequest countByStatusRequest, ActivityCountByStatus activityCountByStatus)
            throws RestException {

        Map<String, Object> actionFilters = countByStatusRequest.getActionFilters();
        if (actionFilters != null) {
            // Values are cast directly to String, so each of these keys must hold a string or be
            // absent.
            String startTime = (String) actionFilters.get("actionStartTime");
            String endTime = (String) actionFilters.get("actionEndTime");
            String selectedJobId = (String) actionFilters.get("selectedJobId");
            MonitoringUtils.validateStartEndTime(startTime, endTime);
            String policyName = null;
            String workflowName = null;
            boolean lastRun = false;
            // StringUtils.isEmpty treats null and the empty string as absent, leaving the defaults
            // null and false.
            if (!StringUtils.isEmpty(actionFilters.get(EntityColumn.POLICY_NAME))) {
                policyName = (String) actionFilters.get(EntityColumn.POLICY_NAME);
            }
            if (!StringUtils.isEmpty(actionFilters.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME))) {
                workflowName = (String) actionFilters.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME);
            }
            if (!StringUtils.isEmpty(actionFilters.get(EntityColumn.LAST_RUN))) {
                // When present, this entry must be a Boolean for the cast to succeed.
                lastRun = (Boolean) actionFilters.get(EntityColumn.LAST_RUN);
            }
            
            // A fresh request holds only these filters; it feeds both the count query and the
            // unique-names query at the end.
            MonitoringRequest request =  new MonitoringRequest();
            request.setStartTime(startTime);
            request.setEndTime(endTime);
            request.setPolicyName(policyName);
            request.setWorkflowName(workflowName);
            request.setSelectedJobId(selectedJobId);
            
            List<JobStatus> jobStatus = DateUtils.statusListForLongJobs(request);
            List<Action> statusList = null;
            Map<String, Action> map = new HashMap<>();
            
            // A selected workflow job takes precedence: all its actions are counted, and the time
            // window, policy, workflow and lastRun settings are ignored for the counts.
            if (!StringUtils.isEmpty(selectedJobId)) {
                statusList = actionRepo.findAllByWorkflowJobId(selectedJobId);
            } else {
                // No page and no filter map are given; the long-job status list was derived from
                // this same request.
                statusList = custActionRepo.getActions(request, null, null, jobStatus);
                if (lastRun) {
                    // keep only the latest run of each unique action
                    statusList.stream().forEach( action -> {
                        if (map.get(action.getUniqueAction()) != null) {
                            // Only a strictly later start time replaces the stored run, so when
                            // two runs share a start time the one met first stays.
                            if (action.getStartTime().after(map.get(action.getUniqueAction()).getStartTime())) {
                                map.put(action.getUniqueAction(), action);
                            }
                        }else {
                            map.put(action.getUniqueAction(), action);
                        }
                    });
                    statusList = new ArrayList<Action>(map.values());
                }
            }
            Map<JobStatus,Long>  countStatus = statusList.stream().collect(groupingBy(Action::getStatus, Collectors.counting()));
            Map<String, Long> countForStatus = new HashMap<>();
            
            // Initialize 
            Long success = 0L;
            Long failed = 0L;
            Long running = 0L;
            Long pending = 0L;
            Long didNotRun = 0L;
            
            // Each missing status counts as 0, so all five status keys and the total are always
            // present in the result.
            if (countStatus != null && !countStatus.isEmpty()) {
                 success = countStatus.get(JobStatus.Success) == null? 0L: countStatus.get(JobStatus.Success).longValue();
                 // Failed counts both Failed and Interrupted, e.g. 1 Failed and 2 Interrupted give
                 // 3.
                 failed = (countStatus.get(JobStatus.Failed) == null? 0L: countStatus.get(JobStatus.Failed).longValue())
                     + (countStatus.get(JobStatus.Interrupted) == null? 0L: countStatus.get(JobStatus.Interrupted).longValue());
                 running = countStatus.get(JobStatus.Running) == null? 0L: countStatus.get(JobStatus.Running).longValue();
                 pending = countStatus.get(JobStatus.Pending) == null? 0L: countStatus.get(JobStatus.Pending).longValue();
                 didNotRun = countStatus.get(JobStatus.DidNotRun) == null? 0L: countStatus.get(JobStatus.DidNotRun).longValue();
            }
                
            
            countForStatus.put(JobStatus.Success.toString(), success);
            countForStatus.put(JobStatus.Failed.toString(), failed);
            countForStatus.put(JobStatus.Running.toString(), running);
            countForStatus.put(JobStatus.Pending.toString(), pending);
            countForStatus.put(JobStatus.DidNotRun.toString(), didNotRun);
            // The total is the sum of these five buckets, not the size of statusList.
            countForStatus.put(Constant.TOTAL_COUNTS, success + failed + running + pending + didNotRun);
            activityCountByStatus.setActionCount(countForStatus);
            // Unique names come from the time, policy and workflow filters with incomplete job
            // statuses, even when the counts above came from a selected job.
            List<String> unique = custActionRepo.getUniqueActions(request, NetworkerJobStatus.getInCompleteJobStatuses());
            activityCountByStatus.setActionUniqueNames(unique);
        }

    }

    /**
     * Builds the detail view of one action job. It adds per-item status counts whose source
     * depends on the raw job type, plus the start time of the previous job and of the latest
     * successful run of the same unique action.
     */
    @Override
    public ActionDetails getActionDetails(int jobID, boolean workItemDetail) throws RestException {
        ActionDetails details = null;
        
        // Non-positive ids are rejected before any lookup.
        if (jobID <= 0) {
            throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
        }

        Optional<Action> action = actionRepo.findByJobId(Integer.toString(jobID));
        // An empty Optional makes get() throw NoSuchElementException, which is reported as not
        // found for jobID.
        try {
            // The catch below covers this whole block, so any NoSuchElementException raised inside
            // it is also reported as job not found.
            if (action != null && action.get() != null) {
                details = new ActionDetails();
                details.setActionName(action.get().getActionName());
                details.setStatus(action.get().getStatus().toString());
                details.setJobId(action.get().getJobId());
                details.setWorkflowName(action.get().getWorkflowName());
                details.setPolicyName(action.get().getPolicyName());
                details.setJobOutput(action.get().getJobOutput());
                details.setJobCmd(action.get().getJobCmd());
                details.setJobLogPath(action.get().getJobLogPath());
                details.setStartTime(action.get().getStartTime());
                details.setEndTime(action.get().getEndTime());
                details.setDuration(action.get().getDuration());
                details.setJobType(NetworkerJobTypes.DisplayActionJobTypes.getEnum(action.get().getJobType()));
                String jobIdClient = null;

                // For these three save-type actions, items are the clients linked to this action
                // job, after some are dropped below.
                if (NetworkerJobTypes.ActionJobTypes.JOBTYPE_BACKUP_ACTION_JOB.getActionType().equals(action.get().getJobType())
                        || NetworkerJobTypes.ActionJobTypes.JOBTYPE_VPROXYSAVE_JOB.getActionType().equals(action.get().getJobType())
                        || NetworkerJobTypes.ActionJobTypes.JOBTYPE_VBASAVE_JOB.getActionType().equals(action.get().getJobType())) {
                    List<Client> clients = clientRepo.findAllByActionJobId(Long.toString(jobID));
                    
                    int i;
                    // A client is dropped when any of its jobs is an RCMD job or a utility job
                    // named nsrndmp_2fh. i is stepped back after each removal so the element
                    // shifted into slot i is checked next.
                    for (i = 0; i < clients.size(); i++)

                    {
                        jobIdClient = clients.get(i).getJobId();
                        List<Jobs> jobs = clientServiceImpl.getJobByClientId(jobIdClient);
                        for (int j = 0; j < jobs.size(); j++) {
                            if (jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_RCMD_JOB)) {
                                clients.remove(i);
                                i--;
                                break;
                            } else if (jobs.get(j).getJobName().equals("nsrndmp_2fh") && jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {
                                clients.remove(i);
                                i--;
                                break;
                            }
                        }

                    }

                    // Counts are by client status over the remaining clients.
                    Map<JobStatus, Long> countStatus = clients.stream()
                            .collect(groupingBy(Client::getStatus, Collectors.counting()));
                    details.setItemStatusCount(countStatus);

                } else if (NetworkerJobTypes.ActionJobTypes.JOBTYPE_CLONE_JOB.getActionType().equals(action.get().getJobType())) {
                    // For clone actions, items are the jobs linked to this action job.
                    List<Jobs> jobs = jobsRepo.findAllByActionJobId(Long.toString(jobID));
                    int i = 0, j;
                    // Only the first job decides. If it is a recopy job, rpsEnable is set and the
                    // first job whose type equals the clone type exactly is removed; e.g. recopy,
                    // clone, clone are counted as recopy, clone. With no jobs, rpsEnable is left
                    // unset and the counts are empty.
                    if (i < jobs.size()) {
                        if(jobs.get(i).getJobType().equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
                            details.setRpsEnable(true);
                            for(j=0; j<jobs.size(); j++) {
                                if(jobs.get(j).getJobType().contentEquals(NetworkerJobTypes.JOBTYPE_CLONE_JOB))
                                {jobs.remove(j);
                                break;
                        }
                        }
                        }
                        else {
                            details.setRpsEnable(false); }
                    }
                        
                    Map<JobStatus,Long>  countStatus = jobs.stream().collect(groupingBy(Jobs::getStatus, Collectors.counting()));
                    details.setItemStatusCount(countStatus);
                } else if (NetworkerJobTypes.ActionJobTypes.JOBTYPE_BOOTSTRAP_JOB.getActionType().equals(action.get().getJobType())) {
                    // Bootstrap actions count all linked clients by status, with none removed.
                    List<Client> clients = clientRepo.findAllByActionJobId(Long.toString(jobID));
                    Map<JobStatus, Long> countStatus = clients.stream()
                            .collect(groupingBy(Client::getStatus, Collectors.counting()));
                    details.setItemStatusCount(countStatus);
                } else if (NetworkerJobTypes.ActionJobTypes.JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB.getActionType().equals(action.get().getJobType()) ||
                        NetworkerJobTypes.ActionJobTypes.JOBTYPE_PROBE_ACTION_JOB.getActionType().equals(action.get().getJobType()) ||
                        NetworkerJobTypes.ActionJobTypes.JOBTYPE_DISCOVER_ACTION_JOB.getActionType().equals(action.get().getJobType())){
                    // For connectivity check, probe and discover actions, counts come from the
                    // action's job data rather than from child records, and there is no DidNotRun
                    // entry.
                    Map<JobStatus, Long> countForStatus = new HashMap<>();
                    
                    countForStatus.put(JobStatus.Success, (long)action.get().getJobData().getSuccessfulInputCount());
                    // Failed adds failed and canceled inputs, e.g. 2 failed and 1 canceled give 3.
                    countForStatus.put(JobStatus.Failed,  (long)(action.get().getJobData().getFailedInputCount() + action.get().getJobData().getCanceledInputCount()));
                    countForStatus.put(JobStatus.Running, (long)action.get().getJobData().getRunningInputCount());
                    countForStatus.put(JobStatus.Pending, (long)action.get().getJobData().getWaitingInputCount());
                    
                    details.setItemStatusCount(countForStatus);
                    
                    // Work item names are added only on request; getActionDetailsStatusCount
                    // passes false and skips them.
                    if (workItemDetail) {
                        Map<JobStatus, List<String>> itemDetails = new HashMap<>();
                        
                        List<String> failedWorkItems = null;
                        itemDetails.put(JobStatus.Success, action.get().getJobData().getSuccessfulInputWI());
                        itemDetails.put(JobStatus.Running, action.get().getJobData().getRunningInputWI());
                        itemDetails.put(JobStatus.Pending, action.get().getJobData().getWaitingInputWI());
                        
                        if (action.get().getJobData().getFailedInputWI() != null) {
                            failedWorkItems = action.get().getJobData().getFailedInputWI(); 
                        }
                        // Cancelled items are appended to the failed list returned by the job data
                        // when that list exists; otherwise the cancelled list is used alone.
                        // Failed stays null when both are null.
                        if (action.get().getJobData().getCancelledInputWI() != null) {
                            if (failedWorkItems != null) {
                                failedWorkItems.addAll(action.get().getJobData().getCancelledInputWI());
                            } else {
                                failedWorkItems = action.get().getJobData().getCancelledInputWI();
                            }
                        }
                        itemDetails.put(JobStatus.Failed, failedWorkItems);
                        // For discover actions, Success lists the completed output items instead
                        // of the successful input items.
                        if (NetworkerJobTypes.ActionJobTypes.JOBTYPE_DISCOVER_ACTION_JOB.getActionType().equals(action.get().getJobType())) {
                            itemDetails.put(JobStatus.Success, action.get().getJobData().getCompletedOutputWI());
                        }
                        details.setItemDetails(itemDetails);
                    }
                }
                // A previous job id of 0 or less means there is none. A non-numeric value makes
                // parseInt throw NumberFormatException, which the catch below does not handle.
                if (action.get().getPreviousJobId() != null && Integer.parseInt(action.get().getPreviousJobId()) > 0) {
                    Optional<Action> previousAction = actionRepo.findByJobId(action.get().getPreviousJobId());
                    if (previousAction.isPresent()) {
                        details.setPreviousJobStartTime(previousAction.get().getStartTime());
                    }
                }
                
                // The latest Success run of the same unique action is found by start time
                // descending; this can be the action itself when it succeeded.
                Optional<StartTime> optional = actionRepo.findFirstByUniqueActionAndStatusIsOrderByStartTimeDesc(
                        action.get().getUniqueAction(), JobStatus.Success);
                if (optional.isPresent()) {
                    details.setLastSuccessfulRun(optional.get().getStartTime());
                }
            }
        } catch (NoSuchElementException e) {
            throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND, new String[] { Integer.toString(jobID) });
        }

        return details;
    }

    /**
     * Only the time window is validated before delegating with the incomplete job statuses.
     */
    @Override
    public List<String> getUniqueActions(MonitoringRequest request) throws RestException {
        MonitoringUtils.validateStartEndTime(request.getStartTime(), request.getEndTime());
        return custActionRepo.getUniqueActions(request, NetworkerJobStatus.getInCompleteJobStatuses());

    }

    /**
     * Returns the latest run of each unique action matching the request, sorted, status-filtered
     * and paged in memory as in getActionsForWorkflowId.
     */
    @Override
    public PageDetails getLastRunActions(MonitoringRequest request) throws RestException {
        MonitoringUtils.validateMonitoringRequest(request);
        PageRequest pageRequest = null;
        if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
            pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
        } else {
            // unpaged, as getActions: every match on one page
            pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        }
        Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
        // The status filter is removed before querying so the latest run is picked among runs of
        // every status. Filtering first could show an older run as the last one when the newest
        // has a different status.
        if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            filter.remove(Constant.EntityColumn.STATUS);
        }
        // The sort is kept aside and cleared on the caller's request, so the query gets no sort
        // and the request stays without one after return; ordering is applied below.
        KeyValue sort = request.getSort();
        request.setSort(null);
        Map<String, Action> map = new HashMap<>();
        List<JobStatus> longJobStatus = DateUtils.statusListForLongJobs(request);
        List<Action> actions = custActionRepo.getActions(request, null, filter, longJobStatus);
        // keep only the latest run of each unique action
        actions.stream().forEach(action -> {
            if (map.get(action.getUniqueAction()) != null) {
                if (action.getStartTime().after(map.get(action.getUniqueAction()).getStartTime())) {
                    map.put(action.getUniqueAction(), action);
                }
            } else {
                map.put(action.getUniqueAction(), action);
            }
        });
        // HashMap order is arbitrary, so the explicit sort below alone decides the order.
        List<Action> list = new ArrayList<Action>(map.values());
        ActionComparator comparator = null;
        if (Direction.ASC.name().equalsIgnoreCase(sort.getValue())) {
            comparator = new ActionComparator(sort.getKey(), Direction.ASC);
        } else {
            comparator = new ActionComparator(sort.getKey(), Direction.DESC);
        }
        Collections.sort(list, comparator);

        int skip = pageRequest.getPageSize() * pageRequest.getPageNumber();

        List<Action> filteredList = null;
        // The filter map is rebuilt from the request so the status values removed above can now be
        // applied to the latest runs.
        filter = DateUtils.convertFilterArrayToMap(request);
        if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            List<String> status = filter.get(Constant.EntityColumn.STATUS);
            // E.g. with status Failed, an action whose latest run succeeded drops out even if an
            // older run failed.
            list = list.stream().filter(action -> status.contains(action.getStatus().name())).collect(Collectors.toList());
            filteredList = list.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        } else {
            filteredList = list.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        }

        filteredList.forEach(action ->
        action.setJobType(NetworkerJobTypes.DisplayActionJobTypes.getEnum(action.getJobType())));

        PageDetails details = new PageDetails();
        details.setContent(filteredList);
        // Totals count the deduplicated, status-filtered actions.
        details.setTotalElements(list.size());
        // Rounded up, e.g. 45 actions at size 20 give 3.
        details.setTotalPages((long) Math.ceil((double) list.size() / pageRequest.getPageSize()));
        details.setPageNumber(pageRequest.getPageNumber() + 1);
        details.setSize(filteredList.size());

        return details;
    }

    /**
     * Fills detailsCount only when selectedJobId is present and type is action in any letter case;
     * other inputs leave the result object unchanged.
     */
    @Override
    public void getActionDetailsStatusCount(ResourceCountRequest resourceCountRequest,
            ActivityCountByStatus actionActivityCountByStatus) throws RestException {

        Map<String, Object> detailsFilters = resourceCountRequest.getDetailsFilters();
        if (detailsFilters != null) {
            String selectedJobId = (String) detailsFilters.get("selectedJobId");

            if (selectedJobId != null) {
                String type = (String) detailsFilters.get("type");
                if (type != null) {
                    if (type.equalsIgnoreCase("action")) {
                        // selectedJobId must parse as an int, and a value of 0 or less raises
                        // BadRequestException from getActionDetails. Only counts are requested,
                        // not work item lists.
                        ActionDetails details = getActionDetails(Integer.parseInt(selectedJobId), false);
                        // Action types that get no item counts leave detailsCount unset.
                        if (details != null && details.getItemStatusCount() != null) {
                            actionActivityCountByStatus.setDetailsCount(details.getItemStatusCount());
                        }
                    }
                }

            }

        }
    }

}
