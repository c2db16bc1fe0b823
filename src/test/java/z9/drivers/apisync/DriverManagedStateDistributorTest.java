/*
 * Two distributors share one holder map. Renewing fails before a claim, and the first claimer can
 * then claim and renew again. The other driver can neither claim nor renew device 70.
 */
package z9.drivers.apisync;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;

import z9.om.dev.DevPlatform;
import z9.om.evt.EvtDevRef;

class DriverManagedStateDistributorTest {
	@Test
	void aDeviceIsHeldByTheFirstDriverThatClaimsIt() {
		Map<Integer, String> holders = new ConcurrentHashMap<>();
		DriverManagedStateDistributor cap = new DriverManagedStateDistributor(DevPlatform.EXTERNAL, "Cap", holders);
		DriverManagedStateDistributor webHook = new DriverManagedStateDistributor(DevPlatform.EXTERNAL, "WebHook", holders);
		EvtDevRef dev = new EvtDevRef();
		dev.setUnid(70);
		assertFalse(cap.renew(dev, "test"));
		assertTrue(cap.claim(dev, "test"));
		assertTrue(cap.renew(dev, "test"));
		// A second claim by the holder still succeeds.
		assertTrue(cap.claim(dev, "test"));
		assertFalse(webHook.claim(dev, "test"));
		assertFalse(webHook.renew(dev, "test"));
	}
}
