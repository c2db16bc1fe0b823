package z9.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Names loggers from the package and class names given as strings, so that they keep their names when the
 * classes themselves are obfuscated.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class UnobfuscatedLoggerFactory {
	private UnobfuscatedLoggerFactory() {
	}

	public static Logger getLogger(Class<?> clazz, String packageName, String className) {
		return LogManager.getLogger(packageName + "." + className);
	}
}
