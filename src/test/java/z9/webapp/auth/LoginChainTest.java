package z9.webapp.auth;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

import z9.TestDaemon;
import z9.obix.ObixServerDriverTest;

/**
 * The login chain of the HTTP servers (realm file, database users restricted to ADMIN and OPERATOR, LDAP) on an oBIX
 * server at port 18085, and an oBIX server without authorization at 18086; LDAP at 18389.
 */
class LoginChainTest {
	private static final String POINTS = "http://127.0.0.1:18085/obix/points";

	private static HttpResponse<String> points(String user, String password) throws Exception {
		return ObixServerDriverTest.get(POINTS, user, password);
	}

	@Test
	void logsInThroughTheChain() throws Exception {
		InMemoryDirectoryServerConfig ldapConfig = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		ldapConfig.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getLoopbackAddress(), 18389, null));
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(ldapConfig);
		ldap.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
		ldap.add("dn: ou=people,dc=example,dc=com", "objectClass: organizationalUnit", "ou: people");
		ldap.add("dn: uid=lee,ou=people,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: lee", "cn: Lee", "sn: Lee", "userPassword: lee123");
		ldap.startListening();
		String realm = Path.of("realm.properties").toAbsolutePath().toString();
		TestDaemon.licenseAllPlatforms(true);
		try (TestDaemon testDaemon = TestDaemon.start("\"drivers\": [\"z9.obix.ObixServerDriver\"], \"obixServerDriverConfig\": {\"webServerConfigs\": ["
				+ "{\"host\": \"127.0.0.1\", \"listenPort\": 18085, \"useAuthorization\": true, \"realmProperties\": \"" + realm + "\","
				+ " \"restrictAppPrivRoles\": true, \"appPrivRoles\": [\"ADMIN\", \"OPERATOR\"]},"
				+ " {\"host\": \"127.0.0.1\", \"listenPort\": 18086}]}, \"ldapConfig\": {\"enabled\": true, \"url\": \"ldap://127.0.0.1:18389\","
				+ " \"userDnPattern\": \"uid={0},ou=people,dc=example,dc=com\"}", "stubs/example.sql")) {
			// realm-file and LDAP users see every account, a database user its own
			assertTrue(points("admin", "admin123").body().contains("/obix/point/21/"));
			assertTrue(points("lee", "lee123").body().contains("/obix/point/21/"));
			String acme = points("acme", "acme123").body();
			assertTrue(acme.contains("/obix/point/11/"));
			assertFalse(acme.contains("/obix/point/21/"));
			assertEquals(200, points("globex", "globex123").statusCode());

			assertEquals(401, ObixServerDriverTest.get(POINTS, null, null).statusCode());
			assertEquals(401, points("admin", "wrong").statusCode());
			assertEquals(401, points("acme", "wrong").statusCode());
			assertEquals(401, points("lee", "wrong").statusCode());
			assertEquals(401, points("lee", "").statusCode());
			assertEquals(401, points("nobody", "acme123").statusCode());
			// a MONITOR is outside the restricted roles
			assertEquals(401, points("viewer", "viewer123").statusCode());

			assertTrue(ObixServerDriverTest.get("http://127.0.0.1:18086/obix/points", null, null).body().contains("/obix/point/21/"));
		} finally {
			TestDaemon.licenseAllPlatforms(false);
			ldap.shutDown(true);
		}
	}
}
