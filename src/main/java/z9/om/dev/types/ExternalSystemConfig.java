package z9.om.dev.types;

import jakarta.persistence.Embeddable;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Credentials for the external system; {@code password} also carries a token where the system takes one.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class ExternalSystemConfig {
	private String username;
	private String password;

	public String getUsername(){
		return username;
	}

	public String getPassword(){
		return password;
	}
}
