/*
 * Starts one HTTP server for each enabled web server configuration that has a valid port, mounts a
 * HaystackServlet on it, and stops them all on shutdown. run checks the licence and platform,
 * reads HaystackServerDriverConfig, and builds every server inside one database session, which its
 * finally block closes even when a server fails to start. Each server is an anonymous WebServer
 * that supplies its own login chain and security handler for its configuration. stop runs once,
 * guarded by a volatile flag, and join only requires that stop has already been called.
 */
package z9.haystack;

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

import z9.config.HaystackServerDriverConfig;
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
 * Serves {@link HaystackServlet} at {@code /haystack/*} on each enabled, configured {@link WebServer}.
 */
@Obfuscate
public class HaystackServerDriver extends DriverBase {
    private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(HaystackServerDriver.class, "z9.haystack", "HaystackServerDriver");


    /**
     * Checked against the licence and the platform list at the start of run, before anything else
     * is opened.
     */
    public static final DevPlatform PLATFORM = DevPlatform.EXTERNAL;

    public static final String NAME = "Project Haystack Server";
    /**
     * Used as the web server name and in every start and stop log line.
     */
    private static final String NAME_OF_PUBLISHED = NAME;

    /**
     * The same constant maps the servlet and the authorization constraint, so the constraint
     * always covers exactly the servlet's paths.
     */
    private static final String SERVLET_PATH_SPEC = "/" + HaystackServlet.PATH + "/*";
    /**
     * Every AppPrivRole; each becomes a lower-case role name in the constraint, for example ADMIN
     * becomes "admin", so a user holding any one role passes.
     */
    private static final Set<AppPrivRole> ROLES = AppPrivRole.ANY;

    /**
     * One entry per started server, in configuration order; stop walks this list.
     */
    private final List<WebServer> webServers = new ArrayList<>();

    /**
     * Volatile so that stop and join, on other threads, see the flag that run's caller set.
     */
    private volatile boolean stopping = false;

    public HaystackServerDriver() {
        super(logger);
    }

    @Override
    public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception {
        // LicenseFacade throws LicenseException unless a verified licence covers EXTERNAL, so an
        // unlicensed daemon opens no session and starts no server.
        LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
        DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);

        var start = System.currentTimeMillis();
        logger.info(String.format("Starting %s", NAME_OF_PUBLISHED));

        // These fields are inherited from DriverBase.
        this.daemonGlobals = daemonGlobals;
        this.dbFacade = new DbFacade(logger, daemonGlobals);

        // A missing node uuid fails startup before any session is opened.
        final var nodeUuid = daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid();
        if (nodeUuid == null) {
            throw new Exception("No nodeUuid");
        }

        // The session stays open while every server is created and run, and is closed only by the
        // finally block.
        var session = dbFacade.openSession();
        try {
            final HaystackServerDriverConfig config = Z9DaemonConfigIO.getDriverConfig(
                    daemonGlobals.daemonConfig, daemonGlobals.commandLine, dbFacade.getDbMgr().getObjectModel(), session, HaystackServerDriverConfig.class);
            // A null configuration is fatal rather than meaning no servers.
            if (config == null)
                throw new NullPointerException("No HaystackServerDriverConfig");

            // The count includes disabled configurations.
            logger.info(String.format("%d WebServerConfig(s)", config.getWebServerConfigs().size()));
            for (WebServerConfig webServerConfig : config.getWebServerConfigs()) {
                // Only an explicit false skips a server, so an unset enabled flag counts as
                // enabled.
                if (NullSafe.equals(webServerConfig.getEnabled(), false))
                    continue;
                // A zero or negative port, for example 0, is logged and skipped rather than
                // failing the whole driver.
                if (webServerConfig.getListenPort() <= 0) {
                    logger.info("Invalid port, skipping: " + webServerConfig.getListenPort());
                    continue;
                }

                var servlet = new HaystackServlet(daemonGlobals, webServerConfig);

                var webServer = new WebServer(NAME_OF_PUBLISHED, logger, webServerConfig.logPrefix()) {
                    @Override
                    protected LoginService createLoginService(String realm, WebServerConfig wsc) {
                        // All three login services are built with caching on.
                        final var useCache = true;
                        // The services are passed in the order no-database, database, LDAP.
                        var noDb = new NoDbLoginService(realm, wsc.getRealmProperties(), daemonGlobals, useCache);
                        // Null when restriction is off, so no role restriction is passed; when it
                        // is on, the configured roles, or an empty set if none are configured.
                        var restrictToAppPrivRoles = NullSafe.equals(wsc.getRestrictAppPrivRoles(), true) ?
                                wsc.getAppPrivRoles() != null ? wsc.getAppPrivRoles() : new HashSet<>() : null;
                        var db = new WebAppLoginService(realm, wsc.logPrefix(), daemonGlobals, useCache, restrictToAppPrivRoles);
                        var ldap = new LdapLoginService(realm, daemonGlobals, useCache);
                        return new ChainedLoginService(realm, noDb, db, ldap);
                    }

                    @Override
                    protected ConstraintSecurityHandler createConstraintSecurityHandler(String realm, WebServerConfig wsc) {
                        // With authorization off no security handler is made, so the servlet needs
                        // no login.
                        if (!wsc.isUseAuthorization())
                            return null;

                        // Filled in EnumSet order, giving {"admin", "operator", "monitor"}.
                        var roleArray = new String[ROLES.size()];
                        int roleArrayNdx = 0;
                        for (var role : ROLES) {
                            roleArray[roleArrayNdx++] = role.toString().toLowerCase();
                        }

                        var constraint = Constraint.from(roleArray);
                        var mapping = new ConstraintMapping();
                        mapping.setConstraint(constraint);
                        mapping.setPathSpec(SERVLET_PATH_SPEC);

                        var constraintSecurityHandler = new ConstraintSecurityHandler();
                        constraintSecurityHandler.setRealmName(realm);
                        // Calls createLoginService again, so each security handler gets its own
                        // login chain.
                        constraintSecurityHandler.setLoginService(createLoginService(realm, wsc));
                        constraintSecurityHandler.setConstraintMappings(new ConstraintMapping[]{mapping});
                        // Clients are challenged with HTTP Basic authentication.
                        constraintSecurityHandler.setAuthenticator(new BasicAuthenticator());
                        return constraintSecurityHandler;
                    }
                };

                webServer.createServer(webServerConfig, threadGroup);

                // The context is read only after createServer has built the server.
                ServletContextHandler context = webServer.getContext();
                context.addServlet(new ServletHolder(servlet), SERVLET_PATH_SPEC);

                // Recorded before run so that stop can still reach this server if run throws.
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
        // A second call returns at once.
        if (stopping)
            return;

        // Set before any server is stopped, so join succeeds as soon as stop has begun.
        stopping = true;

        var start = System.currentTimeMillis();
        logger.info(String.format("Stopping %s...", NAME_OF_PUBLISHED));

        // A failure stopping one server is logged and the loop continues, so the remaining servers
        // are still stopped.
        for (WebServer webServer : webServers) {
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
        // Throws if stop has not been called; otherwise it returns at once without waiting, and
        // millis is not used.
        if (!stopping) {
            throw new IllegalStateException("Not stopping");
        }
    }
}
