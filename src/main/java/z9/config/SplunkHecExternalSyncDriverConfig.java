package z9.config;

/**
 * Settings of the Splunk HEC external sync driver.
 */
public class SplunkHecExternalSyncDriverConfig extends DriverConfig {
	/** Threads that send to the external systems (one external system always on the same thread); default 1. */
	private Integer numExecutorThreads;

	public Integer getNumExecutorThreads() {
		return numExecutorThreads;
	}
}
