package z9.haystack;

import edu.umd.cs.findbugs.annotations.NonNull;
import edu.umd.cs.findbugs.annotations.Nullable;

import java.math.BigDecimal;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import z9.obfuscation.Obfuscate;

/**
 * Haystack 3.0 JSON encoding: grids, and the typed scalars as prefixed strings ("m:", "r:", "n:", "t:").
 */
@Obfuscate
final class HaystackJson {
	private HaystackJson() {
	}

	@NonNull
	static JSONObject grid(@NonNull String[] cols, @NonNull JSONArray rows) {
		return grid(new JSONObject(), cols, rows);
	}

	/**
	 * A grid of the given columns and rows; {@code ver} is added to the meta.
	 */
	@NonNull
	static JSONObject grid(@NonNull JSONObject meta, @NonNull String[] cols, @NonNull JSONArray rows) {
		JSONArray colArray = new JSONArray();
		for (String col : cols) {
			colArray.put(new JSONObject().put("name", col));
		}
		// ver is put into the meta object passed in, so the caller's object changes too.
		return new JSONObject().put("meta", meta.put("ver", "3.0")).put("cols", colArray).put("rows", rows);
	}

	/**
	 * A grid whose columns are all the tags of its rows, sorted by name; a grid without rows has the one column
	 * {@code empty}.
	 */
	@NonNull
	static JSONObject gridFromRows(@NonNull JSONObject meta, @NonNull JSONArray rows) {
		// The TreeSet sorts and removes duplicate names across rows.
		Set<String> cols = new TreeSet<>();
		for (int i = 0; i < rows.length(); i++) {
			cols.addAll(rows.getJSONObject(i).keySet());
		}
		// A grid needs at least one column, hence "empty" when there are no rows.
		return grid(meta, cols.isEmpty() ? new String[] {"empty"} : cols.toArray(new String[0]), rows);
	}

	@NonNull
	static String marker() {
		return "m:";
	}

	@NonNull
	static String ref(@NonNull String id, @Nullable String dis) {
		return (dis == null) ? "r:" + id : "r:" + id + " " + dis;
	}

	@NonNull
	static String num(double value, @Nullable String unit) {
		// Plain text without exponent or trailing zeros: 2.50 gives "2.5", 1.0E10 gives
		// "10000000000"; infinities become "INF" and "-INF".
		String n = Double.isFinite(value) ? BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
			: Double.isNaN(value) ? "NaN" : (value > 0 ? "INF" : "-INF");
		return (unit == null) ? "n:" + n : "n:" + n + " " + unit;
	}

	@NonNull
	static String dateTime(@NonNull Date date, @NonNull ZoneId zone) {
		// The offset is the zone's at that instant, followed by the Haystack zone name.
		return "t:" + DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(date.toInstant().atZone(zone)) + " "
			+ haystackTz(zone);
	}

	/**
	 * The Haystack name of a time zone: the city part of its IANA id ("America/New_York" gives "New_York"),
	 * "UTC" for UTC.
	 */
	@NonNull
	static String haystackTz(@NonNull ZoneId zone) {
		// normalized turns ids with a fixed zero offset, such as "Etc/UTC", into ZoneOffset.UTC.
		if (zone.normalized().equals(ZoneOffset.UTC)) {
			return "UTC";
		}
		String id = zone.getId();
		// An id without '/', such as a fixed offset, is returned whole because lastIndexOf gives
		// -1.
		return id.substring(id.lastIndexOf('/') + 1);
	}
}
