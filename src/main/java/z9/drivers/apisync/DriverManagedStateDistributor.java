package z9.drivers.apisync;

import java.util.Map;

import org.apache.logging.log4j.Logger;

import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;
import z9.om.evt.EvtDevRef;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Decides which driver serves each external system device, so that no device is served twice. This daemon is the
 * only node: a driver claims a device that no driver holds and holds it from then on.
 */
@Obfuscate
public class DriverManagedStateDistributor {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(DriverManagedStateDistributor.class, "z9.drivers.apisync",
			"DriverManagedStateDistributor");

	private final DevPlatform devPlatform;
	private final String driverClassName;
	/** devUnid -> driver class name, shared by all the daemon's distributors */
	private final Map<Integer, String> holders;

	public DriverManagedStateDistributor(DevPlatform devPlatform, String driverClassName, Map<Integer, String> holders) {
		this.devPlatform = devPlatform;
		this.driverClassName = driverClassName;
		this.holders = holders;
	}

	/** @return true while this driver holds the device */
	public boolean renew(EvtDevRef evtDevRef, String reason) {
		return driverClassName.equals(holders.get(evtDevRef.getUnid()));
	}

	/** @return true when this driver now holds the device */
	public boolean claim(EvtDevRef evtDevRef, String reason) {
		String holder = holders.putIfAbsent(evtDevRef.getUnid(), driverClassName);
		boolean claimed = holder == null || holder.equals(driverClassName);
		if (holder == null)
			logger.info(devPlatform + " " + driverClassName + " holds " + evtDevRef + " (" + reason + ")");
		return claimed;
	}
}
