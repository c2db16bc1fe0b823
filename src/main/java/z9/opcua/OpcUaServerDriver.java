/*
 * Runs an OPC-UA server inside the daemon as a driver. run checks licensing and platform, loads
 * the driver config from the database and derives bind settings from it. It then assembles one TCP
 * binary endpoint whose token policies and identity validator share the same anonymous-access
 * flag. Next it creates the server, starts the namespace against it, and blocks until the server
 * has started. stop shuts the namespace down before the server and waits for the server, so join
 * only checks that stop has been called.
 */
package z9.opcua;

import java.security.cert.X509Certificate;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.server.OpcUaServer;
import org.eclipse.milo.opcua.sdk.server.api.config.OpcUaServerConfig;
import org.eclipse.milo.opcua.stack.core.security.DefaultCertificateManager;
import org.eclipse.milo.opcua.stack.core.security.SecurityPolicy;
import org.eclipse.milo.opcua.stack.core.transport.TransportProfile;
import org.eclipse.milo.opcua.stack.core.types.builtin.LocalizedText;
import org.eclipse.milo.opcua.stack.core.types.enumerated.MessageSecurityMode;
import org.eclipse.milo.opcua.stack.core.types.enumerated.UserTokenType;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.eclipse.milo.opcua.stack.server.EndpointConfiguration;
import org.eclipse.milo.opcua.stack.server.security.ServerCertificateValidator;
import org.hibernate.Session;

import z9.config.OpcUaServerDriverConfig;
import z9.config.Z9DaemonConfigIO;
import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.drivers.DriverBase;
import z9.license.LicenseFacade;
import z9.obfuscation.Obfuscate;
import z9.om.dev.DevPlatform;
import z9.platform.DevPlatformMgr;
import z9.util.Logging;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
* OPC-UA server driver.
*/
@Obfuscate
public class OpcUaServerDriver extends DriverBase {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(OpcUaServerDriver.class, "z9.opcua",
			"OpcUaServerDriver");

	public static final DevPlatform PLATFORM = DevPlatform.EXTERNAL;
	public static final String NAME = "OPC-UA Server";

	private static final String APPLICATION_URI = "urn:acmecontrols:opcua:server";
	private static final String ENDPOINT_PATH = "/z9";

	/**
	 * Set by run and read by stop, possibly from another thread; either may still be null if run
	 * failed before creating it, which stop checks for.
	 */
	private volatile OpcUaServer server;
	private volatile Z9OpcUaNamespace namespace;
	/**
	 * Set on the first stop call so later calls return at once; join requires it to be true.
	 */
	private volatile boolean stopping=false;

	public OpcUaServerDriver(){
		super(logger);
	}

	public void run(Z9DaemonGlobals daemonGlobals, ThreadGroup threadGroup) throws Exception{
		// Both checks run before anything else is set up, so a failing check ends run before any
		// database session or server exists.
		LicenseFacade.verifyDevPlatformForDriver(PLATFORM);
		DevPlatformMgr.verifyDevPlatformsContains(PLATFORM);
		long start = System.currentTimeMillis();
		logger.info(String.format("Starting %s", NAME));
		this.daemonGlobals = daemonGlobals;
		this.dbFacade = new DbFacade(logger, daemonGlobals);

		String nodeUuid = daemonGlobals.daemonConfig.getNodeConfig().getNodeUuid();
		if(nodeUuid == null)
			throw new Exception("No nodeUuid");

		OpcUaServerDriverConfig config;
		Session session = dbFacade.openSession();
		// The session is closed in finally, so it is released even when the config lookup throws
		// or returns null.
		try{
			config = Z9DaemonConfigIO.getDriverConfig(daemonGlobals.daemonConfig, daemonGlobals.commandLine,
					dbFacade.getDbMgr().getObjectModel(), session, OpcUaServerDriverConfig.class);
			if(config == null)
				throw new NullPointerException("No OpcUaServerDriverConfig");
		}finally{
			dbFacade.closeSession(session);
		}

		final int bindPort = config.getBindPort() == null ? 4840 : config.getBindPort().intValue();
		final String bindAddress = NullSafe.isNullOrEmpty(config.getBindAddress()) ? "0.0.0.0" : config.getBindAddress();
		final String hostname = "0.0.0.0".equals(bindAddress) ? "localhost" : bindAddress;
		// Only an explicit TRUE enables anonymous access; null or FALSE disables it. The same flag
		// goes to the validator and decides the anonymous token policy below.
		final boolean allowAnonymous = Boolean.TRUE.equals(config.getAllowAnonymous());

		Z9OpcUaIdentityValidator identityValidator = new Z9OpcUaIdentityValidator(daemonGlobals, dbFacade, allowAnonymous);

		// Build the endpoint configuration: a plain TCP binary endpoint with the SecurityPolicy.None policy and
		// username tokens (plus anonymous tokens when allowed).
		EndpointConfiguration.Builder endpointBuilder = EndpointConfiguration.newBuilder()
				.setTransportProfile(TransportProfile.TCP_UASC_UABINARY)
				.setBindAddress(bindAddress)
				.setBindPort(bindPort)
				.setHostname(hostname)
				.setPath(ENDPOINT_PATH)
				.setSecurityPolicy(SecurityPolicy.None)
				.setSecurityMode(MessageSecurityMode.None)
				.addTokenPolicies(new UserTokenPolicy[]{
						new UserTokenPolicy("username", UserTokenType.UserName, null, null, SecurityPolicy.None.getUri())
				});
		// Without this policy the endpoint offers only username tokens; the validator also rejects
		// anonymous tokens when the flag is false.
		if(allowAnonymous){
			endpointBuilder.addTokenPolicies(new UserTokenPolicy[]{OpcUaServerConfig.USER_TOKEN_POLICY_ANONYMOUS});
		}

		Set<EndpointConfiguration> endpoints = new HashSet<>();
		endpoints.add(endpointBuilder.build());

		// Certificate handling: a DefaultCertificateManager and a validator that accepts every chain.
		ServerCertificateValidator noOpCertificateValidator = new ServerCertificateValidator(){
			public void validateCertificateChain(List<X509Certificate> certificateChain){
				// accept all
			}
			public void validateCertificateChain(List<X509Certificate> certificateChain, String applicationUri){
				// accept all
			}
		};

		OpcUaServerConfig serverConfig = OpcUaServerConfig.builder()
				.setApplicationUri(APPLICATION_URI)
				.setApplicationName(LocalizedText.english("Acme Controls OPC-UA Server"))
				.setProductUri(APPLICATION_URI)
				.setEndpoints(endpoints)
				.setIdentityValidator(identityValidator)
				.setCertificateManager(new DefaultCertificateManager())
				.setCertificateValidator(noOpCertificateValidator)
				.build();

		// The namespace is created with this server, and its startup runs before the server's own
		// startup.
		server = new OpcUaServer(serverConfig);
		namespace = new Z9OpcUaNamespace(server, daemonGlobals, dbFacade);
		namespace.startup();

		// get() blocks until startup completes and rethrows a failure as an exception from run.
		server.startup().get();

		logger.info(String.format("Started %s on opc.tcp://%s:%d%s in %s", NAME, hostname, bindPort, ENDPOINT_PATH,
				Logging.formatElapsedTime(start)));
	}

	public void stop(){
		if(stopping)
			return;
		stopping = true;
		long start = System.currentTimeMillis();
		logger.info(String.format("Stopping %s...", NAME));
		// Each shutdown has its own try, so a namespace failure is logged and the server is still
		// shut down.
		try{
			if(namespace != null)
				namespace.shutdown();
		}catch(Exception e){
			logger.warn(e,e);
		}
		try{
			// get() waits for the server to finish shutting down, which is why join has nothing
			// left to wait for.
			if(server != null)
				server.shutdown().get();
		}catch(Exception e){
			logger.warn(e,e);
		}
		logger.info(String.format("Stopped %s in %s.", NAME, Logging.formatElapsedTime(start)));
	}

	public void join(int millis) throws InterruptedException{
		// Only checks that stop was called; it then returns at once whatever millis is.
		if(!stopping)
			throw new IllegalStateException("Not stopping");
		// The server shutdown is already awaited in stop().
	}
}
