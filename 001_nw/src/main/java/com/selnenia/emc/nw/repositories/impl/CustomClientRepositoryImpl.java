/*
 * Builds JPA Criteria queries over the Client entity for a monitoring view: distinct client names,
 * a filtered row count, paged and sorted client lists, and purges of old rows. Request fields
 * (policy, workflow, action, job id, start and end time) and a column-to-values filter map become
 * predicates in andOrCriteria. buildPredicateForRequest calls andOrCriteria twice, once for a
 * time-window branch and once for a long-running branch, and joins the two with OR. getClientCount
 * and getClients share that builder, so a count matches the rows the list pages through.
 */
package com.selnenia.emc.nw.repositories.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.Client;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.repositories.ClientRepository;
import com.selnenia.emc.nw.repositories.CustomClientRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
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
public class CustomClientRepositoryImpl implements CustomClientRepository {
	private static final Logger logger = LogManager.getLogger("Monitoring");

	private EntityManager em;
	/**
	 * Set once in the constructor from em and shared across calls; getUniqueClients mixes it with
	 * a freshly fetched builder in one query.
	 */
	private CriteriaBuilder cb = null;
	@Autowired
	private ClientRepository clientRepository;

	/**
	 * Constructor injection supplies em before cb is derived from it, so cb is set from
	 * construction on; clientRepository is field-injected and used only by deleteAll.
	 */
	@Autowired
	public CustomClientRepositoryImpl(EntityManager entityManager) {
		this.em = entityManager;
		this.cb = this.em.getCriteriaBuilder();
	}

	/**
	 * Unpacks the request's start time, end time and selected job id and delegates to the string
	 * overload.
	 */
	@Override
	public List<String> getUniqueClients(MonitoringRequest request, List<JobStatus> longJobStatus) {

		return getUniqueClients(request.getStartTime(), request.getEndTime(), request.getSelectedJobId(),
				longJobStatus);

	}

	/**
	 * Returns distinct client names matching (start after startTime AND end before endTime AND job
	 * id equal), each part only when its argument is non-empty, OR'd with a long-running branch; a
	 * row that started before endTime but has not ended before it still matches when its status is
	 * in longJobStatus.
	 */
	public List<String> getUniqueClients(String startTime, String endTime, String selectedJobId,
			List<JobStatus> longJobStatus) {
		CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();

		CriteriaQuery<String> criteriaQuery = criteriaBuilder.createQuery(String.class);

		Root<Client> client = criteriaQuery.from(Client.class);

		List<Predicate> predicates = new ArrayList<Predicate>();
		List<Predicate> longRunningPredicate = new ArrayList<Predicate>();

		// Both times must be numeric strings, because Long.parseLong throws NumberFormatException
		// for anything else; a null or empty string skips the bound.
		if (!StringUtils.isEmpty(startTime)) {
			predicates.add(
					criteriaBuilder.greaterThan(client.get(Constant.EntityColumn.START_TIME),
							DateUtils.getDate(Long.parseLong(startTime))));
		}

		if (!StringUtils.isEmpty(endTime)) {
			predicates.add(criteriaBuilder.lessThan(client.get(Constant.EntityColumn.END_TIME),
					DateUtils.getDate(Long.parseLong(endTime))));
		}

		if (!StringUtils.isEmpty(selectedJobId)) {
			predicates.add(criteriaBuilder.equal(client.get(Constant.EntityColumn.Client.ACTION_JOB_ID), selectedJobId));
		}

		// The long-running branch needs both a status list and endTime; without endTime it is not
		// built, so only the plain AND applies.
		if (!DateUtils.isEmpty(longJobStatus) && !StringUtils.isEmpty(endTime)) {
			List<JobStatus> jobStatus = new ArrayList<JobStatus>();
			for (JobStatus status : longJobStatus) {
				jobStatus.add(status);
			}
			longRunningPredicate.add(client.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
			longRunningPredicate.add(cb.lessThan(client.get(Constant.EntityColumn.START_TIME),
					DateUtils.getDate(Long.parseLong(endTime))));
		}

		Predicate finalPredicate = null;

		// With no predicates, cb.and of an empty array is a conjunction that is always true, so
		// every client name is returned.
		Predicate and = cb.and(predicates.toArray(new Predicate[predicates.size()]));

		if (longRunningPredicate != null && longRunningPredicate.size() > 0) {
			Predicate or = cb.and(longRunningPredicate.toArray(new Predicate[longRunningPredicate.size()]));
			finalPredicate = cb.or(and, or);
		} else {
			finalPredicate = and;
		}

		// distinct(true) together with the name selection reduces names that repeat across rows to
		// one entry each.
		criteriaQuery.distinct(true).where(finalPredicate);
		criteriaQuery.select(client.get(Constant.EntityColumn.Client.CLIENT_NAME));
		TypedQuery<String> typedQuery = em.createQuery(criteriaQuery);

		return typedQuery.getResultList();

	}

	/**
	 * Reuses the caller's query and root, replacing the selection with count(root) and setting the
	 * where clause, so the root must come from cq.
	 */
	private long getCount(CriteriaQuery<Long> cq, Root<Client> client, Predicate finalPredicate) {
		CriteriaBuilder qb = em.getCriteriaBuilder();
		cq.select(qb.count(client));
		cq.where(finalPredicate);
		return em.createQuery(cq).getSingleResult();
	}

	/**
	 * Counts with the same predicate getClients uses, so it gives the total before paging.
	 */
	@Override
	public long getClientCount(MonitoringRequest request, Map<String, List<String>> filter,
			List<JobStatus> longJobStatus) {
		CriteriaQuery<Long> cq = cb.createQuery(Long.class);
		Root<Client> client = cq.from(Client.class);
		Predicate predicate = buildPredicateForRequest(client, request, filter, longJobStatus);
		return getCount(cq, client, predicate);
	}

	/**
	 * Uses only the filter-map and request-field predicates: with both flags false, andOrCriteria
	 * adds no time bounds, status list or long-running branch, and no ordering is applied.
	 */
	@Override
	public List<Client> getClientsForActionId(MonitoringRequest request, PageRequest pageRequest,
			Map<String, List<String>> filter) {
		CriteriaQuery<Client> cq = cb.createQuery(Client.class);
		Root<Client> client = cq.from(Client.class);
		List<Predicate> andPredicates = andOrCriteria(client, request, filter, false, false, null);
		Predicate and = cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
		cq.where(and);
		TypedQuery<Client> typedQuery = em.createQuery(cq);
		if (pageRequest != null) {
			// Page numbers are zero-based: page 2 of size 25 starts at row 50 and returns at most
			// 25 rows.
			typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
			typedQuery.setMaxResults(pageRequest.getPageSize());
		}
		return typedQuery.getResultList();
	}

	/**
	 * Combines as (shared AND time window AND status filter) OR (shared AND long-running status
	 * AND started before end time); if longJobStatus is empty, the OR list comes back cleared and
	 * only the first half is used.
	 */
	private Predicate buildPredicateForRequest(Root<Client> client, MonitoringRequest request, Map<String, List<String>> filter,
			List<JobStatus> longJobStatus) {
		List<Predicate> andPredicates = andOrCriteria(client, request, filter, true, false, null);
		List<Predicate> orPredicates = andOrCriteria(client, request, filter, false, true, longJobStatus);
		Predicate finalPredicate = null;

		Predicate and = cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));

		if (orPredicates != null && orPredicates.size() > 0) {
			Predicate or = cb.and(orPredicates.toArray(new Predicate[orPredicates.size()]));
			finalPredicate = cb.or(and, or);
		} else {
			finalPredicate = and;
		}

		return finalPredicate;
	}

	/**
	 * Builds one predicate list: the filter and request predicates always, then the and-flag part,
	 * otherwise the or-flag part; and takes precedence if both flags are true.
	 */
	private List<Predicate> andOrCriteria(Root<Client> client, MonitoringRequest request, Map<String, List<String>> filter, boolean and, boolean or, List<JobStatus> longJobStatus) {
		List<Predicate> predicates = new ArrayList<Predicate>();

		if (filter != null) {
			for (String filterKey : filter.keySet()) {
				// Each non-status key names a Client attribute and only the first value of its
				// list is used, as a case-insensitive substring match; for example ["AbC"] becomes
				// lower(attribute) like '%abc%'.
				if (!filterKey.equalsIgnoreCase(Constant.EntityColumn.STATUS) && !DateUtils.isEmpty(filter.get(filterKey))) {
					predicates.add(cb.like(cb.lower(client.get(filterKey)),
							'%' + filter.get(filterKey).get(0).toLowerCase(Locale.ROOT) + '%'));
				}
			}
		}

		if (!StringUtils.isEmpty(request.getPolicyName()))
			predicates.add(cb.equal(client.get(Constant.EntityColumn.POLICY_NAME), request.getPolicyName()));

		if (!StringUtils.isEmpty(request.getWorkflowName()))
			predicates.add(cb.equal(client.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME), request.getWorkflowName()));

		if (!StringUtils.isEmpty(request.getActionName()))
			predicates.add(cb.equal(client.get(Constant.EntityColumn.Action.ACTION_NAME), request.getActionName()));

		if (!StringUtils.isEmpty(request.getSelectedJobId()))
			predicates.add(cb.equal(client.get(Constant.EntityColumn.Client.ACTION_JOB_ID), request.getSelectedJobId()));

		// Time window for the main branch: start strictly after startTime and end strictly before
		// endTime.
		if (and) {
			if (!StringUtils.isEmpty(request.getStartTime()))
				predicates.add(cb.greaterThan(client.get(Constant.EntityColumn.START_TIME),
						DateUtils.getDate(Long.parseLong(request.getStartTime()))));
			if (!StringUtils.isEmpty(request.getEndTime()))
				predicates.add(cb.lessThan(client.get(Constant.EntityColumn.END_TIME),
						DateUtils.getDate(Long.parseLong(request.getEndTime()))));
			// Status values must be exact JobStatus constant names; JobStatus.valueOf throws
			// IllegalArgumentException for any other string.
			if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
				List<JobStatus> jobStatus = new ArrayList<JobStatus>();
				for (String status : filter.get(Constant.EntityColumn.STATUS)) {
					jobStatus.add(JobStatus.valueOf(status));
				}
				predicates.add(client.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
			}
		} else if (or){
			// Long-running branch: status in the given list and, when an end time is set, started
			// before it, whatever its own end time.
			if(!DateUtils.isEmpty(longJobStatus)){
				List<JobStatus> jobStatus = new ArrayList<JobStatus>();
				for (JobStatus status : longJobStatus) {
					jobStatus.add(status);
				}
				predicates.add(client.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
				if (!StringUtils.isEmpty(request.getEndTime())){
					predicates.add(cb.lessThan(client.get(Constant.EntityColumn.START_TIME),
							DateUtils.getDate(Long.parseLong(request.getEndTime()))));
				}
			} else {
				// Clears the shared predicates too, so the caller gets an empty list and adds no
				// OR branch; leaving them would widen the result to every row passing only the
				// shared filters.
				predicates.clear();
			} 
		}

		return predicates;
	}

	@Override
	public List<Client> getClients(MonitoringRequest request, PageRequest pageRequest, Map<String, List<String>> filter,
			List<JobStatus> longJobStatus) {
		CriteriaQuery<Client> cq = cb.createQuery(Client.class);
		Root<Client> client = cq.from(Client.class);
		Predicate finalPredicate = buildPredicateForRequest(client, request, filter, longJobStatus);
		cq.where(finalPredicate);
		// The sort key names a Client attribute; a null sort, or a direction other than the asc
		// and desc constants, leaves the result unordered.
		if (request.getSort() != null && Constant.SORTING_DIRECTION_ASC.equalsIgnoreCase(request.getSort().getValue())) {
			cq.orderBy(cb.asc(client.get(request.getSort().getKey())));
		} else if (request.getSort() != null && Constant.SORTING_DIRECTION_DESC.equalsIgnoreCase(request.getSort().getValue())) {
			cq.orderBy(cb.desc(client.get(request.getSort().getKey())));
		}
		TypedQuery<Client> typedQuery = em.createQuery(cq);

		if (pageRequest != null) {
			typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
			typedQuery.setMaxResults(pageRequest.getPageSize());
		}
		return typedQuery.getResultList();
	}

	/**
	 * Bulk delete of rows whose end time is on or before purgeDate; a null end time does not
	 * satisfy the comparison, so such rows stay, and executeUpdate needs the surrounding
	 * transaction.
	 */
	@Transactional
	@Override
	public void deleteOldEntries(Date purgeDate) {
		logger.info("Client table - deleting records older than "
				+ new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));
		CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
		CriteriaDelete<Client> deleteQuery = criteriaBuilder.createCriteriaDelete(Client.class);
		Root<Client> e = deleteQuery.from(Client.class);
		deleteQuery.where(criteriaBuilder.lessThanOrEqualTo(e.get(Constant.EntityColumn.END_TIME), purgeDate));
		int results = em.createQuery(deleteQuery).executeUpdate();
		logger.info("Client table - No of records deleted: " + results);
	}

	/**
	 * Delegates to the Spring Data ClientRepository inside a transaction.
	 */
	@Transactional
	@Override
	public void deleteAll() {
		clientRepository.deleteAll();
	}
}
