/*
 * Forwards z9 Evts to Amazon EventBridge as PutEvents entries. onEvts takes a snapshot of the
 * registered external syncs. For each sync whose external system device it can renew or claim, it
 * submits an EvtsRunnable to the executor under that device's unid. On the executor thread,
 * onEvts_CorrectThread keeps only the Evts whose account matches the sync, using a DB session.
 * sendToEventBridge then turns the kept Evts into entries and sends them in batches of at most
 * MAX_ENTRIES_PER_PUT, through a client built for that call. validate reports whether a sync is
 * enabled, outbound and backed by an enabled device.
 */
package z9.drivers.externalsync.eventbridge

import java.net.URI
import java.time.Instant

import org.apache.logging.log4j.Logger
import org.joda.time.DateTime
import org.json.JSONObject

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials
import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider
import software.amazon.awssdk.http.urlconnection.UrlConnectionHttpClient
import software.amazon.awssdk.regions.Region
import software.amazon.awssdk.services.eventbridge.EventBridgeClient
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequest
import software.amazon.awssdk.services.eventbridge.model.PutEventsRequestEntry

import z9.config.EventBridgeExternalSyncDriverConfig
import z9.drivers.DriverBase
import z9.drivers.externalsync.ExternalSyncDriverBase
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.dev.DevPlatform
import z9.om.dev.types.ExternalSystemDev
import z9.om.evt.Evt
import z9.om.evt.EvtCode
import z9.om.evt.EvtDevRef
import z9.om.externalsync.EventBridgeExternalSync
import z9.om.externalsync.ExternalSyncDirection
import z9.presentation.EvtStringFormat
import z9.presentation.StringFormatter
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ExternalSyncRef

/**
 * A z9 driver that forwards z9 Evts to Amazon EventBridge as PutEvents entries.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class EventBridgeExternalSyncDriver : ExternalSyncDriverBase<EventBridgeExternalSync, EventBridgeExternalSyncDriverConfig>(
    EventBridgeExternalSync::class.java,
    EventBridgeExternalSyncDriverConfig::class.java,
    PLATFORM,
    NAME,
    logger
) {

    /**
     * The thread count comes from the daemon's EventBridge driver config and falls back to 1 when
     * that value is null.
     */
    override fun getNumExecutorThreads(): Int {
        return daemonGlobals.daemonConfig.getEventBridgeExternalSyncDriverConfig().getNumExecutorThreads()
            ?: 1
    }

    /**
     * Returns true only when all four checks pass, and each rejection logs its reason at info
     * level. The direction test uses identity (!==), which is enough to compare against an enum
     * constant.
     */
    override fun validate(externalSync: EventBridgeExternalSync): Boolean {
        if (!externalSync.getEnabled()) {
            logger.info("${logPrefix(externalSync)}validate: !enabled")
            return false
        }
        if (externalSync.getSyncDirection() !== ExternalSyncDirection.TO_EXTERNAL_SYSTEM) {
            logger.info("${logPrefix(externalSync)}validate: syncDirection=${externalSync.getSyncDirection()}")
            return false
        }
        if (externalSync.getExternalSystemDev() == null) {
            logger.info("${logPrefix(externalSync)}validate: no externalSystemDev")
            return false
        }
        if (!externalSync.getExternalSystemDev()!!.getEnabled()) {
            logger.info("${logPrefix(externalSync)}validate: externalSystemDev not enabled")
            return false
        }

        return true
    }

    fun onEvts(evts: List<Evt>) {
        // The snapshot is taken while holding the lock on externalSyncs, and the loop below then
        // works on the copy without holding that lock.
        val externalSyncsCopy: List<EventBridgeExternalSync> = synchronized(externalSyncs) {
            externalSyncs.values.toList()
        }
        for (externalSync in externalSyncsCopy) {
            val externalSystemDev: ExternalSystemDev? = externalSync.getExternalSystemDev()
            if (externalSystemDev == null) {
                logger.warn(
                    "${logPrefix(externalSync)}onEvts: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
                continue
            }

            val externalSystemDevRef = EvtDevRef(externalSystemDev)

            // Renewal is tried first and claim only when renewal fails. When both fail, this sync
            // gets none of the current Evts.
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onEvts")) {
                if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
                    logger.info(
                        "${logPrefix(externalSync)}onEvts: skipping: could not renew or claim "
                                + "$externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
                    continue
                }
            }

            // Every sync that gets this far receives the same full evts list. Account filtering is
            // left to the executor thread, and executor must already be set or the !! throws.
            executor!!.submit(externalSystemDev.getUnid(), DriverBase.logPrefix(externalSystemDev),
                EvtsRunnable(externalSync, evts))
        }
    }

    private inner class EvtsRunnable(
        private val externalSync: EventBridgeExternalSync,

        private val evts: List<Evt>

    ) : Runnable {

        /**
         * Any Throwable is logged with the sync's prefix and then rethrown wrapped in a
         * RuntimeException, so the failure still reaches whatever runs the task.
         */
        override fun run() {
            try {
                onEvts_CorrectThread(externalSync, evts)
            } catch (e: Throwable) {
                logger.error("${logPrefix(externalSync)}${e}", e)
                throw RuntimeException(e)
            }
        }
    }

    private fun onEvts_CorrectThread(externalSync: EventBridgeExternalSync, evts_in: List<Evt>) {

        // The device is read again here because this runs later on another thread, and the check
        // comes before any DB session is opened.
        val externalSystemDev: ExternalSystemDev? = externalSync.getExternalSystemDev()
        if (externalSystemDev == null) {
            logger.warn(
                "${logPrefix(externalSync)}onEvts_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
            return
        }

        val evts = mutableListOf<Evt>()
        val session = dbFacade.openSession()
        try {
            // The sync's account and the device's account are reloaded by unid in this session.
            // Only their unids are used later in matchesAccount.
            var externalSyncAccount = externalSync.getAccount()
            var externalSystemDevAccount = externalSync.getExternalSystemDev()?.getAccount()
            if (externalSyncAccount != null) {
                externalSyncAccount = session.load(Account::class.java, externalSyncAccount.getUnid())
            }
            if (externalSystemDevAccount != null) {
                externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.getUnid())
            }

            for (evt in evts_in) {
                var evtAccount: Account? = null
                val evtAccountUnid = evt.getEvtAccountRef()?.unid
                if (evtAccountUnid != null) {
                    // session.get gives null when no Account row exists, and such an Evt is
                    // dropped. An Evt with no account ref keeps evtAccount null and still goes to
                    // matchesAccount.
                    evtAccount = session.get(Account::class.java, evtAccountUnid)
                    if (evtAccount == null) {
                        logger.warn(
                            "${logPrefix(externalSync)}onEvts_CorrectThread: Evt has account unid $evtAccountUnid, "
                                + "but no Account found in DB. Skipping Evt: ${Logging.evtToString(evt)}")
                        continue
                    }
                }

                if (!matchesAccount(evtAccount, externalSyncAccount, externalSystemDevAccount)) {
                    logger.info(
                        "${logPrefix(externalSync)}onEvts_CorrectThread: does not match Account: ${Logging.evtToString(evt)}")
                    continue
                }

                evts.add(evt)
            }
        } finally {
            // The session is closed in finally, before any network call is made.
            dbFacade.closeSession(session)
        }

        // When every Evt was filtered out, no client is built and no request is sent.
        if (evts.isEmpty()) {
            return
        }

        sendToEventBridge(externalSync, evts)
    }

    private fun sendToEventBridge(externalSync: EventBridgeExternalSync, evts: List<Evt>) {
        val objectModel = daemonGlobals.dbMgr.getObjectModel()
        // Text format applies only when getTextFormat() is true, so a null setting means the JSON
        // object-model form is used.
        val textFormat: Boolean = NullSafe.equals(externalSync.getTextFormat(), true)
        val stringFormatter = StringFormatter.INSTANCE(
            externalSync.getLanguage(),
            daemonGlobals
        )

        // Source defaults to "z9.security". eventBusName is put on an entry only when it is
        // non-blank, and is otherwise left unset.
        val source: String = externalSync.getSource() ?: "z9.security"
        val eventBusName: String? = externalSync.getEventBusName()

        val entries: List<PutEventsRequestEntry> = evts.map { evt ->
            val entryBuilder = PutEventsRequestEntry.builder()
                .source(source)
                .detailType(detailType(evt))
                .detail(detail(evt, objectModel!!, textFormat, stringFormatter!!))
            if (!NullSafe.isNullOrBlank(eventBusName)) {
                entryBuilder.eventBusName(eventBusName)
            }
            // The entry's time comes from the hardware timestamp in epoch milliseconds. When that
            // timestamp is absent, time is left unset on the entry.
            val evtHwDateTime: DateTime? = evt.getHwDateTime()
            if (evtHwDateTime != null) {
                entryBuilder.time(Instant.ofEpochMilli(evtHwDateTime.getMillis()))
            }

            entryBuilder.build()
        }

        // A new client is built for each call and closed in finally, whether the sends succeed or
        // fail.
        val client: EventBridgeClient = buildClient(externalSync)
        try {
            var i = 0
            while (i < entries.size) {
                // With 23 entries, the batches are [0,10), [10,20) and [20,23). minOf keeps the
                // last upper bound at entries.size.
                val batch: List<PutEventsRequestEntry> = entries.subList(i, minOf(i + MAX_ENTRIES_PER_PUT, entries.size))
                val response = client.putEvents(PutEventsRequest.builder()
                    .entries(batch)
                    .build())
                // Failed entries are only counted in the log and are not resent.
                if (response.failedEntryCount() != null && response.failedEntryCount().toInt() > 0) {
                    logger.warn(
                        "${logPrefix(externalSync)}sendToEventBridge: ${response.failedEntryCount()} of ${batch.size} "
                            + "entries failed")
                }

                i += MAX_ENTRIES_PER_PUT
            }
        } catch (e: Exception) {
            logger.info("${logPrefix(externalSync)}${e}", e)
        } finally {
            client.close()
        }
    }

    private fun buildClient(externalSync: EventBridgeExternalSync): EventBridgeClient {
        // The region falls back to "us-east-1" when the sync has none.
        val region = externalSync.getAwsRegion() ?: "us-east-1"
        val builder = EventBridgeClient.builder()
            .region(Region.of(region))
            .httpClient(UrlConnectionHttpClient.create())

        // The device's external system config username and password are used as the AWS access key
        // id and secret access key.
        val accessKeyId = externalSync.getExternalSystemDev()?.getExternalSystemConfig()?.getUsername()
        val secretAccessKey = externalSync.getExternalSystemDev()?.getExternalSystemConfig()?.getPassword()
        // Static credentials are used only when both values are non-blank. Otherwise the SDK's
        // default credentials provider chain is used.
        if (!NullSafe.isNullOrBlank(accessKeyId) && !NullSafe.isNullOrBlank(secretAccessKey)) {
            builder.credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create(
                accessKeyId,
                secretAccessKey)))
        } else {
            builder.credentialsProvider(DefaultCredentialsProvider.create())
        }

        // The endpoint is overridden only when the sync supplies a non-blank value.
        if (!NullSafe.isNullOrBlank(externalSync.getEndpointOverride())) {
            builder.endpointOverride(URI.create(externalSync.getEndpointOverride()))
        }

        return builder.build()
    }

    /**
     * An EvtCode whose name is N gives "z9.N", and a null code gives "z9.UNKNOWN".
     */
    private fun detailType(evt: Evt): String {
        val evtCode: EvtCode? = evt.getEvtCode()
        return "${DETAIL_TYPE_PREFIX}${evtCode?.name ?: "UNKNOWN"}"
    }

    private fun detail(
        evt: Evt,
        objectModel: ObjectModel,
        textFormat: Boolean,
        stringFormatter: StringFormatter

    ): String {
        // Text format builds a small JSON object holding the detail type, the uuid when present
        // and a SYSLOG-formatted message. The other branch serializes the whole Evt through the
        // object model's intermediate form.
        if (textFormat) {
            val obj = JSONObject()
            obj.put("type", detailType(evt))
            if (evt.getUuid() != null) {
                obj.put("uuid", evt.getUuid())
            }
            obj.put("message", stringFormatter.evtToStr(evt, EvtStringFormat.SYSLOG, false))
            return obj.toString()
        }

        val intermediate = objectModel.toIntermediate(evt, null, null)
        return objectModel.json().intermediateToJSON(intermediate).toString()
    }

    private fun matchesAccount(
        evtAccount: Account?,
        externalSyncAccount: Account?,
        externalSystemDevAccount: Account?

    ): Boolean {
        // Matching looks at the Evt's account, its parent and its grandparent only. For example,
        // with sync account A, an Evt on account C whose parent is B and whose grandparent is A
        // matches, but an account one level below C does not.
        val evtAccountUnid = evtAccount?.getUnid()
        val evtParentAccountUnid = evtAccount?.getParent()?.getUnid()
        val evtGrandparentAccountUnid = evtAccount?.getParent()?.getParent()?.getUnid()

        // The sync's own account takes precedence. The device's account is used only when the sync
        // has none, and when both are null every Evt matches.
        if (externalSyncAccount != null) {
            return NullSafe.equals(evtAccountUnid, externalSyncAccount.getUnid())
                || NullSafe.equals(evtParentAccountUnid, externalSyncAccount.getUnid())
                || NullSafe.equals(evtGrandparentAccountUnid, externalSyncAccount.getUnid())
        } else if (externalSystemDevAccount != null) {
            return NullSafe.equals(evtAccountUnid, externalSystemDevAccount.getUnid())
                || NullSafe.equals(evtParentAccountUnid, externalSystemDevAccount.getUnid())
                || NullSafe.equals(evtGrandparentAccountUnid, externalSystemDevAccount.getUnid())
        } else {
            return true
        }
    }

    companion object {
        /**
         * PLATFORM, NAME and logger are passed to the base class constructor in the class header.
         */
        val PLATFORM = DevPlatform.EXTERNAL

        const val NAME = "EventBridge Driver"

        private val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
            EventBridgeExternalSyncDriver::class.java,
            "z9.drivers.externalsync.eventbridge", "EventBridgeExternalSyncDriver"
        )

        /**
         * The maximum number of entries sent in a single PutEvents request.
         */
        const val MAX_ENTRIES_PER_PUT = 10

        /**
         * Detail-type prefix for the outgoing events.
         */
        const val DETAIL_TYPE_PREFIX = "z9."
    }
}
