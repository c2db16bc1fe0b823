/*
 * A JPA entity for one event: a generated key, a uuid string, a code and subcode stored by enum
 * name, a hardware time converted through DateTimeConverter, device and account references
 * embedded by value, and optional text. The class has only getters and no constructor arguments,
 * so JPA fills its fields when a row is loaded; StringFormatter reads them to build text.
 */
package z9.om.evt;

import jakarta.persistence.AttributeOverride;
import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Embedded;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

import org.hibernate.annotations.Proxy;
import org.joda.time.DateTime;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * An event; {@code text} is its own message, if it has one.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class Evt {
	/**
	 * IDENTITY means unid stays null until the row is inserted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	private String uuid;
	/**
	 * Stored as the constant's name, so renaming an EvtCode constant breaks loading rows that hold
	 * the old name.
	 */
	@Enumerated(EnumType.STRING)
	private EvtCode evtCode;
	@Enumerated(EnumType.STRING)
	private EvtSubCode evtSubCode;
	@Convert(converter = DateTimeConverter.class)
	private DateTime hwDateTime;
	/**
	 * The overrides map the embeddable's unid and name to devUnid and devName so they cannot clash
	 * with this entity's own unid column.
	 */
	@Embedded
	@AttributeOverride(name = "unid", column = @Column(name = "devUnid"))
	@AttributeOverride(name = "name", column = @Column(name = "devName"))
	private EvtDevRef evtDevRef;
	/**
	 * accountUnid likewise keeps EvtAccountRef's unid apart from the event's key.
	 */
	@Embedded
	@AttributeOverride(name = "unid", column = @Column(name = "accountUnid"))
	private EvtAccountRef evtAccountRef;
	private String text;

	public Integer getUnid(){
		return unid;
	}

	public String getUuid(){
		return uuid;
	}

	public EvtCode getEvtCode(){
		return evtCode;
	}

	public EvtSubCode getEvtSubCode(){
		return evtSubCode;
	}

	public DateTime getHwDateTime(){
		return hwDateTime;
	}

	public EvtDevRef getEvtDevRef(){
		return evtDevRef;
	}

	public EvtAccountRef getEvtAccountRef(){
		return evtAccountRef;
	}

	public String getText(){
		return text;
	}
}
