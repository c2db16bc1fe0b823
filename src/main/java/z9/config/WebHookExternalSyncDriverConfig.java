package z9.config;

/**
 * Settings of the WebHook external sync driver.
 */
public class WebHookExternalSyncDriverConfig extends DriverConfig {
	/** Threads that send to the external systems (one external system always on the same thread); default 1. */
	private Integer numExecutorThreads;

	public Integer getNumExecutorThreads() {
		return numExecutorThreads;
	}
}
