/*
 * An unmodifiable list of the device action types a platform supports, printed in
 * DevPlatformInfo's text.
 */
package z9.platform;

import java.util.Arrays;
import java.util.List;

import z9.om.dev.actions.DevActionType;

public class DevActionCapabilities {
	private final List<DevActionType> devActionTypes;

	public DevActionCapabilities(DevActionType[] devActionTypes) {
		// List.copyOf rejects null elements and detaches the list from the caller's array.
		this.devActionTypes = List.copyOf(Arrays.asList(devActionTypes));
	}

	@Override
	public String toString() {
		return devActionTypes.toString();
	}
}
