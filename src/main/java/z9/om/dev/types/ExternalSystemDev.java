package z9.om.dev.types;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.Dev;

/**
 * The device that stands for an external system that an external sync talks to.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class ExternalSystemDev extends Dev {
	private String address;
	private Boolean enabled;
	@Embedded
	private ExternalSystemConfig externalSystemConfig;

	public String getAddress(){
		return address;
	}

	public Boolean getEnabled(){
		return enabled;
	}

	public ExternalSystemConfig getExternalSystemConfig(){
		return externalSystemConfig;
	}
}
