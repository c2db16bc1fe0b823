package z9.om.externalsync;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Named_Versioned_ChangeTracked_Partitioned;
import z9.om.dev.types.ExternalSystemDev;

/**
 * A configured flow of events and states to an external system. Subclasses share the {@code ExternalSync}
 * table, told apart by its {@code DTYPE} column.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Proxy(lazy = false)
public abstract class ExternalSync extends Named_Versioned_ChangeTracked_Partitioned {
	private Boolean enabled;
	@Enumerated(EnumType.STRING)
	private ExternalSyncDirection syncDirection;
	@ManyToOne
	private ExternalSystemDev externalSystemDev;

	public Boolean getEnabled(){
		return enabled;
	}

	public ExternalSyncDirection getSyncDirection(){
		return syncDirection;
	}

	public ExternalSystemDev getExternalSystemDev(){
		return externalSystemDev;
	}
}
