package z9.haystack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;
import z9.obix.ObixServerDriverTest;

/** The Haystack server run from the daemon's start on the example data (port 18083). */
public class HaystackServerDriverTest {
	private static TestDaemon testDaemon;

	@BeforeAll
	static void start() throws Exception {
		TestDaemon.licenseAllPlatforms(true);
		// realm.properties is resolved against the working directory, so the tests must run from
		// the folder that holds it.
		testDaemon = TestDaemon.start("\"drivers\": [\"z9.haystack.HaystackServerDriver\"], \"haystackServerDriverConfig\": {\"webServerConfigs\": [{\"host\": \"127.0.0.1\","
				+ " \"listenPort\": 18083, \"useAuthorization\": true, \"realmProperties\": \"" + Path.of("realm.properties").toAbsolutePath() + "\"}]}",
				"stubs/example.sql");
	}

	@AfterAll
	static void stop() throws Exception {
		testDaemon.close();
		TestDaemon.licenseAllPlatforms(false);
	}

	private static JSONObject haystack(String op, String user, String password, int status) throws Exception {
		// Only spaces and > are percent-encoded here; parentheses and = go in as written, and
		// callers write quotes as %22.
		var response = ObixServerDriverTest.get("http://127.0.0.1:18083/haystack/" + op.replace(" ", "%20").replace(">", "%3E"), user, password);
		assertEquals(status, response.statusCode(), response.body());
		// Error replies are grids too, so the body is parsed as JSON whatever the status.
		return new JSONObject(response.body());
	}

	private static JSONArray rows(String op) throws Exception {
		return haystack(op, "admin", "admin123", 200).getJSONArray("rows");
	}

	/** @return the ids of the grid's rows */
	private static Set<String> ids(JSONArray rows) {
		// A TreeSet keeps the ids sorted, so a failed comparison prints them in order.
		Set<String> ids = new TreeSet<>();
		for (int i = 0; i < rows.length(); i++)
			ids.add(rows.getJSONObject(i).getString("id").split(" ")[0]);
		return ids;
	}

	@Test
	void servesEveryOp() throws Exception {
		assertEquals("node1", rows("about").getJSONObject(0).getString("serverName"));
		assertEquals(6, rows("ops").length());
		assertEquals("application/json", rows("formats").getJSONObject(0).getString("mime"));
		// A plain read gives two sites, two equips and five points: nine rows.
		assertEquals(Set.of("r:s.1", "r:s.2", "r:e.10", "r:e.20", "r:p.11.TEMPERATURE", "r:p.11.HUMIDITY", "r:p.12.VOLTAGE", "r:p.12.CURRENT",
				"r:p.21.TEMPERATURE"), ids(rows("read")));
		JSONObject point = rows("read?id=@p.11.TEMPERATURE").getJSONObject(0);
		assertEquals("n:68 °F", point.getString("curVal"));
		assertEquals("°F", point.getString("unit"));
		assertEquals("ok", point.getString("curStatus"));
		// This point reports curStatus unknown, while TEMPERATURE on device 11 reports ok.
		assertEquals("unknown", rows("read?id=@p.12.CURRENT").getJSONObject(0).getString("curStatus"));

		// nav with no navId gives the sites, a site id gives its equips, and an equip id gives its
		// points.
		assertEquals(Set.of("r:s.1", "r:s.2"), ids(rows("nav")));
		assertEquals(Set.of("r:e.10"), ids(rows("nav?navId=@s.1")));
		assertEquals(Set.of("r:p.11.TEMPERATURE", "r:p.11.HUMIDITY", "r:p.12.VOLTAGE", "r:p.12.CURRENT"), ids(rows("nav?navId=@e.10")));

		for (String range : new String[] { "today", "yesterday", java.time.LocalDate.now().minusDays(1) + "," + java.time.LocalDate.now() }) {
			JSONArray his = rows("hisRead?id=@p.11.TEMPERATURE&range=" + range);
			// The first value must read n:68, n:69 or n:70, optionally with .5, and each row's ts
			// must carry the t: prefix.
			assertTrue(his.length() > 0 && his.getJSONObject(0).getString("val").matches("n:(6[89]|70)(\\.5)?"), range);
			assertTrue(his.getJSONObject(0).getString("ts").startsWith("t:"), range);
		}
		// pointWrite is not served, so the request answers 404.
		assertEquals(404, ObixServerDriverTest.get("http://127.0.0.1:18083/haystack/pointWrite", "admin", "admin123").statusCode());
	}

	@Test
	void filters() throws Exception {
		assertEquals(Set.of("r:s.1", "r:s.2"), ids(rows("read?filter=site")));
		assertEquals(Set.of("r:e.10", "r:e.20"), ids(rows("read?filter=equip")));
		assertEquals(5, rows("read?filter=point").length());
		assertEquals(Set.of("r:p.11.TEMPERATURE", "r:p.21.TEMPERATURE"), ids(rows("read?filter=point and temp")));
		// Only two of the five points hold a current value above 50.
		assertEquals(Set.of("r:p.11.TEMPERATURE", "r:p.12.VOLTAGE"), ids(rows("read?filter=curVal > 50")));
		assertEquals(Set.of("r:p.12.CURRENT", "r:p.12.VOLTAGE"), ids(rows("read?filter=point and (elec or not cur)")));
		assertEquals(Set.of("r:s.1"), ids(rows("read?filter=site and dis==%22Acme HQ%22")));
	}

	@Test
	void badRequestsGiveErrGrids() throws Exception {
		// Each request is bad in a different way: an unclosed parenthesis, an id with no aspect,
		// an unknown id prefix, an unknown aspect, and month 13; each must answer 400 with an err
		// marker in the grid meta.
		for (String op : new String[] { "read?filter=(point", "hisRead?id=@p.11&range=today", "hisRead?id=@x.11.TEMPERATURE&range=today",
				"hisRead?id=@p.11.NOPE&range=today", "hisRead?id=@p.11.TEMPERATURE&range=2024-13-01" })
			assertEquals("m:", haystack(op, "admin", "admin123", 400).getJSONObject("meta").getString("err"), op);
	}

	@Test
	void databaseUserSeesOnlyItsAccount() throws Exception {
		assertEquals(Set.of("r:s.2", "r:e.20", "r:p.21.TEMPERATURE"), ids(haystack("read", "globex", "globex123", 200).getJSONArray("rows")));
		// Another account's point is no error for this user; the read answers 200 with no rows.
		assertEquals(0, haystack("read?id=@p.11.TEMPERATURE", "globex", "globex123", 200).getJSONArray("rows").length());
	}
}
