/*
 * Turns an Evt into text in one of two layouts chosen by EvtStringFormat. Each instance fixes a
 * locale, parsed from the language tag or Locale.US when the tag is null or blank, and a node name
 * that is null unless taken from the daemon's node configuration. The locale only affects the time
 * in the body layout. Code and subcode become words through the words helper.
 */
package z9.presentation;

import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

import edu.umd.cs.findbugs.annotations.Nullable;

import z9.daemon.Z9DaemonGlobals;
import z9.obfuscation.Obfuscate;
import z9.om.evt.Evt;

/**
 * Turns events into text for people: in one line (syslog style, UTC times) or as a message body whose times are
 * written for the language given (an IETF tag such as "en-US"; English when none).
 */
@Obfuscate
public class StringFormatter {
	private final Locale locale;
	private final String nodeName;

	private StringFormatter(@Nullable String language, @Nullable String nodeName) {
		// Trimming lets a tag such as " en-US " parse; Locale.forLanguageTag does not throw on an
		// ill-formed tag.
		this.locale = language == null || language.isBlank() ? Locale.US : Locale.forLanguageTag(language.trim());
		this.nodeName = nodeName;
	}

	/**
	 * Each call makes a new formatter with no node name, so the texts leave the node out.
	 */
	public static StringFormatter INSTANCE(@Nullable String language) {
		return new StringFormatter(language, null);
	}

	/** As {@link #INSTANCE(String)}, with this node's name in the texts. */
	public static StringFormatter INSTANCE(@Nullable String language, Z9DaemonGlobals daemonGlobals) {
		return new StringFormatter(language, daemonGlobals.daemonConfig.getNodeConfig().getNodeName());
	}

	/** @return e.g. "External System Offline / External" */
	public String evtCodeAndSubCodeToStr(Evt evt) {
		final String code = words(evt.getEvtCode());
		// A null subcode leaves just the code; words needs a non-null enum.
		return evt.getEvtSubCode() == null ? code : code + " / " + words(evt.getEvtSubCode());
	}

	public String evtToStr(Evt evt, EvtStringFormat format, boolean withUuid) {
		final DateTime time = evt.getHwDateTime();
		final String dev = evt.getEvtDevRef() == null ? null : evt.getEvtDevRef().getName();
		final StringBuilder sb = new StringBuilder();
		// One line: the time in UTC ISO form, the node, the code text, then device and event text
		// each after ": ", with each part skipped when null.
		if (format == EvtStringFormat.SYSLOG) {
			if (time != null)
				sb.append(time.toDateTime(DateTimeZone.UTC)).append(' ');
			if (nodeName != null)
				sb.append(nodeName).append(' ');
			sb.append(evtCodeAndSubCodeToStr(evt));
			if (dev != null)
				sb.append(": ").append(dev);
			if (evt.getText() != null)
				sb.append(": ").append(evt.getText());
			// The uuid is appended even when null, which prints as "null".
			if (withUuid)
				sb.append(" uuid=").append(evt.getUuid());
			return sb.toString();
		}
		// Any other format, EMAIL_BODY included, gives labelled lines each ending in a newline;
		// the time uses the locale's long date and time style in the DateTime's own zone.
		sb.append(evtCodeAndSubCodeToStr(evt)).append('\n');
		if (time != null)
			sb.append("Time: ").append(DateTimeFormat.forStyle("LL").withLocale(locale).print(time)).append('\n');
		if (dev != null)
			sb.append("Device: ").append(dev).append('\n');
		if (nodeName != null)
			sb.append("Node: ").append(nodeName).append('\n');
		if (evt.getText() != null)
			sb.append(evt.getText()).append('\n');
		if (withUuid)
			sb.append("UUID: ").append(evt.getUuid()).append('\n');
		return sb.toString();
	}

	private static String words(Enum<?> e) {
		final StringBuilder sb = new StringBuilder();
		// Splits the constant name on underscores and keeps each word's first letter, lowering the
		// rest with Locale.ROOT: EXTERNAL_SYSTEM_OFFLINE gives "External System Offline".
		for (String word : e.name().split("_"))
			sb.append(sb.length() == 0 ? "" : " ").append(word.charAt(0)).append(word.substring(1).toLowerCase(Locale.ROOT));
		return sb.toString();
	}
}
