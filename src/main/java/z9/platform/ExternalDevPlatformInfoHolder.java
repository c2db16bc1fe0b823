/*
 * Describes the external-system platform as one DevPlatformInfo built once at class load: a single
 * device type, no subtypes, three resync/import/export actions, six event codes and one subcode,
 * and every door mode.
 */
package z9.platform;

import java.util.EnumSet;
import java.util.Set;

import z9.obfuscation.NoObfuscate;
import z9.obfuscation.NoObfuscateReason;
import z9.om.dev.DevPlatform;
import z9.om.dev.DevSubType;
import z9.om.dev.DevType;
import z9.om.dev.actions.DevActionType;
import z9.om.dev.types.DoorModeType;
import z9.om.evt.EvtCode;
import z9.om.evt.EvtSubCode;

@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
public final class ExternalDevPlatformInfoHolder implements DevPlatformInfoHolder {

    /**
     * Event codes tied to this platform, one for each of the three device actions plus the
     * generic, offline and online codes.
     */
    private static final Set<EvtCode> EVT_CODES = EnumSet.of(
            EvtCode.EXTERNAL,
            EvtCode.EXTERNAL_SYSTEM_OFFLINE,
            EvtCode.EXTERNAL_SYSTEM_ONLINE,
            EvtCode.EXTERNAL_SYSTEM_DEV_RESYNC,
            EvtCode.EXTERNAL_SYSTEM_DEV_DATA_IMPORT,
            EvtCode.EXTERNAL_SYSTEM_DEV_DATA_EXPORT
    );

    private static final Set<EvtSubCode> EVT_SUB_CODES = EnumSet.of(
            EvtSubCode.EXTERNAL
    );

    /**
     * EnumSet.allOf takes in any DoorModeType constant added later without a change here.
     */
    private static final DevPlatformInfo INSTANCE = new DevPlatformInfoBuilder(
            DevPlatform.EXTERNAL,
            new DevType[] { DevType.EXTERNAL_SYSTEM_DEV },
            new DevSubType[0],
            new DevActionCapabilities(new DevActionType[] {
                    DevActionType.EXTERNAL_SYSTEM_DEV_RESYNC,
                    DevActionType.EXTERNAL_SYSTEM_DEV_DATA_IMPORT,
                    DevActionType.EXTERNAL_SYSTEM_DEV_DATA_EXPORT
            }),
            new CredCapabilities(),
            EVT_CODES,
            EVT_SUB_CODES,
            EnumSet.allOf(DoorModeType.class),
            DevPlatformInfo.NO_COMMAND_CRED_POLICY_TEMPLATE_TYPES
    ).build();

    @Override
    public DevPlatformInfo getInstance() {
        // Every call returns the same shared object, so callers should not modify it.
        return INSTANCE;
    }
}
