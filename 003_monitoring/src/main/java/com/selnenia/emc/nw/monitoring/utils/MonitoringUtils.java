/*
 * Validates monitoring query parameters and throws BadRequestException with a MessageCode at the
 * first failure.
 */
package com.selnenia.emc.nw.monitoring.utils;

import com.selnenia.emc.nw.common.DateUtils;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.monitoring.exception.BadRequestException;
import com.selnenia.emc.nw.monitoring.exception.RestException;

import java.util.Date;

public class MonitoringUtils {

    /**
     * Start and end must be given together; both absent passes. Each is parsed as a long and
     * converted by DateUtils.getDate. Start 2000 with end 1000 fails with
     * END_TIME_BEFORE_START_TIME, while equal times pass because before is strict.
     */
    public static void validateStartEndTime(String startTime, String endTime) throws RestException {
        //Invalid request - 10005
        if ((startTime != null && endTime == null) || (startTime == null && endTime != null)) {
            throw new BadRequestException(MessageCode.INVALID_START_END_TIME, null);
        } else if (startTime != null && endTime != null) {
            Date startT, endT;
            try {
                startT = DateUtils.getDate(Long.parseLong(startTime));
                endT = DateUtils.getDate(Long.parseLong(endTime));
            } catch (NumberFormatException nfe) {
                throw new BadRequestException(MessageCode.INVALID_START_END_TIME, null);
            }
            //Invalid request - 10006
            if (endT.before(startT)) {
                throw new BadRequestException(MessageCode.END_TIME_BEFORE_START_TIME, null);
            }
        }
    }

    public static void validateMonitoringRequest(MonitoringRequest request) throws RestException {

        validateStartEndTime(request.getStartTime(), request.getEndTime());

        //Invalid Request - 10007
        if (request.getPageNumber() > 0 && request.getPageLimit() < 1) {
            throw new BadRequestException(MessageCode.INVALID_PAGE_LIMIT, null);
        }
    }
}
