/*
 * Settings for an external sync that publishes to an MQTT broker: TLS and port, the group and edge
 * node identifiers, whether certificate errors are ignored, and flags choosing whether device
 * states and sensor values are included. Like its siblings it is a row of ExternalSync's single
 * table and exposes only getters.
 */
package z9.om.externalsync;

import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Publishes device states as Sparkplug B to an MQTT broker.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class SparkplugExternalSync extends ExternalSync {
	private Boolean tls;
	private Integer port;
	private String groupId;
	private String edgeNodeId;
	private Boolean ignoreSslErrors;
	private Boolean includeDevState;
	private Boolean includeSensorValues;

	public Boolean getTls(){
		return tls;
	}

	public Integer getPort(){
		return port;
	}

	public String getGroupId(){
		return groupId;
	}

	public String getEdgeNodeId(){
		return edgeNodeId;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}

	public Boolean getIncludeDevState(){
		return includeDevState;
	}

	public Boolean getIncludeSensorValues(){
		return includeSensorValues;
	}
}
