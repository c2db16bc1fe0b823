package z9.webapp.auth;

import jakarta.servlet.http.HttpServletRequest;

import java.security.Principal;

import z9.config.WebServerConfig;
import z9.obfuscation.Obfuscate;

@Obfuscate
public final class WebAppRestrictionEnforcer {
	private WebAppRestrictionEnforcer() {
	}

	/**
	 * @return the request's user: with authorization off, or for a realm-file or LDAP user, one who sees every account;
	 *         for a database user, one scoped to the user's account; null when nobody has logged in
	 */
	public static WebAppAuthenticatedUser getWebAppAuthenticatedUser(WebServerConfig webServerConfig, HttpServletRequest request) {
		if (!webServerConfig.isUseAuthorization())
			return new WebAppAuthenticatedUser(null);
		Principal principal = request.getUserPrincipal();
		if (principal == null)
			return null;
		return new WebAppAuthenticatedUser(principal instanceof WebAppLoginService.DbUserPrincipal
				? ((WebAppLoginService.DbUserPrincipal) principal).getEvtAccountRef() : null);
	}
}
