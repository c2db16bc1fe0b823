/*
 * An entity recording one synchronization event: a generated key, a free-text code, an account
 * reference embedded by value, and a hardware timestamp. It reuses Evt's building blocks,
 * DateTimeConverter and EvtAccountRef, but its code is a plain String rather than an enum, so any
 * value can be stored without a matching constant.
 */
package z9.om.sync;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;
import org.joda.time.DateTime;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.evt.DateTimeConverter;
import z9.om.evt.EvtAccountRef;

/**
 * A synchronization event: something that happened while syncing with another system.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class SyncEvt {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	private String syncEvtCode;
	/**
	 * The override names the column accountUnid so the embedded unid does not collide with this
	 * entity's key.
	 */
	@Embedded
	@AttributeOverride(name = "unid", column = @Column(name = "accountUnid"))
	private EvtAccountRef evtAccountRef;
	@Convert(converter = DateTimeConverter.class)
	private DateTime hwDateTime;

	public Integer getUnid(){
		return unid;
	}

	public String getSyncEvtCode(){
		return syncEvtCode;
	}

	public EvtAccountRef getEvtAccountRef(){
		return evtAccountRef;
	}

	public DateTime getHwDateTime(){
		return hwDateTime;
	}
}
