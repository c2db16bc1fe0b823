/*
 * Builds the DevPlatformInfo in the constructor, so build returns that same object on every call.
 */
package z9.platform;

import java.util.Set;

import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

public class DevPlatformInfoBuilder {
	private final DevPlatformInfo devPlatformInfo;

	public DevPlatformInfoBuilder(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes, DevActionCapabilities devActionCapabilities,
			CredCapabilities credCapabilities, Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes, Set<DoorModeType> doorModeTypes,
			Set<String> commandCredPolicyTemplateTypes) {
		// Arrays are cloned and sets copied into unmodifiable sets, so later changes to the
		// caller's collections do not reach the info; a null array or set, or a null set element,
		// throws NullPointerException here.
		devPlatformInfo = new DevPlatformInfo(devPlatform, devTypes.clone(), devSubTypes.clone(), devActionCapabilities, credCapabilities,
				Set.copyOf(evtCodes), Set.copyOf(evtSubCodes), Set.copyOf(doorModeTypes), Set.copyOf(commandCredPolicyTemplateTypes));
	}

	public DevPlatformInfo build() {
		return devPlatformInfo;
	}
}
