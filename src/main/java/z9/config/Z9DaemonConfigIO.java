/*
 * Reads the daemon config from JSON and finds one driver's settings in it. The shared mapper binds
 * JSON keys to fields of any visibility and ignores getters and setters. This is why the config
 * classes need only getters.
 */
package z9.config;

import java.io.File;
import java.io.IOException;

import org.hibernate.Session;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.ObjectMapper;

import z9.meta.ObjectModel;

public final class Z9DaemonConfigIO {
	private static final ObjectMapper MAPPER = new ObjectMapper()
			.setVisibility(PropertyAccessor.ALL, JsonAutoDetect.Visibility.NONE)
			.setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

	private Z9DaemonConfigIO() {
	}

	public static Z9DaemonConfig read(File file) throws IOException {
		// With Jackson's default settings, a JSON key that matches no field makes readValue throw.
		return MAPPER.readValue(file, Z9DaemonConfig.class);
	}

	/**
	 * @return the daemon config's settings of the given driver config class, or null when it has none
	 */
	public static <X extends DriverConfig> X getDriverConfig(Z9DaemonConfig daemonConfig, String[] commandLine, ObjectModel om,
			Session session, Class<X> driverConfigClass) {
		// Matches by isInstance, so a subclass of the requested class also counts; the first match
		// in getDriverConfigs order is returned.
		for (DriverConfig driverConfig : daemonConfig.getDriverConfigs())
			if (driverConfigClass.isInstance(driverConfig))
				return driverConfigClass.cast(driverConfig);
		return null;
	}
}
