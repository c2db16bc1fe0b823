/*
 * Mapped partition entity with only a generated integer key and a name, in an explicitly named
 * table.
 */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * A partition of the system (table {@code Partitions}: PARTITION is an SQL keyword).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Table(name = "Partitions")
@Proxy(lazy = false)
public class Partition {
	/**
	 * Filled by the database identity column, so it is null until the row is inserted.
	 */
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
