/*
 * Database connection settings read from the daemon's JSON config; DbMgr turns a null user or
 * password into an empty string.
 */
package z9.config;

public class DbConfig {
	private String jdbcUrl;
	private String user;
	private String password;

	public String getJdbcUrl() {
		return jdbcUrl;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
