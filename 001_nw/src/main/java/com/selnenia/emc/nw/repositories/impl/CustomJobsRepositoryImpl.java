/*
 * Builds JPA Criteria queries over the Jobs entity: paged and sorted job lists, a matching count,
 * lookup by job ids, and purges of old rows. buildPredicateForRequest ANDs filter-map substring
 * matches with the request's selected job id, start and end bounds and a status list. Unlike the
 * client queries, there is no long-running OR branch. getSaveJobs and getJobsCount share that
 * predicate, so the count is the total behind each page.
 */
package com.selnenia.emc.nw.repositories.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.Jobs;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.repositories.CustomJobsRepository;
import com.selnenia.emc.nw.repositories.JobsRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * Each query builds its own criteria query and root, so concurrent calls do not share them.
 */
@Component
public class CustomJobsRepositoryImpl implements CustomJobsRepository {
	private static final Logger logger = LogManager.getLogger("Monitoring");

	private EntityManager em;
	private CriteriaBuilder cb = null;
	@Autowired
	private JobsRepository jobsRepository;

	/**
	 * em is set before cb is derived from it; jobsRepository is field-injected and used only by
	 * deleteAll.
	 */
	@Autowired
	public CustomJobsRepositoryImpl(EntityManager entityManager) {
		this.em = entityManager;
		this.cb = this.em.getCriteriaBuilder();
	}

	/**
	 * Applies the shared predicate, then an optional sort by the request's key as an attribute
	 * name, then zero-based paging; for example, page 3 of size 10 starts at row 30.
	 */
	@Override
	public List<Jobs> getSaveJobs(MonitoringRequest request, PageRequest pageRequest,
			Map<String, List<String>> filter) {
		CriteriaQuery<Jobs> cq = cb.createQuery(Jobs.class);
		Root<Jobs> jobs = cq.from(Jobs.class);
		Predicate finalPredicate = buildPredicateForRequest(jobs, request, filter);
		cq.where(finalPredicate);
		// A null sort, or a direction other than the asc and desc constants, leaves the order
		// unset.
		if (request.getSort() != null && Constant.SORTING_DIRECTION_ASC.equalsIgnoreCase(request.getSort().getValue())) {
			cq.orderBy(cb.asc(jobs.get(request.getSort().getKey())));
		} else if (request.getSort() != null
				&& Constant.SORTING_DIRECTION_DESC.equalsIgnoreCase(request.getSort().getValue())) {
			cq.orderBy(cb.desc(jobs.get(request.getSort().getKey())));
		}
		TypedQuery<Jobs> typedQuery = em.createQuery(cq);
		if (pageRequest != null) {
			typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
			typedQuery.setMaxResults(pageRequest.getPageSize());
		}
		return typedQuery.getResultList();
	}

	/**
	 * Reuses the caller's query and root, setting the selection to count(root) and the where
	 * clause.
	 */
	private long getCount(CriteriaQuery<Long> cq, Root<Jobs> jobs, Predicate finalPredicate) {
		CriteriaBuilder qb = em.getCriteriaBuilder();
		cq.select(qb.count(jobs));
		cq.where(finalPredicate);
		return em.createQuery(cq).getSingleResult();
	}

	@Override
	public long getJobsCount(MonitoringRequest request, Map<String, List<String>> filter) {
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<Jobs> jobs = cq.from(Jobs.class);
		Predicate predicate = buildPredicateForRequest(jobs, request, filter);
		return getCount(cq, jobs, predicate);
	}

	/**
	 * Every part is optional and added only when present; an empty list makes the caller's cb.and
	 * always true, so all jobs match.
	 */
	private List<Predicate> andCriteria(Root<Jobs> jobs, MonitoringRequest request, Map<String, List<String>> filter) {
		List<Predicate> predicates = new ArrayList<Predicate>();

		if (filter != null) {
			for (String filterKey : filter.keySet()) {
				if (!filterKey.equalsIgnoreCase(Constant.EntityColumn.STATUS)
						&& !DateUtils.isEmpty(filter.get(filterKey))) {
					// Only the first value per key is used, lowered with Locale.ROOT so the match
					// does not depend on the server locale.
					predicates.add(cb.like(cb.lower(jobs.get(filterKey)),
							'%' + filter.get(filterKey).get(0).toLowerCase(Locale.ROOT) + '%'));
				}
			}
		}
		if (!StringUtils.isEmpty(request.getSelectedJobId()))
			predicates.add(cb.equal(jobs.get(Constant.EntityColumn.Job.ACTION_JOB_ID), request.getSelectedJobId()));
		if (!StringUtils.isEmpty(request.getStartTime()))
			predicates.add(cb.greaterThan(jobs.get(Constant.EntityColumn.START_TIME),
					DateUtils.getDate(Long.parseLong(request.getStartTime()))));
		if (!StringUtils.isEmpty(request.getEndTime()))
			predicates.add(cb.lessThan(jobs.get(Constant.EntityColumn.END_TIME),
					DateUtils.getDate(Long.parseLong(request.getEndTime()))));
		// Values must be JobStatus constant names, because valueOf throws IllegalArgumentException
		// otherwise.
		if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
			List<JobStatus> jobStatus = new ArrayList<JobStatus>();
			for (String status : filter.get(Constant.EntityColumn.STATUS)) {
				jobStatus.add(JobStatus.valueOf(status));
			}
			predicates.add(jobs.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
		}

		return predicates;
	}

	private Predicate buildPredicateForRequest(Root<Jobs> jobs, MonitoringRequest request, Map<String, List<String>> filter) {
		List<Predicate> andPredicates = andCriteria(jobs, request, filter);
		return cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
	}

	/*
	 * This method will retrieve all the jobs from the database based on jobs IDs
	 */
	@Override
	public HashMap<String, Jobs> populateJobObjectsByJobIds(List<String> childJobIdsFromRmq) {
		// Looks up jobs whose id is in the list; ids with no row are absent from the map, and a
		// null list throws NullPointerException at toArray.
		CriteriaQuery<Jobs> cq = cb.createQuery(Jobs.class);
		Root<Jobs> jobs = cq.from(Jobs.class);
		cq.select(jobs).where(jobs.get(Constant.EntityColumn.JOB_ID).in(childJobIdsFromRmq.toArray()));
		TypedQuery<Jobs> typedQuery = em.createQuery(cq);
		List<Jobs> dbJobs = typedQuery.getResultList();
		HashMap<String, Jobs> jobIdToObjMap = new HashMap<>();
		// Keyed by job id; if two rows share an id, the later one in the result list replaces the
		// earlier.
		dbJobs.forEach(job -> jobIdToObjMap.put(job.getJobId(), job));
		return jobIdToObjMap;
	}

	/**
	 * Bulk delete of jobs whose end time is on or before purgeDate; rows with a null end time are
	 * not matched, and executeUpdate needs the transaction.
	 */
	@Transactional
	@Override
	public void deleteOldEntries(Date purgeDate) {
		logger.info("Jobs table - deleting records older than "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));
		CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
		CriteriaDelete<Jobs> deleteQuery = criteriaBuilder.createCriteriaDelete(Jobs.class);
		Root<Jobs> e = deleteQuery.from(Jobs.class);
		deleteQuery.where(criteriaBuilder.lessThanOrEqualTo(e.get(Constant.EntityColumn.END_TIME), purgeDate));
		int results = em.createQuery(deleteQuery).executeUpdate();
		logger.info("Jobs table - No of records deleted: " + results);
	}

	/**
	 * Delegates to the Spring Data JobsRepository within a transaction.
	 */
	@Transactional
	@Override
	public void deleteAll() {
		jobsRepository.deleteAll();
	}
}
