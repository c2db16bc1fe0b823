package z9.obix;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import z9.om.Units;
import z9.om.dev.state.ValueQuality;

/**
 * Tiny XML builder for oBIX documents.
 * <p>
 * Escapes attribute values for the five XML-special characters and emits well-formed open/close tags. Only the
 * subset of oBIX we actually need to serialize is modelled here.
 */
public final class ObixXml {

	public static final String NAMESPACE = "http://obix.org/ns/schema/1.0";

	private final String tag;
	/**
	 * Insertion-ordered, so attributes render in the order first set; setting an existing name
	 * again replaces its value but keeps its position.
	 */
	private final Map<String, String> attrs = new LinkedHashMap<>();
	private final List<ObixXml> children = new ArrayList<>();

	private ObixXml(@NonNull String tag){
		this.tag = tag;
	}

	@NonNull
	public static ObixXml elem(@NonNull String tag){
		return new ObixXml(tag);
	}

	@NonNull
	public static ObixXml obj(){
		return new ObixXml("obj");
	}

	/* ----
	 * Fluent attribute setters
	 * ---- */

	@NonNull
	public ObixXml attr(@NonNull String name, @CheckForNull String value){
		// Null means absent: nothing is stored, and any value already held under that name is left
		// as is.
		if(value != null)
			attrs.put(name, value);
		return this;
	}

	@NonNull
	public ObixXml name(@CheckForNull String name){
		return attr("name", name);
	}

	@NonNull
	public ObixXml href(@CheckForNull String href){
		return attr("href", href);
	}

	@NonNull
	public ObixXml is(@CheckForNull String contract){
		return attr("is", contract);
	}

	@NonNull
	public ObixXml display(@CheckForNull String display){
		return attr("display", display);
	}

	/* ----
	 * Generic children
	 * ---- */

	@NonNull
	public ObixXml add(@CheckForNull ObixXml child){
		if(child != null)
			children.add(child);
		return this;
	}

	@NonNull
	public String toDocument(){
		attrs.put("xmlns", NAMESPACE);
		StringBuilder b = new StringBuilder();
		b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		render(b);
		return b.toString();
	}

	private void render(@NonNull StringBuilder b){
		b.append('<').append(tag);
		for(Map.Entry<String,String> e : attrs.entrySet()){
			// Only values pass through escapeAttr; the tag and attribute names are written as
			// given.
			b.append(' ').append(e.getKey()).append("=\"").append(escapeAttr(e.getValue())).append('"');
		}
		// An element without children self-closes, e.g. str("x", null) renders as <str name="x"
		// val=""/>.
		if(children.isEmpty()){
			b.append("/>");
			return;
		}
		b.append('>');
		for(ObixXml child : children){
			child.render(b);
		}
		b.append("</").append(tag).append('>');
	}

	/* ----
	 * Scalar helpers
	 * ---- */

	@NonNull
	public static ObixXml str(@NonNull String name, @CheckForNull String val){
		// A null value still yields val="", so the element always carries a val attribute.
		return elem("str").name(name).attr("val", val==null ? "" : val);
	}

	@NonNull
	public static ObixXml real(@NonNull String name, double val, @CheckForNull String unit){
		// Double.toString gives Java's form, e.g. 21.5 becomes "21.5" and 1.0E7 stays in exponent
		// form.
		ObixXml e = elem("real").name(name).attr("val", Double.toString(val));
		if(unit != null)
			e.attr("unit", unit);
		return e;
	}

	@NonNull
	public static ObixXml abstime(@NonNull String name, @NonNull String iso8601){
		return elem("abstime").name(name).attr("val", iso8601);
	}

	@NonNull
	public static ObixXml ref(@NonNull String name, @NonNull String href, @CheckForNull String contract){
		ObixXml e = elem("ref").name(name).href(href);
		if(contract != null)
			e.is(contract);
		return e;
	}

	/* ----
	 * Convenience builders
	 * ---- */

	@NonNull
	public static ObixXml err(@NonNull String contract, @NonNull String display){
		return elem("err").is(contract).display(display);
	}

	/**
	 * Maps our internal {@link Units} to the oBIX canonical unit URIs.
	 * Returns null for units we don't know how to map.
	 */
	@CheckForNull
	public static String unit(@CheckForNull Units units){
		if(units == null)
			return null;
		switch(units){
		case FAHRENHEIT: return "obix:units/fahrenheit";
		case CELSIUS: return "obix:units/celsius";
		case PERCENT: return "obix:units/percent";
		case VOLTS: return "obix:units/volt";
		case KILOPASCALS: return "obix:units/kilopascal";
		case POUNDS_PER_SQUARE_INCH: return "obix:units/pound_force_per_square_inch";
		case PARTS_PER_MILLION: return "obix:units/parts_per_million";
		case AMPERES: return "obix:units/ampere";
		case KILOWATTS: return "obix:units/kilowatt";
		case KILOWATT_HOURS: return "obix:units/kilowatt_hour";
		case HERTZ: return "obix:units/hertz";
		case LUX: return "obix:units/lux";
		// Unmapped units return null, which real then leaves out as a unit attribute.
		default: return null;
		}
	}

	/**
	 * Derive an oBIX {@code status} string from the point's effective quality and whether a value has ever
	 * been observed. {@code null} means "ok" and no attribute is emitted.
	 */
	@CheckForNull
	public static String status(@CheckForNull ValueQuality quality, boolean hasData){
		if(quality != null){
			switch(quality){
			case GOOD: return null;
			case UNCERTAIN: return "fault";
			case BAD: return "down";
			default: break;
			}
		}
		// Reached for a null quality or any constant not listed above: hasData true gives null (no
		// status), hasData false gives "down".
		return hasData ? null : "down";
	}

	/* ----
	 * Helpers
	 * ---- */

	@NonNull
	private static String escapeAttr(@NonNull String s){
		StringBuilder b = new StringBuilder(s.length());
		for(int i=0;i<s.length();++i){
			char c = s.charAt(i);
			// Example: a<b & "c" becomes a&lt;b &amp; &quot;c&quot;; every other character,
			// control characters included, is copied unchanged.
			switch(c){
			case '&': b.append("&amp;"); break;
			case '<': b.append("&lt;"); break;
			case '>': b.append("&gt;"); break;
			case '"': b.append("&quot;"); break;
			case '\'': b.append("&apos;"); break;
			default: b.append(c);
			}
		}
		return b.toString();
	}
}
