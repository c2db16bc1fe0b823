package z9.webserver;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.thread.QueuedThreadPool;

import z9.config.WebServerConfig;
import z9.obfuscation.Obfuscate;

/**
 * A Jetty server on the port of a {@link WebServerConfig}, with one servlet context at {@code /} guarded by the
 * security handler that {@link #createConstraintSecurityHandler} gives (none when it gives null). Its threads are
 * made in the driver's ThreadGroup.
 */
@Obfuscate
public abstract class WebServer {
	private final String name;
	private final Logger logger;
	private final String logPrefix;
	private Server server;
	private ServletContextHandler context;

	public WebServer(String name, Logger logger, String logPrefix) {
		this.name = name;
		this.logger = logger;
		this.logPrefix = logPrefix;
	}

	protected abstract LoginService createLoginService(String realm, WebServerConfig webServerConfig);

	/** @return the handler asking for a login on the servlets' paths, or null for none; the realm is the server's name */
	protected abstract ConstraintSecurityHandler createConstraintSecurityHandler(String realm, WebServerConfig webServerConfig);

	public void createServer(WebServerConfig webServerConfig, ThreadGroup threadGroup) {
		QueuedThreadPool threadPool = new QueuedThreadPool(200, 8, 60_000, -1, null, threadGroup);
		threadPool.setName(name);
		server = new Server(threadPool);
		ServerConnector connector = new ServerConnector(server);
		connector.setHost(webServerConfig.getHost());
		connector.setPort(webServerConfig.getListenPort());
		server.addConnector(connector);
		context = new ServletContextHandler("/");
		ConstraintSecurityHandler securityHandler = createConstraintSecurityHandler(name, webServerConfig);
		if (securityHandler != null)
			context.setSecurityHandler(securityHandler);
		server.setHandler(context);
	}

	public ServletContextHandler getContext() {
		return context;
	}

	public void run() throws Exception {
		server.start();
		logger.info(logPrefix + name + " listening");
	}

	public void stop() throws Exception {
		server.stop();
		logger.info(logPrefix + name + " stopped");
	}
}
