/*
 * Three quality levels, GOOD, UNCERTAIN and BAD, with no fields or methods.
 */
package z9.om.dev.state;

public enum ValueQuality {
	GOOD,
	UNCERTAIN,
	BAD
}
