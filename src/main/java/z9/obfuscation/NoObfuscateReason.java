package z9.obfuscation;

public enum NoObfuscateReason {
	/** Found or called by name through reflection. */
	REFLECTION
}
