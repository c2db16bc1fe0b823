package z9.meta.annotations;

import z9.obfuscation.Obfuscate;

/**
 * Chooses which mapped properties of an object go into its intermediate form.
 */
@Obfuscate
@FunctionalInterface
public interface PropertyFilter {
	boolean include(Class<?> clazz, String propertyName);
}
