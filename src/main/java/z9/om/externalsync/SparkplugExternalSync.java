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

	public void setTls(Boolean tls){
		this.tls = tls;
	}

	public Integer getPort(){
		return port;
	}

	public void setPort(Integer port){
		this.port = port;
	}

	public String getGroupId(){
		return groupId;
	}

	public void setGroupId(String groupId){
		this.groupId = groupId;
	}

	public String getEdgeNodeId(){
		return edgeNodeId;
	}

	public void setEdgeNodeId(String edgeNodeId){
		this.edgeNodeId = edgeNodeId;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}

	public void setIgnoreSslErrors(Boolean ignoreSslErrors){
		this.ignoreSslErrors = ignoreSslErrors;
	}

	public Boolean getIncludeDevState(){
		return includeDevState;
	}

	public void setIncludeDevState(Boolean includeDevState){
		this.includeDevState = includeDevState;
	}

	public Boolean getIncludeSensorValues(){
		return includeSensorValues;
	}

	public void setIncludeSensorValues(Boolean includeSensorValues){
		this.includeSensorValues = includeSensorValues;
	}
}
