/*
 * Opens a RabbitMQ consumer for Networker job messages once Spring has built this configuration,
 * and closes it on shutdown. createNetworkerListener builds a ConnectionFactory from the bound
 * properties and optionally sets up TLS through useSsl and
 * createDefaultSSLContextForClientConnections. It then declares a topic exchange and a durable
 * queue, binds them by topic and hands deliveries to the injected callback. When a step throws,
 * the connection is aborted and reAttemptInitialConnection schedules further
 * createNetworkerListener calls on the single-thread scheduler bean declared here. The fields
 * connection, channel, retryAttempt and isConnectionEstablished are shared between the startup
 * thread and that scheduler thread.
 */
package com.selnenia.emc.nw.monitoring.messagequeue;

import com.selnenia.emc.nw.monitoring.utils.SSLContextBuilder;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.Recoverable;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.PropertySource;
import org.springframework.context.annotation.PropertySources;
import org.springframework.core.annotation.Order;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

/**
 * Settings come from the external file named by the propertiesfile property, or
 * ./monitoring-app.properties when it is unset, and from rabbitMQ.properties on the classpath.
 */
@Configuration
@Order(5)
@PropertySources({ @PropertySource("file:${propertiesfile:./monitoring-app.properties}"),
			@PropertySource("classpath:rabbitMQ.properties")})
public class NetworkerRabbitMQConnection {

	@Autowired
	NetworkerRabbitMQCallback networkerRabbitMQCallback;

	private static final Logger log = LogManager.getLogger("rabbitMQ");

	@Autowired
	@Qualifier("networkerRabbitReconnect")
	ThreadPoolTaskScheduler threadPoolTaskScheduler;

	// Sent as the queue's x-expires argument only when positive. A value of 0 or less declares the
	// queue without it.
	@Value("${monitor.messaging.networker.queueTTL:600000}")
	private long networkerQueueTTL; // TTL in milliseconds; that is, 10 minutes by default

	@Value("${monitor.messaging.networker.server:localhost}")
	private String networkerServer; // Hostname (or IP address) of the Networker server

	// Takes precedence over queueMaxLengthBytes: when this is positive, the byte limit is not sent
	// at all. Both default to 0, which sends neither limit.
	@Value("${monitor.messaging.networker.maxLengthBytes:0}")
	private long queueMaxLength; // Maximum length of the rabbitmq queue, in messages (e.g. 1100)

	@Value("${monitor.messaging.networker.rabbitmq.default.maxLengthBytes:0}")
	private long queueMaxLengthBytes; // Maximum size of the RabbitMQ queue, in bytes (e.g. 256000)

	@Value("${monitor.messaging.networker.rabbitmq.default.overflowRejectPublish:false}")
	private String overflowRejectPublish; // Set the RabbitMQ queue 'x-overflow' policy to 'reject-publish'.

	@Value("${monitor.messaging.networker.rabbitmq.default.exchange:nsr-topics}")
	private String exchangeName;

	@Value("${monitor.messaging.networker.rabbitmq.default.topic:nsr.jobd.full-job-state}")
	private String topic;

	// Spring splits the comma-separated property into this array. useSsl then enables exactly
	// these suites on each TLS socket.
	@Value("${monitor.crypto.j.valid.ciphers:TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256}")
	private String[] cipherList;

	@Value("${monitor.messaging.networker.rabbitmq.default.username:guest}")
	private String username;

	@Value("${monitor.messaging.networker.rabbitmq.default.pwd:guest}")
	private String pwd;

	@Value("${monitor.messaging.networker.rabbitmq.default.port:5672}")
	private int port;

	@Value("${monitor.messaging.networker.rabbitmq.default.ssl.port:5671}")
	private int sslPort;

	// Pause the client library waits between automatic recovery attempts after an established
	// connection drops. connectionRetryIntervalMillis, by contrast, paces the initial-connection
	// retries.
	@Value("${monitor.messaging.networker.rabbitmq.recovery.interval:10000}")
	private long recoveryIntervalTimeoutMillis;

	@Value("${monitor.messaging.networker.rabbitmq.connection.timeout:5000}")
	private int connectionTimeoutMillis;

	// Checked against retryAttempt by the reconnect loop. With the default 20, there are at most
	// 20 further attempts after the first failed one.
	@Value("${monitor.messaging.networker.rabbitmq.connection.retry.attempt:20}")
	private int connectionRetryAttempt;

	@Value("${monitor.messaging.networker.rabbitmq.tls.protocol:TLSv1.2}")
	private String protocol;

	@Value("${monitor.messaging.networker.rabbitmq.client.cert:./cert.pem}")
	private String rabbitmqClientCertPath;

	@Value("${monitor.messaging.networker.rabbitmq.client.keystoreType:JKS}")
	private String keystoreType;

	// Selects sslPort (default 5671) over port (default 5672), and decides whether useSsl runs.
	@Value("${monitor.messaging.networker.rabbitmq.use.ssl:true}")
	private boolean useSSL;

	@Value("${monitor.messaging.networker.rabbitmq.connection.retry.interval:3000}")
	private long connectionRetryIntervalMillis;

	// Assigned on each attempt and read by shutdown. A failed attempt aborts this connection but
	// keeps the reference.
	private Connection connection = null;
	private Channel channel = null;
	// Number of failed attempts since the last success. reAttemptInitialConnection increments it,
	// and a successful listener creation resets it to 0.
	private int retryAttempt;
	// Set true on success and false on failure. The reconnect loop exits as soon as it reads true.
	private boolean isConnectionEstablished;

	@PreDestroy
	public void shutdown() {
		try {
			// Either connection is closed only while open: the channel's is usually this one.
			if (channel != null && channel.getConnection().isOpen()) {
				channel.getConnection().close();
			}
			if (connection != null && connection.isOpen()) {
				connection.close();
			}
		} catch (IOException e) {
			log.error("Unable to shutdown rabbit MQ ", e);
		}
	}

	// The first attempt runs on the thread creating this bean. A failure of the caught checked
	// kinds does not stop startup, because retries move to the scheduler.
	@PostConstruct
	public void afterInitialize() {
		createNetworkerListener();
	}
	
	public void createNetworkerListener() {
		// Example: with useSSL true and the defaults this is 5671; with useSSL false it is 5672.
		int rabbitPort = useSSL ? sslPort : port;
		// Every server gets the same fixed queue name.
		String networkerQueue = getQueueName(networkerServer);

		Map<String, Object> queueDeclareArguments = new HashMap<>();
		// RabbitMQ deletes the queue after it goes unused for this long. A monitor that stays away
		// longer gets a new queue from queueDeclare on reconnect.
		if(networkerQueueTTL > 0)
			queueDeclareArguments.put("x-expires", networkerQueueTTL);

		if (queueMaxLength > 0) {
			queueDeclareArguments.put("x-max-length", queueMaxLength);
		} else if (queueMaxLengthBytes > 0) {
			queueDeclareArguments.put("x-max-length-bytes", queueMaxLengthBytes);
		}

		// parseBoolean is true only for the text true, in any letter case. Values such as yes or 1
		// leave the broker's default overflow behaviour. Arguments that differ from an existing
		// queue of the same name make queueDeclare throw, which leads into the retry path.
		if (Boolean.parseBoolean(overflowRejectPublish)) {
			/*
			 * Once a queue is defined, queue properties/attributes CANNOT be modified
			 * (only delete the queue and re-create will work)
			 */
			queueDeclareArguments.put("x-overflow", "reject-publish");
		}
		try {
			ConnectionFactory connectionFactory = new ConnectionFactory();
			connectionFactory.setHost(networkerServer);
			connectionFactory.setPort(rabbitPort);
			connectionFactory.setUsername(username);
			connectionFactory.setPassword(pwd);
			connectionFactory.setVirtualHost("/");
			connectionFactory.setConnectionTimeout(connectionTimeoutMillis);
			// Automatic recovery reconnects a connection that drops after it was established.
			// Topology recovery re-declares the exchange, queue, binding and consumer on it. The
			// retry scheduler here covers only failures before that point.
			connectionFactory.setTopologyRecoveryEnabled(true);
			connectionFactory.setAutomaticRecoveryEnabled(true);
			connectionFactory.setNetworkRecoveryInterval(recoveryIntervalTimeoutMillis);
			// Requested heartbeat in seconds; the client and the broker negotiate the value
			// finally used.
			connectionFactory.setRequestedHeartbeat(60);

			if (useSSL) {
				useSsl(connectionFactory, networkerServer, rabbitPort);
			} else {
				log.info("SSL is disabled. Ignoring SSL TLS connection with server {} ", networkerServer);
			}

			// An unreachable host, refused credentials or a failed TLS handshake surfaces here as
			// IOException or TimeoutException.
			connection = connectionFactory.newConnection();
			channel = connection.createChannel();
			channel.exchangeDeclare(exchangeName, BuiltinExchangeType.TOPIC);
			// Durable, non-exclusive and not auto-deleted, with the arguments assembled above.
			channel.queueDeclare(networkerQueue, true, false, false, queueDeclareArguments);
			// Messages published to the exchange with routing keys matching topic reach this
			// queue.
			channel.queueBind(networkerQueue, exchangeName, topic);
			((Recoverable) channel).addRecoveryListener(new RabbitMQRecoveryListener());
			// Auto-acknowledge is on, so the broker drops each message at delivery. Only the
			// deliver callback comes from the injected component.
			channel.basicConsume(networkerQueue, true, networkerRabbitMQCallback, consumerTag -> {
			  // No-op cancel callback
			});
			log.info("{}: RabbitMQ consumer created: exchange={}, topic={}, queue={}, port={}, queueArgs={}", networkerServer, exchangeName, topic, networkerQueue, rabbitPort, queueDeclareArguments);
			updateRabbitServerStatus(networkerServer, true, System.currentTimeMillis());
			// Resetting the retry state here means a later failure starts counting from 1 again.
			isConnectionEstablished = true;
			retryAttempt = 0;
		}

		catch (IOException | TimeoutException | NoSuchAlgorithmException | KeyManagementException
				| KeyStoreException | CertificateException | UnrecoverableKeyException e) {
			log.error(
					"{}: Unable to create the RabbitMQ listener: port={}, exchange={}, topic={}, queue={}, queueArgs={}",
					networkerServer, rabbitPort, exchangeName, topic, networkerQueue, queueDeclareArguments, e);
			isConnectionEstablished = false;
			// a connection opened before a failed declare is closed before the next attempt
			if (connection != null) {
				// abort closes without throwing, so this cleanup cannot escape the handler.
				connection.abort();
			}
			// Here the status update receives the queue name, where the success path passes the
			// server name.
			updateRabbitServerStatus(networkerQueue, false, 0);
			// Each failure schedules one more retry task; reAttemptInitialConnection explains how
			// repeated failures add up.
			reAttemptInitialConnection();
		}
	}

	/**
	 * Return the name of the queue to consume from
	 * @param networkerServer  the networker server FQDN
	 * @return                 the queue name
	 */
	private String getQueueName(String networkerServer) {
		// Returns the same literal for every argument; the parameter is not read.
		return "nwui.jobd.#";
	}

	/**
	 * Configures the connectionFactory to use TLS with the configured protocol and cipher suites.
	 */
	private void useSsl(ConnectionFactory connectionFactory, String serverHostname, int rabbitSslPort)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException,
			IOException, UnrecoverableKeyException {
		log.info("Creating SSL connection to {} server on {} port using {} protocol ", serverHostname, rabbitSslPort,
				protocol);
		// useSslProtocol and setSocketFactory both use this one context. The configurator below
		// then limits every new socket to cipherList.
		SSLContext sslContext = createDefaultSSLContextForClientConnections();
		connectionFactory.useSslProtocol(sslContext);
		connectionFactory.setSocketFactory(sslContext.getSocketFactory());
		connectionFactory.setSocketConfigurator(socket -> {
			((SSLSocket) socket).setEnabledCipherSuites(cipherList);
		});
		// the broker's certificate must name networkerServer
		connectionFactory.enableHostnameVerification();
	}

	/**
	 * Creating SSL context using rabbit MQ client cert
	 */
	private SSLContext createDefaultSSLContextForClientConnections() throws NoSuchAlgorithmException,
			KeyManagementException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {
		SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
		sslContextBuilder.withProtocol(protocol);
		KeyStore keyStore = KeyStore.getInstance(keystoreType);
		// load(null, null) creates an empty in-memory keystore of keystoreType. The only file read
		// is the certificate.
		keyStore.load(null, null);
		CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
		try (InputStream stream = new FileInputStream(rabbitmqClientCertPath)) {
			Certificate trustedCert = certificateFactory.generateCertificate(stream);
			// The certificate is stored as a trusted entry only, without a private key, under a
			// fixed alias.
			keyStore.setCertificateEntry("MONITORING_SSL_CLIENT", trustedCert);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
			keyManagerFactory.init(keyStore, "".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// Trust managers built from this keystore accept a broker whose chain leads to the
			// loaded certificate.
			tmf.init(keyStore);
			sslContextBuilder.withKeyManagers(keyManagerFactory.getKeyManagers());
			sslContextBuilder.withTrustManagers(tmf.getTrustManagers());
		} catch (FileNotFoundException e) {
			// A missing certificate file is logged and not rethrown, so build() runs without the
			// managers set above. Other read or parse errors propagate to the caller.
			log.error("Failed to load RabbitMQ cert to properly init key and trust managers", e);
		}
		// The protocol set earlier applies even when the certificate could not be loaded.
		return sslContextBuilder.build();
	}

	// Only logs; the arguments are not stored. On success it gets the current time, and on failure
	// 0.
	public void updateRabbitServerStatus(String serverName, Boolean connectToRabbit, long lastRabbitCommunication) {
		log.info("Updating the  RabbitMQ connection status");
	}

	/*
	 * This is responsible for initial reconnection if there are
	 * any errors while making initial connection to Rabbit queue
	 */
	private void reAttemptInitialConnection() {
		// Incremented before scheduling, so after the first failure retryAttempt is 1.
		retryAttempt++;
		// The task starts 60 seconds later and sleeps connectionRetryIntervalMillis before each
		// attempt. Each failed attempt inside the loop increments the counter and queues yet
		// another task.
		threadPoolTaskScheduler.getScheduledExecutor().schedule(new Runnable() {
			@Override
			public void run() {
				try {
					// Example with the defaults 20 and 3000: the first task retries about every 3
					// seconds plus connect time, until success or until retryAttempt reaches 21.
					// The tasks queued meanwhile then fail this check and end without connecting.
					while (retryAttempt <= connectionRetryAttempt && !isConnectionEstablished) {
						Thread.sleep(connectionRetryIntervalMillis);
						log.info(" RabbitMQ reconnect: retries ={}",retryAttempt);
						createNetworkerListener();
					}
				} catch (InterruptedException ie) {
					// An interrupt ends this task's loop and leaves the counter unchanged.
					log.error(" RabbitMQ reconnect interrupted: retries ={}",retryAttempt);
				}
			}
		}, 60, TimeUnit.SECONDS);
	}


	// A pool size of 1 makes queued reconnect tasks run one after another, never together.
	// waitForTasksToCompleteOnShutdown lets a running retry finish when the context closes.
	// initialize() creates the executor that reAttemptInitialConnection reaches through
	// getScheduledExecutor.
	@Bean(name ="networkerRabbitReconnect")
	public ThreadPoolTaskScheduler networkerRabbitReconnectExecutor() {
		ThreadPoolTaskScheduler threadPoolTaskScheduler = new ThreadPoolTaskScheduler();
		threadPoolTaskScheduler.setPoolSize(1);
		threadPoolTaskScheduler.setWaitForTasksToCompleteOnShutdown(true);
		threadPoolTaskScheduler.setThreadNamePrefix("networkerRabbitReconnectThread");
		threadPoolTaskScheduler.initialize();
		return threadPoolTaskScheduler;
	}
}
