package z9.webapp.auth;

import java.nio.file.Path;

import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.UserStore;
import org.eclipse.jetty.util.resource.ResourceFactory;

import z9.daemon.Z9DaemonGlobals;
import z9.obfuscation.Obfuscate;

/**
 * Logs in the users of a Jetty-format realm properties file ({@code user: password, role...}; the roles are the
 * lower-case AppPrivRole names), kept apart from the database. A relative path is taken from the daemon config's
 * folder. With {@code useCache} the file is read once at start, else read again whenever it changes. No file: no user.
 */
@Obfuscate
public class NoDbLoginService extends HashLoginService {
	public NoDbLoginService(String realm, String realmProperties, Z9DaemonGlobals daemonGlobals, boolean useCache) {
		super(realm);
		if (realmProperties == null) {
			setUserStore(new UserStore());
			return;
		}
		Path configDir = Path.of(daemonGlobals.commandLine[0]).toAbsolutePath().getParent();
		setConfig(ResourceFactory.root().newResource(configDir.resolve(realmProperties)));
		setHotReload(!useCache);
	}
}
