package z9.daemon;

import z9.config.Z9DaemonConfig;
import z9.db.DbMgr;

/**
 * What the daemon hands to each driver.
 */
public class Z9DaemonGlobals {
	public final Z9DaemonConfig daemonConfig;
	public final String[] commandLine;
	public final DbMgr dbMgr;
	public final DriverCoordinator driverCoordinator;

	public Z9DaemonGlobals(Z9DaemonConfig daemonConfig, String[] commandLine, DbMgr dbMgr, DriverCoordinator driverCoordinator) {
		this.daemonConfig = daemonConfig;
		this.commandLine = commandLine;
		this.dbMgr = dbMgr;
		this.driverCoordinator = driverCoordinator;
	}
}
