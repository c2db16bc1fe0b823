package z9.config;

/**
 * Settings of {@code z9.opcua.OpcUaServerDriver}: where its endpoint listens and whether anonymous sessions may open.
 */
public class OpcUaServerDriverConfig extends DriverConfig {
	private Integer bindPort;
	private String bindAddress;
	private Boolean allowAnonymous;

	public Integer getBindPort() {
		return bindPort;
	}

	public String getBindAddress() {
		return bindAddress;
	}

	public Boolean getAllowAnonymous() {
		return allowAnonymous;
	}
}
