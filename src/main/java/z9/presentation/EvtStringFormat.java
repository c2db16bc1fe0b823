package z9.presentation;

/**
 * How {@link StringFormatter#evtToStr} lays out an event: one line, or a message body of labelled lines.
 */
public enum EvtStringFormat {
	SYSLOG,
	EMAIL_BODY
}
