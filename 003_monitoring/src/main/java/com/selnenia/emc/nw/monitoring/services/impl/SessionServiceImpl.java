/*
 * Serves the session list for one selected job. Both methods turn the request's filters into a
 * map, clear policy, workflow, start and end time on the caller's request object, check that a job
 * id was given and that the job exists, and then fetch sessions through CustomSessionRepository.
 * getSessionsForActionClientId loads every session and derives its totals from that list.
 * getSessions asks for one page and takes its total from CustomJobsRepository.getJobsCount.
 */
package com.selnenia.emc.nw.monitoring.services.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobTypes;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.PageDetails;
import com.selnenia.emc.nw.model.Session;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.NotFoundException;
import com.selnenia.emc.nw.monitoring.exception.RestException;
import com.selnenia.emc.nw.monitoring.services.SessionService;
import com.selnenia.emc.nw.monitoring.utils.MessageCode;
import com.selnenia.emc.nw.repositories.CustomJobsRepository;
import com.selnenia.emc.nw.repositories.CustomSessionRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class SessionServiceImpl implements SessionService {

  private static final Logger logger = LogManager.getLogger("");

  /**
   * Used only to count jobs through getJobsCount.
   */
  @Autowired
  private CustomJobsRepository saveSetRepository;

  /**
   * Looks up the selected job by id to confirm it exists and to read its type.
   */
  @Autowired
  private JobsRepository repository;

  @Autowired
  private CustomSessionRepository customSessionRepository;

  /**
   * Returns all sessions of the selected job in one response. The paging values only set the
   * reported page count and page number.
   */
  @Override
  public PageDetails getSessionsForActionClientId(MonitoringRequest monitoringRequest) throws RestException {

     PageRequest pageRequest = null;
    PageDetails pageDetails = new PageDetails();

    // Setup paging
    if (monitoringRequest.getPageNumber() > 0 && monitoringRequest.getPageLimit() > 0) {
      pageRequest = PageRequest.of(monitoringRequest.getPageNumber() - 1, monitoringRequest.getPageLimit());
    }
    // The filter map is taken before the clears below. The clears change the caller's object,
    // which the later repository calls also receive.
    Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(monitoringRequest);
    monitoringRequest.setPolicyName(null);
    monitoringRequest.setWorkflowName(null);
    monitoringRequest.setStartTime(null);
    monitoringRequest.setEndTime(null);

    List<Session> sessions = new ArrayList<Session>();
    // Get sessions for the selected job
     pageDetails = new PageDetails();
    // A null or empty job id is rejected before any repository call.
    if (monitoringRequest.getSelectedJobId() == null
        || StringUtils.isEmpty(monitoringRequest.getSelectedJobId())) {

      throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
    }

    Optional<Jobs> job = repository.findById(monitoringRequest.getSelectedJobId());
    try {
      // findById returns an empty Optional for an unknown id, and get() then throws
      // NoSuchElementException, which the catch turns into NotFoundException carrying the id.
      if (job != null && job.get() != null) {
        job.get().getJobId();
        String jobType = job.get().getJobType();

        // With a null job type no sessions are fetched and the content stays unset, while the
        // totals below still use the empty list.
        if (jobType != null) {

          sessions = customSessionRepository.getSessions(monitoringRequest, null, filter);
          pageDetails.setContent(sessions);
        }
       
        // Clone and recopy jobs report a total of one element, however many sessions came back.
        if (NetworkerJobTypes.JOBTYPE_CLONE_JOB.equalsIgnoreCase(jobType)
            || NetworkerJobTypes.JOBTYPE_RECOPY_JOB.equalsIgnoreCase(jobType)) {
          pageDetails.setTotalElements(1);

        } else {
          pageDetails.setTotalElements(sessions.size());

        }

      }
    } catch (NoSuchElementException e) {

      throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND,
          new String[] { monitoringRequest.getSelectedJobId() });
    }
    saveSetRepository.getJobsCount(monitoringRequest,filter);
   
    if (pageRequest != null) {
      // The page count comes from the full session list: 45 sessions with a limit of 20 give 3
      // pages. The page number is converted back to 1-based.
      pageDetails.setTotalPages((long) Math.ceil((double) sessions.size() / pageRequest.getPageSize()));
      pageDetails.setPageNumber(pageRequest == null ? 0 : pageRequest.getPageNumber() + 1);
    }
    pageDetails.setSize(sessions.size());
    return pageDetails;
  }
  
  /**
   * Paged variant: only the requested page of sessions is fetched.
   */
  @Override
  public PageDetails getSessions(MonitoringRequest monitoringRequest) throws RestException {

     PageRequest pageRequest = null;
    PageDetails pageDetails = new PageDetails();

    // Setup paging
    if (monitoringRequest.getPageNumber() > 0 && monitoringRequest.getPageLimit() > 0) {
      pageRequest = PageRequest.of(monitoringRequest.getPageNumber() - 1, monitoringRequest.getPageLimit());
    }
    Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(monitoringRequest);
    monitoringRequest.setPolicyName(null);
    monitoringRequest.setWorkflowName(null);
    monitoringRequest.setStartTime(null);
    monitoringRequest.setEndTime(null);

    List<Session> sessions = new ArrayList<Session>();
    // Get sessions for the selected job
     pageDetails = new PageDetails();
    if (monitoringRequest.getSelectedJobId() == null
        || StringUtils.isEmpty(monitoringRequest.getSelectedJobId())) {

      throw new BadRequestException(MessageCode.INVALID_JOB_ID, null);
    }

    Optional<Jobs> job = repository.findById(monitoringRequest.getSelectedJobId());
    try {
      if (job != null && job.get() != null) {
        job.get().getJobId();
        String jobType = job.get().getJobType();

        if (jobType != null) {

          sessions = customSessionRepository.getSessions(monitoringRequest, pageRequest,
              filter);
          pageDetails.setContent(sessions);
        }
      }
    } catch (NoSuchElementException e) {

      throw new NotFoundException(MessageCode.JOB_ID_NOT_FOUND,
          new String[] { monitoringRequest.getSelectedJobId() });
    }
    // The total comes from the job count query using the same cleared request and filter, not from
    // the page, so size can be smaller than total.
    long total = saveSetRepository.getJobsCount(monitoringRequest,filter);
    pageDetails.setTotalElements(total);
    if (pageRequest != null) {
      pageDetails.setTotalPages((long) Math.ceil((double) total / pageRequest.getPageSize()));
      pageDetails.setPageNumber(pageRequest == null ? 0 : pageRequest.getPageNumber() + 1);
    }
    pageDetails.setSize(sessions.size());
    return pageDetails;
  }

}
