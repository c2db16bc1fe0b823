/*
 * A device entity that adds no fields to Dev; Hibernate loads it directly, never through a lazy
 * proxy.
 */
package z9.om.dev.types;

import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.Dev;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Controller extends Dev {
}
