// STAND-IN for the backup server's job daemon (not the real program): see the class comment.
package com.selnenia.emc.nw.stubs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.BuiltinExchangeType;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * STAND-IN for the backup server's job daemon, which is a server that commands other machines and
 * is not rebuilt here. Everything it sends is computed from a job-state JSON file (rootJobs and
 * orphanJobs with nested childJobs):
 * <ul>
 * <li>{@code serve <file> <broker cert PEM>} answers requests on queue nsrjobd.reqrep by their
 * AMQP type: getRootJobList with the file's root and orphan jobs, getJobTrees ({"jobId":[n]}) with
 * the jobs of tree n as a flat orphanJobs list carrying parentJobId;</li>
 * <li>{@code publish <file> <broker cert PEM>} publishes the file as one job-state message to
 * exchange nsr-topics, routing key nsr.jobd.full-job-state.</li>
 * </ul>
 * It talks to the broker on localhost over TLS (port 5671, or a fourth argument).
 */
public class JobDaemonStandIn {

	public static final String QUEUE = "nsrjobd.reqrep";
	public static final String EXCHANGE = "nsr-topics";
	public static final String TOPIC = "nsr.jobd.full-job-state";

	private static final ObjectMapper MAPPER = new ObjectMapper();

	public static void main(String[] args) throws Exception {
		Connection connection = connect(args[2], args.length > 3 ? Integer.parseInt(args[3]) : 5671);
		if ("publish".equals(args[0])) {
			publish(connection, new File(args[1]));
			connection.close();
		} else {
			serve(connection, new File(args[1]));
		}
	}

	public static Connection connect(String brokerCertPem, int port) throws Exception {
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		try (InputStream in = new FileInputStream(brokerCertPem)) {
			trusted.setCertificateEntry("broker", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trusted);
		SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
		sslContext.init(null, tmf.getTrustManagers(), null);

		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost("localhost");
		factory.setPort(port);
		factory.useSslProtocol(sslContext);
		return factory.newConnection("job daemon stand-in");
	}

	public static void publish(Connection connection, File jobState) throws Exception {
		Channel channel = connection.createChannel();
		channel.exchangeDeclare(EXCHANGE, BuiltinExchangeType.TOPIC);
		channel.basicPublish(EXCHANGE, TOPIC, null, Files.readAllBytes(jobState.toPath()));
		channel.close();
	}

	/** Answers every request from the file as it is at that moment. */
	public static void serve(Connection connection, File jobState) throws Exception {
		Channel channel = connection.createChannel();
		channel.queueDeclare(QUEUE, false, false, false, null);
		channel.basicConsume(QUEUE, true, (tag, request) -> {
			AMQP.BasicProperties props = request.getProperties();
			byte[] reply = answer(props.getType(), request.getBody(), jobState);
			channel.basicPublish("", props.getReplyTo(),
					new AMQP.BasicProperties.Builder().correlationId(props.getCorrelationId()).build(), reply);
		}, tag -> {
		});
	}

	@SuppressWarnings("unchecked")
	static byte[] answer(String type, byte[] request, File jobState) throws java.io.IOException {
		Map<String, Object> state = MAPPER.readValue(jobState, Map.class);
		List<Map<String, Object>> topJobs = new ArrayList<>(jobs(state.get("rootJobs")));
		topJobs.addAll(jobs(state.get("orphanJobs")));
		Map<String, Object> reply = new LinkedHashMap<>();
		if ("getRootJobList".equals(type)) {
			for (String key : new String[] { "rootJobs", "orphanJobs" }) {
				List<Map<String, Object>> list = new ArrayList<>();
				for (Map<String, Object> job : jobs(state.get(key))) {
					Map<String, Object> top = new LinkedHashMap<>(job);
					top.remove("childJobs");
					list.add(top);
				}
				reply.put(key, list);
			}
		} else if ("getJobTrees".equals(type)) {
			List<Object> ids = (List<Object>) MAPPER.readValue(request, Map.class).get("jobId");
			List<Map<String, Object>> flat = new ArrayList<>();
			for (Map<String, Object> job : topJobs) {
				if (ids.contains(job.get("jobId"))) {
					flatten(job, 0, flat);
				}
			}
			reply.put("orphanJobs", flat);
		}
		return MAPPER.writeValueAsBytes(reply);
	}

	private static void flatten(Map<String, Object> job, Object parentJobId, List<Map<String, Object>> flat) {
		Map<String, Object> copy = new LinkedHashMap<>(job);
		copy.remove("childJobs");
		copy.put("parentJobId", parentJobId);
		flat.add(copy);
		for (Map<String, Object> child : jobs(job.get("childJobs"))) {
			flatten(child, job.get("jobId"), flat);
		}
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> jobs(Object list) {
		return list == null ? new ArrayList<>() : (List<Map<String, Object>>) list;
	}
}
