/*
 * Keeps a static map from each DevPlatform to its DevPlatformInfo. registerDevPlatforms builds a
 * holder class name from each constant, loads and instantiates that class by reflection, and
 * stores what it returns; verifyDevPlatformsContains throws for any platform not in the map, so it
 * only passes after registration. Both methods synchronize on the class, which guards the map.
 */
package z9.platform;

import java.util.EnumMap;
import java.util.Map;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Registers each device platform's {@link DevPlatformInfo}, found by reflection as
 * {@code z9.platform.<Platform>DevPlatformInfoHolder}.
 */
@Obfuscate
public final class DevPlatformMgr {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DevPlatformMgr.class, "z9.platform", "DevPlatformMgr");

	private static final Map<DevPlatform, DevPlatformInfo> devPlatformInfos = new EnumMap<>(DevPlatform.class);

	private DevPlatformMgr() {
	}

	public static synchronized void registerDevPlatforms() {
		for (DevPlatform devPlatform : DevPlatform.values()) {
			final String name = devPlatform.name();
			// For a constant FOO_BAR the name is z9.platform.Foo_barDevPlatformInfoHolder: only
			// the first letter keeps its case and underscores stay.
			final String holderClassName = "z9.platform." + name.charAt(0) + name.substring(1).toLowerCase() + "DevPlatformInfoHolder";
			try {
				// A missing class, a missing no-argument constructor or a throwing constructor is
				// a ReflectiveOperationException and only logs a warning; a class that does not
				// implement DevPlatformInfoHolder throws ClassCastException, which is not caught.
				DevPlatformInfo devPlatformInfo = ((DevPlatformInfoHolder) Class.forName(holderClassName).getDeclaredConstructor().newInstance()).getInstance();
				// Calling registerDevPlatforms again replaces each platform's entry.
				devPlatformInfos.put(devPlatform, devPlatformInfo);
				logger.info("Registered platform " + devPlatformInfo);
			} catch (ReflectiveOperationException e) {
				logger.warn("No " + holderClassName + " for platform " + devPlatform);
			}
		}
	}

	public static synchronized void verifyDevPlatformsContains(DevPlatform devPlatform) {
		if (!devPlatformInfos.containsKey(devPlatform))
			throw new IllegalStateException("Platform not registered: " + devPlatform);
	}
}
