/*
 * Builds policy-level monitoring views from workflow records. Each public method asks
 * CustomWorkflowRepository for workflows, groups them by policy name and derives one status per
 * policy through getStatusOfPolicy, which picks the workflow status with the lowest value in
 * Constant.jobStatusPriority. The two paged listings then sort with sortPolicies, filter on that
 * derived status and cut a page in memory with paginatePolicies. The detail and count methods
 * instead tally statuses into maps keyed by status name. Nothing is kept between calls apart from
 * the injected repository.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.common.PolicyComparator;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.Policy;
import com.selnenia.emc.nw.model.PolicyDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.Workflow;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.model.util.Constant.EntityColumn;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.PolicyService;
import com.selnenia.emc.nw.monitoring.utils.MonitoringUtils;
import com.selnenia.emc.nw.repositories.CustomWorkflowRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort.Direction;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

/**
 * Spring singleton service; all per-request data lives in locals, so concurrent calls share only
 * the repository.
 */
@Service
public class PolicyServiceImpl implements PolicyService {

  @Autowired
  private CustomWorkflowRepository workflowRepository;

  private static final Logger logger = LogManager.getLogger("monitoring");

  /**
   * Returns one page of policies built from all matching workflows. The request's pageNumber is
   * 1-based, and a page number or limit of zero or less returns every policy as a single page.
   */
  @Override
  public PageDetails getPolicies(MonitoringRequest monitoringRequest)
      throws RestException {
    MonitoringUtils.validateMonitoringRequest(monitoringRequest);
    // Setup paging
    PageRequest pageRequest = null;
    if (monitoringRequest.getPageNumber() > 0
        && monitoringRequest.getPageLimit() > 0) {
      // Example: pageNumber 3 with pageLimit 10 gives the 0-based PageRequest page 2, so
      // paginatePolicies skips 20 policies and keeps the next 10.
      pageRequest = PageRequest.of(monitoringRequest.getPageNumber() - 1,
          monitoringRequest.getPageLimit());
    } else {
      // unpaged: every policy on one page
      pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
    }
    List<NetworkerJobStatus.JobStatus> longJobStatus = DateUtils
        .statusListForLongJobs(null);
    Map<String, List<String>> filter = DateUtils
        .convertFilterArrayToMap(monitoringRequest);
    // The status filter is dropped before querying because it has to match the policy status
    // derived later, not each workflow's own status. Keeping it would remove workflows that still
    // decide a policy's derived status.
    if (!DateUtils.isMapEmpty(filter)
        && !DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
      filter.remove(EntityColumn.STATUS);
    }
    List<Workflow> workflows = workflowRepository.getWorkflows(monitoringRequest,
        null, filter, longJobStatus);
    // groupingBy throws NullPointerException if any workflow has a null policy name, since it
    // cannot map to a null key.
    Map<String, List<Workflow>> policyMap = workflows.stream()
        .collect(Collectors.groupingBy(Workflow::getPolicyName));

    List<Policy> resultPolicies = new ArrayList<Policy>();
    // Each policy carries all of its workflows together with the status computed from them.
    for (String policyName : policyMap.keySet()) {
      Policy policy = new Policy();
      policy.setName(policyName);
      policy.setStatus(getStatusOfPolicy(policyMap.get(policyName)));
      policy.setWorkflows(policyMap.get(policyName));
      resultPolicies.add(policy);
    }
    // Sorting comes before the status filter, and the stream filter keeps relative order, so the
    // page stays sorted.
    sortPolicies(resultPolicies, monitoringRequest);

    // The filter map is rebuilt here because the copy above had its status entry removed.
    filter = DateUtils.convertFilterArrayToMap(monitoringRequest);
    // Filter by status
    if (!DateUtils.isMapEmpty(filter)
        && !DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
      List<String> status = filter.get(EntityColumn.STATUS);
      // Matching compares the enum constant name. For example, a filter value "Failed" keeps only
      // policies whose derived status is JobStatus.Failed.
      resultPolicies = resultPolicies.stream()
          .filter(policy -> status.contains(policy.getStatus().name()))
          .collect(Collectors.toList());
    }

    List<Policy> paginatedPolicies = paginatePolicies(resultPolicies, monitoringRequest,
        pageRequest);
    PageDetails pageDetails = new PageDetails();
    pageDetails.setContent(paginatedPolicies);
    pageDetails.setSize(paginatedPolicies.size());
    // Total pages counts the filtered list, not the page: 45 policies with a limit of 20 give
    // ceil(2.25) = 3.
    pageDetails.setTotalPages(
        (long) Math.ceil((double) resultPolicies.size() / pageRequest.getPageSize()));
    // This echoes the request as sent, so an unpaged call reports its non-positive page number.
    pageDetails.setPageNumber(monitoringRequest.getPageNumber());
    pageDetails.setTotalElements(resultPolicies.size());
    return pageDetails;
  }

  /**
   * Summarises one policy within a time window: its derived status plus workflow counts per
   * status, queried with no extra filters. Counting here is per workflow, while getCountByStatus
   * counts policies.
   */
  @Override
  public PolicyDetails getPolicyDetails(String policyName, String startTime, String endTime)
      throws RestException {
    MonitoringRequest monitoringRequest = new MonitoringRequest();
    monitoringRequest.setPolicyName(policyName);
    monitoringRequest.setStartTime(startTime);
    monitoringRequest.setEndTime(endTime);
    List<NetworkerJobStatus.JobStatus> longJobStatus = DateUtils
        .statusListForLongJobs(monitoringRequest);
    List<Workflow> workflows = workflowRepository.getWorkflows(monitoringRequest, null,
        null, longJobStatus);

    PolicyDetails policyDetails = new PolicyDetails();
    policyDetails.setName(policyName);
    policyDetails.setStatus(getStatusOfPolicy(workflows));
    Map<JobStatus, Long> countStatus = workflows.stream()
        .collect(Collectors.groupingBy(Workflow::getStatus, Collectors.counting()));
    Map<String, Long> countForStatus = new HashMap<>();
    Long success = 0L;
    Long failed = 0L;
    Long running = 0L;
    Long pending = 0L;
    if(countStatus!=null && !countStatus.isEmpty()) {
    	success = countStatus.get(JobStatus.Success) == null ? 0
    	        : countStatus.get(JobStatus.Success);
    	    // Interrupted workflows are folded into the Failed count, so 3 Failed plus 1
    	    // Interrupted reports Failed as 4. Statuses outside these five, such as Unknown, are
    	    // not counted anywhere.
    	    failed = (countStatus.get(JobStatus.Failed) == null ? 0
    	        : countStatus.get(JobStatus.Failed))
    	        + (countStatus.get(JobStatus.Interrupted) == null ? 0
    	            : countStatus.get(JobStatus.Interrupted));
    	    running = countStatus.get(JobStatus.Running) == null ? 0
    	        : countStatus.get(JobStatus.Running);
    	    pending = countStatus.get(JobStatus.Pending) == null ? 0
    	        : countStatus.get(JobStatus.Pending);
    }
    
    // All four keys are always present, holding 0 when no workflow had that status, so callers
    // never see a missing key.
    countForStatus.put(JobStatus.Success.toString(), success);
    countForStatus.put(JobStatus.Failed.toString(), failed);
    countForStatus.put(JobStatus.Running.toString(), running);
    countForStatus.put(JobStatus.Pending.toString(), pending);
    policyDetails.setWorkflowStatusCount(countForStatus);
    return policyDetails;
  }

  /**
   * Fills activityCountByStatus with how many policies fall under each derived status, plus the
   * policy names the repository returns for incomplete job statuses. When the request has no
   * policy filters, nothing is set.
   */
  @Override
  public void getCountByStatus(ResourceCountRequest countByStatusRequest,
      ActivityCountByStatus activityCountByStatus) throws RestException {
    Map<String, Object> policyFilters = countByStatusRequest.getPolicyFilters();
    if (policyFilters != null) {

      // Both values are cast directly; a non-String value throws ClassCastException.
      String startTime = (String) policyFilters.get("policyStartTime");
      String endTime = (String) policyFilters.get("policyEndTime");
      MonitoringUtils.validateStartEndTime(startTime, endTime);

      MonitoringRequest monitoringRequest = new MonitoringRequest();
      monitoringRequest.setStartTime(startTime);
      monitoringRequest.setEndTime(endTime);
      List<JobStatus> longJobs = DateUtils.statusListForLongJobs(monitoringRequest);
      List<Workflow> statusList = workflowRepository.getWorkflows(monitoringRequest, null,
          null, longJobs);
      Map<String, List<Workflow>> policyMap = null;

      boolean lastRun = false;
      // Spring's StringUtils.isEmpty treats null and "" as empty, so an absent lastRun key leaves
      // lastRun false. A present value must be a Boolean, or the cast fails.
      if (!StringUtils.isEmpty(policyFilters.get(EntityColumn.LAST_RUN))) {
        lastRun = (Boolean) policyFilters.get(EntityColumn.LAST_RUN);
      }
      if (lastRun) {

        Map<String, Workflow> workflowMap = new HashMap<>();
        // Keeps only the newest run per unique workflow key. Of runs starting at 10:00 and 11:00,
        // the 11:00 run is kept. With equal start times the first run seen stays, because after is
        // strict.
        statusList.stream().forEach(workflow -> {

          // Get latest workflow
          if (workflowMap.get(workflow.getUniqueWorkflow()) != null) {
            if (workflow.getStartTime()
                .after(workflowMap.get(workflow.getUniqueWorkflow()).getStartTime())) {
              workflowMap.put(workflow.getUniqueWorkflow(), workflow);
            }
          } else {
            workflowMap.put(workflow.getUniqueWorkflow(), workflow);
          }
        });
        policyMap = workflowMap.values().stream()
            .collect(Collectors.groupingBy(workflow -> workflow.getPolicyName()));

      } else {
        policyMap = statusList.stream().collect(Collectors.groupingBy(workflow -> workflow.getPolicyName()));

      }

      Map<String, Long> countForStatus = new HashMap<>();
      Long success = 0L;
      Long failed = 0L;
      Long running = 0L;
      Long pending = 0L;
      // Each policy adds to at most one counter, and Interrupted counts as failed. A policy whose
      // derived status is none of the five named, for example Unknown, is left out of every
      // counter and of the total.
      for (String key : policyMap.keySet()) {

        if (JobStatus.Success.equals(getStatusOfPolicy(policyMap.get(key)))) {
          success++;
        } else if (JobStatus.Failed.equals(getStatusOfPolicy(policyMap.get(key)))) {
          failed++;
        } else if (JobStatus.Interrupted.equals(getStatusOfPolicy(policyMap.get(key)))) {
          failed++;
        } else if (JobStatus.Running.equals(getStatusOfPolicy(policyMap.get(key)))) {
          running++;
        } else if (JobStatus.Pending.equals(getStatusOfPolicy(policyMap.get(key)))) {
          pending++;
        }
      }
      countForStatus.put(JobStatus.Success.toString(), success);
      countForStatus.put(JobStatus.Failed.toString(), failed);
      countForStatus.put(JobStatus.Running.toString(), running);
      countForStatus.put(JobStatus.Pending.toString(), pending);
      // TOTAL_COUNTS is the sum of the four buckets, so it can be smaller than the number of
      // policies grouped.
      countForStatus.put(Constant.TOTAL_COUNTS, success + failed + running + pending);
      activityCountByStatus.setPolicyCount(countForStatus);

      // Unique names are fetched separately for the same time window, whatever the lastRun
      // setting.
      List<String> policyNames = workflowRepository.getUniquePolicies(monitoringRequest,
          NetworkerJobStatus.getInCompleteJobStatuses());
      activityCountByStatus.setPolicyUniqueNames(policyNames);

    }
  }

  /**
   * Starts at Unknown and, for each workflow, takes its status when its priority value is less
   * than or equal to the current one, so the lowest value wins and ties go to the later workflow.
   * Null statuses and statuses missing from jobStatusPriority are skipped, and if Unknown has no
   * entry the result stays Unknown. Example: values 3, 1, 2 in that order yield the status valued
   * 1, provided Unknown's value is at least 3. An empty list returns Unknown.
   */
  private JobStatus getStatusOfPolicy(List<Workflow> workflows) {
    JobStatus policyStatus = JobStatus.Unknown;
    for (Workflow workflow : workflows) {
      JobStatus status = workflow.getStatus();
      if (status != null && policyStatus != null
          && Constant.jobStatusPriority.containsKey(status)
          && Constant.jobStatusPriority.containsKey(policyStatus)
          && Constant.jobStatusPriority.get(status)
              .compareTo(Constant.jobStatusPriority.get(policyStatus)) <= 0) {
        policyStatus = status;
      }
    }
    return policyStatus;
  }

  /**
   * Checks the time window before querying, then returns the policy names the repository finds for
   * incomplete job statuses.
   */
  @Override
  public List<String> getUniquePolicies(MonitoringRequest monitoringRequest)
      throws RestException {

    MonitoringUtils.validateStartEndTime(monitoringRequest.getStartTime(),
        monitoringRequest.getEndTime());

    return workflowRepository.getUniquePolicies(monitoringRequest,
        NetworkerJobStatus.getInCompleteJobStatuses());
  }

  /**
   * Follows the same pipeline as getPolicies, but the long-job statuses come from the request.
   * Each unique workflow contributes only its latest run before grouping, so a policy's status
   * reflects the most recent run of each of its workflows.
   */
  @Override
  public PageDetails getPoliciesBasedOnLastRun(MonitoringRequest monitoringRequest)
      throws RestException {
    MonitoringUtils.validateMonitoringRequest(monitoringRequest);
    // Setup paging
    PageRequest pageRequest = null;
    if (monitoringRequest.getPageNumber() > 0
        && monitoringRequest.getPageLimit() > 0) {
      pageRequest = PageRequest.of(monitoringRequest.getPageNumber() - 1,
          monitoringRequest.getPageLimit());
    } else {
      // unpaged: every policy on one page
      pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
    }
    List<NetworkerJobStatus.JobStatus> longJobStatus = DateUtils
        .statusListForLongJobs(monitoringRequest);
    Map<String, List<String>> filter = DateUtils
        .convertFilterArrayToMap(monitoringRequest);
    if (!DateUtils.isMapEmpty(filter)
        && !DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
      filter.remove(EntityColumn.STATUS);
    }
    List<Workflow> statusList = workflowRepository.getWorkflows(monitoringRequest, null,
        filter, longJobStatus);

    // As in getCountByStatus, the later start time wins, and on ties the first run seen is kept.
    Map<String, Workflow> workflowMap = new HashMap<>();
    statusList.stream().forEach(workflow -> {

      // Get latest workflow
      if (workflowMap.get(workflow.getUniqueWorkflow()) != null) {
        if (workflow.getStartTime()
            .after(workflowMap.get(workflow.getUniqueWorkflow()).getStartTime())) {
          workflowMap.put(workflow.getUniqueWorkflow(), workflow);
        }
      } else {
        workflowMap.put(workflow.getUniqueWorkflow(), workflow);
      }
    });
    Map<String, List<Workflow>> policyMap = workflowMap.values().stream()
        .collect(Collectors.groupingBy(workflow -> workflow.getPolicyName()));

    List<Policy> resultPolicies = new ArrayList<Policy>();
    for (String policyName : policyMap.keySet()) {
      Policy policy = new Policy();
      policy.setName(policyName);
      policy.setStatus(getStatusOfPolicy(policyMap.get(policyName)));
      policy.setWorkflows(policyMap.get(policyName));
      resultPolicies.add(policy);
    }
    sortPolicies(resultPolicies, monitoringRequest);

    filter = DateUtils.convertFilterArrayToMap(monitoringRequest);
    // Filter by status
    if (!DateUtils.isMapEmpty(filter)
        && !DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
      List<String> status = filter.get(EntityColumn.STATUS);
      resultPolicies = resultPolicies.stream()
          .filter(policy -> status.contains(policy.getStatus().name()))
          .collect(Collectors.toList());
    }

    List<Policy> paginatedPolicies = paginatePolicies(resultPolicies, monitoringRequest,
        pageRequest);
    PageDetails pageDetails = new PageDetails();
    pageDetails.setContent(paginatedPolicies);
    pageDetails.setSize(paginatedPolicies.size());
    pageDetails.setTotalPages(
        (long) Math.ceil((double) resultPolicies.size() / pageRequest.getPageSize()));
    pageDetails.setPageNumber(monitoringRequest.getPageNumber());
    pageDetails.setTotalElements(resultPolicies.size());
    return pageDetails;
  }

  /**
   * Sorts the list in place. The sort value is matched against ASC or DESC ignoring case, so
   * "desc" works. A missing sort, or any other value, falls back to ascending by policy name and
   * ignores the sort key.
   */
  private void sortPolicies(List<Policy> resultPolicies,
      MonitoringRequest monitoringRequest) {
    // Setup sorting
    PolicyComparator comparator = null;
    if (monitoringRequest.getSort() != null
        && Direction.ASC.name()
            .equalsIgnoreCase(monitoringRequest.getSort().getValue())) {
      comparator = new PolicyComparator(monitoringRequest.getSort().getKey(),
          Direction.ASC);
    } else if (monitoringRequest.getSort() != null
        && Direction.DESC.name()
            .equalsIgnoreCase(monitoringRequest.getSort().getValue())) {
      comparator = new PolicyComparator(monitoringRequest.getSort().getKey(),
          Direction.DESC);
    } else {
      comparator = new PolicyComparator(EntityColumn.POLICY_NAME, Direction.ASC);
    }
    Collections.sort(resultPolicies, comparator);
  }

  private List<Policy> paginatePolicies(List<Policy> resultPolicies,
      MonitoringRequest monitoringRequest, PageRequest pageRequest) {
    // skip is the page size times the 0-based page. A page past the end yields an empty list
    // rather than an error.
    int skip = pageRequest.getPageSize() * pageRequest.getPageNumber();
    List<Policy> paginatedPolicies = resultPolicies.stream().skip(skip)
        .limit(pageRequest.getPageSize()).collect(Collectors.toList());
    return paginatedPolicies;
  }

}
