/*
 * Orders Action objects for sorting by one of five fields, chosen by a string key, in the
 * direction given at construction. On each call, compare lower-cases the key and matches it
 * against the lower-case constants. The direction only decides whether the two operands are
 * swapped. Names compare ignoring case, start times place missing values explicitly, and statuses
 * compare by the text of their name.
 */
package com.selnenia.emc.nw.common;

import com.selnenia.emc.nw.model.Action;

import java.util.Comparator;

import org.springframework.data.domain.Sort;

public class ActionComparator implements Comparator<Action> {

    /**
     * Accepted sort keys. They must stay all lower case because compare lower-cases the caller's
     * key before matching, so "WorkflowName" and "workflowname" both pick the same case.
     */
    public static final String WORKFLOW_NAME = "workflowname";
    public static final String ACTION_NAME = "actionname";
    public static final String POLICY_NAME = "policyname";
    public static final String START_TIME = "starttime";
    public static final String STATUS = "status";

    private String sortingField;

    private Sort.Direction direction;

    public ActionComparator(String sortingField, Sort.Direction direction) {
        this.sortingField = sortingField;
        this.direction = direction;
    }

    @Override
    public int compare(Action action1, Action action2) {

        int diff = 0;

        // A key that matches no case leaves diff at 0, so every pair compares equal and a stable
        // sort keeps the input order.
        switch (sortingField.toLowerCase()) {

            case WORKFLOW_NAME:
                // Descending order comes from swapping the operands rather than negating the
                // result. Any direction other than ASC counts as descending.
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = action1.getWorkflowName().compareToIgnoreCase(action2.getWorkflowName());
                }
                else {
                    diff = action2.getWorkflowName().compareToIgnoreCase(action1.getWorkflowName());
                }
                break;

            case ACTION_NAME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = action1.getActionName().compareToIgnoreCase(action2.getActionName());
                }
                else {
                    diff = action2.getActionName().compareToIgnoreCase(action1.getActionName());
                }
                break;

            case POLICY_NAME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = action1.getPolicyName().compareToIgnoreCase(action2.getPolicyName());
                }
                else {
                    diff = action2.getPolicyName().compareToIgnoreCase(action1.getPolicyName());
                }
                break;

            // Missing start times are placed before any comparison. Ascending, a null sorts last:
            // a null first with a set second returns 1. Descending, the same pair returns -1, so
            // the null sorts first. Two nulls return 0.
            case START_TIME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    if (action1.getStartTime() == null) {
                        return action2.getStartTime() == null ? 0 : 1;
                    }
                    if (action2.getStartTime() == null) {
                        return -1;
                    }
                    diff = action1.getStartTime().compareTo(action2.getStartTime());
                }
                else {
                    if (action1.getStartTime() == null) {
                        return action2.getStartTime() == null ? 0 : -1;
                    }
                    if (action2.getStartTime() == null) {
                        return 1;
                    }
                    diff = action2.getStartTime().compareTo(action1.getStartTime());
                }
                break;

            case STATUS:
                // Compares the status name strings case-sensitively, so the order is alphabetical
                // by name, for example Failed before Running before Success.
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = action1.getStatus().name().compareTo(action2.getStatus().name());
                }
                else {
                    diff = action2.getStatus().name().compareTo(action1.getStatus().name());
                }
                break;
        }

        return diff;
    }

    public String getSortingField() {
        return sortingField;
    }

    /**
     * Later compare calls use the new key, while the direction set in the constructor cannot be
     * changed.
     */
    public void setSortingField(String sortingField) {
        this.sortingField = sortingField;
    }

}
