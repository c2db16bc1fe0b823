package z9.db;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;

/**
 * One row of the change log: whoever writes the database (the admin web app, the device drivers) announces each
 * inserted, updated or deleted object with a row here, and the daemon hands the rows on to its drivers in order.
 */
@Entity
public class DbChange {
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long seq;

	/** The changed object's mapped class, stored by name. */
	private Class<?> clazz;

	/** The changed object's unid. */
	private Integer unid;

	@Enumerated(EnumType.STRING)
	private DbChangeOp op;

	public Long getSeq() {
		return seq;
	}

	public Class<?> getClazz() {
		return clazz;
	}

	public Integer getUnid() {
		return unid;
	}

	public DbChangeOp getOp() {
		return op;
	}

	@Override
	public String toString() {
		return "DbChange[" + seq + " " + op + " " + (clazz == null ? null : clazz.getSimpleName()) + "#" + unid + "]";
	}
}
