/*
 * Spring configuration bean that, once constructed, hands a startup task to the injected executor.
 * The task talks to nsrjobd over RabbitMQ in request-reply style. It opens a connection, using TLS
 * when useSSL is set, and publishes a getRootJobList request to the nsrjobd.reqrep queue with a
 * fresh correlation id and a server-named reply queue. It blocks until the matching reply arrives.
 * Each workflow job ID that jobsTreeUtil extracts from that reply drives a getJobTrees request the
 * same way, one at a time on the same channel. Each returned tree is built into a hierarchy and
 * passed to jobsHandler.processInitialJobs, and close() releases the connection kept in a field.
 */
package com.selnenia.emc.nw.monitoring.messagequeue;

import com.selnenia.emc.nw.monitoring.jobprocessing.NetworkerJobsHandler;
import com.selnenia.emc.nw.monitoring.utils.NetworkerJobsTreeUtils;
import com.selnenia.emc.nw.monitoring.utils.SSLContextBuilder;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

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
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeoutException;

import javax.annotation.PostConstruct;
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

/**
 * Request-reply client that fetches the root job list and the job trees from JobsDB at startup.
 *
 */
@Configuration
@Order(4)
@PropertySources({ @PropertySource("file:${propertiesfile:./monitoring-app.properties}"),
        @PropertySource("classpath:rabbitMQ.properties") })
public class NetworkerRabbitMQRequestReplyConnection implements AutoCloseable {

    // Receives each job tree hierarchy built from a getJobTrees reply.
    @Autowired
    NetworkerJobsHandler jobsHandler;

    // Pretty-prints replies for debug logs, extracts workflow job IDs from the root list and
    // builds job tree hierarchies.
    @Autowired
    NetworkerJobsTreeUtils jobsTreeUtil;

    // Runs the fetch task submitted by afterInitialize.
    @Autowired
    @Qualifier ("singleThreaded")
    ExecutorService executorService;

    private final static Logger logger = LogManager.getLogger("request-reply");

    public static final String EXCHANGE_NAME = "";
    // Routing key for every request, both getRootJobList and getJobTrees.
    public static final String QUEUE_NAME = "nsrjobd.reqrep";
    public static final String ROUTING_KEY = "";

    // Assigned only when newConnection succeeds; stays unassigned on failure, which makes
    // getRootJobList skip all requests and makes close() do nothing.
    private Connection connection = null;

    // Broker host; also the name the broker certificate is checked against when TLS is on.
    @Value("${monitor.messaging.networker.server:localhost}")
    private String networkerServer;

    @Value("${monitor.messaging.networker.rabbitmq.default.username:guest}")
    private String username;

    @Value("${monitor.messaging.networker.rabbitmq.default.pwd:guest}")
    private String pwd;

    // Used only when useSSL is true; otherwise plainPort is used, e.g. 5671 versus 5672 with the
    // defaults.
    @Value("${monitor.messaging.networker.rabbitmq.default.ssl.port:5671}")
    private int port;

    @Value("${monitor.messaging.networker.rabbitmq.default.port:5672}")
    private int plainPort;


    @Value("${monitor.messaging.networker.rabbitmq.tls.protocol:TLSv1.2}")
    private String protocol;

    // Path of an X.509 certificate file that is loaded into both the key and trust managers.
    @Value("${monitor.messaging.networker.rabbitmq.client.cert:./cert.pem}")
    private String rabbitmqClientCertPath;

    // Type of the in-memory key store that holds only the loaded certificate.
    @Value("${monitor.messaging.networker.rabbitmq.client.keystoreType:JKS}")
    private String keystoreType;



    @Value("${monitor.messaging.networker.rabbitmq.use.ssl:true}")
    private boolean useSSL;

    // Spring splits the comma-separated property into one array element per cipher suite name.
    @Value("${monitor.crypto.j.valid.ciphers:TLS_ECDHE_RSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_RSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_256_GCM_SHA384,TLS_RSA_WITH_AES_256_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA256,TLS_RSA_WITH_AES_128_CBC_SHA,TLS_ECDHE_ECDSA_WITH_AES_256_GCM_SHA384,TLS_ECDHE_ECDSA_WITH_AES_256_CBC_SHA384,TLS_ECDHE_ECDSA_WITH_AES_128_GCM_SHA256,TLS_ECDHE_ECDSA_WITH_AES_128_CBC_SHA256}")
    private String[] cipherList;



    // Because the class is a @Configuration, calls to this method from getMapFromJSON go through
    // Spring's proxy and return the container's mapper instead of a new one each time.
    @Bean
    ObjectMapper getObjectMapper() {
        return new ObjectMapper();
    }

    /**
     * Converts JSON to a Map; returns an empty map if parsing fails.
     */
    public Map<String, Object> getMapFromJSON(String val) {
        Map<String, Object> map = new HashMap<>();
        try {
            // Nested JSON objects become nested maps, e.g. {"a":1} yields a map with key "a" and
            // Integer value 1.
            map = getObjectMapper().readValue(val, new TypeReference<HashMap<String, Object>>() {
            });
        } catch (Exception e) {
            // The error is logged and swallowed, so callers detect bad JSON only by the empty map.
            logger.error(e);
        }
        return map;
    }


    @PostConstruct
    public void afterInitialize() {
        // Checked exceptions from the fetch are only logged; nothing retries the fetch.
        Runnable task = () -> {
            try {
                getRootJobList();
            } catch (IOException | InterruptedException e) {
                logger.error(e);
            }
        };
        executorService.execute(task);
    }

    public void getRootJobList() throws IOException, InterruptedException{

        Channel channel = null;
        String requestQueueName = QUEUE_NAME;

        ConnectionFactory connFactory = new ConnectionFactory();
        logger.debug(
                "networkerServer: " + networkerServer + " username: " + username + " port: " + port);
        connFactory.setHost(networkerServer);
        connFactory.setVirtualHost("/");
        connFactory.setUsername(username);
        connFactory.setPassword(pwd);
        // The port is chosen here, before TLS is configured, so the plain port is never combined
        // with TLS.
        connFactory.setPort(useSSL ? port : plainPort);
        try {
            if (useSSL) {
                // TLS must be set on the factory before newConnection, because the connection
                // takes its socket settings from the factory.
                useSsl(connFactory, networkerServer, port);
            }

            connection = connFactory.newConnection();

        } catch (IOException | TimeoutException | NoSuchAlgorithmException | KeyManagementException
                | KeyStoreException | CertificateException | UnrecoverableKeyException exception) {
            // Failure leaves the connection field unassigned and execution falls through to the
            // null check below.
            logger.error("{}: Unable to create the RabbitMQ listener: port={}, queue={}. ",
                    networkerServer, port, requestQueueName, exception);
        }

        // Without a connection no request is sent and the method returns normally.
        if(connection != null){


            channel = connection.createChannel();


            logger.info("Fetching getRootJobList from JobsDB");
            String requestBody = "{\"version\":3,\"more\":0}";

          //Specify the action to be perfomed on the nsrjobd for request
            String type = "getRootJobList";
          //Request Id for the Request Response protocol
            String corrId = UUID.randomUUID().toString();
          //Response queue where the nsrjobd should publish the response
            String replyQueueName = channel.queueDeclare().getQueue();

            AMQP.BasicProperties props = new AMQP.BasicProperties
                    .Builder()
                    .correlationId(corrId)
                    .replyTo(replyQueueName)
                    .type(type)
                    .build();


            channel.basicPublish(EXCHANGE_NAME, requestQueueName,
                    props, requestBody.getBytes("UTF-8"));

            // Capacity one: offer never blocks the consumer callback, and any extra matching
            // delivery is dropped once the slot is full.
            final BlockingQueue<String> response = new ArrayBlockingQueue<>(1);

            // Register consumer to fetch the Root Job List and Process the Job Trees present in the JOBSDB
            String ctag = channel.basicConsume(replyQueueName, true,
                    (consumerTag, delivery) -> {
                        // Deliveries carrying another correlation id are ignored and never reach
                        // the queue.
                        if (delivery.getProperties().getCorrelationId().equals(corrId)) {
                            response.offer(new String(delivery.getBody(), "UTF-8"));
                        }
                    },  consumerTag -> {
                    });
            // take() blocks, until a response is available
            String result = response.take();
            // Cancelling after the first reply stops further deliveries to this callback.
            channel.basicCancel(ctag);
            logger.debug(jobsTreeUtil.printJSONJobTree(result));
            logger.info("Successfully fetched getRootJobList from JobDB");
            List<Integer> workflowJobIds = null;
            if(result != null){
                // A parse failure gives an empty map, which the next check treats as nothing to
                // fetch.
                Map<String, Object> map = getMapFromJSON(result);

                if(map != null && !map.isEmpty()){
                    workflowJobIds = jobsTreeUtil.getWorkflowJobIDsFromRootJobs(map);
                    if(workflowJobIds != null && !workflowJobIds.isEmpty()){
                        // The request type is reused and switched for every job tree request.
                        type = "getJobTrees";
                        for(Integer entry : workflowJobIds){
                            logger.debug("Fetching getJobTrees for JobID: " +  entry.toString());
                            StringBuilder requestBuilder = new StringBuilder();
                            // For job ID 42 this builds {"version":2,"more":0,"jobId":[42]}.
                            requestBuilder.append("{\"version\":2,\"more\":0,\"jobId\":[").append(entry.intValue()).append("]}");

                            String jobTreeCorrId = UUID.randomUUID().toString();

                            // A separate server-named reply queue per job ID keeps the replies of
                            // different requests apart.
                            String replyQueueNameJobTree = channel.queueDeclare().getQueue();

                            AMQP.BasicProperties jobTreeProps = new AMQP.BasicProperties
                                    .Builder()
                                    .correlationId(jobTreeCorrId)
                                    .replyTo(replyQueueNameJobTree)
                                    .type(type)
                                    .build();


                            channel.basicPublish(EXCHANGE_NAME, requestQueueName,
                                    jobTreeProps, requestBuilder.toString().getBytes("UTF-8"));

                            final BlockingQueue<String> jobTreeResponse = new ArrayBlockingQueue<>(1);


                            String jobTreeCtag = channel.basicConsume(replyQueueNameJobTree, true,
                                    (consumerTag, delivery) -> {
                                        if (delivery.getProperties().getCorrelationId().equals(jobTreeCorrId)) {
                                            jobTreeResponse.offer(new String(delivery.getBody(), "UTF-8"));
                                        }
                                    },  consumerTag -> {
                                    });

                            // Requests run strictly in sequence: the next job ID is published only
                            // after this reply is taken.
                            String jobTreeResult = jobTreeResponse.take();
                            channel.basicCancel(jobTreeCtag);


                            logger.debug(jobsTreeUtil.printJSONJobTree(jobTreeResult));
                            // A failure while building or processing one tree is logged, and the
                            // loop moves on to the next job ID.
                            try {
                                if(jobTreeResult != null){
                                    Map<String, Object> jobTreeMap = getMapFromJSON(jobTreeResult);

                                    List<Map<String, Object>> rootJobTree = jobsTreeUtil.buildJobTreeHierarchy(jobTreeMap);
                                     // A null hierarchy is skipped and never reaches the handler.
                                     if(rootJobTree != null) {
                                     //Process the Job Trees
                                         jobsHandler.processInitialJobs(rootJobTree);
                                     }
                                }
                            }
                            catch (Exception e) {
                                logger.error(e);
                            }


                        }
                        logger.info("Successfully fetched Job Trees for the all the root jobs");


                    }

                }
            }


        }
    }

    // Closing the AMQP connection also closes the channel opened in getRootJobList.
    @Override
    public void close() throws Exception {

        if (connection != null) {
            connection.close();
        }
    }

    // Applies one SSLContext to the factory both as the SSL protocol and as the socket factory,
    // then limits each socket to cipherList and turns on hostname verification against
    // serverHostname.
    private void useSsl(ConnectionFactory connectionFactory, String serverHostname, int rabbitSslPort)
            throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {

        logger.info("Creating SSL connection to {} server on {} port using {} protocol ", serverHostname, rabbitSslPort,
                protocol);

        SSLContext sslContext = createDefaultSSLContextForClientConnections();

        connectionFactory.useSslProtocol(sslContext);

        connectionFactory.setSocketFactory(sslContext.getSocketFactory());

        // Restrict the socket to the configured cipher suites
        connectionFactory.setSocketConfigurator(socket -> ((SSLSocket) socket).setEnabledCipherSuites(cipherList));

        // the broker's certificate must name networkerServer
        connectionFactory.enableHostnameVerification();

    }

    // Puts the certificate from rabbitmqClientCertPath into an empty in-memory key store and
    // initializes key and trust manager factories from that store. The builder gets the protocol
    // in every case; if the file is missing, it gets no managers.
    private SSLContext createDefaultSSLContextForClientConnections() throws NoSuchAlgorithmException,
            KeyManagementException, KeyStoreException, CertificateException, IOException, UnrecoverableKeyException {

        SSLContextBuilder sslContextBuilder = new SSLContextBuilder();
        // Set protocol for this connection
        sslContextBuilder.withProtocol(protocol);

        KeyStore keyStore = KeyStore.getInstance(keystoreType);
        // Loading with null input makes an empty store; a KeyStore must be loaded before entries
        // can be added.
        keyStore.load(null, null);
        CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        // Try-with-resources closes the certificate stream whether or not parsing succeeds.
        try (InputStream stream = new FileInputStream(rabbitmqClientCertPath)) {
            Certificate trustedCert = certificateFactory.generateCertificate(stream);
            keyStore.setCertificateEntry("MONITORING_SSL_CLIENT", trustedCert);
            KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
            keyManagerFactory.init(keyStore, "".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Initialized from this store, the trust manager takes its trust anchors from the
            // single certificate entry.
            tmf.init(keyStore);

            // Trust only the configured certificate
            sslContextBuilder.withKeyManagers(keyManagerFactory.getKeyManagers());
            sslContextBuilder.withTrustManagers(tmf.getTrustManagers());

        } catch (FileNotFoundException e) {
            logger.error("Failed to load RabbitMQ cert to properly init key and trust managers", e);
        }

        // The context is built even after a missing-file error, with only the protocol set.
        return sslContextBuilder.build();
    }



}
