package z9.om.evt;

import jakarta.persistence.Embeddable;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;

/**
 * The unid of an account, kept by value (no join to {@code Account}).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class EvtAccountRef {
	private Integer unid;

	public EvtAccountRef(){
	}

	public EvtAccountRef(Integer unid){
		this.unid = unid;
	}

	public Integer getUnid(){
		return unid;
	}
}
