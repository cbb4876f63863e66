/*
 * Exposes one single-thread ExecutorService bean named singleThreaded, so tasks submitted to it
 * run one at a time in submission order.
 */
package com.selnenia.emc.nw.monitoring.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Service;

@Service
public class ExecutorServiceConfig {
    @Bean("singleThreaded")
    public ExecutorService singleThreadedExecutor(){
        return Executors.newSingleThreadExecutor();
    }
}
