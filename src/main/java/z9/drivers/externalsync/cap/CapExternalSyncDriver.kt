/*
 * Sends events to an external system as CAP alerts over HTTP(S). onEvts takes a snapshot of the
 * configured syncs and skips any that exclude events. For each remaining sync it renews or claims
 * that sync's external system device, then queues an EvtsRunnable on the executor, keyed by the
 * device unid. On the executor thread, onEvts_CorrectThread keeps only the events whose account
 * matches the sync, using one database session. It then turns each kept event into CAP XML, using
 * params built from the sync settings, and posts it through invokeCap to the URL that getUrl
 * builds. The externalSyncs map is shared state and is only read under its own lock.
 */
package z9.drivers.externalsync.cap

import kotlinx.coroutines.runBlocking

import org.apache.logging.log4j.Logger
import org.hibernate.Session

import z9.cap.CapAlertBuilder
import z9.cap.CapAlertParams
import z9.cap.CapScope
import z9.cap.CapStatus
import z9.config.CapExternalSyncDriverConfig
import z9.drivers.DriverBase
import z9.drivers.externalsync.ExternalSyncDriverBase
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.KeyValuePair
import z9.om.dev.DevPlatform
import z9.om.dev.types.ExternalSystemDev
import z9.om.evt.Evt
import z9.om.evt.EvtAccountRef
import z9.om.evt.EvtDevRef
import z9.om.externalsync.CapExternalSync
import z9.om.externalsync.ExternalSyncDirection
import z9.presentation.EvtStringFormat
import z9.presentation.SoftwareVersion
import z9.presentation.StringFormatter
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ExternalSyncRef

/**
 * Driver for CAP external syncs.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class CapExternalSyncDriver : ExternalSyncDriverBase<CapExternalSync, CapExternalSyncDriverConfig>(
    CapExternalSync::class.java,
    CapExternalSyncDriverConfig::class.java,
    PLATFORM,
    NAME,
    logger
) {

    /**
     * One builder instance is reused for every alert this driver builds, across all syncs and
     * executor threads.
     */
    private val capAlertBuilder: CapAlertBuilder = CapAlertBuilder()

    /**
     * Uses one executor thread when the config gives no thread count.
     */
    public override fun getNumExecutorThreads(): Int = daemonGlobals.daemonConfig.capExternalSyncDriverConfig.numExecutorThreads ?: 1

    /**
     * Accepts a sync only if all of these hold: it is enabled, its direction is
     * TO_EXTERNAL_SYSTEM, it has an external system device, that device has a non-blank address,
     * and that device is enabled. The checks run in order, and the first one that fails logs its
     * reason and returns false. getUrl depends on the same device and address conditions and
     * throws if they are missing.
     */
    public override fun validate(externalSync: CapExternalSync): Boolean {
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
     * Offers one batch of events to every configured sync, but only queues the work, so the
     * caller's thread does no database or HTTP work.
     */
    fun onEvts(evts: List<Evt>) {
        val externalSyncsCopy: List<CapExternalSync>

        // Copies the values under the map's lock, so the loop below can claim and submit without
        // holding that lock.
        synchronized(externalSyncs) { externalSyncsCopy = externalSyncs.values.toList() }

        for (externalSync: CapExternalSync in externalSyncsCopy) {
            // The worker thread checks this flag again in onEvts_CorrectThread before it sends
            // anything.
            if (NullSafe.equals(externalSync.excludeEvt, true)) {
                continue
            }

            val externalSystemDev: ExternalSystemDev? = externalSync.externalSystemDev

            if (externalSystemDev == null) {
                logger.warn(logPrefix(externalSync) + "onEvts: skipping: externalSystemDev == null: " + ExternalSyncRef(externalSync))
                continue
            }

            val externalSystemDevRef: EvtDevRef = EvtDevRef(externalSystemDev)

            // Tries renew first and falls back to claim only if renew fails. If both fail, the
            // sync is skipped and this batch is never sent for it.
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onEvts") && !driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
                logger.info(logPrefix(externalSync) + "onEvts: skipping: could not renew or claim " + externalSystemDevRef + ": " + ExternalSyncRef(externalSync))
                continue
            }

            // Every sync's runnable gets the same evts list, not a copy of it.
            executor!!.submit(
                externalSystemDev.unid,
                DriverBase.logPrefix(externalSystemDev),
                EvtsRunnable(externalSync, evts)
            )
        }
    }

    /**
     * Carries one sync and one batch into the executor. Any Throwable is logged with the sync's
     * log prefix and then rethrown wrapped in a RuntimeException.
     */
    private inner class EvtsRunnable(
        private val externalSync: CapExternalSync,
        private val evts: List<Evt>
    ) : Runnable {
        override fun run() {
            try {
                onEvts_CorrectThread(externalSync, evts)
            } catch (e: Throwable) {
                logger.error(logPrefix(externalSync) + e, e)
                throw RuntimeException(e)
            }
        }
    }

    /**
     * Checks excludeEvt and the device again, because either may have changed since the task was
     * queued. It then filters the batch by account in one session and sends one alert per kept
     * event, in batch order.
     */
    private fun onEvts_CorrectThread(
        externalSync: CapExternalSync,
        evts: List<Evt>
    ) {
        if (NullSafe.equals(externalSync.excludeEvt, true)) {
            logger.info(logPrefix(externalSync) + "onEvts_CorrectThread: skipping: excludeEvt is true")
            return
        }

        val externalSystemDev: ExternalSystemDev? = externalSync.externalSystemDev

        if (externalSystemDev == null) {
            logger.warn(logPrefix(externalSync) + "onEvts_CorrectThread: skipping: externalSystemDev == null: " + ExternalSyncRef(externalSync))
            return
        }

        val filteredEvts: MutableList<Evt> = ArrayList()
        // The session is closed in finally, so a failed lookup still releases it, and all database
        // access ends before any HTTP call.
        val session: Session = dbFacade.openSession()
        try {
            var externalSyncAccount: Account? =
                externalSync.account
            var externalSystemDevAccount: Account? =
                externalSync.externalSystemDev?.account

            // Reloads the sync account and the device account by unid in this session, so that
            // matchesAccount reads their data through this session.
            if (externalSyncAccount != null) {
                externalSyncAccount = session.load(
                    Account::class.java,
                    externalSyncAccount.unid
                )
            }
            if (externalSystemDevAccount != null) {
                externalSystemDevAccount = session.load(
                    Account::class.java,
                    externalSystemDevAccount.unid
                )
            }

            for (evt: Evt in evts) {
                var account: Account? = null
                val accountRef: EvtAccountRef? = evt.evtAccountRef
                val evtAccountUnid: Int? = accountRef?.unid
                // An event with no account unid keeps a null account and still goes to
                // matchesAccount. An event whose unid has no row in the database is dropped.
                if (evtAccountUnid != null) {
                    account = session.get(
                        Account::class.java,
                        evtAccountUnid
                    )
                    if (account == null) {
                        logger.warn(logPrefix(externalSync) + "onEvts_CorrectThread: Evt has account unid " + evtAccountUnid + ", but no Account found in DB. Skipping Evt: " + Logging.evtToString(
                                evt
                            ))
                        continue
                    }
                }

                if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
                    logger.info(logPrefix(externalSync) + "onEvts_CorrectThread: does not match Account: " + Logging.evtToString(
                            evt
                        ))
                    continue
                }

                logger.info(logPrefix(externalSync) + "onEvts_CorrectThread: will send: " + Logging.evtToString(
                        evt
                    ))
                filteredEvts.add(evt)
            }
        } finally {
            dbFacade.closeSession(session)
        }

        // If no event passed the filter, no params, formatter or HTTP work is created.
        if (filteredEvts.isEmpty()) {
            return
        }

        // One params object is used for the whole batch. The event, headline and description are
        // overwritten for each event, while every other field keeps the value buildParams gave it.
        val params: CapAlertParams = buildParams(externalSync)
        val stringFormatter: StringFormatter = StringFormatter.INSTANCE(externalSync.language)
        for (evt: Evt in filteredEvts) {
            params.setEvent(stringFormatter.evtCodeAndSubCodeToStr(evt))
            var headline = stringFormatter.evtToStr(evt, EvtStringFormat.SYSLOG, false)
            // Limits the headline to 160 characters; for example, a 200-character syslog string
            // keeps its first 160.
            if (headline.length > 160) {
                headline = headline.substring(0, 160)
            }
            params.setHeadline(headline)
            params.setDescription(stringFormatter.evtToStr(evt, EvtStringFormat.EMAIL_BODY, false))
            val capXml = capAlertBuilder.build(evt, params)

            logger.info(logPrefix(externalSync) + "onEvts_CorrectThread: cap xml: " + capXml)
            // Each alert is posted and finished before the next event is formatted. An exception
            // from getUrl or from the post ends the loop, and EvtsRunnable then logs and rethrows
            // it.
            invokeCap(externalSync, capXml)
        }
    }

    /**
     * Sender, language and addresses are set only when non-blank. Status is TEST only when capTest
     * is true, and ACTUAL otherwise. A blank restriction becomes the text from defaultRestriction.
     */
    private fun buildParams(externalSync: CapExternalSync): CapAlertParams {
        val params: CapAlertParams = CapAlertParams()
        if (!NullSafe.isNullOrBlank(externalSync.capSender)) {
            params.setSender(externalSync.capSender)
        }
        params.setSenderName(externalSync.capSenderName)
        params.setStatus(if (NullSafe.equals(externalSync.capTest, true)) CapStatus.TEST else CapStatus.ACTUAL)
        if (!NullSafe.isNullOrBlank(externalSync.language)) {
            params.setLanguage(externalSync.language)
        }
        params.setScope(parseScope(externalSync.capScope))
        val restriction: String? =
            if (NullSafe.isNullOrBlank(externalSync.capRestriction)) defaultRestriction() else externalSync.capRestriction
        params.setRestriction(restriction)
        if (!NullSafe.isNullOrBlank(externalSync.capAddresses)) {
            params.setAddresses(externalSync.capAddresses)
        }

        return params
    }

    /**
     * A null or blank scope gives RESTRICTED. Otherwise the value is trimmed and uppercased before
     * the enum lookup, so " restricted " also gives RESTRICTED, and an unknown name is logged and
     * defaults to RESTRICTED.
     */
    private fun parseScope(capScope: String?): CapScope? {
        if (NullSafe.isNullOrBlank(capScope)) {
            return CapScope.RESTRICTED
        }

        return try {
            CapScope.valueOf(capScope!!.trim().uppercase())
        } catch (ignored: IllegalArgumentException) {
            logger.warn("unrecognized capScope '" + capScope + "'; defaulting to RESTRICTED")
            CapScope.RESTRICTED
        }
    }

    private fun defaultRestriction(): String {
        return "Restricted to authorized " + SoftwareVersion.PRODUCT + " access control and notification recipients"
    }

    private fun getUrl(externalSync: CapExternalSync): String {
        val https: Boolean = externalSync.https ?: true
        val defaultPort: Int = if (https) 443 else 80
        val port: Int = externalSync.port ?: defaultPort
        val uri: String = externalSync.uri ?: "/cap"

        var result: String = if (https) "https://" else "http://"

        if (externalSync.externalSystemDev == null) {
            throw IllegalArgumentException("no externalSystemDev")
        }
        if (NullSafe.isNullOrBlank(externalSync.externalSystemDev.address)) {
            throw IllegalArgumentException("externalSystemDev has null/blank address")
        }

        result += externalSync.externalSystemDev.address

        if (port != defaultPort) {
            result += ":$port"
        }
        if (!uri.startsWith("/")) {
            result += "/"
        }
        result += uri

        return result
    }

    /**
     * Username and password come from the device's external system config, and either may be null.
     * Header pairs go into a map, so a later pair with the same key replaces an earlier one.
     * runBlocking keeps the executor thread waiting until the request closure has finished.
     */
    private fun invokeCap(
        externalSync: CapExternalSync,
        capXml: String
    ) {
        val url: String = getUrl(externalSync)
        logger.info(logPrefix(externalSync) + "url: " + url)
        val usernameFromConfig: String? =
            externalSync.externalSystemDev?.externalSystemConfig?.username
        val passwordFromConfig: String? =
            externalSync.externalSystemDev?.externalSystemConfig?.password
        val ignoreSslErrors: Boolean = externalSync.ignoreSslErrors ?: false
        val extraHeaders: HashMap<String, String> = HashMap()
        externalSync.headerKeyValuePairs.forEach { kvp: KeyValuePair ->
            extraHeaders[kvp.keyStr] = kvp.valueStr
        }

        runBlocking(
            block = CapExternalSyncDriverInvokeCapClosure(
                url,
                this,
                externalSync,
                usernameFromConfig,
                passwordFromConfig,
                ignoreSslErrors,
                capXml,
                extraHeaders
            )
        )
    }

    /**
     * If the sync has an account, the event's account, its parent or its grandparent must have
     * that account's unid. For example, an event account whose parent is B matches a sync account
     * B. The device account is checked only when the sync has no account, and with neither account
     * set every event passes.
     */
    private fun matchesAccount(
        evtAccount: Account?,
        externalSyncAccount: Account?,
        externalSystemDevAccount: Account?
    ): Boolean {
        val evtAccountUnid: Int? = evtAccount?.unid
        val evtParentAccountUnid: Int? = evtAccount?.parent?.unid
        val evtGrandparentAccountUnid: Int? = evtAccount?.parent?.parent?.unid

        if (externalSyncAccount != null) {
            return (NullSafe.equals(evtAccountUnid, externalSyncAccount.unid)
                    || NullSafe.equals(evtParentAccountUnid, externalSyncAccount.unid)
                    || NullSafe.equals(evtGrandparentAccountUnid, externalSyncAccount.unid))
        }

        if (externalSystemDevAccount != null) {
            return (NullSafe.equals(evtAccountUnid, externalSystemDevAccount.unid)
                    || NullSafe.equals(evtParentAccountUnid, externalSystemDevAccount.unid)
                    || NullSafe.equals(evtGrandparentAccountUnid, externalSystemDevAccount.unid))
        }

        return true
    }

    companion object {
        val PLATFORM: DevPlatform = DevPlatform.EXTERNAL
        const val NAME: String = "CAP Driver"

        /**
         * Internal, so other classes in this module can log through the driver's logger.
         */
        internal val logger: Logger =
            UnobfuscatedLoggerFactory.getLogger(CapExternalSyncDriver::class.java, "z9.drivers.externalsync.cap", "CapExternalSyncDriver")
    }
}
