/*
 * Runs the daemon's CAP driver against the StandIn process on port 18070 and checks the HTTP
 * requests it receives. Setup licenses all platforms, starts the process, loads stubs/example.sql
 * and points sync 70 at that port. The ordered tests share one daemon and feed events by inserting
 * DbChange rows. Alerts are told from other requests by their Authorization header and parsed as
 * CAP 1.2 XML.
 */
package z9.drivers.externalsync.cap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.w3c.dom.Document;

import z9.TestDaemon;
import z9.drivers.externalsync.StandIn;

/** The CAP sync of stubs/example.sql, run by the daemon toward the stand-in on port 18070. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CapExternalSyncDriverTest {
	private static final int PORT = 18070;
	private static final String UUID_PREFIX = "7b0e0c52-0000-4000-8000-000000000";
	private static StandIn standIn;
	private static TestDaemon daemon;

	@BeforeAll
	static void start() throws Exception {
		TestDaemon.licenseAllPlatforms(true);
		standIn = new StandIn(PORT);
		Path sql = Files.createTempFile("cap", ".sql");
		Files.writeString(sql, "UPDATE ExternalSync SET port = " + PORT + " WHERE unid = 70;");
		// Scripts run in the order given, so the port set by the second overrides the one from
		// stubs/example.sql.
		daemon = TestDaemon.start("\"drivers\": [\"" + CapExternalSyncDriver.class.getName() + "\"]", "stubs/example.sql", sql.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		// The null checks let cleanup run when start() failed partway; the licence is reset so it
		// doesn't carry into other test classes in the JVM.
		if (daemon != null)
			daemon.close();
		if (standIn != null)
			standIn.close();
		TestDaemon.licenseAllPlatforms(false);
	}

	/**
	 * The example events announced again: Acme's, its child's and its grandchild's arrive as CAP alerts, Globex's not;
	 * the HTTP clients that sent them are closed.
	 */
	@Test
	@Order(1)
	void sendsEventsOfTheAccountTreeAsCapAlerts() throws Exception {
		// Counted before any alert is sent, so the check at the end shows the driver's HTTP
		// clients were closed again.
		long openFiles = StandIn.openFiles();
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.evt.Evt', unid, 'INSERT' FROM Evt WHERE unid BETWEEN 700 AND 703 ORDER BY unid");
		// Waits up to 20 s for three requests carrying Authorization; they must be events 700 to
		// 702 in unid order, and 703 must not come at all.
		List<JSONObject> alerts = standIn.await(r -> StandIn.header(r, "Authorization") != null, 3);
		assertEquals(3, alerts.size());
		for (int i = 0; i < 3; i++) {
			JSONObject alert = alerts.get(i);
			assertEquals("POST /cap", alert.getString("method") + " " + alert.getString("path"));
			assertEquals("Basic " + Base64.getEncoder().encodeToString("cap:cap-secret".getBytes(StandardCharsets.UTF_8)),
					StandIn.header(alert, "Authorization"));
			assertEquals("acme-security", StandIn.header(alert, "X-Feed"));
			assertTrue(StandIn.header(alert, "Content-Type").startsWith("application/common-alerting-protocol+xml"));
			Document cap = parse(alert);
			assertEquals(UUID_PREFIX + (700 + i), text(cap, "identifier"));
			assertEquals("alerts@acme.example", text(cap, "sender"));
			// sent must be whole seconds with a numeric zone offset, with no fraction and no Z.
			assertTrue(text(cap, "sent").matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d[+-]\\d\\d:\\d\\d"), text(cap, "sent"));
			assertEquals("Actual Alert Restricted", text(cap, "status") + " " + text(cap, "msgType") + " " + text(cap, "scope"));
			assertTrue(text(cap, "restriction").contains("Z9Flex"));
			assertEquals("en-US Acme Security", text(cap, "language") + " " + text(cap, "senderName"));
		}
		Document first = parse(alerts.get(0));
		assertEquals("External System Offline / External", text(first, "event"));
		assertTrue(text(first, "headline").endsWith("External System Offline / External: Lobby Sensor: No answer for 5 minutes"));
		assertTrue(text(first, "description").contains("Device: Lobby Sensor\n"));
		assertTrue(standIn.received().stream().noneMatch(r -> r.getString("body").contains(UUID_PREFIX + 703)));
		// Waits up to 10 s for the count to fall back to at most the starting one.
		assertTrue(StandIn.awaitOpenFiles(openFiles) <= openFiles);
	}

	/** A changed sync is used without a restart; a disabled one sends no more. */
	@Test
	@Order(2)
	void reloadsChangedSyncs() throws Exception {
		// Dropping the first test's requests lets await see only this test's alert.
		standIn.clear();
		change("uri = '/cap2', method = 'PUT', capScope = 'private', capAddresses = 'ops@acme.example'");
		insertEvt(710);
		List<JSONObject> alerts = standIn.await(r -> StandIn.header(r, "Authorization") != null, 1);
		assertEquals("PUT /cap2", alerts.get(0).getString("method") + " " + alerts.get(0).getString("path"));
		Document cap = parse(alerts.get(0));
		assertEquals(UUID_PREFIX + 710 + " Private ops@acme.example", text(cap, "identifier") + " " + text(cap, "scope") + " " + text(cap, "addresses"));
		// With scope Private no restriction element is expected; getElementsByTagName is used
		// because text() would throw on a missing element.
		assertNull(cap.getElementsByTagName("restriction").item(0));

		change("enabled = FALSE");
		insertEvt(711);
		// Three seconds with no request holding 711 are taken to mean the disabled sync sends
		// nothing.
		Thread.sleep(3000);
		assertTrue(standIn.received().stream().noneMatch(r -> r.getString("body").contains(UUID_PREFIX + 711)));
	}

	/**
	 * Updates sync 70, announces it with a DbChange row, then waits 2 s so the reload is done
	 * before the next event is inserted.
	 */
	private static void change(String set) throws Exception {
		daemon.sql("UPDATE ExternalSync SET " + set + " WHERE unid = 70");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.externalsync.CapExternalSync', 70, 'UPDATE')");
		Thread.sleep(2000);
	}

	/**
	 * Inserts an EXTERNAL event of account 4 whose uuid is the prefix plus its unid, then
	 * announces it.
	 */
	private static void insertEvt(int unid) throws Exception {
		daemon.sql("INSERT INTO Evt (unid, uuid, evtCode, evtSubCode, hwDateTime, devName, accountUnid) VALUES (" + unid + ", '" + UUID_PREFIX + unid
				+ "', 'EXTERNAL', 'EXTERNAL', CURRENT_TIMESTAMP, 'Lobby Door', 4)");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.evt.Evt', " + unid + ", 'INSERT')");
	}

	private static Document parse(JSONObject request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(new ByteArrayInputStream(request.getString("body").getBytes(StandardCharsets.UTF_8)));
		assertEquals("urn:oasis:names:tc:emergency:cap:1.2 alert", doc.getDocumentElement().getNamespaceURI() + " " + doc.getDocumentElement().getLocalName());
		return doc;
	}

	private static String text(Document doc, String name) {
		// Reads the first element of that name in the CAP 1.2 namespace; a missing one throws
		// NullPointerException.
		return doc.getElementsByTagNameNS("urn:oasis:names:tc:emergency:cap:1.2", name).item(0).getTextContent();
	}
}
