/*
 * Holds what one device platform supports: device types and subtypes, actions, credential
 * capabilities, event codes and subcodes, door modes and command policy template types. The
 * package-private constructor stores its arguments as given; DevPlatformInfoBuilder copies them
 * before calling it, and DevPlatformMgr keeps the finished objects per platform. Only the platform
 * has a getter; the rest is read through toString, which DevPlatformMgr logs on registration.
 */
package z9.platform;

import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

/**
 * What one device platform supports.
 */
public class DevPlatformInfo {
	/**
	 * A shared empty, unmodifiable set for platforms with no such templates.
	 */
	public static final Set<String> NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES = Collections.emptySet();

	private final DevPlatform devPlatform;
	private final DevType[] devTypes;
	private final DevSubType[] devSubTypes;
	private final DevActionCapabilities devActionCapabilities;
	private final CredCapabilities credCapabilities;
	private final Set<EvtCode> evtCodes;
	private final Set<EvtSubCode> evtSubCodes;
	private final Set<DoorModeType> doorModeTypes;
	private final Set<String> commandCredPolicyTemplateTypes;

	DevPlatformInfo(DevPlatform devPlatform, DevType[] devTypes, DevSubType[] devSubTypes, DevActionCapabilities devActionCapabilities,
			CredCapabilities credCapabilities, Set<EvtCode> evtCodes, Set<EvtSubCode> evtSubCodes, Set<DoorModeType> doorModeTypes,
			Set<String> commandCredPolicyTemplateTypes) {
		this.devPlatform = devPlatform;
		this.devTypes = devTypes;
		this.devSubTypes = devSubTypes;
		this.devActionCapabilities = devActionCapabilities;
		this.credCapabilities = credCapabilities;
		this.evtCodes = evtCodes;
		this.evtSubCodes = evtSubCodes;
		this.doorModeTypes = doorModeTypes;
		this.commandCredPolicyTemplateTypes = commandCredPolicyTemplateTypes;
	}

	public DevPlatform getDevPlatform() {
		return devPlatform;
	}

	/**
	 * Arrays go through Arrays.toString so their elements print rather than identity hashes; the
	 * sets and action list print through their own toString.
	 */
	@Override
	public String toString() {
		return devPlatform + ": devTypes=" + Arrays.toString(devTypes) + " devSubTypes=" + Arrays.toString(devSubTypes)
				+ " actions=" + devActionCapabilities + " evtCodes=" + evtCodes + " evtSubCodes=" + evtSubCodes
				+ " doorModeTypes=" + doorModeTypes + " commandCredPolicyTemplateTypes=" + commandCredPolicyTemplateTypes;
	}
}
