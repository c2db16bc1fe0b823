package z9.webapp.auth;

import z9.obfuscation.Obfuscate;
import z9.om.evt.EvtAccountRef;

/**
 * The user of one HTTP request, as the servlets scope it.
 */
@Obfuscate
public class WebAppAuthenticatedUser {
	private final EvtAccountRef evtAccountRef;

	public WebAppAuthenticatedUser(EvtAccountRef evtAccountRef) {
		this.evtAccountRef = evtAccountRef;
	}

	/** @return the account whose data alone the user sees, or null when the user sees every account's */
	public EvtAccountRef getEvtAccountRef() {
		return evtAccountRef;
	}
}
