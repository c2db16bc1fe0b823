/*
 * Renders a collection as comma-joined elements in brackets, such as [1, 2]; empty gives [], null
 * gives null.
 */
package z9.util;

import java.util.Collection;

public final class Strings {
	private Strings() {
	}

	public static String collectionToString(Collection<?> collection) {
		if (collection == null)
			return "null";
		StringBuilder sb = new StringBuilder();
		for (Object o : collection) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(o);
		}
		return "[" + sb + "]";
	}
}
