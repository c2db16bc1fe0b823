/*
 * Mapped superclass giving each subclass entity its own identity key and an account link, through
 * which it implements AccountLinked.
 */
package z9.om;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.MappedSuperclass;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@MappedSuperclass
public abstract class Versioned_ChangeTracked_Partitioned implements AccountLinked {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	/**
	 * Many objects may share one account; null leaves the object unscoped.
	 */
	@ManyToOne
	private Account account;

	public Integer getUnid(){
		return unid;
	}

	@Override
	public Account getAccount(){
		return account;
	}
}
