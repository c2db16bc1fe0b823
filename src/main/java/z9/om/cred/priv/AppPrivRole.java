package z9.om.cred.priv;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

/**
 * The application privilege role of a database user.
 */
public enum AppPrivRole {
	ADMIN,
	OPERATOR,
	MONITOR;

	public static final Set<AppPrivRole> ANY = Collections.unmodifiableSet(EnumSet.allOf(AppPrivRole.class));
}
