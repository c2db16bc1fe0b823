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

	public void setTextFormat(Boolean textFormat){
		this.textFormat = textFormat;
	}

	public String getLanguage(){
		return language;
	}

	public void setLanguage(String language){
		this.language = language;
	}

	public String getSource(){
		return source;
	}

	public void setSource(String source){
		this.source = source;
	}

	public String getEventBusName(){
		return eventBusName;
	}

	public void setEventBusName(String eventBusName){
		this.eventBusName = eventBusName;
	}

	public String getAwsRegion(){
		return awsRegion;
	}

	public void setAwsRegion(String awsRegion){
		this.awsRegion = awsRegion;
	}

	public String getEndpointOverride(){
		return endpointOverride;
	}

	public void setEndpointOverride(String endpointOverride){
		this.endpointOverride = endpointOverride;
	}
}
