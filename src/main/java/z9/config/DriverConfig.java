package z9.config;

/**
 * Settings of one driver, kept in the daemon config under the driver's name.
 */
public abstract class DriverConfig {
}
