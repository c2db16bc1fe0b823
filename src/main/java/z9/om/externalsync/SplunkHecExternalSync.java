/*
 * Settings for an external sync that posts events to an HTTP Event Collector: scheme, port and
 * path of the target, a text-format flag with its language, the sourcetype, index and source
 * values, and whether certificate errors are ignored. It adds no credential field of its own, and
 * every value is a nullable column in ExternalSync's shared table.
 */
package z9.om.externalsync;

import jakarta.persistence.Entity;

import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * Posts events to a Splunk HTTP Event Collector; the HEC token is the external system dev's password.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class SplunkHecExternalSync extends ExternalSync {
	private Boolean https;
	private Integer port;
	private String path;
	private Boolean textFormat;
	private String language;
	private String sourcetype;
	private String index;
	private String source;
	private Boolean ignoreSslErrors;

	public Boolean getHttps(){
		return https;
	}

	public Integer getPort(){
		return port;
	}

	public String getPath(){
		return path;
	}

	public Boolean getTextFormat(){
		return textFormat;
	}

	public String getLanguage(){
		return language;
	}

	public String getSourcetype(){
		return sourcetype;
	}

	public String getIndex(){
		return index;
	}

	public String getSource(){
		return source;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}
}
