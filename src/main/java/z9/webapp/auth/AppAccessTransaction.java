package z9.webapp.auth;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.hibernate.Session;
import org.joda.time.DateTime;

import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.ThreatLvl;
import z9.om.User;
import z9.om.api.ApiClientType;
import z9.om.evt.EvtAccountRef;

/**
 * One login of a database user: GRANT when an enabled {@link User} of that name has that password (and needs no
 * second factor, or has given it), else DENY.
 */
@Obfuscate
public class AppAccessTransaction {

	public enum State {
		GRANT, DENY
	}

	private State state = State.DENY;
	private User user;
	private EvtAccountRef evtAccountRef;

	/**
	 * The node, partition, account, time and threat level say where and when the login happens and the client
	 * arguments who asks; no rule of this daemon depends on them.
	 */
	public void processLogin(DbFacade dbFacade, Session session, @Nullable TwoFactorAuthenticationMgr twoFactorAuthenticationMgr,
			boolean secondFactorVerified, String username, String password, ApiClientType apiClientType,
			String clientName, String clientVersion, Node node, Partition partition, Account account,
			String remoteAddress, DateTime loginTime, ThreatLvl threatLvl, boolean trustedDevice,
			Object secondFactorCode){
		if(username == null || password == null)
			return;
		User u = session.createQuery("from User u where u.username = :username and u.enabled = true", User.class)
				.setParameter("username", username).uniqueResult();
		if(u == null)
			return;
		final byte[] digest;
		try{
			digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8));
		}catch(NoSuchAlgorithmException e){
			throw new IllegalStateException(e);
		}
		if(!HexFormat.of().formatHex(digest).equalsIgnoreCase(u.getPasswordHash()))
			return;
		if(twoFactorAuthenticationMgr != null && twoFactorAuthenticationMgr.isSecondFactorRequired(u) && !secondFactorVerified)
			return;
		user = u;
		evtAccountRef = u.getAccount() == null ? null : new EvtAccountRef(u.getAccount().getUnid());
		state = State.GRANT;
	}

	public State getState(){
		return state;
	}

	/** The user's account on GRANT; null otherwise or for a user of no account. */
	public EvtAccountRef getEvtAccountRef(){
		return evtAccountRef;
	}

	/** The user on GRANT, else null. */
	public User getUser(){
		return user;
	}
}
