package z9.config;

/**
 * Identifies this node: the {@code Node} row whose uuid is {@link #getNodeUuid()}.
 */
public class NodeConfig {
	private String nodeUuid;
	private String nodeName;

	public String getNodeUuid() {
		return nodeUuid;
	}

	public String getNodeName() {
		return nodeName;
	}
}
