/*
 * Receives the RabbitMQ client's callbacks for a recoverable connection or channel and only writes
 * an info line when a recovery starts and when it completes; it changes nothing.
 */
package com.selnenia.emc.nw.monitoring.messagequeue;

import com.rabbitmq.client.Recoverable;
import com.rabbitmq.client.RecoveryListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Logs the automatic recovery of the RabbitMQ channel that NetworkerRabbitMQConnection consumes on.
 */
public class RabbitMQRecoveryListener implements RecoveryListener {

	/**
	 * Uses the named logger "rabbitMQ", so these lines follow that logger's settings rather than
	 * the class name's.
	 */
	private static final Logger log = LogManager.getLogger("rabbitMQ");

	@Override
	public void handleRecoveryStarted(Recoverable recoverable) {
		log.info("RabbitMQ recovery started: {}", recoverable);
	}

	@Override
	public void handleRecovery(Recoverable recoverable) {
		log.info("RabbitMQ recovery completed: {}", recoverable);
	}
}
