package z9.xml;

import z9.obfuscation.Obfuscate;
import z9.om.externalsync.ExternalSync;

/**
 * A by-value reference to an external sync (class, unid, name), kept for log lines and messages.
 */
@Obfuscate
public class ExternalSyncRef {
	private final String type;
	private final Integer unid;
	private final String name;

	public ExternalSyncRef(ExternalSync externalSync) {
		type = externalSync.getClass().getSimpleName();
		unid = externalSync.getUnid();
		name = externalSync.getName();
	}

	@Override
	public String toString() {
		return type + "#" + unid + " '" + name + "'";
	}
}
