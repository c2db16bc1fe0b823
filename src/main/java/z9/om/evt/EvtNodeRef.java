package z9.om.evt;

import z9.obfuscation.Obfuscate;

/**
 * The unid of a {@code Node} row, kept by value.
 */
@Obfuscate
public class EvtNodeRef {
	private final int unid;

	public EvtNodeRef(int unid){
		this.unid = unid;
	}

	public int getUnid(){
		return unid;
	}
}
