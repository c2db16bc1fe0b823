package z9.config;

/**
 * This node's identity: the keystore whose key signs what the node sends (created when missing).
 */
public class IdentityConfig {
	private KeystoreConfig keystoreConfig = new KeystoreConfig();

	public KeystoreConfig getKeystoreConfig() {
		return keystoreConfig;
	}
}
