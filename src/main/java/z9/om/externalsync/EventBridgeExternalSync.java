/*
 * Settings for an external sync that sends events to an EventBridge bus: a text-format flag with
 * its language, the event source and bus name, the AWS region and an endpoint override, all stored
 * as nullable columns of ExternalSync's single table.
 */
package z9.om.externalsync;

import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Sends events to Amazon EventBridge with PutEvents.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class EventBridgeExternalSync extends ExternalSync {
	private Boolean textFormat;
	private String language;
	private String source;
	private String eventBusName;
	private String awsRegion;
	private String endpointOverride;

	public Boolean getTextFormat(){
		return textFormat;
	}

	public String getLanguage(){
		return language;
	}

	public String getSource(){
		return source;
	}

	public String getEventBusName(){
		return eventBusName;
	}

	public String getAwsRegion(){
		return awsRegion;
	}

	public String getEndpointOverride(){
		return endpointOverride;
	}
}
