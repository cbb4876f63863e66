/*
 * Answers monitoring queries over stored workflow runs: paged listings, the newest run of each
 * distinct workflow, counts by status, distinct workflow names, and the details and actions of a
 * single job. Plain listings hand filtering and paging to the custom repository. Last-run
 * selection, status bucketing, sorting and paging of last runs are done in memory on the full list
 * of matches. Single-job lookups go through the workflow and action repositories, keyed by the job
 * id as a string. Bad input is reported as RestException subtypes, thrown either by
 * MonitoringUtils validation or by the not-found and bad-request branches here.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.common.WorkflowComparator;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.StartTime;
import com.selnenia.emc.nw.model.Workflow;
import com.selnenia.emc.nw.model.WorkflowDetails;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.NotFoundException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.WorkflowService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;
import com.selnenia.emc.nw.monitoring.utils.MonitoringUtils;
import com.selnenia.emc.nw.repositories.ActionRepository;
import com.selnenia.emc.nw.repositories.CustomWorkflowRepository;
import com.selnenia.emc.nw.repositories.WorkflowRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class WorkflowServiceImpl implements WorkflowService {

    @Autowired
    private WorkflowRepository repository;

    @Autowired
    private ActionRepository actionRepository;

    /**
     * Runs the filtered, optionally paged workflow queries, the counts and the distinct-name
     * queries.
     */
    @Autowired
    private CustomWorkflowRepository customWorkflowRepository;

    private static final Logger logger = LogManager.getLogger("Monitoring");

    @Override
    public PageDetails getWorkflows(MonitoringRequest request) throws RestException {

        MonitoringUtils.validateMonitoringRequest(request);

        // Stays null when page number or limit is not positive; the repository then receives no
        // paging. The page number comes in 1-based and is turned into Spring's 0-based index.
        PageRequest pageRequest = null;
        if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
            pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
        }

        Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
        List<JobStatus> longJobStatus = DateUtils.statusListForLongJobs(request);

        List<Workflow> workflows = customWorkflowRepository.getWorkflows(request, pageRequest, filter, longJobStatus);
        // The count uses the same request, filter and long-job statuses as the list but no paging,
        // so it gives the total across all pages.
        long count = customWorkflowRepository.getWorkflowCount(request, filter, longJobStatus);

        PageDetails details = new PageDetails();

        details.setContent(workflows);
        details.setTotalElements(count);
        // The page fields are only set when paging was requested; unpaged results carry only
        // content, total and size. For example, a count of 25 with a limit of 10 gives ceil(2.5) =
        // 3 pages, and index 1 is reported as page 2.
        if (pageRequest != null) {
            details.setTotalPages((long) Math.ceil((double) count / pageRequest.getPageSize()));
            details.setPageNumber(pageRequest == null ? 0 : pageRequest.getPageNumber() + 1);
        }
        details.setSize(workflows.size());

        return details;
    }

    @Override
    public void getCountByStatus(ResourceCountRequest countByStatusRequest, ActivityCountByStatus activityCountByStatus)
            throws RestException {
        Map<String, Object> workflowFilters = countByStatusRequest.getWorkflowFilters();

        // Nothing is written to activityCountByStatus when no workflow filters are supplied.
        if (workflowFilters != null) {
            String startTime = (String) workflowFilters.get("workflowStartTime");
            String endTime = (String) workflowFilters.get("workflowEndTime");
            MonitoringUtils.validateStartEndTime(startTime, endTime);
            String policyName = null;
            boolean lastRun = false;
            // StringUtils.isEmpty treats null and "" as absent. The last-run value must be a
            // Boolean object, or the cast fails.
            if (!StringUtils.isEmpty(workflowFilters.get(Constant.EntityColumn.POLICY_NAME))) {
                policyName = (String) workflowFilters.get(Constant.EntityColumn.POLICY_NAME);
            }
            if (!StringUtils.isEmpty(workflowFilters.get(Constant.EntityColumn.LAST_RUN))) {
                lastRun = (Boolean) workflowFilters.get(Constant.EntityColumn.LAST_RUN);
            }

            // A temporary request is built from the filter values so the shared date, long-job and
            // repository helpers can be reused. It is also passed to the unique-name query further
            // down.
            MonitoringRequest request = new MonitoringRequest();
            request.setStartTime(startTime);
            request.setEndTime(endTime);
            request.setPolicyName(policyName);

            List<JobStatus> longJobs = DateUtils.statusListForLongJobs(request);

            List<Workflow> statusList = customWorkflowRepository.getWorkflows(request, null, null, longJobs);

            Map<String, Workflow> map = new HashMap<>();

            // Keeps one run per unique workflow, the one with the latest start time. Because
            // after() is strict, on equal start times the run seen first is kept.
            if (lastRun) {
                statusList.stream().forEach(workflow -> {
                    if (map.get(workflow.getUniqueWorkflow()) != null) {
                        if (workflow.getStartTime().after(map.get(workflow.getUniqueWorkflow()).getStartTime())) {
                            map.put(workflow.getUniqueWorkflow(), workflow);
                        }
                    } else {
                        map.put(workflow.getUniqueWorkflow(), workflow);
                    }
                });
                statusList = new ArrayList<>(map.values());
            }

            // Counts the runs of each status. A status with no runs has no key, so each lookup
            // below falls back to 0.
            Map<JobStatus, Long> countStatus =
                    statusList.stream().collect(Collectors.groupingBy(Workflow::getStatus, Collectors.counting()));

            Map<String, Long> countForStatus = new HashMap<String, Long>();

            Long success = 0L;
            Long failed = 0L;
            Long running = 0L;
            Long pending = 0L;

            if (countStatus != null && !countStatus.isEmpty()) {
                success = countStatus.get(JobStatus.Success) == null ? 0 : countStatus.get(JobStatus.Success);
                // Interrupted runs are counted as failed. For example, 3 Success, 1 Failed, 2
                // Interrupted and 1 Running give failed = 3 and a total of 7.
                failed = (countStatus.get(JobStatus.Failed) == null ? 0 : countStatus.get(JobStatus.Failed))
                        + (countStatus.get(JobStatus.Interrupted) == null ? 0 : countStatus.get(JobStatus.Interrupted));
                running = countStatus.get(JobStatus.Running) == null ? 0 : countStatus.get(JobStatus.Running);
                pending = countStatus.get(JobStatus.Pending) == null ? 0 : countStatus.get(JobStatus.Pending);
            }

            countForStatus.put(JobStatus.Success.toString(), success);
            countForStatus.put(JobStatus.Failed.toString(), failed);
            countForStatus.put(JobStatus.Running.toString(), running);
            countForStatus.put(JobStatus.Pending.toString(), pending);

            // The total is the sum of the four buckets only, so runs in any other status add
            // nothing to it.
            countForStatus.put(Constant.TOTAL_COUNTS, success + failed + running + pending);

            activityCountByStatus.setWorkflowsCount(countForStatus);

            // Distinct names are narrowed by the same time window and policy name, with the
            // incomplete job statuses passed along.
            List<String> unique = customWorkflowRepository.getUniqueWorkflows(request, NetworkerJobStatus.getInCompleteJobStatuses());

            activityCountByStatus.setWorkflowUniqueNames(unique);
        }

    }

    @Override
    public WorkflowDetails getWorkflowDetails(int jobID) throws RestException {
        WorkflowDetails details = null;
        // A non-positive id is rejected with BadRequestException before any lookup.
        if (jobID > 0) {
            Optional<Workflow> workflow = repository.findByJobId(Integer.toString(jobID));
            try {
                // When no workflow has this id, get() throws NoSuchElementException, which the
                // catch below turns into NotFoundException carrying the id.
                if (workflow != null && workflow.get() != null) {
                    details = new WorkflowDetails();
                    details.setStatus(workflow.get().getStatus().toString());
                    details.setJobId(workflow.get().getJobId());

                    if (workflow.get().getJobId() != null) {
                        List<Action> actions = actionRepository.findAllByWorkflowJobId(workflow.get().getJobId());
                        // Actions stay unset when the job has none.
                        if (actions != null && !actions.isEmpty()) {
                            details.setActions(actions);
                        }
                    }

                    details.setWorkflowName(workflow.get().getWorkflowName());
                    details.setPolicyName(workflow.get().getPolicyName());
                    details.setGroupName(workflow.get().getGroupName());
                    details.setJobOutput(workflow.get().getJobOutput());
                    details.setJobCmd(workflow.get().getJobCmd());
                    details.setJobLogPath(workflow.get().getJobLogPath());

                    details.setStartTime(workflow.get().getStartTime());
                    details.setEndTime(workflow.get().getEndTime());
                    details.setDuration(workflow.get().getDuration());

                    // A previous-run start time is only looked up when the stored previous id
                    // parses to a positive number.
                    if (workflow.get().getPreviousJobId() != null && Integer.parseInt(workflow.get().getPreviousJobId()) > 0) {
                        Optional<Workflow> previousWorkflow = repository.findByJobId(workflow.get().getPreviousJobId());
                        // A previous run that is not stored (purged or never received) is skipped.
                        if (previousWorkflow.isPresent()) {
                            details.setPreviousJobStartTime(previousWorkflow.get().getStartTime());
                        }
                    }

                    // Finds the newest Success run of the same unique workflow. If this job itself
                    // succeeded and is the newest, it is the one returned.
                    Optional<StartTime> woOptional = repository
                            .findFirstByUniqueWorkflowAndStatusIsOrderByStartTimeDesc(workflow.get().getUniqueWorkflow(), JobStatus.Success);
                    if (woOptional.isPresent()) {
                        details.setLastSuccessfulRun(woOptional.get().getStartTime());
                    }
                }
            } catch (NoSuchElementException e) {
                String[] params = new String[]{Integer.toString(jobID)};
                throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND, params);
            }
        } else {
            throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
        }
        return details;
    }

    @Override
    public List<String> getUniqueWorkflows(MonitoringRequest request) throws RestException {

        MonitoringUtils.validateStartEndTime(request.getStartTime(), request.getEndTime());

        // Same distinct-name query as in getCountByStatus, but it takes the caller's request as is
        // after checking its time range.
        return customWorkflowRepository.getUniqueWorkflows(request, NetworkerJobStatus.getInCompleteJobStatuses());
    }

    @Override
    public PageDetails getWorkflowActions(int jobID) {
        PageDetails details = new PageDetails();
        // For a non-positive id, an empty PageDetails is returned and no error is thrown.
        if (jobID > 0) {
            List<Action> actions = actionRepository.findAllByWorkflowJobId(Integer.toString(jobID));
            details.setContent(actions);
            details.setTotalElements(actions.size());
            // All actions are returned as a single, last page numbered 1.
            details.setTotalPages(1);
            details.setLastPage(true);
            details.setPageNumber(1);
            details.setSize(actions.size());
        }
        return details;
    }

    @Override
    public PageDetails getLastRunWorkflows(MonitoringRequest request) throws RestException {
        MonitoringUtils.validateMonitoringRequest(request);
        PageRequest pageRequest = null;
        if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
            pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
        } else {
            // unpaged, as getWorkflows: every match on one page
            pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
        }

        Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
        // The status filter is removed before querying so that the newest run of each workflow is
        // chosen across all statuses. Filtering first would return the newest run that happens to
        // match the status, not the actual last run.
        if (!DateUtils.isMapEmpty(filter)) {
            if (!DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
                filter.remove(Constant.EntityColumn.STATUS);
            }
        }
        List<JobStatus> longJobStatus = DateUtils.statusListForLongJobs(request);
        // Paging is not passed to the repository; last-run selection needs every match, and paging
        // is applied to the reduced list further down.
        List<Workflow> statusList = customWorkflowRepository.getWorkflows(request, null, filter, longJobStatus);
        Map<String, Workflow> map = new HashMap<>();
        statusList.stream().forEach(workflow -> {
            if (map.get(workflow.getUniqueWorkflow()) != null) {
                if (workflow.getStartTime().after(map.get(workflow.getUniqueWorkflow()).getStartTime())) {
                    map.put(workflow.getUniqueWorkflow(), workflow);
                }
            } else {
                map.put(workflow.getUniqueWorkflow(), workflow);
            }
        });
        PageDetails details = new PageDetails();
        // HashMap values have no defined order, so the order is only meaningful when a sort is
        // requested.
        List<Workflow> list = new ArrayList<Workflow>(map.values());
        if (request.getSort() != null) {
            sortWorkflows(list, request);
        }
        // Parsed again from the request to recover the status filter that was removed before the
        // query.
        filter = DateUtils.convertFilterArrayToMap(request);
        List<Workflow> filteredList = null;
        // Rows to skip for the 0-based page index. For example, page 3 with a limit of 10 becomes
        // index 2, skipping 20 and returning items 21 to 30. When unpaged, the skip is 0 and the
        // limit is Integer.MAX_VALUE.
        int skip = pageRequest.getPageSize() * pageRequest.getPageNumber();
        if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            List<String> status = filter.get(Constant.EntityColumn.STATUS);
            // Keeps the last runs whose status enum name appears in the requested list. The
            // filtered list is kept in list, so the totals below count only matching workflows.
            list = list.stream().filter(workflow -> status.contains(workflow.getStatus().name()))
                    .collect(Collectors.toList());
            filteredList = list.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        } else {
            filteredList = list.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
        }

        details = new PageDetails();

        details.setContent(filteredList);
        details.setTotalElements(list.size());
        // When unpaged, ceil(n / Integer.MAX_VALUE) gives 1 page for any non-empty list and 0 for
        // an empty one.
        details.setTotalPages((long) Math.ceil((double) list.size() / pageRequest.getPageSize()));
        details.setPageNumber(pageRequest.getPageNumber() + 1);
        details.setSize(filteredList.size());

        return details;
    }

    private void sortWorkflows(List<Workflow> workflows, MonitoringRequest request) {

        WorkflowComparator comparator = null;
        // Only a sort value equal to "ASC", ignoring case, sorts ascending. Any other value,
        // including null, sorts descending. The sort key is handed to WorkflowComparator
        // unchanged.
        if (Sort.Direction.ASC.name().equalsIgnoreCase(request.getSort().getValue())) {
            comparator = new WorkflowComparator(request.getSort().getKey(), Sort.Direction.ASC);
        } else {
            comparator = new WorkflowComparator(request.getSort().getKey(), Sort.Direction.DESC);
        }
        // Sorts the caller's list in place.
        Collections.sort(workflows, comparator);
    }

}
