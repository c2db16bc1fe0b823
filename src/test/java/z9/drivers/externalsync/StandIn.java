package z9.drivers.externalsync;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse.BodyHandlers;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * The external-system stand-in of stubs/, started as a user starts it ({@code java stubs/ExternalSystemStandIn.java
 * <port>}) and read through its {@code /received} list.
 */
public final class StandIn implements AutoCloseable {
	private final Process process;
	private final HttpClient http = HttpClient.newHttpClient();
	private final URI receivedUri;

	public StandIn(int port) throws Exception {
		// Runs the stub as a single-file source program with this JVM's launcher. Its output is
		// discarded, so unread output can't fill a pipe and stall it.
		process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "stubs/ExternalSystemStandIn.java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		receivedUri = URI.create("http://127.0.0.1:" + port + "/received");
		for (long end = System.currentTimeMillis() + 30_000;; Thread.sleep(200)) {
			try {
				clear();
				return;
			} catch (IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
			}
		}
	}

	/** @return the requests received so far, oldest first: {"method","path","headers":{..},"body"} */
	public List<JSONObject> received() throws IOException, InterruptedException {
		List<JSONObject> ret = new ArrayList<>();
		// One JSON object per line. An empty body splits into a single blank line, which is
		// skipped, giving an empty list.
		for (String line : http.send(HttpRequest.newBuilder(receivedUri).build(), BodyHandlers.ofString()).body().split("\n"))
			if (!line.isBlank())
				ret.add(new JSONObject(line));
		return ret;
	}

	/** @return the received requests that match, once there are at least {@code count} of them (waits up to 20 s) */
	public List<JSONObject> await(Predicate<JSONObject> filter, int count) throws Exception {
		for (long end = System.currentTimeMillis() + 20_000;; Thread.sleep(200)) {
			List<JSONObject> ret = received().stream().filter(filter).toList();
			// After the deadline, returns what it has, even fewer than count, so callers must
			// check the size.
			if (ret.size() >= count || System.currentTimeMillis() > end)
				return ret;
		}
	}

	/** @return the files and sockets that this JVM has open */
	public static long openFiles() {
		// Works only where the platform MXBean is a UnixOperatingSystemMXBean; elsewhere the cast
		// throws ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	/** @return {@link #openFiles()} once it is no more than {@code count}, or after 10 s */
	public static long awaitOpenFiles(long count) throws InterruptedException {
		// Returns the last count even if it is still above the limit after 10 s.
		for (long end = System.currentTimeMillis() + 10_000; openFiles() > count && System.currentTimeMillis() < end;)
			Thread.sleep(200);
		return openFiles();
	}

	public void clear() throws IOException, InterruptedException {
		http.send(HttpRequest.newBuilder(receivedUri).DELETE().build(), BodyHandlers.discarding());
	}

	/** @return the request's header of that name (the stand-in's server changes the names' case), or null */
	public static String header(JSONObject request, String name) {
		JSONObject headers = request.getJSONObject("headers");
		for (String key : headers.keySet())
			if (key.equalsIgnoreCase(name))
				return headers.getString(key);
		return null;
	}

	@Override
	public void close() {
		// Does not wait for the process to exit.
		process.destroy();
	}
}
