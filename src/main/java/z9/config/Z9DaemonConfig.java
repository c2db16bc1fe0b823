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

	List<DriverConfig> getDriverConfigs() {
		List<DriverConfig> ret = new ArrayList<>();
		for (DriverConfig driverConfig : Arrays.<DriverConfig>asList())
			if (driverConfig != null)
				ret.add(driverConfig);
		return ret;
	}

	/**
	 * @return the config of the driver class named, by the naming rule {@code <DriverSimpleName>Config}, or null
	 */
	public DriverConfig getDriverConfig(String driverClassName) {
		final String configSimpleName = driverClassName.substring(driverClassName.lastIndexOf('.') + 1) + "Config";
		for (DriverConfig driverConfig : getDriverConfigs())
			if (driverConfig.getClass().getSimpleName().equals(configSimpleName))
				return driverConfig;
		return null;
	}
}
