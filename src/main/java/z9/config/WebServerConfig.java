package z9.config;

import java.util.Set;

import z9.om.cred.priv.AppPrivRole;

/**
 * One HTTP server of a server driver: where it listens and how its users log in.
 */
public class WebServerConfig {
	private Boolean enabled;
	/** Address to bind to; all addresses when absent. */
	private String host;
	private int listenPort;
	private boolean useAuthorization;
	/** Jetty-format realm properties file ({@code user: password, role...}), relative to the daemon config's folder. */
	private String realmProperties;
	/** When true, database users log in only with one of {@link #appPrivRoles}. */
	private Boolean restrictAppPrivRoles;
	private Set<AppPrivRole> appPrivRoles;

	public Boolean getEnabled() {
		return enabled;
	}

	public String getHost() {
		return host;
	}

	public int getListenPort() {
		return listenPort;
	}

	public boolean isUseAuthorization() {
		return useAuthorization;
	}

	public String getRealmProperties() {
		return realmProperties;
	}

	public Boolean getRestrictAppPrivRoles() {
		return restrictAppPrivRoles;
	}

	public Set<AppPrivRole> getAppPrivRoles() {
		return appPrivRoles;
	}

	public String logPrefix() {
		return "[" + (host == null ? "*" : host) + ":" + listenPort + "] ";
	}
}
