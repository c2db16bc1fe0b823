package z9.cap;

/**
 * CAP 1.2 {@code scope}: who the alert is for (restricted: see {@code restriction}; private: see {@code addresses}).
 */
public enum CapScope {
	PUBLIC,
	RESTRICTED,
	PRIVATE
}
