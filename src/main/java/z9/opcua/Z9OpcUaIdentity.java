package z9.opcua;

import edu.umd.cs.findbugs.annotations.CheckForNull;
import edu.umd.cs.findbugs.annotations.NonNull;

/**
 * Carrier for the identity produced by the OPC-UA identity validator.
 */
public final class Z9OpcUaIdentity {

	/**
	 * Null for anonymous sessions and for granted logins that yield no account reference.
	 */
	@CheckForNull
	private final Integer accountUnid;

	@NonNull
	private final String username;

	public Z9OpcUaIdentity(@CheckForNull Integer accountUnid, @NonNull String username){
		this.accountUnid = accountUnid;
		this.username = username;
	}

	/** The account unid, or null if there is none (e.g. anonymous sessions). */
	@CheckForNull
	public Integer getAccountUnid(){
		return accountUnid;
	}

	@NonNull
	public String getUsername(){
		return username;
	}

	@Override
	public String toString(){
		return "Z9OpcUaIdentity[" + username + ", account=" + accountUnid + "]";
	}
}
