/*
 * Checks OPC-UA session tokens for the server driver. Username tokens are decoded into a username
 * and a UTF-8 password and run through the account login flow of AppAccessTransaction, in a
 * database session opened for that check alone. Only a GRANT state yields an identity, which
 * carries the account unid if one is returned. Anonymous tokens succeed only when the constructor
 * flag allows them. Each failure, whether a denial or an unexpected error, reaches the client as
 * Bad_UserAccessDenied.
 */
package z9.opcua;

import edu.umd.cs.findbugs.annotations.NonNull;

import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.Logger;
import org.eclipse.milo.opcua.sdk.server.Session;
import org.eclipse.milo.opcua.sdk.server.identity.AbstractIdentityValidator;
import org.eclipse.milo.opcua.stack.core.StatusCodes;
import org.eclipse.milo.opcua.stack.core.UaException;
import org.eclipse.milo.opcua.stack.core.types.structured.AnonymousIdentityToken;
import org.eclipse.milo.opcua.stack.core.types.structured.SignatureData;
import org.eclipse.milo.opcua.stack.core.types.structured.UserNameIdentityToken;
import org.eclipse.milo.opcua.stack.core.types.structured.UserTokenPolicy;
import org.joda.time.DateTime;

import z9.daemon.Z9DaemonGlobals;
import z9.db.DbFacade;
import z9.obfuscation.Obfuscate;
import z9.om.Account;
import z9.om.Node;
import z9.om.Partition;
import z9.om.ThreatLvl;
import z9.om.api.ApiClientType;
import z9.om.evt.EvtAccountRef;
import z9.util.UnobfuscatedLoggerFactory;
import z9.webapp.auth.AppAccessTransaction;

/**
 * Authenticates OPC-UA username/password tokens through the account login flow of {@link AppAccessTransaction}.
 */
@Obfuscate
public class Z9OpcUaIdentityValidator extends AbstractIdentityValidator<Z9OpcUaIdentity> {

	private static final Logger logger = UnobfuscatedLoggerFactory.getLogger(Z9OpcUaIdentityValidator.class,
			"z9.opcua", "Z9OpcUaIdentityValidator");

	private final Z9DaemonGlobals daemonGlobals;
	private final DbFacade dbFacade;
	private final boolean allowAnonymous;

	public Z9OpcUaIdentityValidator(@NonNull Z9DaemonGlobals daemonGlobals, @NonNull DbFacade dbFacade,
			boolean allowAnonymous){
		this.daemonGlobals = daemonGlobals;
		this.dbFacade = dbFacade;
		this.allowAnonymous = allowAnonymous;
	}

	@Override
	protected Z9OpcUaIdentity validateUsernameToken(Session session, UserNameIdentityToken token,
			UserTokenPolicy tokenPolicy, SignatureData tokenSignature) throws UaException{
		String username = token.getUserName();
		// A missing password or null byte array becomes an empty password, so authenticate always
		// receives a non-null string.
		byte[] pw = token.getPassword() != null && token.getPassword().bytes() != null ? token.getPassword().bytes() : new byte[0];
		String password = new String(pw, StandardCharsets.UTF_8);

		return authenticate(username, password);
	}

	@Override
	protected Z9OpcUaIdentity validateAnonymousToken(Session session, AnonymousIdentityToken token,
			UserTokenPolicy tokenPolicy, SignatureData tokenSignature) throws UaException{
		// Checked again here even though the driver's endpoint only offers the anonymous policy
		// when the flag is set.
		if(allowAnonymous)
			return new Z9OpcUaIdentity(null, "anonymous");
		throw new UaException(StatusCodes.Bad_UserAccessDenied, "anonymous access not permitted");
	}

	@NonNull
	private Z9OpcUaIdentity authenticate(String username, String password) throws UaException{
		org.hibernate.Session session = dbFacade.openSession();
		try{
			// Begins a transaction only if the session has none; the session itself is closed in
			// finally.
			DbFacade.beginTransactionIfNotActive(session);

			Node node = DbFacade.findNodeByEvtNodeRef(session, daemonGlobals.getEvtNodeRef());
			// Partition and account come from the daemon's node; if the node is not found both are
			// null and login still proceeds.
			Partition partition = node==null ? null : node.getPartition();
			Account account = node==null ? null : node.getAccount();
			// The threat level is looked up only when the daemon has a device reference.
			ThreatLvl threatLvl = daemonGlobals.getEvtDevRef()==null ? null
					: dbFacade.getThreatLvl(session, daemonGlobals.getEvtDevRef());

			AppAccessTransaction tx = new AppAccessTransaction();
			tx.processLogin(dbFacade, session, daemonGlobals.getTwoFactorAuthenticationMgr(),
					false, username, password, ApiClientType.API, null, null, node, partition, account,
					null, new DateTime(), threatLvl, false, null);

			// Any state other than GRANT is a denial; the state is logged with the username but
			// not sent to the client.
			if(tx.getState()!=AppAccessTransaction.State.GRANT){
				logger.info("opcua login denied for " + username + ": " + tx.getState());
				throw new UaException(StatusCodes.Bad_UserAccessDenied, "login denied");
			}

			EvtAccountRef acct = tx.getEvtAccountRef();
			if(logger.isDebugEnabled())
				logger.debug("opcua login granted for " + username + " account="
						+ (acct==null ? null : acct.getUnid()));
			return new Z9OpcUaIdentity(acct==null ? null : acct.getUnid(), username);
		}catch(UaException e){
			throw e;
		}catch(Exception e){
			logger.warn("opcua authentication error for " + username, e);
			throw new UaException(StatusCodes.Bad_UserAccessDenied, "authentication error");
		}finally{
			dbFacade.closeSession(session);
		}
	}
}
