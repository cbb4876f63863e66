/*
 * Declares Spring Data access to workflow records. Beyond the usual paging and CRUD methods, it
 * adds Specification-based queries through JpaSpecificationExecutor, plus derived lookups by job
 * id and by an inclusive start-end window.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.StartTime;
import com.selnenia.emc.nw.model.Workflow;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface WorkflowRepository extends JpaSpecificationExecutor<Workflow>, PagingAndSortingRepository<Workflow,String>, CrudRepository<Workflow,String> {
    public Optional<Workflow> findByJobId(@Param("id")String id);

    public List<Workflow> findAllByStartTimeGreaterThanEqualAndEndTimeLessThanEqual(
            @Param("startTime") Date startDate,
            @Param("endTime") Date endDate);
    
    /**
     * Orders by start time, newest first, and returns only the first row as a StartTime
     * projection. An empty Optional means the unique workflow has no run in that status.
     */
    public Optional<StartTime> findFirstByUniqueWorkflowAndStatusIsOrderByStartTimeDesc(@Param("uniqueWorkflow") String uniqueWorkflow,@Param("status") JobStatus status);
    
}
