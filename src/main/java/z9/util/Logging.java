package z9.util;

import z9.om.Named_Versioned_ChangeTracked_Partitioned;
import z9.om.Versioned_ChangeTracked_Partitioned;
import z9.om.evt.Evt;

public final class Logging {
	private Logging() {
	}

	/** @return the time since {@code start} (a currentTimeMillis value) in a readable form */
	public static String formatElapsedTime(long start) {
		long millis = System.currentTimeMillis() - start;
		return millis < 1000 ? millis + " ms" : String.format("%.3f s", millis / 1000.0);
	}

	public static String evtToString(Evt evt) {
		if (evt == null)
			return "null";
		return "Evt#" + evt.getUnid() + " " + evt.getEvtCode() + (evt.getEvtSubCode() == null ? "" : "/" + evt.getEvtSubCode())
				+ " " + evt.getHwDateTime() + " " + evt.getEvtDevRef() + " uuid=" + evt.getUuid();
	}

	/** @return the object's class and unid, and its name where it has one */
	public static String toRefString(Object obj) {
		if (obj instanceof Named_Versioned_ChangeTracked_Partitioned) {
			Named_Versioned_ChangeTracked_Partitioned named = (Named_Versioned_ChangeTracked_Partitioned) obj;
			return obj.getClass().getSimpleName() + "#" + named.getUnid() + " '" + named.getName() + "'";
		}
		if (obj instanceof Versioned_ChangeTracked_Partitioned)
			return obj.getClass().getSimpleName() + "#" + ((Versioned_ChangeTracked_Partitioned) obj).getUnid();
		return String.valueOf(obj);
	}
}
