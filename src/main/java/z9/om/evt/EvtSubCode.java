/*
 * Event subcodes; EXTERNAL is the only one, stored by name in Evt.
 */
package z9.om.evt;

public enum EvtSubCode {
	EXTERNAL
}
