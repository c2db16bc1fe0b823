package z9;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.h2.tools.RunScript;

import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9Daemon;
import z9.db.DbMgr;
import z9.license.LicenseFacade;
import z9.om.dev.DevPlatform;

/**
 * Runs the daemon on an in-memory database: the schema is made first, then the given SQL scripts run, then the
 * daemon starts with the given drivers and their settings.
 */
public final class TestDaemon implements AutoCloseable {
	/**
	 * Each start gets its own database name, so tests never share data.
	 */
	private static final AtomicInteger DB_COUNTER = new AtomicInteger();

	public final Z9Daemon daemon;
	public final String jdbcUrl;

	private TestDaemon(Z9Daemon daemon, String jdbcUrl) {
		this.daemon = daemon;
		this.jdbcUrl = jdbcUrl;
	}

	/** The test's own call: sets LicenseFacade's licensed platforms, as a verified licence would. */
	public static void licenseAllPlatforms(boolean licensed) throws ReflectiveOperationException {
		// The field is static, hence the null target when it is set.
		Field field = LicenseFacade.class.getDeclaredField("licensedDevPlatforms");
		field.setAccessible(true);
		field.set(null, licensed ? EnumSet.allOf(DevPlatform.class) : Set.of());
	}

	/**
	 * @param configJson the rest of the daemon config after node and database, e.g. {@code "drivers": [...], ...}
	 */
	public static TestDaemon start(String configJson, String... sqlScripts) throws Exception {
		// DB_CLOSE_DELAY=-1 keeps the in-memory database alive between the separate connections
		// opened here.
		String jdbcUrl = "jdbc:h2:mem:test" + DB_COUNTER.incrementAndGet() + ";DB_CLOSE_DELAY=-1";
		File configFile = File.createTempFile("z9daemon", ".json");
		// The config file is removed when the JVM exits.
		configFile.deleteOnExit();
		Files.writeString(configFile.toPath(), "{\"nodeConfig\": {\"nodeUuid\": \"6f1c2a52-7d1e-4b8e-9a43-1f6d2c9e0b11\", \"nodeName\": \"node1\"},"
				+ " \"dbConfig\": {\"jdbcUrl\": \"" + jdbcUrl + "\", \"user\": \"sa\", \"password\": \"\"}, " + configJson + "}");
		Z9DaemonConfig daemonConfig = Z9DaemonConfigIO.read(configFile);
		// Schema first, so the scripts find their tables.
		new DbMgr(daemonConfig.getDbConfig()).close();
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", "")) {
			for (String sqlScript : sqlScripts)
				RunScript.execute(connection, Files.newBufferedReader(new File(sqlScript).toPath()));
		}
		// Starts on the same config file that was read above.
		Z9Daemon daemon = new Z9Daemon(daemonConfig, new String[] { configFile.getPath() });
		daemon.start();
		return new TestDaemon(daemon, jdbcUrl);
	}

	public void sql(String sql) throws Exception {
		try (Connection connection = DriverManager.getConnection(jdbcUrl, "sa", ""); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		}
	}

	@Override
	public void close() {
		daemon.stop();
	}
}
