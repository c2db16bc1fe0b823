/*
 * Settings for an external sync that sends CAP alerts: values for the alert itself (sender, sender
 * name, test flag, scope, restriction, addresses, language, an event exclusion flag) plus the HTTP
 * target (scheme, port, URI, method, certificate handling and header pairs). It is one more row
 * type in ExternalSync's single table, so its columns sit beside those of the sibling subclasses
 * and are nullable. The Boolean fields are boxed, so callers must handle null as a separate case.
 */
package z9.om.externalsync;

import java.util.ArrayList;
import java.util.List;

import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.Proxy;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.KeyValuePair;

/**
 * Posts events as CAP 1.2 alerts.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class CapExternalSync extends ExternalSync {
	private Boolean excludeEvt;
	private String language;
	private String capSender;
	private String capSenderName;
	private Boolean capTest;
	private String capScope;
	private String capRestriction;
	private String capAddresses;
	private Boolean https;
	private Integer port;
	private String uri;
	private String method;
	private Boolean ignoreSslErrors;
	/**
	 * Headers live in their own collection table and are fetched eagerly with a second select
	 * instead of a join; the empty list only matters for instances built with new.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<KeyValuePair> headerKeyValuePairs = new ArrayList<>();

	public Boolean getExcludeEvt(){
		return excludeEvt;
	}

	public String getLanguage(){
		return language;
	}

	public String getCapSender(){
		return capSender;
	}

	public String getCapSenderName(){
		return capSenderName;
	}

	public Boolean getCapTest(){
		return capTest;
	}

	public String getCapScope(){
		return capScope;
	}

	public String getCapRestriction(){
		return capRestriction;
	}

	public String getCapAddresses(){
		return capAddresses;
	}

	public Boolean getHttps(){
		return https;
	}

	public Integer getPort(){
		return port;
	}

	public String getUri(){
		return uri;
	}

	public String getMethod(){
		return method;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}

	/**
	 * Returns the entity's own list, not a copy, so a caller that changes it changes the entity.
	 */
	public List<KeyValuePair> getHeaderKeyValuePairs(){
		return headerKeyValuePairs;
	}
}
