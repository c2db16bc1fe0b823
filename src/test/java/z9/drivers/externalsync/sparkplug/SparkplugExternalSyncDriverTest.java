/*
 * Runs the daemon's Sparkplug driver against an in-process Moquette broker and reads what it
 * publishes through an MQTT subscriber on every spBv1.0 topic. Setup makes a self-signed EC key
 * for the broker's TLS port and a password file that admits only user z9. It also adds device 31
 * in account 3 with one TEMPERATURE state, then starts the broker and the daemon. The five ordered
 * tests share one daemon and one message queue, so each picks up the stream where the last one
 * left it.
 */
package z9.drivers.externalsync.sparkplug;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.eclipse.tahu.message.SparkplugBPayloadDecoder;
import org.eclipse.tahu.message.model.Metric;
import org.eclipse.tahu.message.model.SparkplugBPayload;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;
import z9.TestDaemon;

/**
 * The Sparkplug sync of stubs/example.sql, run by the daemon toward a Moquette broker on ports 18830 and 18831 (TLS, a
 * self-signed certificate for another name) that takes only its user z9, read by a subscriber.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SparkplugExternalSyncDriverTest {
	private static final int PORT = 18830;
	private static final int TLS_PORT = 18831;
	/**
	 * Filled by the subscriber's callback and drained by next(); it outlives broker restarts, so
	 * the restart test clears it.
	 */
	private static final BlockingQueue<Message> received = new LinkedBlockingQueue<>();
	private static MemoryConfig config;
	private static Server broker;
	private static MqttClient subscriber;
	private static TestDaemon daemon;

	private record Message(String topic, SparkplugBPayload payload) {
		/**
		 * Finds a metric by name; a missing one throws NoSuchElementException and fails the test.
		 */
		Metric metric(String name) {
			return payload.getMetrics().stream().filter(m -> m.getName().equals(name)).findFirst().orElseThrow();
		}
	}

	@BeforeAll
	static void start() throws Exception {
		Path keystore = Files.createTempDirectory("sparkplug").resolve("broker.p12");
		new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "EC", "-alias", "broker",
				"-dname", "CN=broker.example", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "changeit").inheritIO().start().waitFor();
		Properties props = new Properties();
		props.setProperty("host", "127.0.0.1");
		props.setProperty("port", String.valueOf(PORT));
		props.setProperty("ssl_port", String.valueOf(TLS_PORT));
		props.setProperty("jks_path", keystore.toString());
		props.setProperty("key_store_type", "pkcs12");
		props.setProperty("key_store_password", "changeit");
		props.setProperty("key_manager_password", "changeit");
		props.setProperty("persistence_enabled", "false");
		props.setProperty("telemetry_enabled", "false");
		Path passwords = keystore.resolveSibling("passwords");
		// The line holds the user name, a colon and the hex SHA-256 of the password; with
		// anonymous logins off, only z9 with this password can connect.
		Files.writeString(passwords, "z9:" + HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest("mqtt-secret".getBytes())));
		props.setProperty("password_file", passwords.toString());
		props.setProperty("allow_anonymous", "false");
		config = new MemoryConfig(props);
		startBroker();
		TestDaemon.licenseAllPlatforms(true);
		Path sql = Files.createTempFile("sparkplug", ".sql");
		// Points ExternalSync 90 at the plain port and gives Dev 90 the broker's user and
		// password; device 31 is the sensor the second test changes.
		Files.writeString(sql, "UPDATE ExternalSync SET port = " + PORT + " WHERE unid = 90; UPDATE Dev SET username = 'z9', password = 'mqtt-secret' WHERE unid = 90;"
				+ "INSERT INTO Dev (dtype, unid, name, account_unid) VALUES ('Sensor', 31, 'East Sensor', 3); INSERT INTO DevStateRecord (devUnid, tag) VALUES (31, 't1');"
				+ "INSERT INTO DevStateRecord_devAspectStates (DevStateRecord_devUnid, devAspectStates_KEY, cookedValue, cookedValueStale) VALUES (31, 'TEMPERATURE', 20, FALSE);");
		daemon = TestDaemon.start("\"drivers\": [\"" + SparkplugExternalSyncDriver.class.getName() + "\"], \"sparkplugExternalSyncDriverConfig\": {}",
				"stubs/example.sql", sql.toString());
	}

	@AfterAll
	static void stop() throws Exception {
		if (daemon != null)
			daemon.close();
		TestDaemon.licenseAllPlatforms(false);
		subscriber.disconnect();
		broker.stopServer();
	}

	/** NBIRTH, a DBIRTH per device of Acme; a changed state of Globex's sensor gives no DDATA, one of Acme's does. */
	@Test
	@Order(1)
	void publishesBirthsThenDataOfTheAccountsDevices() throws Exception {
		Message nbirth = next();
		assertEquals("spBv1.0/acme/NBIRTH/z9node", nbirth.topic);
		assertEquals(0L, nbirth.payload.getSeq());
		assertEquals(0L, nbirth.metric("bdSeq").getValue());

		daemon.sql("UPDATE DevStateRecord_devAspectStates SET cookedValue = 22 WHERE DevStateRecord_devUnid = 21");
		daemon.sql("UPDATE DevStateRecord_devAspectStates SET cookedValue = 71.5 WHERE DevStateRecord_devUnid = 11 AND devAspectStates_KEY = 'TEMPERATURE'");
		// Both states get a new tag as well as new values, and then both are announced, 21 first.
		daemon.sql("UPDATE DevStateRecord SET tag = 't2' WHERE devUnid IN (11, 21)");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.state.DevStateRecord', 21, 'UPDATE'), ('z9.om.dev.state.DevStateRecord', 11, 'UPDATE')");

		Map<String, Message> births = new LinkedHashMap<>();
		Message message;
		// DBIRTHs are read until the first other message, and each must carry the next seq (1, 2,
		// 3, …). Device names appear with their spaces turned into underscores.
		while ((message = next()).topic.startsWith("spBv1.0/acme/DBIRTH/z9node/")) {
			assertEquals(births.size() + 1, message.payload.getSeq());
			births.put(message.topic.substring(message.topic.lastIndexOf('/') + 1), message);
		}
		assertTrue(births.keySet().containsAll(List.of("Acme_Controller_1", "Lobby_Sensor", "Electrical_Panel", "MQTT_Broker")), births.keySet().toString());
		assertTrue(births.keySet().stream().noneMatch(d -> d.startsWith("Globex") || d.startsWith("Plant")), births.keySet().toString());
		// The birth is expected still to hold 68.0, not the 71.5 set above.
		Metric temperature = births.get("Lobby_Sensor").metric("TEMPERATURE");
		assertEquals(68.0, temperature.getValue());
		assertEquals("TEMPERATURE FAHRENHEIT GOOD", property(temperature, "aspect") + " " + property(temperature, "unit") + " " + property(temperature, "quality"));
		assertEquals("ACTIVE", births.get("Lobby_Sensor").metric("HUMIDITY").getValue());

		// The message that ended the loop must be the only data: Lobby_Sensor's, with seq one past
		// the last DBIRTH (e.g. 5 after four births). Device 21's change yields nothing.
		assertEquals("spBv1.0/acme/DDATA/z9node/Lobby_Sensor", message.topic);
		assertEquals(births.size() + 1, message.payload.getSeq());
		assertEquals(71.5, message.metric("TEMPERATURE").getValue());
	}

	/** A device of Acme's child account, given no DBIRTH on connecting, gets one with its first change, then DDATA. */
	@Test
	@Order(2)
	void bearsADeviceOfTheAccountTreeBeforeItsData() throws Exception {
		// The first change of device 31 must bring its DBIRTH and the second its DDATA; each round
		// raises the value by 1 so the state really changes.
		for (String type : new String[] { "DBIRTH", "DDATA" }) {
			daemon.sql("UPDATE DevStateRecord_devAspectStates SET cookedValue = cookedValue + 1 WHERE DevStateRecord_devUnid = 31");
			daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.state.DevStateRecord', 31, 'UPDATE')");
			assertEquals("spBv1.0/acme/" + type + "/z9node/East_Sensor", next().topic);
		}
	}

	/** A changed sync is reloaded: the driver reconnects and is born again under its new group with the next bdSeq. */
	@Test
	@Order(3)
	void reconnectsWhenTheSyncIsReloaded() throws Exception {
		// The new groupId plus the DbChange row make the driver reload; its next NBIRTH carries
		// bdSeq 1, one past the first connection's, while seq starts again at 0.
		daemon.sql("UPDATE ExternalSync SET groupId = 'acme2' WHERE unid = 90");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.externalsync.SparkplugExternalSync', 90, 'UPDATE')");
		Message nbirth = next();
		assertEquals("spBv1.0/acme2/NBIRTH/z9node", nbirth.topic);
		assertEquals(1L, nbirth.metric("bdSeq").getValue());
		assertEquals(0L, nbirth.payload.getSeq());
		assertTrue(next().topic.startsWith("spBv1.0/acme2/DBIRTH/z9node/"));
	}

	/** With TLS and ignoreSslErrors, any broker certificate is accepted. */
	@Test
	@Order(4)
	void acceptsAnyCertificateWhenIgnoringSslErrors() throws Exception {
		// The broker's certificate is self-signed and names another host, so only ignoreSslErrors
		// lets the driver connect on the TLS port.
		daemon.sql("UPDATE ExternalSync SET tls = TRUE, ignoreSslErrors = TRUE, port = " + TLS_PORT + ", groupId = 'acme3' WHERE unid = 90");
		daemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.externalsync.SparkplugExternalSync', 90, 'UPDATE')");
		Message message;
		// DBIRTHs still coming under acme2 from the last test are skipped; the first acme3 message
		// must be the NBIRTH, with bdSeq 2.
		while (!(message = next()).topic.startsWith("spBv1.0/acme3/"))
			assertTrue(message.topic.startsWith("spBv1.0/acme2/DBIRTH/"), message.topic);
		assertEquals("spBv1.0/acme3/NBIRTH/z9node", message.topic);
		assertEquals(2L, message.metric("bdSeq").getValue());
	}

	/** When the broker restarts, the driver reconnects by itself and is born again before it sends data. */
	@Test
	@Order(5)
	void isBornAgainAfterReconnecting() throws Exception {
		// The queue is cleared so only messages sent after the restart are read; startBroker
		// reuses config, so the ports and password file stay the same.
		subscriber.disconnect();
		broker.stopServer();
		received.clear();
		startBroker();
		Message nbirth = next();
		// After reconnecting by itself, the driver must send an NBIRTH with seq 0 again and then
		// DBIRTHs; bdSeq is not checked here.
		assertEquals("spBv1.0/acme3/NBIRTH/z9node 0", nbirth.topic + " " + nbirth.payload.getSeq());
		assertTrue(next().topic.startsWith("spBv1.0/acme3/DBIRTH/z9node/"));
	}

	/**
	 * Makes a new broker, then a new subscriber on the plain port, logged in as z9 and subscribed
	 * at QoS 1 to every spBv1.0 topic; each message is decoded as a Sparkplug B payload and
	 * queued.
	 */
	private static void startBroker() throws Exception {
		broker = new Server();
		broker.startServer(config);
		subscriber = new MqttClient("tcp://127.0.0.1:" + PORT, "test-subscriber", new MemoryPersistence());
		MqttConnectOptions options = new MqttConnectOptions();
		options.setUserName("z9");
		options.setPassword("mqtt-secret".toCharArray());
		subscriber.connect(options);
		subscriber.subscribe("spBv1.0/#", 1, (topic, message) ->
				received.add(new Message(topic, new SparkplugBPayloadDecoder().buildFromByteArray(message.getPayload(), null))));
	}

	/**
	 * Waits up to 20 s for the next message and fails the test if none comes.
	 */
	private static Message next() throws InterruptedException {
		Message message = received.poll(20, TimeUnit.SECONDS);
		assertNotNull(message, "no message within 20 s");
		return message;
	}

	private static Object property(Metric metric, String name) {
		return metric.getProperties().getPropertyValue(name).getValue();
	}
}
