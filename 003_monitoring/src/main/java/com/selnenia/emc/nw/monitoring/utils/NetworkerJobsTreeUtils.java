/*
 * Links flat job maps from a reply into parent/child trees, collects workflow job ids, and
 * re-indents a JSON string. Tree building adds each job to its parent map's child list in place,
 * so the input maps are changed and each root carries its subtree. The convert helpers only cast.
 */
package com.selnenia.emc.nw.monitoring.utils;

import com.selnenia.emc.nw.common.NetworkerConstants;
import com.selnenia.emc.nw.common.NetworkerJobTypes;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class NetworkerJobsTreeUtils {

	private static final Logger logger = LogManager.getLogger("request-reply");


	/**
	 * Returns null when there are no orphan jobs. Jobs are sorted by id and walked from the
	 * highest down: parent id 0 makes a root, otherwise the job is appended to its parent's
	 * children, so roots and child lists come out in descending id order. For example, jobs 1
	 * (parent 0), 2 (parent 1) and 3 (parent 2) give one root, 1, holding 2, which holds 3. A job
	 * whose parent is not in the list ends up neither a root nor a child.
	 */
	public List<Map<String, Object>> buildJobTreeHierarchy(Map<String, Object> reqRepMap) {

		logger.debug("Parsing Orphan Jobs and generating the tree view...");

		List<Map<String, Object>> orphanJobs = convertFromObjectToListOfMaps(reqRepMap.get(NetworkerConstants.ORPHAN_JOB));

		List<Map<String, Object>> treeRootJobs = null;

		if(orphanJobs == null || orphanJobs.isEmpty()) {
			return treeRootJobs;
		}

		// Sorts the caller's list in place; every job must carry an Integer job id.
		orphanJobs.sort(Comparator.comparing(map -> (Integer) map.get(NetworkerConstants.JOB_ID)));

		ListIterator<Map<String, Object>> listIterator = orphanJobs.listIterator(orphanJobs.size());

		while(listIterator.hasPrevious()) {
			Map<String, Object> parent = null;
			Map<String, Object> current = listIterator.previous();
			Integer jobId = convertFromObject(current.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);

			Integer parentJobId = convertFromObject(current.get(NetworkerConstants.PARENT_JOB_ID), Integer.class, NetworkerConstants.PARENT_JOB_ID);

			if(parentJobId == 0) {
				logger.debug("JobId: "+jobId+" added to Root Jobs");
				if(treeRootJobs == null) {
					treeRootJobs = new ArrayList<>();
				}
				treeRootJobs.add(current);
				continue;
			}

			//get parent
			parent = getParent(parentJobId, orphanJobs);

			if(parent != null) {
				// An existing child list is appended to directly, and the put is what stores a
				// newly created one.
				List<Map<String, Object>> childJobs = convertFromObjectToListOfMaps(parent.get(NetworkerConstants.CHILD_JOB));

				if(childJobs != null) {
					childJobs.add(current);
				} else {
					childJobs = new ArrayList<>();
					childJobs.add(current);
				}

				parent.put(NetworkerConstants.CHILD_JOB, childJobs);
				logger.debug("Adding JobId: "+jobId+" as child of parentJobId: "+parentJobId);
			}
		}

		return treeRootJobs;
	}

	/**
	 * Root job ids come first, then orphan ids, each in list order. A missing root list counts as
	 * empty. Any exception is logged, and the ids gathered before it are returned.
	 */
	public List<Integer>  getWorkflowJobIDsFromRootJobs(Map<String, Object> map) {
		//collect workflow job ids from root and orphan jobs

		List<Integer> workflowJobIds = new ArrayList<>();
		try {
			if(map == null || map.isEmpty()) {
				return workflowJobIds;
			}

			List<Map<String, Object>> rootJobs = convertFromObjectToListOfMaps(map.getOrDefault(NetworkerConstants.ROOT_JOB, List.of()));

			for(Map<String, Object> rootJob : rootJobs) {
				if(isWorkflowJob(rootJob)) {
					Integer wfJobId = convertFromObject(rootJob.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
					if(wfJobId != null) {
						workflowJobIds.add(wfJobId);
					}
				}
			}

			List<Map<String, Object>> orphanJobs = convertFromObjectToListOfMaps(map.get(NetworkerConstants.ORPHAN_JOB));

			for(Map<String, Object> orphanJob : orphanJobs) {
				if(isWorkflowJob(orphanJob)) {
					Integer wfJobId = convertFromObject(orphanJob.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
					if(wfJobId != null) {
						workflowJobIds.add(wfJobId);
					}
				}
			}
		} catch(Exception re) {
			logger.error(re);
		}

		return workflowJobIds;
	}

	/**
	 * Scans character by character, using i to look at neighbours. It drops spaces outside quotes,
	 * starts an indented line after an opening brace or bracket and after a comma outside quotes,
	 * and starts one before a closing brace or bracket. For example, {"a":[]} becomes {, then
	 * "a":[] indented two spaces, then } on its own line.
	 */
	public String printJSONJobTree(String jsonStr) {
		StringBuilder printTree = new StringBuilder();
		int indentLevel = 0;
		int i = 0;
		boolean inQuote = false;
		for(char c : jsonStr.toCharArray()) {
			switch(c) {
				case '"': inQuote = !inQuote;
						printTree.append(c);
						break;
				case ',': printTree.append(c);
						//if not inside a quoted string start a new line
						if(!inQuote) {
							indentNewLine(indentLevel, printTree);
						}
						break;
				case '[': printTree.append(c);
						//if array empty just append []
						 if(jsonStr.charAt(i+1) == ']') {
							 break;
						 }
						 //else indent
						 indentLevel++;
						 indentNewLine(indentLevel, printTree);
						 break;
				case ']': //if array empty just append []
						 if(jsonStr.charAt(i-1) == '[') {
							 printTree.append(c);
							 break;
						 }
						 //else on end of array decrement indent level
						 indentLevel--;
						 indentNewLine(indentLevel, printTree);
						 printTree.append(c);
						 break;
				//for open brace print it, increment indent level and then print new line
				case '{': printTree.append(c);
						indentLevel++;
						indentNewLine(indentLevel, printTree);
						break;
				//for closed brace decrement indent level, print new line and then print closed brace
				case '}': indentLevel--;
					indentNewLine(indentLevel, printTree);
					printTree.append(c);
					break;
				case ' ': if(inQuote) {
					printTree.append(c);
				}
					break;
				default: printTree.append(c);
			}
			i++;
		}
		return printTree.toString();
	}

	/**
	 * Appends a newline plus two spaces per level, e.g. level 3 gives six spaces.
	 */
	private void indentNewLine(int indentLevel, StringBuilder stringBuilder) {
		stringBuilder.append("\n");
		for(int i = 0;i<indentLevel;i++) {
			stringBuilder.append("  ");
		}
	}

	/**
	 * Linear search that returns the first job whose id equals parentJobId; it runs once for each
	 * non-root job, so the tree build is quadratic in the number of jobs.
	 */
	private Map<String, Object> getParent(Integer parentJobId, List<Map<String, Object>> jobs) {
		ListIterator<Map<String, Object>> listIterator = jobs.listIterator();

		while(listIterator.hasNext()) {
			Map<String, Object> current = listIterator.next();
			Integer jobId = convertFromObject(current.get(NetworkerConstants.JOB_ID), Integer.class, NetworkerConstants.JOB_ID);
			if(parentJobId.intValue() == jobId.intValue()) {
				return current;
			}
		}

		return null;
	}

	/**
	 * True only when the job data map's job type equals the workflow type, ignoring case; missing
	 * or empty job data, or a null type, gives false.
	 */
	private boolean isWorkflowJob(Map<String, Object> job) {
		Map<String, Object> jobData = convertFromObjectToMap(job.get(NetworkerConstants.JOB_DATA), NetworkerConstants.JOB_DATA);

		if(jobData == null || jobData.isEmpty()) {
			return false;
		}
		String jobType = convertFromObject(jobData.get(NetworkerConstants.JOB_TYPE), String.class, NetworkerConstants.JOB_TYPE);
		if(NetworkerJobTypes.JOBTYPE_WORKFLOW_JOB.equalsIgnoreCase(jobType)) {
			return true;
		}else {
			return false;
		}
	}

	/**
	 * A non-Map value throws ClassCastException and yields null, and null passes through as null.
	 */
	private Map<String, Object> convertFromObjectToMap(Object o, String attribute) {
		try {
			return (Map<String, Object>) o;
		} catch(Exception e) {
			return null;
		}
	}

	/**
	 * T is erased, so this cast never fails here; a wrong type shows up as a ClassCastException
	 * where the caller uses the value, e.g. a Long stored as a job id.
	 */
	private <T> T convertFromObject(Object o, Class<T> type, String attribute) {
		//can't do exception handling here because Object can be converted to any type
		return (T) o;
	}

	/**
	 * A non-List value yields null; the list's elements are not checked.
	 */
	private List<Map<String, Object>> convertFromObjectToListOfMaps(Object o) {
		try {
			return (List<Map<String, Object>>) o;
		} catch(Exception e) {
			return null;
		}
	}
}
