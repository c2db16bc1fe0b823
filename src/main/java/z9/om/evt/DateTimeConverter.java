/*
 * Converts joda DateTime values to and from SQL Timestamps through epoch milliseconds, passing
 * null through both ways; autoApply makes JPA use it for every DateTime attribute.
 */
package z9.om.evt;

import java.sql.Timestamp;

import jakarta.persistence.AttributeConverter;
import jakarta.persistence.Converter;

import org.joda.time.DateTime;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Stores a joda {@link DateTime} as an SQL TIMESTAMP.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Converter(autoApply = true)
public class DateTimeConverter implements AttributeConverter<DateTime, Timestamp> {
	@Override
	public Timestamp convertToDatabaseColumn(DateTime dateTime){
		// Only the instant is kept; the zone is dropped, and reading back gives a DateTime in the
		// JVM default zone.
		return dateTime == null ? null : new Timestamp(dateTime.getMillis());
	}

	@Override
	public DateTime convertToEntityAttribute(Timestamp timestamp){
		return timestamp == null ? null : new DateTime(timestamp.getTime());
	}
}
