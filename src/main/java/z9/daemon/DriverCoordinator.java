/*
 * Delivers rows of the database change log to the running drivers in seq order. start records the
 * highest seq already present. A thread then polls every 500 ms and runs each driver's healthCheck
 * at least a minute apart. Each poll reads the rows above lastSeq plus any skipped seqs still
 * awaited. It loads the inserted Evt and SyncEvt objects and the tags of changed DevStateRecords,
 * advances lastSeq, and hands all of it to every driver, logging one driver's failure without
 * stopping the rest.
 */
package z9.daemon;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.db.DbChange;
import z9.db.DbChangeOp;
import z9.db.DbMgr;
import z9.drivers.DriverBase;
import z9.drivers.apisync.DriverManagedStateDistributor;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;
import z9.om.dev.state.DevStateRecord;
import z9.om.evt.Evt;
import z9.om.sync.SyncEvt;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Reads new rows of the {@link DbChange} log in order and hands them on to the running drivers; checks the drivers'
 * health now and then.
 */
@Obfuscate
public class DriverCoordinator {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DriverCoordinator.class, "z9.daemon", "DriverCoordinator");

	private static final long POLL_MILLIS = 500;
	private static final long HEALTH_CHECK_MILLIS = 60_000;
	/** How long a seq that later rows passed is looked for: its writer may not have committed yet. */
	private static final long MISSED_SEQ_MILLIS = 60_000;

	private final DbMgr dbMgr;
	private final List<DriverBase> drivers = new ArrayList<>();
	/**
	 * Concurrent because drivers claim devices from their own threads, through distributors that
	 * all share this map.
	 */
	private final Map<Integer, String> devHolders = new ConcurrentHashMap<>();
	private volatile boolean stopping = false;
	private Thread thread;
	private long lastSeq;
	/** Seqs below lastSeq not read yet, each with the time it was first missed. */
	private final Map<Long, Long> missedSeqs = new HashMap<>();

	public DriverCoordinator(DbMgr dbMgr) {
		this.dbMgr = dbMgr;
	}

	/**
	 * Each call gives a new distributor, but all of them share devHolders, so a device claimed by
	 * one driver class is refused to the others.
	 */
	public DriverManagedStateDistributor getDriverManagedStateDistributor(DevPlatform devPlatform, String driverClassName) {
		return new DriverManagedStateDistributor(devPlatform, driverClassName, devHolders);
	}

	/** Starts polling with the rows written from now on. */
	public void start(List<DriverBase> runningDrivers) {
		drivers.addAll(runningDrivers);
		try (Session session = dbMgr.getSessionFactory().openSession()) {
			// max is null on an empty log; 0 then lets the first poll read every row.
			Long maxSeq = session.createQuery("select max(c.seq) from DbChange c", Long.class).uniqueResult();
			lastSeq = maxSeq == null ? 0 : maxSeq;
		}
		thread = new Thread(this::pollLoop, "DriverCoordinator");
		thread.start();
	}

	public void stop() throws InterruptedException {
		// The interrupt ends a sleep at once, and join waits for a running poll to finish; before
		// start, only the flag is set.
		stopping = true;
		if (thread != null) {
			thread.interrupt();
			thread.join();
		}
	}

	private void pollLoop() {
		long lastHealthCheck = System.currentTimeMillis();
		while (!stopping) {
			try {
				poll();
				if (System.currentTimeMillis() - lastHealthCheck >= HEALTH_CHECK_MILLIS) {
					lastHealthCheck = System.currentTimeMillis();
					for (DriverBase driver : drivers) {
						try {
							driver.healthCheck();
						} catch (RuntimeException e) {
							logger.error(driver.getClass().getSimpleName() + ".healthCheck", e);
						}
					}
				}
			} catch (RuntimeException e) {
				// A failed poll is retried on the next loop; if it failed before lastSeq advanced,
				// the same rows come again.
				logger.error("poll", e);
			}
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	void poll() {
		try (Session session = dbMgr.getSessionFactory().openSession()) {
			long now = System.currentTimeMillis();
			// A seq missed for over a minute is given up: seq 12, missed at t and still absent
			// more than 60 s later, is never delivered.
			missedSeqs.values().removeIf(missedAt -> now - missedAt > MISSED_SEQ_MILLIS);
			// -1: no seq, as an empty list can't be given
			List<DbChange> changes = session.createQuery("from DbChange c where c.seq > :last or c.seq in (:missed) order by c.seq", DbChange.class)
					.setParameter("last", lastSeq).setParameterList("missed", missedSeqs.isEmpty() ? Set.of(-1L) : missedSeqs.keySet()).list();
			if (changes.isEmpty())
				return;
			List<Evt> evts = new ArrayList<>();
			List<SyncEvt> syncEvts = new ArrayList<>();
			Map<Integer, String> devUnidToTag = new LinkedHashMap<>();
			for (DbChange change : changes) {
				// Only inserts are handed on; session.get gives null for a row deleted since,
				// which addIfFound drops.
				if (change.getClazz() == Evt.class && change.getOp() == DbChangeOp.INSERT)
					addIfFound(evts, session.get(Evt.class, change.getUnid()));
				else if (change.getClazz() == SyncEvt.class && change.getOp() == DbChangeOp.INSERT)
					addIfFound(syncEvts, session.get(SyncEvt.class, change.getUnid()));
				else if (change.getClazz() == DevStateRecord.class && change.getOp() != DbChangeOp.DELETE) {
					DevStateRecord record = session.get(DevStateRecord.class, change.getUnid());
					if (record != null)
						devUnidToTag.put(record.getDevUnid(), record.getTag());
				}
			}
			// With lastSeq 10 and seqs 11, 13 and 14, seq 12 goes into missedSeqs and lastSeq
			// becomes 14; when 12 arrives later, it is removed here and max keeps lastSeq at 14.
			for (DbChange change : changes) {
				missedSeqs.remove(change.getSeq());
				for (long seq = lastSeq + 1; seq < change.getSeq(); seq++)
					missedSeqs.put(seq, now);
				lastSeq = Math.max(lastSeq, change.getSeq());
			}
			if (logger.isDebugEnabled())
				logger.debug("poll: " + changes.size() + " change(s) up to " + lastSeq);
			// An exception in onDbChanges is logged, and the reflective calls below still run for
			// that driver.
			for (DriverBase driver : drivers) {
				try {
					driver.onDbChanges(changes);
				} catch (RuntimeException e) {
					logger.error(driver.getClass().getSimpleName() + ".onDbChanges", e);
				}
				if (!evts.isEmpty())
					handOn(driver, "onEvts", List.class, evts);
				if (!syncEvts.isEmpty())
					handOn(driver, "onSyncEvts", List.class, syncEvts);
				if (!devUnidToTag.isEmpty())
					handOn(driver, "onDevStateRecords", Map.class, devUnidToTag);
			}
		}
	}

	private static <T> void addIfFound(List<T> list, T obj) {
		if (obj != null)
			list.add(obj);
	}

	/** Calls a driver's one-argument method of this name, when it declares one. */
	private static void handOn(DriverBase driver, String methodName, Class<?> parameterType, Object arg) {
		final Method method;
		try {
			// getMethod finds public methods, inherited ones included, whose parameter is exactly
			// this type: onEvts(List) matches, but onEvts(ArrayList) would not.
			method = driver.getClass().getMethod(methodName, parameterType);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			method.invoke(driver, arg);
		} catch (InvocationTargetException e) {
			// The cause is what the driver's method threw; it is logged, not rethrown, so the
			// remaining drivers still run.
			logger.error(driver.getClass().getSimpleName() + "." + methodName, e.getCause());
		} catch (IllegalAccessException e) {
			logger.error(driver.getClass().getSimpleName() + "." + methodName, e);
		}
	}
}
