/*
 * Embeddable analog sensor range that holds only its units, stored by enum name so reordering
 * Units does not change stored rows.
 */
package z9.om.dev;

import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Units;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class AnalogSensorRange {
	@Enumerated(EnumType.STRING)
	private Units units;

	public Units getUnits(){
		return units;
	}
}
