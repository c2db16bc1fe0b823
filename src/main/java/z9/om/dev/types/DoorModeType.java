/*
 * An enum with no constants, so its only possible value is null.
 */
package z9.om.dev.types;

public enum DoorModeType {
}
