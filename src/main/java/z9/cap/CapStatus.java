package z9.cap;

/**
 * CAP 1.2 {@code status}: the alert is real, or a test to be ignored by recipients.
 */
public enum CapStatus {
	ACTUAL,
	TEST
}
