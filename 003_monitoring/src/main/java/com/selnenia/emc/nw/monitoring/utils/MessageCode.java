/*
 * Holds the string codes passed to BadRequestException by MonitoringUtils; codes beginning 100
 * cover paging, job id and time-range checks.
 */
package com.selnenia.emc.nw.monitoring.utils;

public final class MessageCode {

    //Error codes
    public static final String EMPTY_PAGE_NUMBER = "10001";
    public static final String JOB_ID_NOT_FOUND = "10002";
    public static final String EMPTY_PAGE_LIMIT = "10003";
    public static final String INVALID_JOB_ID = "10004";
    public static final String INVALID_START_END_TIME = "10005";
    public static final String END_TIME_BEFORE_START_TIME = "10006";
    public static final String INVALID_PAGE_LIMIT = "10007";
    public static final String EMPTY_JWT = "20001";

}
