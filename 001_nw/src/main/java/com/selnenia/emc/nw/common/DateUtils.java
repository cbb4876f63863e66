/*
 * Static helpers that parse timestamp strings, measure the gap between two dates in milliseconds,
 * check collections and maps for emptiness while treating null as empty, and turn a monitoring
 * request's filter entries into a map of value lists. statusListForLongJobs builds on
 * convertFilterArrayToMap and the emptiness checks to decide which of Running and Pending to
 * return. The two formatters are shared static state and are only used through clones.
 */
package com.selnenia.emc.nw.common;

import com.selnenia.emc.nw.model.KeyValue;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.util.Constant;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DateUtils {
    /**
     * "Z" parses offsets written as +0530. The second pattern's "XXX" also accepts +05:30 and a
     * literal Z, so getDate tries both. SimpleDateFormat is not thread-safe, so each parse uses a
     * copy.
     */
    static SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");

    static SimpleDateFormat simpleDateFormat2 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");

    public static Date getDate(long date) {
        return new Date(date);
    }

    /**
     * Returns null for null input and the current time for an empty string. Otherwise it tries the
     * first pattern and falls back to the second. When both fail, it prints the first pattern's
     * error and returns null.
     */
    public static Date getDate(String date) {
        Date parsedDate = null;
        if (date != null) {
            try {
                if (date.isEmpty()) {
                    parsedDate = new Date();
                } else {
                    parsedDate = ((SimpleDateFormat) simpleDateFormat.clone()).parse(date);
                }
            } catch (ParseException e) {
                try {
                    parsedDate = ((SimpleDateFormat) simpleDateFormat2.clone()).parse(date);
                } catch (ParseException e1) {
                    e.printStackTrace();
                }
            }
        }
        return parsedDate;
    }
    
    /**
     * Returns the absolute gap in milliseconds, so argument order does not matter: start 5000 and
     * end 2000 give 3000. A null start gives 0, and a null end measures up to the current time.
     */
    public static long diffBetweenDates(Date startTime, Date endTime) {
        long diff = 0;
        if (startTime != null) {
            if (endTime == null) {
                Date currentDate = GregorianCalendar.getInstance().getTime();
                diff = Math.abs(currentDate.getTime() - startTime.getTime());
            } else {
                diff = Math.abs(endTime.getTime() - startTime.getTime());
            }
        }
        return diff;
    }

    public static Date now() {
        Date currentDate = null;
        try {
            currentDate = new Date();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentDate;
    }

    /**
     * Null counts as empty here and in isMapEmpty, so callers need no separate null check.
     */
    public static boolean isEmpty(Collection<?> collection) {
        if (null == collection || collection.isEmpty())
            return true;
        else
            return false;
    }

    public static boolean isMapEmpty(Map<?, ?> map) {
        if (null == map || map.isEmpty())
            return true;
        else
            return false;
    }
    
    /**
     * Groups filter entries by key, keeping value order and duplicates. For example,
     * status=Running, status=Failed and name=x give {status=[Running, Failed], name=[x]}. It
     * returns null rather than an empty map when the request or its filter is null or the filter
     * has no entries, so callers test the result with isMapEmpty.
     */
    public static Map<String, List<String>> convertFilterArrayToMap(MonitoringRequest request) {
        Map<String, List<String>> status = null;
        if (request != null && request.getFilter() != null) {
            List<KeyValue> keyValues = Arrays.asList(request.getFilter());
            if (!DateUtils.isEmpty(keyValues)) {
                status = new HashMap<String, List<String>>();
                for (KeyValue keyValue : keyValues) {
                    if (status.get(keyValue.getKey()) != null)
                        status.get(keyValue.getKey()).add(keyValue.getValue());
                    else {
                        List<String> list = new ArrayList<String>();
                        list.add(keyValue.getValue());
                        status.put(keyValue.getKey(), list);
                    }
                }
            }
        }
        return status;
    }


    public static List<NetworkerJobStatus.JobStatus> statusListForLongJobs(MonitoringRequest request){
        List<NetworkerJobStatus.JobStatus> longJobStatus = new ArrayList<>();
        Map<String, List<String>> filter = convertFilterArrayToMap(request);
        if (!DateUtils.isMapEmpty(filter) && !DateUtils.isEmpty(filter.get(Constant.EntityColumn.STATUS))) {
            List<String> status = filter.get(Constant.EntityColumn.STATUS);
            // Keeps only values equal to Running or Pending, ignoring case, in filter order and
            // with repeats: running, Failed, PENDING gives [Running, Pending]. A status filter
            // naming only other statuses yields an empty list.
            for(String string : status) {
                if(NetworkerJobStatus.JobStatus.Running.name().equalsIgnoreCase(string)
                        || NetworkerJobStatus.JobStatus.Pending.name().equalsIgnoreCase(string)){
                    longJobStatus.add(NetworkerJobStatus.JobStatus.Running.name().equalsIgnoreCase(string)
                            ? NetworkerJobStatus.JobStatus.Running : NetworkerJobStatus.JobStatus.Pending);
                }
            }
        }else{ //Default
            // Reached when there is no filter or no status entries, in which case both Running and
            // Pending are returned.
            longJobStatus.add(NetworkerJobStatus.JobStatus.Running);
            longJobStatus.add(NetworkerJobStatus.JobStatus.Pending);
        }
        return longJobStatus;
    }
}
