/*
 * Turns an event plus a CapAlertParams into CAP alert XML text. build streams the alert header and
 * a single info block through a StAX writer into a StringWriter. It uses element to write each
 * text value, skipping null strings, and capValue to spell the status and scope constants. Fields
 * with no params counterpart, such as msgType, category, urgency, severity and certainty, are
 * written as fixed values.
 */
package z9.cap;

import java.io.StringWriter;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import z9.obfuscation.Obfuscate;
import z9.om.evt.Evt;

/**
 * Writes an event as a CAP 1.2 alert (OASIS Common Alerting Protocol) with one {@code info} block.
 */
@Obfuscate
public class CapAlertBuilder {
	private static final String CAP_NAMESPACE = "urn:oasis:names:tc:emergency:cap:1.2";
	/** CAP date-times: seconds, and the offset written as +hh:mm (never "Z"). */
	private static final DateTimeFormatter CAP_DATE_TIME = DateTimeFormat.forPattern("yyyy-MM-dd'T'HH:mm:ssZZ");

	public String build(Evt evt, CapAlertParams params) {
		final StringWriter out = new StringWriter();
		try {
			final XMLStreamWriter xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out);
			xml.writeStartDocument("UTF-8", "1.0");
			xml.writeStartElement("alert");
			xml.writeDefaultNamespace(CAP_NAMESPACE);
			// When the event has no uuid, its numeric unid is used as text instead, so unid 42
			// gives the identifier "42".
			element(xml, "identifier", evt.getUuid() != null ? evt.getUuid() : String.valueOf(evt.getUnid()));
			element(xml, "sender", params.sender);
			// Uses the event's hardware time if it has one, otherwise the time at build; the
			// pattern gives whole seconds and an offset such as +01:00.
			element(xml, "sent", CAP_DATE_TIME.print(evt.getHwDateTime() != null ? evt.getHwDateTime() : DateTime.now()));
			element(xml, "status", capValue(params.status));
			element(xml, "msgType", "Alert");
			element(xml, "scope", capValue(params.scope));
			// restriction is written only for the RESTRICTED scope; for other scopes it is dropped
			// even when set.
			if (params.scope == CapScope.RESTRICTED)
				element(xml, "restriction", params.restriction);
			element(xml, "addresses", params.addresses);
			xml.writeStartElement("info");
			element(xml, "language", params.language);
			element(xml, "category", "Security");
			element(xml, "event", params.event);
			element(xml, "urgency", "Unknown");
			element(xml, "severity", "Unknown");
			element(xml, "certainty", "Observed");
			element(xml, "senderName", params.senderName);
			element(xml, "headline", params.headline);
			element(xml, "description", params.description);
			// writeEndDocument closes the still-open info and alert elements, so no explicit
			// end-element calls are needed for them.
			xml.writeEndDocument();
			xml.close();
		} catch (XMLStreamException e) {
			// Rethrown unchecked, so build's callers need not declare XMLStreamException.
			throw new IllegalStateException(e);
		}
		return out.toString();
	}

	private static void element(XMLStreamWriter xml, String name, String value) throws XMLStreamException {
		// A null value writes nothing at all, not even an empty element.
		if (value == null)
			return;
		xml.writeStartElement(name);
		xml.writeCharacters(value);
		xml.writeEndElement();
	}

	/** @return the constant as CAP spells it, e.g. "Restricted" */
	private static String capValue(Enum<?> e) {
		// Example: RESTRICTED gives "R" + "estricted" = "Restricted"; Locale.ROOT keeps the
		// lowercasing the same whatever the default locale is.
		return e.name().charAt(0) + e.name().substring(1).toLowerCase(Locale.ROOT);
	}
}
