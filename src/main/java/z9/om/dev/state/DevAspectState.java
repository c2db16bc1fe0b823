/*
 * Embeddable per-aspect state kept as a value of DevState's map; every field is nullable.
 */
package z9.om.dev.state;

import java.math.BigDecimal;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * The state of one aspect of a device: its value, how good and how fresh the value is.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class DevAspectState {
	/**
	 * Precision 19 with scale 6 allows 13 digits before the point and 6 after, for example
	 * 1234567890123.123456.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal cookedValue;
	/**
	 * A Boolean wrapper, so staleness can be unknown (null) as well as true or false.
	 */
	private Boolean cookedValueStale;
	private String data;
	@Enumerated(EnumType.STRING)
	private ActivityState activityState;
	/**
	 * Stored by enum name; null here gives curStatus its no-state case.
	 */
	@Enumerated(EnumType.STRING)
	private ValueQuality valueQuality;

	public BigDecimal getCookedValue(){
		return cookedValue;
	}

	public Boolean getCookedValueStale(){
		return cookedValueStale;
	}

	public String getData(){
		return data;
	}

	public ActivityState getActivityState(){
		return activityState;
	}

	public ValueQuality getValueQuality(){
		return valueQuality;
	}
}
