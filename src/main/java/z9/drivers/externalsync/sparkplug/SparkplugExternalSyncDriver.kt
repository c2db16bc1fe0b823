/*
 * Publishes device state from the database to MQTT brokers as Sparkplug B messages, with one
 * broker session per valid external sync. When the set of syncs changes, every session is torn
 * down and rebuilt. connect opens an MQTT client with an NDEATH will, and publishBirths then sends
 * an NBIRTH followed by a DBIRTH for each dev of the sync's account. Later state changes arrive
 * through onDevStateRecords, which queues one runnable per session on the executor, keyed by that
 * session's external system dev. The runnable rebuilds metrics from the stored dev state and sends
 * DBIRTH for a dev not yet born in the session, DDATA otherwise. Each session holds its own seq
 * counter and born-dev set, both reset on automatic reconnect, while bdSeq comes from one counter
 * shared by the whole driver.
 */
package z9.drivers.externalsync.sparkplug

import java.security.SecureRandom
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager

import org.apache.logging.log4j.Logger
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.tahu.message.SparkplugBPayloadEncoder
import org.eclipse.tahu.message.model.Metric
import org.eclipse.tahu.message.model.MetricDataType
import org.eclipse.tahu.message.model.PropertyDataType
import org.eclipse.tahu.message.model.PropertySet
import org.eclipse.tahu.message.model.PropertyValue
import org.eclipse.tahu.message.model.SparkplugBPayload
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import org.jetbrains.annotations.NotNull

import z9.config.SparkplugExternalSyncDriverConfig
import z9.drivers.DriverBase
import z9.drivers.externalsync.ExternalSyncDriverBase
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.dev.state.DevAspect
import z9.om.dev.state.DevAspectState
import z9.om.dev.state.DevStateRecord
import z9.om.dev.types.Sensor
import z9.om.externalsync.ExternalSyncDirection
import z9.om.externalsync.SparkplugExternalSync
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory

/**
 * Outbound MQTT Sparkplug B driver.
 *
 * <p>The driver connects to a Sparkplug B broker, publishes `NBIRTH`s, then `DBIRTH`s for each
 * {@link Dev} in the account's scope, and finally streams `DDATA` messages whenever the state
 * records ({@link DevStateRecord}) of devs change; a dev without a `DBIRTH` yet gets one instead.</p>
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SparkplugExternalSyncDriver :
        ExternalSyncDriverBase<SparkplugExternalSync, SparkplugExternalSyncDriverConfig>(
                SparkplugExternalSync::class.java,
                SparkplugExternalSyncDriverConfig::class.java,
                PLATFORM, NAME, logger
        ) {

    companion object {
        @NotNull val PLATFORM = DevPlatform.EXTERNAL

        const val NAME = "Sparkplug Driver"

        /** Namespace per Sparkplug B spec; we publish under spBv1.0 only. */
        const val NAMESPACE = "spBv1.0"

        /**
         * Metric name carried by the NBIRTH payload and by the NDEATH will.
         */
        const val BD_SEQ = "bdSeq"
        /**
         * Edge node id used when the sync sets none.
         */
        const val DEFAULT_EDGE_NODE_ID = "z9node"
        @NotNull private val logger : Logger =
                UnobfuscatedLoggerFactory.getLogger(SparkplugExternalSyncDriver::class.java, "z9.drivers.externalsync.sparkplug", "SparkplugExternalSyncDriver")
    }

    /**
     * Open sessions keyed by external sync unid. Every read and write locks on this map, and code
     * outside the lock works on a copy.
     */
    private val sessions : MutableMap<Int, SparkplugSession> = LinkedHashMap()

    /**
     * bdSeq counter shared by all sessions; values are taken modulo 256.
     */
    private val bdSeqCounter = AtomicLong(0)

    /**
     * Thread count for the driver's executor, taken from the daemon config and falling back to 1
     * when unset.
     */
    override fun getNumExecutorThreads() : Int =
            daemonGlobals.daemonConfig.sparkplugExternalSyncDriverConfig.numExecutorThreads ?: 1

    /**
     * Accepts a sync only when it is enabled, sends to the external system, and has an enabled
     * external system dev with a non-blank address, which connect uses as the broker host. Each
     * rejection is logged with its reason.
     */
    override fun validate(@NotNull externalSync : SparkplugExternalSync) : Boolean {
        if (!externalSync.enabled) {
            logger.info(logPrefix(externalSync) + "validate: !enabled")
            return false
        }
        if (externalSync.syncDirection != ExternalSyncDirection.TO_EXTERNAL_SYSTEM) {
            logger.info(logPrefix(externalSync) + "validate: syncDirection=" + externalSync.syncDirection)
            return false
        }
        if (externalSync.externalSystemDev == null) {
            logger.info(logPrefix(externalSync) + "validate: no externalSystemDev")
            return false
        }
        if (NullSafe.isNullOrBlank(externalSync.externalSystemDev.address)) {
            logger.info(logPrefix(externalSync) + "validate: externalSystemDev has null/blank address")
            return false
        }
        if (!externalSync.externalSystemDev.enabled) {
            logger.info(logPrefix(externalSync) + "validate: externalSystemDev not enabled")
            return false
        }
        return true
    }

    /**
     * Rebuilds all sessions from scratch while holding the sessions lock, so onDevStateRecords
     * waits for the rebuild to finish before it copies the map.
     */
    override fun onExternalSyncsChanged_CorrectThread() {
        synchronized(sessions) {
            // close all existing sessions
            for (session in sessions.values) {
                disconnectQuietly(session)
            }
            sessions.clear()
            // (re)connect for every externalSync
            for (externalSync in synchronized(externalSyncs) { externalSyncs.values.toList() }) {
                // A failure for one sync is logged and the loop goes on with the next. The session
                // is stored before publishBirths runs, so a sync whose births throw still keeps
                // its connected session.
                try {
                    val session = connect(externalSync)
                    if (session != null) {
                        sessions[externalSync.unid] = session
                        publishBirths(session)
                    }
                } catch (e : Throwable) {
                    logger.error(logPrefix(externalSync) + "onExternalSyncsChanged_CorrectThread: connect failed: " + e, e)
                }
            }
        }
    }

    /**
     * Closes every broker session before the base class stops, leaving the map empty.
     */
    override fun stop() {
        synchronized(sessions) {
            for (session in sessions.values) {
                disconnectQuietly(session)
            }
            sessions.clear()
        }
        super.stop()
    }

    // fan out DDATA to all sessions, each on the executor of its external system dev
    fun onDevStateRecords(@NotNull devStateRecordDevUnidsToTags : Map<Int, String>) {
        // Copies the sessions under the lock so that submitting work does not hold it. Only the
        // dev unids are passed on; the tag values of the map are not used.
        val sessionsCopy = synchronized(sessions) { sessions.values.toList() }
        if (sessionsCopy.isEmpty()) {
            return
        }
        for (session in sessionsCopy) {
            val externalSystemDev = session.externalSync.externalSystemDev ?: continue
            // Runnables for one external system dev share its unid as the executor key, the same
            // key the reconnect callback uses for births.
            executor!!.submit(externalSystemDev.unid, DriverBase.logPrefix(externalSystemDev),
                    DevStateRunnable(session, devStateRecordDevUnidsToTags.keys.toList()))
        }
    }

    /**
     * Logs any failure with the sync's prefix, then rethrows it wrapped in a RuntimeException so
     * the executor also sees it.
     */
    private inner class DevStateRunnable(
            @NotNull private val session : SparkplugSession,
            @NotNull private val changedDevUnids : List<Int>
    ) : Runnable {
        override fun run() {
            try {
                onDevStateRecords_CorrectThread(session, changedDevUnids)
            } catch (e : Throwable) {
                logger.error(logPrefix(session.externalSync) + e, e)
                throw RuntimeException(e)
            }
        }
    }

    private fun onDevStateRecords_CorrectThread(session : SparkplugSession, changedDevUnids : List<Int>) {
        // Changes that arrive while the client is disconnected are dropped, not queued. After an
        // automatic reconnect, the births resend each dev's full current state.
        if (!session.client.isConnected) {
            logger.info(logPrefix(session.externalSync) + "onDevStateRecords: session not connected, skipping")
            return
        }
        val dbSession = dbFacade.openSession()
        try {
            // Both accounts are fetched again through this database session before matchesAccount
            // walks their parents. Either one is null when the sync or its external system dev has
            // no account.
            val externalSyncAccount = reload(dbSession!!, session.externalSync.account)
            val externalSystemDevAccount = reload(dbSession, session.externalSync.externalSystemDev?.account)
            for (devUnid in changedDevUnids) {
                // Unids that no longer resolve to a dev are skipped.
                val dev = dbSession.get(Dev::class.java, devUnid) ?: continue
                if (!matchesAccount(dev.account, externalSyncAccount, externalSystemDevAccount)) {
                    continue
                }
                val metrics = buildDeviceMetrics(dbSession, session.externalSync, dev)
                // A dev with no metrics is skipped before it is marked as born, so its DBIRTH
                // waits until it first yields a metric.
                if (metrics.isEmpty()) {
                    continue
                }
                // add returns true only the first time a dev unid enters the set, which selects
                // DBIRTH; every later change for that dev goes out as DDATA.
                publish(session, if (session.bornDevUnids.add(dev.unid)) "DBIRTH" else "DDATA", deviceId(dev), metrics)
            }
        } finally {
            dbFacade.closeSession(dbSession)
        }
    }

    private fun connect(externalSync : SparkplugExternalSync) : SparkplugSession? {
        val externalSystemDev = externalSync.externalSystemDev ?: return null
        val address = externalSystemDev.address ?: return null
        val tls = externalSync.getTls() ?: true
        val port = externalSync.getPort() ?: if (tls) 8883 else 1883
        // The group id falls back to a token derived from the account. Both ids are sanitized
        // because they become MQTT topic levels.
        val groupId = sanitize(externalSync.groupId ?: accountToken(externalSync.account))
        val edgeNodeId = sanitize(externalSync.edgeNodeId ?: DEFAULT_EDGE_NODE_ID)
        val brokerUrl = (if (tls) "ssl://" else "tcp://") + address + ":" + port
        val clientId = "z9-" + edgeNodeId + "-" + externalSync.unid

        // Each connect takes the next bdSeq from the shared counter, so a driver-wide count of 257
        // connects yields bdSeq 1. The session keeps this value across automatic reconnects.
        val bdSeq = bdSeqCounter.getAndIncrement() % 256
        val session = SparkplugSession(externalSync,
                MqttClient(brokerUrl, clientId, MemoryPersistence()),
                groupId, edgeNodeId, bdSeq)

        val options = MqttConnectOptions()
        // Clean session with automatic reconnect: the client restores the link on its own, and the
        // callback below then republishes the births.
        options.setCleanSession(true)
        options.setConnectionTimeout(10)
        options.setKeepAliveInterval(30)
        options.setAutomaticReconnect(true)
        val username = externalSync.externalSystemDev?.externalSystemConfig?.username
        if (!NullSafe.isNullOrBlank(username)) {
            options.setUserName(username)
        }
        val password = externalSync.externalSystemDev?.externalSystemConfig?.password
        if (!NullSafe.isNullOrBlank(password)) {
            options.setPassword(password!!.toCharArray())
        }
        if (tls && (externalSync.getIgnoreSslErrors() ?: false)) {
            options.setSocketFactory(trustAllSocketFactory())
        }

        // Last Will and Testament -- emit NDEATH if we drop without proper disconnect
        options.setWill(topic(session, "NDEATH", null), encode(bdSeqPayload(bdSeq, null)), 1, false)

        // After an automatic reconnect the node and its devs are born again, in turn with their DDATA
        session.client.setCallback(object : MqttCallbackExtended {
            // Only reconnects trigger births here; the first connect is followed by publishBirths
            // from onExternalSyncsChanged_CorrectThread. The work runs on the executor under the
            // external system dev's key. There, seq restarts at 0 and the born set is emptied
            // before the NBIRTH and the DBIRTHs go out.
            override fun connectComplete(reconnect : Boolean, serverURI : String?) {
                if (reconnect) {
                    executor!!.submit(externalSystemDev.unid, DriverBase.logPrefix(externalSystemDev), Runnable {
                        session.seq.set(0)
                        session.bornDevUnids.clear()
                        publishBirths(session)
                    })
                }
            }
            // Incoming messages, lost connections and delivery receipts are ignored; reconnection
            // is left to the client's automatic reconnect.
            override fun connectionLost(cause : Throwable?) {}
            override fun messageArrived(topic : String?, message : MqttMessage?) {}
            override fun deliveryComplete(token : IMqttDeliveryToken?) {}
        })

        logger.info(logPrefix(externalSync) + "connecting to " + brokerUrl + " as " + clientId +
                " (group=" + groupId + ", edge=" + edgeNodeId + ", bdSeq=" + bdSeq + ")")
        try {
            // On failure the client is closed and the exception reaches the caller, which logs it.
            session.client.connect(options)
        } catch (e : Exception) {
            session.client.close()
            throw e
        }
        return session
    }

    /**
     * The NBIRTH carries the session's bdSeq metric, matching the NDEATH will set at connect, and
     * takes seq 0 because seq is fresh or just reset. Every dev of the account then gets a DBIRTH
     * and is marked born, even when its metric list is empty.
     */
    private fun publishBirths(session : SparkplugSession) {
        // NBIRTH
        publishRaw(session, topic(session, "NBIRTH", null), bdSeqPayload(session.bdSeq, nextSeq(session)))

        // DBIRTH for every dev in scope
        val dbSession = dbFacade.openSession()
        try {
            // Only devs whose own account is the sync's account are selected here, while DDATA
            // matching also accepts devs whose parent or grandparent account matches.
            val devs = devsForAccount(dbSession!!, session.externalSync.account)
            logger.info(logPrefix(session.externalSync) + "publishBirths: " + devs.size + " devs")
            for (dev in devs) {
                val metrics = buildDeviceMetrics(dbSession, session.externalSync, dev)
                session.bornDevUnids.add(dev.unid)
                publish(session, "DBIRTH", deviceId(dev), metrics)
            }
        } finally {
            dbFacade.closeSession(dbSession)
        }
    }

    /**
     * Disconnects only a connected client but always closes it. Failures in either step are logged
     * at info and swallowed, so one failing session does not stop the others from closing.
     */
    private fun disconnectQuietly(session : SparkplugSession) {
        try {
            if (session.client.isConnected) {
                session.client.disconnect()
            }
        } catch (e : Exception) {
            logger.info(logPrefix(session.externalSync) + "disconnect: " + e)
        }
        try {
            session.client.close()
        } catch (e : Exception) {
            logger.info(logPrefix(session.externalSync) + "close: " + e)
        }
    }

    /**
     * A null account selects the devs that have no account at all, not every dev.
     */
    private fun devsForAccount(session : Session, account : Account?) : List<Dev> {
        val criteria = session.createCriteria(Dev::class.java)
        if (account != null) {
            criteria.add(Restrictions.eq("account.unid", account.unid))
        } else {
            criteria.add(Restrictions.isNull("account"))
        }
        @Suppress("UNCHECKED_CAST")
        return criteria.list() as List<Dev>
    }

    /**
     * Returns null when the account or its unid is null; otherwise it returns the account looked
     * up by unid in the given session, which may itself be null.
     */
    private fun reload(session : Session, account : Account?) : Account? {
        if (account?.unid == null) {
            return null
        }
        return session.get(Account::class.java, account.unid)
    }

    /**
     * The dev matches when its own account, its parent or its grandparent has the unid of the
     * sync's account. The external system dev's account is used only when the sync's account is
     * null, and with neither account every dev matches. Example: sync account 5 and a dev in
     * account 9 whose parent is 5 gives true.
     */
    private fun matchesAccount(devAccount : Account?, externalSyncAccount : Account?, externalSystemDevAccount : Account?) : Boolean {
        val devAccountUnid = devAccount?.unid
        val devParentAccountUnid = devAccount?.parent?.unid
        val devGrandparentAccountUnid = devAccount?.parent?.parent?.unid
        return if (externalSyncAccount != null) {
            (NullSafe.equals(devAccountUnid, externalSyncAccount.unid) ||
                    NullSafe.equals(devParentAccountUnid, externalSyncAccount.unid) ||
                    NullSafe.equals(devGrandparentAccountUnid, externalSyncAccount.unid))
        } else if (externalSystemDevAccount != null) {
            (NullSafe.equals(devAccountUnid, externalSystemDevAccount.unid) ||
                    NullSafe.equals(devParentAccountUnid, externalSystemDevAccount.unid) ||
                    NullSafe.equals(devGrandparentAccountUnid, externalSystemDevAccount.unid))
        } else true
    }

    /**
     * Returns an empty list when both flags are off (each defaults to true when unset) or when the
     * dev lacks a state record, a state or an aspect state map. Otherwise it returns one metric
     * per aspect that buildAspectMetric can express, all with the same timestamp.
     */
    private fun buildDeviceMetrics(session : Session, externalSync : SparkplugExternalSync, dev : Dev) : List<Metric> {
        val includeDevState = externalSync.getIncludeDevState() ?: true
        val includeSensorValues = externalSync.getIncludeSensorValues() ?: true
        if (!includeDevState && !includeSensorValues) {
            return emptyList()
        }
        val unid : Int = dev.unid
        val devStateRecord = dbFacade.getDevStateRecord(session, unid) ?: return emptyList()
        val devState = devStateRecord.devState ?: return emptyList()
        val aspectStates = devState.devAspectStates ?: return emptyList()
        val now = Date()

        val metrics = ArrayList<Metric>()
        for ((aspect, aspectState) in aspectStates) {
            // Null aspect states are skipped.
            if (aspectState == null) {
                continue
            }
            val metric = buildAspectMetric(dev, aspect!!, aspectState, now,
                    includeDevState, includeSensorValues)
            if (metric != null) {
                metrics.add(metric)
            }
        }
        return metrics
    }

    /**
     * Picks one form per aspect. A fresh cooked value becomes a Double metric with properties.
     * Otherwise, when dev state is included, non-blank data becomes a String metric, or else the
     * activity state name does; failing both, the result is null. Example: a cooked value of 21.5
     * marked stale, with blank data and dev state included, yields the activity state name.
     */
    private fun buildAspectMetric(dev : Dev, aspect : DevAspect, aspectState : DevAspectState, now : Date,
                                  includeDevState : Boolean, includeSensorValues : Boolean) : Metric? {
        val name = aspect.name
        val cooked = aspectState.cookedValue
        // A null stale flag counts as fresh; only an explicit true marks the value stale.
        val stale = NullSafe.equals<Boolean>(aspectState.cookedValueStale, true)

        if (includeSensorValues && cooked != null && !stale) {
            // Use the cooked numeric value when available and not stale
            val props = PropertySet.PropertySetBuilder()
            props.addProperty("aspect", PropertyValue(PropertyDataType.String, name))
            // Unit and quality properties are added only when known, so receivers can get metrics
            // without them.
            val units = sensorUnits(dev, aspect)
            if (units != null) {
                props.addProperty("unit", PropertyValue(PropertyDataType.String, units))
            }
            val quality = aspectState.valueQuality
            if (quality != null) {
                props.addProperty("quality", PropertyValue(PropertyDataType.String, quality.name))
            }
            return Metric.MetricBuilder(name, MetricDataType.Double, cooked.toDouble())
                    .timestamp(now)
                    .properties(props.createPropertySet())
                    .createMetric()
        }
        // Reached when sensor values are off or the cooked value is missing or stale; from here
        // only dev state can still produce a metric.
        if (!includeDevState) {
            return null
        }
        // Non-numeric: emit data string if present, else activityState name as a string metric
        val data = aspectState.data
        if (!NullSafe.isNullOrBlank(data)) {
            return Metric.MetricBuilder(name, MetricDataType.String, data)
                    .timestamp(now)
                    .createMetric()
        }
        val activityState = aspectState.activityState
        if (activityState != null) {
            return Metric.MetricBuilder(name, MetricDataType.String, activityState.name)
                    .timestamp(now)
                    .createMetric()
        }
        return null
    }

    /**
     * Units come only from a Sensor's analog range for this aspect; any missing link in that chain
     * gives null.
     */
    private fun sensorUnits(dev : Dev, aspect : DevAspect) : String? {
        if (dev !is Sensor) {
            return null
        }
        val sensorConfig = dev.sensorConfig ?: return null
        val analogSensorRanges = sensorConfig.analogSensorRanges ?: return null
        val sensorRange = analogSensorRanges[aspect] ?: return null
        val units = sensorRange.getUnits() ?: return null
        return units.name
    }

    /**
     * Each message takes the next seq from the session, so NBIRTH, DBIRTH and DDATA share one
     * sequence.
     */
    private fun publish(session : SparkplugSession, messageType : String, deviceId : String?, metrics : List<Metric>) {
        val payload = SparkplugBPayload.SparkplugBPayloadBuilder()
                .setTimestamp(Date())
                .setSeq(nextSeq(session))
        for (metric in metrics) {
            payload.addMetric(metric)
        }
        publishRaw(session, topic(session, messageType, deviceId), payload.createPayload())
    }

    /**
     * Every publish uses QoS 1, and the message is not marked retained.
     */
    private fun publishRaw(session : SparkplugSession, topic : String, payload : SparkplugBPayload) {
        val message = MqttMessage(encode(payload))
        message.setQos(1)
        session.client.publish(topic, message)
    }

    /**
     * Builds a payload holding the bdSeq metric as Int64. Seq is left out when null, as for the
     * NDEATH will payload, while NBIRTH passes one.
     */
    private fun bdSeqPayload(bdSeq : Long, seq : Long?) : SparkplugBPayload {
        val builder = SparkplugBPayload.SparkplugBPayloadBuilder().setTimestamp(Date())
        if (seq != null) {
            builder.setSeq(seq)
        }
        builder.addMetric(Metric.MetricBuilder(BD_SEQ, MetricDataType.Int64, bdSeq).createMetric())
        return builder.createPayload()
    }

    private fun encode(payload : SparkplugBPayload) : ByteArray {
        return SparkplugBPayloadEncoder().getBytes(payload, false)
    }

    /**
     * Example: group acme, edge z9node, type DDATA and device Pump_1 give
     * spBv1.0/acme/DDATA/z9node/Pump_1. Node messages pass a null device, so the topic ends at the
     * edge node id.
     */
    private fun topic(session : SparkplugSession, messageType : String, deviceId : String?) : String {
        var topic = NAMESPACE + "/" + session.groupId + "/" + messageType + "/" + session.edgeNodeId
        if (deviceId != null) {
            topic += "/" + deviceId
        }
        return topic
    }

    /**
     * The counter itself keeps growing and only the returned value wraps: calls 1 to 256 return 0
     * to 255, and the 257th returns 0 again.
     */
    private fun nextSeq(session : SparkplugSession) : Long {
        return session.seq.getAndIncrement() % 256
    }

    /**
     * A blank name falls back to dev- plus the unid, for example dev-17; otherwise the sanitized
     * name is used. Two devs with equal sanitized names share one device id.
     */
    private fun deviceId(dev : Dev) : String {
        val name = dev.name
        if (NullSafe.isNullOrBlank(name)) {
            return "dev-" + dev.unid
        }
        return sanitize(name!!)
    }

    /**
     * Fallback chain for the group id: account id, then name, then account- plus unid, and z9 when
     * there is no account. connect sanitizes the result.
     */
    private fun accountToken(account : Account?) : String {
        if (account == null) {
            return "z9"
        }
        val accountId = account.accountId
        if (!NullSafe.isNullOrBlank(accountId)) {
            return accountId!!
        }
        val name = account.name
        if (!NullSafe.isNullOrBlank(name)) {
            return name!!
        }
        return "account-" + account.unid
    }

    /**
     * Replaces each slash, plus, hash and whitespace character with an underscore; these
     * characters split MQTT topic levels or act as wildcards. Example: Pump #2/A becomes
     * Pump__2_A.
     */
    private fun sanitize(s : String) : String {
        return Regex("[/+#\\s]").replace(s, "_")
    }

    private fun trustAllSocketFactory() : SSLSocketFactory {
        val managers = arrayOf<TrustManager>(SparkplugExternalSyncDriverTrustAllSocketFactoryTrustAllClosure())
        val ctx = SSLContext.getInstance("TLS")
        ctx.init(null, managers, SecureRandom())
        return ctx.getSocketFactory()
    }

    /**
     * Per-sync state: the MQTT client, the sanitized ids used in topics, and the bdSeq fixed at
     * connect.
     */
    private class SparkplugSession(
            @NotNull val externalSync : SparkplugExternalSync,
            @NotNull val client : MqttClient,
            @NotNull val groupId : String,
            @NotNull val edgeNodeId : String,
            val bdSeq : Long
    ) {
        /**
         * Read and changed both from executor runnables and from the reconnect callback, hence the
         * atomic counter and the concurrent set.
         */
        @NotNull val seq = AtomicLong(0)
        /** The devs that had their DBIRTH in this session. */
        @NotNull val bornDevUnids : MutableSet<Int> = ConcurrentHashMap.newKeySet()
    }
}
