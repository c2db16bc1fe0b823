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
	@Column(precision = 19, scale = 6)
	private BigDecimal cookedValue;
	private Boolean cookedValueStale;
	private String data;
	@Enumerated(EnumType.STRING)
	private ActivityState activityState;
	@Enumerated(EnumType.STRING)
	private ValueQuality valueQuality;

	public BigDecimal getCookedValue(){
		return cookedValue;
	}

	public void setCookedValue(BigDecimal cookedValue){
		this.cookedValue = cookedValue;
	}

	public Boolean getCookedValueStale(){
		return cookedValueStale;
	}

	public void setCookedValueStale(Boolean cookedValueStale){
		this.cookedValueStale = cookedValueStale;
	}

	public String getData(){
		return data;
	}

	public void setData(String data){
		this.data = data;
	}

	public ActivityState getActivityState(){
		return activityState;
	}

	public void setActivityState(ActivityState activityState){
		this.activityState = activityState;
	}

	public ValueQuality getValueQuality(){
		return valueQuality;
	}

	public void setValueQuality(ValueQuality valueQuality){
		this.valueQuality = valueQuality;
	}
}
