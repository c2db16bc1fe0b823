package z9.drivers;

import java.util.List;

import org.apache.logging.log4j.Logger;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbChange;
import z9.db.DbFacade;
import z9.om.Account;
import z9.om.dev.Dev;

/**
 * A driver that the daemon creates by its class name, runs in its own ThreadGroup, hands database changes on to,
 * checks now and then, and stops and joins at shutdown.
 * <p>
 * The coordinator also calls, found by name, {@code onEvts(List<Evt>)}, {@code onSyncEvts(List<SyncEvt>)} and
 * {@code onDevStateRecords(Map<Integer, String>)} on drivers that declare them.
 */
public abstract class DriverBase {
	private static final int MAX_QUEUED_TASKS_PER_THREAD = 1000;

	private final Logger driverLogger;

	protected Z9DaemonGlobals daemonGlobals;
	protected DbFacade dbFacade;

	protected DriverBase(Logger logger) {
		this.driverLogger = logger;
	}

	public abstract void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception;

	public abstract void stop();

	public abstract void join(int millis) throws InterruptedException;

	/** @return the threads this driver runs, or null when it runs none of its own */
	public List<Thread> getThreads() {
		return null;
	}

	public void onDbChanges(List<DbChange> changes) {
	}

	/** Called now and then by the coordinator: warns of threads of this driver that have died. */
	public void healthCheck() {
		List<Thread> threads = getThreads();
		if (threads == null)
			return;
		for (Thread thread : threads) {
			if (!thread.isAlive())
				driverLogger.warn("healthCheck: thread died: " + thread.getName());
		}
	}

	/** Warns of executor threads whose work is piling up. */
	protected void healthCheck(RoundRobinScheduledExecutorService executor) {
		int[] queued = executor.getQueuedTaskCounts();
		for (int i = 0; i < queued.length; i++) {
			if (queued[i] > MAX_QUEUED_TASKS_PER_THREAD)
				driverLogger.warn("healthCheck: executor thread " + i + " has " + queued[i] + " queued tasks");
		}
	}

	public static String logPrefix(Account account) {
		return account == null ? "" : "[Account#" + account.getUnid() + " '" + account.getName() + "'] ";
	}

	public static String logPrefix(Dev dev) {
		return dev == null ? "" : "[" + dev.getClass().getSimpleName() + "#" + dev.getUnid() + " '" + dev.getName() + "'] ";
	}
}
