/*
 * Holds one action's job progress as an embeddable value: eight string lists of work-item or
 * client identifiers, seven counters, and two settings kept as raw strings. JPA maps the scalar
 * fields into the owning entity's table and each list into its own collection table. The counters
 * are stored values, not computed from list sizes. A caller that needs a list and its counter to
 * agree must update both.
 */
package com.selnenia.emc.nw.model;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Column;
import javax.persistence.ElementCollection;
import javax.persistence.Embeddable;

/**
 * As an embeddable it has no identity of its own; it is read and written only as part of whichever
 * entity embeds it.
 */
@Embeddable
public class ActionJobData {
	@Column(name = "unresolvedclient")
	@ElementCollection
	List<String> unresolvedClient;
	@Column(name = "cancelledinputwi")
	@ElementCollection
	List<String> cancelledInputWI;
	@Column(name = "filteredinputwi")
	@ElementCollection
	List<String> filteredInputWI;
	@Column(name = "waitinginputwi")
	@ElementCollection
	List<String> waitingInputWI;
	@Column(name = "runninginputwi")
	@ElementCollection
	List<String> runningInputWI;
	@Column(name = "failedinputwi")
	@ElementCollection
	List<String> failedInputWI;
	@Column(name = "successfulinputwi")
	@ElementCollection
	List<String> successfulInputWI;
	@Column(name = "completedoutputwi")
	@ElementCollection
	List<String> completedOutputWI;
	/**
	 * The counters are plain ints with no checks, so negative values or values that disagree with
	 * the lists are stored as given; for example, three entries in failedInputWI with
	 * failedInputCount 0 is accepted.
	 */
	@Column(name = "canceledinputcount")
	private int canceledInputCount;
	@Column(name = "filteredinputcount")
	private int filteredInputCount;
	@Column(name = "waitinginputcount")
	private int waitingInputCount;
	@Column(name = "runninginputcount")
	private int runningInputCount;
	@Column(name = "successfulinputcount")
	private int successfulInputCount;
	@Column(name = "failedinputcount")
	private int failedInputCount;
	@Column(name = "completedoutputcount")
	private int completedOutputCount;
	/**
	 * parallelism and softLimit are never parsed here, and both stay null after the no-argument
	 * constructor.
	 */
	@Column(name = "parallelism")
	private String parallelism;
	@Column(name = "softlimit")
	private String softLimit;

	/**
	 * Used by JPA when loading the embeddable and by callers wanting a blank record: every list
	 * starts empty and every counter at zero, so the list getters return non-null values until a
	 * setter passes null.
	 */
	public ActionJobData() {
		unresolvedClient = new ArrayList<String>();
		cancelledInputWI = new ArrayList<String>();
		filteredInputWI = new ArrayList<String>();
		waitingInputWI = new ArrayList<String>();
		runningInputWI = new ArrayList<String>();
		failedInputWI = new ArrayList<String>();
		successfulInputWI = new ArrayList<String>();
		completedOutputWI = new ArrayList<String>();
		canceledInputCount = 0;
		filteredInputCount = 0;
		waitingInputCount = 0;
		runningInputCount = 0;
		successfulInputCount = 0;
		failedInputCount = 0;
		completedOutputCount = 0;
	}
	
	/**
	 * Stores the given list references directly, so later changes made through the caller's lists
	 * show up in this object. Null arguments leave those fields null, unlike the empty-list
	 * default of the no-argument constructor.
	 */
	public ActionJobData(List<String> unresolvedClient, List<String> cancelledInputWI, List<String> filteredInputWI,
			List<String> waitingInputWI, List<String> runningInputWI, List<String> failedInputWI,
			List<String> successfulInputWI, List<String> completedOutputWI, int canceledInputCount,
			int filteredInputCount, int waitingInputCount, int runningInputCount, int successfulInputCount,
			int failedInputCount, int completedOutputCount, String parallelism, String softLimit) {
		super();
		this.unresolvedClient = unresolvedClient;
		this.cancelledInputWI = cancelledInputWI;
		this.filteredInputWI = filteredInputWI;
		this.waitingInputWI = waitingInputWI;
		this.runningInputWI = runningInputWI;
		this.failedInputWI = failedInputWI;
		this.successfulInputWI = successfulInputWI;
		this.completedOutputWI = completedOutputWI;
		this.canceledInputCount = canceledInputCount;
		this.filteredInputCount = filteredInputCount;
		this.waitingInputCount = waitingInputCount;
		this.runningInputCount = runningInputCount;
		this.successfulInputCount = successfulInputCount;
		this.failedInputCount = failedInputCount;
		this.completedOutputCount = completedOutputCount;
		this.parallelism = parallelism;
		this.softLimit = softLimit;
	}

	/**
	 * The list getters return the live field, so adding to or removing from the returned list
	 * changes what is persisted with the owner.
	 */
	public List<String> getUnresolvedClient() {
		return unresolvedClient;
	}

	public List<String> getCancelledInputWI() {
		return cancelledInputWI;
	}

	public List<String> getFilteredInputWI() {
		return filteredInputWI;
	}

	public List<String> getWaitingInputWI() {
		return waitingInputWI;
	}

	public List<String> getRunningInputWI() {
		return runningInputWI;
	}

	public List<String> getFailedInputWI() {
		return failedInputWI;
	}

	public List<String> getSuccessfulInputWI() {
		return successfulInputWI;
	}

	public List<String> getCompletedOutputWI() {
		return completedOutputWI;
	}

	public int getCanceledInputCount() {
		return canceledInputCount;
	}

	public int getFilteredInputCount() {
		return filteredInputCount;
	}

	public int getWaitingInputCount() {
		return waitingInputCount;
	}

	public int getRunningInputCount() {
		return runningInputCount;
	}

	public int getSuccessfulInputCount() {
		return successfulInputCount;
	}

	public int getFailedInputCount() {
		return failedInputCount;
	}

	public int getCompletedOutputCount() {
		return completedOutputCount;
	}

	public String getParallelism() {
		return parallelism;
	}

	public String getSoftLimit() {
		return softLimit;
	}

	/**
	 * Each list setter replaces the whole list; passing null drops the empty-list default, and
	 * later getter callers must then handle null.
	 */
	public void setUnresolvedClient(List<String> unresolvedClient) {
		this.unresolvedClient = unresolvedClient;
	}

	public void setCancelledInputWI(List<String> cancelledInputWI) {
		this.cancelledInputWI = cancelledInputWI;
	}

	public void setFilteredInputWI(List<String> filteredInputWI) {
		this.filteredInputWI = filteredInputWI;
	}

	public void setWaitingInputWI(List<String> waitingInputWI) {
		this.waitingInputWI = waitingInputWI;
	}

	public void setRunningInputWI(List<String> runningInputWI) {
		this.runningInputWI = runningInputWI;
	}

	public void setFailedInputWI(List<String> failedInputWI) {
		this.failedInputWI = failedInputWI;
	}

	public void setSuccessfulInputWI(List<String> successfulInputWI) {
		this.successfulInputWI = successfulInputWI;
	}

	public void setCompletedOutputWI(List<String> completedOutputWI) {
		this.completedOutputWI = completedOutputWI;
	}

	public void setCanceledInputCount(int canceledInputCount) {
		this.canceledInputCount = canceledInputCount;
	}

	public void setFilteredInputCount(int filteredInputCount) {
		this.filteredInputCount = filteredInputCount;
	}

	public void setWaitingInputCount(int waitingInputCount) {
		this.waitingInputCount = waitingInputCount;
	}

	public void setRunningInputCount(int runningInputCount) {
		this.runningInputCount = runningInputCount;
	}

	public void setSuccessfulInputCount(int successfulInputCount) {
		this.successfulInputCount = successfulInputCount;
	}

	public void setFailedInputCount(int failedInputCount) {
		this.failedInputCount = failedInputCount;
	}

	public void setCompletedOutputCount(int completedOutputCount) {
		this.completedOutputCount = completedOutputCount;
	}

	public void setParallelism(String parallelism) {
		this.parallelism = parallelism;
	}

	public void setSoftLimit(String softLimit) {
		this.softLimit = softLimit;
	}
}
