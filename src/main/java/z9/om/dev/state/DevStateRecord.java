package z9.om.dev.state;

import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * The current state of one device, keyed by the device's unid; {@code tag} changes with each update.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class DevStateRecord {
	@Id
	private Integer devUnid;
	private String tag;
	@Embedded
	private DevState devState;

	public Integer getDevUnid(){
		return devUnid;
	}

	public String getTag(){
		return tag;
	}

	public DevState getDevState(){
		return devState;
	}
}
