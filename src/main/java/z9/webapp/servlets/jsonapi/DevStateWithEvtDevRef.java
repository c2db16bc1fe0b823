/*
 * Pairs a device state record with a new EvtDevRef that holds the record's device unid, copied
 * once at construction.
 */
package z9.webapp.servlets.jsonapi;

import z9.obfuscation.Obfuscate;
import z9.om.dev.state.DevStateRecord;
import z9.om.evt.EvtDevRef;

/**
 * A device's state record together with the ref of its device.
 */
@Obfuscate
public class DevStateWithEvtDevRef {
	private final DevStateRecord devStateRecord;
	private final EvtDevRef evtDevRef = new EvtDevRef();

	public DevStateWithEvtDevRef(DevStateRecord devStateRecord) {
		this.devStateRecord = devStateRecord;
		// A null record throws here, at construction.
		evtDevRef.setUnid(devStateRecord.getDevUnid());
	}

	public DevStateRecord getDevStateRecord() {
		return devStateRecord;
	}

	public EvtDevRef getEvtDevRef() {
		return evtDevRef;
	}
}
