package z9.webapp.servlets.jsonapi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONObject;

import edu.umd.cs.findbugs.annotations.Nullable;

import z9.meta.ObjectModel;
import z9.meta.annotations.PropertyFilter;
import z9.meta.intermediate.ObjRef;
import z9.obfuscation.Obfuscate;

/**
 * The JSON forms of the JSON API, shared with the drivers that send the same.
 */
@Obfuscate
public final class JsonServletCore {
	private JsonServletCore() {
	}

	/**
	 * @param knownDevUnidToTags the tags the receiver already has; a state with the same tag is left out (null: none known)
	 * @return {@code {"<devUnid>": <DevStateRecord with "evtDevRef">, ...}}
	 */
	public static JSONObject toChangedDevUnidToDevStateJson(ObjectModel om, Map<Integer, DevStateWithEvtDevRef> devUnidToDevStates,
			@Nullable Map<Integer, String> knownDevUnidToTags, @Nullable PropertyFilter propertyFilter) {
		JSONObject ret = new JSONObject();
		devUnidToDevStates.forEach((devUnid, devState) -> {
			if (knownDevUnidToTags != null && Objects.equals(knownDevUnidToTags.get(devUnid), devState.getDevStateRecord().getTag()))
				return;
			JSONObject json = (JSONObject) om.json().intermediateToJSON(om.toIntermediate(devState.getDevStateRecord(), null, propertyFilter));
			ret.put(String.valueOf(devUnid), json.put("evtDevRef", new JSONObject().put("unid", devState.getEvtDevRef().getUnid())));
		});
		return ret;
	}

	/** @return refs to the mapped objects */
	public static List<ObjRef<Object>> toObjRefList(ObjectModel om, List<?> objs) {
		List<ObjRef<Object>> ret = new ArrayList<>();
		for (Object obj : objs)
			ret.add(om.toObjRef(obj));
		return ret;
	}
}
