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

	public void setHttps(Boolean https){
		this.https = https;
	}

	public Integer getPort(){
		return port;
	}

	public void setPort(Integer port){
		this.port = port;
	}

	public String getPath(){
		return path;
	}

	public void setPath(String path){
		this.path = path;
	}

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

	public String getSourcetype(){
		return sourcetype;
	}

	public void setSourcetype(String sourcetype){
		this.sourcetype = sourcetype;
	}

	public String getIndex(){
		return index;
	}

	public void setIndex(String index){
		this.index = index;
	}

	public String getSource(){
		return source;
	}

	public void setSource(String source){
		this.source = source;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}

	public void setIgnoreSslErrors(Boolean ignoreSslErrors){
		this.ignoreSslErrors = ignoreSslErrors;
	}
}
