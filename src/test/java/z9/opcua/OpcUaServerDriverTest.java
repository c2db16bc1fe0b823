package z9.opcua;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

import org.eclipse.milo.opcua.sdk.client.OpcUaClient;
import org.eclipse.milo.opcua.sdk.client.api.identity.AnonymousProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.IdentityProvider;
import org.eclipse.milo.opcua.sdk.client.api.identity.UsernameProvider;
import org.eclipse.milo.opcua.stack.core.Identifiers;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.types.builtin.DataValue;
import org.eclipse.milo.opcua.stack.core.types.builtin.NodeId;
import org.eclipse.milo.opcua.stack.core.types.enumerated.TimestampsToReturn;
import org.junit.jupiter.api.Test;

import z9.TestDaemon;

/** The OPC-UA server run from the daemon's start on the example data, reached with Milo's client. */
class OpcUaServerDriverTest {

	@Test
	void serverJob() throws Exception {
		// The license flag is reset in finally, even if a daemon fails to start.
		TestDaemon.licenseAllPlatforms(true);
		try {
			// The first daemon refuses anonymous logins and the second allows them, each on its
			// own port.
			try (TestDaemon td = TestDaemon.start(config(18440, false), "stubs/example.sql")) {
				OpcUaClient acme = connect(18440, new UsernameProvider("acme", "acme123"));
				// The namespace index is looked up per connection rather than assumed.
				int ns = acme.getNamespaceTable().getIndex(Z9OpcUaNamespace.NAMESPACE_URI).intValue();
				// The root folder is found by browse name under the standard Objects folder.
				NodeId root = acme.getAddressSpace().browse(Identifiers.ObjectsFolder).stream()
						.filter(r -> r.getBrowseName().getName().equals("Z9Points")).findFirst().orElseThrow()
						.getNodeId().toNodeId(acme.getNamespaceTable()).orElseThrow();
				assertEquals(Set.of("Account 1"), names(acme, root));
				assertEquals(Set.of("Lobby Sensor TEMPERATURE", "Lobby Sensor HUMIDITY", "Electrical Panel VOLTAGE",
						"Electrical Panel CURRENT"), names(acme, new NodeId(ns, "account/1")));
				// Point node ids take the form point/<account>/<device>/<aspect>.
				DataValue v = read(acme, new NodeId(ns, "point/1/11/TEMPERATURE"));
				assertEquals(68.0, v.getValue().getValue());
				try (Connection c = DriverManager.getConnection(td.jdbcUrl, "sa", "");
						ResultSet rs = c.createStatement().executeQuery("SELECT MAX(hwTime) FROM DataPoint WHERE acquisition_unid = 100")) {
					rs.next();
					// The source time must equal the latest hwTime of acquisition 100, to the
					// millisecond.
					assertEquals(rs.getTimestamp(1).getTime(), v.getSourceTime().getJavaTime());
				}
				// A point without data reads as Bad_NoData.
				assertEquals(StatusCodes.Bad_NoData, read(acme, new NodeId(ns, "point/1/12/CURRENT")).getStatusCode().getValue());
				// Another account's point stays addressable but reads as Bad_UserAccessDenied.
				assertEquals(StatusCodes.Bad_UserAccessDenied, read(acme, new NodeId(ns, "point/2/21/TEMPERATURE")).getStatusCode().getValue());
				acme.disconnect().get();
				// A refused login surfaces as an ExecutionException from the future's get().
				assertThrows(ExecutionException.class, () -> connect(18440, new UsernameProvider("acme", "wrong")));
				assertThrows(ExecutionException.class, () -> connect(18440, new AnonymousProvider()));
				// Disabling the user in the database must take effect on the next connection,
				// without a restart.
				td.sql("UPDATE AppUser SET enabled = FALSE WHERE username = 'viewer'");
				assertThrows(ExecutionException.class, () -> connect(18440, new UsernameProvider("viewer", "viewer123")));
			}
			try (TestDaemon td = TestDaemon.start(config(18441, true), "stubs/example.sql")) {
				OpcUaClient anon = connect(18441, new AnonymousProvider());
				int ns = anon.getNamespaceTable().getIndex(Z9OpcUaNamespace.NAMESPACE_URI).intValue();
				// An anonymous session sees the root folder but no accounts in it.
				assertEquals(Set.of(), names(anon, new NodeId(ns, "Z9Points")));
				assertEquals(StatusCodes.Bad_UserAccessDenied, read(anon, new NodeId(ns, "point/2/21/TEMPERATURE")).getStatusCode().getValue());
				anon.disconnect().get();
			}
		} finally {
			TestDaemon.licenseAllPlatforms(false);
		}
	}

	private static String config(int port, boolean allowAnonymous) {
		return "\"drivers\": [\"z9.opcua.OpcUaServerDriver\"], \"opcUaServerDriverConfig\": {\"bindAddress\": \"127.0.0.1\", \"bindPort\": "
				+ port + ", \"allowAnonymous\": " + allowAnonymous + "}";
	}

	private static OpcUaClient connect(int port, IdentityProvider identity) throws Exception {
		// The first endpoint the server offers is used.
		OpcUaClient client = OpcUaClient.create("opc.tcp://localhost:" + port + "/z9", endpoints -> endpoints.stream().findFirst(),
				b -> b.setIdentityProvider(identity).build());
		client.connect().get();
		return client;
	}

	private static Set<String> names(OpcUaClient client, NodeId nodeId) throws Exception {
		return client.getAddressSpace().browse(nodeId).stream().map(r -> r.getBrowseName().getName()).collect(Collectors.toSet());
	}

	private static DataValue read(OpcUaClient client, NodeId nodeId) throws Exception {
		// A maxAge of 0 asks the server for a current value rather than a cached one.
		return client.readValue(0, TimestampsToReturn.Both, nodeId).get();
	}
}
