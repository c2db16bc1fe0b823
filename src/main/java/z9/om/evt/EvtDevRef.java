package z9.om.evt;

import edu.umd.cs.findbugs.annotations.NonNull;

import jakarta.persistence.Embeddable;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.Dev;

/**
 * The unid and name of a device, kept by value (no join to {@code Dev}).
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
@Embeddable
public class EvtDevRef {
	private Integer unid;
	private String name;

	public EvtDevRef(){
	}

	public EvtDevRef(@NonNull Dev dev){
		unid = dev.getUnid();
		name = dev.getName();
	}

	public Integer getUnid(){
		return unid;
	}

	public void setUnid(Integer unid){
		this.unid = unid;
	}

	public String getName(){
		return name;
	}

	@Override
	public String toString(){
		return "EvtDevRef[unid=" + unid + " name='" + name + "']";
	}
}
