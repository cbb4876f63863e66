package com.selnenia.emc.nw.model;

import java.util.Date;

/**
 * The Interface StartTime.
 */
public interface StartTime {
	
	/**
	 * Returns the start time of the job
	 * 
	 */
	Date getStartTime();
	
}
