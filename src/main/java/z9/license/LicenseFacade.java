package z9.license;

import java.util.Collections;
import java.util.Set;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;

/**
 * Every driver asks here before it starts. A platform is licensed only by a licence that the maker has signed and
 * that has been verified; without one (and none can be had outside the maker) every platform is refused.
 */
@Obfuscate
public final class LicenseFacade {
	/** The platforms that a verified licence covers. */
	private static volatile Set<DevPlatform> licensedDevPlatforms = Collections.emptySet();

	private LicenseFacade() {
	}

	public static void verifyDevPlatformForDriver(DevPlatform devPlatform) throws LicenseException {
		if (!licensedDevPlatforms.contains(devPlatform))
			throw new LicenseException("No licence for the " + devPlatform + " platform");
	}
}
