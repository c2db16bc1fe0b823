package z9.haystack;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import z9.obfuscation.Obfuscate;
import z9.om.Units;
import z9.om.dev.state.DevAspect;
import z9.om.dev.state.ValueQuality;

/**
 * Haystack tags for the object model: point markers, unit symbols and {@code curStatus}.
 */
@Obfuscate
final class HaystackTags {
	private HaystackTags() {
	}

	/**
	 * The marker tags that say what a point of this aspect measures.
	 */
	@NonNull
	static String[] aspectMarkers(@NonNull DevAspect aspect) {
		return switch (aspect) {
			case TEMPERATURE -> new String[] {"air", "temp"};
			case HUMIDITY -> new String[] {"air", "humidity"};
			case VOLTAGE -> new String[] {"elec", "volt"};
			case PRESSURE -> new String[] {"pressure"};
			case CO2 -> new String[] {"air", "co2"};
			case CURRENT -> new String[] {"elec", "current"};
			case POWER -> new String[] {"elec", "power"};
			case ENERGY -> new String[] {"elec", "energy"};
			case FREQUENCY -> new String[] {"elec", "freq"};
			case ILLUMINANCE -> new String[] {"light", "illuminance"};
		};
	}

	/**
	 * The Haystack unit symbol, or null for no units.
	 */
	@CheckForNull
	static String unit(@Nullable Units units) {
		if (units == null) {
			return null;
		}
		return switch (units) {
			case FAHRENHEIT -> "°F";
			case CELSIUS -> "°C";
			case PERCENT -> "%";
			case VOLTS -> "V";
			case KILOPASCALS -> "kPa";
			case POUNDS_PER_SQUARE_INCH -> "psi";
			case PARTS_PER_MILLION -> "ppm";
			case AMPERES -> "A";
			case KILOWATTS -> "kW";
			case KILOWATT_HOURS -> "kWh";
			case HERTZ -> "Hz";
			case LUX -> "lx";
		};
	}

	/**
	 * {@code curStatus} from the live value quality (null when the device has no state) and whether the point
	 * has any data: without either the status can't be told.
	 */
	@NonNull
	static String curStatus(@Nullable ValueQuality quality, boolean hasData) {
		if (quality == null) {
			return hasData ? "ok" : "unknown";
		}
		return switch (quality) {
			case GOOD -> "ok";
			case UNCERTAIN -> "fault";
			case BAD -> "down";
		};
	}
}
