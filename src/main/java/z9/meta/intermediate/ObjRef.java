package z9.meta.intermediate;

import z9.obfuscation.Obfuscate;

/**
 * A reference to a mapped object by its class and unid; JSON {@code {"_class":<simple name>,"unid":<unid>}}.
 */
@Obfuscate
public class ObjRef<T> {
	private final Class<T> clazz;
	private final Integer unid;

	public ObjRef(Class<T> clazz, Integer unid) {
		this.clazz = clazz;
		this.unid = unid;
	}

	public Class<T> getClazz() {
		return clazz;
	}

	public Integer getUnid() {
		return unid;
	}
}
