package z9.om.dev.state;

/**
 * What a device measures or reports; each analog aspect has its own units.
 */
public enum DevAspect {
	TEMPERATURE,
	HUMIDITY,
	VOLTAGE,
	PRESSURE,
	CO2,
	CURRENT,
	POWER,
	ENERGY,
	FREQUENCY,
	ILLUMINANCE
}
