/*
 * Runs one daemon for the whole class with only the WebHook sync driver, an identity keystore path
 * with a password, and a StandIn server on port 18080. The SQL script points sync 80 at that port
 * and adds sync 81 with excludeEvt set, which posts to /excluded. Each test makes the daemon post
 * by writing data rows and then a DbChange row naming the class, unid and operation. next() waits
 * for the n-th authorized post, checks its headers and ES256 signature against the keystore the
 * daemon wrote, and returns the JSON body. The captured requests are shared and cleared before
 * each test, so post counts restart per test.
 */
package z9.drivers.externalsync.webhook;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.ECPublicKey;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSObject;
import com.nimbusds.jose.crypto.ECDSAVerifier;

import z9.TestDaemon;
import z9.drivers.externalsync.StandIn;

/**
 * The WebHook sync of stubs/example.sql (Acme, all triggers on) toward the stand-in on port 18080, beside an excludeEvt
 * sync of Acme with no trigger flags that posts to /excluded.
 */
class WebHookExternalSyncDriverTest {
	private static final int PORT = 18080;
	private static Path keystore;
	private static Path sql;
	private static StandIn standIn;
	private static TestDaemon daemon;

	@BeforeAll
	static void start() throws Exception {
		TestDaemon.licenseAllPlatforms(true);
		standIn = new StandIn(PORT);
		// A fresh temp directory; the daemon writes the PKCS12 file here and next() reads it back
		// for the signing certificate.
		keystore = Files.createTempDirectory("webhook").resolve("identity.p12");
		sql = Files.createTempFile("webhook", ".sql");
		Files.writeString(sql, "UPDATE ExternalSync SET port = " + PORT + " WHERE unid = 80;"
				+ "INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled) VALUES ('ExternalSystemDev', 81, 'Other', 1, '127.0.0.1', TRUE);"
				+ "INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, https, port, uri, excludeEvt)"
				+ " VALUES ('WebHookExternalSync', 81, 'Excluded', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 81, FALSE, " + PORT + ", '/excluded', TRUE);");
		// The keystore password set here is the one next() uses to open the file.
		daemon = TestDaemon.start("\"drivers\": [\"" + WebHookExternalSyncDriver.class.getName() + "\"], \"identityConfig\": {\"keystoreConfig\": {\"path\": \""
				+ keystore + "\", \"password\": \"pw\"}}", "stubs/example.sql", sql.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks let stop() run even when start() failed before assigning these.
		if (daemon != null)
			daemon.close();
		if (standIn != null)
			standIn.close();
		TestDaemon.licenseAllPlatforms(false);
	}

	@BeforeEach
	void clear() throws Exception {
		// Without clearing, next(n) would count posts from earlier tests and return the wrong one.
		standIn.clear();
	}

	/** Each trigger arrives as signed JSON with the extra header and basic auth; the HTTP clients that sent them are closed. */
	@Test
	void postsEachTriggerSigned() throws Exception {
		// Baseline count of open files, compared again after all four posts.
		long openFiles = StandIn.openFiles();
		insertEvt(810, 1);
		// Posts are counted cumulatively within the test, so each step asks for the next ordinal:
		// 1, 2, 3, then 4.
		JSONObject evt = next(1).getJSONArray("instanceList").getJSONObject(0);
		assertEquals("Evt 810 EXTERNAL Lobby Door", evt.get("_class") + " " + evt.get("unid") + " " + evt.get("evtCode") + " "
				+ evt.getJSONObject("evtDevRef").get("name"));
		// hwDateTime is sent as text that starts with a yyyy-MM-dd date followed by T.
		assertTrue(evt.getString("hwDateTime").matches("\\d{4}-\\d\\d-\\d\\dT.*"));

		daemon.sql("INSERT INTO SyncEvt (unid, syncEvtCode, accountUnid) VALUES (811, 'SYNC_FAILED', 3)");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.sync.SyncEvt', 811, 'INSERT')");
		JSONObject syncEvt = next(2).getJSONArray("instanceList").getJSONObject(0);
		assertEquals("SyncEvt 811 SYNC_FAILED", syncEvt.get("_class") + " " + syncEvt.get("unid") + " " + syncEvt.get("syncEvtCode"));

		daemon.sql("UPDATE DevStateRecord SET tag = 't2' WHERE devUnid IN (11, 21)");
		// Changes for devices 21 and 11 are both queued, yet only 11 is expected in
		// devUnidToDevStates.
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.state.DevStateRecord', 21, 'UPDATE'), ('z9.om.dev.state.DevStateRecord', 11, 'UPDATE')");
		JSONObject states = next(3).getJSONObject("devUnidToDevStates");
		assertEquals("[11]", states.keySet().toString());
		assertEquals("t2 11 GOOD", states.getJSONObject("11").get("tag") + " " + states.getJSONObject("11").getJSONObject("evtDevRef").get("unid") + " "
				+ states.getJSONObject("11").getJSONObject("devState").getJSONObject("devAspectStates").getJSONObject("TEMPERATURE").get("valueQuality"));

		daemon.sql("INSERT INTO Dev (dtype, unid, name, account_unid) VALUES ('Sensor', 13, 'New', 1), ('Sensor', 22, 'Globex New', 2)");
		// The rows that refer to sensor 12 are removed before its Dev row.
		daemon.sql("DELETE FROM Sensor_analogSensorRanges WHERE sensor_unid = 12");
		daemon.sql("DELETE FROM Dev WHERE unid = 12");
		daemon.sql("UPDATE Dev SET name = 'Lobby' WHERE unid = 11");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.types.Sensor', 13, 'INSERT'), ('z9.om.dev.types.Sensor', 22, 'INSERT'),"
				+ " ('z9.om.dev.types.Sensor', 11, 'UPDATE'), ('z9.om.dev.types.Sensor', 21, 'UPDATE'), ('z9.om.dev.types.Sensor', 12, 'DELETE')");
		JSONObject changes = next(4);
		String refs = "";
		// Walks the three lists in the fixed order Insert, Update, Delete and builds one string,
		// e.g. "Insert Sensor#13,".
		for (String op : new String[] { "Insert", "Update", "Delete" })
			for (Object ref : changes.getJSONArray("instanceList_" + op))
				refs += op + " " + ((JSONObject) ref).get("_class") + "#" + ((JSONObject) ref).get("unid") + ",";
		// Exactly one ref per operation is expected; the insert of 22 and the update of 21 appear
		// in none of the lists.
		assertEquals("Insert Sensor#13,Update Sensor#11,Delete Sensor#12,", refs);
		assertTrue(StandIn.awaitOpenFiles(openFiles) <= openFiles);
	}

	/** With no keystore password set, no keystore is made and the posts go unsigned. */
	@Test
	void makesNoKeystoreWithoutAPassword() throws Exception {
		Path unset = keystore.resolveSibling("unset.p12");
		// A second daemon on the same SQL and server, whose keystore config gives a path but no
		// password.
		try (TestDaemon other = TestDaemon.start("\"drivers\": [\"" + WebHookExternalSyncDriver.class.getName() + "\"], \"identityConfig\": {\"keystoreConfig\": {\"path\": \""
				+ unset + "\"}}", "stubs/example.sql", sql.toString())) {
			other.sql("INSERT INTO Evt (unid, uuid, evtCode, hwDateTime, accountUnid) VALUES (830, 'u830', 'EXTERNAL', CURRENT_TIMESTAMP, 1)");
			other.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.evt.Evt', 830, 'INSERT')");
			// The u830 body filter picks out this daemon's post from anything else the shared
			// server holds.
			List<JSONObject> posts = standIn.await(r -> StandIn.header(r, "Authorization") != null && r.getString("body").contains("u830"), 1);
			assertEquals(1, posts.size());
			assertNull(StandIn.header(posts.get(0), "X-Z9Flex-Signature"));
		}
		// Checked after the daemon has closed: nothing was written at the given path.
		assertFalse(Files.exists(unset));
	}

	/** Another account's event is not sent, the excludeEvt sync sends none. */
	@Test
	void matchesAccountsAndExcludesEvts() throws Exception {
		insertEvt(820, 2);
		insertEvt(821, 4);
		JSONArray evts = next(1).getJSONArray("instanceList");
		// Of events 820 and 821, only 821 arrives, as the single element of the first post's list.
		assertEquals("1 821", evts.length() + " " + evts.getJSONObject(0).get("unid"));
	}

	/**
	 * Each event gets the uuid "u" plus its unid, e.g. u810, and then a DbChange INSERT row so the
	 * driver picks it up.
	 */
	private static void insertEvt(int unid, int accountUnid) throws Exception {
		daemon.sql("INSERT INTO Evt (unid, uuid, evtCode, hwDateTime, devName, accountUnid) VALUES (" + unid + ", 'u" + unid
				+ "', 'EXTERNAL', CURRENT_TIMESTAMP, 'Lobby Door', " + accountUnid + ")");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.evt.Evt', " + unid + ", 'INSERT')");
	}

	/**
	 * @return the body of the n-th authorized post since the test began, after checking its headers and signature and
	 *         that the excludeEvt sync posted nothing
	 */
	private static JSONObject next(int n) throws Exception {
		List<JSONObject> posts = standIn.await(r -> StandIn.header(r, "Authorization") != null, n);
		// Exactly n authorized posts are required, so an extra unexpected one fails the step;
		// index n - 1 is the newest.
		assertEquals(n, posts.size());
		JSONObject post = posts.get(n - 1);
		// Every authorized post goes to /webhook and carries the X-Source header z9-acme.
		assertEquals("POST /webhook z9-acme", post.get("method") + " " + post.get("path") + " " + StandIn.header(post, "X-Source"));
		// Basic auth of webhook:webhook-secret, Base64-encoded from its UTF-8 bytes.
		assertEquals("Basic " + Base64.getEncoder().encodeToString("webhook:webhook-secret".getBytes(StandardCharsets.UTF_8)),
				StandIn.header(post, "Authorization"));
		String body = post.getString("body");
		JWSObject jws = JWSObject.parse(StandIn.header(post, "X-Z9Flex-Signature"));
		// The keystore is reloaded on each call, so the check always uses the key the daemon
		// saved.
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(keystore.toFile())) {
			keyStore.load(in, "pw".toCharArray());
		}
		assertEquals(JWSAlgorithm.ES256, jws.getHeader().getAlgorithm());
		// The EC public key of the certificate under alias mykey must verify the signature.
		assertTrue(jws.verify(new ECDSAVerifier((ECPublicKey) keyStore.getCertificate("mykey").getPublicKey())));
		// The JWS payload binds the body: bodyHash must equal the lowercase hex SHA-256 of the
		// exact body bytes received.
		assertEquals(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8))),
				new JSONObject(jws.getPayload().toString()).getString("bodyHash"));
		// Scans everything captured since the last clear, authorized or not, so a post by sync 81
		// at any point fails the check.
		assertTrue(standIn.received().stream().noneMatch(r -> r.getString("path").equals("/excluded")));
		return new JSONObject(body);
	}
}
