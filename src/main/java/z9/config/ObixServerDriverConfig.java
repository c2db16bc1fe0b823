/*
 * Settings of the Obix server driver: its HTTP servers, an empty list unless the config lists
 * some.
 */
package z9.config;

import java.util.ArrayList;
import java.util.List;

public class ObixServerDriverConfig extends DriverConfig {
	private List<WebServerConfig> webServerConfigs = new ArrayList<>();

	public List<WebServerConfig> getWebServerConfigs() {
		return webServerConfigs;
	}
}
