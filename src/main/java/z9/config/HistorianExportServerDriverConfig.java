/*
 * Settings of the historian export server driver: its row cap and its HTTP servers, an empty list
 * unless the config names some.
 */
package z9.config;

import java.util.ArrayList;
import java.util.List;

public class HistorianExportServerDriverConfig extends DriverConfig {
	/** Most rows one export answers; 50 000 when absent. */
	private Integer maxRows;
	private List<WebServerConfig> webServerConfigs = new ArrayList<>();

	public Integer getMaxRows() {
		return maxRows;
	}

	public List<WebServerConfig> getWebServerConfigs() {
		return webServerConfigs;
	}
}
