/*
 * An entity naming one recorded series by device, account and device aspect, with a
 * database-generated key. DataPoint rows point to it through a many-to-one link, so its samples
 * are found by querying DataPoint, not from this class. Device and account are copied in by value
 * as embedded columns, so the series keeps the device name it was given even if the device is
 * later renamed.
 */
package z9.om.history;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.state.DevAspect;
import z9.om.evt.EvtAccountRef;
import z9.om.evt.EvtDevRef;

/**
 * A recorded series: one aspect of one device. Its samples are {@link DataPoint}s.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Acquisition {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	/**
	 * devUnid and devName keep the embedded unid and name apart from this entity's key, the same
	 * layout Evt uses.
	 */
	@Embedded
	@AttributeOverride(name = "unid", column = @Column(name = "devUnid"))
	@AttributeOverride(name = "name", column = @Column(name = "devName"))
	private EvtDevRef evtDevRef;
	@Embedded
	@AttributeOverride(name = "unid", column = @Column(name = "accountUnid"))
	private EvtAccountRef evtAccountRef;
	/**
	 * Stored by constant name, so renaming a DevAspect constant breaks existing rows.
	 */
	@Enumerated(EnumType.STRING)
	private DevAspect devAspect;

	public Integer getUnid(){
		return unid;
	}

	public EvtDevRef getEvtDevRef(){
		return evtDevRef;
	}

	public EvtAccountRef getEvtAccountRef(){
		return evtAccountRef;
	}

	public DevAspect getDevAspect(){
		return devAspect;
	}
}
