/*
 * Null-tolerant checks: two nulls count as equal, and a null string counts as empty and blank.
 */
package z9.util;

public final class NullSafe {
	private NullSafe() {
	}

	public static <T> boolean equals(T a, T b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNullOrEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static boolean isNullOrBlank(String s) {
		return s == null || s.isBlank();
	}
}
