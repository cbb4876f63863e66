/*
 * Holds mutable state for processing jobs: the job being filled in, its policy, workflow, action
 * and group context, the raw job maps, jobs and sessions from the database keyed by job id, and
 * the jobs waiting to be persisted. The only logic collects job ids. populateAllJobIdsfromRMQ
 * walks nested child-job maps depth first and adds each id it finds to childJobIdsFromRMQ, and
 * addJobIdfromRMQ adds ids one at a time. Getters and setters pass the collections as live
 * references, so every caller shares and changes the same instances.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerConstants;
import com.selnenia.emc.nw.common.NetworkerJobStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JobsProcessor {
	
	// Logger class parameters
	private static final Logger logger = LogManager.getLogger("Monitoring");
	
	// Current Job for which attributes is being populated.
	private Jobs currentJob;
	
	/**
	 * These context values stay null until a setter or the full constructor assigns them. No
	 * method here fills them.
	 */
	private String policyName;
	private String workflowName;
	private String actionName;
	private String groupName;
	private String actionJobId;
	private String jobState;
	
	private NetworkerJobStatus.JobStatus jobStatus;
	
	/**
	 * Holds raw maps keyed by attribute name; it is only ever set through the setter or the full
	 * constructor.
	 */
	private List<Map<String, Object>> jobList;
	
	private Map<String, Object> parentOfjobList;
	
	/**
	 * Keyed by job id. The no-argument constructor creates it empty, and callers fill it.
	 */
	private HashMap<String, Jobs> jobIdToJobsMappingListFromDB;
	
	// Key is jobID, Value is List of Sessions that are present in DB.
	private HashMap<String, List<Session>> jobIdToSessionsListFromDB;
	
	private List<Jobs> jobsToBePersisted;
	
	// Job ids received from RMQ, including those of nested child jobs.
	private List<String> childJobIdsFromRMQ;
    
	/**
	 * A HashSet, so a client name added twice is kept once, unlike the id list, which keeps
	 * repeats.
	 */
	private HashSet<String> clientNameFromChildJobsRMQ;
    
    /**
     * Creates the five collections empty. currentJob, the context strings, jobStatus, jobList and
     * parentOfjobList stay null.
     */
    public JobsProcessor() {
    	this.jobsToBePersisted = new ArrayList<Jobs>();
    	this.jobIdToJobsMappingListFromDB = new HashMap<>();
    	this.jobIdToSessionsListFromDB = new HashMap<>();
    	this.childJobIdsFromRMQ = new ArrayList<>();
		this.clientNameFromChildJobsRMQ = new HashSet<>();
    }
    
    /**
     * Appends without checking for duplicates. Null is accepted, because ArrayList allows null
     * entries.
     */
    public void addJobIdfromRMQ(String id) {
        childJobIdsFromRMQ.add(id);
    }
    
    /**
     * Recurses into each job's children before recording that job's own id, so children come
     * first. Example: a job with id 5 and one child with id 7 adds "7" and then "5". Ids are
     * appended, never replaced or deduplicated. The list passed in must not be null.
     */
    public void populateAllJobIdsfromRMQ(List<Map<String, Object>> jobs) {
        
        for (Map<String, Object> job : jobs) {
            
            // The result is null when the key is absent or its value is not a List, and recursion
            // is then skipped. List elements are not checked, so an entry that is not a map fails
            // inside the recursive loop.
            List<Map<String, Object>> childJobs = convertFromObjectToListOfMaps(job.get(NetworkerConstants.CHILD_JOB));
            if (childJobs != null) {
                populateAllJobIdsfromRMQ(childJobs);
            }

            // The value must be an Integer or null. Any other type, such as Long or String, throws
            // ClassCastException at this assignment, because the cast inside convertFromObject is
            // erased.
            Integer jobId = convertFromObject(job.get(NetworkerConstants.JOB_ID), Integer.class,
                    NetworkerConstants.JOB_ID);
            // A job with no id is skipped, but its children were already collected above.
            if (jobId != null) {
                childJobIdsFromRMQ.add(String.valueOf(jobId));
            }
        }
    }

    /**
     * Because of erasure, the cast to T does no check at runtime. The real type check happens
     * where the caller assigns the result.
     */
    @SuppressWarnings("unchecked")
    private <T> T convertFromObject(Object o, Class<T> t, String attr) {
        return (T) o;
    }

    /**
     * Null comes back as null with no log entry. A value that is not a List throws
     * ClassCastException, which is caught, logged and turned into null. Only the List type is
     * checked, not its elements.
     */
    @SuppressWarnings("unchecked")
    private List<Map<String, Object>> convertFromObjectToListOfMaps(Object o) {
        try {
            return (List<Map<String, Object>>) o;
        } catch (Exception e) {
            logger.error("Cannot find attribute.");
            return null;
        }
    }
	
	public Jobs getCurrentJob() {
		return currentJob;
	}


	public String getPolicyName() {
		return policyName;
	}


	public String getWorkflowName() {
		return workflowName;
	}


	public String getActionName() {
		return actionName;
	}


	public String getGroupName() {
		return groupName;
	}


	public String getActionJobId() {
		return actionJobId;
	}


	public String getJobState() {
		return jobState;
	}


	public NetworkerJobStatus.JobStatus getJobStatus() {
		return jobStatus;
	}


	public List<Map<String, Object>> getJobList() {
		return jobList;
	}


	public Map<String, Object> getParentOfjobList() {
		return parentOfjobList;
	}


	/**
	 * Returns the live map, so entries added by the caller become part of this processor's state.
	 */
	public HashMap<String, Jobs> getJobIdToJobsMappingListFromDB() {
		return jobIdToJobsMappingListFromDB;
	}


	public HashMap<String, List<Session>> getJobIdToSessionsListFromDB() {
		return jobIdToSessionsListFromDB;
	}


	public List<Jobs> getJobsToBePersisted() {
		return jobsToBePersisted;
	}


	public List<String> getChildJobIdsFromRMQ() {
		return childJobIdsFromRMQ;
	}


	public HashSet<String> getClientNameFromChildJobsRMQ() {
		return clientNameFromChildJobsRMQ;
	}


	public void setCurrentJob(Jobs currentJob) {
		this.currentJob = currentJob;
	}


	public void setPolicyName(String policyName) {
		this.policyName = policyName;
	}


	public void setWorkflowName(String workflowName) {
		this.workflowName = workflowName;
	}


	public void setActionName(String actionName) {
		this.actionName = actionName;
	}


	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}


	public void setActionJobId(String actionJobId) {
		this.actionJobId = actionJobId;
	}


	public void setJobState(String jobState) {
		this.jobState = jobState;
	}


	public void setJobStatus(NetworkerJobStatus.JobStatus jobStatus) {
		this.jobStatus = jobStatus;
	}


	public void setJobList(List<Map<String, Object>> jobList) {
		this.jobList = jobList;
	}


	public void setParentOfjobList(Map<String, Object> parentOfjobList) {
		this.parentOfjobList = parentOfjobList;
	}


	public void setJobIdToJobsMappingListFromDB(HashMap<String, Jobs> jobIdToJobsMappingListFromDB) {
		this.jobIdToJobsMappingListFromDB = jobIdToJobsMappingListFromDB;
	}


	public void setJobIdToSessionsListFromDB(HashMap<String, List<Session>> jobIdToSessionsListFromDB) {
		this.jobIdToSessionsListFromDB = jobIdToSessionsListFromDB;
	}


	public void setJobsToBePersisted(List<Jobs> jobsToBePersisted) {
		this.jobsToBePersisted = jobsToBePersisted;
	}


	/**
	 * Passing null here makes any later call to addJobIdfromRMQ or populateAllJobIdsfromRMQ throw
	 * NullPointerException.
	 */
	public void setChildJobIdsFromRMQ(List<String> childJobIdsFromRMQ) {
		this.childJobIdsFromRMQ = childJobIdsFromRMQ;
	}


	public void setClientNameFromChildJobsRMQ(HashSet<String> clientNameFromChildJobsRMQ) {
		this.clientNameFromChildJobsRMQ = clientNameFromChildJobsRMQ;
	}
	 
	/**
	 * Stores every argument as given and creates no collections. Null arguments stay null, unlike
	 * with the no-argument constructor.
	 */
	public JobsProcessor(Jobs currentJob, String policyName, String workflowName, String actionName,
			String groupName, String actionJobId, String jobState, NetworkerJobStatus.JobStatus jobStatus,
			List<Map<String, Object>> jobList, Map<String, Object> parentOfjobList,
			HashMap<String, Jobs> jobIdToJobsMappingListFromDB,
			HashMap<String, List<Session>> jobIdToSessionsListFromDB, List<Jobs> jobsToBePersisted,
			List<String> childJobIdsFromRMQ, HashSet<String> clientNameFromChildJobsRMQ) {
		super();
		this.currentJob = currentJob;
		this.policyName = policyName;
		this.workflowName = workflowName;
		this.actionName = actionName;
		this.groupName = groupName;
		this.actionJobId = actionJobId;
		this.jobState = jobState;
		this.jobStatus = jobStatus;
		this.jobList = jobList;
		this.parentOfjobList = parentOfjobList;
		this.jobIdToJobsMappingListFromDB = jobIdToJobsMappingListFromDB;
		this.jobIdToSessionsListFromDB = jobIdToSessionsListFromDB;
		this.jobsToBePersisted = jobsToBePersisted;
		this.childJobIdsFromRMQ = childJobIdsFromRMQ;
		this.clientNameFromChildJobsRMQ = clientNameFromChildJobsRMQ;
	}
	
	
}
