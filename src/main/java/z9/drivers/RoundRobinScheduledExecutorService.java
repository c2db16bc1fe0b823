/*
 * Spreads work over a fixed array of single-thread scheduled executors. executorFor picks an
 * executor from a key's hash, or from a shared counter when the key is null, so work under one key
 * runs one task at a time. Each executor's thread factory records the threads it creates in a
 * shared list, which getAllThreads copies for health checks. getQueuedTaskCounts reports each
 * executor's backlog, and shutdownNow and join act on all executors together.
 */
package z9.drivers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.logging.log4j.Logger;

import edu.umd.cs.findbugs.annotations.Nullable;
import z9.obfuscation.Obfuscate;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * n single-thread executors in one ThreadGroup. Work submitted under the same key always runs on the same
 * thread, in the order submitted; work with no key goes to the threads in turn.
 */
@Obfuscate
public class RoundRobinScheduledExecutorService {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(RoundRobinScheduledExecutorService.class, "z9.drivers",
			"RoundRobinScheduledExecutorService");

	private final ScheduledThreadPoolExecutor[] executors;
	private final List<Thread> threads = new ArrayList<>();
	private final AtomicInteger next = new AtomicInteger();

	public RoundRobinScheduledExecutorService(ThreadGroup threadGroup, String name, int numThreads) {
		// Math.max turns 0 or a negative count into one executor, which also keeps floorMod below
		// from dividing by zero.
		executors = new ScheduledThreadPoolExecutor[Math.max(1, numThreads)];
		for (int i = 0; i < executors.length; i++) {
			final String threadName = name + "-" + i;
			// One core thread per executor, so tasks on the same executor run one at a time, in
			// the order submitted.
			executors[i] = new ScheduledThreadPoolExecutor(1, runnable -> {
				Thread thread = new Thread(threadGroup, runnable, threadName);
				// Daemon threads do not keep the JVM alive on their own.
				thread.setDaemon(true);
				// The factory can run on any thread while getAllThreads copies the list, hence the
				// lock.
				synchronized (threads) {
					threads.add(thread);
				}
				return thread;
			});
			// Starts the thread now, so it is listed and ready before any work is submitted.
			executors[i].prestartCoreThread();
		}
	}

	private ScheduledThreadPoolExecutor executorFor(@Nullable Object key) {
		// hashCode or an overflowed counter can be negative; floorMod still maps it into range,
		// e.g. -7 with 3 executors gives 2, where % would give -1.
		int ndx = key == null ? next.getAndIncrement() : key.hashCode();
		return executors[Math.floorMod(ndx, executors.length)];
	}

	@SuppressWarnings("unchecked")
	public <T> Future<T> submit(@Nullable Object key, Runnable runnable) {
		return (Future<T>) executorFor(key).submit(runnable);
	}

	/** Runs the work on the key's thread, logging what it throws with the log prefix. */
	public Future<?> submit(int key, String logPrefix, Runnable runnable) {
		// The int key boxes to an Integer whose hash is the value itself, so key 5 with 3
		// executors runs on executor 2. The catch logs the Throwable, so the Future completes
		// normally instead of holding it.
		return executorFor(key).submit(() -> {
			try {
				runnable.run();
			} catch (Throwable t) {
				logger.error(logPrefix + t, t);
			}
		});
	}

	public List<Runnable> shutdownNow() {
		List<Runnable> ret = new ArrayList<>();
		for (ScheduledThreadPoolExecutor executor : executors)
			ret.addAll(executor.shutdownNow());
		return ret;
	}

	public void join(int millis) throws InterruptedException {
		// One shared deadline keeps the total wait within millis: with 1000, if the first executor
		// takes 700, the rest get at most 300 between them.
		final long deadline = System.currentTimeMillis() + millis;
		for (ScheduledThreadPoolExecutor executor : executors)
			executor.awaitTermination(Math.max(0, deadline - System.currentTimeMillis()), TimeUnit.MILLISECONDS);
	}

	public List<Thread> getAllThreads() {
		synchronized (threads) {
			// Returns a copy, so callers can iterate it without holding the lock.
			return new ArrayList<>(threads);
		}
	}

	int[] getQueuedTaskCounts() {
		int[] ret = new int[executors.length];
		for (int i = 0; i < executors.length; i++)
			ret[i] = executors[i].getQueue().size();
		return ret;
	}
}
