/*
 * Abstract mapped device entity whose subclasses share one table; each device has a location, an
 * optional physical parent device and a set of labels.
 */
package z9.om.dev;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.Named_Versioned_ChangeTracked_Partitioned;
import z9.om.loc.Loc;

/**
 * A device. Subclasses share the {@code Dev} table, told apart by its {@code DTYPE} column.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@Proxy(lazy = false)
public abstract class Dev extends Named_Versioned_ChangeTracked_Partitioned {
	@ManyToOne
	private Loc loc;
	/**
	 * Self-reference, so devices form a containment tree; null at the top.
	 */
	@ManyToOne
	private Dev physicalParent;
	/**
	 * Kept in a separate collection table and loaded eagerly by its own select for each device.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Set<String> labels = new HashSet<>();

	public Loc getLoc(){
		return loc;
	}

	public Dev getPhysicalParent(){
		return physicalParent;
	}

	public Set<String> getLabels(){
		return labels;
	}
}
