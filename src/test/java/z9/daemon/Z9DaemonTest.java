/*
 * Starts the daemon on TestDaemon databases with a recording driver and checks what reaches it.
 * The driver must be run in its own thread group, be handed DbChange rows as they appear, and be
 * stopped and then joined on close. Changes must still arrive after failing polls, after their
 * object can't load yet, or when committed late. A driver without a licence must open no port.
 */
package z9.daemon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

import java.net.ConnectException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

import z9.TestDaemon;
import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.drivers.DriverBase;
import z9.license.LicenseException;
import z9.license.LicenseFacade;
import z9.om.dev.DevPlatform;
import z9.om.externalsync.CapExternalSync;
import z9.platform.DevPlatformMgr;
import z9.util.UnobfuscatedLoggerFactory;

class Z9DaemonTest {
	/** A driver that records what the daemon does with it. */
	public static class RecordingDriver extends DriverBase {
		/**
		 * Static, so the instance the daemon makes from the class name and the test read the same
		 * lists; every test in this class adds to them.
		 */
		static final List<String> calls = new CopyOnWriteArrayList<>();
		static final List<DbChange> changes = new CopyOnWriteArrayList<>();

		public RecordingDriver() {
			super(UnobfuscatedLoggerFactory.getLogger(RecordingDriver.class, "z9.daemon", "RecordingDriver"));
		}

		@Override
		public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) {
			DevPlatformMgr.verifyDevPlatformsContains(DevPlatform.EXTERNAL);
			calls.add("run " + threadGroup.getName());
		}

		@Override
		public void onDbChanges(List<DbChange> dbChanges) {
			changes.addAll(dbChanges);
		}

		@Override
		public void stop() {
			calls.add("stop");
		}

		@Override
		public void join(int millis) {
			calls.add("join");
		}
	}

	@Test
	void startsDriversHandsOnChangesAndStops() throws Exception {
		// The second driver name names no class; the test expects the daemon still to run the
		// first. The thread group is named after the class name without its package.
		try (TestDaemon testDaemon = TestDaemon.start("\"drivers\": [\"z9.daemon.Z9DaemonTest$RecordingDriver\", \"z9.NoSuchDriver\"]")) {
			assertEquals(List.of("run Z9DaemonTest$RecordingDriver"), RecordingDriver.calls);
			testDaemon.sql("insert into DbChange (clazz, unid, op) values ('z9.om.externalsync.CapExternalSync', 7, 'UPDATE')");
			// Polls every 50 ms for up to 10 s; if nothing arrives, get(0) below fails the test.
			long deadline = System.currentTimeMillis() + 10_000;
			while (RecordingDriver.changes.isEmpty() && System.currentTimeMillis() < deadline)
				Thread.sleep(50);
			DbChange change = RecordingDriver.changes.get(0);
			assertEquals(CapExternalSync.class, change.getClazz());
			assertEquals(7, change.getUnid());
			assertEquals(DbChangeOp.UPDATE, change.getOp());
		}
		// Closing the daemon must stop the driver and then join it, in that order.
		assertEquals(List.of("run Z9DaemonTest$RecordingDriver", "stop", "join"), RecordingDriver.calls);
	}

	/**
	 * A poll that fails is tried again after the pause; a change whose object can't be loaded yet is handed on once it
	 * can; a change committed after a later one still is.
	 */
	@Test
	void handsOnChangesThatFailOrComeLate() throws Exception {
		try (TestDaemon testDaemon = TestDaemon.start("\"drivers\": [\"z9.daemon.Z9DaemonTest$RecordingDriver\"]")) {
			// With the table renamed, every poll fails until it is renamed back.
			testDaemon.sql("ALTER TABLE DbChange RENAME TO DbChangeAway");
			Thread.sleep(1000);
			ThreadMXBean threads = ManagementFactory.getThreadMXBean();
			// Finds the DriverCoordinator thread by name; over the measured second it must use
			// under 0.25 s of CPU, so failed polls are not retried in a busy loop.
			long coordinator = Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DriverCoordinator")).findFirst().orElseThrow().getId();
			long cpuNanos = threads.getThreadCpuTime(coordinator);
			Thread.sleep(1000);
			assertTrue(threads.getThreadCpuTime(coordinator) - cpuNanos < 250_000_000L);
			testDaemon.sql("ALTER TABLE DbChangeAway RENAME TO DbChange");

			// The event's code doesn't load at first, so its change can't be handed on; once the
			// code is set to EXTERNAL, change 40 must arrive within awaitChange's 10 s.
			testDaemon.sql("INSERT INTO Evt (unid, uuid, evtCode) VALUES (40, 'u40', 'NO_SUCH_CODE')");
			testDaemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.evt.Evt', 40, 'INSERT')");
			Thread.sleep(1500);
			testDaemon.sql("UPDATE Evt SET evtCode = 'EXTERNAL' WHERE unid = 40");
			awaitChange(40);

			// Change 41 is inserted first but left uncommitted while 42 is committed and handed
			// on; after the commit, 41 must still arrive.
			try (Connection first = DriverManager.getConnection(testDaemon.jdbcUrl, "sa", "")) {
				first.setAutoCommit(false);
				first.createStatement().execute("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.externalsync.CapExternalSync', 41, 'UPDATE')");
				testDaemon.sql("INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.externalsync.CapExternalSync', 42, 'UPDATE')");
				awaitChange(42);
				first.commit();
			}
			awaitChange(41);
		}
	}

	/**
	 * Waits up to 10 s, polling every 50 ms, for any recorded change of that unid, then fails if
	 * none came.
	 */
	private static void awaitChange(int unid) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10_000;
		while (RecordingDriver.changes.stream().noneMatch(change -> change.getUnid() == unid) && System.currentTimeMillis() < deadline)
			Thread.sleep(50);
		assertTrue(RecordingDriver.changes.stream().anyMatch(change -> change.getUnid() == unid), "change of " + unid);
	}

	@Test
	void driversRefuseWithoutLicence() throws Exception {
		// No platforms are licensed here, so the Haystack driver must not open port 18090, and
		// connecting there is refused.
		assertThrows(LicenseException.class, () -> LicenseFacade.verifyDevPlatformForDriver(DevPlatform.EXTERNAL));
		try (TestDaemon testDaemon = TestDaemon.start("\"drivers\": [\"z9.haystack.HaystackServerDriver\"],"
				+ " \"haystackServerDriverConfig\": {\"webServerConfigs\": [{\"host\": \"127.0.0.1\", \"listenPort\": 18090}]}")) {
			assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", 18090).close());
		}
	}
}
