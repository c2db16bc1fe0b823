/*
 * Directions a sync may flow; only toward the external system exists.
 */
package z9.om.externalsync;

public enum ExternalSyncDirection {
	TO_EXTERNAL_SYSTEM
}
