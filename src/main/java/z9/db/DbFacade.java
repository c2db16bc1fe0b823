package z9.db;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.obfuscation.Obfuscate;

/**
 * A driver's access to the daemon's database.
 */
@Obfuscate
public class DbFacade {
	private final Logger logger;
	private final Z9DaemonGlobals daemonGlobals;

	public DbFacade(Logger logger, Z9DaemonGlobals daemonGlobals) {
		this.logger = logger;
		this.daemonGlobals = daemonGlobals;
	}

	public DbMgr getDbMgr() {
		return daemonGlobals.dbMgr;
	}

	public Session openSession() {
		return daemonGlobals.dbMgr.getSessionFactory().openSession();
	}

	public void closeSession(Session session) {
		if (session == null)
			return;
		try {
			if (session.getTransaction().isActive())
				session.getTransaction().rollback();
			session.close();
		} catch (RuntimeException e) {
			logger.warn("closeSession", e);
		}
	}
}
