/*
 * Submits keyed work to a three-thread RoundRobinScheduledExecutorService. It checks that all work
 * of one key runs on one thread in submission order, and that a task which throws doesn't stop the
 * ones after it.
 */
package z9.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class RoundRobinScheduledExecutorServiceTest {
	@Test
	void workOfOneKeyRunsOnOneThreadInOrderAndAThrowDoesNotStopIt() throws Exception {
		RoundRobinScheduledExecutorService executor = new RoundRobinScheduledExecutorService(new ThreadGroup("test"), "<test>", 3);
		Set<String> threadsOfKey100 = ConcurrentHashMap.newKeySet();
		List<Integer> orderOfKey100 = new CopyOnWriteArrayList<>();
		for (int i = 0; i < 30; i++) {
			final int n = i;
			// i = 0, 5, …, 25 share key 100 and every other i is its own key; task 5, of key 100,
			// throws.
			final int key = i % 5 == 0 ? 100 : i;
			executor.submit(key, "[test] ", () -> {
				if (key == 100) {
					threadsOfKey100.add(Thread.currentThread().getName());
					orderOfKey100.add(n);
				}
				if (n == 5)
					throw new IllegalStateException("logged, not fatal");
			});
		}
		// Waiting on this last task of key 100 means the six before it have run, since one key's
		// work runs in order.
		executor.submit(100, "[test] ", () -> orderOfKey100.add(-1)).get();
		executor.shutdownNow();
		executor.join(5000);
		assertEquals(List.of(0, 5, 10, 15, 20, 25, -1), orderOfKey100);
		assertEquals(1, threadsOfKey100.size());
		assertEquals(3, executor.getAllThreads().size());
	}
}
