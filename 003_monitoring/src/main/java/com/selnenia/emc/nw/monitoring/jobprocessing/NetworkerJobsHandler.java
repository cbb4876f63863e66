/*
 * Turns job trees, given as nested maps of workflow, action and child jobs, into stored Workflow,
 * Action, Jobs, Session, JobsData and Client records. Each workflow job is upserted by its id,
 * then each of its action jobs, then the action's child jobs through a JobsProcessor that
 * prefetches existing Jobs rows and sessions for the child ids. The JobsProcessor carries the
 * shared state for one action: the current job, the queue of jobs to save and the set of client
 * names. Nested children get their own JobsProcessor that shares these maps and lists. Children
 * are saved in one batch before per-client figures are rebuilt from the stored rows, so that order
 * of calls must hold.
 */
package com.selnenia.emc.nw.monitoring.jobprocessing;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerConstants;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.common.NetworkerJobTypes;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.ActionJobData;
import com.selnenia.emc.nw.model.Client;
import com.selnenia.emc.nw.model.ClientConsolidatedData;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.JobsData;
import com.selnenia.emc.nw.model.JobsProcessor;
import com.selnenia.emc.nw.model.Session;
import com.selnenia.emc.nw.model.Workflow;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.repositories.ActionRepository;
import com.selnenia.emc.nw.repositories.ClientRepository;
import com.selnenia.emc.nw.repositories.CustomJobsRepository;
import com.selnenia.emc.nw.repositories.CustomSessionRepository;
import com.selnenia.emc.nw.repositories.JobsDataRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;
import com.selnenia.emc.nw.repositories.SessionRepository;
import com.selnenia.emc.nw.repositories.WorkflowRepository;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * A Spring component whose repositories are injected by field. The jobID field is shared by every
 * call made on the instance.
 */
@Component
public class NetworkerJobsHandler {
    /*
     ******************************************************************************
     * CLASS
     ******************************************************************************
     * This class handles operations related to all Networker's job. *
     */

    @Autowired
    WorkflowRepository workflowRepository;

    /**
     * Holds Action rows keyed by the action job id as a string, looked up by id for upsert.
     */
    @Autowired
    ActionRepository actionRepository;

    /**
     * Used for batch saves of child Jobs, for finding the clone row of an action by action job id,
     * and for the per-client query that feeds the consolidated Client data.
     */
    @Autowired
    JobsRepository jobsRepository;

    /**
     * Returns existing Jobs for a set of child ids as a map keyed by the id string, so
     * processChilds can find a stored row without querying once per job.
     */
    @Autowired
    CustomJobsRepository customJobsRepository;

    /**
     * Holds one Client row per action and client, keyed as action job id, underscore, client name.
     */
    @Autowired
    ClientRepository clientRepository;

    /**
     * Receives the session lists built by processJobSessions through saveAll.
     */
    @Autowired
    SessionRepository sessionRepository;

    /**
     * Prefetches the stored sessions of each child job id as lists keyed by that id; the session
     * handlers pass the list for one id to processJobSessions.
     */
    @Autowired
    CustomSessionRepository customSessionRepository;

    /**
     * Holds a JobsData record per child job id, carrying that job's ActionJobData counters.
     */
    @Autowired
    JobsDataRepository jobsDataRepository;

    /**
     * The id of the workflow, action or child job most recently read, overwritten as each level is
     * processed. Most uses are in log messages. When processActionJob hands it to processChildJobs
     * it still holds the action's own id, because nothing in between reassigns it.
     */
    private int jobID;

    private static final Logger logger = LogManager.getLogger("Monitoring");

    /**
     * Treats every entry as a workflow job without the isWorkflowJob filter and without a catch,
     * so an exception in one entry stops the loop and reaches the caller. A null list is only
     * logged.
     */
    public void processInitialJobs(List<Map<String, Object>> rootJobs) {
        if (rootJobs == null) {
            logger.debug("Initial RootJob List Empty");
            return;
        }
        for (Map<String, Object> rootJob : rootJobs) {
            processWorkflowJob(rootJob);
        }
    }

    /**
     * The map holds a list of root jobs and a list of orphan jobs, each list made of job maps.
     * Roots are handled before orphans, and only entries whose job data type is the workflow type
     * are passed on. Any exception is logged here and ends the remaining work for this map.
     */
    public void processReceivedJobs(Map<String, Object> map) {
        try {
            if (map == null || map.isEmpty()) {
                return;
            }
            logger.debug("Proccessing Root Jobs");
            // A missing key gives an empty list through getOrDefault, so the loop simply does
            // nothing.
            List<Map<String, Object>> rootJobs = convertFromObjectToListOfMaps(map.getOrDefault(NetworkerConstants.ROOT_JOB, List.of()));
            for (Map<String, Object> rootJob : rootJobs) {
                if (isWorkflowJob(rootJob)) {
                    processWorkflowJob(rootJob);
                }
            }
            logger.debug("Proccessing Orphan Jobs");
            List<Map<String, Object>> orphanJobs = convertFromObjectToListOfMaps(map.getOrDefault(NetworkerConstants.ORPHAN_JOB, List.of()));
            for (Map<String, Object> orphanJob : orphanJobs) {
                if (isWorkflowJob(orphanJob)) {
                    processWorkflowJob(orphanJob);
                }
            }

        } catch (Exception re) {
            logger.error(re);
        }

    }

    /**
     * Reads the workflow's id, names, status, command, log path and times, upserts a Workflow
     * keyed by the id string, then passes the child action jobs on with the workflow's group name.
     * Without an id nothing happens. When job data is present but the workflow name is blank, the
     * call also ends before anything is stored.
     */
    private void processWorkflowJob(Map<String, Object> workflowJob) {
        logger.debug("Proccessing Workflow Job");
        String workflowName = null;
        String policyName = null;
        String groupName = null;
        Date workflowStartTime = null;
        Date workflowEndTime = null;

        //jobId
        Integer wfJobId = convertFromObject(workflowJob.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
        int workflowJobId = 0;
        // A job without an id cannot be keyed in the repository, so it is dropped before anything
        // else is read.
        if (wfJobId == null) {
            return;            
        } else {
            workflowJobId = wfJobId;
            jobID = workflowJobId;
        }
        //workflowjobData
        Map<String, Object> workflowJobData = convertFromObjectToMap(workflowJob.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
        // Missing job data is only logged: the workflow is still stored with null names and a null
        // group.
        if (workflowJobData != null) {
            //workflowName
            workflowName = convertFromObject(workflowJobData.get(NetworkerConstants.WORKFLOW_NAME), String.class, NetworkerConstants.WORKFLOW_NAME);
            // trim() also rejects names made only of spaces. This check only runs when job data
            // exists.
            if (workflowName == null || workflowName.isEmpty() || workflowName.trim().isEmpty()) {
                return;
            }
            //policyName
            policyName = convertFromObject(workflowJobData.get(NetworkerConstants.POLICY_NAME), String.class, NetworkerConstants.POLICY_NAME);
            //groupName
            List<String> groupNames = convertFromObjectToList(workflowJobData.get(NetworkerConstants.GROUP_NAMES), NetworkerConstants.GROUP_NAMES);
            // Only the first group name is kept; any later names in the list are ignored.
            if (groupNames != null && !groupNames.isEmpty()) {
                groupName = groupNames.get(0);
            }
        } else {
            logger.error("Job Data missing for Workflow, ID: " + workflowJobId);
        }
        //workflowStatus
        String workflowJobState = convertFromObject(workflowJob.get(NetworkerConstants.JOB_STATE), String.class, NetworkerConstants.JOB_STATE);
        String workflowCompletionStatus = convertFromObject(workflowJob.get(NetworkerConstants.COMPLETION_STATUS), String.class, NetworkerConstants.COMPLETION_STATUS);
        // Status is derived from the pair of job state and completion status by NetworkerJobStatus
        // rather than read directly.
        NetworkerJobStatus.JobStatus workflowStatus = NetworkerJobStatus.calculateJobStatus(workflowJobState, workflowCompletionStatus);
        //jobOutput, jobCmd, jobLogfile, previousJobId
        String workflowJobOutput = convertFromObject(workflowJob.get(NetworkerConstants.JOB_OUTPUT), String.class, NetworkerConstants.JOB_OUTPUT);
        Integer preJobId = convertFromObject(workflowJob.get(NetworkerConstants.PREVIOUS_JOB_ID), Integer.class, NetworkerConstants.PREVIOUS_JOB_ID);
        int previousJobId = 0;
        // A missing previous job id is stored as "0".
        if(preJobId != null) {
        	previousJobId = preJobId;
        }
        String workflowJobCmd = convertFromObject(workflowJob.get(NetworkerConstants.JOB_CMD), String.class, NetworkerConstants.JOB_CMD);
        String workflowJobLogFile = convertFromObject(workflowJob.get(NetworkerConstants.JOB_LOG_FILE), String.class, NetworkerConstants.JOB_LOG_FILE);
        //startTime endTime
        String workflowStartTimeStr = (String) workflowJob.get(NetworkerConstants.JOB_START_TIME);
        // The start and end strings must be present in the map. An empty string leaves the date
        // null, while a missing key makes isEmpty throw.
        if (!workflowStartTimeStr.isEmpty()) {
            workflowStartTime = DateUtils.getDate(workflowStartTimeStr);
        }
        String workflowEndTimeStr = (String) workflowJob.get(NetworkerConstants.JOB_END_TIME);
        if (!workflowEndTimeStr.isEmpty()) {
            workflowEndTime = DateUtils.getDate(workflowEndTimeStr);
        }
        //additional
        Date lastUpdated = DateUtils.now();
        // Every Workflow created here gets the server id "1".
        String serverId = "1";
        long duration = DateUtils.diffBetweenDates(workflowStartTime, workflowEndTime);

        //DB Operation
        try {
            // Repository ids are strings, so the numeric job id is converted, for example 1234 to
            // "1234".
            Optional<Workflow> workflowData = workflowRepository.findById(Integer.toString(workflowJobId));

            if(workflowData != null && workflowData.isPresent()) {
            
               
                // An existing row keeps its first recorded start time, so a message with no start
                // time cannot erase it. The remaining fields, including the end time and status,
                // are overwritten from this message even when they are null. The stored workflow
                // name is left as first recorded.
                if (workflowData.isPresent()) {
                    // The unique key joins policy and workflow names with '$', for example "Gold"
                    // and "Daily" give "Gold$Daily". A null name appears as the text "null".
                    StringBuilder builder= new StringBuilder(policyName + '$' + workflowName);
                    Workflow workflow = workflowData.get();
                    if (workflow.getStartTime() == null && workflowStartTime != null) {
                        workflow.setStartTime(workflowStartTime);
                    }
                    duration = DateUtils.diffBetweenDates(workflowStartTime, workflowEndTime);

                    workflow.setPolicyName(policyName);
                    workflow.setJobLogPath(workflowJobLogFile);
                    workflow.setJobCmd(workflowJobCmd);
                    workflow.setPreviousJobId(Integer.toString(previousJobId));
                    workflow.setEndTime(workflowEndTime);
                    workflow.setJobOutput(workflowJobOutput);
                    workflow.setStatus(workflowStatus);
                    workflow.setLastUpdated(DateUtils.now());
                    workflow.setGroupName(groupName);
                    workflow.setDuration(duration);
                    workflow.setUniqueWorkflow(builder.toString());

                    workflowRepository.save(workflow);
                    logger.debug("Updated: " + workflow.toString());
                }
            } else {
                // A new row is built from the values read above, including the lastUpdated time
                // taken earlier.
                StringBuilder builder= new StringBuilder(policyName + '$' + workflowName);
                Workflow workflow = new Workflow(Integer.toString(workflowJobId), workflowName, policyName, groupName, workflowStatus, workflowJobOutput, workflowJobCmd,
                        workflowJobLogFile, Integer.toString(previousJobId), workflowStartTime, workflowEndTime, lastUpdated, duration, serverId,builder.toString());
                workflowRepository.save(workflow);
                logger.debug("Created: " + workflow.toString());
            }
        } catch (Exception e) {
            // When the Workflow cannot be read or saved, the child actions are not processed
            // either.
            logger.error(e);
            return;
        }
        //child Action Jobs
        List<Map<String, Object>> actionJobs = convertFromObjectToListOfMaps(workflowJob.get(NetworkerConstants.CHILD_JOB));
        if (actionJobs != null) {
            // The workflow's group name is passed down because every action row stores it.
            processActionJobs(actionJobs, groupName);
        }
        // After the actions are processed, a cancelled workflow has its child list emptied in
        // place. The list is the one held in the incoming map, so the caller's map loses those
        // children.
        if (actionJobs != null && workflowCompletionStatus.contentEquals(NetworkerJobStatus.COMPLETION_STATUS_CANCELLED)) {
            actionJobs.removeAll(actionJobs);
        }
    }

    private void processActionJobs(List<Map<String, Object>> actionJobs, String groupName) {
        logger.debug("Proccessing action Jobs");
        for (Map<String, Object> actionJob : actionJobs) {
            processActionJob(actionJob, groupName);
        }
    }

    /**
     * Reads one action job, builds its ActionJobData counters, checks its type against the
     * supported action types, and upserts an Action keyed by its id string. A clone action whose
     * sessions mark it as RPS disabled then updates its stored clone row directly. Finally, the
     * child jobs are processed unless the type is probe, generate-index, discover or
     * check-connectivity. Returns early when the id or job data is missing, or the type is not
     * supported.
     */
    public void processActionJob(Map<String, Object> actionJob, String groupName) {
        String actionName = null;
        String policyName = null;
        String workflowName = null;
        ActionJobData jobData = null;
        String jobType = null;
        Date actionStartTime = null;
        Date actionEndTime = null;

        //jobId
        Integer acJobId = convertFromObject(actionJob.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
        int actionJobId = 0;
        // An action without an id is dropped before anything is stored.
        if (acJobId == null) {
           return;                              
        } else {
            actionJobId = acJobId;
            jobID = actionJobId;
        }
        //actionjobData
        Map<String, Object> actionJobData = convertFromObjectToMap(actionJob.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
        // Unlike workflows, an action without job data is not stored at all.
        if (actionJobData == null) {
            logger.error("Job Data missing for Action, ID: " + jobID);
            return;
        } else {
            // The counters are built before the type checks, so processActionJobsData sees the raw
            // type from job data.
            jobData = processActionJobsData(actionJobData);
            //actionName            
            actionName = convertFromObject(actionJobData.get(NetworkerConstants.ACTION_NAME), String.class, NetworkerConstants.ACTION_NAME);
            // A blank action name is only logged. The action is still stored, and its unique key
            // carries the text "null".
            if (actionName == null || actionName.isEmpty() || actionName.trim().isEmpty()) {
                logger.error("ActionName is NULL for Action JobID: " + jobID);
            }
            //jobType            
            jobType = convertFromObject(actionJobData.get(NetworkerConstants.JOB_TYPE), String.class, NetworkerConstants.JOB_TYPE);
            // A null type is logged here, and it then fails isActionTypeSupported because
            // equals(null) is false, so the action returns unstored.
            if (jobType == null) {
                logger.error("Action Job Type is NULL, ID: " + jobID);
            }
            //Checking for supported ActionJob
            if (!isActionTypeSupported(jobType)) {
                logger.error("Action Job Type not supported, ID: " + jobID);
                return;
            } else {
                logger.debug("Action Job Type supported, ID: " + jobID + "Type" + jobType);
                // For utility actions, the action's own name, not a job data field, must match a
                // supported binary name. jobType is then replaced by the display type, and that
                // replaced value is what is stored and compared below.
                if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {
                    String jobName = convertFromObject(actionJob.get(NetworkerConstants.NAME), String.class, NetworkerConstants.NAME);
                    if (!isUtilityTypeSupported(jobName)) {
                        logger.error("Utility Job Type not supported, ID: " + jobID + "Name" + jobName);
                        return;
                    } else {
                        jobType = NetworkerJobTypes.UtilityJobTypes.getDisplayJobType(jobName);
                        logger.debug("Utility Job Type supported, ID: " + jobID + " Name: " + jobName + " jobType: " + jobType);
                    }
                }
            }

            //policyName            
            policyName = convertFromObject(actionJobData.get(NetworkerConstants.POLICY_NAME), String.class, NetworkerConstants.POLICY_NAME);
            //workflowName            
            workflowName = convertFromObject(actionJobData.get(NetworkerConstants.WORKFLOW_NAME), String.class, NetworkerConstants.WORKFLOW_NAME);

        }
        //workflowJobId
        int workflowJobId = convertFromObject(actionJob.get(NetworkerConstants.PARENT_JOB_ID), Integer.class, NetworkerConstants.PARENT_JOB_ID);
        // The parent id is unboxed into an int, so it must be present in the map. It becomes the
        // action's link to its workflow.
        String workflowJobIdStr = Integer.toString(workflowJobId);

        //actionStatus
        String actionJobState = convertFromObject(actionJob.get(NetworkerConstants.JOB_STATE), String.class, NetworkerConstants.JOB_STATE);
        String actionCompletionStatus = convertFromObject(actionJob.get(NetworkerConstants.COMPLETION_STATUS), String.class, NetworkerConstants.COMPLETION_STATUS);
        // Status comes from state plus completion status, as for workflows.
        NetworkerJobStatus.JobStatus actionStatus = NetworkerJobStatus.calculateJobStatus(actionJobState, actionCompletionStatus);
        Integer preJobId = convertFromObject(actionJob.get(NetworkerConstants.PREVIOUS_JOB_ID), Integer.class, NetworkerConstants.PREVIOUS_JOB_ID);
        // A missing previous job id is stored as "0".
        int previousJobId = 0;
        if(preJobId != null) {
        	previousJobId = preJobId;
        }
        String actionJobOutput = convertFromObject(actionJob.get(NetworkerConstants.JOB_OUTPUT), String.class, NetworkerConstants.JOB_OUTPUT);
        String actionJobCmd = convertFromObject(actionJob.get(NetworkerConstants.JOB_CMD), String.class, NetworkerConstants.JOB_CMD);
        String actionJobLogFile = convertFromObject(actionJob.get(NetworkerConstants.JOB_LOG_FILE), String.class, NetworkerConstants.JOB_LOG_FILE);

        //startTime endTime
        String actionStartTimeStr = (String) actionJob.get(NetworkerConstants.JOB_START_TIME);
        // The start and end strings must be present in the map; an empty one leaves that date
        // null.
        if (!actionStartTimeStr.isEmpty()) {
            actionStartTime = DateUtils.getDate(actionStartTimeStr);
        }
        String actionEndTimeStr = (String) actionJob.get(NetworkerConstants.JOB_END_TIME);
        if (!actionEndTimeStr.isEmpty()) {
            actionEndTime = DateUtils.getDate(actionEndTimeStr);
        }
        //additional
        Date lastUpdated = DateUtils.now();
        // Every Action created here gets the server id "1".
        String serverId = "1";
        long duration = DateUtils.diffBetweenDates(actionStartTime, actionEndTime);

        //DB Operations
        try {
            Optional<Action> actionData = actionRepository.findById(Integer.toString(actionJobId));

            if(actionData != null && actionData.isPresent()) {
            
                // An existing action keeps its first start time. Its names, type, group, counters
                // and timing are overwritten from this message, while the parent workflow id it
                // was created with is kept.
                if (actionData.isPresent()) {
                    // The unique key joins policy, workflow and action names with '$', for example
                    // "Gold$Daily$Backup".
                    StringBuilder builder = new StringBuilder(policyName + '$' + workflowName + '$' + actionName);
                    Action action = actionData.get();
                    if (action.getStartTime() == null && actionStartTime != null) {
                        action.setStartTime(actionStartTime);
                    }
                    duration = DateUtils.diffBetweenDates(actionStartTime, actionEndTime);
                    action.setJobLogPath(actionJobLogFile);
                    action.setJobCmd(actionJobCmd);
                    action.setPreviousJobId(Integer.toString(previousJobId));
                    action.setEndTime(actionEndTime);
                    action.setStatus(actionStatus);
                    action.setJobOutput(actionJobOutput);
                    action.setJobCmd(actionJobCmd);
                    action.setLastUpdated(DateUtils.now());
                    action.setDuration(duration);
                    action.setUniqueAction(builder.toString());
                    action.setJobData(jobData);
                    action.setActionName(actionName);
                    action.setPolicyName(policyName);
                    action.setWorkflowName(workflowName);
                    action.setJobType(jobType);
                    action.setGroupName(groupName);

                    actionRepository.save(action);
                    logger.debug("Updated: " + action.toString());
                }
            } else {
                StringBuilder builder = new StringBuilder(policyName + '$' + workflowName + '$' + actionName);
                // A new action records the parent workflow id as a string along with the counters
                // built earlier.
                Action action = new Action(Integer.toString(actionJobId), workflowJobIdStr, actionName,
                        policyName, workflowName, groupName, jobType, actionStatus, actionJobOutput,
                        actionJobCmd, actionJobLogFile, Integer.toString(previousJobId), actionStartTime, actionEndTime, lastUpdated, serverId, duration, builder.toString(), jobData);
                actionRepository.save(action);
                logger.debug("Created: " + action.toString());
            }
        } catch (Exception e) {
        	// A failed save is only logged: the clone handling and child jobs below still run.
        	logger.error(e);
        }

        //child Jobs
        List<Map<String, Object>> childJobs = convertFromObjectToListOfMaps(actionJob.get(NetworkerConstants.CHILD_JOB));

        //processing clone
        if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CLONE_JOB) && isRPSDisabledClone(actionJob) && childJobs != null) {
            try {
                Optional<Jobs> cloneData = jobsRepository.findByActionJobId(Integer.toString(actionJobId));

                // Without a stored clone row there is no id to attach the sessions to, so only an
                // error is logged.
                if (cloneData.isPresent()) {
                    Jobs clone = cloneData.get();
                    // The stored id must be numeric; otherwise parseInt throws and the exception
                    // is logged below.
                    int cloneJobId = Integer.parseInt(clone.getJobId());
                    JobsProcessor jobC = new JobsProcessor();
                    // The clone id is added before the session prefetch, so the prefetched map
                    // holds that id's stored sessions.
                    jobC.addJobIdfromRMQ(clone.getJobId());
                    jobC.setPolicyName(policyName);
                    jobC.setWorkflowName(workflowName);
                    jobC.setActionName(actionName);
                    jobC.setGroupName(groupName);
                    jobC.setActionJobId(Integer.toString(actionJobId));
                    // No job list is set, because processRpsDisabledClone reads sessions and job
                    // data from the action map passed to it. The job status is not set either, but
                    // processJobSessions gives each session its status from its own completed
                    // flag.
                    jobC.setJobList(null);
                    jobC.setParentOfjobList(actionJob);
                    jobC.setCurrentJob(clone);
                    jobC.setJobIdToSessionsListFromDB(customSessionRepository.populateJobIdToSessions(jobC.getChildJobIdsFromRMQ()));
                    // The action's state decides whether active or completed sessions are used.
                    jobC.setJobState(actionJobState);
                    processRpsDisabledClone(cloneJobId, actionJob, jobC);
                    // The clone is saved here directly. The queue that processRpsDisabledClone
                    // fills on this JobsProcessor is not saved anywhere.
                    jobsRepository.save(clone);
                    logger.debug("Updated: RPS Disabled " + clone.toString());
                } else {
                    logger.error("No clone jobs present for RPS disabled clone action (jobid: " + actionJobId + ")");
                }
            } catch (Exception e) {
               logger.error(e);
            }
        } //processing child Job
        if (childJobs != null) {
            try {
                // jobType cannot be null here, because an unsupported or null type returned
                // earlier. Child jobs of these four types are left unstored.
                if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_PROBE_ACTION_JOB) || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_GENERATE_INDEX_ACTION_JOB)
                        || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_DISCOVER_ACTION_JOB) || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CHECK_CONNECTIVITY_ACTION_JOB)) {
                    logger.debug("Not Processing Child Jobs for Action. (jobid: " + actionJobId + ", jobtype: " + jobType + ")");
                } else {
                    // jobID still equals this action's id here, so the child rows are tied to this
                    // action.
                    processChildJobs(childJobs, actionJob, policyName, workflowName, actionName, groupName, Integer.toString(jobID));
                }
            } catch (Exception e) {
            	logger.error(e);
            }
        }
    }

    /**
     * Copies counts and work-item lists from job data into a new ActionJobData. Recopy jobs skip
     * the cancelled and filtered values, and unresolved clients are read only for the action,
     * backup-action and probe-action types. Absent values leave the ActionJobData defaults. The
     * job data must carry a type, because it is compared without a null check.
     */
    private ActionJobData processActionJobsData(Map<String, Object> actionJobData) {
        ActionJobData jobData = new ActionJobData();
        Integer canceledCountObj;
        Integer filteredCountObj;
        Integer waitingCountObj;
        Integer runningCountObj;
        Integer successfulCountObj;
        Integer failedCountObj;
        Integer completedCountObj;
        List<String> unresolvedClient;
        List<String> cancelledInputWI;
        List<String> filteredInputWI;
        List<String> waitingInputWI;
        List<String> runningInputWI;
        List<String> failedInputWI;
        List<String> successfulInputWI;
        List<String> completedOutputWI;
        String parallelism;
        String softlimit;

        String jobType = convertFromObject(actionJobData.get(NetworkerConstants.JOB_TYPE), String.class, NetworkerConstants.JOB_TYPE);
        // Recopy jobs never get cancelled or filtered counts.
        if (!jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
            canceledCountObj = convertFromObject(actionJobData.get(NetworkerConstants.CANCELLED_COUNT), Integer.class, NetworkerConstants.CANCELLED_COUNT);
            if (canceledCountObj != null) {
                jobData.setCanceledInputCount(canceledCountObj);
            }
            filteredCountObj = convertFromObject(actionJobData.get(NetworkerConstants.FILTERED_COUNT), Integer.class, NetworkerConstants.FILTERED_COUNT);
            if (filteredCountObj != null) {
                jobData.setFilteredInputCount(filteredCountObj);
            }
        }
        waitingCountObj = convertFromObject(actionJobData.get(NetworkerConstants.WAITING_COUNT), Integer.class, NetworkerConstants.WAITING_COUNT);
        if (waitingCountObj != null) {
            jobData.setWaitingInputCount(waitingCountObj);
        }
        runningCountObj = convertFromObject(actionJobData.get(NetworkerConstants.RUNNING_COUNT), Integer.class, NetworkerConstants.RUNNING_COUNT);
        if (runningCountObj != null) {
            jobData.setRunningInputCount(runningCountObj);
        }
        successfulCountObj = convertFromObject(actionJobData.get(NetworkerConstants.SUCCESSFUL_COUNT), Integer.class, NetworkerConstants.SUCCESSFUL_COUNT);
        if (successfulCountObj != null) {
            jobData.setSuccessfulInputCount(successfulCountObj);
        }
        failedCountObj = convertFromObject(actionJobData.get(NetworkerConstants.FAILED_COUNT), Integer.class, NetworkerConstants.FAILED_COUNT);
        if (failedCountObj != null) {
            jobData.setFailedInputCount(failedCountObj);
        }
        completedCountObj = convertFromObject(actionJobData.get(NetworkerConstants.COMPLETED_COUNT), Integer.class, NetworkerConstants.COMPLETED_COUNT);
        if (completedCountObj != null) {
            jobData.setCompletedOutputCount(completedCountObj);
        }
        // Only these three types get the unresolved client list.
        if (jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_ACTION_JOB)
                || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_BACKUP_ACTION_JOB) || jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_PROBE_ACTION_JOB)) {
            unresolvedClient = convertFromObjectToList(actionJobData.get(NetworkerConstants.UNRESOLVED_CLIENT), NetworkerConstants.UNRESOLVED_CLIENT);
            if (unresolvedClient != null) {
                jobData.setUnresolvedClient(unresolvedClient);
            }
        }
        // The cancelled and filtered work-item lists skip recopy jobs, like the counts above.
        if (!jobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
            cancelledInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.CANCELLED_INPUT_WORK_ITEMS), NetworkerConstants.CANCELLED_INPUT_WORK_ITEMS);
            if (cancelledInputWI != null) {
                jobData.setCancelledInputWI(cancelledInputWI);
            }
            filteredInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.FILTERED_INPUT_WORK_ITEMS), NetworkerConstants.FILTERED_INPUT_WORK_ITEMS);
            if (filteredInputWI != null) {
                jobData.setFilteredInputWI(filteredInputWI);
            }
        }
        waitingInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.WAITING_INPUT_WORK_ITEMS), NetworkerConstants.WAITING_INPUT_WORK_ITEMS);
        if (waitingInputWI != null) {
            jobData.setWaitingInputWI(waitingInputWI);
        }
        runningInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.RUNNING_INPUT_WORK_ITEMS), NetworkerConstants.RUNNING_INPUT_WORK_ITEMS);
        if (runningInputWI != null) {
            jobData.setRunningInputWI(runningInputWI);
        }
        failedInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.FAILED_INPUT_WORK_ITEMS), NetworkerConstants.FAILED_INPUT_WORK_ITEMS);
        if (failedInputWI != null) {
            jobData.setFailedInputWI(failedInputWI);
        }
        successfulInputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.SUCCESSFUL_INPUT_WORK_ITEMS), NetworkerConstants.SUCCESSFUL_INPUT_WORK_ITEMS);
        if (successfulInputWI != null) {
            jobData.setSuccessfulInputWI(successfulInputWI);
        }
        //processing completedOutputWI
        completedOutputWI = convertFromObjectToList(actionJobData.get(NetworkerConstants.COMPLETED_OUTPUT_WORK_ITEMS), NetworkerConstants.COMPLETED_OUTPUT_WORK_ITEMS);
        if (completedOutputWI != null) {
            jobData.setCompletedOutputWI(completedOutputWI);
        }
        // Parallelism and the soft limit are kept as strings, as received.
        parallelism = convertFromObject(actionJobData.get(NetworkerConstants.PARALLELISM), String.class, NetworkerConstants.PARALLELISM);
        if (parallelism != null) {
            jobData.setParallelism(parallelism);
        }
        softlimit = convertFromObject(actionJobData.get(NetworkerConstants.SOFT_LIMIT), String.class, NetworkerConstants.SOFT_LIMIT);
        if (softlimit != null) {
            jobData.setSoftLimit(softlimit);
        }
        return jobData;
    }

    /**
     * Sets up one JobsProcessor for an action's child list. It collects the child ids, prefetches
     * existing Jobs rows and sessions for those ids in two bulk queries, walks the children, saves
     * all queued jobs in one batch, then rebuilds per-client data. The ids must be collected
     * before both prefetches, which read getChildJobIdsFromRMQ.
     */
    private void processChildJobs(List<Map<String, Object>> childJobs, Map<String, Object> parentOfChildJobs, String policyName, String workflowName, String actionName, String groupName, String actionJobId) {
        logger.debug("Proccessing Child Jobs");
        JobsProcessor jobP = new JobsProcessor();
        jobP.populateAllJobIdsfromRMQ(childJobs);
        jobP.setPolicyName(policyName);
        jobP.setWorkflowName(workflowName);
        jobP.setActionName(actionName);
        jobP.setGroupName(groupName);
        jobP.setActionJobId(actionJobId);
        jobP.setJobList(childJobs);
        jobP.setParentOfjobList(parentOfChildJobs);
        jobP.setJobIdToJobsMappingListFromDB(customJobsRepository.populateJobObjectsByJobIds(jobP.getChildJobIdsFromRMQ()));
        jobP.setJobIdToSessionsListFromDB(customSessionRepository.populateJobIdToSessions(jobP.getChildJobIdsFromRMQ()));
        try {
            // A failure part way through is logged, and the jobs queued before it are still saved
            // below.
            processChilds(jobP);

        } catch (Exception e) {
        	logger.error(e);

        }

        try {
            // Children are saved before processClientJob, because that method reads the stored
            // rows back to build the client figures.
            jobsRepository.saveAll(jobP.getJobsToBePersisted());
            jobP.getJobsToBePersisted().stream().forEach((jp) -> {
            	logger.debug("Updated: " + jp.toString());
            });
        } catch (Exception e) {
           logger.error(e);
        }
        processClientJob(jobP);
    }

    /**
     * For each child map, this reads id, client, parents, status, times and type. It reuses the
     * prefetched row or builds a new Jobs, sets it as jobP's current job, and dispatches on type.
     * Save, clone, utility and recopy handlers add session figures and queue the job. Savefs and
     * rcmd jobs are queued directly, and other types are built but never queued. Nested children
     * go through a separate JobsProcessor, so jobP's current job still refers to this child after
     * the recursion returns.
     */
    private void processChilds(JobsProcessor jobP) {

        Map<String, Object> childJobData;
        Jobs jobInDB = null;

        boolean adhoc = false;      
        boolean isPss = false;
        Integer jobId;
        int childJobId;
        String jobName;
        String clientName;
        int parentJobId;
        int rootParentJobId;
        int previousJobId;
        String jobState;
        String jobCompletionStatus;
        NetworkerJobStatus.JobStatus jobStatus;
        String jobCmd;
        String jobLogFile;
        String startTimeStr;
        String endTimeStr;
        String childJobType = null;
        Date jobStartTime;
        Date jobEndTime;
        Date lastUpdated;
        long duration;  
        String level = null;
        long averageRate = 0;
        long totalSize = 0;
        Jobs currentChildJob;
        for (Map<String, Object> job : jobP.getJobList()) {
        	// These are reset for each child so that values from the previous child do not carry
        	// over.
        	jobStartTime = null;
        	jobEndTime = null;
        	childJobType = null;
        	duration = 0;
            //jobId
         
            jobId = convertFromObject(job.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
            childJobId = 0;
            // A child without an id is skipped; its siblings are still processed.
            if(jobId == null) {
                    continue;                     
            } else {
                    childJobId = jobId;
                    jobID = childJobId;
            }
            //jobName
            jobName = convertFromObject(job.get(NetworkerConstants.NAME), String.class, NetworkerConstants.NAME);
            clientName = convertFromObject(job.get(NetworkerConstants.CLIENT_NAME), String.class, NetworkerConstants.CLIENT_NAME);
            // CLIENT_NAME must be present. When it is empty, the host name is used instead, and
            // that must then be present too.
            if (clientName.isEmpty()) {
                clientName = convertFromObject(job.get(NetworkerConstants.HOST), String.class, NetworkerConstants.HOST);
            }
            // Lowercasing makes one client reported in different cases map to the same key and the
            // same Client row.
            clientName = clientName.toLowerCase();
            //parentJobId
            parentJobId = convertFromObject(job.get(NetworkerConstants.PARENT_JOB_ID), Integer.class, NetworkerConstants.PARENT_JOB_ID);
            //rootParentJobId
            rootParentJobId = convertFromObject(job.get(NetworkerConstants.ROOT_PARENT_JOB_ID), Integer.class, NetworkerConstants.ROOT_PARENT_JOB_ID);
            //previousJobId
            // A missing previousJobId is stored as "0", as for workflows and actions.
            previousJobId = Optional.ofNullable(convertFromObject(job.get(NetworkerConstants.PREVIOUS_JOB_ID), Integer.class, NetworkerConstants.PREVIOUS_JOB_ID)).orElse(0);
            //jobStatus
            jobState = convertFromObject(job.get(NetworkerConstants.JOB_STATE), String.class, NetworkerConstants.JOB_STATE);
            jobCompletionStatus = convertFromObject(job.get(NetworkerConstants.COMPLETION_STATUS), String.class, NetworkerConstants.COMPLETION_STATUS);
            // A child's status is derived from its state plus completion status, like workflows
            // and actions.
            jobStatus = NetworkerJobStatus.calculateJobStatus(jobState, jobCompletionStatus);
            //jobCmd, jobLogFile, startTime,endTime
            jobCmd = convertFromObject(job.get(NetworkerConstants.JOB_CMD), String.class, NetworkerConstants.JOB_CMD);
            jobLogFile = convertFromObject(job.get(NetworkerConstants.JOB_LOG_FILE), String.class, NetworkerConstants.JOB_LOG_FILE);
            startTimeStr = (String) job.get(NetworkerConstants.JOB_START_TIME);
            // Start and end strings must be present; an empty one leaves that date null.
            if (!startTimeStr.isEmpty()) {
                jobStartTime = DateUtils.getDate(startTimeStr);
            }
            endTimeStr = (String) job.get(NetworkerConstants.JOB_END_TIME);
            if (!endTimeStr.isEmpty()) {
                jobEndTime = DateUtils.getDate(endTimeStr);
            }
            // Duration is in milliseconds and only computed when both times are known, for example
            // 10:00:00 to 10:05:00 gives 300000.
            if (jobStartTime != null && jobEndTime != null) {
                duration = jobEndTime.getTime() - jobStartTime.getTime();
            }
            //other details
            adhoc = convertFromObject(job.get(NetworkerConstants.ADHOC), boolean.class, NetworkerConstants.ADHOC);

            //JobData Section
            childJobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
            // Without job data the type stays null, and the child is skipped just below.
            if (childJobData == null) {
                logger.error("Job Data missing for Child Job, ID: " + childJobId);
            } else {
                //jobType                
                childJobType = convertFromObject(childJobData.get(NetworkerConstants.JOB_TYPE), String.class, NetworkerConstants.JOB_TYPE);
                if (childJobType == null) {
                    logger.error("child Job Type is NULL, ID: " + childJobId);
                }
            }
            // a child of unknown type is skipped, so the later children are still stored
            if (childJobType == null) {
                continue;
            }

            //additional
            lastUpdated = DateUtils.now();

            jobInDB = null;
            currentChildJob = null;            
            // Lookup uses the id string in the prefetched map, so no query runs per child.
            jobInDB = jobP.getJobIdToJobsMappingListFromDB().get(Integer.toString(childJobId));
            
            String actionJobId = jobP.getActionJobId();
            String policyName = jobP.getPolicyName();
            String workflowName = jobP.getWorkflowName();
            String groupName = jobP.getGroupName();
            String actionName = jobP.getActionName();

            // Save-type children are grouped per client, for example action 500 and client hosta
            // give one key. Clone and recopy children use just the action id, for example 500.
            String actionIdClientName = actionJobId + NetworkerConstants.DOLLAR_SIGN + clientName;
            if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CLONE_JOB) || childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
                actionIdClientName = actionJobId;
            }
            
            if (jobInDB == null) {
               // New jobs start with a rate and size of zero and PSS false; the session handlers
               // fill these values in later.
               currentChildJob = new Jobs(Integer.toString(childJobId), actionIdClientName, actionJobId, jobName, clientName, actionName, workflowName, policyName, groupName, Integer.toString(parentJobId), Integer.toString(rootParentJobId), Integer.toString(previousJobId), childJobType, jobStatus, jobCmd, jobLogFile, jobStartTime, jobEndTime, lastUpdated, duration, averageRate, totalSize, level, adhoc, isPss, null, null, null, null, null, null);               
            } else {
                // An existing row keeps its first start time, and the duration is measured from
                // that stored start. For example, a start of 10:00:00 and an end of 10:05:00 give
                // 300000. Names, client, parent ids and type are not updated. PSS is reset here
                // and set again by processSaveSessions for save and utility jobs.
                currentChildJob = jobInDB;
                if (currentChildJob.getStartTime() == null && jobStartTime != null) {
                    currentChildJob.setStartTime(jobStartTime);
                }
                if (currentChildJob.getStartTime() != null && jobEndTime != null) { 
                    duration = jobEndTime.getTime() - currentChildJob.getStartTime().getTime();
                }
                currentChildJob.setJobLogPath(jobLogFile);
                currentChildJob.setJobCmd(jobCmd);
                currentChildJob.setEndTime(jobEndTime);
                currentChildJob.setStatus(jobStatus);
                currentChildJob.setJobCmd(jobCmd);
                currentChildJob.setLastUpdated(DateUtils.now());                
                currentChildJob.setDuration(duration);
                currentChildJob.setAdhoc(adhoc);
                currentChildJob.setPss(isPss);
            }
            // The handlers read the current job, state and status from jobP, so these must be set
            // before the dispatch below.
            jobP.setCurrentJob(currentChildJob);
            jobP.setJobState(jobState);
            jobP.setJobStatus(jobStatus);
            
            // Clone and recopy hosts are not collected, so they get no Client row in
            // processClientJob.
            if (!childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CLONE_JOB) && !childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
                jobP.getClientNameFromChildJobsRMQ().add(clientName);
            }
            if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_SAVE_JOB)) {
                processSave(childJobId, job, jobP);
            } else if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_CLONE_JOB)) {
        		// The RPS check looks at the parent action's map, not at this child. When it
        		// holds, the child's figures come from the action's sessions.
        		if(isRPSDisabledClone(jobP.getParentOfjobList())) {
            		processRpsDisabledClone(childJobId, jobP.getParentOfjobList(), jobP);
            	} else {
                    processRpsEnabledClone(childJobId, job, jobP);
            	}
            } else if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_UTILITY_JOB)) {
                processUtility(childJobId, job, jobP);
            } else if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_SAVEFS_JOB)) {
                // Savefs jobs take only a level from job data; no sessions are read for them.
                level = convertFromObject(childJobData.get(NetworkerConstants.BACKUP_LEVEL), String.class, NetworkerConstants.BACKUP_LEVEL);
                currentChildJob.setLevel(level);            
                jobP.getJobsToBePersisted().add(currentChildJob);
            } else if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RECOPY_JOB)) {
                processRecopy(childJobId, job, jobP);
            } else if (childJobType.equalsIgnoreCase(NetworkerJobTypes.JOBTYPE_RCMD_JOB)) {
                jobP.getJobsToBePersisted().add(currentChildJob);
            }
    	}

    }
    
	/**
	 * Picks active or completed sessions, upserts them through processJobSessions, and splits them
	 * by mode. Recover sessions add to the size and give the source pool, volume and device, while
	 * save sessions add to the rate and give the destination. For each of these fields, the last
	 * matching session sets the value. Sessions of other modes still count in the divisor and are
	 * saved.
	 */
	private void processCloneSessions(int childJobId, Map<String, Object> job, JobsProcessor jobP, Jobs currentJob) {
    	
        long averageRate = 0;
        long totalSize = 0;
    	String srcPool = null;
    	String destPool = null;
        String srcVol = null;
        String destVol = null;
        String srcDevice = null;
        String destDevice = null;
        
        List<Map<String, Object>> activeSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.ACTIVE_SESSION_INFO));
        List<Map<String, Object>> completedSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.COMPLETED_SESSION_INFO));
        List<Map<String, Object>> ssnInfo = getSessionsToProcess(activeSsnInfo, completedSsnInfo, jobP.getJobState());
        if (ssnInfo != null) {
            // The prefetched list for this id may be absent, in which case every session is built
            // as new.
            List<Session> sessionsToBePersisted= processJobSessions(Integer.toString(childJobId), ssnInfo, jobP.getJobIdToSessionsListFromDB().get(Integer.toString(childJobId)), jobP.getJobStatus());
            int listSize = sessionsToBePersisted.size();
             
            if (listSize > 0) {
                for (Session sp : sessionsToBePersisted) {
                	// Each session needs a mode, because equals is called on it.
                	if(sp.getMode().equals(NetworkerConstants.MODE_RECOVER_SESSION)) {
    					totalSize += sp.getAmount();
    					srcPool = sp.getPool();
    					srcVol = sp.getVolName();
    					srcDevice = sp.getDevice();
    		        } else if(sp.getMode().equals(NetworkerConstants.MODE_SAVE_SESSION)) {
    		        	averageRate += sp.getRate();
    		        	destPool = sp.getPool();
    		        	destVol = sp.getVolName();
    		        	destDevice = sp.getDevice();
    		        } 
                    sp.setLastUpdated(DateUtils.now());
                }
                
                // The rate sum is doubled and divided by the count of all sessions. For example,
                // one recover session and one save session with rate 50 give (50 * 2) / 2 = 50.
                averageRate = (averageRate * 2) / listSize; 
                

                try {
                     // A failed save is only logged, and the job still receives the figures.
                     sessionRepository.saveAll(sessionsToBePersisted);
                     sessionsToBePersisted.stream().forEach(sp -> { logger.debug("Updated: Clone " + sp.toString()); });
                }                     
                               
                catch (Exception e) {
                    logger.error(e);
                    
                }            
                
                if (currentJob != null) {                	
                	currentJob.setRate(averageRate);
                	currentJob.setSize(totalSize);
                	
                	currentJob.setDestDevice(destDevice);
                	currentJob.setDestVolName(destVol);
                	currentJob.setDestPool(destPool);
                	
                	currentJob.setSrcDevice(srcDevice);
                	currentJob.setSrcVolName(srcVol);
                	currentJob.setSrcPool(srcPool);
                }                
            } else {
            	logger.debug("No Session available JobID=" + childJobId);
            }
        }
	}
	
	/**
	 * Sums amount and rate over every selected session and averages the rate, then marks the job
	 * PSS or not. For example, sessions with amounts 100 and 200 and rates 30 and 50 give size 300
	 * and rate (30 + 50) / 2 = 40. Only non-PSS jobs take their destination device, volume and
	 * pool, and those come from the first session.
	 */
	private void processSaveSessions(int childJobId, Map<String, Object> job, JobsProcessor jobP, Jobs currentJob) {
        long averageRate = 0;
        long totalSize = 0;
        boolean isPss = false;
    	
        List<Map<String, Object>> activeSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.ACTIVE_SESSION_INFO));
        logger.debug("activeSsnInfo process save sessions method is" + activeSsnInfo);
        List<Map<String, Object>> completedSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.COMPLETED_SESSION_INFO));
        logger.debug("completedSsnInfo process save sessions method is" + completedSsnInfo);
        List<Map<String, Object>> ssnInfo = getSessionsToProcess(activeSsnInfo, completedSsnInfo, jobP.getJobState());
       
        if (ssnInfo != null) {
        	// PSS is judged on the raw session maps before they become Session objects.
        	isPss = isPSSJob(ssnInfo);
            List<Session> sessionsToBePersisted= processJobSessions(Integer.toString(childJobId), ssnInfo, jobP.getJobIdToSessionsListFromDB().get(Integer.toString(childJobId)), jobP.getJobStatus());            
            int listSize = sessionsToBePersisted.size();

            if (listSize > 0) {
                for (Session sp : sessionsToBePersisted) {
					totalSize += sp.getAmount();
					averageRate += sp.getRate();
                    sp.setLastUpdated(DateUtils.now());                    
                }
                
                averageRate = averageRate / listSize; 
                
                try {
                     sessionRepository.saveAll(sessionsToBePersisted);
                     sessionsToBePersisted.stream().forEach(sp -> { logger.debug("Updated: Save " + sp.toString()); });
                }
                catch (Exception e) {
                    logger.error(e);
                    
                }             
                
                if (currentJob != null) {
                	currentJob.setRate(averageRate);
                	currentJob.setSize(totalSize);
                	currentJob.setPss(isPss);                	
                	// A PSS job keeps whatever destination fields it already held, because several
                	// streams may differ.
                	if(!isPss) {                		
                	currentJob.setDestDevice(sessionsToBePersisted.get(0).getDevice());
                	currentJob.setDestVolName(sessionsToBePersisted.get(0).getVolName());
                	currentJob.setDestPool(sessionsToBePersisted.get(0).getPool());
                	}
                }                
            } else {
                logger.debug("No Session available JobID=" + childJobId);
            }
        }
	}
	
    /**
     * Upserts a JobsData record by job id. An existing record only has its action data replaced,
     * and a new one stores the type and action data with two null fields. Exceptions are logged
     * and not passed on.
     */
    private void processJobsData(int jobId, String jobType, ActionJobData actionJobData) {
        try {
            Optional<JobsData> jobsData = jobsDataRepository.findById(Integer.toString(jobId));
            if(jobsData != null && jobsData.isPresent()) {
                JobsData jData;
                if (jobsData.isPresent()) {
                    jData = jobsData.get();
                    jData.setActionData(actionJobData);
                    jobsDataRepository.save(jData);            
                    logger.debug("Updated: " + jData.toString());
                }    
            } else {
                JobsData jData = new JobsData(Integer.toString(jobId), jobType, null, null, actionJobData);
                jobsDataRepository.save(jData);
                logger.debug("Created: " + jData.toString());
            }
            
        } catch (Exception e) {
        	logger.error(e);
            
        }          
    }
	
	/**
	 * Handles nested children first, then reads this job's sessions as save sessions, stores
	 * counters in JobsData when any count is non-zero, and queues the job. Job data is never null
	 * here, because processChilds skips children without it.
	 */
	private void processUtility(int childJobId, Map<String, Object> job, JobsProcessor jobP) {
        //child Jobs
		List<Map<String, Object>> childJob = convertFromObjectToListOfMaps(job.get(NetworkerConstants.CHILD_JOB));
        if (childJob != null) {
            // The nested processor shares the prefetched maps, the save queue, the id list and the
            // client set, so nested jobs join the same batch and client totals.
            JobsProcessor childJobP = new JobsProcessor(null, jobP.getPolicyName(), jobP.getWorkflowName(), jobP.getActionName(), jobP.getGroupName(), jobP.getActionJobId(), null, null, childJob, jobP.getParentOfjobList(), jobP.getJobIdToJobsMappingListFromDB(), jobP.getJobIdToSessionsListFromDB(), jobP.getJobsToBePersisted(), jobP.getChildJobIdsFromRMQ(), jobP.getClientNameFromChildJobsRMQ());
            processChilds(childJobP);                
         
        }
        // Read after the recursion, which used its own processor, so this is still the utility job
        // itself.
        Jobs currentJob = jobP.getCurrentJob();
        processSaveSessions(childJobId, job, jobP, currentJob);
        Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
        ActionJobData actionJobData = processActionJobsData(jobData);
 
        if (isActionJobDataFilled(actionJobData)) {             
            processJobsData(childJobId, NetworkerJobTypes.JOBTYPE_UTILITY_JOB, actionJobData);
        }
        if (currentJob != null) {
        	jobP.getJobsToBePersisted().add(currentJob);
        }
	}
	
	/**
	 * A recopy child uses the clone-style session split, takes its level from job data, and stores
	 * counters in JobsData when any count is non-zero. processChilds always sets a current job
	 * before dispatch, so it is non-null when setLevel is called.
	 */
	private void processRecopy(int childJobId, Map<String, Object> job, JobsProcessor jobP) {
        Jobs currentJob = jobP.getCurrentJob();
        processCloneSessions(childJobId, job, jobP, currentJob);
        Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA); 
        String level = convertFromObject(jobData.get(NetworkerConstants.BACKUP_LEVEL), String.class, NetworkerConstants.BACKUP_LEVEL);
        currentJob.setLevel(level);
        ActionJobData actionJobData = processActionJobsData(jobData);
 
        if (isActionJobDataFilled(actionJobData)) {             
            processJobsData(childJobId, NetworkerJobTypes.JOBTYPE_RECOPY_JOB, actionJobData);
        }
        if (currentJob != null) {
        	jobP.getJobsToBePersisted().add(currentJob);
        }
	}
	
	/**
	 * For a clone under an action that is not RPS disabled, nested children are handled first.
	 * Sessions come from the clone's own map with the clone-style split, and counters go to
	 * JobsData when any count is non-zero.
	 */
	private void processRpsEnabledClone(int childJobId, Map<String, Object> job, JobsProcessor jobP) {
		logger.debug("Processing RPS Enabled Clone, jobId: " + childJobId);
        //child Jobs
		List<Map<String, Object>> childJob = convertFromObjectToListOfMaps(job.get(NetworkerConstants.CHILD_JOB));
        if (childJob != null) {
            JobsProcessor childJobP = new JobsProcessor(null, jobP.getPolicyName(), jobP.getWorkflowName(), jobP.getActionName(), jobP.getGroupName(), jobP.getActionJobId(), null, null, childJob, jobP.getParentOfjobList(), jobP.getJobIdToJobsMappingListFromDB(), jobP.getJobIdToSessionsListFromDB(), jobP.getJobsToBePersisted(), jobP.getChildJobIdsFromRMQ(), jobP.getClientNameFromChildJobsRMQ());          
            processChilds(childJobP);         
        }
        Jobs currentJob = jobP.getCurrentJob();
        processCloneSessions(childJobId, job, jobP, currentJob);
        Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);        
        ActionJobData actionJobData = processActionJobsData(jobData);
        if (isActionJobDataFilled(actionJobData)) {            
           processJobsData(childJobId, NetworkerJobTypes.JOBTYPE_CLONE_JOB, actionJobData);
        }
        if (currentJob != null) {
        	jobP.getJobsToBePersisted().add(currentJob);
        }
	}
	
	/**
	 * Reads both the sessions and the job data from the parent action map and credits them to
	 * childJobId. It is reached from processActionJob for the stored clone row and from
	 * processChilds for each clone child under an RPS-disabled action.
	 */
	private void processRpsDisabledClone(int childJobId, Map<String, Object> parentJob, JobsProcessor jobP) {
		logger.debug("Processing RPS Disabled Clone, jobId: " + childJobId);
        Jobs currentJob = jobP.getCurrentJob();
		processRPSDisableCloneSessions(childJobId, parentJob, jobP, currentJob);
        Map<String, Object> jobData = convertFromObjectToMap(parentJob.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);        
        ActionJobData actionJobData = processActionJobsData(jobData);
        if (isActionJobDataFilled(actionJobData)) {            
           processJobsData(childJobId, NetworkerJobTypes.JOBTYPE_CLONE_JOB, actionJobData);
        }
        if (currentJob != null) {
        	jobP.getJobsToBePersisted().add(currentJob);
        }
	}
	
	/**
	 * Like processCloneSessions for size and pool, volume and device, but the rate is the total
	 * recover size divided by the time elapsed since a session started. That elapsed time is
	 * recomputed for each session, so the last session's start time is the one that counts. Every
	 * session must have a start time.
	 */
	private void processRPSDisableCloneSessions(int childJobId, Map<String, Object> job, JobsProcessor jobP, Jobs currentJob) {
        long averageRate = 0;
        long totalSize = 0;
    	String srcPool = null;
    	String destPool = null;
        String srcVol = null;
        String destVol = null;
        String srcDevice = null;
        String destDevice = null;
        long duration = 0;

        
        List<Map<String, Object>> activeSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.ACTIVE_SESSION_INFO));
        List<Map<String, Object>> completedSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.COMPLETED_SESSION_INFO));
        List<Map<String, Object>> ssnInfo = getSessionsToProcess(activeSsnInfo, completedSsnInfo, jobP.getJobState());
        if (ssnInfo != null) {
            List<Session> sessionsToBePersisted= processJobSessions(Integer.toString(childJobId), ssnInfo, jobP.getJobIdToSessionsListFromDB().get(Integer.toString(childJobId)), jobP.getJobStatus());
            int listSize = sessionsToBePersisted.size();
             
            if (listSize > 0) {
                for (Session sp : sessionsToBePersisted) {
                	if(sp.getMode().equals(NetworkerConstants.MODE_RECOVER_SESSION)) {
    					totalSize += sp.getAmount();
    					srcPool = sp.getPool();
    					srcVol = sp.getVolName();
    					srcDevice = sp.getDevice();
    		        } else if(sp.getMode().equals(NetworkerConstants.MODE_SAVE_SESSION)) {
    		        	averageRate += sp.getRate();
    		        	destPool = sp.getPool();
    		        	destVol = sp.getVolName();
    		        	destDevice = sp.getDevice();
    		        } 
                    sp.setLastUpdated(DateUtils.now());
                    Date starttime = sp.getStartTime();
                    long sTime = starttime.getTime();
                    Date lastTime = DateUtils.now();
                    long lTime = lastTime.getTime();
                    // Milliseconds from the session's start until now; this is rewritten on each
                    // pass.
                    duration = lTime - sTime; //for average rate
                }
                
                // For example, a recover amount of 500000 and a last session started 10000 ms ago
                // give a rate of 50 per millisecond.
                averageRate = totalSize / duration; 
                

                try {
                     sessionRepository.saveAll(sessionsToBePersisted);
                     sessionsToBePersisted.stream().forEach(sp -> { logger.debug("Updated: Clone " + sp.toString()); });
                }                     
                               
                catch (Exception e) {
                    logger.error(e);
                    
                }            
                
                if (currentJob != null) {                	
                	currentJob.setRate(averageRate);
                	currentJob.setSize(totalSize);
                	
                	currentJob.setDestDevice(destDevice);
                	currentJob.setDestVolName(destVol);
                	currentJob.setDestPool(destPool);
                	
                	currentJob.setSrcDevice(srcDevice);
                	currentJob.setSrcVolName(srcVol);
                	currentJob.setSrcPool(srcPool);
                }                
            } else {
            	logger.debug("No Session available JobID=" + childJobId);
            }
        }
	}
	
	/**
	 * Handles nested children first, then applies the saveset name, backup level and group name
	 * from job data, adds save-session figures, and queues the job. SAVESET_NAME and the child-job
	 * group name must be present, because isEmpty is called on both.
	 */
	private void processSave(int childJobId, Map<String, Object> job, JobsProcessor jobP) {
		String grpNamefromChildJob = null;		
        List<Map<String, Object>> childJob = convertFromObjectToListOfMaps(job.get(NetworkerConstants.CHILD_JOB));
        
        if (childJob != null) {
            JobsProcessor childJobP = new JobsProcessor(null, jobP.getPolicyName(), jobP.getWorkflowName(), jobP.getActionName(), jobP.getGroupName(), jobP.getActionJobId(), null, null, childJob, jobP.getParentOfjobList(), jobP.getJobIdToJobsMappingListFromDB(), jobP.getJobIdToSessionsListFromDB(), jobP.getJobsToBePersisted(), jobP.getChildJobIdsFromRMQ(), jobP.getClientNameFromChildJobsRMQ());          
            processChilds(childJobP);         
        }
        Jobs currentJob = jobP.getCurrentJob();
        
        Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
        String savesetName = convertFromObject(jobData.get(NetworkerConstants.SAVESET_NAME), String.class, NetworkerConstants.SAVESET_NAME);
        
        // A non-empty saveset name replaces the job name the row was created with.
        if(!savesetName.isEmpty()) {
        	currentJob.setJobName(savesetName);
        }
        
        String level = convertFromObject(jobData.get(NetworkerConstants.BACKUP_LEVEL), String.class, NetworkerConstants.BACKUP_LEVEL);
        currentJob.setLevel(level);
        grpNamefromChildJob = convertFromObject(jobData.get(NetworkerConstants.CHILD_JOB_GROUP_NAME), String.class, NetworkerConstants.CHILD_JOB_GROUP_NAME);
        // The child's group wins only when it is non-empty, differs from the action's group, and
        // has no "/". For example, "G2" under "G1" is taken, while "a/b" is ignored.
        if(!grpNamefromChildJob.isEmpty() && !grpNamefromChildJob.equals(jobP.getGroupName()) && !grpNamefromChildJob.contains("/")) {
        	currentJob.setGroupName(grpNamefromChildJob);
        }
        processSaveSessions(childJobId, job, jobP, currentJob);
        if (currentJob != null) {
        	jobP.getJobsToBePersisted().add(currentJob);
        }
	}
	
    /**
     * For each distinct lowercased client collected during the walk, this reads back all stored
     * jobs for that client, action id and workflow, consolidates them, and upserts one Client row.
     * The order of clients follows the HashSet.
     */
    private void processClientJob(JobsProcessor jobP) {
        List<Jobs> clientJobsMappingListFromDB = null;
        String policyName = jobP.getPolicyName();
        String actionName = jobP.getActionName();
        String workflowName = jobP.getWorkflowName();
        String groupName = jobP.getGroupName();
        String actionJobId = jobP.getActionJobId();
        HashSet<String> clientNameFromChildJobsRMQ = jobP.getClientNameFromChildJobsRMQ();
        for (String cName : clientNameFromChildJobsRMQ) {
            ClientConsolidatedData cData = null;
            long clientSize = 0;
            long clientRate = 0;
            Date clientStartTime = null;
            Date clientEndTime = null;
            long duration = 0;
            // With no stored jobs, the client is still written with Unknown status and zero
            // figures.
            NetworkerJobStatus.JobStatus status = NetworkerJobStatus.JobStatus.Unknown;
            
            // Reads the rows saved by the batch in processChildJobs, including the jobs just
            // written.
            clientJobsMappingListFromDB = jobsRepository.findJobsByclientNameAndActionJobIdAndWorkflowName(cName, actionJobId, workflowName);
            
            if (clientJobsMappingListFromDB != null && clientJobsMappingListFromDB.size() > 0) {
                cData = getConsolidatedDataFromJobs(clientJobsMappingListFromDB);
                if (cData != null) {                    
                    status = cData.getStatus();
                    clientSize = cData.getTotalSize();
                    clientRate = cData.getAvgRate();
                    clientStartTime = cData.getStartTime();
                    clientEndTime = cData.getEndTime();
                    if (clientStartTime != null && clientEndTime != null) {
                        // While the consolidated status is not done, the end time is null, so the
                        // duration stays 0.
                        duration = clientEndTime.getTime() - clientStartTime.getTime();
                    }
                }
                logger.debug("Consolidated client (" + cName + ") data from Sessions: status=" + status + ", size=" + clientSize + ", rate=" + clientRate + ", starttime=" + clientStartTime + ", endtime=" + clientEndTime + ", duration=" + duration);
            } else {
                logger.debug("No Records found in DB for client=" + cName + ", action=" + actionName + ", wokflow=" + workflowName);
            }
            // The key is the action id, an underscore, and the client, for example "500_hosta".
            StringBuilder builder = new StringBuilder(actionJobId + '_' + cName);
            try {
                 Optional<Client> clientData = clientRepository.findAllByJobId(builder.toString());
                 
                 // An existing row has all of its figures and times replaced by the new
                 // consolidation.
                 if(clientData != null && clientData.isPresent()) {
                 
                    if (clientData.isPresent()) {
                        Client existingClient = clientData.get();
                        existingClient.setClientLevelRate(clientRate);
                        existingClient.setClientLevelTotalSize(clientSize);
                        existingClient.setEndTime(clientEndTime);
                        existingClient.setStartTime(clientStartTime);
                        existingClient.setStatus(status);
                        existingClient.setLastUpdated(DateUtils.now());
                        existingClient.setDuration(duration);

                        clientRepository.save(existingClient);
                        logger.debug("Updated: " + existingClient.toString());
                    }
                } else {
                    Client clnt = new Client(builder.toString(), cName, policyName, workflowName, actionName, groupName, actionJobId, status, false,
                            clientRate, clientSize, duration, clientStartTime, clientEndTime, DateUtils.now());
                    clientRepository.save(clnt);
                    logger.debug("Created: " + clnt.toString());
                }
            } catch (Exception e) {
                // A failure for one client is logged, and the loop moves on to the next client.
                logger.error(e);
            }
        }
    }

    /**
     * Turns raw session maps into Session objects for one job, reusing a stored session when its
     * id matches and building a new one otherwise. The returned list follows input order, one
     * entry per map. A session id repeated in the input gives two entries; when the id is already
     * stored, both entries are the same object, so the later values win.
     */
    private List<Session> processJobSessions(String jobId, List<Map<String, Object>> sessionJobs, List<Session> sessionListFromDB, NetworkerJobStatus.JobStatus parentJobStatus) {
        List<Session> sessionListToBePersisted = new ArrayList<>();
        HashMap<String, Session> dbSessionIdsToSessionMap = new HashMap<>();
        if (sessionListFromDB != null) {
            for (Session session : sessionListFromDB) {
                dbSessionIdsToSessionMap.put(session.getSessionId(), session);
            }
        }
        for (Map<String, Object> session : sessionJobs) {
            long amount = 0;
            long total = 0;
            String mode;
            long rate = 0;
            long duration = 0;
            Date sessionStartTime = null;
            Date sessionEndTime = null;

            String sessionId = convertFromObject(session.get(NetworkerConstants.SESSIONID), String.class, NetworkerConstants.SESSIONID);
            String ssId = convertFromObject(session.get(NetworkerConstants.SSID), String.class, NetworkerConstants.SSID);
            String ssName = convertFromObject(session.get(NetworkerConstants.SSNAME), String.class, NetworkerConstants.SSNAME);
            String client = convertFromObject(session.get(NetworkerConstants.SESSION_CLIENT_NAME), String.class, NetworkerConstants.SESSION_CLIENT_NAME);
            String device = convertFromObject(session.get(NetworkerConstants.DEVICE), String.class, NetworkerConstants.DEVICE);
            String deviceFamily = convertFromObject(session.get(NetworkerConstants.DEVICE_FAMILY), String.class, NetworkerConstants.DEVICE_FAMILY);
            String deviceType = convertFromObject(session.get(NetworkerConstants.DEVICE_TYPE), String.class, NetworkerConstants.DEVICE_TYPE);
            String pool = convertFromObject(session.get(NetworkerConstants.POOL), String.class, NetworkerConstants.POOL);
            Integer iRate = convertFromObject(session.get(NetworkerConstants.RATE), Integer.class, NetworkerConstants.RATE);
            if (iRate != null) {
            	rate = iRate.longValue();
            }
            String volName = convertFromObject(session.get(NetworkerConstants.VOLUME_NAME), String.class, NetworkerConstants.VOLUME_NAME);
            
             // The value's runtime class decides whether it is read as Long or Integer, so both
             // sizes of number in the parsed message are accepted. The amount key must be present,
             // because getClass is called on it.
             if(session.get(NetworkerConstants.AMOUNT).getClass().getSimpleName().equals("Long")) {
            	Long amt = convertFromObject(session.get(NetworkerConstants.AMOUNT), Long.class, NetworkerConstants.AMOUNT);
            	if(amt != 0) {
            		amount = amt;
            	}
            } else {
            	Integer amt = convertFromObject(session.get(NetworkerConstants.AMOUNT), Integer.class, NetworkerConstants.AMOUNT);
            	if(amt != 0) {
            		amount = amt;
            	}
            }
        
            // The total is read the same way and must also be present.
            if(session.get(NetworkerConstants.TOTAL).getClass().getSimpleName().equals("Long")) {
            	Long tot = convertFromObject(session.get(NetworkerConstants.TOTAL), Long.class, NetworkerConstants.TOTAL);
            	if(tot != 0) {
            		total = tot;
            	}
            } else {
            	Integer tot = convertFromObject(session.get(NetworkerConstants.TOTAL), Integer.class, NetworkerConstants.TOTAL);
            	if(tot != 0) {
            		total = tot;
            	}
            }
            mode = convertFromObject(session.get(NetworkerConstants.MODE), String.class, NetworkerConstants.MODE);
            // The completed flag must be present. On its own it sets the session status: true
            // gives Success and false gives Running.
            boolean completed = convertFromObject(session.get(NetworkerConstants.COMPLETED), boolean.class, NetworkerConstants.COMPLETED);
            NetworkerJobStatus.JobStatus status = parentJobStatus;
            logger.debug("completed status of session is" + completed);
            if(completed) {
            	status = NetworkerJobStatus.JobStatus.Success;
            } else {
            	status = NetworkerJobStatus.JobStatus.Running;
            }
            String sessionStartTimeStr = (String) session.get(NetworkerConstants.SESSION_START_TIME);
            // Start and end strings must be present; an empty one leaves that date null.
            if (!sessionStartTimeStr.isEmpty()) {
                sessionStartTime = DateUtils.getDate(sessionStartTimeStr);
            }
            String sessionEndTimeStr = (String) session.get(NetworkerConstants.SESSION_END_TIME);
            if (!sessionEndTimeStr.isEmpty()) {
                sessionEndTime = DateUtils.getDate(sessionEndTimeStr);
            }
            if (sessionStartTime != null && sessionEndTime != null) {
                duration = sessionEndTime.getTime() - sessionStartTime.getTime();
            }
            Date lastUpdated = DateUtils.now();
            
            Session currentSession = null;
            // A stored session keeps its first start time and has its rate, amount, total, end
            // time, duration and status updated. Its identity fields and mode stay as first
            // stored.
            if (dbSessionIdsToSessionMap.containsKey(sessionId)) {
                currentSession = dbSessionIdsToSessionMap.get(sessionId);
        
                    if (currentSession.getStartTime() == null && sessionStartTime != null) {
                        currentSession.setStartTime(sessionStartTime);
                    }
                    if (currentSession.getStartTime() != null && sessionEndTime != null) {
                        duration = sessionEndTime.getTime() - currentSession.getStartTime().getTime();
                    }
                    currentSession.setRate(rate);
                    currentSession.setAmount(amount);
                    currentSession.setTotal(total);
                    currentSession.setEndTime(sessionEndTime);
                    currentSession.setDuration(duration);
                    currentSession.setLastUpdated(DateUtils.now());
                    currentSession.setStatus(status);
                 } else {
                    currentSession = new Session(sessionId, ssId, jobId, ssName, client, device, deviceFamily, deviceType, pool, volName, rate, amount, total, mode, status, sessionStartTime, sessionEndTime, duration, lastUpdated);
            }
            sessionListToBePersisted.add(currentSession);
        }
        return sessionListToBePersisted;
    }

    /**
     * When both lists are non-empty, completed sessions are chosen once the job state is
     * completed, and active ones otherwise. When only one list is non-empty, that list is used.
     * When both are null or empty, the result is null, and the callers then skip all session work.
     */
    private List<Map<String, Object>> getSessionsToProcess(List<Map<String, Object>> activeSsnInfo, List<Map<String, Object>> completedSsnInfo, String jobState) {
        List<Map<String, Object>> ssnInfo = null;

        if ((activeSsnInfo != null && !activeSsnInfo.isEmpty()) && (completedSsnInfo != null && !completedSsnInfo.isEmpty())) {
            if (NetworkerJobStatus.isJobStateCompleted(jobState)) {
                logger.debug("Completed Session Selected as JobState is Completed JobID=" + jobID);
                ssnInfo = completedSsnInfo;
            } else {
            	logger.debug("Active Session Selected JobID=" + jobID);
                ssnInfo = activeSsnInfo;
            } 
        } else if (activeSsnInfo != null && !activeSsnInfo.isEmpty()) {
        	logger.debug("Active Session Selected JobID=" + jobID);
            ssnInfo = activeSsnInfo;
        } else if (completedSsnInfo != null && !completedSsnInfo.isEmpty()) {
        	logger.debug("Completed Session Selected JobID=" + jobID);
            ssnInfo = completedSsnInfo;
        }

        return ssnInfo;
    }

    /**
     * Folds one client's jobs into a single record. It takes the status with the lowest priority
     * value, the earliest start, the latest end, and the sums of size and rate. The rate sum, for
     * example 20 plus 30 giving 50, is stored as the average rate. The end time is kept only when
     * the final status is done.
     */
    private ClientConsolidatedData getConsolidatedDataFromJobs(List<Jobs> jobs) {
        if (jobs == null || jobs.isEmpty()) {
            return null;
        }
        ClientConsolidatedData cData = new ClientConsolidatedData();
        NetworkerJobStatus.JobStatus finalStatus = NetworkerJobStatus.JobStatus.Unknown;
        long rate = 0;
        long totalSize = 0;
        
        // Seeded from the first job, which the loop visits again; this does not change the minimum
        // or maximum.
        Date earliestStartTime = jobs.get(0).getStartTime();
        Date latestEndTime = jobs.get(0).getEndTime();

        for (Jobs job: jobs) {
            NetworkerJobStatus.JobStatus status = job.getStatus();
            // A status replaces the current one when its priority value is lower or equal.
            // Statuses missing from the map are ignored, so if Unknown has no entry, no status can
            // replace it.
            if (status != null && finalStatus != null
                    && Constant.jobStatusPriority.containsKey(status)
                    && Constant.jobStatusPriority.containsKey(finalStatus)) {
                logger.debug("Comparing current " + status + " and finalstatus " + finalStatus);
                if (Constant.jobStatusPriority.get(status).compareTo(Constant.jobStatusPriority.get(finalStatus)) <= 0) {
                    finalStatus = status;
                }
            }
            Date tempStartTime = job.getStartTime();
            // Null start times are ignored, so the earliest known start wins.
            if (earliestStartTime != null && tempStartTime != null) {
                if (earliestStartTime.compareTo(tempStartTime) >= 0) {
                    earliestStartTime = tempStartTime;
                }
            } else if (earliestStartTime == null && tempStartTime != null) {
                earliestStartTime = tempStartTime;
            }
            
            totalSize += job.getSize();
            rate += job.getRate();
            Date tempEndTime = job.getEndTime();
           
            // Null end times are ignored, so the latest known end wins.
            if (latestEndTime != null && tempEndTime != null) {
                if (latestEndTime.compareTo(tempEndTime) <= 0) {
                    latestEndTime = tempEndTime;
                }
            } else if (latestEndTime == null && tempEndTime != null) {
                latestEndTime = tempEndTime;
            }            
        }
        
        cData.setTotalSize(totalSize);
        cData.setStatus(finalStatus);
        cData.setAvgRate(rate);
        cData.setStartTime(earliestStartTime);
        if (finalStatus.isDone()) {
            cData.setEndTime(latestEndTime);
        } else {
            cData.setEndTime(null);
        }
        logger.debug("Final Consolidated Data = " + cData.toString());
        
        return cData;
    }    

    /**
     * True when the seven counts add up to more than zero. For example, all zero gives false, and
     * a single failed input gives true. The work-item lists are not considered.
     */
    private boolean isActionJobDataFilled(ActionJobData aData) {
        int total = aData.getCanceledInputCount() + aData.getCompletedOutputCount() + aData.getFailedInputCount() + aData.getFilteredInputCount()
                + aData.getRunningInputCount() + aData.getSuccessfulInputCount() + aData.getWaitingInputCount();
        if (total > 0) {
            return true;
        }
        return false;
    }

    private boolean isPSSJob(List<Map<String, Object>> ssnInfo) {
        /*
        PSS = Parallel Save Stream Job
         
        A Job is treated as PSS if it has multiple session entries carrying
        more than one distinct session ID.
         */

        logger.debug("Checking whether Job is of Type Parallel Save Stream JobID=" + jobID);
        // With two or more entries, a single distinct id gives false and any other mix gives true.
        // For example, [a, a] gives false, while [a, b] and [a, a, b] give true. A null session id
        // counts as one value in the set.
        boolean pss = false;
        if (ssnInfo != null) {
            if (ssnInfo.size() > 1) {
                HashSet<String> set = new HashSet<>();
                for (Map<String, Object> ssn : ssnInfo) {
                    String sessionId = convertFromObject(ssn.get(NetworkerConstants.SESSIONID), String.class, NetworkerConstants.SESSIONID);
                    set.add(sessionId);
                }
                if (set.size() == 1) {
                    logger.debug("Multiple Sessions - all same - PSS false JobID=" + jobID);
                    pss = false;
                } else {
                    int listSize = ssnInfo.size();
                    int setSize = set.size();
                    if (listSize == setSize) {
                        logger.debug("Multiple Sessions - all Unique - PSS true JobID=" + jobID);
                        pss = true;
                    } else if (setSize < listSize) {
                        logger.debug("Multiple Sessions - Not all Unique - PSS true JobID=" + jobID);
                        pss = true;
                    }
                }
            } else {
                logger.debug("Single Session - PSS false JobID=" + jobID);
                pss = false;
            }
        }
        return pss;
    }

    /**
     * Case-sensitive exact match against each utility binary name; a null name matches none.
     */
    private boolean isUtilityTypeSupported(String jobName) {
        logger.debug("Utility Jobtype " + jobName + " JobID=" + jobID);
        return Stream.of(NetworkerJobTypes.UtilityJobTypes.values()).anyMatch(v -> v.getBinaryName().equals(jobName));
    }

    /**
     * Case-sensitive, unlike the equalsIgnoreCase checks used elsewhere; a null type matches none.
     */
    private boolean isActionTypeSupported(String jobType) {
        logger.debug("Action Jobtype " + jobType + " JobID=" + jobID);
        return Stream.of(NetworkerJobTypes.ActionJobTypes.values()).anyMatch(v -> v.getActionType().equals(jobType));
    }

    /**
     * The type comparison ignores case. When job data is missing or empty, the job id must be
     * present, because its toString is logged.
     */
    private boolean isWorkflowJob(Map<String, Object> job) {
        Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);
        if (jobData == null || jobData.isEmpty()) {
            logger.warn("JobData Missing. JobID: " + job.get(NetworkerConstants.JOB_ID).toString());
        } else {
            String jobType = convertFromObject(jobData.get(NetworkerConstants.JOB_TYPE), String.class, NetworkerConstants.JOB_TYPE);
            if (NetworkerJobTypes.JOBTYPE_WORKFLOW_JOB.equalsIgnoreCase(jobType)) {
                return true;
            }
        }
        return false;
    }
	    
    /**
     * True only when the name matches the nsrclone constant ignoring case, the active session list
     * is non-empty, and the completed list is absent or empty. The name must be present, because
     * equalsIgnoreCase is called on it.
     */
    private boolean isRPSDisabledClone(Map<String, Object> job) {
    	// checking for rps disabled
    	boolean activeSsnPresent = false;
    	boolean completedSsnPresent = false;
    	List<Map<String, Object>> activeSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.ACTIVE_SESSION_INFO));
    	List<Map<String, Object>> completedSsnInfo = convertFromObjectToListOfMaps(job.get(NetworkerConstants.COMPLETED_SESSION_INFO));
    	String jobName = convertFromObject(job.get(NetworkerConstants.NAME), String.class, NetworkerConstants.NAME);
	    	
    	if (activeSsnInfo != null && activeSsnInfo.size() > 0) {
    		activeSsnPresent = true;
    	}
    	if (completedSsnInfo != null && completedSsnInfo.size() > 0) {
    		completedSsnPresent = true;
    	}
    	if(jobName.equalsIgnoreCase(NetworkerConstants.NSRCLONE) && activeSsnPresent && !completedSsnPresent) {
    		logger.debug("RPS Disabled Clone check to TRUE");
    		return true;
    	}
    	logger.debug("RPS Disabled Clone check to FALSE");
    	
    	return false;
    }

    /**
     * Returns the value as is. Because T is erased, a mismatch raises ClassCastException at the
     * caller's assignment rather than here, and null comes back as null.
     */
    private <T> T convertFromObject(Object value, Class<T> type, String attribute) {
        return (T) value;
    }

    /**
     * Casting to Map is checked at runtime, so a value that is not a Map is logged and gives null,
     * while the key and value types are not checked. A null input gives null without a log.
     */
    private Map<String, Object> convertFromObjectToMap(Object value, String attribute) {
        try {
            return (Map<String, Object>) value;
        } catch (Exception e) {
            logger.error("Cannot find attribute: " + attribute + " JobID=" + jobID);
            return null;
        }
    }

    /**
     * A value that is not a List is logged and gives null; element types are not checked until
     * they are read.
     */
    private List<String> convertFromObjectToList(Object value, String attribute) {
        try {
            return (List<String>) value;
        } catch (Exception e) {
            logger.error("Cannot find attribute: " + attribute + " JobID=" + jobID);
            return null;
        }
    }

    /**
     * Same as the list cast above, but the log line carries no attribute name because none is
     * passed.
     */
    private List<Map<String, Object>> convertFromObjectToListOfMaps(Object value) {
        try {
            return (List<Map<String, Object>>) value;
        } catch (Exception e) {
            logger.error("Cannot find attribute. JobID=" + jobID);
            return null;
        }
    }
}
