/*
 * Device types; EXTERNAL_SYSTEM_DEV is the only one.
 */
package z9.om.dev;

public enum DevType {
	EXTERNAL_SYSTEM_DEV
}
