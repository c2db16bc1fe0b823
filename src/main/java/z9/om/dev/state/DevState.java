/*
 * Embeddable device state holding one DevAspectState for each aspect, keyed by that aspect.
 */
package z9.om.dev.state;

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

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class DevState {
	/**
	 * Kept in a collection table keyed by aspect name and loaded eagerly by its own select; a
	 * missing key means no state for that aspect.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	@MapKeyEnumerated(EnumType.STRING)
	private Map<DevAspect, DevAspectState> devAspectStates = new HashMap<>();

	public Map<DevAspect, DevAspectState> getDevAspectStates(){
		return devAspectStates;
	}
}
