package z9.om;

import z9.obfuscation.Obfuscate;

/**
 * An object that belongs to an {@link Account} (null: not scoped to one).
 */
@Obfuscate
public interface AccountLinked {
	Account getAccount();
}
