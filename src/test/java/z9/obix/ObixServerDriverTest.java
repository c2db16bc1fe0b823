package z9.obix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;

/** The oBIX server run from the daemon's start on the example data (port 18081). */
public class ObixServerDriverTest {
	private static TestDaemon testDaemon;

	@BeforeAll
	static void start() throws Exception {
		TestDaemon.licenseAllPlatforms(true);
		testDaemon = TestDaemon.start("\"drivers\": [\"z9.obix.ObixServerDriver\"], \"obixServerDriverConfig\": {\"webServerConfigs\": [{\"host\": \"127.0.0.1\","
				+ " \"listenPort\": 18081, \"useAuthorization\": true, \"realmProperties\": \"" + Path.of("realm.properties").toAbsolutePath() + "\"}]}",
				"stubs/example.sql");
	}

	@AfterAll
	static void stop() throws Exception {
		testDaemon.close();
		TestDaemon.licenseAllPlatforms(false);
	}

	/**
	 * Public so the other server tests can share it; each call builds a new HttpClient and reads
	 * the whole body as a string.
	 */
	public static HttpResponse<String> get(String url, String user, String password) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url));
		// A null user sends the request with no Authorization header.
		if (user != null)
			request.header("Authorization", "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
		return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String obix(String href, int status) throws Exception {
		HttpResponse<String> response = get("http://127.0.0.1:18081/obix/" + href, "admin", "admin123");
		// The body is the failure message, so an unexpected status shows the server's error text.
		assertEquals(status, response.statusCode(), response.body());
		return response.body();
	}

	/** @return the data points of acquisition 100 (Lobby Sensor TEMPERATURE) on the days from..to */
	private static int points(LocalDate from, LocalDate to) throws Exception {
		// Counts acquisition 100's rows from midnight of from to the midnight after to, so both
		// days count in full.
		try (Connection connection = DriverManager.getConnection(testDaemon.jdbcUrl, "sa", "");
				ResultSet rs = connection.createStatement().executeQuery("select count(*) from DataPoint where acquisition_unid = 100 and hwTime >= TIMESTAMP '"
						+ from + " 00:00:00' and hwTime < TIMESTAMP '" + to.plusDays(1) + " 00:00:00'")) {
			rs.next();
			return rs.getInt(1);
		}
	}

	private static int historyCount(String range) throws Exception {
		// The count element of the history reply holds the record total, and the test fails if it
		// is absent.
		Matcher m = Pattern.compile("<int name=\"count\" val=\"(\\d+)\"/>").matcher(obix("point/11/TEMPERATURE/history" + range, 200));
		assertTrue(m.find());
		return Integer.parseInt(m.group(1));
	}

	@Test
	void servesEveryHref() throws Exception {
		assertTrue(obix("", 200).contains("is=\"obix:Lobby\""));
		assertTrue(obix("about", 200).contains("<str name=\"serverName\" val=\"node1\"/>"));
		String points = obix("points", 200);
		// Each of the five points must be linked by its /obix/point/device/aspect href.
		for (String point : new String[] { "11/TEMPERATURE", "11/HUMIDITY", "12/VOLTAGE", "12/CURRENT", "21/TEMPERATURE" })
			assertTrue(points.contains("href=\"/obix/point/" + point + "\""), point);
		String point = obix("point/11/TEMPERATURE", 200);
		// The point is a real in Fahrenheit with value 68.0 and the obix:Point contract.
		assertTrue(point.contains("<real name=\"Lobby Sensor TEMPERATURE\" val=\"68.0\" unit=\"obix:units/fahrenheit\" href=\"/obix/point/11/TEMPERATURE\" is=\"obix:Point\""), point);
		assertTrue(point.contains("<ref name=\"history\" href=\"/obix/point/11/TEMPERATURE/history\""));
		// Device 21's temperature comes in Celsius instead.
		assertTrue(obix("point/21/TEMPERATURE", 200).contains("unit=\"obix:units/celsius\""));

		// An unknown path gives 404 with BadUriErr; a bad aspect, a non-numeric device, an aspect
		// the device lacks, and February 30 each give 400 with their own message.
		assertTrue(obix("nothing", 404).contains("<err is=\"obix:BadUriErr\""));
		assertTrue(obix("point/11/NOPE", 400).contains("Invalid aspect"));
		assertTrue(obix("point/x/TEMPERATURE", 400).contains("Invalid device id"));
		assertTrue(obix("point/11/POWER", 400).contains("No such point"));
		assertTrue(obix("point/11/TEMPERATURE/history?range=2024-02-30", 400).contains("Invalid range"));
	}

	@Test
	void historyRangeForms() throws Exception {
		LocalDate today = LocalDate.now();
		LocalDate yesterday = today.minusDays(1);
		// With no range the count is 24, whatever the day's data holds.
		assertEquals(24, historyCount(""));
		assertEquals(points(today, today), historyCount("?range=today"));
		assertEquals(points(yesterday, yesterday), historyCount("?range=yesterday"));
		assertEquals(points(yesterday, yesterday), historyCount("?range=" + yesterday));
		assertEquals(points(yesterday, today), historyCount("?range=" + yesterday + "," + today));
		// Each record is a HistoryRecord object that begins with an abstime timestamp.
		assertTrue(obix("point/11/TEMPERATURE/history?range=today", 200).contains("<obj is=\"obix:HistoryRecord\"><abstime name=\"timestamp\""));
	}

	@Test
	void statusFromQualityAndData() throws Exception {
		// TEMPERATURE on device 11 carries no status attribute at all, while the other three
		// points show fault or down.
		assertFalse(obix("point/11/TEMPERATURE", 200).contains("status="));
		assertTrue(obix("point/11/HUMIDITY", 200).contains("status=\"fault\""));
		assertTrue(obix("point/12/VOLTAGE", 200).contains("status=\"down\""));
		assertTrue(obix("point/12/CURRENT", 200).contains("status=\"down\""));
	}

	@Test
	void databaseUserSeesOnlyItsAccount() throws Exception {
		// The globex user's list holds device 21's point and none of device 11's.
		String points = get("http://127.0.0.1:18081/obix/points", "globex", "globex123").body();
		assertTrue(points.contains("/obix/point/21/TEMPERATURE"));
		assertFalse(points.contains("/obix/point/11/"));
		// Reading acme's point as globex answers 400, while the acme user gets 200 for the same
		// href.
		assertEquals(400, get("http://127.0.0.1:18081/obix/point/11/TEMPERATURE", "globex", "globex123").statusCode());
		assertEquals(200, get("http://127.0.0.1:18081/obix/point/11/TEMPERATURE", "acme", "acme123").statusCode());
	}
}
