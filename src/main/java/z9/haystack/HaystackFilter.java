package z9.haystack;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.regex.Pattern;

import org.json.JSONObject;

import z9.obfuscation.Obfuscate;

/**
 * A Haystack filter: tag names, {@code not}, {@code == != < <= > >=}, {@code and}, {@code or} and parentheses,
 * with str, number, ref and bool values, evaluated on recs in the Haystack JSON encoding. Paths
 * ({@code a->b}) are not supported: a rec here can't reach the recs its refs name.
 */
@Obfuscate
final class HaystackFilter {
	/**
	 * Built once by parse and run on each rec; holds no state of its own.
	 */
	interface Matcher {
		boolean matches(@NonNull JSONObject rec);
	}

	private record Tok(int kind, String text) {
	}

	private record Ref(String id) implements Comparable<Ref> {
		@Override
		public int compareTo(Ref o) {
			return id.compareTo(o.id);
		}
	}

	/**
	 * Each kind is the number of its capture group in TOKEN, so the groups must keep this order.
	 */
	private static final int OP = 1, NAME = 2, STR = 3, REF = 4, NUM = 5;

	/** One token; the group that matched is its kind. A number's unit is skipped: numbers compare without it. */
	private static final Pattern TOKEN = Pattern.compile("\\s*(?:(==|!=|<=|>=|[<>()])|([a-z]\\w*)"
		+ "|\"((?:[^\"\\\\]|\\\\.)*)\"|@([\\w:.~-]+)|(-?\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?)[a-zA-Z%_/$\\x{80}-\\x{FFFF}]*)");

	private static final Set<String> KEYWORDS = Set.of("and", "or", "not", "true", "false");

	private final List<Tok> toks = new ArrayList<>();
	private int pos;

	private HaystackFilter(String filter) {
		java.util.regex.Matcher m = TOKEN.matcher(filter);
		// Each token must start where the last ended, so unknown text is never skipped; trailing
		// whitespace ends the loop.
		for (int at = 0; !filter.substring(at).isBlank(); at = m.end()) {
			if (!m.region(at, filter.length()).lookingAt()) {
				throw new IllegalArgumentException("unexpected '" + filter.substring(at).trim() + "'");
			}
			int kind = OP;
			// A successful match always sets exactly one group, so this stops within the five
			// kinds.
			while (m.group(kind) == null) {
				kind++;
			}
			toks.add(new Tok(kind, m.group(kind)));
		}
	}

	/**
	 * @throws IllegalArgumentException  if the filter is malformed
	 */
	@NonNull
	static Matcher parse(@NonNull String filter) {
		HaystackFilter parser = new HaystackFilter(filter);
		// Precedence is or, then and, then a term: "a or b and c" means "a or (b and c)".
		Matcher matcher = parser.or();
		// Tokens left after a full expression, as in "a b", are an error.
		if (parser.pos < parser.toks.size()) {
			throw parser.unexpected();
		}
		return matcher;
	}

	private Matcher or() {
		Matcher m = and();
		while (accept(NAME, "or")) {
			Matcher a = m, b = and();
			// The matchers are copied into finals because m changes in the loop and a lambda can't
			// capture it.
			m = rec -> a.matches(rec) || b.matches(rec);
		}
		return m;
	}

	private Matcher and() {
		Matcher m = term();
		while (accept(NAME, "and")) {
			Matcher a = m, b = term();
			m = rec -> a.matches(rec) && b.matches(rec);
		}
		return m;
	}

	private Matcher term() {
		if (accept(OP, "(")) {
			Matcher m = or();
			if (!accept(OP, ")")) {
				throw unexpected();
			}
			return m;
		}
		// not takes only a tag name, never a parenthesised expression.
		if (accept(NAME, "not")) {
			String name = name();
			return rec -> !rec.has(name);
		}
		String name = name();
		Tok op = peek();
		// A name not followed by a comparison is a has test; parentheses are OP tokens but not
		// comparisons.
		if (op == null || op.kind != OP || op.text.equals("(") || op.text.equals(")")) {
			return rec -> rec.has(name);
		}
		pos++;
		Object val = value();
		IntPredicate test = switch (op.text) {
			case "==" -> c -> c == 0;
			case "!=" -> c -> c != 0;
			case "<" -> c -> c < 0;
			case "<=" -> c -> c <= 0;
			case ">" -> c -> c > 0;
			default -> c -> c >= 0;
		};
		// Kept apart from test because a value of another type matches "!=" without comparing.
		boolean ne = op.text.equals("!=");
		// As in Haystack: a missing tag matches no comparison, a value of another type only "!=".
		return rec -> {
			Object v = decode(rec.opt(name));
			// Same class only, so compare never mixes types. Example: {"a": "n:5 kW"} and "a > 3"
			// compare 5.0 with 3.0 and match.
			return (v != null) && ((v.getClass() == val.getClass()) ? test.test(compare(v, val)) : ne);
		};
	}

	private String name() {
		Tok t = peek();
		// Keywords can't be tag names, so "true" alone is an error, not a has test.
		if (t == null || t.kind != NAME || KEYWORDS.contains(t.text)) {
			throw unexpected();
		}
		pos++;
		return t.text;
	}

	private Object value() {
		Tok t = peek();
		Object v = (t == null) ? null : switch (t.kind) {
			// A bare name other than true or false is no value.
			case NAME -> (t.text.equals("true") || t.text.equals("false")) ? Boolean.valueOf(t.text) : null;
			case STR -> unescape(t.text);
			case REF -> new Ref(t.text);
			case NUM -> Double.valueOf(t.text);
			default -> null;
		};
		if (v == null) {
			throw unexpected();
		}
		pos++;
		return v;
	}

	@CheckForNull
	private Tok peek() {
		return (pos < toks.size()) ? toks.get(pos) : null;
	}

	private boolean accept(int kind, String text) {
		Tok t = peek();
		if (t == null || t.kind != kind || !t.text.equals(text)) {
			return false;
		}
		pos++;
		return true;
	}

	private IllegalArgumentException unexpected() {
		Tok t = peek();
		return new IllegalArgumentException((t == null) ? "unexpected end" : "unexpected '" + t.text + "'");
	}

	private static String unescape(String s) {
		StringBuilder b = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\') {
				// TOKEN only accepts a backslash followed by a character, so i stays in range;
				// escapes not listed, such as \" and \\, stand for the character itself.
				c = s.charAt(++i);
				switch (c) {
					case 'b' -> c = '\b';
					case 'f' -> c = '\f';
					case 'n' -> c = '\n';
					case 'r' -> c = '\r';
					case 't' -> c = '\t';
					case 'u' -> {
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					}
					default -> {
					}
				}
			}
			b.append(c);
		}
		return b.toString();
	}

	/**
	 * A rec's tag value as the filter compares it: String for str, Double for number, Ref, Boolean; the type code
	 * for other kinds (marker, dateTime...), which equal no filter value; null when missing.
	 */
	@CheckForNull
	private static Object decode(@CheckForNull Object v) {
		// JSON booleans are kept as they are.
		if (v instanceof Boolean) {
			return v;
		}
		// Missing tags and non-string JSON values give null, so they match no comparison.
		if (!(v instanceof String s)) {
			return null;
		}
		// A string without a known one-letter prefix and colon is a plain str.
		if (s.length() < 2 || s.charAt(1) != ':' || "-mznrsdhtcubx".indexOf(s.charAt(0)) < 0) {
			return s;
		}
		String body = s.substring(2);
		// The part before the first space: "n:5 kW" gives "5" with the unit dropped, a ref with a
		// display name gives just the id.
		String head = body.split(" ", 2)[0];
		return switch (s.charAt(0)) {
			case 's' -> body;
			// Haystack writes infinity as "INF"; Double.valueOf needs "Infinity", and "-INF"
			// becomes "-Infinity".
			case 'n' -> Double.valueOf(head.replace("INF", "Infinity"));
			case 'r' -> new Ref(head);
			// A Character, the class no filter value has, so only "!=" matches it.
			default -> s.charAt(0);
		};
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		// Callers pass two values of the same class, each one Comparable to itself.
		return ((Comparable<Object>) a).compareTo(b);
	}
}
