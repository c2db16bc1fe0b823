package z9.config;

/**
 * Settings of the CAP alert external sync driver.
 */
public class CapExternalSyncDriverConfig extends DriverConfig {
	/** Threads that send to the external systems (one external system always on the same thread); default 1. */
	private Integer numExecutorThreads;

	public Integer getNumExecutorThreads() {
		return numExecutorThreads;
	}
}
