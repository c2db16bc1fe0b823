/*
 * Holds the per-alert values that CapAlertBuilder reads directly from these package-private
 * fields; each setter only stores its value. Every field starts null except sender.
 */
package z9.cap;

import z9.obfuscation.Obfuscate;
import z9.presentation.SoftwareVersion;

/**
 * What a CAP alert says besides the event itself; read by {@link CapAlertBuilder}. Unset optional values are left out
 * of the alert.
 */
@Obfuscate
public class CapAlertParams {
	String event;
	String headline;
	String description;
	/**
	 * Defaults to the product name; setSender(null) makes the alert omit its sender element.
	 */
	String sender = SoftwareVersion.PRODUCT;
	String senderName;
	/**
	 * status and scope should both be set before build, since build calls capValue on them and
	 * capValue reads name().
	 */
	CapStatus status;
	String language;
	CapScope scope;
	/**
	 * Only written when scope is RESTRICTED.
	 */
	String restriction;
	String addresses;

	public void setEvent(String event) {
		this.event = event;
	}

	public void setHeadline(String headline) {
		this.headline = headline;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setSenderName(String senderName) {
		this.senderName = senderName;
	}

	public void setStatus(CapStatus status) {
		this.status = status;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setScope(CapScope scope) {
		this.scope = scope;
	}

	public void setRestriction(String restriction) {
		this.restriction = restriction;
	}

	public void setAddresses(String addresses) {
		this.addresses = addresses;
	}
}
