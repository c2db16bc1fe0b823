package z9.daemon;

import org.hibernate.Session;

import z9.config.Z9DaemonConfig;
import z9.db.DbMgr;
import z9.om.evt.EvtDevRef;
import z9.om.evt.EvtNodeRef;
import z9.webapp.auth.TwoFactorAuthenticationMgr;

/**
 * What the daemon hands to each driver.
 */
public class Z9DaemonGlobals {
	public final Z9DaemonConfig daemonConfig;
	public final String[] commandLine;
	public final DbMgr dbMgr;
	public final DriverCoordinator driverCoordinator;
	private final EvtNodeRef evtNodeRef;
	private final TwoFactorAuthenticationMgr twoFactorAuthenticationMgr = new TwoFactorAuthenticationMgr();

	public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, String[] commandLine, DbMgr dbMgr, DriverCoordinator driverCoordinator) {
		this.daemonConfig = daemonConfig;
		this.commandLine = commandLine;
		this.dbMgr = dbMgr;
		this.driverCoordinator = driverCoordinator;
		try (Session session = dbMgr.getSessionFactory().openSession()) {
			Integer nodeUnid = session.createQuery("select n.unid from Node n where n.uuid = :uuid", Integer.class)
					.setParameter("uuid", daemonConfig.getNodeConfig().getNodeUuid()).setMaxResults(1).uniqueResult();
			evtNodeRef = nodeUnid == null ? null : new EvtNodeRef(nodeUnid);
		}
	}

	/** @return this node: the Node row whose uuid is the config's nodeUuid when the daemon started, or null */
	public EvtNodeRef getEvtNodeRef() {
		return evtNodeRef;
	}

	/** @return the node's own device; the object model gives a Node no device, so null */
	public EvtDevRef getEvtDevRef() {
		return null;
	}

	public TwoFactorAuthenticationMgr getTwoFactorAuthenticationMgr() {
		return twoFactorAuthenticationMgr;
	}
}
