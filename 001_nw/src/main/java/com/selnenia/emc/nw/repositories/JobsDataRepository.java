/*
 * Declares Spring Data access to job data records with a String key. It adds one derived lookup
 * that returns the record for a job id, or an empty Optional when none exists.
 */
package com.selnenia.emc.nw.repositories;

import com.selnenia.emc.nw.model.JobsData;

import java.util.Optional;

import org.springframework.data.repository.CrudRepository;
import org.springframework.data.repository.PagingAndSortingRepository;
import org.springframework.data.repository.query.Param;

public interface JobsDataRepository extends PagingAndSortingRepository<JobsData,String>, CrudRepository<JobsData,String> {
    public Optional<JobsData> findByJobId(@Param("id")String id);
}
