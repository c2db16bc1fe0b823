/*
 * Starts a daemon running only the Splunk HEC sync driver on the example data, with a StandIn
 * server on port 18075 recording every request it receives. A temporary SQL script, loaded after
 * the example data, points sync 75 at that port and adds a second sync, 77, that has no token.
 * Queued change rows make the driver post, and the test then checks the one request's headers, its
 * newline-separated JSON lines and the event time. Licensing for all platforms is switched on
 * first and off again in the finally block.
 */
package z9.drivers.externalsync.splunkhec;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;
import z9.drivers.externalsync.StandIn;

/** The Splunk HEC sync of stubs/example.sql, and one without a token, run by the daemon toward the stand-in on port 18075. */
class SplunkHecExternalSyncDriverTest {
	private static final int PORT = 18075;

	@Test
	void postsEventsOfTheAccountTreeAsHecLines() throws Exception {
		Path sql = Files.createTempFile("hec", ".sql");
		// Sync 77 and its device 77 share the port but post to their own path.
		Files.writeString(sql, "UPDATE ExternalSync SET port = " + PORT + " WHERE unid = 75;"
				+ "INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled) VALUES ('ExternalSystemDev', 77, 'No token', 1, '127.0.0.1', TRUE);"
				+ "INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, https, port, path)"
				+ " VALUES ('SplunkHecExternalSync', 77, 'No token', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 77, FALSE, " + PORT + ", '/services/collector/notoken');");
		TestDaemon.licenseAllPlatforms(true);
		try (StandIn standIn = new StandIn(PORT);
				TestDaemon daemon = TestDaemon.start("\"drivers\": [\"" + SplunkHecExternalSyncDriver.class.getName() + "\"]", "stubs/example.sql",
						sql.toString())) {
			// Change rows for events 700 to 703 are queued in unid order, and the driver picks
			// them up from DbChange.
			daemon.sql("INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.evt.Evt', unid, 'INSERT' FROM Evt WHERE unid BETWEEN 700 AND 703 ORDER BY unid");
			JSONObject post = standIn.await(r -> true, 1).get(0);
			// The extra second lets a later request, such as one from sync 77, arrive before the
			// count of exactly one is checked.
			Thread.sleep(1000);
			assertEquals(1, standIn.received().size());
			assertEquals("POST /services/collector/event Splunk acme-hec-token application/json",
					post.getString("method") + " " + post.getString("path") + " " + StandIn.header(post, "Authorization") + " " + StandIn.header(post, "Content-Type"));
			String[] lines = post.getString("body").split("\n");
			assertEquals(3, lines.length);
			for (int i = 0; i < 3; i++) {
				JSONObject line = new JSONObject(lines[i]);
				JSONObject event = line.getJSONObject("event");
				// The expected uuid ends in the event's unid, e.g. i = 2 gives ...0702 for event
				// 702, and the same value must appear in fields.z9_uuid.
				String uuid = "7b0e0c52-0000-4000-8000-00000000070" + i;
				assertEquals("Evt " + (700 + i) + " " + uuid + " " + uuid, event.getString("_class") + " " + event.getInt("unid") + " "
						+ event.getString("uuid") + " " + line.getJSONObject("fields").getString("z9_uuid"));
				assertEquals("z9:event security z9-backend", line.getString("sourcetype") + " " + line.getString("index") + " " + line.getString("source"));
			}
			// The first line's time, in epoch seconds, must be about 1800 seconds before now,
			// within 60 seconds either way.
			assertEquals(System.currentTimeMillis() / 1000.0 - 1800, new JSONObject(lines[0]).getDouble("time"), 60);
		} finally {
			TestDaemon.licenseAllPlatforms(false);
		}
	}
}
