/*
 * Mapped threat level entity with only a generated key and a name; lazy = false makes Hibernate
 * load it directly rather than through a proxy.
 */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class ThreatLvl {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	private String name;

	public Integer getUnid(){
		return unid;
	}

	public String getName(){
		return name;
	}
}
