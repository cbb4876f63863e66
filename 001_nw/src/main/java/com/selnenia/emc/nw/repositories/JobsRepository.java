/*
 * Declares derived Spring Data queries for job records. It offers single lookups by job id or
 * action job id, and lists by action job id, by action client id, by an inclusive time window, and
 * by client, workflow and either action name or action job id.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.model.Jobs;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface JobsRepository extends PagingAndSortingRepository<Jobs,String>, CrudRepository<Jobs,String> {
    public Optional<Jobs> findAllByJobId(@Param("id")String id);

    /**
     * Returns an Optional, so more than one job for the same action job id raises an exception;
     * findAllByActionJobId returns every match instead.
     */
    public Optional<Jobs> findByActionJobId(@Param("id")String actionJobId);

    public List<Jobs> findAllByStartTimeGreaterThanEqualAndEndTimeLessThanEqual(
            @Param("startTime") Date startDate,
            @Param("endTime") Date endDate);

    public List<Jobs> findJobsByclientNameAndActionNameAndWorkflowName(@Param("clientName") String clientName,@Param("actionName") String actionName,@Param("workflowName") String workflowName);
    
    public List<Jobs> findJobsByclientNameAndActionJobIdAndWorkflowName(@Param("clientName") String clientName,@Param("actionJobId") String actionJobId,@Param("workflowName") String workflowName);

    public List<Jobs> findAllByActionJobId(@Param("id")String id);

    public List<Jobs> findAllByActionClientId(@Param("id")String id);
}
