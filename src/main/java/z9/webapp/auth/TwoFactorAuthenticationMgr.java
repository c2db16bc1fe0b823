package z9.webapp.auth;

import edu.umd.cs.findbugs.annotations.NonNull;

import z9.obfuscation.Obfuscate;
import z9.om.User;

/**
 * Says which users must give a second factor at login. This daemon has no second factor configured, so none must.
 */
@Obfuscate
public class TwoFactorAuthenticationMgr {

	public boolean isSecondFactorRequired(@NonNull User user){
		return false;
	}
}
