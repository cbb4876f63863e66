/*
 * Maps one row of the workflow table to a JPA entity keyed by jobid, and also serves as its JSON
 * form, with null fields left out of the output. A row ties a run to its workflow, policy and
 * group, and records its status, command and output text, log path, the id of the run before it,
 * its timing and its server. Instances are filled through the all-argument constructor or through
 * the no-argument constructor and then the setters. No method checks or derives these values.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Lob;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.springframework.data.annotation.LastModifiedDate;

/**
 * NON_NULL drops null fields from the JSON, but duration is a primitive long and so always
 * appears, as 0 when never set. All five indexes are non-unique, so even uniqueworkflow may repeat
 * across rows.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Entity
@Table(name = "workflow", indexes = {
		@Index(name = "workflow_name", columnList = "workflowname", unique = false),
		@Index(name = "workflow_policy_name", columnList = "policyname", unique = false),
		@Index(name = "workflow_start_time", columnList = "starttime", unique = false),
		@Index(name = "workflow_end_time", columnList = "endtime", unique = false),
		@Index(name = "unique_workflow", columnList = "uniqueworkflow", unique = false)
})
public class Workflow {

	// jobid is the primary key, so two Workflow objects with the same jobId refer to the same row.
	@Id
	@Column(name = "jobid")
	private String jobId;
	
	@Column(name = "workflowname")
	private String workflowName;
	
	@Column(name = "policyname")
	private String policyName;
	
	@Column(name = "groupname")
	private String groupName;

	@Enumerated(EnumType.STRING)
	@Column(name = "status")
	private NetworkerJobStatus.JobStatus status;

	// jobOutput and jobCmd use Hibernate's text type, so their length is not capped the way the
	// plain string columns are by the JPA default of 255.
	@Lob
	@Type(type = "text")
	@Column(name = "joboutput")
	private String jobOutput;
	
	@Lob
	@Type(type = "text")
	@Column(name = "jobcmd")
	private String jobCmd;

	@Column(name = "joblogpath")
	private String jobLogPath;

	// This is a plain string with no relationship mapping, so loading a Workflow never loads the
	// earlier run; a caller has to look that run up by this id.
	@Column(name = "previousjobid")
	private String previousJobId;

	// The quoted 'Z' is a literal letter and not an offset; the time zone comes from Jackson's
	// configuration.
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "starttime")
	private Date startTime;

	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "endtime")
	private Date endTime;

	// Spring Data auditing sets this only when auditing is active for this entity; otherwise it
	// keeps what the constructor or setter stored.
	@LastModifiedDate
	@Column(name = "lastupdated")
	private Date lastUpdated;
	
	@Column(name = "duration")
	private long duration;
	
	@Column(name = "serverid")
	private String serverId;
	
	@Column(name = "uniqueworkflow")
	private String uniqueWorkflow;

 // Includes only job id, workflow name, policy name and status, which keeps the text columns
 // jobOutput and jobCmd out of the string.
 @Override
 public String toString(){
return "Workflow [JobID=" +jobId +", workflowName="+workflowName+", policyName="+policyName+", status="+status+"]";
 }
	// JPA and Jackson use this constructor to create the object before filling its fields.
	public Workflow() {}

	// Assigns each field from its argument in order. Here lastUpdated comes before duration, while
	// Session's constructor puts duration first, so argument lists copied between the two do not
	// line up.
	public Workflow(String jobId, String workflowName, String policyName, String groupName, NetworkerJobStatus.JobStatus status, String jobOutput, String jobCmd, String jobLogPath, String previousJobId, Date startTime, Date endTime, Date lastUpdated, long duration, String serverId, String uniqueWorkflow) {
		super();
		this.jobId = jobId;
		this.workflowName = workflowName;
		this.policyName = policyName;
		this.groupName = groupName;
		this.status = status;
		this.jobOutput = jobOutput;
		this.jobCmd = jobCmd;
		this.jobLogPath = jobLogPath;
		this.previousJobId = previousJobId;
		this.startTime = startTime;
		this.endTime = endTime;
		this.lastUpdated = lastUpdated;
		this.duration = duration;
		this.serverId = serverId;
		this.uniqueWorkflow = uniqueWorkflow;
	}

    public String getJobId() {
        return jobId;
    }

    public String getWorkflowName() {
        return workflowName;
    }

    public String getPolicyName() {
        return policyName;
    }

    public String getGroupName() {
        return groupName;
    }

    public NetworkerJobStatus.JobStatus getStatus() {
        return status;
    }

    public String getJobOutput() {
        return jobOutput;
    }

    public String getJobCmd() {
        return jobCmd;
    }

    public String getJobLogPath() {
        return jobLogPath;
    }

    public String getPreviousJobId() {
        return previousJobId;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public Date getLastUpdated() {
        return lastUpdated;
    }

    public long getDuration() {
        return duration;
    }

    public String getServerId() { return serverId; }

    public String getUniqueWorkflow() { return uniqueWorkflow; }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setWorkflowName(String workflowName) {
        this.workflowName = workflowName;
    }

    public void setPolicyName(String policyName) {
        this.policyName = policyName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setStatus(NetworkerJobStatus.JobStatus status) {
        this.status = status;
    }

    public void setJobOutput(String jobOutput) {
        this.jobOutput = jobOutput;
    }

    public void setJobCmd(String jobCmd) {
        this.jobCmd = jobCmd;
    }

    public void setJobLogPath(String jobLogPath) {
        this.jobLogPath = jobLogPath;
    }

    public void setPreviousJobId(String previousJobId) {
        this.previousJobId = previousJobId;
    }

    // The setter carries the field's pattern, so incoming JSON dates are parsed in the same format
    // they are written in; setEndTime does the same.
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }
    @JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    public void setLastUpdated(Date lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public void setUniqueWorkflow(String uniqueWorkflow) { this.uniqueWorkflow = uniqueWorkflow; }
}
