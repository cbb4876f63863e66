/*
 * Orders Client objects for sorting by one of six fields, named by a string key, with the
 * direction fixed at construction. It follows the same scheme as the action comparator plus a
 * client-name key. The key is lower-cased and matched to the constants, names compare ignoring
 * case, statuses compare by name text, and descending swaps the operands.
 */
package com.selnenia.emc.nw.common;

import com.selnenia.emc.nw.model.Client;

import java.util.Comparator;

import org.springframework.data.domain.Sort;

public class ClientComparator implements Comparator<Client> {

    /**
     * Keys stay lower case because compare lower-cases the incoming key before the switch. A key
     * that matches nothing returns 0 for every pair.
     */
    public static final String WORKFLOW_NAME = "workflowname";
    public static final String ACTION_NAME = "actionname";
    public static final String POLICY_NAME = "policyname";
    public static final String CLIENT_NAME = "clientname";
    public static final String START_TIME = "starttime";
    public static final String STATUS = "status";

    private String sortingField;

    private Sort.Direction direction;

    public ClientComparator(String sortingField, Sort.Direction direction) {
        this.sortingField = sortingField;
        this.direction = direction;
    }

    @Override
    public int compare(Client client1, Client client2) {

        int diff = 0;

        switch (sortingField.toLowerCase()) {

            case WORKFLOW_NAME:
                // Any direction other than ASC is treated as descending, by comparing the second
                // client to the first.
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getWorkflowName().compareToIgnoreCase(client2.getWorkflowName());
                }
                else {
                    diff = client2.getWorkflowName().compareToIgnoreCase(client1.getWorkflowName());
                }
                break;

            case ACTION_NAME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getActionName().compareToIgnoreCase(client2.getActionName());
                }
                else {
                    diff = client2.getActionName().compareToIgnoreCase(client1.getActionName());
                }
                break;

            case POLICY_NAME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getPolicyName().compareToIgnoreCase(client2.getPolicyName());
                }
                else {
                    diff = client2.getPolicyName().compareToIgnoreCase(client1.getPolicyName());
                }
                break;

            // Client names compare ignoring case, so "hostA" and "HOSTA" tie at 0 and keep their
            // relative order under a stable sort.
            case CLIENT_NAME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getClientName().compareToIgnoreCase(client2.getClientName());
                }
                else {
                    diff = client2.getClientName().compareToIgnoreCase(client1.getClientName());
                }
                break;

            // Start times compare through their own compareTo, so ascending puts the smaller value
            // first and descending the larger.
            case START_TIME:
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getStartTime().compareTo(client2.getStartTime());
                }
                else {
                    diff = client2.getStartTime().compareTo(client1.getStartTime());
                }
                break;
            case STATUS:
                // Status order is by name string, case-sensitive and alphabetical, not by any
                // declared order of the values.
                if (direction.name().equals(Sort.Direction.ASC.name())) {
                    diff = client1.getStatus().name().compareTo(client2.getStatus().name());
                }
                else {
                    diff = client2.getStatus().name().compareTo(client1.getStatus().name());
                }
                break;
        }

        return diff;
    }

    public String getSortingField() {
        return sortingField;
    }

    /**
     * Switches the field for later compare calls only; the direction stays as constructed.
     */
    public void setSortingField(String sortingField) {
        this.sortingField = sortingField;
    }

}
