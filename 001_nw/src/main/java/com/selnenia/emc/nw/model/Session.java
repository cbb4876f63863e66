/*
 * Maps one row of the session table to a JPA entity keyed by sessionid, and also serves as the
 * JSON form of that row through its Jackson annotations. A session records the job id it belongs
 * to, where its data went, its transfer figures, a job status and its timestamps. Instances are
 * filled either through the all-argument constructor or through the no-argument constructor and
 * then the setters. No method checks or derives any value, so each field holds whatever was last
 * passed in.
 */
package com.selnenia.emc.nw.model;

import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.Id;
import javax.persistence.Index;
import javax.persistence.Table;

import org.springframework.data.annotation.LastModifiedDate;

/**
 * Both indexes are non-unique, so many sessions may share one jobid or one ssid, and queries
 * filtering on either column can use them.
 */
@Table(name = "session", indexes = {
		@Index(name = "session_parent_id", columnList = "jobid", unique = false),
		@Index(name = "session_long_id", columnList = "ssid", unique = false)
})
@Entity
public class Session{
	@Id
	@Column(name = "sessionid")
	private String sessionId;
	
	@Column(name = "ssid")
	private String ssId;
	
	@Column(name = "jobid")
	private String jobId;
	
	// ssname, device and volname allow 2048 characters, while the other string columns keep the
	// JPA default of 255, so longer values there may be rejected or cut by the database.
	@Column(name = "ssname", length = 2048)
	private String ssName;
	
	@Column(name = "client")
	private String clientName;
	
	@Column(name = "device", length = 2048)
	private String device;
	
	@Column(name = "devicefamily")
	private String deviceFamily;
	
	@Column(name = "devicetype")
	private String deviceType;
	
	@Column(name = "pool")
	private String pool;
	
	@Column(name = "volname", length = 2048)
	private String volName;
	
	// rate, amount, total and duration are primitive longs, so they read 0 until set and cannot
	// express a missing value.
	@Column(name = "rate")
	private long rate;
	
	@Column(name = "amount")
	private long amount;
	
	@Column(name = "total")
	private long total;
	
	@Column(name = "mode")
	private String mode;
	
	// Stored as the constant's name rather than its ordinal, so reordering JobStatus is harmless,
	// but renaming a constant leaves existing rows unreadable.
	@Enumerated(EnumType.STRING)
	@Column(name = "status")
	private NetworkerJobStatus.JobStatus status;
	
	// The quoted 'Z' is a literal letter and not an offset; the time zone comes from Jackson's
	// configuration.
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "starttime")
	private Date startTime;

	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	@Column(name = "endtime")
	private Date endTime;
	
	@Column(name = "duration")
	private long duration;
	
	// Spring Data auditing sets this only when auditing is active for the entity; otherwise it
	// keeps what the constructor or setter stored.
	@LastModifiedDate
	@Column(name = "lastupdated")
	private Date lastUpdated;

 // Includes only job id, session id and session name, for example Session [JobID=7, SessionID=12,
 // SessionName=x].
 @Override
 public String toString(){

return "Session [JobID=" +jobId +", SessionID=" +sessionId +", SessionName=" +ssName+ "]";
}
	
	// Arguments map one to one onto fields, and many are Strings or longs, so swapping two of the
	// same type compiles but stores them in the wrong fields.
	public Session(String sessionId, String ssId, String jobId, String ssName, String clientName, String device,
			String deviceFamily, String deviceType, String pool, String volName, long rate, long amount, long total,
			String mode, NetworkerJobStatus.JobStatus status, Date startTime, Date endTime, long duration,Date lastUpdated) {
		super();
		this.sessionId = sessionId;
		this.ssId = ssId;
		this.jobId = jobId;
		this.ssName = ssName;
		this.clientName = clientName;
		this.device = device;
		this.deviceFamily = deviceFamily;
		this.deviceType = deviceType;
		this.pool = pool;
		this.volName = volName;
		this.rate = rate;
		this.amount = amount;
		this.total = total;
		this.mode = mode;
		this.status = status;
		this.startTime = startTime;
		this.endTime = endTime;
		this.duration = duration;
		this.lastUpdated = lastUpdated;
		
		
	}
	
	// JPA and Jackson use this constructor to create the object before filling its fields.
	public Session()
	{}
	public String getSessionId() {
		return sessionId;
	}

	public String getSsId() {
		return ssId;
	}

	public String getJobId() {
		return jobId;
	}

	public String getSsName() {
		return ssName;
	}

	public String getClientName() {
		return clientName;
	}

	public String getDevice() {
		return device;
	}

	public String getDeviceFamily() {
		return deviceFamily;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getPool() {
		return pool;
	}

	public String getVolName() {
		return volName;
	}

	public long getRate() {
		return rate;
	}

	public long getAmount() {
		return amount;
	}

	public long getTotal() {
		return total;
	}

	public String getMode() {
		return mode;
	}

	public NetworkerJobStatus.JobStatus getStatus() {
		return status;
	}

	public Date getStartTime() {
		return startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public long getDuration() {
		return duration;
	}

	public Date getLastUpdated() {
		return lastUpdated;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public void setSsId(String ssid) {
		this.ssId = ssid;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public void setSsName(String ssName) {
		this.ssName = ssName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public void setDevice(String device) {
		this.device = device;
	}

	public void setDeviceFamily(String deviceFamily) {
		this.deviceFamily = deviceFamily;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setPool(String pool) {
		this.pool = pool;
	}

	public void setVolName(String volName) {
		this.volName = volName;
	}

	public void setRate(long rate) {
		this.rate = rate;
	}

	public void setAmount(long amount) {
		this.amount = amount;
	}

	public void setTotal(long total) {
		this.total = total;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public void setStatus(NetworkerJobStatus.JobStatus status) {
		this.status = status;
	}
	
	// The setter repeats the field's pattern, so JSON input is parsed in the same format that
	// output is written in; setEndTime does the same.
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}
	
	@JsonFormat(shape=JsonFormat.Shape.STRING, pattern="yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public void setLastUpdated(Date lastUpdated) {
		this.lastUpdated = lastUpdated;
	}
}
