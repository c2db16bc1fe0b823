/*
 * Settings for an external sync that sends JSON over HTTP: method, scheme, port and URI of the
 * target, four independent flags about which kinds of record are sent, a flag for certificate
 * errors, and a list of header pairs. Each Boolean is boxed and may be null, so readers must
 * decide what null means for each.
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
 * Posts events, sync events, device states and database changes as JSON.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Entity
@Proxy(lazy = false)
public class WebHookExternalSync extends ExternalSync {
	private String method;
	private Boolean https;
	private Integer port;
	private String uri;
	private Boolean excludeEvt;
	private Boolean includeSyncEvt;
	private Boolean includeDevState;
	private Boolean includeDbChange;
	private Boolean ignoreSslErrors;
	/**
	 * Header pairs are an element collection in their own table, loaded eagerly by a separate
	 * select; the empty list only matters for instances built with new.
	 */
	@ElementCollection(fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<KeyValuePair> headerKeyValuePairs = new ArrayList<>();

	public String getMethod(){
		return method;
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

	public Boolean getExcludeEvt(){
		return excludeEvt;
	}

	public Boolean getIncludeSyncEvt(){
		return includeSyncEvt;
	}

	public Boolean getIncludeDevState(){
		return includeDevState;
	}

	public Boolean getIncludeDbChange(){
		return includeDbChange;
	}

	public Boolean getIgnoreSslErrors(){
		return ignoreSslErrors;
	}

	/**
	 * Hands out the entity's own list rather than a copy.
	 */
	public List<KeyValuePair> getHeaderKeyValuePairs(){
		return headerKeyValuePairs;
	}
}
