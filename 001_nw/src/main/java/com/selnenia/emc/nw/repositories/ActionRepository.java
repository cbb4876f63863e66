/*
 * Declares Spring Data queries for action records keyed by String. It has derived lookups by job
 * id, workflow job id, time window and latest start for a status, plus native deletes that clear
 * per-action side tables by job id. Spring Data builds each derived query from its method name, so
 * renaming a method changes the query.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.Action;
import com.selnenia.emc.nw.model.StartTime;

import java.util.Date;
import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface ActionRepository extends PagingAndSortingRepository<Action,String>, CrudRepository<Action,String> {
    public Optional<Action> findByJobId(@Param("id")String id);

    public List<Action> findAllByWorkflowJobId(@Param("workflowJobId")String workflowJobId);

    /**
     * Both bounds are inclusive and apply to different columns, so only actions that started on or
     * after startDate and ended on or before endDate match.
     */
    public List<Action> findAllByStartTimeGreaterThanEqualAndEndTimeLessThanEqual(
            @Param("startTime") Date startDate,
            @Param("endTime") Date endDate);
    
    /**
     * Sorts matching actions by start time, newest first, and returns only the first as a
     * StartTime projection, or an empty Optional when none has that status.
     */
    public Optional<StartTime> findFirstByUniqueActionAndStatusIsOrderByStartTimeDesc(@Param("uniqueAction") String uniqueAction,@Param("status") JobStatus status);

    /**
     * Each native delete below returns the number of rows removed. Being a modifying query, each
     * one has to run inside a transaction.
     */
    @Modifying
    @Query(value = "DELETE FROM action_completed_outputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteCompletedOutputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_cancelled_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteCancelledInputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_failed_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteFailedInputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_filtered_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteFilteredInputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_running_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteRunningInputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_successful_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteSuccessfulInputWIByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_unresolved_client WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteUnresolvedClientByJobid(@Param("jobid")String jobid);
    
    @Modifying
    @Query(value = "DELETE FROM action_waiting_inputwi WHERE action_jobid = :jobid", nativeQuery = true)
    public int deleteWaitingInputWIByJobid(@Param("jobid")String jobid);

}
