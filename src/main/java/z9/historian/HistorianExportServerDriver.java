/*
 * Starts the historian export HTTP service. run first checks the platform license, then reads the
 * driver config from the database. For each enabled config with a positive port, it builds a
 * WebServer, mounts one HistorianExportServlet on the historian path and starts that server. Each
 * WebServer is an anonymous subclass that supplies a chained login service and, when the config
 * asks for authorization, a Basic-auth constraint on the servlet path. Started servers are kept in
 * webServers so that stop can shut them down, and join only checks that stop has already been
 * called.
 */
package z9.historian;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.hibernate.Session;

import z9.config.HistorianExportServerDriverConfig;
import z9.config.WebServerConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.cred.priv.AppPrivRole;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformMgr;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.LdapLoginService;
import z9.webapp.auth.NoDbLoginService;
import z9.webapp.auth.WebAppLoginService;
import z9.webserver.ChainedLoginService;
import z9.webserver.WebServer;

/**
 * Serves the historical-export HTTP servlet ({@link HistorianExportServlet},
 * {@code GET /historian/export}) on each enabled, configured {@link WebServer}.
 */
@Obfuscate
public class HistorianExportServerDriver extends DriverBase {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(HistorianExportServerDriver.class, "z9.historian", "HistorianExportServerDriver");

	public static final DevPlatform PLATFORM = DevPlatform.EXTERNAL;
	public static final String NAME = "Historian Export Server";
	/**
	 * Used as the WebServer name and in every start and stop log line.
	 */
	private static final String NAME_OF_PUBLISHED = "Historian Export Server";
	private static final String SERVLET_PATH_SPEC = "/" + HistorianExportServlet.PATH + "/*";
	// the constraint mapping accepts any of these roles
	private static final Set<AppPrivRole> ROLES = AppPrivRole.ANY;

	/**
	 * Filled by run in start order and read by stop. Each server is added before its run() call,
	 * so one that fails while starting is still in the list for stop.
	 */
	private final List<WebServer> webServers = new ArrayList<>();
	/**
	 * Volatile so that a stop call on one thread is seen by join on another. It is set by stop and
	 * never cleared.
	 */
	private volatile boolean stopping = false;

	public HistorianExportServerDriver() {
		super(logger);
	}

	@SuppressWarnings("resource")
	@Override
	public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
		// Both checks come before any config or database access, so if either throws, no session
		// is opened.
		LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
		DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);

		long start = System.currentTimeMillis();
		logger.info(String.format("Starting %s", NAME_OF_PUBLISHED));
		// These are fields inherited from DriverBase, since they are assigned here but not
		// declared in this class.
		this.daemonGlobals = daemonGlobals;
		this.dbFacade = new DbFacade(logger, daemonGlobals);

		final String nodeUuid = daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid();
		if (nodeUuid == null) {
			throw new Exception("No nodeUuid");
		}

		// The session is needed only to read the driver config. The finally block closes it after
		// all servers are started, or when building any of them throws.
		Session session = dbFacade.openSession();
		try {
			final HistorianExportServerDriverConfig config = Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, HistorianExportServerDriverConfig.class);
			if (config == null) {
				throw new NullPointerException("No HistorianExportServerDriverConfig");
			}
			// A missing, zero or negative maxRows falls back to 50 000. For example, maxRows=0
			// gives 50000, while maxRows=200 stays 200.
			final int maxRows = (config.getMaxRows() != null && config.getMaxRows() > 0) ? config.getMaxRows() : 50_000;
			logger.info(String.format("%d WebServerConfig(s), maxRows=%d", config.getWebServerConfigs().size(), maxRows));
			for (final WebServerConfig webServerConfig : config.getWebServerConfigs()) {
				// Only an explicit false disables a server; a null enabled flag counts as enabled.
				if (NullSafe.equals(webServerConfig.getEnabled(), false)) {
					continue;
				}
				// A zero or negative port is logged and skipped instead of failing the whole
				// driver.
				if (webServerConfig.getListenPort() <= 0) {
					logger.info("Invalid port, skipping: " + webServerConfig.getListenPort());
					continue;
				}
				// Each server gets its own servlet bound to its own WebServerConfig, so the
				// servlet's user lookup uses that server's settings.
				final HistorianExportServlet servlet = new HistorianExportServlet(daemonGlobals, webServerConfig, maxRows);
				final WebServer webServer = new WebServer(NAME_OF_PUBLISHED, logger, webServerConfig.logPrefix()) {
					// Chains three login services, passed in this order: realm-properties users,
					// web-app users, then LDAP. All three share the same realm and have caching
					// on.
					@Override
					protected LoginService createLoginService(String realm, WebServerConfig wsc) {
						final boolean useCache = true;
						final NoDbLoginService noDbLoginService = new NoDbLoginService(realm, wsc.getRealmProperties(), daemonGlobals, useCache);
						// Role restriction is used only when restrictAppPrivRoles is exactly true.
						// In that case a null role list is replaced by an empty set; in every
						// other case null is passed.
						final Set<AppPrivRole> restrictToAppPrivRoles = NullSafe.equals(wsc.getRestrictAppPrivRoles(), true) ?
								(wsc.getAppPrivRoles() != null ? wsc.getAppPrivRoles() : new HashSet<>())
								: null;
						return new ChainedLoginService(realm,
								noDbLoginService,
								new WebAppLoginService(realm, wsc.logPrefix(), daemonGlobals, useCache, restrictToAppPrivRoles),
								new LdapLoginService(realm, daemonGlobals, useCache));
					}

					// Returns null when the config turns authorization off, leaving the path
					// without a constraint. The servlet itself still answers 403 when no
					// authenticated user is found.
					@Override
					protected ConstraintSecurityHandler createConstraintSecurityHandler(String realm, WebServerConfig wsc) {
						if (!wsc.isUseAuthorization()) {
							return null;
						}
						// Role names are the lower-cased toString of each AppPrivRole in ROLES, in
						// the set's iteration order.
						final String[] roles = new String[ROLES.size()];
						int i = 0;
						for (final AppPrivRole appPrivRole : ROLES) {
							roles[i++] = appPrivRole.toString().toLowerCase();
						}

						final Constraint authConstraint = Constraint.from(roles);

						final ConstraintMapping constraintMapping = new ConstraintMapping();
						constraintMapping.setConstraint(authConstraint);
						constraintMapping.setPathSpec(SERVLET_PATH_SPEC);

						final ConstraintSecurityHandler securityHandler = new ConstraintSecurityHandler();
						securityHandler.setRealmName(realm);
						// Each security handler gets a fresh login service from
						// createLoginService, not one shared with other servers.
						securityHandler.setLoginService(createLoginService(realm, wsc));
						securityHandler.setConstraintMappings(new ConstraintMapping[] { constraintMapping });
						securityHandler.setAuthenticator(new BasicAuthenticator());
						return securityHandler;
					}
				};
				// createServer must come before getContext. The servlet is added to the context
				// before run starts the server.
				webServer.createServer(webServerConfig, threadGroup);
				final ServletContextHandler context = webServer.getContext();
				context.addServlet(new ServletHolder(servlet), SERVLET_PATH_SPEC);
				webServers.add(webServer);
				webServer.run();
			}
		} finally {
			dbFacade.closeSession(session);
		}

		logger.info(String.format("Started %s in %s", NAME_OF_PUBLISHED, Logging.formatElapsedTime(start)));
	}

	@Override
	public void stop() {
		// Repeated calls return at once, without logging or touching the servers again.
		if (stopping) {
			return;
		}
		stopping = true;
		long start = System.currentTimeMillis();
		logger.info(String.format("Stopping %s...", NAME_OF_PUBLISHED));
		// If one server fails to stop, the error is logged and the remaining servers are still
		// stopped.
		for (final WebServer webServer : webServers) {
			try {
				if (webServer != null) {
					webServer.stop();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.info(String.format("Stopped %s in %s.", NAME_OF_PUBLISHED, Logging.formatElapsedTime(start)));
	}

	@Override
	public void join(int millis) throws InterruptedException {
		// Does not wait for anything; it only requires that stop has been called, and throws
		// IllegalStateException otherwise.
		if (!stopping) {
			throw new IllegalStateException("Not stopping");
		}
	}
}
