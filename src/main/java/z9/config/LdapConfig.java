package z9.config;

import z9.om.cred.priv.AppPrivRole;

/**
 * The LDAP server that HTTP users may log in against: a user logs in when a simple bind as the DN made from
 * {@link #userDnPattern} ({@code {0}} is the username) with the given password succeeds.
 */
public class LdapConfig {
	private Boolean enabled;
	/** e.g. {@code ldap://127.0.0.1:389} */
	private String url;
	/** e.g. {@code uid={0},ou=people,dc=example,dc=com} */
	private String userDnPattern;
	/** The role LDAP users get. */
	private AppPrivRole appPrivRole = AppPrivRole.MONITOR;

	public Boolean getEnabled() {
		return enabled;
	}

	public String getUrl() {
		return url;
	}

	public String getUserDnPattern() {
		return userDnPattern;
	}

	public AppPrivRole getAppPrivRole() {
		return appPrivRole;
	}
}
