package z9.meta;

import org.hibernate.SessionFactory;

import z9.obfuscation.Obfuscate;

/**
 * The mapped object model of the daemon's database.
 */
@Obfuscate
public class ObjectModel {
	private final SessionFactory sessionFactory;

	public ObjectModel(SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}
}
