/*
 * The kind of change a DbChange row records, stored by name.
 */
package z9.db;

public enum DbChangeOp {
	INSERT,
	UPDATE,
	DELETE
}
