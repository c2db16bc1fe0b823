/*
 * Mirrors the daemon's JSON config file field by field, with Z9DaemonConfigIO's mapper filling the
 * private fields directly. The five external sync driver configs start as empty objects, so they
 * exist even when the file omits them. The server driver, LDAP and identity configs stay null
 * unless the file sets them. getDriverConfigs gathers the non-null driver configs, and
 * getDriverConfig matches a driver class to its config by simple name.
 */
package z9.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The daemon's settings, read from its JSON config file by {@link Z9DaemonConfigIO}.
 */
public class Z9DaemonConfig {
	private NodeConfig nodeConfig;
	private DbConfig dbConfig;
	private List<String> drivers = new ArrayList<>();
	private CapExternalSyncDriverConfig capExternalSyncDriverConfig = new CapExternalSyncDriverConfig();
	private SplunkHecExternalSyncDriverConfig splunkHecExternalSyncDriverConfig = new SplunkHecExternalSyncDriverConfig();
	private EventBridgeExternalSyncDriverConfig eventBridgeExternalSyncDriverConfig = new EventBridgeExternalSyncDriverConfig();
	private WebHookExternalSyncDriverConfig webHookExternalSyncDriverConfig = new WebHookExternalSyncDriverConfig();
	private SparkplugExternalSyncDriverConfig sparkplugExternalSyncDriverConfig = new SparkplugExternalSyncDriverConfig();
	/**
	 * Null when the file has no such section; getDriverConfigs then leaves it out.
	 */
	private OpcUaServerDriverConfig opcUaServerDriverConfig;
	private ObixServerDriverConfig obixServerDriverConfig;
	private HistorianExportServerDriverConfig historianExportServerDriverConfig;
	private HaystackServerDriverConfig haystackServerDriverConfig;
	private LdapConfig ldapConfig;
	private IdentityConfig identityConfig;

	public NodeConfig getNodeConfig() {
		return nodeConfig;
	}

	public DbConfig getDbConfig() {
		return dbConfig;
	}

	/** Class names of the drivers to run, in start order. */
	public List<String> getDrivers() {
		return drivers;
	}

	public ObixServerDriverConfig getObixServerDriverConfig() {
		return obixServerDriverConfig;
	}

	public HistorianExportServerDriverConfig getHistorianExportServerDriverConfig() {
		return historianExportServerDriverConfig;
	}

	public HaystackServerDriverConfig getHaystackServerDriverConfig() {
		return haystackServerDriverConfig;
	}

	/** The LDAP server of the HTTP servers' logins; none when absent. */
	public LdapConfig getLdapConfig() {
		return ldapConfig;
	}

	/** This node's identity; null when absent (its defaults apply). */
	public IdentityConfig getIdentityConfig() {
		return identityConfig;
	}

	public OpcUaServerDriverConfig getOpcUaServerDriverConfig() {
		return opcUaServerDriverConfig;
	}

	public CapExternalSyncDriverConfig getCapExternalSyncDriverConfig() {
		return capExternalSyncDriverConfig;
	}

	public SplunkHecExternalSyncDriverConfig getSplunkHecExternalSyncDriverConfig() {
		return splunkHecExternalSyncDriverConfig;
	}

	public EventBridgeExternalSyncDriverConfig getEventBridgeExternalSyncDriverConfig() {
		return eventBridgeExternalSyncDriverConfig;
	}

	public WebHookExternalSyncDriverConfig getWebHookExternalSyncDriverConfig() {
		return webHookExternalSyncDriverConfig;
	}

	public SparkplugExternalSyncDriverConfig getSparkplugExternalSyncDriverConfig() {
		return sparkplugExternalSyncDriverConfig;
	}

	/**
	 * Package-private; Z9DaemonConfigIO searches this list by type.
	 */
	List<DriverConfig> getDriverConfigs() {
		List<DriverConfig> ret = new ArrayList<>();
		// The order here is the search order for both lookups, and the first match wins;
		// Arrays.asList accepts the null entries, which are then filtered out.
		for (DriverConfig driverConfig : Arrays.<DriverConfig>asList(capExternalSyncDriverConfig, splunkHecExternalSyncDriverConfig,
				eventBridgeExternalSyncDriverConfig, webHookExternalSyncDriverConfig, sparkplugExternalSyncDriverConfig, opcUaServerDriverConfig,
				obixServerDriverConfig, historianExportServerDriverConfig, haystackServerDriverConfig))
			if (driverConfig != null)
				ret.add(driverConfig);
		return ret;
	}

	/**
	 * @return the config of the driver class named, by the naming rule {@code <DriverSimpleName>Config}, or null
	 */
	public DriverConfig getDriverConfig(String driverClassName) {
		// Example: "z9.opcua.OpcUaServerDriver" gives "OpcUaServerDriverConfig". A name with no
		// dot has lastIndexOf -1, so substring starts at 0 and the whole name is used.
		final String configSimpleName = driverClassName.substring(driverClassName.lastIndexOf('.') + 1) + "Config";
		for (DriverConfig driverConfig : getDriverConfigs())
			if (driverConfig.getClass().getSimpleName().equals(configSimpleName))
				return driverConfig;
		// Null when that section is absent or no config class has the derived name; the match uses
		// the runtime class's simple name, so a subclass under another name would not match.
		return null;
	}
}
