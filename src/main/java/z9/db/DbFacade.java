package z9.db;

import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import z9.daemon.Z9DaemonGlobals;
import z9.obfuscation.Obfuscate;
import z9.om.Node;
import z9.om.ThreatLvl;
import z9.om.dev.Dev;
import z9.om.dev.state.DevStateRecord;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtNodeRef;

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

	/** @return the device's state, or null when it has none */
	public DevStateRecord getDevStateRecord(Session session, Dev dev) {
		return getDevStateRecord(session, dev.getUnid());
	}

	/** @return the state of the device with this unid, or null when it has none */
	public DevStateRecord getDevStateRecord(Session session, int devUnid) {
		return session.get(DevStateRecord.class, devUnid);
	}

	public static void beginTransactionIfNotActive(Session session) {
		if (!session.getTransaction().isActive())
			session.beginTransaction();
	}

	/** @return the node referred to, or null when there is none */
	public static Node findNodeByEvtNodeRef(Session session, EvtNodeRef evtNodeRef) {
		return evtNodeRef == null ? null : session.get(Node.class, evtNodeRef.getUnid());
	}

	/**
	 * The object model ties threat levels to no device or place, so the level at every device is the system's: the
	 * ThreatLvl row set last (highest unid), or null when there is none.
	 */
	public ThreatLvl getThreatLvl(Session session, EvtDevRef evtDevRef) {
		return session.createQuery("from ThreatLvl t order by t.unid desc", ThreatLvl.class).setMaxResults(1).uniqueResult();
	}
}
