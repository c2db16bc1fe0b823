/*
 * Checks the Haystack filter parser against one fixed record whose values carry type prefixes: r:
 * refs followed by a display name, an m: marker, an n: number with a unit, a t: datetime, and a
 * plain boolean. Each case parses a filter and matches it against REC, and each malformed filter
 * must make parse throw IllegalArgumentException.
 */
package z9.haystack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class HaystackFilterTest {
	private static final JSONObject REC = new JSONObject()
		.put("id", "r:p.7.TEMPERATURE Lobby TEMPERATURE")
		.put("dis", "Lobby")
		.put("point", "m:")
		.put("curVal", "n:72.5 °F")
		.put("siteRef", "r:s.3 HQ")
		.put("enabled", true)
		.put("hisEnd", "t:2024-01-01T12:00:00-05:00 New_York");

	private static boolean matches(String filter) {
		// A new filter is parsed on each call, and every case reuses the same REC.
		return HaystackFilter.parse(filter).matches(REC);
	}

	private static void assertMatches(boolean expected, String... filters) {
		for (String filter : filters) {
			// The filter text is the failure message, so a failing case names itself.
			assertEquals(expected, matches(filter), filter);
		}
	}

	@Test
	void presenceAndNot() {
		assertMatches(true, "point", "not equip", "notes or point");
		assertMatches(false, "equip", "not point");
	}

	@Test
	void numbers() {
		// Numbers compare by value and ignore the unit, e.g. "curVal > 70°F" holds because 72.5 >
		// 70, and 1e2 reads as 100.
		assertMatches(true, "curVal == 72.5", "curVal != 72", "curVal < 1e2", "curVal <= 72.5", "curVal > 70°F",
			"curVal >= -3");
		assertMatches(false, "curVal > 72.5", "curVal < 72.5", "curVal == 72.5 and curVal != 72.5");
	}

	@Test
	void strings() {
		assertMatches(true, "dis == \"Lobby\"", "dis != \"lobby\"", "dis < \"M\"", "dis >= \"Lobby\"");
		// The escape makes the literal Lob"by, which does not equal Lobby.
		assertMatches(false, "dis > \"Lobby\"", "dis == \"Lob\\\"by\"");
	}

	@Test
	void refs() {
		// Refs compare by id only; the HQ display name after the space is ignored, so @s.3 equals
		// "r:s.3 HQ".
		assertMatches(true, "siteRef == @s.3", "id == @p.7.TEMPERATURE", "siteRef != @s.30", "siteRef < @s.4");
		assertMatches(false, "siteRef == @s.4", "siteRef != @s.3");
	}

	@Test
	void bools() {
		// false orders below true, so enabled > false holds.
		assertMatches(true, "enabled == true", "enabled != false", "enabled > false");
		assertMatches(false, "enabled == false", "enabled < true");
	}

	@Test
	void otherTypesAndMissingTags() {
		// a value of another type is only "!=", a missing tag matches no comparison
		assertMatches(true, "siteRef != \"s.3\"", "curVal != \"72.5\"", "point != true", "hisEnd != 0");
		assertMatches(false, "siteRef == \"s.3\"", "point == true", "hisEnd > 0", "equip != 1", "equip == 1");
	}

	@Test
	void andOrPrecedenceAndParentheses() {
		// and binds tighter than or, so "point or equip and site" reads as point or (equip and
		// site), which is true through point alone.
		assertMatches(true, "point or equip and site", "equip and site or point", "(equip or point) and dis",
			"not equip and (site or point)");
		assertMatches(false, "(point or equip) and site", "point and (equip or site)", "((site))");
	}

	@Test
	void malformedFiltersThrow() {
		// Covers empty input, dangling operators, unbalanced parentheses, a single =, a bare word
		// as a value, not before a parenthesis, an empty ref, the -> form, an unclosed string, a
		// capitalized name, and two names with no operator.
		for (String filter : new String[] {"", " ", "point and", "or point", "(point", "point)", "curVal ==",
			"curVal = 1", "dis == Lobby", "not", "not (point)", "and", "72", "siteRef == @", "siteRef->dis",
			"dis == \"open", "Point", "point equip"}) {
			assertThrows(IllegalArgumentException.class, () -> HaystackFilter.parse(filter), filter);
		}
	}
}
