/*
 * Mapped superclass that adds a name column to the key and account columns inherited from
 * Versioned_ChangeTracked_Partitioned.
 */
package z9.om;

import jakarta.persistence.MappedSuperclass;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@MappedSuperclass
public abstract class Named_Versioned_ChangeTracked_Partitioned extends Versioned_ChangeTracked_Partitioned {
	private String name;

	public String getName(){
		return name;
	}
}
