/*
 * Builds JPA Criteria queries over Action entities for a monitoring view: distinct action names,
 * counts, paged and sorted lists, and purging of old rows. Filters come from a MonitoringRequest
 * plus a map of column names to values. andOrCriteria turns them into predicate lists, and
 * buildPredicateForRequest joins a regular time-window list with an optional long-running list by
 * OR, so getActionCount and getActions match the same rows. A CriteriaBuilder taken once from the
 * injected EntityManager serves most queries. Purging clears dependent rows per job id through
 * ActionRepository, then removes the Action rows in one bulk delete.
 */
package com.selnenia.emc.nw.repositories.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.repositories.ActionRepository;
import com.selnenia.emc.nw.repositories.CustomActionRepository;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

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
public class CustomActionRepositoryImpl implements CustomActionRepository {

    /**
     * Logs go to the shared logger named "Monitoring" rather than a per-class logger.
     */
    private static final Logger logger = LogManager.getLogger("Monitoring");
    private EntityManager em;
    /**
     * Set once in the constructor and reused by every query method; getUniqueActions also takes a
     * local builder, and both come from the same EntityManager.
     */
    private CriteriaBuilder cb = null;

    /**
     * Injected into the field after construction and used only by deleteOldEntries and deleteAll.
     */
    @Autowired
    private ActionRepository actionRepo;

    /**
     * Each query builds its own criteria query and root, so concurrent calls do not share them.
     */
    @Autowired
    public CustomActionRepositoryImpl(EntityManager entityManager) {
        this.em = entityManager;
        this.cb = this.em.getCriteriaBuilder();
    }

    @Override
    public List<String> getUniqueActions(MonitoringRequest request, List<NetworkerJobStatus.JobStatus> longJobStatus) {
        // Times travel as numeric strings that are passed through Long.parseLong, so a non-numeric
        // value throws NumberFormatException.
        return getUniqueActions(request.getStartTime(), request.getEndTime(), request.getSelectedJobId(), longJobStatus);
    }

    /**
     * A row matches when every supplied regular filter holds, or, if statuses and an end time are
     * both given, when its status is listed and it started before the end time. For example, with
     * startTime 1000 and endTime 2000 the regular branch needs start > 1000 and end < 2000, while
     * the long-running branch needs only start < 2000, so it admits rows whose end falls outside
     * the window.
     */
    public List<String> getUniqueActions(String startTime, String endTime,
                                         String selectedJobId, List<NetworkerJobStatus.JobStatus> longJobStatus) {

        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaQuery<String> criteriaQuery = criteriaBuilder.createQuery(String.class);
        Root<Action> action =  criteriaQuery.from(Action.class);

        List<Predicate> predicates = new ArrayList<>();
        List<Predicate> longRunningPredicate = new ArrayList<>();
        // Both bounds are strict, so a row starting or ending exactly on a bound is excluded.
        if (!StringUtils.isEmpty(startTime)) {
            predicates.add(criteriaBuilder.greaterThan(action.get(Constant.EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(startTime))));
        }

        if (!StringUtils.isEmpty(endTime)) {
            predicates.add(criteriaBuilder.lessThan(action.get(Constant.EntityColumn.END_TIME), DateUtils.getDate(Long.parseLong(endTime))));
        }

        if (!StringUtils.isEmpty(selectedJobId)) {
            predicates.add( cb.equal(action.get(Constant.EntityColumn.Action.WORKFLOW_JOB_ID), selectedJobId));
        }

        // The job id is not part of this branch, so a long-running row matches whatever
        // selectedJobId is.
        if (!DateUtils.isEmpty(longJobStatus) && !StringUtils.isEmpty(endTime)) {
            List<NetworkerJobStatus.JobStatus> jobStatus = new ArrayList<>();
            for (NetworkerJobStatus.JobStatus status : longJobStatus) {
                jobStatus.add(status);
            }

            longRunningPredicate.add(action.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
            longRunningPredicate.add(cb.lessThan(action.get(Constant.EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(endTime))));
        }

        Predicate finalPredicate = null;
        // An empty array gives a conjunction that is always true, so with no filters every row is
        // returned.
        Predicate and = cb.and(predicates.toArray(new Predicate[predicates.size()]));

        if (Objects.nonNull(longRunningPredicate) && longRunningPredicate.size() > 0) {

            Predicate or = cb.and(longRunningPredicate.toArray(new Predicate[longRunningPredicate.size()]));
            finalPredicate = cb.or(and, or);
        } else {
            finalPredicate = and;
        }

        // distinct makes each action name appear once, however many rows share it.
        criteriaQuery.distinct(true).where(finalPredicate);
        criteriaQuery.select(action.get(Constant.EntityColumn.Action.ACTION_UNIQUE_NAME));

        TypedQuery<String> typedQuery = em.createQuery(criteriaQuery);
        return typedQuery.getResultList();
    }

    /**
     * Rewrites the given query to select count(action) under the predicate; the Root must come
     * from that same query.
     */
    private long getCount(CriteriaQuery<Long> cq, Root<Action> action, Predicate finalPredicate) {
        CriteriaBuilder qb = em.getCriteriaBuilder();
        cq.select(qb.count(action));
        cq.where(finalPredicate);
        return em.createQuery(cq).getSingleResult();
    }

    @Override
    public long getActionCount(MonitoringRequest request, Map<String, List<String>> filter, List<NetworkerJobStatus.JobStatus> longJobStatus) {
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<Action> action = cq.from(Action.class);
        Predicate predicate = buildPredicateForRequest(action, request, filter, longJobStatus);
        return getCount(cq, action, predicate);
    }

    @Override
    public List<Action> getActionsForWorkflowId(MonitoringRequest request, PageRequest pageRequest, Map<String, List<String>> filter) {
        CriteriaQuery<Action> cq = cb.createQuery(Action.class);
        Root<Action> action = cq.from(Action.class);
        // Both flags are false, so only the filter map, policy, workflow and job id filters apply:
        // no time window, no status, no long-running branch and no sorting.
        List<Predicate> andPredicates = andOrCriteria(action, request, filter, false, false, null);
        Predicate and = cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));

        cq.where(and);

        TypedQuery<Action> typedQuery = em.createQuery(cq);
        if (Objects.nonNull(pageRequest)) {
            // The offset is the page number times the page size; page 2 of size 25 skips 50 rows
            // and returns at most 25.
            typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
            typedQuery.setMaxResults(pageRequest.getPageSize());
        }
        return typedQuery.getResultList();
    }

    private Predicate buildPredicateForRequest(Root<Action> action, MonitoringRequest request, Map<String, List<String>> filter, List<NetworkerJobStatus.JobStatus> longJobStatus) {
        List<Predicate> andPredicates = andOrCriteria(action, request, filter, true, false, null);
        // The common filters (map, policy, workflow, job id) are built into both lists, so unlike
        // getUniqueActions they also restrict the long-running branch.
        List<Predicate> orPredicates = andOrCriteria(action, request, filter, false, true, longJobStatus);
        Predicate finalPredicate = null;
        Predicate and = cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
        // An empty OR list means no long-running statuses were given, and the regular conditions
        // stand alone.
        if (Objects.nonNull(orPredicates) && orPredicates.size() > 0) {
            // Match either the regular conditions or the long-running job conditions
            Predicate or = cb.and(orPredicates.toArray(new Predicate[orPredicates.size()]));
            finalPredicate = cb.or(and, or);
        } else {
            finalPredicate = and;
        }
        return finalPredicate;
    }


    /**
     * Common predicates come first, then the part chosen by the flags; when both flags are true
     * only the and part is added.
     */
    private List<Predicate> andOrCriteria(Root<Action> action, MonitoringRequest request, Map<String, List<String>> filter, boolean and, boolean or, List<NetworkerJobStatus.JobStatus> longJobStatus) {
        List<Predicate> predicates = new ArrayList<>();

        if (Objects.nonNull(filter)) {
            for (String filterKey : filter.keySet()) {
                if (!filterKey.equalsIgnoreCase(Constant.EntityColumn.STATUS) && !filterKey.equalsIgnoreCase(Constant.EntityColumn.JOB_TYPE) && !DateUtils.isEmpty(filter.get(filterKey))) {
                    // Only the first value of each list is used, as a case-insensitive substring
                    // match on the attribute named by the key; a key k with values ["Abc", "x"]
                    // becomes lower(k) LIKE '%abc%'.
                    predicates.add(cb.like(cb.lower(action.get(filterKey)), '%' + filter.get(filterKey).get(0).toLowerCase(Locale.ROOT) + '%'));
                }

                if (filterKey.equalsIgnoreCase(Constant.EntityColumn.JOB_TYPE) && !DateUtils.isEmpty(filter.get(filterKey))) {
                    // Job types match by exact membership in the whole list, not by substring.
                    predicates.add( action.get(Constant.EntityColumn.JOB_TYPE).in(filter.get(Constant.EntityColumn.JOB_TYPE)) );
                }
            }
        }

        if (!StringUtils.isEmpty(request.getPolicyName())) {
            predicates.add(cb.equal(action.get(Constant.EntityColumn.POLICY_NAME), request.getPolicyName()));
        }

        if (!StringUtils.isEmpty(request.getWorkflowName())) {
            predicates.add(cb.equal(action.get(Constant.EntityColumn.Workflow.WORKFLOW_NAME), request.getWorkflowName()));
        }

        if (!StringUtils.isEmpty(request.getSelectedJobId())) {
            predicates.add( cb.equal(action.get(Constant.EntityColumn.Action.WORKFLOW_JOB_ID), request.getSelectedJobId()));
        }

        if (and) {
            if (!StringUtils.isEmpty(request.getStartTime())) {
                predicates.add(cb.greaterThan(action.get(Constant.EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(request.getStartTime()))));
            }

            if (!StringUtils.isEmpty(request.getEndTime())) {
                predicates.add(cb.lessThan(action.get(Constant.EntityColumn.END_TIME), DateUtils.getDate(Long.parseLong(request.getEndTime()))));
            }

            if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
                List<NetworkerJobStatus.JobStatus> jobStatus = new ArrayList<>();
                for (String status : filter.get(Constant.EntityColumn.STATUS)) {
                    // Each status string must equal an enum constant name exactly, or valueOf
                    // throws IllegalArgumentException.
                    jobStatus.add(NetworkerJobStatus.JobStatus.valueOf(status) );
                }
                predicates.add(action.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
            }
        } else if (or) {

            if (!DateUtils.isEmpty(longJobStatus)) {
                List<NetworkerJobStatus.JobStatus> jobStatus = new ArrayList<>();
                for (NetworkerJobStatus.JobStatus status : longJobStatus) {
                    jobStatus.add(status);
                }

                predicates.add(action.get(Constant.EntityColumn.STATUS).in(jobStatus.toArray()));
                // Unlike getUniqueActions, this branch still applies without an end time,
                // filtering on status alone.
                if (!StringUtils.isEmpty(request.getEndTime())) {
                    predicates.add(cb.lessThan(action.get(Constant.EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(request.getEndTime()))));
                }
            } else {
                // Clearing drops the common predicates, so the caller sees an empty list and skips
                // the OR.
                predicates.clear();
            }
        }

        return predicates;
    }

    @Override
    public List<Action> getActions(MonitoringRequest request, PageRequest pageRequest, Map<String, List<String>> filter, List<NetworkerJobStatus.JobStatus> longJobStatus) {

        CriteriaQuery<Action> cq = cb.createQuery(Action.class);
        Root<Action> action = cq.from(Action.class);
        Predicate finalPredicate = buildPredicateForRequest(action, request, filter, longJobStatus);
        cq.where(finalPredicate);

        // The sort key is used directly as an entity attribute name, and the direction is compared
        // case-insensitively; any other direction leaves the order unspecified.
        if (request.getSort() != null && Constant.SORTING_DIRECTION_ASC.equalsIgnoreCase(request.getSort().getValue())) {
            cq.orderBy(cb.asc(action.get(request.getSort().getKey())));
        } else if (request.getSort() != null && Constant.SORTING_DIRECTION_DESC.equalsIgnoreCase(request.getSort().getValue())) {
            cq.orderBy(cb.desc(action.get(request.getSort().getKey())));
        }

        TypedQuery<Action> typedQuery = em.createQuery(cq);

        if (Objects.nonNull(pageRequest)) {
            typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
            typedQuery.setMaxResults(pageRequest.getPageSize());
        }

        return typedQuery.getResultList();

    }

    /**
     * All deletes run in one transaction, so the per-job deletes and the bulk delete commit or
     * roll back together.
     */
    @Transactional
    @Override
    public void deleteOldEntries(Date purgeDate) {

        // SimpleDateFormat here formats in the JVM default time zone.
        logger.info("Action table - deleting records older than " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));

        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaQuery<String> criteriaQuery = criteriaBuilder.createQuery(String.class);
        Root<Action> action =  criteriaQuery.from(Action.class);

        // Inclusive bound: rows ending exactly at purgeDate are purged.
        Predicate predicate = criteriaBuilder.lessThanOrEqualTo(action.get(Constant.EntityColumn.END_TIME),DateUtils.getDate(purgeDate.getTime()));

        criteriaQuery.select(action.get(Constant.EntityColumn.JOB_ID));
        criteriaQuery.where(predicate);

        TypedQuery<String> typedQuery = em.createQuery(criteriaQuery);

        List<String> jobIds = typedQuery.getResultList();

        // Dependent rows are removed for each job id before the Action rows they belong to, with
        // eight repository deletes per job.
        for (String jobid : jobIds) {
            actionRepo.deleteCompletedOutputWIByJobid(jobid);
            actionRepo.deleteCancelledInputWIByJobid(jobid);
            actionRepo.deleteFailedInputWIByJobid(jobid);
            actionRepo.deleteFilteredInputWIByJobid(jobid);
            actionRepo.deleteRunningInputWIByJobid(jobid);
            actionRepo.deleteSuccessfulInputWIByJobid(jobid);
            actionRepo.deleteUnresolvedClientByJobid(jobid);
            actionRepo.deleteWaitingInputWIByJobid(jobid);

            logger.error("Deleted dependent records by Jobid: " + jobid);
        }

        CriteriaDelete<Action> deleteQuery = criteriaBuilder.createCriteriaDelete(Action.class);
        Root<Action> e = deleteQuery.from(Action.class);
        deleteQuery.where(criteriaBuilder.lessThanOrEqualTo(e.get(Constant.EntityColumn.END_TIME),purgeDate));

        // A bulk delete runs straight against the database and does not update entities already
        // loaded in the persistence context.
        int results = em.createQuery(deleteQuery).executeUpdate();

        logger.info("Action table - No of records deleted: " + results);

    }

    @Transactional
    @Override
    public void deleteAll() {
        // Removes all Action rows through the repository, without the per-job dependent deletes
        // that deleteOldEntries performs.
        actionRepo.deleteAll();
    }
}
