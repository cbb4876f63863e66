/*
 * Declares derived Spring Data queries for session records: a single lookup by session id, all
 * sessions for a job id, and sessions that started on or after a start date and ended on or before
 * an end date.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.model.Session;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface SessionRepository extends PagingAndSortingRepository<Session,String>, CrudRepository<Session,String>{
    public Optional<Session> findAllBySessionId(@Param("id")String id);

    public List<Session> findAllByJobId(@Param("id")String id);

    public List<Session> findAllByStartTimeGreaterThanEqualAndEndTimeLessThanEqual(
            @Param("startTime") Date startDate,
            @Param("endTime") Date endDate);
    
}
