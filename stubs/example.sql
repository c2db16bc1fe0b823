-- Stand-in for the admin web app and the device drivers, which write the daemon's database: the example rows and
-- the DbChange rows that announce them. Run it with H2's RunScript (in the jar) after the daemon has made the schema:
--   java -cp target/backend.jar org.h2.tools.RunScript -url "jdbc:h2:file:./data/z9;AUTO_SERVER=TRUE" -user sa -script stubs/example.sql
-- Explicit unids stay below 1000; the last section starts generated unids at 1000.

-- Accounts, this node (z9daemon.json's nodeUuid), a site per account
INSERT INTO Account (unid, accountId, name) VALUES (1, 'acme', 'Acme Corp'), (2, 'globex', 'Globex');
INSERT INTO Partitions (unid, name) VALUES (1, 'Default');
INSERT INTO Node (unid, uuid, name, partition_unid, account_unid) VALUES (1, '6f1c2a52-7d1e-4b8e-9a43-1f6d2c9e0b11', 'node1', 1, 1);
INSERT INTO Loc (unid, name, timeZone, streetAddr) VALUES
	(1, 'Acme HQ', 'America/New_York', '100 Main Street, Springfield, MA 01101'),
	(2, 'Globex Plant', 'America/Chicago', '7 Industrial Way, Cypress Creek, IL 60601');

-- Devices: a controller per site with its sensors (physicalParent the controller), their analog ranges and units
INSERT INTO Dev (dtype, unid, name, account_unid, loc_unid, physicalParent_unid) VALUES
	('Controller', 10, 'Acme Controller 1', 1, 1, NULL),
	('Sensor', 11, 'Lobby Sensor', 1, 1, 10),
	('Sensor', 12, 'Electrical Panel', 1, 1, 10),
	('Controller', 20, 'Globex Controller 1', 2, 2, NULL),
	('Sensor', 21, 'Plant Sensor', 2, 2, 20);
INSERT INTO Sensor_analogSensorRanges (sensor_unid, analogSensorRanges_KEY, units) VALUES
	(11, 'TEMPERATURE', 'FAHRENHEIT'), (11, 'HUMIDITY', 'PERCENT'),
	(12, 'VOLTAGE', 'VOLTS'), (12, 'CURRENT', 'AMPERES'),
	(21, 'TEMPERATURE', 'CELSIUS');

-- Acquisitions with hourly data points over the last two days (Electrical Panel CURRENT has none yet)
INSERT INTO Acquisition (unid, devUnid, devName, accountUnid, devAspect) VALUES
	(100, 11, 'Lobby Sensor', 1, 'TEMPERATURE'),
	(101, 11, 'Lobby Sensor', 1, 'HUMIDITY'),
	(102, 12, 'Electrical Panel', 1, 'VOLTAGE'),
	(103, 12, 'Electrical Panel', 1, 'CURRENT'),
	(110, 21, 'Plant Sensor', 2, 'TEMPERATURE');
INSERT INTO DataPoint (acquisition_unid, hwTime, cookedValue)
	SELECT 100, DATEADD('HOUR', -X, CURRENT_TIMESTAMP), 68 + MOD(X, 6) * 0.5 FROM SYSTEM_RANGE(0, 47);
INSERT INTO DataPoint (acquisition_unid, hwTime, cookedValue)
	SELECT 101, DATEADD('HOUR', -X, CURRENT_TIMESTAMP), 40 + MOD(X, 10) FROM SYSTEM_RANGE(0, 47);
INSERT INTO DataPoint (acquisition_unid, hwTime, cookedValue)
	SELECT 102, DATEADD('HOUR', -X, CURRENT_TIMESTAMP), 120 + MOD(X, 3) * 0.1 FROM SYSTEM_RANGE(0, 47);
INSERT INTO DataPoint (acquisition_unid, hwTime, cookedValue)
	SELECT 110, DATEADD('HOUR', -X, CURRENT_TIMESTAMP), 21 + MOD(X, 4) * 0.25 FROM SYSTEM_RANGE(0, 47);

-- Device states: the latest values and their quality
INSERT INTO DevStateRecord (devUnid, tag) VALUES (11, 't1'), (12, 't1'), (21, 't1');
INSERT INTO DevStateRecord_devAspectStates (DevStateRecord_devUnid, devAspectStates_KEY, cookedValue, cookedValueStale, valueQuality, activityState) VALUES
	(11, 'TEMPERATURE', 68, FALSE, 'GOOD', 'ACTIVE'),
	(11, 'HUMIDITY', 40, TRUE, 'UNCERTAIN', 'ACTIVE'),
	(12, 'VOLTAGE', 120, FALSE, 'BAD', 'INACTIVE'),
	(21, 'TEMPERATURE', 21, FALSE, 'GOOD', 'ACTIVE');

-- Database users (passwordHash: hex SHA-256 of the password): one per account, and a MONITOR of Acme.
-- Passwords: acme123, globex123, viewer123
INSERT INTO AppUser (unid, username, passwordHash, enabled, account_unid, appPrivRole) VALUES
	(1, 'acme', RAWTOHEX(HASH('SHA-256', 'acme123')), TRUE, 1, 'ADMIN'),
	(2, 'globex', RAWTOHEX(HASH('SHA-256', 'globex123')), TRUE, 2, 'OPERATOR'),
	(3, 'viewer', RAWTOHEX(HASH('SHA-256', 'viewer123')), TRUE, 1, 'MONITOR');

-- The change log of the rows above
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.Account', unid, 'INSERT' FROM Account ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.Partition', unid, 'INSERT' FROM Partitions ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.Node', unid, 'INSERT' FROM Node ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.loc.Loc', unid, 'INSERT' FROM Loc ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.dev.types.' || dtype, unid, 'INSERT' FROM Dev ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.history.Acquisition', unid, 'INSERT' FROM Acquisition ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.history.DataPoint', unid, 'INSERT' FROM DataPoint ORDER BY unid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.dev.state.DevStateRecord', devUnid, 'INSERT' FROM DevStateRecord ORDER BY devUnid;
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.User', unid, 'INSERT' FROM AppUser ORDER BY unid;

-- External syncs (jobs 7-12): each sync has its own ExternalSystemDev (a device is served by one driver), pointing at
-- the external-system stand-in (java stubs/ExternalSystemStandIn.java, 127.0.0.1:8089). Acme has a child account
-- and a grandchild account, whose events the syncs of Acme send too.
-- CAP alerts (job 7): Acme's CapExternalSync, basic auth cap/cap-secret, an extra header, and events of Acme, its
-- child, its grandchild and Globex (not sent: another account).
INSERT INTO Account (unid, accountId, name, parent_unid) VALUES (3, 'acme-east', 'Acme East', 1), (4, 'acme-east-lobby', 'Acme East Lobby', 3);
INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled, username, password) VALUES
	('ExternalSystemDev', 70, 'CAP Receiver', 1, '127.0.0.1', TRUE, 'cap', 'cap-secret');
INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, https, port, uri, method,
		capSender, capSenderName, capTest, capScope, language) VALUES
	('CapExternalSync', 70, 'Acme CAP alerts', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 70, FALSE, 8089, '/cap', 'POST',
		'alerts@acme.example', 'Acme Security', FALSE, 'RESTRICTED', 'en-US');
INSERT INTO CapExternalSync_headerKeyValuePairs (CapExternalSync_unid, keyStr, valueStr) VALUES (70, 'X-Feed', 'acme-security');
INSERT INTO Evt (unid, uuid, evtCode, evtSubCode, hwDateTime, devUnid, devName, accountUnid, text) VALUES
	(700, '7b0e0c52-0000-4000-8000-000000000700', 'EXTERNAL_SYSTEM_OFFLINE', 'EXTERNAL', DATEADD('MINUTE', -30, CURRENT_TIMESTAMP), 11, 'Lobby Sensor', 1, 'No answer for 5 minutes'),
	(701, '7b0e0c52-0000-4000-8000-000000000701', 'EXTERNAL_SYSTEM_ONLINE', 'EXTERNAL', DATEADD('MINUTE', -20, CURRENT_TIMESTAMP), NULL, 'East Gateway', 3, NULL),
	(702, '7b0e0c52-0000-4000-8000-000000000702', 'EXTERNAL', 'EXTERNAL', DATEADD('MINUTE', -10, CURRENT_TIMESTAMP), NULL, 'Lobby Door', 4, 'Door held open'),
	(703, '7b0e0c52-0000-4000-8000-000000000703', 'EXTERNAL_SYSTEM_OFFLINE', 'EXTERNAL', DATEADD('MINUTE', -5, CURRENT_TIMESTAMP), 21, 'Plant Sensor', 2, NULL);
INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.Account', 3, 'INSERT'), ('z9.om.Account', 4, 'INSERT'),
	('z9.om.dev.types.ExternalSystemDev', 70, 'INSERT'), ('z9.om.externalsync.CapExternalSync', 70, 'INSERT');
INSERT INTO DbChange (clazz, unid, op) SELECT 'z9.om.evt.Evt', unid, 'INSERT' FROM Evt WHERE unid BETWEEN 700 AND 703 ORDER BY unid;

-- Splunk HEC (job 8): Acme's SplunkHecExternalSync posts the events above (as the object model's JSON) with the HEC
-- token 'acme-hec-token' (the ExternalSystemDev's password).
INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled, password) VALUES
	('ExternalSystemDev', 75, 'Splunk HEC', 1, '127.0.0.1', TRUE, 'acme-hec-token');
INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, https, port, path,
		sourcetype, "INDEX", source, language) VALUES
	('SplunkHecExternalSync', 75, 'Acme Splunk', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 75, FALSE, 8089, '/services/collector/event',
		'z9:event', 'security', 'z9-backend', 'en-US');
-- Amazon EventBridge (job 9): Acme's EventBridgeExternalSync sends them with PutEvents to the stand-in (endpointOverride),
-- signed with the static credentials in the ExternalSystemDev (username: access key id, password: secret key).
INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled, username, password) VALUES
	('ExternalSystemDev', 76, 'Amazon EventBridge', 1, '127.0.0.1', TRUE, 'AKIAEXAMPLEACME', 'example-secret-key');
INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, source, eventBusName,
		awsRegion, endpointOverride, language) VALUES
	('EventBridgeExternalSync', 76, 'Acme EventBridge', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 76, 'z9.security', 'acme-security',
		'us-east-1', 'http://127.0.0.1:8089', 'en-US');
INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.types.ExternalSystemDev', 75, 'INSERT'), ('z9.om.dev.types.ExternalSystemDev', 76, 'INSERT'),
	('z9.om.externalsync.SplunkHecExternalSync', 75, 'INSERT'), ('z9.om.externalsync.EventBridgeExternalSync', 76, 'INSERT');

-- Sparkplug B (job 11): Acme's SparkplugExternalSync publishes to an MQTT broker on this machine (tls off, port 1883)
-- as group 'acme' (the account's accountId), edge node 'z9node': NBIRTH, a DBIRTH per device of Acme, then DDATA.
INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled) VALUES ('ExternalSystemDev', 90, 'MQTT Broker', 1, '127.0.0.1', TRUE);
INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, tls, port) VALUES
	('SparkplugExternalSync', 90, 'Acme Sparkplug', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 90, FALSE, 1883);
INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.types.ExternalSystemDev', 90, 'INSERT'),
	('z9.om.externalsync.SparkplugExternalSync', 90, 'INSERT');

-- WebHook (job 10): Acme's WebHookExternalSync POSTs events, sync events (includeSyncEvt), device states
-- (includeDevState) and changed rows of Acme (includeDbChange) as JSON to /webhook, basic auth webhook/webhook-secret,
-- an extra header and an X-Z9Flex-Signature made with the identity keystore's key; then a sync event to send.
INSERT INTO Dev (dtype, unid, name, account_unid, address, enabled, username, password) VALUES
	('ExternalSystemDev', 80, 'Webhook Receiver', 1, '127.0.0.1', TRUE, 'webhook', 'webhook-secret');
INSERT INTO ExternalSync (dtype, unid, name, enabled, syncDirection, account_unid, externalSystemDev_unid, https, port, uri, method,
		includeSyncEvt, includeDevState, includeDbChange) VALUES
	('WebHookExternalSync', 80, 'Acme webhook', TRUE, 'TO_EXTERNAL_SYSTEM', 1, 80, FALSE, 8089, '/webhook', 'POST', TRUE, TRUE, TRUE);
INSERT INTO WebHookExternalSync_headerKeyValuePairs (WebHookExternalSync_unid, keyStr, valueStr) VALUES (80, 'X-Source', 'z9-acme');
INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.dev.types.ExternalSystemDev', 80, 'INSERT'),
	('z9.om.externalsync.WebHookExternalSync', 80, 'INSERT');
INSERT INTO SyncEvt (unid, syncEvtCode, accountUnid, hwDateTime) VALUES (800, 'SYNC_COMPLETED', 1, CURRENT_TIMESTAMP);
INSERT INTO DbChange (clazz, unid, op) VALUES ('z9.om.sync.SyncEvt', 800, 'INSERT');

-- Generated unids start at 1000
ALTER TABLE Account ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Partitions ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Node ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Loc ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Dev ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Acquisition ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE AppUser ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE ExternalSync ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE Evt ALTER COLUMN unid RESTART WITH 1000;
ALTER TABLE SyncEvt ALTER COLUMN unid RESTART WITH 1000;
