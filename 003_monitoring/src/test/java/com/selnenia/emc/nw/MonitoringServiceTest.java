/*
 * Runs the whole service on a random HTTPS port against a real database and broker, and drives it
 * only through its REST API, its message queue and the MonitoringAppUtil tool. A static block
 * prepares the keystore copy, the trust store and AuthcStandIn before Spring starts.
 * JobDaemonStandIn then answers the start-up fetch, and @BeforeEach waits once until that data is
 * stored. Most tests read the shared data and may run in any order, but the two @Order tests
 * delete every row and stop the service, so they must stay last.
 */
package com.selnenia.emc.nw;

import static org.assertj.core.api.Assertions.assertThat;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.selnenia.emc.nw.model.MonitoringRequest;
import com.selnenia.emc.nw.model.Workflow;
import com.selnenia.emc.nw.model.util.PurgeDBEntries;
import com.selnenia.emc.nw.repositories.impl.CustomActionRepositoryImpl;
import com.selnenia.emc.nw.repositories.impl.CustomClientRepositoryImpl;
import com.selnenia.emc.nw.repositories.impl.CustomJobsRepositoryImpl;
import com.selnenia.emc.nw.repositories.impl.CustomSessionRepositoryImpl;
import com.selnenia.emc.nw.repositories.impl.CustomWorkflowRepositoryImpl;
import com.selnenia.emc.nw.stubs.AuthcStandIn;
import com.selnenia.emc.nw.stubs.JobDaemonStandIn;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import javax.persistence.EntityManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.web.server.LocalServerPort;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.context.TestExecutionListeners;
import org.springframework.test.context.TestExecutionListeners.MergeMode;
import org.springframework.test.context.support.DependencyInjectionTestExecutionListener;
import org.springframework.test.util.AopTestUtils;
import org.springframework.test.util.ReflectionTestUtils;

/**
 * The service's jobs through HTTPS, the registered interceptors and AuthC (the stand-in), with the
 * real PostgreSQL and RabbitMQ. Data arrives the way it does in use: the start-up fetch from the
 * job daemon stand-in (startup-state.json) and job-state messages. Needs ./run.sh setup first.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {
		"server.ssl.key-store=target/test-keystore/monitoring.p12",
		"nwui.datasource.path=target/test-keystore",
		"datasource.url=jdbc:postgresql://localhost:5432/monitoring_test",
		"spring.jpa.hibernate.ddl-auto=create-drop",
		"monitoring.data.retention.period.days=36500",
		"monitor.messaging.networker.rabbitmq.client.cert=../local/tls/rabbitmq.pem" })
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
// injection only: the last test stops the service, after which no listener may ask for its context
@TestExecutionListeners(listeners = DependencyInjectionTestExecutionListener.class, mergeMode = MergeMode.REPLACE_DEFAULTS)
class MonitoringServiceTest {

	// Resolved against the working directory; the key, trust and broker certificate files of every
	// test come from here.
	static final String TLS = "../local/tls/";
	// The only token AuthcStandIn is started to accept; call() sends it on every request.
	static final String TOKEN = "test-token";
	static final ObjectMapper JSON = new ObjectMapper();
	// Port 0 lets the system choose this in the static block; it is then sent as
	// X-NW-AUTHC-BASE-URL.
	static int authcPort;
	// One connection is opened before Spring starts and kept for the whole class, and the tests
	// publish job-state messages through it.
	static Connection broker;

	static {
		// Runs once at class load, before Spring builds the context, because the service reads
		// these files and system properties while it starts. Any failure becomes an
		// IllegalStateException, which stops the whole class.
		try {
			// a copy of the service keystore, with a DB password file that start-up moves into it
			Path dir = Files.createDirectories(Paths.get("target/test-keystore"));
			Files.copy(Paths.get(TLS + "monitoring.p12"), dir.resolve("monitoring.p12"), StandardCopyOption.REPLACE_EXISTING);
			// The file holds the password Base64-encoded;
			// startupMovesTheDBPasswordFileIntoTheKeystore later checks that start-up removed it
			// and that the keystore yields the same password.
			Files.write(dir.resolve("nwuidb.conf"), Base64.getEncoder().encode("test-db-secret".getBytes()));
			// AuthcApi trusts the AuthC stand-in through the JVM's trust store
			System.setProperty("javax.net.ssl.trustStore", new File(TLS + "authc-trust.p12").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
			// The port actually bound is read back and allowed through
			// monitoring.authc.allowed.urls, so that this server is the one the service may ask.
			authcPort = AuthcStandIn.start(0, TLS + "authc.p12", "changeit", List.of(TOKEN)).getAddress().getPort();
			System.setProperty("monitoring.authc.allowed.urls", "localhost:" + authcPort);
			// Connects with the same certificate file that the properties give the service as its
			// RabbitMQ client certificate.
			broker = JobDaemonStandIn.connect(TLS + "rabbitmq.pem", 5671);
			Channel channel = broker.createChannel();
			// If the purge fails with an IOException, for example because no queue of that name
			// exists, set-up carries on; the catch only skips this cleanup.
			try {
				channel.queuePurge("nwui.jobd.#"); // messages left by a run without a consumer
			} catch (java.io.IOException absent) {
			}
			// Set up to answer the service's start-up fetch with startup-state.json before Spring
			// starts, so the very first fetch finds an answer.
			JobDaemonStandIn.serve(broker, resource("startup-state.json"));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// The embedded server's random port. send() builds every URL from it, and the shutdown test
	// writes it into the tool's properties file.
	@LocalServerPort
	int port;

	// Gives the last two tests the start-up time and whether the service is still active.
	@Autowired
	ConfigurableApplicationContext context;

	@Autowired
	PurgeDBEntries purge;

	// Handed to repositories built inside a test, so that a count can be the first query such a
	// repository runs.
	@Autowired
	EntityManager entityManager;

	@Autowired
	CustomWorkflowRepositoryImpl workflowRepository;

	HttpClient http;

	// Static because JUnit makes a new instance for each test; this way the wait for the start-up
	// data runs only once per class.
	static boolean fetched;

	static File resource(String name) throws Exception {
		return new File(MonitoringServiceTest.class.getResource("/" + name).toURI());
	}

	@BeforeEach
	void startupFetchDone() throws Exception {
		// The client trusts the certificate in the service's own keystore, so it accepts the
		// service's HTTPS certificate; a new client is built before each test.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		keyStore.load(new FileInputStream(TLS + "monitoring.p12"), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(null, tmf.getTrustManagers(), null);
		http = HttpClient.newBuilder().sslContext(ssl).build();
		// the last tree of the start-up fetch is stored once its client is
		if (!fetched) {
			// await polls for up to about 30 s, and the flag is set only after it succeeds, so a
			// failed wait is tried again before the next test.
			await(() -> get("/clients/2201_c3"), d -> d.has("clientName"));
			fetched = true;
		}
	}

	// Builds an HTTPS request under /monitoring on the random port, and a null body sends no body.
	// headers must come as name, value pairs, because an odd count overruns the array at headers[i
	// + 1].
	HttpResponse<String> send(String method, String path, String body, String... headers) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("https://localhost:" + port + "/monitoring" + path))
				.header("Content-Type", "application/json")
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		for (int i = 0; i < headers.length; i += 2) {
			request.header(headers[i], headers[i + 1]);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	// Sends the token, a session id and the AuthC address the JWT check needs, and returns only
	// the data field. path never returns null, so an error body gives a missing node whose has()
	// is false.
	JsonNode call(String method, String path, String body) throws Exception {
		HttpResponse<String> response = send(method, path, body, "Authorization", "Bearer " + TOKEN,
				"SESSION_ID", "test-session", "X-NW-AUTHC-BASE-URL", "localhost:" + authcPort);
		return JSON.readTree(response.body()).path("data");
	}

	JsonNode get(String path) throws Exception {
		return call("GET", path, null);
	}

	JsonNode post(String path, String body) throws Exception {
		return call("POST", path, body);
	}

	interface Call {
		JsonNode run() throws Exception;
	}

	// Runs the call once, then retries every 200 ms while done is false, at most 150 more times
	// (about 30 s). The final assertion puts the last result into its message, so a timeout shows
	// what was seen.
	static JsonNode await(Call call, Predicate<JsonNode> done) throws Exception {
		JsonNode result = call.run();
		for (int i = 0; i < 150 && !done.test(result); i++) {
			Thread.sleep(200);
			result = call.run();
		}
		assertThat(done.test(result)).as("awaited %s", result).isTrue();
		return result;
	}

	// Collects one text per array element: the named field's text, or the element's own text when
	// field is null, as for the lists of unique names. A missing field gives an empty string.
	static List<String> values(JsonNode nodes, String field) {
		List<String> values = new ArrayList<>();
		nodes.forEach(node -> values.add(field == null ? node.asText() : node.path(field).asText()));
		return values;
	}

	// Looks the code up in the messages bundle of the JVM's default locale and fills in its
	// {0}-style placeholders; for example, code 10002 with 999999.
	static String bundle(String code, Object... args) {
		return MessageFormat.format(ResourceBundle.getBundle("messages").getString(code), args);
	}

	@Test
	void startupFetchStoresTheTreeOfEveryRootAndOrphanWorkflow() throws Exception {
		// An empty request lists workflows without paging, so all four root and orphan runs of the
		// start-up state must appear.
		assertThat(values(post("/workflows", "{}").path("content"), "jobId")).contains("1000", "1900", "2000", "2200");
		assertThat(values(get("/workflows/2000/actions").path("content"), "actionName"))
				.containsExactlyInAnyOrder("backup", "clone", "probe");
		assertThat(get("/jobs/2202").path("status").asText()).isEqualTo("Running");
	}

	@Test
	void workflowsComeAsPagesLatestRunsOrUniqueNames() throws Exception {
		// Two Alpha runs are stored, so a page of one reports two elements yet holds only one.
		JsonNode page = post("/workflows", "{\"pageNumber\":1,\"pageLimit\":1,\"policyName\":\"Alpha\"}");
		assertThat(page.path("totalElements").asInt()).isEqualTo(2);
		assertThat(page.path("content")).hasSize(1);
		// lastRun keeps only the latest run of each workflow, here 2000 for Alpha, so a single
		// page is enough.
		JsonNode lastRun = post("/workflows", "{\"lastRun\":true,\"pageNumber\":1,\"pageLimit\":10,\"policyName\":\"Alpha\","
				+ "\"sort\":{\"key\":\"startTime\",\"value\":\"DESC\"}}");
		assertThat(values(lastRun.path("content"), "jobId")).containsExactly("2000");
		assertThat(lastRun.path("totalPages").asInt()).isEqualTo(1);
		assertThat(values(post("/workflows", "{\"lastRun\":true,\"sort\":{\"key\":\"startTime\",\"value\":\"DESC\"}}")
				.path("content"), "jobId")).contains("2000", "2200");
		JsonNode threePerPage = post("/workflows", "{\"pageNumber\":1,\"pageLimit\":3}");
		// totalPages must be the count divided by the page size, rounded up, which is (n + 2) / 3
		// here; for example, 7 workflows give 3 pages.
		assertThat(threePerPage.path("totalPages").asLong()).isEqualTo((threePerPage.path("totalElements").asLong() + 2) / 3);
		// noRun answers a bare array of policy$workflow names rather than a page, so values reads
		// it directly, without content.
		assertThat(values(post("/workflows", "{\"noRun\":true}"), null)).contains("Alpha$Nightly", "Beta$Hourly", "Gamma$Weekly");
	}

	@Test
	void workflowDetailsAndActionsOfARunWhosePreviousRunIsNotStored() throws Exception {
		JsonNode details = get("/workflows/2000");
		assertThat(details.path("status").asText()).isEqualTo("Success");
		assertThat(details.path("actions")).hasSize(3);
		// Run 2000's previous run is not stored, so previousJobStartTime must not appear at all.
		assertThat(details.has("previousJobStartTime")).isFalse();
		assertThat(get("/workflows/2000/actions").path("totalElements").asInt()).isEqualTo(3);
	}

	@Test
	void policiesComeAsPagesLatestRunsUniqueNamesAndDetails() throws Exception {
		assertThat(values(post("/policies", "{\"pageNumber\":1,\"pageLimit\":10}").path("content"), "name"))
				.contains("Alpha", "Beta", "Gamma");
		JsonNode lastRun = post("/policies", "{\"lastRun\":true,\"pageNumber\":1,\"pageLimit\":10}");
		assertThat(values(lastRun.path("content"), "name")).contains("Alpha", "Beta");
		assertThat(lastRun.path("totalPages").asInt()).isEqualTo(1);
		assertThat(values(post("/policies", "{\"noRun\":true}"), null)).contains("Alpha", "Beta");
		JsonNode unpaged = post("/policies", "{}");
		assertThat(values(unpaged.path("content"), "name")).contains("Alpha", "Beta", "Gamma");
		JsonNode twoPerPage = post("/policies", "{\"pageNumber\":1,\"pageLimit\":2}");
		// (n + 1) / 2 rounds up for pages of two; for example, 5 policies give 3 pages.
		assertThat(twoPerPage.path("totalPages").asLong()).isEqualTo((unpaged.path("totalElements").asLong() + 1) / 2);
		// The range starts at 0, so it covers every stored run, and Alpha's two workflow runs
		// count one Success and one Failed.
		JsonNode details = get("/policies/Alpha?fromDate=0&toDate=4102444800000");
		assertThat(details.path("workflowStatusCount").path("Success").asInt()).isEqualTo(1);
		assertThat(details.path("workflowStatusCount").path("Failed").asInt()).isEqualTo(1);
	}

	@Test
	void actionsComeAsPagesOfAWorkflowLatestRunsUniqueNamesAndDetails() throws Exception {
		String sorted = "\"pageNumber\":1,\"pageLimit\":10,\"sort\":{\"key\":\"actionName\",\"value\":\"ASC\"}";
		// The limit of 50 is larger than the number of stored actions, so all of them come on one
		// page.
		JsonNode all = post("/actions", "{\"pageNumber\":1,\"pageLimit\":50}");
		assertThat(values(all.path("content"), "jobId")).contains("2001", "2010", "2020", "2201");
		assertThat(all.path("totalPages").asInt()).isEqualTo(1);
		assertThat(values(post("/actions", "{\"selectedJobId\":\"2000\"," + sorted + "}").path("content"), "actionName"))
				.containsExactly("backup", "clone", "probe");
		// lastRun with Alpha keeps one run per action; sorted by name, their jobType values are
		// Backup, Clone and Probe.
		assertThat(values(post("/actions", "{\"lastRun\":true,\"policyName\":\"Alpha\"," + sorted + "}").path("content"),
				"jobType")).containsExactly("Backup", "Clone", "Probe");
		// noRun gives a bare array of policy$workflow$action names.
		assertThat(values(post("/actions", "{\"noRun\":true}"), null)).contains("Alpha$Nightly$backup");
		// without a page every action comes on one page; three actions take two pages of two
		String byName = "\"sort\":{\"key\":\"actionName\",\"value\":\"ASC\"}";
		assertThat(values(post("/actions", "{\"selectedJobId\":\"2000\"," + byName + "}").path("content"), "actionName"))
				.containsExactly("backup", "clone", "probe");
		assertThat(values(post("/actions", "{\"lastRun\":true,\"policyName\":\"Alpha\"," + byName + "}").path("content"),
				"actionName")).containsExactly("backup", "clone", "probe");
		// Page numbers start at 1, so page 2 of size 2 holds only the third action, probe.
		JsonNode lastPage = post("/actions", "{\"selectedJobId\":\"2000\",\"pageNumber\":2,\"pageLimit\":2," + byName + "}");
		assertThat(lastPage.path("totalPages").asInt()).isEqualTo(2);
		assertThat(post("/actions", "{\"lastRun\":true,\"policyName\":\"Alpha\",\"pageNumber\":1,\"pageLimit\":2," + byName + "}")
				.path("totalPages").asInt()).isEqualTo(2);
		assertThat(values(lastPage.path("content"), "actionName")).containsExactly("probe");

		JsonNode backup = get("/actions/2001");
		assertThat(backup.path("jobType").asText()).isEqualTo("Backup");
		assertThat(backup.path("itemStatusCount").path("Success").asInt()).isEqualTo(2);
		// two waiting work items are listed like the other lists
		JsonNode probe = get("/actions/2020?workItemDetail=true");
		// workItemDetail=true fills itemDetails with the client names under each status.
		assertThat(probe.path("itemStatusCount").path("Pending").asInt()).isEqualTo(2);
		assertThat(values(probe.path("itemDetails").path("Pending"), null)).containsExactly("c2", "c3");
		assertThat(values(probe.path("itemDetails").path("Success"), null)).containsExactly("c1");
	}

	@Test
	void clientsComeAsPagesOfAnActionUniqueNamesAndDetails() throws Exception {
		JsonNode all = post("/clients", "{\"pageNumber\":1,\"pageLimit\":50}");
		// A client's jobId joins the action jobId and the client name with an underscore, as in
		// 2001_c1.
		assertThat(values(all.path("content"), "jobId")).contains("2001_c1", "2001_c2", "2201_c3");
		assertThat(all.path("totalPages").asInt()).isEqualTo(1);
		assertThat(values(post("/clients", "{\"selectedJobId\":\"2001\",\"pageNumber\":1,\"pageLimit\":10,"
				+ "\"sort\":{\"key\":\"clientName\",\"value\":\"ASC\"}}").path("content"), "clientName"))
				.containsExactly("c1", "c2");
		// noRun gives a bare array of unique client names.
		assertThat(values(post("/clients", "{\"noRun\":true}"), null)).contains("c1", "c2", "c3");
		assertThat(values(post("/clients", "{\"selectedJobId\":\"2001\"}").path("content"), "clientName"))
				.containsExactlyInAnyOrder("c1", "c2");
		// Two clients fit on one page of three.
		assertThat(post("/clients", "{\"selectedJobId\":\"2001\",\"pageNumber\":1,\"pageLimit\":3}").path("totalPages").asInt())
				.isEqualTo(1);
		JsonNode details = get("/clients/2001_c2");
		assertThat(details.path("size").asLong()).isEqualTo(4096);
		assertThat(details.path("itemStatusCount").path("Success").asInt()).isEqualTo(1);
	}

	@Test
	void jobsComeAsPagesCountedFromAllJobs() throws Exception {
		JsonNode page = post("/jobs", "{\"pageNumber\":1,\"pageLimit\":2}");
		assertThat(page.path("totalElements").asLong()).isGreaterThan(4);
		// totalElements counts all stored jobs, not only the two on this page.
		assertThat(page.path("totalPages").asLong()).isEqualTo((page.path("totalElements").asLong() + 1) / 2);
		// A selectedJobId in the form action$client, here 2001$c1, picks the jobs of one client of
		// one action.
		JsonNode ofClient = post("/jobs", "{\"selectedJobId\":\"2001$c1\",\"pageNumber\":1,\"pageLimit\":10}");
		assertThat(values(ofClient.path("content"), "jobId")).containsExactly("2002");
		assertThat(ofClient.path("totalPages").asInt()).isEqualTo(1);
	}

	@Test
	void jobDetailsOfACloneAndOfAParallelSaveStreamJob() throws Exception {
		JsonNode clone = get("/jobs/2011?workItemDetail=true");
		assertThat(clone.path("type").asText()).isEqualTo("clone job");
		assertThat(clone.path("size").asLong()).isEqualTo(2048);
		// sessions of a parallel save stream job are counted by status
		JsonNode pss = get("/jobs/1009");
		assertThat(pss.path("pss").asBoolean()).isTrue();
		assertThat(pss.path("itemStatusCount").path("Success").asInt()).isEqualTo(2);
	}

	@Test
	void supersededPseudoAndSavefsJobsAreLeftOut() throws Exception {
		String sorted = "\"pageNumber\":1,\"pageLimit\":10,\"sort\":{\"key\":\"jobId\",\"value\":\"ASC\"}";
		// 1008 supersedes 1002; pseudo_saveset and savefs jobs in a row are all dropped
		assertThat(values(post("/jobs", "{\"filter\":[{\"key\":\"clientName\",\"value\":\"c4\"}]," + sorted + "}")
				.path("content"), "jobId")).containsExactly("1008");
		// The same dropping applies when the client is chosen by action$client and when a parent
		// jobId is given, where 1100 keeps only 1101.
		assertThat(values(post("/jobs", "{\"selectedJobId\":\"1001$c4\"," + sorted + "}").path("content"), "jobId"))
				.containsExactly("1008");
		assertThat(values(post("/jobs", "{\"selectedJobId\":\"1100\"," + sorted + "}").path("content"), "jobId"))
				.containsExactly("1101");
		// Counts follow the same rule, so only one job is counted for 1001$c4.
		JsonNode counts = post("/activity/counts", "{\"jobsCountFetch\":true,\"jobFilters\":{\"selectedJobId\":\"1001$c4\"}}");
		assertThat(counts.path("jobCount").path("Total").asInt()).isEqualTo(1);
		// Comparing the whole JSON object proves that no other status key is present.
		assertThat(get("/clients/1001_c4").path("itemStatusCount").toString()).isEqualTo("{\"Success\":1}");
	}

	@Test
	void sessionsOfAJob() throws Exception {
		// Here selectedJobId is the jobId 1009, whose two sessions are listed.
		assertThat(values(post("/sessions", "{\"selectedJobId\":\"1009\"}").path("content"), "sessionId"))
				.containsExactlyInAnyOrder("9001", "9002");
		assertThat(post("/sessions", "{\"selectedJobId\":\"1009\",\"pageNumber\":1,\"pageLimit\":3}").path("totalPages").asInt())
				.isEqualTo(1);
	}

	@Test
	void countsWithAFilterMatchTheListsFromAFreshRepository() {
		MonitoringRequest alpha = new MonitoringRequest();
		alpha.setPolicyName("Alpha");
		MonitoringRequest job = new MonitoringRequest();
		job.setSelectedJobId("1009");
		// With an empty filter map, only the request's own fields narrow the counts.
		Map<String, List<String>> none = Map.of();
		// a count is the first query of a repository, as after a start
		assertThat(new CustomWorkflowRepositoryImpl(entityManager).getWorkflowCount(alpha, none, null)).isEqualTo(2);
		assertThat(new CustomActionRepositoryImpl(entityManager).getActionCount(alpha, none, null)).isEqualTo(3);
		assertThat(new CustomClientRepositoryImpl(entityManager).getClientCount(alpha, none, null)).isEqualTo(2);
		assertThat(new CustomSessionRepositoryImpl(entityManager).getSessionsCount(job, none)).isEqualTo(2);
		// The same request object is reused with a new selectedJobId; 2001$c1 has exactly one job.
		job.setSelectedJobId("2001$c1");
		assertThat(new CustomJobsRepositoryImpl(entityManager).getJobsCount(job, none)).isEqualTo(1);
	}

	@Test
	void concurrentQueriesKeepTheirOwnFilters() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(2);
		List<Future<Boolean>> results = new ArrayList<>();
		for (String policy : List.of("Alpha", "Beta")) {
			MonitoringRequest request = new MonitoringRequest();
			request.setPolicyName(policy);
			results.add(pool.submit(() -> {
				for (int i = 0; i < 300; i++) {
					for (Workflow workflow : workflowRepository.getWorkflows(request, null, Map.of(), null)) {
						if (!policy.equals(workflow.getPolicyName())) {
							return false;
						}
					}
				}
				return true;
			}));
		}
		for (Future<Boolean> result : results) {
			assertThat(result.get()).isTrue();
		}
		pool.shutdown();
	}

	@Test
	void countsByStatusForEachFlag() throws Exception {
		// Each ...CountFetch flag asks for one block of counts, and its matching ...Filters object
		// narrows that block; all six are sent in one request.
		JsonNode counts = post("/activity/counts", "{"
				+ "\"workflowsCountFetch\":true,\"workflowFilters\":{\"policyName\":\"Alpha\"},"
				+ "\"policiesCountFetch\":true,\"policyFilters\":{\"lastRun\":true},"
				+ "\"actionsCountFetch\":true,\"actionFilters\":{\"policyName\":\"Alpha\"},"
				+ "\"clientsCountFetch\":true,\"clientFilters\":{\"policyName\":\"Alpha\"},"
				+ "\"jobsCountFetch\":true,\"jobFilters\":{\"selectedJobId\":\"2001$c1\"},"
				+ "\"detailsCountFetch\":true,\"detailsFilters\":{\"selectedJobId\":\"2001\",\"type\":\"action\"}}");
		assertThat(counts.path("workflowsCount").path("Success").asInt()).isEqualTo(1);
		assertThat(counts.path("workflowsCount").path("Failed").asInt()).isEqualTo(1);
		assertThat(counts.path("policyCount").path("Total").asInt()).isGreaterThanOrEqualTo(3);
		assertThat(counts.path("actionCount").path("Success").asInt()).isEqualTo(3);
		assertThat(counts.path("clientCount").path("Success").asInt()).isEqualTo(2);
		assertThat(counts.path("jobCount").path("Total").asInt()).isEqualTo(1);
		// detailsFilters of type action for 2001 count the items of that action, where both of its
		// clients succeeded.
		assertThat(counts.path("detailsCount").path("Success").asInt()).isEqualTo(2);
		assertThat(values(counts.path("workflowUniqueNames"), null)).contains("Alpha$Nightly");
	}

	@Test
	void errorsAnswerTheirStatusWithTheMessageOfTheirCode() throws Exception {
		// Accept-Language asks for ja, but each answer is compared with bundle(), which reads the
		// default-locale bundle.
		String[] auth = { "Authorization", "Bearer " + TOKEN, "SESSION_ID", "test-session",
				"X-NW-AUTHC-BASE-URL", "localhost:" + authcPort, "Accept-Language", "ja" };
		// An unknown workflow id gives 404, with the id filled into message 10002.
		HttpResponse<String> notFound = send("GET", "/workflows/999999", null, auth);
		assertThat(notFound.statusCode()).isEqualTo(404);
		assertThat(JSON.readTree(notFound.body()).path("errorMessage").asText()).isEqualTo(bundle("10002", "999999"));
		assertThat(JSON.readTree(notFound.body()).path("errorCode").asInt()).isEqualTo(404);
		// Each row holds the method, path, body and the message code expected with status 400. The
		// rows are jobId 0, a startTime without an endTime, an endTime that is not a number, an
		// endTime before its startTime, and a page limit of 0.
		String[][] badRequests = { { "GET", "/jobs/0", null, "10004" },
				{ "POST", "/workflows", "{\"startTime\":\"2000\"}", "10005" },
				{ "POST", "/workflows", "{\"startTime\":\"2000\",\"endTime\":\"x\"}", "10005" },
				{ "POST", "/workflows", "{\"startTime\":\"2000\",\"endTime\":\"1000\"}", "10006" },
				{ "POST", "/workflows", "{\"pageNumber\":1,\"pageLimit\":0}", "10007" } };
		for (String[] bad : badRequests) {
			HttpResponse<String> response = send(bad[0], bad[1], bad[2], auth);
			assertThat(response.statusCode()).as(bad[1] + bad[2]).isEqualTo(400);
			assertThat(JSON.readTree(response.body()).path("errorMessage").asText()).isEqualTo(bundle(bad[3]));
		}
	}

	@Test
	void aRequestWithoutAValidTokenGetsNoData() throws Exception {
		String authc = "localhost:" + authcPort;
		// A missing token, a wrong token and a missing SESSION_ID must each end with an empty
		// body.
		assertThat(send("GET", "/workflows/2000", null, "SESSION_ID", "s-none", "X-NW-AUTHC-BASE-URL", authc).body())
				.isEmpty();
		assertThat(send("GET", "/workflows/2000", null, "Authorization", "Bearer wrong", "SESSION_ID", "s-wrong",
				"X-NW-AUTHC-BASE-URL", authc).body()).isEmpty();
		assertThat(send("GET", "/workflows/2000", null, "Authorization", "Bearer " + TOKEN,
				"X-NW-AUTHC-BASE-URL", authc).body()).isEmpty();
		// a session validated with one token does not pass another
		assertThat(get("/workflows/2000").has("jobId")).isTrue();
		// test-session was just validated with TOKEN, yet a different token sent with it is
		// refused.
		assertThat(send("GET", "/workflows/2000", null, "Authorization", "Bearer wrong", "SESSION_ID", "test-session",
				"X-NW-AUTHC-BASE-URL", authc).body()).isEmpty();
		// only the configured AuthC server is asked
		HttpsServer other = AuthcStandIn.start(0, TLS + "authc.p12", "changeit", List.of(TOKEN));
		try {
			// This second server accepts the same token, but its port is not in
			// monitoring.authc.allowed.urls, so the request must still be refused.
			assertThat(send("GET", "/workflows/2000", null, "Authorization", "Bearer " + TOKEN, "SESSION_ID", "s-other",
					"X-NW-AUTHC-BASE-URL", "localhost:" + other.getAddress().getPort()).body()).isEmpty();
		} finally {
			// Stopped in finally, so the extra server never outlives the test.
			other.stop(0);
		}
	}

	@Test
	void liveJobStateMessagesStoreARunningJobAndItsCompletion() throws Exception {
		// The running state goes first; then the same tree is sent again with every job completed.
		JobDaemonStandIn.publish(broker, resource("live-state.json"));
		await(() -> get("/jobs/3002"), d -> d.path("status").asText().equals("Running"));
		assertThat(get("/workflows/3000").path("status").asText()).isEqualTo("Running");

		ObjectNode state = (ObjectNode) JSON.readTree(resource("live-state.json"));
		// The workflow, its action and the save job below it, reached by JSON Pointer through
		// childJobs.
		List<ObjectNode> jobs = List.of((ObjectNode) state.at("/rootJobs/0"), (ObjectNode) state.at("/rootJobs/0/childJobs/0"),
				(ObjectNode) state.at("/rootJobs/0/childJobs/0/childJobs/0"));
		for (ObjectNode job : jobs) {
			job.put("jobState", "COMPLETED").put("completionStatus", "succeeded").put("endTime", "2026-12-15T05:30:00+0000");
		}
		ObjectNode save = jobs.get(2);
		// The active session is moved to completedSsnInfo and marked done with an end time, so the
		// session also turns to Success.
		save.set("completedSsnInfo", save.remove("activeSsnInfo"));
		((ObjectNode) save.at("/completedSsnInfo/0")).put("completed", true).put("end", "2026-12-15T05:30:00+0000");
		// The changed tree goes into a temporary file because publish takes a File.
		File completed = Files.createTempFile("live", ".json").toFile();
		JSON.writeValue(completed, state);
		JobDaemonStandIn.publish(broker, completed);

		await(() -> get("/jobs/3002"), d -> d.path("status").asText().equals("Success"));
		assertThat(get("/workflows/3000").path("status").asText()).isEqualTo("Success");
		assertThat(get("/clients/3001_live").path("status").asText()).isEqualTo("Success");
		assertThat(values(post("/sessions", "{\"selectedJobId\":\"3002\"}").path("content"), "status")).containsExactly("Success");
	}

	@Test
	void aLiveMessageStoresEachWorkflowWhateverTheOneBeforeIt() throws Exception {
		ObjectNode state = (ObjectNode) JSON.readTree(resource("live-state.json"));
		ObjectNode workflow = (ObjectNode) state.at("/rootJobs/0");
		ObjectNode save = (ObjectNode) workflow.at("/childJobs/0/childJobs/0");
		// a workflow with no protection group whose save job names a group and no previous job
		workflow.put("jobId", 3700).with("jobData").remove("protectionGroups");
		((ObjectNode) workflow.at("/childJobs/0")).put("jobId", 3701).put("parentJobId", 3700);
		save.put("jobId", 3702).put("parentJobId", 3701).remove(List.of("previousJobId", "activeSsnInfo"));
		save.with("jobData").put("groupName", "Solo");
		// after a cancelled workflow without child jobs
		ObjectNode cancelled = workflow.deepCopy().put("jobId", 3600).put("jobState", "COMPLETED").put("completionStatus", "cancelled");
		cancelled.remove("childJobs");
		((ArrayNode) state.get("rootJobs")).insert(0, cancelled);
		File file = Files.createTempFile("cancelled", ".json").toFile();
		JSON.writeValue(file, state);
		JobDaemonStandIn.publish(broker, file);

		await(() -> get("/jobs/3702"), d -> d.path("status").asText().equals("Running"));
		// A completed run whose completionStatus is cancelled is stored as Interrupted, the same
		// mapping JobRulesTest checks for calculateJobStatus.
		assertThat(get("/workflows/3600").path("status").asText()).isEqualTo("Interrupted");
	}

	@Test
	void startupMovesTheDBPasswordFileIntoTheKeystore(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		// Start-up has already moved the file written in the static block into the keystore, so
		// the file must be gone.
		assertThat(Paths.get("target/test-keystore/nwuidb.conf")).doesNotExist();
		Path properties = dir.resolve("monitoring-app.properties");
		// The tool reads the keystore password and the keystore path and type from this file.
		Files.write(properties, List.of("monitoring.keystore.password=Y2hhbmdlaXQ=",
				"server.ssl.key-store=target/test-keystore/monitoring.p12", "server.ssl.key-store-type=PKCS12"));
		assertThat(runTool("-getDBPasswordFromProperties", properties.toString())).contains("DB Password: test-db-secret");
	}

	// The same capture as MonitoringAppUtilTest.run, with System.out restored in finally.
	static String runTool(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setOut(new PrintStream(captured, true));
		try {
			MonitoringAppUtil.main(args);
		} finally {
			System.setOut(out);
		}
		return captured.toString();
	}

	// Ordered after every unordered test and just before the shutdown test, because it deletes the
	// rows the other tests read.
	@Test
	@Order(Integer.MAX_VALUE - 1)
	void purgeDeletesRowsPastTheRetentionPeriodAndCleanupDeletesAll() throws Exception {
		// the scheduled first purge runs 10 s after start: let it pass so that it cannot race this test
		while (System.currentTimeMillis() < context.getStartupDate() + 12000) {
			Thread.sleep(200);
		}
		File old = Files.createTempFile("old", ".json").toFile();
		// This run's times lie further back than the 36500-day retention set in the properties,
		// while the start-up data lies within it, so the purge must remove 3500 and keep 2000.
		Files.writeString(old.toPath(), "{\"rootJobs\":[{\"jobId\":3500,\"parentJobId\":0,\"jobState\":\"COMPLETED\","
				+ "\"completionStatus\":\"succeeded\",\"startTime\":\"1920-01-01T00:00:00+0000\",\"endTime\":\"1920-01-01T01:00:00+0000\","
				+ "\"jobData\":{\"jobType\":\"workflow job\",\"workflowName\":\"Old\",\"dataProtectionPolicyName\":\"Purge\"}}]}");
		JobDaemonStandIn.publish(broker, old);
		await(() -> get("/workflows/3500"), d -> d.has("jobId"));

		purge.deleteOldEntries();
		assertThat(get("/workflows/3500").has("jobId")).isFalse();
		assertThat(get("/workflows/2000").path("jobId").asText()).isEqualTo("2000");

		// manualCleanup is set on the unwrapped bean, since the injected one may be a proxy
		// without that field; with the flag set to true, the next purge removes every row.
		PurgeDBEntries target = AopTestUtils.getTargetObject(purge);
		ReflectionTestUtils.setField(target, "manualCleanup", true);
		purge.deleteOldEntries();
		assertThat(post("/workflows", "{}").path("totalElements").asInt()).isZero();
		assertThat(post("/jobs", "{}").path("totalElements").asInt()).isZero();
	}

	// Runs last, because after it the service is stopped and no other test could reach it.
	@Test
	@Order(Integer.MAX_VALUE)
	void theShutdownCommandStopsTheService(@org.junit.jupiter.api.io.TempDir Path dir) throws Exception {
		Path properties = dir.resolve("monitoring-app.properties");
		// The tool finds the service's port in this file.
		Files.write(properties, List.of("server.port=" + port));
		assertThat(runTool("-shutdown", properties.toString())).contains("Success, Response Code :  200");
		// Waits up to 10 s (100 × 100 ms) for the context to close after the shutdown answer.
		for (int i = 0; i < 100 && context.isActive(); i++) {
			Thread.sleep(100);
		}
		assertThat(context.isActive()).isFalse();
	}
}
