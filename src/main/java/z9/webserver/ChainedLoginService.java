/*
 * Puts several Jetty login services behind one realm name. Login tries them in array order and
 * returns the first identity any of them gives, and validate accepts a user that any of them
 * accepts. The identity service and logout go to all of them. The services are added as beans of
 * this ContainerLifeCycle, so they start and stop with it.
 */
package z9.webserver;

import java.util.function.Function;

import org.eclipse.jetty.security.IdentityService;
import org.eclipse.jetty.security.LoginService;
import org.eclipse.jetty.security.UserIdentity;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Session;
import org.eclipse.jetty.util.component.ContainerLifeCycle;

import z9.obfuscation.Obfuscate;

/**
 * Asks its login services in turn; the first that knows the user and password logs the user in. Starts and stops
 * them with itself.
 */
@Obfuscate
public class ChainedLoginService extends ContainerLifeCycle implements LoginService {
	private final String realm;
	private final LoginService[] loginServices;
	private IdentityService identityService;

	/**
	 * Array order is the order in which login and validate try the services; with an empty array
	 * no one is logged in and validate is always false.
	 */
	public ChainedLoginService(String realm, LoginService... loginServices) {
		this.realm = realm;
		this.loginServices = loginServices;
		for (LoginService loginService : loginServices)
			addBean(loginService);
	}

	@Override
	public String getName() {
		return realm;
	}

	@Override
	public UserIdentity login(String username, Object credentials, Request request, Function<Boolean, Session> getOrCreateSession) {
		for (LoginService loginService : loginServices) {
			UserIdentity user = loginService.login(username, credentials, request, getOrCreateSession);
			if (user != null)
				return user;
		}
		return null;
	}

	@Override
	public boolean validate(UserIdentity user) {
		for (LoginService loginService : loginServices)
			if (loginService.validate(user))
				return true;
		return false;
	}

	@Override
	public IdentityService getIdentityService() {
		return identityService;
	}

	/**
	 * Every service gets the same identity service, so identities made by any of them share it.
	 */
	@Override
	public void setIdentityService(IdentityService identityService) {
		this.identityService = identityService;
		for (LoginService loginService : loginServices)
			loginService.setIdentityService(identityService);
	}

	/**
	 * Logout goes to every service, since which one logged the user in is not kept.
	 */
	@Override
	public void logout(UserIdentity user) {
		for (LoginService loginService : loginServices)
			loginService.logout(user);
	}
}
