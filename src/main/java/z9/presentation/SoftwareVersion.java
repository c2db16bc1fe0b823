package z9.presentation;

/**
 * The product as it names itself to people and to other systems.
 */
public final class SoftwareVersion {
	public static final String PRODUCT = "Z9Flex";

	private SoftwareVersion() {
	}
}
