package z9.historian;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;
import z9.obix.ObixServerDriverTest;

/** The historian export run from the daemon's start on the example data, with maxRows 100 (port 18082). */
class HistorianExportServerDriverTest {
	private static final LocalDate TODAY = LocalDate.now();
	private static final LocalDate YESTERDAY = TODAY.minusDays(1);
	private static TestDaemon testDaemon;

	@BeforeAll
	static void start() throws Exception {
		TestDaemon.licenseAllPlatforms(true);
		testDaemon = TestDaemon.start("\"drivers\": [\"z9.historian.HistorianExportServerDriver\"], \"historianExportServerDriverConfig\": {\"maxRows\": 100,"
				+ " \"webServerConfigs\": [{\"host\": \"127.0.0.1\", \"listenPort\": 18082, \"useAuthorization\": true, \"realmProperties\": \""
				+ Path.of("realm.properties").toAbsolutePath() + "\"}]}", "stubs/example.sql");
	}

	@AfterAll
	static void stop() throws Exception {
		testDaemon.close();
		TestDaemon.licenseAllPlatforms(false);
	}

	/**
	 * The query is appended unencoded, so callers pass query text that is already valid.
	 */
	private static HttpResponse<String> export(String query, String user, String password) throws Exception {
		return ObixServerDriverTest.get("http://127.0.0.1:18082/historian/export?" + query, user, password);
	}

	/** @return the rows of an export as the realm-file admin, checking the status and the truncation header */
	private static List<String> rows(String query, boolean truncated) throws Exception {
		HttpResponse<String> response = export(query, "admin", "admin123");
		assertEquals(200, response.statusCode(), response.body());
		// Truncation is signalled by the presence of X-Historian-Truncated alone; its value is not
		// checked.
		assertEquals(truncated, response.headers().firstValue("X-Historian-Truncated").isPresent(), query);
		return response.body().lines().toList();
	}

	/** @return the data points on the days from..to of the acquisitions matching the condition */
	private static int points(LocalDate from, LocalDate to, String condition) throws Exception {
		// The condition is spliced into the SQL as is and may refer to dp or to a, the Acquisition
		// alias.
		try (Connection connection = DriverManager.getConnection(testDaemon.jdbcUrl, "sa", "");
				ResultSet rs = connection.createStatement().executeQuery("select count(*) from DataPoint dp join Acquisition a on a.unid = dp.acquisition_unid"
						+ " where " + condition + " and hwTime >= TIMESTAMP '" + from + " 00:00:00' and hwTime < TIMESTAMP '" + to.plusDays(1) + " 00:00:00'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	@Test
	void exportsCsvAndNdjsonForEachRangeForm() throws Exception {
		List<String> csv = rows("range=today", false);
		assertEquals("timestamp,devUnid,devName,aspect,value", csv.get(0));
		// With the header removed, the CSV has one row per data point recorded today.
		assertEquals(points(TODAY, TODAY, "1=1"), csv.size() - 1);
		// A data row is an ISO timestamp, one of four known device and aspect pairs, and a plain
		// decimal value.
		assertTrue(csv.get(1).matches("\\d{4}-\\d\\d-\\d\\dT[^,]+,(11,Lobby Sensor,(TEMPERATURE|HUMIDITY)|12,Electrical Panel,VOLTAGE|21,Plant Sensor,TEMPERATURE),[\\d.]+"), csv.get(1));
		// With an empty query the export answers 97 lines, header included.
		assertEquals(97, rows("", false).size());
		assertEquals(points(YESTERDAY, YESTERDAY, "1=1"), rows("range=yesterday", false).size() - 1);
		assertEquals(points(YESTERDAY, YESTERDAY, "1=1"), rows("range=" + YESTERDAY, false).size() - 1);
		assertEquals(points(YESTERDAY, TODAY, "a.devUnid = 12"), rows("range=" + YESTERDAY + "," + TODAY + "&dev=12", false).size() - 1);
		// The range=a,b form and the start/end pair must select the same rows for device 12.
		assertEquals(points(YESTERDAY, TODAY, "a.devUnid = 12"), rows("start=" + YESTERDAY + "&end=" + TODAY + "&dev=12", false).size() - 1);

		List<String> ndjson = rows("format=ndjson&range=today&dev=11&aspect=HUMIDITY", false);
		// Acquisition 101 is the one the dev=11 and aspect=HUMIDITY pair selects; with no header,
		// the line count equals the point count.
		assertEquals(points(TODAY, TODAY, "a.unid = 101"), ndjson.size());
		JSONObject row = new JSONObject(ndjson.get(0));
		assertEquals(11, row.getInt("devUnid"));
		assertEquals("Lobby Sensor", row.getString("devName"));
		assertEquals("HUMIDITY", row.getString("aspect"));
		assertTrue(row.getString("ts").startsWith(TODAY.toString()));

		// An impossible month, a word where start wants a date, and an unknown aspect each give
		// 400; an unknown path gives 404.
		assertEquals(400, export("range=2024-13-01", "admin", "admin123").statusCode());
		assertEquals(400, export("start=yesterday", "admin", "admin123").statusCode());
		assertEquals(400, export("range=today&aspect=NOPE", "admin", "admin123").statusCode());
		assertEquals(404, ObixServerDriverTest.get("http://127.0.0.1:18082/historian/import", "admin", "admin123").statusCode());
	}

	@Test
	void truncatesPastMaxRows() throws Exception {
		// Three days exceed maxRows: the CSV has the header plus 100 rows, 101 lines, NDJSON has
		// exactly 100, and both carry the truncation header.
		assertEquals(101, rows("start=" + TODAY.minusDays(2) + "&end=" + TODAY, true).size());
		assertEquals(100, rows("format=ndjson&start=" + TODAY.minusDays(2) + "&end=" + TODAY, true).size());
	}

	@Test
	void databaseUserGetsOnlyItsAccountsRows() throws Exception {
		List<String> rows = export("format=ndjson&range=" + YESTERDAY + "," + TODAY, "globex", "globex123").body().lines().toList();
		assertEquals(points(YESTERDAY, TODAY, "a.accountUnid = 2"), rows.size());
		// Every row this user receives belongs to device 21.
		assertTrue(rows.stream().allMatch(r -> new JSONObject(r).getInt("devUnid") == 21));
		// Asking for another account's device gives an empty body.
		assertEquals(0, export("format=ndjson&range=today&dev=11", "globex", "globex123").body().length());
	}
}
