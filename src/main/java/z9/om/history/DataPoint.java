/*
 * An entity for one sample: a link to its Acquisition, a timestamp and a decimal value. The
 * ManyToOne is fetched eagerly by JPA default, so loading a point also loads its series.
 */
package z9.om.history;

import java.math.BigDecimal;
import java.util.Date;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Temporal;
import jakarta.persistence.TemporalType;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * One sample of an {@link Acquisition}.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class DataPoint {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Integer unid;
	@ManyToOne
	private Acquisition acquisition;
	/**
	 * Unlike the joda times in Evt, this is a java.util.Date mapped as a TIMESTAMP.
	 */
	@Temporal(TemporalType.TIMESTAMP)
	private Date hwTime;
	/**
	 * Precision 19 with scale 6 leaves 13 digits before the point and 6 after, e.g.
	 * 1234567890123.123456.
	 */
	@Column(precision = 19, scale = 6)
	private BigDecimal cookedValue;

	public Integer getUnid(){
		return unid;
	}

	public Acquisition getAcquisition(){
		return acquisition;
	}

	public Date getHwTime(){
		return hwTime;
	}

	public BigDecimal getCookedValue(){
		return cookedValue;
	}
}
