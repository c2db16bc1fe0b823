/*
 * Whether a device aspect is active; stored by name in DevAspectState.
 */
package z9.om.dev.state;

public enum ActivityState {
	ACTIVE,
	INACTIVE
}
