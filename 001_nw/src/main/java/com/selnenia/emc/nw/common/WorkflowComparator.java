/*
 * Orders Workflow objects by one of five fields chosen by a key string, in the Spring Data
 * Sort.Direction given to the constructor. compare picks the field on each call, so
 * setSortingField changes the order of later comparisons while the direction stays fixed.
 */
package com.selnenia.emc.nw.common;

import com.selnenia.emc.nw.model.Workflow;

import java.util.Comparator;

import org.springframework.data.domain.Sort;

public class WorkflowComparator implements Comparator<Workflow> {

	public static final String NAME = "workflowname";
	public static final String POLICY_NAME = "policyname";
	public static final String GROUP_NAME = "groupname";
	public static final String START_TIME = "starttime";
	public static final String STATUS = "status";
	
	private String sortingField;
	private Sort.Direction direction;

	public WorkflowComparator(String sortingField, Sort.Direction direction) {
		this.sortingField = sortingField;
		this.direction = direction;
	}

	@Override
	public int compare(Workflow w1, Workflow w2) {
		int diff = 0;
		// Keys are matched after lowercasing, so "StartTime" selects START_TIME. An unlisted key
		// leaves diff at 0, which makes all workflows compare equal.
		switch (sortingField.toLowerCase()) {

		case NAME:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = w1.getWorkflowName().compareToIgnoreCase(w2.getWorkflowName());
			} else {
				diff = w2.getWorkflowName().compareToIgnoreCase(w1.getWorkflowName());
			}
			break;

		case POLICY_NAME:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = w1.getPolicyName().compareToIgnoreCase(w2.getPolicyName());
			} else {
				diff = w2.getPolicyName().compareToIgnoreCase(w1.getPolicyName());
			}
			break;

		case START_TIME:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = w1.getStartTime().compareTo(w2.getStartTime());
			} else {
				diff = w2.getStartTime().compareTo(w1.getStartTime());
			}
			break;

		// Unlike the name cases, group names compare case-sensitively. So in ascending order
		// "beta" sorts after "Zeta", because lowercase letters have higher char values.
		case GROUP_NAME:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = w1.getGroupName().compareTo(w2.getGroupName());
			} else {
				diff = w2.getGroupName().compareTo(w1.getGroupName());
			}
			break;

		// Sorts by the text of the status constant's name, not by its declaration order.
		case STATUS:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = w1.getStatus().name().compareTo(w2.getStatus().name());
			} else {
				diff = w2.getStatus().name().compareTo(w1.getStatus().name());
			}
			break;

		}
		return diff;
	}

	public String getSortingField() {
		return sortingField;
	}

	public void setSortingField(String sortingField) {
		this.sortingField = sortingField;
	}

}
