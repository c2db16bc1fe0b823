/*
 * Runs the back end from a JSON config path given as the first argument. main reads the config,
 * registers stop as a shutdown hook, then calls start. start opens the database, registers the
 * device platforms, builds the shared globals, runs each configured driver in list order and hands
 * the running ones to the coordinator. stop undoes this in reverse. Both methods are synchronized,
 * and dbMgr doubles as the started flag, so stop does nothing before start or a second time.
 */
package z9.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.Logger;

import z9.config.Z9DaemonConfig;
import z9.config.Z9DaemonConfigIO;
import z9.db.DbMgr;
import z9.drivers.DriverBase;
import z9.license.LicenseException;
import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.platform.DevPlatformMgr;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * The back-end daemon: opens the database, registers the device platforms, runs the drivers named in its config and
 * hands database changes on to them until it is stopped.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public class Z9Daemon {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Z9Daemon.class, "z9.daemon", "Z9Daemon");

	/**
	 * Applied per driver, so stop can wait up to 10 s for each running driver.
	 */
	private static final int JOIN_MILLIS = 10_000;

	private final Z9DaemonConfig daemonConfig;
	private final String[] commandLine;
	private final List<DriverBase> drivers = new ArrayList<>();
	private DbMgr dbMgr;
	private DriverCoordinator driverCoordinator;

	public Z9Daemon(Z9DaemonConfig daemonConfig, String[] commandLine) {
		this.daemonConfig = daemonConfig;
		this.commandLine = commandLine;
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("usage: java -jar backend.jar <z9daemon.json>");
			System.exit(2);
		}
		Z9Daemon daemon = new Z9Daemon(Z9DaemonConfigIO.read(new File(args[0])), args);
		// Because start and stop are synchronized, a hook fired while start is still running waits
		// until start returns.
		Runtime.getRuntime().addShutdownHook(new Thread(daemon::stop, "Z9Daemon-shutdown"));
		daemon.start();
	}

	public synchronized void start() {
		logger.info("Starting node " + daemonConfig.getNodeConfig().getNodeName() + " (" + daemonConfig.getNodeConfig().getNodeUuid() + ")");
		dbMgr = new DbMgr(daemonConfig.getDbConfig());
		DevPlatformMgr.registerDevPlatforms();
		driverCoordinator = new DriverCoordinator(dbMgr);
		Z9DaemonGlobals daemonGlobals = new Z9DaemonGlobals(daemonConfig, commandLine, dbMgr, driverCoordinator);
		for (String driverClassName : daemonConfig.getDrivers()) {
			DriverBase driver = null;
			try {
				// The class needs a no-arg constructor and must extend DriverBase; otherwise the
				// cast throws, and the catch below logs it.
				driver = (DriverBase) Class.forName(driverClassName).getDeclaredConstructor().newInstance();
				// The thread group takes the simple class name, e.g. "z9.opcua.OpcUaServerDriver"
				// gives "OpcUaServerDriver".
				driver.run(daemonGlobals, new ThreadGroup(driverClassName.substring(driverClassName.lastIndexOf('.') + 1)));
				// Only drivers whose run returned normally are added, so a failed driver gets no
				// coordinator calls and is not joined at shutdown.
				drivers.add(driver);
			} catch (LicenseException e) {
				logger.error("Not running " + driverClassName + ": " + e.getMessage());
			} catch (Throwable t) {
				logger.error("Not running " + driverClassName + ": " + t, t);
				// A driver whose run threw is stopped here, since it never reaches the list that
				// stop walks.
				if (driver != null)
					driver.stop();
			}
		}
		// The coordinator starts only after every configured driver has been tried.
		driverCoordinator.start(drivers);
		logger.info("Started with " + drivers.size() + " of " + daemonConfig.getDrivers().size() + " driver(s) running");
	}

	public synchronized void stop() {
		if (dbMgr == null)
			return;
		logger.info("Stopping");
		try {
			// The coordinator, which hands changes to the drivers, is stopped before the drivers
			// themselves.
			driverCoordinator.stop();
		} catch (InterruptedException e) {
			// Restores the interrupt flag and carries on, so shutdown still completes.
			Thread.currentThread().interrupt();
		}
		// Every driver is asked to stop before any is joined, so they wind down in parallel rather
		// than one after another.
		for (DriverBase driver : drivers)
			driver.stop();
		for (DriverBase driver : drivers) {
			try {
				driver.join(JOIN_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		// The database is closed last, after each driver has had its join time.
		dbMgr.close();
		dbMgr = null;
		logger.info("Stopped");
	}
}
