/*
 * Embeddable pair of two strings, stored in the columns of whatever entity or collection embeds
 * it.
 */
package z9.om;

import jakarta.persistence.Embeddable;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class KeyValuePair {
	private String keyStr;
	private String valueStr;

	public String getKeyStr(){
		return keyStr;
	}

	public String getValueStr(){
		return valueStr;
	}
}
