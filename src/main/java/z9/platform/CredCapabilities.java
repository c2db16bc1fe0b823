package z9.platform;

/**
 * The credentials a platform's devices take; the default takes none.
 */
public class CredCapabilities {
}
