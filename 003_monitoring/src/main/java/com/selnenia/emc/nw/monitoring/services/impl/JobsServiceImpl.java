/*
 * Serves job monitoring queries: paged job lists, one job's details and per-status job counts, all
 * read through injected repositories. Each list path fetches jobs from the custom jobs repository
 * and then prunes the returned list in memory with the same passes. Those passes remove successful
 * pseudo_saveset jobs, utility jobs other than server db backups, savefs jobs, and jobs whose id
 * appears as any fetched job's previous id. getJobs pages in the repository and takes its total
 * from a separate count query. getJobsForActionClientId fetches without paging and pages the
 * pruned list itself.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobTypes;
import com.selnenia.emc.nw.model.ActivityCountByStatus;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.JobsData;
import com.selnenia.emc.nw.model.JobsDetails;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.ResourceCountRequest;
import com.selnenia.emc.nw.model.Session;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.NotFoundException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.JobsService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;
import com.selnenia.emc.nw.monitoring.utils.MonitoringUtils;
import com.selnenia.emc.nw.repositories.CustomJobsRepository;
import com.selnenia.emc.nw.repositories.JobsDataRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;
import com.selnenia.emc.nw.repositories.SessionRepository;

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

@Service
public class JobsServiceImpl implements JobsService {

	/**
	 * Custom query repository that supplies both the filtered job list and the matching total
	 * count; all three list paths read through it.
	 */
	@Autowired
	private CustomJobsRepository saveSetRepository;

	/**
	 * Lookup by job id, passed as a string, used only by getJobsDetails.
	 */
	@Autowired
	private JobsRepository repository;
	
	/**
	 * Sessions of a save job, fetched by job id, which fill in pool, device and volume or a
	 * per-status tally.
	 */
	@Autowired
	private SessionRepository sessionRepository;

	/**
	 * Action data for clone and recopy jobs, keyed by job id, which gives per-status input counts
	 * and work item lists.
	 */
	@Autowired
	private JobsDataRepository jobsDataRepository;

	@Override
	public PageDetails getJobs(final MonitoringRequest request) throws RestException {

		MonitoringUtils.validateMonitoringRequest(request);

		final PageRequest pageRequest;
		// Client page numbers are 1-based while PageRequest is 0-based, so page 2 with limit 20
		// becomes PageRequest.of(1, 20); a zero or negative number or limit turns paging off and
		// the repository receives null.
		if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
			pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
		} else {
			pageRequest = null;
		}

		PageDetails details = null;
		final Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);

		final List<Jobs> jobs = this.saveSetRepository.getSaveJobs(request, pageRequest, filter);

		// Previous ids are collected from every fetched job, including jobs that later passes
		// remove, so a removed job can still cause its predecessor to be dropped.
		List<String> previousJobIdList = new ArrayList<>();
		for (int i = 0; i < jobs.size(); i++) {

			String previousJobId = jobs.get(i).getPreviousJobId();
			previousJobIdList.add(previousJobId);

			NetworkerJobStatus.JobStatus status = jobs.get(i).getStatus();

			// Only pseudo_saveset jobs in Success state are hidden; the same name with any other
			// status is kept.
			if (jobs.get(i).getJobName().equals("pseudo_saveset")
					&& (status.equals(NetworkerJobStatus.JobStatus.Success))) {
				// Stepping i back after a remove makes the loop re-examine the index that the next
				// element shifted into; for [A, B] with A removed, i goes to -1, then to 0, and B
				// is checked.
				jobs.remove(i);
				i--;
			} else if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
					&& !jobs.get(i).getActionName().equals("Server db backup")) {
				jobs.remove(i);
				i--;
			}
		}

		// Savefs jobs are dropped in a separate pass, after the first pass has already recorded
		// their previous ids.
		for (int i = 0; i < jobs.size(); i++) {

			if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_SAVEFS_JOB)) {
				jobs.remove(i);
				i--;
			}
		}

		for (int i = 0; i < jobs.size(); i++) {

			if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
					&& !jobs.get(i).getActionName().equals("Server db backup")) {
				jobs.remove(i);
				i--;
			}
		}

		// Drops every job whose id equals a recorded previous job id: that run was superseded.
		for (final Iterator<String> itr = previousJobIdList.iterator(); itr.hasNext();) {
			String previousJobId = itr.next();
			for (int i = 0; i < jobs.size(); i++) {
				String jobId = jobs.get(i).getJobId();
				if (previousJobId.equals(jobId)) {
					jobs.remove(i);
					i--;
				}
			}
		}

		// The total comes from a separate count query over the same request and filter, not from
		// the pruned list, so it does not reflect the jobs removed above.
		final long count = this.saveSetRepository.getJobsCount(request, filter);
		details = new PageDetails();
		details.setContent(jobs);
		details.setTotalElements(count);
		// Without paging, totalPages and pageNumber stay unset on the result.
		if (pageRequest != null) {
			// Rounded up, so a count of 45 with a page size of 20 gives 3.
			details.setTotalPages((long) Math.ceil((double) count / pageRequest.getPageSize()));
			details.setPageNumber(pageRequest == null ? 0L : pageRequest.getPageNumber() + 1);
		}
		// Size is the number of jobs left on this page after pruning, which can be below the page
		// limit.
		details.setSize(jobs.size());
		return details;
	}

	/**
	 * Builds a detail view of one job and adds session or job-data figures by job type;
	 * workItemDetail also requests the clone or recopy work item lists per status.
	 */
	@Override
	public JobsDetails getJobsDetails(final int jobID, boolean workItemDetail) throws RestException {

		JobsDetails details = null;

		// Ids of zero or below fail at once with a bad-request error, before any lookup.
		if (jobID > 0) {
			// The integer id is looked up by its decimal string.
			final Optional<Jobs> job = this.repository.findById(Integer.toString(jobID));
			try {
				// On an empty Optional, get() throws NoSuchElementException, which the outer catch
				// turns into a not-found error carrying the id.
				if (job != null && job.get() != null) {
					details = new JobsDetails();
					details.setPolicyName(job.get().getPolicyName());
					details.setWorkflowName(job.get().getWorkflowName());
					details.setActionName(job.get().getActionName());
					details.setClientName(job.get().getClientName());
					details.setSaveSetName(job.get().getJobName());
					details.setGroupName(job.get().getGroupName());
					details.setStatus(job.get().getStatus().toString());
					details.setStartTime(job.get().getStartTime());
					details.setEndTime(job.get().getEndTime());
					details.setDuration(job.get().getDuration());
					details.setRate(job.get().getRate());
					details.setSize(job.get().getSize());
					details.setLevel(job.get().getLevel());
					
					final String jobId = job.get().getJobId();
					details.setJobId(jobId);
					
					final boolean isPss = job.get().isPss();
					details.setPss(isPss);
					
					final String jobType  = job.get().getJobType();
					if (jobType != null) {
						details.setType(jobType);
						// Type matching ignores case; types other than save, clone and recopy get
						// only the common fields.
						if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_SAVE_JOB)) {	
							
							// A non-PSS save job shows the pool, device and volume of its first
							// session only; a PSS save job instead gets a count of its sessions
							// per status.
							if (!isPss) {
								final List<Session> sessions = this.sessionRepository.findAllByJobId(jobId);
								if (sessions != null && !sessions.isEmpty()) {
									details.setPool(sessions.get(0).getPool());
									details.setDevice(sessions.get(0).getDevice());
									details.setVolume(sessions.get(0).getVolName());
								}
							} else {
								final List<Session> sessions = this.sessionRepository.findAllByJobId(jobId);
								if (sessions != null && !sessions.isEmpty()) {
									// Sessions with statuses Success, Success and Failed give
									// {Success=2, Failed=1}.
									details.setItemStatusCount(sessions.stream()
											.collect(Collectors.groupingBy(Session::getStatus, Collectors.counting())));
								}
							}
						} else if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CLONE_JOB) || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
							// This inner catch keeps a missing job-data record from reaching the
							// outer catch, which would report the job itself as not found.
							try {
								Optional<JobsData> jobData = this.jobsDataRepository.findById(jobId);
								Map<NetworkerJobStatus.JobStatus, Long> countForStatus = new HashMap<>();
								countForStatus.put(NetworkerJobStatus.JobStatus.Success, new Long(jobData.get().getActionData().getSuccessfulInputCount()));
								// Cancelled inputs are reported as failed: 2 failed and 1
								// cancelled give Failed=3.
								countForStatus.put(NetworkerJobStatus.JobStatus.Failed, new Long(jobData.get().getActionData().getFailedInputCount() +  jobData.get().getActionData().getCanceledInputCount()));
								countForStatus.put(NetworkerJobStatus.JobStatus.Running, new Long(jobData.get().getActionData().getRunningInputCount()));
								countForStatus.put(NetworkerJobStatus.JobStatus.Pending, new Long(jobData.get().getActionData().getWaitingInputCount()));
								
								details.setItemStatusCount(countForStatus);
								if (workItemDetail) {
									Map<NetworkerJobStatus.JobStatus, List<String>> itemDetails = new HashMap<>();
									itemDetails.put(NetworkerJobStatus.JobStatus.Success, jobData.get().getActionData().getSuccessfulInputWI());
									itemDetails.put(NetworkerJobStatus.JobStatus.Running, jobData.get().getActionData().getRunningInputWI());
									itemDetails.put(NetworkerJobStatus.JobStatus.Pending, jobData.get().getActionData().getWaitingInputWI());
									
									List<String> failedWorkItems = null;
									if (jobData.get().getActionData().getFailedInputWI() != null) {
										failedWorkItems = jobData.get().getActionData().getFailedInputWI();
									}
									
									if (jobData.get().getActionData().getCancelledInputWI() != null) {
										if (failedWorkItems != null) {
											// Cancelled work items are appended to the list
											// returned by getFailedInputWI; if there is no failed
											// list, the cancelled list is used alone, and Failed
											// maps to null when both are null.
											failedWorkItems.addAll(jobData.get().getActionData().getCancelledInputWI());
										} else {
											failedWorkItems = jobData.get().getActionData().getCancelledInputWI();
										}
									}
									
									itemDetails.put(NetworkerJobStatus.JobStatus.Failed, failedWorkItems);
									
									details.setItemDetails(itemDetails);
								}
							} catch (NoSuchElementException ex) {
								// No job data: item counts stay unset
							}
						}
					}
				}
			} catch (NoSuchElementException ex) {
				final String[] params = { Integer.toString(jobID) };
				throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND, params);
			}
		} else {
			throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
		}

		return details;
	}

	/**
	 * Writes job counts per status into activityCountByStatus instead of returning them; when the
	 * request has no job filters, that object is left untouched.
	 */
	@Override
	public void getCountByStatus(ResourceCountRequest countByStatusRequest, ActivityCountByStatus activityCountByStatus)
			throws RestException {
		Map<String, Object> jobFilters = countByStatusRequest.getJobFilters();
		if (jobFilters != null) {
			// The filter values are cast to String, so a non-string value under these keys fails
			// with ClassCastException.
			final String startTime = (String) jobFilters.get("jobStartTime");
			final String endTime = (String) jobFilters.get("jobEndTime");
			final String selectedJobId = (String) jobFilters.get("selectedJobId");
			MonitoringUtils.validateStartEndTime(startTime, endTime);
			// The fresh request carries only the time window and the selected job id, so no other
			// caller filters reach the query; paging applies only if this new request reports a
			// positive page number and limit.
			MonitoringRequest request=new MonitoringRequest();
			request.setStartTime(startTime);
			request.setEndTime(endTime);
			request.setSelectedJobId(selectedJobId);
			Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
			final PageRequest pageRequest;
			if (request.getPageNumber() > 0 && request.getPageLimit() > 0) {
				pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
			} else {
				pageRequest = null;
			}

			// The passes below repeat those of getJobs before any counting.
			final List<Jobs> jobs = this.saveSetRepository.getSaveJobs(request, pageRequest, filter);

			List<String> previousJobIdList = new ArrayList<>();
			for (int i = 0; i < jobs.size(); i++) {

				String previousJobId = jobs.get(i).getPreviousJobId();
				previousJobIdList.add(previousJobId);

				NetworkerJobStatus.JobStatus status = jobs.get(i).getStatus();

				if (jobs.get(i).getJobName().equals("pseudo_saveset")
						&& (status.equals(NetworkerJobStatus.JobStatus.Success))) {
					jobs.remove(i);
					i--;
				} else if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
						&& !jobs.get(i).getActionName().equals("Server db backup")) {
					jobs.remove(i);
					i--;
				}
			}

			for (int i = 0; i < jobs.size(); i++) {

				if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_SAVEFS_JOB)) {
					jobs.remove(i);
					i--;
				}
			}

			for (int i = 0; i < jobs.size(); i++) {

				if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
						&& !jobs.get(i).getActionName().equals("Server db backup")) {
					jobs.remove(i);
					i--;
				}
			}

			for (final Iterator<String> itr = previousJobIdList.iterator(); itr.hasNext();) {
				String previousJobId = itr.next();
				for (int i = 0; i < jobs.size(); i++) {
					String jobId = jobs.get(i).getJobId();
					if (previousJobId.equals(jobId)) {
						jobs.remove(i);
						i--;
					}
				}
			}
			// Each remaining job is tallied under its status; a status absent from the map counts
			// as zero below.
			Map<NetworkerJobStatus.JobStatus, Long> countStatus = jobs.stream()
					.collect(Collectors.groupingBy(Jobs::getStatus, Collectors.counting()));
			Map<String, Long> countForStatus = new HashMap<>();

			Long success = 0L, failed = 0L, running = 0L, pending = 0L, didNotRun = 0L;

			if (countStatus != null && !countStatus.isEmpty()) {
				success = countStatus.get(NetworkerJobStatus.JobStatus.Success) == null ? 0L
						: countStatus.get(NetworkerJobStatus.JobStatus.Success);
				// Interrupted jobs are folded into Failed: 2 Failed and 1 Interrupted give 3.
				failed = (countStatus.get(NetworkerJobStatus.JobStatus.Failed) == null ? 0L
						: countStatus.get(NetworkerJobStatus.JobStatus.Failed))
						+ (countStatus.get(NetworkerJobStatus.JobStatus.Interrupted) == null ? 0L
								: countStatus.get(NetworkerJobStatus.JobStatus.Interrupted));
				running = countStatus.get(NetworkerJobStatus.JobStatus.Running) == null ? 0L
						: countStatus.get(NetworkerJobStatus.JobStatus.Running);
				pending = countStatus.get(NetworkerJobStatus.JobStatus.Pending) == null ? 0L
						: countStatus.get(NetworkerJobStatus.JobStatus.Pending);

			}

			countForStatus.put(NetworkerJobStatus.JobStatus.Success.toString(), success);
			countForStatus.put(NetworkerJobStatus.JobStatus.Failed.toString(), failed);
			countForStatus.put(NetworkerJobStatus.JobStatus.Running.toString(), running);
			countForStatus.put(NetworkerJobStatus.JobStatus.Pending.toString(), pending);
			// The total sums only the four reported buckets plus didNotRun, which never moves from
			// zero, so jobs in any other status appear in neither; 3 Success, 1 Failed and 2
			// Running give a total of 6.
			countForStatus.put(Constant.TOTAL_COUNTS, success + failed + running + pending + didNotRun);
			activityCountByStatus.setJobCount(countForStatus);
		}
	}
	
	/**
	 * Lists jobs like getJobs but pages the pruned list in memory, so the page contents and the
	 * totals both reflect the removals.
	 */
	@Override
	public PageDetails getJobsForActionClientId(MonitoringRequest request)throws RestException {
		PageDetails details = null;
		PageRequest pageRequest = null;
		details = new PageDetails();
		if(request.getPageNumber()>0 && request.getPageLimit()>0) {
			pageRequest = PageRequest.of(request.getPageNumber() - 1, request.getPageLimit());
		} else {
			// unpaged, as getJobs: every match on one page
			pageRequest = PageRequest.of(0, Integer.MAX_VALUE);
		}
		// The filter map is built before the policy, workflow and time fields are cleared, so the
		// query receives it as derived from the original request while the request itself no
		// longer carries those four values.
		Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
		
		request.setPolicyName(null);
		request.setWorkflowName(null);
		request.setStartTime(null);
		request.setEndTime(null);
		
		// No page request is passed, so every match is fetched before pruning.
		final List<Jobs> jobs = this.saveSetRepository.getSaveJobs(request, null, filter);

		List<String> previousJobIdList = new ArrayList<>();
		
		for(int i=0;i<jobs.size();i++) {

			String previousJobId = jobs.get(i).getPreviousJobId();
			previousJobIdList.add(previousJobId);

			NetworkerJobStatus.JobStatus status = jobs.get(i).getStatus();

			if (jobs.get(i).getJobName().equals("pseudo_saveset")
					&& (status.equals(NetworkerJobStatus.JobStatus.Success))) {
				jobs.remove(i);
				i--;
			} else if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
					&& !jobs.get(i).getActionName().equals("Server db backup")) {
				jobs.remove(i);
				i--;
			}
		}

		for (int i = 0; i < jobs.size(); i++) {

			if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_SAVEFS_JOB)) {
				jobs.remove(i);
				i--;
			}
			else if(jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
				// Any recopy job removes every clone job in the list; when a removed clone sat
				// before i, i is decremented so it still points at the recopy. For [clone, recopy]
				// at i=1, index 0 is removed, i becomes 0 on the recopy, and the outer loop moves
				// on to 1.
				for(int j=0;j<jobs.size();j++) {
					if(jobs.get(j).getJobType().equals(NetworkerJobTypes.JOBTYPE_CLONE_JOB)) {
						jobs.remove(j);
						if (j < i) {
							i--;
						}
						j--;
					}
				}
			}
		}

		for (int i = 0; i < jobs.size(); i++) {

			if (jobs.get(i).getJobType().equals(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)
					&& !jobs.get(i).getActionName().equals("Server db backup")) {
				jobs.remove(i);
				i--;
			}
		}

		for (final Iterator<String> itr = previousJobIdList.iterator(); itr.hasNext();) {
			String previousJobId = itr.next();
			for (int i = 0; i < jobs.size(); i++) {
				String jobId = jobs.get(i).getJobId();
				// As in getJobs, a job is dropped when its id equals a recorded previous id.
				if (previousJobId.equals(jobId)) {
					jobs.remove(i);
					i--;
				}
			}
		}
		// The count result is discarded; the totals below come from the pruned list.
		this.saveSetRepository.getJobsCount(request, filter);
		// Skip uses the 0-based page: page 3 with limit 20 becomes page 2, which skips 40 jobs and
		// returns jobs 41 to 60.
		int skip = pageRequest.getPageSize() * pageRequest.getPageNumber();
		List<Jobs> filteredJobList = null;
		filter = DateUtils.convertFilterArrayToMap(request);
		if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
			filteredJobList = jobs.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
		} else {
			filteredJobList = jobs.stream().skip(skip).limit(pageRequest.getPageSize()).collect(Collectors.toList());
		}
		details = new PageDetails();
		details.setContent(filteredJobList);
		details.setTotalElements(jobs.size());
		// With the unpaged default the page size is Integer.MAX_VALUE, so any non-empty list gives
		// 1 page and an empty list gives 0.
		details.setTotalPages((long) Math.ceil((double) jobs.size() / pageRequest.getPageSize()));
		// The page number is returned 1-based, so the unpaged default reports page 1.
		details.setPageNumber(pageRequest.getPageNumber() + 1);
		details.setSize(filteredJobList.size());
		
		return details;
	}
	
}
