/*
 * Mapped account entity with a generated key, a name, an account id and a parent link; its
 * children are the accounts whose parent points back to it.
 */
package z9.om;

import java.util.HashSet;
import java.util.Set;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.OneToMany;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * A customer account; accounts form a tree (parent/children).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Account {
	/**
	 * Filled by the database identity column, so it is null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	private String name;
	private String accountId;
	/**
	 * Null for a root account.
	 */
	@ManyToOne
	private Account parent;
	/**
	 * Inverse side owned by the parent column, so changing this set alone does not change any row;
	 * it is loaded eagerly by a separate select.
	 */
	@OneToMany(mappedBy = "parent", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private Set<Account> children = new HashSet<>();

	public Integer getUnid(){
		return unid;
	}

	public String getName(){
		return name;
	}

	public String getAccountId(){
		return accountId;
	}

	public Account getParent(){
		return parent;
	}

	public Set<Account> getChildren(){
		return children;
	}
}
