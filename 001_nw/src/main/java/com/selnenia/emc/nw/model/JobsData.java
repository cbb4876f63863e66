/*
 * Stores one job's type, host and error message, keyed by the string job id, as a separate JPA
 * entity that also carries an ActionJobData value. There is no Table annotation, so the table name
 * comes from the entity's default naming.
 */
package com.selnenia.emc.nw.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
public class JobsData {

	@Id
	@Column(name = "jobid")
	private String jobId;

	@Column(name = "jobtype")
	private String jobType;

	/**
	 * The Java name vbaOrVproxyHost maps to a column called host.
	 */
	@Column(name = "host")
	private String vbaOrVproxyHost;

	/**
	 * The error text is widened to 2048 characters; jobType and host use the default length.
	 */
	@Column(name = "errormsg", length = 2048)
	private String vbaOrVproxyErrorMsg;

	/**
	 * This field has no mapping annotation, so JPA handles it by its default rules for the
	 * ActionJobData type.
	 */
	private ActionJobData actionData;

	@Override
	public String toString() {
		// Prints only the id and type; host, error message and action data are left out.
		return "JobsData [id=" + jobId + ", type=" + jobType + "]";
	}

	public JobsData(String jobId, String jobType, String vbaOrVproxyHost, String vbaOrVproxyErrorMsg, ActionJobData actionData) {
		this.jobId = jobId;
		this.jobType = jobType;
		this.vbaOrVproxyHost = vbaOrVproxyHost;
		this.vbaOrVproxyErrorMsg = vbaOrVproxyErrorMsg;
		this.actionData = actionData;
	}

	public JobsData() {
	}

	public String getJobId() {
	    return jobId;
	}

	public String getJobType() {
	    return jobType;
	}

	public String getVbaOrVproxyHost() {
	    return vbaOrVproxyHost;
	}

	public String getVbaOrVproxyErrorMsg() {
	    return vbaOrVproxyErrorMsg;
	}

	public ActionJobData getActionData() {
	    return actionData;
	}

	public void setJobId(String jobId) {
	    this.jobId = jobId;
	}

	public void setJobType(String jobType) {
	    this.jobType = jobType;
	}

	public void setVbaOrVproxyHost(String vbaOrVproxyHost) {
	    this.vbaOrVproxyHost = vbaOrVproxyHost;
	}

	public void setVbaOrVproxyErrorMsg(String vbaOrVproxyErrorMsg) {
	    this.vbaOrVproxyErrorMsg = vbaOrVproxyErrorMsg;
	}

	public void setActionData(ActionJobData actionData) {
	    this.actionData = actionData;
	}
}
