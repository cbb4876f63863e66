/*
 * Holds one summary of a client's results: a status, a total size, an average rate, and a start
 * and end time. It has no persistence or JSON annotations. Its fields are package-private, so code
 * in the same package can read and write them without the accessors.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;

import java.util.Date;

public class ClientConsolidatedData {

	NetworkerJobStatus.JobStatus status;
	long totalSize;
	long avgRate;
	Date startTime;
	Date endTime;
	
	/**
	 * Prints every field; a null status or date prints as the word null.
	 */
	@Override
	public String toString() {
		return "Client Consolidated Status [status=" + status + ", TotalSize=" + totalSize + ", AvgRate=" + avgRate
				+ ", startTime=" + startTime + ", endTime="+ endTime +"]";
	}

	public ClientConsolidatedData(NetworkerJobStatus.JobStatus status, long totalSize, long avgRate, Date startTime, Date endTime) {
		super();
		this.status = status;
		this.totalSize = totalSize;
		this.avgRate = avgRate;
		this.startTime = startTime;
		this.endTime = endTime;
	}

	/**
	 * Leaves the status and both dates null and both numbers at zero until the setters run.
	 */
	public ClientConsolidatedData() {
	}

	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}

	public long getTotalSize() {
		return totalSize;
	}

	public long getAvgRate() {
		return avgRate;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}

	public void setTotalSize(long totalSize) {
		this.totalSize = totalSize;
	}

	public void setAvgRate(long avgRate) {
		this.avgRate = avgRate;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}
}
