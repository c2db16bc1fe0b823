/*
 * Device subtypes; no constants are declared, so only null can be held.
 */
package z9.om.dev;

public enum DevSubType {
}
