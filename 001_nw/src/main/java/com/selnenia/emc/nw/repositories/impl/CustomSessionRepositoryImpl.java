/*
 * Runs JPA Criteria queries against the Session entity for monitoring: a sorted, paged listing
 * with a matching count, grouping of sessions by job id, and deletion by end time. getSessions and
 * getSessionsCount both build their WHERE clause through buildPredicateForRequest and andCriteria,
 * so the list and the count apply the same filters. The EntityManager and the CriteriaBuilder
 * taken from it in the constructor are shared by every call, while each query creates its own
 * root. Purging runs one bulk criteria delete inside a transaction, and deleteAll hands off to the
 * Spring Data SessionRepository.
 */
package com.selnenia.emc.nw.repositories.impl;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.common.NetworkerJobStatus;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.Session;
import com.selnenia.emc.nw.model.util.Constant;
import com.selnenia.emc.nw.model.util.Constant.EntityColumn;
import com.selnenia.emc.nw.repositories.CustomSessionRepository;
import com.selnenia.emc.nw.repositories.SessionRepository;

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

@Component
public class CustomSessionRepositoryImpl implements CustomSessionRepository {
    private static final Logger logger = LogManager.getLogger("Monitoring");

    private EntityManager em;
    /**
     * Set once in the constructor and reused by every query-building method. getCount and
     * deleteOldEntries ask the EntityManager for a builder again instead.
     */
    private CriteriaBuilder cb = null;

    @Autowired
    private SessionRepository sessionRepository;


    @Autowired
    public CustomSessionRepositoryImpl(EntityManager entityManager) {
        this.em = entityManager;
        this.cb = em.getCriteriaBuilder();
    }


    @Override
    public List<Session> getSessions(MonitoringRequest request, PageRequest pageRequest, Map<String, List<String>> filter) {

        // Each call builds its own criteria query and root, so concurrent calls do not share them.
        CriteriaQuery<Session> cq = cb.createQuery(Session.class);
        Root<Session> session = cq.from(Session.class);
        // The predicate must be built on this query's own root, because paths from another root
        // belong to a different query.
        Predicate finalPredicate = buildPredicateForRequest(session, request, filter);
        cq.where(finalPredicate);

        // The sort key is used directly as an entity attribute name. A sort value matching neither
        // direction adds no ordering.
        if (request.getSort() != null && Constant.SORTING_DIRECTION_ASC.equalsIgnoreCase(request.getSort().getValue())) {
            cq.orderBy(cb.asc(session.get(request.getSort().getKey())));
        }
        else if (request.getSort() != null && Constant.SORTING_DIRECTION_DESC.equalsIgnoreCase(request.getSort().getValue())) {
            cq.orderBy(cb.desc(session.get(request.getSort().getKey())));
        }

        TypedQuery<Session> typedQuery = em.createQuery(cq);
        if (pageRequest != null) {
            // The page number is zero-based, so page 2 with size 20 skips 40 rows and returns at
            // most 20.
            typedQuery.setFirstResult(pageRequest.getPageNumber() * pageRequest.getPageSize());
            typedQuery.setMaxResults(pageRequest.getPageSize());
        }
        return typedQuery.getResultList();
    }

    @Override
    public HashMap<String, List<Session>> populateJobIdToSessions(List<String> childJobIdsFromRmq) {

        CriteriaQuery<Session> cq = cb.createQuery(Session.class);
        Root<Session> session = cq.from(Session.class);
        // Selects every session whose job id is in the given list. A null list throws
        // NullPointerException at toArray.
        cq.select(session).where(session.get(Constant.EntityColumn.JOB_ID).in(childJobIdsFromRmq.toArray()));
        TypedQuery<Session> typedQuery = em.createQuery(cq);
        List<Session> dbSessions = typedQuery.getResultList();

        HashMap<String, List<Session>> jobIdToSessionsMap = new HashMap<String, List<Session>>();

        List<Session> tempSessionList = null;
        String id = null;
        // Groups rows by job id in the order they are returned. For example, sessions s1(A),
        // s2(B), s3(A) give A→[s1, s3] and B→[s2]. Requested ids with no session get no key.
        for (Session s : dbSessions) {
            id = s.getJobId();
            if (jobIdToSessionsMap.get(id) != null) {
                tempSessionList = jobIdToSessionsMap.get(id);
                tempSessionList.add(s);
            }
            else {
                tempSessionList = new ArrayList<Session>();
                tempSessionList.add(s);
            }
            jobIdToSessionsMap.put(id, tempSessionList);
        }

        return jobIdToSessionsMap;
    }

    /**
     * Every predicate returned here is ANDed together by buildPredicateForRequest. The status key
     * is skipped in the substring loop because it is matched separately with an IN list below.
     */
    private List<Predicate> andCriteria(Root<Session> session, MonitoringRequest request, Map<String, List<String>> filter) {
        List<Predicate> predicates = new ArrayList<>();

        if (filter != null) {
            for (String filterKey : filter.keySet()) {
                if (!filterKey.equalsIgnoreCase(EntityColumn.STATUS) && !DateUtils.isEmpty(filter.get(filterKey))) {
                    // Only the first value of each filter list is used, as a case-insensitive
                    // substring match. For example, {"clientName": ["Srv"]} becomes
                    // lower(clientName) LIKE '%srv%'. The key is used directly as an attribute
                    // name, so it must name a Session attribute. Locale.ROOT keeps lowercasing
                    // independent of the server locale.
                    predicates.add(cb.like(cb.lower(session.get(filterKey)), '%' + filter.get(filterKey).get(0).toLowerCase(Locale.ROOT) + '%'));
                }
            }
        }
        if (!StringUtils.isEmpty(request.getSelectedJobId())) {
            predicates.add(cb.equal(session.get(EntityColumn.JOB_ID), request.getSelectedJobId()));
        }

        if (!StringUtils.isEmpty(request.getStartTime())) {
            // Times are epoch values as strings, and a non-numeric value throws
            // NumberFormatException. Both bounds are strict, so a session starting exactly at
            // startTime or ending exactly at endTime is excluded.
            predicates.add(cb.greaterThan(session.get(EntityColumn.START_TIME), DateUtils.getDate(Long.parseLong(request.getStartTime()))));
        }
        if (!StringUtils.isEmpty(request.getEndTime())) {
            predicates.add(cb.lessThan(session.get(EntityColumn.END_TIME), DateUtils.getDate(Long.parseLong(request.getEndTime()))));
        }

        if (!DateUtils.isMapEmpty(filter)) {
            if (!DateUtils.isEmpty(filter.get(EntityColumn.STATUS))) {
                //Creating a list for JobStatus
                List<NetworkerJobStatus.JobStatus> jobStatus = new ArrayList<>();
                for (String status : filter.get(EntityColumn.STATUS))
                    jobStatus.add(NetworkerJobStatus.JobStatus.valueOf(status));
                predicates.add(session.get(EntityColumn.STATUS).in(jobStatus.toArray()));
            }
        }
        return predicates;
    }

    private Predicate buildPredicateForRequest(Root<Session> session, MonitoringRequest request, Map<String, List<String>> filter) {
        List<Predicate> andPredicates = andCriteria(session, request, filter);
        // With no predicates, and() produces an empty conjunction, which matches every row.
        return cb.and(andPredicates.toArray(new Predicate[andPredicates.size()]));
    }

    private long getCount(CriteriaQuery<Long> cq, Root<Session> session, Predicate finalPredicate) {

        CriteriaBuilder qb = em.getCriteriaBuilder();
        // Reuses the caller's root and replaces the query's select and where, so the count covers
        // exactly the rows the predicate matches.
        cq.select(qb.count(session));
        cq.where(finalPredicate);
        return em.createQuery(cq).getSingleResult();
    }

    @Override
    public long getSessionsCount(MonitoringRequest request, Map<String, List<String>> filter) {
        CriteriaQuery<Long> cq = cb.createQuery(Long.class);
        Root<Session> session = cq.from(Session.class);
        // The same predicate path as getSessions, so the count equals the unpaged size of that
        // listing.
        Predicate predicate = buildPredicateForRequest(session, request, filter);
        return getCount(cq, session, predicate);
    }

    @Override
    @Transactional
    public void deleteOldEntries(Date purgeDate) {
        logger.info("Session table - deleting records older than " + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(purgeDate));
        CriteriaBuilder criteriaBuilder = em.getCriteriaBuilder();
        CriteriaDelete<Session> deleteQuery = criteriaBuilder.createCriteriaDelete(Session.class);
        Root<Session> e = deleteQuery.from(Session.class);
        // The bound is inclusive, so sessions ending at or before purgeDate are removed. In SQL,
        // rows with a null end time never satisfy the comparison.
        deleteQuery.where(criteriaBuilder.lessThanOrEqualTo(e.get(EntityColumn.END_TIME), purgeDate));
        // A bulk delete bypasses the persistence context, so Session entities already loaded in it
        // are not updated.
        int results = em.createQuery(deleteQuery).executeUpdate();
        logger.info("Session table - No of records deleted: " + results);
    }

    @Override
    @Transactional
    public void deleteAll() {
        sessionRepository.deleteAll();
    }
}
