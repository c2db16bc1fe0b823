package z9.platform;

/**
 * Found by reflection as {@code z9.platform.<Platform>DevPlatformInfoHolder} for each platform.
 */
public interface DevPlatformInfoHolder {
	DevPlatformInfo getInstance();
}
