/*
 * Receives RabbitMQ deliveries of Networker job messages, decodes each body as UTF-8 JSON into a
 * map and passes that map to NetworkerJobsHandler.processReceivedJobs. The parsing and hand-off
 * run on the injected executor instead of the consumer thread. Any error in that work is logged
 * and the message is dropped. The cancel and shutdown-signal callbacks do nothing. The class also
 * declares the ObjectMapper bean, and getMapFromJSON parses through it.
 */
package com.selnenia.emc.nw.monitoring.messagequeue;

import com.selnenia.emc.nw.monitoring.jobprocessing.NetworkerJobsHandler;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.CancelCallback;
import com.rabbitmq.client.ConsumerShutdownSignalCallback;
import com.rabbitmq.client.DeliverCallback;
import com.rabbitmq.client.Delivery;
import com.rabbitmq.client.ShutdownSignalException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Bean;
import org.springframework.stereotype.Component;

/**
 * Custom handler to process the ongoing message from networker server.
 */
@Component
public class NetworkerRabbitMQCallback implements DeliverCallback, CancelCallback, ConsumerShutdownSignalCallback {

  @Autowired
  private NetworkerJobsHandler nwJobsHandler;

  @Autowired
  @Qualifier("singleThreaded")
  ExecutorService executorService;

  private static final Logger logger = LogManager.getLogger("rabbitMQ");

  @Bean
  ObjectMapper objectMapper() {
    return new ObjectMapper();
  }

  /**
   * Returns an empty map, after logging, when the text cannot be read as a JSON object. It returns
   * null for the JSON literal null, because readValue yields null for that token.
   */
  public Map<String,Object> getMapFromJSON(String val) {
    Map<String, Object> map = new HashMap<>();
    try {
      map = objectMapper().readValue(val, new TypeReference<HashMap<String,Object>>(){});
    }catch (Exception e) {
      logger.error(e);
    }
    return map;
  }

  @Override
  public void handle(String consumerTag, Delivery message) throws IOException {

    /*
     * It is important that consumer callbacks execute quickly and not block, otherwise a connection will be blocked too.
     * The delivery is therefore processed on the injected executor service.
     */

    Runnable task = () -> {
      try {
        String received = new String(message.getBody(), "UTF-8");
        if (received != null) {
          Map<String, Object> map = getMapFromJSON(received);
          // Only the null case is filtered here. A body of null reaches no handler, while a
          // malformed body still sends an empty map to processReceivedJobs.
          if (map != null) {
            logger.debug("======== RabbitMQ Publish =======");
            logger.debug(map.toString());
            nwJobsHandler.processReceivedJobs(map);
          }
        }
      } catch (Exception e) {
        // Handler failures end here, so the task finishes quietly. Because consumption uses
        // auto-acknowledge, the message is not redelivered.
        logger.error(e);
      }
    };
    // handle returns as soon as the task is queued, which keeps the consumer thread free for the
    // next delivery.
    executorService.execute(task);
  }

  /**
   * Cancel notifications are ignored. basicConsume in NetworkerRabbitMQConnection passes its own
   * lambda as the cancel callback, and it registers no shutdown callback.
   */
  @Override
  public void handle(String consumerTag) throws IOException {

  }

  @Override
  public void handleShutdownSignal(String consumerTag, ShutdownSignalException sig) {

  }
}
