/*
 * A device entity whose only addition to Dev is an embedded SensorConfig, whose columns are stored
 * in the Sensor's own row and loaded without a lazy proxy.
 */
package z9.om.dev.types;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.Dev;
import z9.om.dev.SensorConfig;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Sensor extends Dev {
	@Embedded
	private SensorConfig sensorConfig;

	public SensorConfig getSensorConfig(){
		return sensorConfig;
	}
}
