/*
 * Declares derived Spring Data queries for client records: by job id, by parent action job id, and
 * the latest start time for a given policy, workflow, action and status.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.common.NetworkerJobStatus.JobStatus;
import com.selnenia.emc.nw.model.Client;
import com.selnenia.emc.nw.model.StartTime;

import java.util.List;
import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface ClientRepository extends PagingAndSortingRepository<Client,String>, CrudRepository<Client,String> {
    /**
     * Returns an Optional, so Spring Data expects at most one match; more than one row raises an
     * exception.
     */
    public Optional<Client> findAllByJobId(@Param("id")String id);

    public List<Client> findAllByActionJobId(@Param("actionJobId")String actionJobId);

    public Optional<StartTime> findFirstByPolicyNameAndWorkflowNameAndActionNameAndStatusIsOrderByStartTimeDesc(@Param("policyName") String policyName,@Param("workflowName") String workflowName,@Param("actionName") String actionName,@Param("status") JobStatus status);
}
