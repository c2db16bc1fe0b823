/*
 * Mapped node entity with a generated key, a uuid and a name, linked to at most one partition and
 * one account.
 */
package z9.om;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * A daemon node, found by the {@code nodeUuid} of its configuration.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Node {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	/**
	 * Plain string column; no unique constraint is declared on it here.
	 */
	private String uuid;
	private String name;
	/**
	 * Many nodes may share a partition, and the link may be null.
	 */
	@ManyToOne
	private Partition partition;
	@ManyToOne
	private Account account;

	public Integer getUnid(){
		return unid;
	}

	public String getUuid(){
		return uuid;
	}

	public String getName(){
		return name;
	}

	public Partition getPartition(){
		return partition;
	}

	public Account getAccount(){
		return account;
	}
}
