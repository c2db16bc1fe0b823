/*
 * Runs the daemon's EventBridge driver in text format against the StandIn process on port 18076.
 * It checks that eleven events are put in two PutEvents requests. The sync is pointed at the
 * process through endpointOverride, and eight events of account 1 are added to the example ones.
 * Every event from unid 700 up is announced in unid order.
 */
package z9.drivers.externalsync.eventbridge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;
import z9.drivers.externalsync.StandIn;

/** The EventBridge sync of stubs/example.sql, in text format, run by the daemon toward the stand-in on port 18076. */
class EventBridgeExternalSyncDriverTest {
	private static final int PORT = 18076;

	@Test
	void putsEventsOfTheAccountTreeInBatchesOfTen() throws Exception {
		Path sql = Files.createTempFile("eventbridge", ".sql");
		Files.writeString(sql, "UPDATE ExternalSync SET endpointOverride = 'http://127.0.0.1:" + PORT + "', textFormat = TRUE WHERE unid = 76;");
		TestDaemon.licenseAllPlatforms(true);
		// Resources close in reverse order, so the daemon stops before the process it sends to;
		// the finally resets the licence whether or not the test passes.
		try (StandIn standIn = new StandIn(PORT);
				TestDaemon daemon = TestDaemon.start("\"drivers\": [\"" + EventBridgeExternalSyncDriver.class.getName() + "\"]", "stubs/example.sql",
						sql.toString())) {
			daemon.sql("INSERT INTO Evt (unid, uuid, evtCode, evtSubCode, hwDateTime, devName, accountUnid)"
					+ " SELECT X, 'uuid-' || X, 'EXTERNAL', 'EXTERNAL', CURRENT_TIMESTAMP, 'Lobby Door', 1 FROM SYSTEM_RANGE(710, 717)");
			// The eleven expected events are 700 to 702 and 710 to 717, so the batches must hold
			// 10 and then 1.
			daemon.sql("INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.evt.Evt', unid, 'INSERT' FROM Evt WHERE unid >= 700 ORDER BY unid");
			List<JSONObject> puts = standIn.await(r -> true, 2);
			List<String> uuids = new ArrayList<>();
			for (int i = 0; i < 2; i++) {
				JSONObject put = puts.get(i);
				assertEquals("POST / AWSEvents.PutEvents", put.getString("method") + " " + put.getString("path") + " " + StandIn.header(put, "X-Amz-Target"));
				// The Credential field of the signature header must start with the example sync's
				// access key id.
				assertTrue(StandIn.header(put, "Authorization").contains("Credential=AKIAEXAMPLEACME/"));
				JSONArray entries = new JSONObject(put.getString("body")).getJSONArray("Entries");
				assertEquals(i == 0 ? 10 : 1, entries.length());
				for (int j = 0; j < entries.length(); j++) {
					JSONObject entry = entries.getJSONObject(j);
					assertEquals("z9.security acme-security", entry.getString("Source") + " " + entry.getString("EventBusName"));
					uuids.add(new JSONObject(entry.getString("Detail")).getString("uuid"));
				}
			}
			// Entries are collected in request order: index 2 is example event 702, 3 the first
			// added event (710) and 10 the last (717).
			assertEquals("7b0e0c52-0000-4000-8000-000000000702 uuid-710 uuid-717", uuids.get(2) + " " + uuids.get(3) + " " + uuids.get(10));
			JSONObject first = new JSONObject(puts.get(0).getString("body")).getJSONArray("Entries").getJSONObject(0);
			JSONObject detail = new JSONObject(first.getString("Detail"));
			assertEquals("z9.EXTERNAL_SYSTEM_OFFLINE z9.EXTERNAL_SYSTEM_OFFLINE", first.getString("DetailType") + " " + detail.getString("type"));
			assertTrue(detail.getString("message").endsWith("External System Offline / External: Lobby Sensor: No answer for 5 minutes"), detail.getString("message"));
			// Time is in epoch seconds; the first example event must lie about 1800 s before now,
			// give or take 60 s.
			assertEquals(System.currentTimeMillis() / 1000.0 - 1800, first.getDouble("Time"), 60);
		} finally {
			TestDaemon.licenseAllPlatforms(false);
		}
	}
}
