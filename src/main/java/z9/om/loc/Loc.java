/*
 * An entity for a place in a tree: each Loc may point to a parent Loc, with null giving a
 * top-level entry, and carries a name, a time zone string and a street address.
 */
package z9.om.loc;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * A location (site, building, floor...); {@code timeZone} is an IANA zone id.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Loc {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	private String name;
	/**
	 * Eager by JPA default, so loading a Loc loads its whole chain of ancestors.
	 */
	@ManyToOne
	private Loc parent;
	private String timeZone;
	private String streetAddr;

	public Integer getUnid(){
		return unid;
	}

	public String getName(){
		return name;
	}

	public Loc getParent(){
		return parent;
	}

	public String getTimeZone(){
		return timeZone;
	}

	public String getStreetAddr(){
		return streetAddr;
	}
}
