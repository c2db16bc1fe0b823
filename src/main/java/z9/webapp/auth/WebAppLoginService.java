package z9.webapp.auth;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Logger;
import org.eclipse.jetty.security.AbstractLoginService;
import org.eclipse.jetty.security.RolePrincipal;
import org.eclipse.jetty.security.UserPrincipal;
import org.hibernate.Session;
import org.joda.time.DateTime;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.Node;
import z9.om.User;
import z9.om.api.ApiClientType;
import z9.om.cred.priv.AppPrivRole;
import z9.om.evt.EvtAccountRef;
import z9.util.UnobfuscatedLoggerFactory;

/**
 * Logs in the database users ({@link User}) through {@link AppAccessTransaction}, with their role lower-cased as
 * their one role; with {@code restrictToAppPrivRoles}, only users of one of those roles. With {@code useCache} a
 * granted login is kept for a minute, so that HTTP Basic's login on every request doesn't query each time.
 */
@Obfuscate
public class WebAppLoginService extends AbstractLoginService {
	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(WebAppLoginService.class, "z9.webapp.auth", "WebAppLoginService");
	private static final long CACHE_MILLIS = 60_000;

	private record Grant(Object credentials, EvtAccountRef evtAccountRef, AppPrivRole appPrivRole, long until) {
	}

	private final String logPrefix;
	private final Z9DaemonGlobals daemonGlobals;
	private final DbFacade dbFacade;
	private final boolean useCache;
	private final Set<?> restrictToAppPrivRoles;
	private final Map<String, Grant> grants = new ConcurrentHashMap<>();

	/** @param restrictToAppPrivRoles the AppPrivRoles allowed, or null for all (a {@code Set<?>}: ObixServerDriver hands a set of inferred type) */
	public WebAppLoginService(String realm, String logPrefix, Z9DaemonGlobals daemonGlobals, boolean useCache, @Nullable Set<?> restrictToAppPrivRoles) {
		setName(realm);
		this.logPrefix = logPrefix;
		this.daemonGlobals = daemonGlobals;
		this.dbFacade = new DbFacade(logger, daemonGlobals);
		this.useCache = useCache;
		this.restrictToAppPrivRoles = restrictToAppPrivRoles;
	}

	@Override
	protected UserPrincipal loadUserInfo(String username) {
		return new DbUserPrincipal(username);
	}

	@Override
	protected List<RolePrincipal> loadRoleInfo(UserPrincipal user) {
		return List.of(new RolePrincipal(((DbUserPrincipal) user).appPrivRole.name().toLowerCase()));
	}

	private Grant check(String username, Object credentials) {
		Session session = dbFacade.openSession();
		try {
			Node node = DbFacade.findNodeByEvtNodeRef(session, daemonGlobals.getEvtNodeRef());
			AppAccessTransaction tx = new AppAccessTransaction();
			tx.processLogin(dbFacade, session, daemonGlobals.getTwoFactorAuthenticationMgr(), false, username, String.valueOf(credentials),
					ApiClientType.API, null, null, node, node == null ? null : node.getPartition(), node == null ? null : node.getAccount(),
					null, new DateTime(), null, false, null);
			if (tx.getState() != AppAccessTransaction.State.GRANT)
				return null;
			AppPrivRole role = tx.getUser().getAppPrivRole();
			if (role == null || restrictToAppPrivRoles != null && !restrictToAppPrivRoles.contains(role)) {
				logger.info(logPrefix + "refused " + username + ": role " + role + " not allowed here");
				return null;
			}
			return new Grant(credentials, tx.getEvtAccountRef(), role, System.currentTimeMillis() + CACHE_MILLIS);
		} finally {
			dbFacade.closeSession(session);
		}
	}

	/** A database user; carries the user's account. */
	public final class DbUserPrincipal extends UserPrincipal {
		private static final long serialVersionUID = 1L;

		private EvtAccountRef evtAccountRef;
		private AppPrivRole appPrivRole;

		DbUserPrincipal(String username) {
			super(username, null);
		}

		@Override
		public boolean authenticate(Object credentials) {
			Grant grant = grants.get(getName());
			if (grant == null || !grant.credentials().equals(credentials) || grant.until() < System.currentTimeMillis()) {
				grants.remove(getName());
				grant = check(getName(), credentials);
				if (grant == null)
					return false;
				if (useCache)
					grants.put(getName(), grant);
			}
			evtAccountRef = grant.evtAccountRef();
			appPrivRole = grant.appPrivRole();
			return true;
		}

		/** @return the user's account, or null for a user of none */
		public EvtAccountRef getEvtAccountRef() {
			return evtAccountRef;
		}
	}
}
