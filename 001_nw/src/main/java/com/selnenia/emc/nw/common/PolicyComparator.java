/*
 * Orders Policy objects by name or by status, ascending or descending, as chosen by the field key
 * and the Spring Data Sort.Direction given to the constructor.
 */
package com.selnenia.emc.nw.common;

import com.selnenia.emc.nw.model.Policy;

import java.util.Comparator;

import org.springframework.data.domain.Sort;

public class PolicyComparator implements Comparator<Policy> {

	public static final String POLICY_NAME = "policyname";
	public static final String STATUS = "status";

	private String sortingField;
	private Sort.Direction direction;

	public PolicyComparator(String sortingField, Sort.Direction direction) {
		this.sortingField = sortingField;
		this.direction = direction;
	}

	@Override
	public int compare(Policy p1, Policy p2) {
		int diff = 0;
		// The key is lowercased first, so "PolicyName" matches. Descending order just swaps the
		// operands, and status compares enum constant names alphabetically. An unknown key returns
		// 0 for every pair, which leaves the order unchanged in a stable sort.
		switch (sortingField.toLowerCase()) {

		case POLICY_NAME:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = p1.getName().compareToIgnoreCase(p2.getName());
			} else {
				diff = p2.getName().compareToIgnoreCase(p1.getName());
			}
			break;

		case STATUS:
			if (direction.name().equals(Sort.Direction.ASC.name())) {
				diff = p1.getStatus().name().compareTo(p2.getStatus().name());
			} else {
				diff = p2.getStatus().name().compareTo(p1.getStatus().name());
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
