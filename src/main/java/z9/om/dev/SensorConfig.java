/*
 * Embeddable sensor configuration mapping each device aspect to its analog range, so an aspect has
 * at most one range and one unit.
 */
package z9.om.dev;

import java.util.HashMap;
import java.util.Map;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.FetchType;
import jakarta.persistence.MapKeyEnumerated;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.state.DevAspect;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class SensorConfig {
	/**
	 * Kept in a collection table keyed by the aspect's name, so reordering DevAspect does not
	 * shift stored keys; loaded eagerly by a separate select.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@MapKeyEnumerated(EnumType.STRING)
	private Map<DevAspect, AnalogSensorRange> analogSensorRanges = new HashMap<>();

	public Map<DevAspect, AnalogSensorRange> getAnalogSensorRanges(){
		return analogSensorRanges;
	}
}
