/*
 * Checks the static rules of NetworkerJobStatus, DateUtils and WorkflowComparator without a Spring
 * context or database. It covers how a job state and completion status map to a JobStatus, how job
 * times parse, how filter pairs group and narrow long-job statuses, and how workflows sort. Each
 * test builds its own inputs, so the tests share no state and can run in any order.
 */
package com.selnenia.emc.nw.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.KeyValue;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.Workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.springframework.data.domain.Sort;

/** The rules that job-state processing and the list requests rest on. */
class JobRulesTest {

	@Test
	void jobStateAndCompletionStatusGiveTheJobStatus() {
		// The state is compared without regard to case, as COMPLETED and completed both show. A
		// completed job with an empty completion counts as Failed, and a null state gives Pending
		// whatever the completion says.
		assertEquals(JobStatus.Success, NetworkerJobStatus.calculateJobStatus("COMPLETED", "succeeded"));
		assertEquals(JobStatus.DidNotRun, NetworkerJobStatus.calculateJobStatus("completed", "did not run"));
		assertEquals(JobStatus.Interrupted, NetworkerJobStatus.calculateJobStatus("COMPLETED", "cancelled"));
		assertEquals(JobStatus.Failed, NetworkerJobStatus.calculateJobStatus("COMPLETED", "abandoned"));
		assertEquals(JobStatus.Running, NetworkerJobStatus.calculateJobStatus("SESSION ACTIVE", ""));
		assertEquals(JobStatus.Pending, NetworkerJobStatus.calculateJobStatus("QUEUED", null));
		assertEquals(JobStatus.Failed, NetworkerJobStatus.calculateJobStatus("COMPLETED", ""));
		assertEquals(JobStatus.Pending, NetworkerJobStatus.calculateJobStatus(null, "succeeded"));
	}

	@Test
	void jobTimesParseWithEitherOffsetForm() {
		// The +0000, +05:30 and Z forms must all give the same instant, and an unparseable text
		// gives null rather than an exception.
		assertEquals(1797296400000L, DateUtils.getDate("2026-12-15T01:00:00+0000").getTime());
		assertEquals(1797296400000L, DateUtils.getDate("2026-12-15T06:30:00+05:30").getTime());
		assertEquals(1797296400000L, DateUtils.getDate("2026-12-15T01:00:00Z").getTime());
		assertNull(DateUtils.getDate("15/12/2026"));
		// The second date is subtracted from the first: 4000 − 1000 = 3000 ms.
		assertEquals(3000, DateUtils.diffBetweenDates(DateUtils.getDate(4000), DateUtils.getDate(1000)));
	}

	@Test
	void jobTimesParseAlikeOnConcurrentThreads() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		List<Future<Boolean>> results = new ArrayList<>();
		// Four threads each parse a different day 2000 times, and any result that belongs to
		// another thread's text fails the check. expected steps back 86400000 ms per day before
		// the 15th, so day 12 is three of those steps earlier.
		for (int day = 10; day < 14; day++) {
			String text = "2026-12-" + day + "T01:00:00+0000";
			long expected = 1797296400000L + (day - 15) * 86400000L;
			results.add(pool.submit(() -> {
				for (int i = 0; i < 2000; i++) {
					if (DateUtils.getDate(text).getTime() != expected) {
						return false;
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			assertTrue(result.get());
		}
		pool.shutdown();
	}

	@Test
	void filtersGroupByKeyAndLongJobsKeepOnlyRunningAndPending() {
		MonitoringRequest request = new MonitoringRequest();
		// A request with no filter keeps both long-job statuses, Running and Pending.
		assertEquals(Arrays.asList(JobStatus.Running, JobStatus.Pending), DateUtils.statusListForLongJobs(request));
		request.setFilter(new KeyValue[] { keyValue("status", "running"), keyValue("clientName", "c1"),
				keyValue("status", "Failed") });
		// Pairs that repeat a key are collected in order under that key, so status maps to
		// running, then Failed.
		Map<String, List<String>> filter = DateUtils.convertFilterArrayToMap(request);
		assertEquals(Arrays.asList("running", "Failed"), filter.get("status"));
		// Only the requested statuses that are Running or Pending remain. Lower-case running still
		// matches Running, and Failed is dropped.
		assertEquals(Arrays.asList(JobStatus.Running), DateUtils.statusListForLongJobs(request));
	}

	@Test
	void workflowsSortByTheRequestedFieldAndDirection() {
		List<Workflow> workflows = new ArrayList<>();
		for (String name : new String[] { "b", "C", "a" }) {
			Workflow workflow = new Workflow();
			workflow.setWorkflowName(name);
			workflows.add(workflow);
		}
		// Both the field name and the values compare without regard to case. Descending gives C,
		// b, a, and ascending gives a first, whereas plain character order would have put b first
		// in descending and C first in ascending.
		workflows.sort(new WorkflowComparator("WorkflowName", Sort.Direction.DESC));
		assertEquals("C", workflows.get(0).getWorkflowName());
		workflows.sort(new WorkflowComparator("workflowname", Sort.Direction.ASC));
		assertEquals("a", workflows.get(0).getWorkflowName());
	}

	private static KeyValue keyValue(String key, String value) {
		KeyValue keyValue = new KeyValue();
		keyValue.setKey(key);
		keyValue.setValue(value);
		return keyValue;
	}
}
