/*
 * Jetty gets a principal from loadUserInfo whose credential check calls bind. bind answers from
 * the per-username cache when it can, and otherwise binds to the directory as the user. The cache
 * map is shared by request threads, and an entry is written only after a fresh successful bind.
 */
package z9.webapp.auth;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;
import javax.naming.ldap.Rdn;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserPrincipal;
import org.eclipse.jetty.util.security.Credential;

import z9.config.LdapConfig;
import z9.daemon.Z9DaemonGlobals;
import z9.obfuscation.Obfuscate;
import z9.util.NullSafe;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Logs in the users of the daemon config's LDAP server ({@link LdapConfig}) by a simple bind as the user, with the
 * config's role; none without an enabled LdapConfig. With {@code useCache} a successful bind is kept for a minute.
 */
@Obfuscate
public class LdapLoginService extends AbstractLoginService {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(LdapLoginService.class, "z9.webapp.auth", "LdapLoginService");
	private static final long CACHE_MILLIS = 60_000;

	private record Bind(String password, long until) {
	}

	private final LdapConfig ldapConfig;
	private final boolean useCache;
	private final Map<String, Bind> binds = new ConcurrentHashMap<>();

	public LdapLoginService(String realm, Z9DaemonGlobals daemonGlobals, boolean useCache) {
		setName(realm);
		LdapConfig config = daemonGlobals.daemonConfig.getLdapConfig();
		// Enabled must be exactly true; null or false leaves ldapConfig null, so no user loads.
		this.ldapConfig = config != null && NullSafe.equals(config.getEnabled(), true) ? config : null;
		this.useCache = useCache;
	}

	@Override
	protected UserPrincipal loadUserInfo(String username) {
		if (ldapConfig == null)
			return null;
		return new UserPrincipal(username, new Credential() {
			private static final long serialVersionUID = 1L;

			@Override
			public boolean check(Object credentials) {
				// The credential object becomes a password through String.valueOf, so a null
				// credential becomes the text null.
				return bind(username, String.valueOf(credentials));
			}
		});
	}

	@Override
	protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
		// Each LDAP user gets the same single role, the config's AppPrivRole name lower-cased.
		return List.of(new RolePrincipal(ldapConfig.getAppPrivRole().name().toLowerCase()));
	}

	private boolean bind(String username, String password) {
		Bind bind = binds.get(username);
		// A hit needs the same password and an unexpired entry: a bind cached at time 0 holds
		// through 60000 ms.
		if (bind != null && bind.password().equals(password) && bind.until() >= System.currentTimeMillis())
			return true;
		// Dropping the entry first means a failed bind leaves nothing cached.
		binds.remove(username);
		// an empty password would make an unauthenticated bind, which succeeds
		if (password.isEmpty())
			return false;
		Hashtable<String, String> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put(Context.PROVIDER_URL, ldapConfig.getUrl());
		env.put(Context.SECURITY_AUTHENTICATION, "simple");
		// Escaping the username keeps characters such as commas from changing the DN built from
		// the pattern.
		env.put(Context.SECURITY_PRINCIPAL, ldapConfig.getUserDnPattern().replace("{0}", Rdn.escapeValue(username)));
		env.put(Context.SECURITY_CREDENTIALS, password);
		try {
			// Opening the context performs the bind; only its success matters, so it is closed at
			// once.
			new InitialDirContext(env).close();
		} catch (NamingException e) {
			logger.info("LDAP login of " + username + " failed: " + e);
			return false;
		}
		if (useCache)
			binds.put(username, new Bind(password, System.currentTimeMillis() + CACHE_MILLIS));
		return true;
	}
}
