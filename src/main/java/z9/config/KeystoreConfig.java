package z9.config;

/**
 * A PKCS12 keystore file and its password (also the password of its keys).
 */
public class KeystoreConfig {
	/**
	 * Used when the config gives no path.
	 */
	private String path = "identity.p12";
	private String password;

	public String getPath() {
		return path;
	}

	public String getPassword() {
		return password;
	}
}
