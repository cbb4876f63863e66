/*
 * Runs JPA Criteria queries against the Workflow entity for monitoring: distinct workflow names
 * and policy names, a sorted and paged listing with its count, and purging by end time. Both the
 * distinct lookups and the listing and count combine two branches with OR. One branch applies the
 * time window and filters; the other matches workflows in the given long-running statuses that
 * started before the window's end. For listing and counting, buildPredicateForRequest calls
 * andOrCriteria twice, once per branch, selected by its boolean flags. getDistinctColumn builds
 * the same two branches inline. The EntityManager and its CriteriaBuilder are shared by all calls,
 * and each query creates its own root.
 */
package com.selnenia.emc.nw.repositories.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.Workflow;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.model.util.Constant.EntityColumn;
import com.selnenia.emc.nw.repositories.CustomWorkflowRepository;
import com.selnenia.emc.nw.repositories.WorkflowRepository;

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

@Component
public class CustomWorkflowRepositoryImpl implements CustomWorkflowRepository {
    private static final Logger logger = LogManager.getLogger("Monitoring");

    private EntityManager em;
    /**
     * Taken from the injected EntityManager in the constructor and reused by every query-building
     * method, alongside builders fetched again locally.
     */
    private CriteriaBuilder cb = null;
    @Autowired
    private WorkflowRepository workflowRepository;

    @Autowired
    public CustomWorkflowRepositoryImpl(EntityManager entityManager) {
        this.em = entityManager;
        this.cb = em.getCriteriaBuilder();
    }


    @Override
    public List<String> getUniqueWorkflows(MonitoringRequest request, List<JobStatus> longJobStatus) {
        // Returns distinct unique-name values, limited to the request's policy when one is set.
        return getDistinctColumn(request.getStartTime(), request.getEndTime(), request.getPolicyName(), Constant.EntityColumn.Workflow.WORKFLOW_UNIQUE_NAME, longJobStatus);
    }

    /**
     * The distinct parameter is the attribute selected. Example: startTime=1000, endTime=2000,
     * longJobStatus=[S] matches rows with start>1000 and end<2000, or rows with status S and
     * start<2000. The policy equality is added to both branches when given.
     */
    private List<String> getDistinctColumn(String startTime, String endTime, String policyName, String distinct, List<JobStatus> longJobStatus) {
        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();

        CriteriaQuery<String> criteriaQuery = criteriaBuilder.createQuery(String.class);
        Root<Workflow> workflow = criteriaQuery.from(Workflow.class);

        List<Predicate> predicates = new ArrayList<>();
        List<Predicate> longRunningPredicate = new ArrayList<>();

        if (!StringUtils.isEmpty(startTime)) {
            predicates.add(criteriaBuilder.greaterThan(workflow.get(EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(startTime))));
        }
        if (!StringUtils.isEmpty(endTime)) {
            predicates.add(criteriaBuilder.lessThan(workflow.get(EntityColumn.END_TIME), DateUtils.getDate(Long.parseLong(endTime))));
        }
        if (!StringUtils.isEmpty(policyName)) {
            predicates.add(criteriaBuilder.equal(workflow.get(EntityColumn.POLICY_NAME), policyName));
        }
        if (!DateUtils.isEmpty(longJobStatus)) {
            //Creating a list for JobStatus
            List<JobStatus> jobStatus = new ArrayList<>();
            for (JobStatus status : longJobStatus) jobStatus.add(status);
            longRunningPredicate.add(workflow.get(EntityColumn.STATUS).in(jobStatus.toArray()));
            if (!StringUtils.isEmpty(endTime)) {
                // Compares start time rather than end time, so a workflow in one of these statuses
                // matches once it began before the window's end, whatever its end time.
                longRunningPredicate.add(cb.lessThan(workflow.get(EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(endTime))));
            }
            if (!StringUtils.isEmpty(policyName)) {
                longRunningPredicate.add(criteriaBuilder.equal(workflow.get(EntityColumn.POLICY_NAME), policyName));
            }
        }
        Predicate finalPredicate = null;
        Predicate and = cb.and(predicates.toArray(new Predicate[predicates.size()]));
        // The list is never null. It stays empty when longJobStatus is empty, and then only the
        // window branch applies.
        if (longRunningPredicate != null && longRunningPredicate.size() > 0) {
            Predicate or = cb.and(longRunningPredicate.toArray(new Predicate[longRunningPredicate.size()]));
            finalPredicate = cb.or(and, or);
        }
        else {
            finalPredicate = and;
        }

        // No ordering is set, so the database decides the order of the distinct values.
        criteriaQuery.distinct(true).where(finalPredicate);
        criteriaQuery.select(workflow.get(distinct));
        TypedQuery<String> typedQuery = em.createQuery(criteriaQuery);
        return typedQuery.getResultList();

    }

    /**
     * Replaces the select and where of the given query with a count over the caller's root, so the
     * count uses the same predicate as the listing.
     */
    private long getCount(CriteriaQuery<Long> cq, Root<Workflow> workflow, Predicate predicate) {
        CriteriaBuilder qb = em.getCriteriaBuilder();
        cq.select(qb.count(workflow));
        cq.where(predicate);
        return em.createQuery(cq).getSingleResult();
    }

    /**
     * Both branches carry the shared substring filters and the policy and workflow-name
     * equalities. The window branch also carries the time bounds and the status filter. The
     * long-running branch carries the status list and the start-before-end bound. The branches are
     * joined with OR only when the second branch is non-empty.
     */
    private Predicate buildPredicateForRequest(Root<Workflow> workflow, MonitoringRequest request, Map<String, List<String>> filter, List<JobStatus> longJobStatus) {
        List<Predicate> andPredicates = andOrCriteria(workflow, request, filter, true, false, null);
        // With an empty longJobStatus this call returns an empty list, because andOrCriteria
        // clears even the shared predicates in that case.
        List<Predicate> orPredicates = andOrCriteria(workflow, request, filter, false, true, longJobStatus);

        Predicate finalPredicate = null;
        Predicate and = cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
        // andOrCriteria never returns null. An empty list means the result is the window branch
        // alone.
        if (orPredicates != null && orPredicates.size() > 0) {
            Predicate or = cb.and(orPredicates.toArray(new Predicate[orPredicates.size()]));
            finalPredicate = cb.or(and, or);
        }
        else {
            finalPredicate = and;
        }
        return finalPredicate;
    }

    @Override
    public List<Workflow> getWorkflows(MonitoringRequest request, PageRequest pageRequest, Map<String, List<String>> filter, List<JobStatus> longJobStatus) {
        // Each call builds its own criteria query and root, so concurrent calls do not share them.
        CriteriaQuery<Workflow> cq = cb.createQuery(Workflow.class);
        Root<Workflow> workflow = cq.from(Workflow.class);
        // Built on this query's own root. getWorkflowCount builds the identical predicate on its
        // count root, so the count equals the unpaged listing size.
        Predicate finalPredicate = buildPredicateForRequest(workflow, request, filter, longJobStatus);
        cq.where(finalPredicate);

        if (request.getSort() != null && Constant.SORTING_DIRECTION_ASC.equalsIgnoreCase(request.getSort().getValue())) {
            // The sort key is used directly as a Workflow attribute name. A sort value matching
            // neither direction adds no ordering.
            cq.orderBy(cb.asc(workflow.get(request.getSort().getKey())));
        }
        else if (request.getSort() != null && Constant.SORTING_DIRECTION_DESC.equalsIgnoreCase(request.getSort().getValue())) {
            cq.orderBy(cb.desc(workflow.get(request.getSort().getKey())));
        }

        TypedQuery<Workflow> typedQuery = em.createQuery(cq);
        if (pageRequest != null) {
            // The page number is zero-based. Page 1 with size 50 skips 50 rows and returns at most
            // 50.
            typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
            typedQuery.setMaxResults(pageRequest.getPageSize());
        }
        return typedQuery.getResultList();
    }

    /**
     * The and flag is checked first, so passing both flags as true builds only the window branch.
     * With both false, only the shared filter and name predicates are returned.
     */
    private List<Predicate> andOrCriteria(Root<Workflow> workflow, MonitoringRequest request, Map<String, List<String>> filter, boolean and, boolean or, List<JobStatus> longJobStatus) {
        List<Predicate> predicates = new ArrayList<>();

        if (filter != null) {
            for (String filterKey : filter.keySet()) {
                if (!filterKey.equalsIgnoreCase(EntityColumn.STATUS) && !DateUtils.isEmpty(filter.get(filterKey))) {
                    // Only the first value of each filter list is used, matched case-insensitively
                    // as a substring. For example, "Back" becomes LIKE '%back%' on the lowered
                    // attribute named by the key.
                    predicates.add(cb.like(cb.lower(workflow.get(filterKey)), '%' + filter.get(filterKey).get(0).toLowerCase(Locale.ROOT) + '%'));
                }
            }
        }

        if (!StringUtils.isEmpty(request.getPolicyName())) {
            predicates.add(cb.equal(workflow.get(EntityColumn.POLICY_NAME), request.getPolicyName()));
        }
        if (!StringUtils.isEmpty(request.getWorkflowName())) {
            predicates.add(cb.equal(workflow.get(EntityColumn.Workflow.WORKFLOW_NAME), request.getWorkflowName()));
        }
        if (and) {
            if (!StringUtils.isEmpty(request.getStartTime())) {
                // Epoch values parsed from strings. Both bounds are strict, and non-numeric input
                // throws NumberFormatException.
                predicates.add(cb.greaterThan(workflow.get(EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(request.getStartTime()))));
            }
            if (!StringUtils.isEmpty(request.getEndTime())) {
                predicates.add(cb.lessThan(workflow.get(EntityColumn.END_TIME), DateUtils.getDate(Long.parseLong(request.getEndTime()))));
            }
            if (!DateUtils.isMapEmpty(filter)) {
                if (!DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
                    //Creating a list for JobStatus
                    List<JobStatus> jobStatus = new ArrayList<>();
                    for (String status : filter.get(EntityColumn.STATUS))
                        jobStatus.add(JobStatus.valueOf(status));
                    predicates.add(workflow.get(EntityColumn.STATUS).in(jobStatus.toArray()));
                }
            }
        } else if (or) {
            if (!DateUtils.isEmpty(longJobStatus)) {
                //Creating a list for JobStatus
                List<JobStatus> jobStatus = new ArrayList<>();
                for (JobStatus status : longJobStatus) jobStatus.add(status);
                predicates.add(workflow.get(EntityColumn.STATUS).in(jobStatus.toArray()));

                if (!StringUtils.isEmpty(request.getEndTime())) {
                    // The long-running branch ignores startTime and the status filter, and bounds
                    // only the start time by the window's end.
                    predicates.add(cb.lessThan(workflow.get(EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(request.getEndTime()))));
                }
            }
            else predicates.clear();
        }
        return predicates;
    }

    @Override
    public long getWorkflowCount(MonitoringRequest request, Map<String, List<String>> filter, List<JobStatus> longJobStatus) {
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<Workflow> workflow = cq.from(Workflow.class);
        Predicate predicate = buildPredicateForRequest(workflow, request, filter, longJobStatus);
        return getCount(cq, workflow, predicate);
    }

    @Override
    public List<String> getUniquePolicies(MonitoringRequest request, List<JobStatus> longJobStatus) {
        // Passing a null policy name leaves out the policy equality in both branches, so policies
        // are listed from the time window and long-running statuses only.
        return getDistinctColumn(request.getStartTime(), request.getEndTime(), null, Constant.EntityColumn.POLICY_NAME, longJobStatus);
    }

    @Override
    @Transactional
    public void deleteOldEntries(Date purgeDate) {
        logger.info("\nWorkflow table - deleting records older than " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));
        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaDelete<Workflow> deleteQuery = criteriaBuilder.createCriteriaDelete(Workflow.class);
        Root<Workflow> e = deleteQuery.from(Workflow.class);
        // The bound is inclusive: workflows ending at or before purgeDate are removed in one bulk
        // statement that bypasses loaded entities.
        deleteQuery.where(criteriaBuilder.lessThanOrEqualTo(e.get(EntityColumn.END_TIME), purgeDate));
        int results = em.createQuery(deleteQuery).executeUpdate();
        logger.info("Workflow table - No of records deleted: " + results);
    }

    @Override
    @Transactional
    public void deleteAll() {
        // Removes every Workflow row through the Spring Data repository, with no date condition.
        workflowRepository.deleteAll();
    }


}
