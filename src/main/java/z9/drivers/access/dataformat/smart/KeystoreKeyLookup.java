package z9.drivers.access.dataformat.smart;

import java.security.PrivateKey;

import edu.umd.cs.findbugs.annotations.Nullable;

import z9.config.KeystoreConfig;
import z9.obfuscation.Obfuscate;
import z9.util.KeystoreUtil;

/**
 * Looks keys up in a configured keystore.
 */
@Obfuscate
public class KeystoreKeyLookup {
	private final KeystoreConfig keystoreConfig;

	public KeystoreKeyLookup(KeystoreConfig keystoreConfig) {
		this.keystoreConfig = keystoreConfig;
	}

	/**
	 * @param keyPassword the key's password; null: the keystore's
	 * @return the private key under the alias, or null when there is none
	 */
	public PrivateKey lookupPrivateKey(@Nullable String keyPassword, String alias) throws Exception {
		return (PrivateKey) KeystoreUtil.load(keystoreConfig)
				.getKey(alias, (keyPassword != null ? keyPassword : keystoreConfig.getPassword()).toCharArray());
	}
}
