/*
 * Pushes data from this system to external HTTP endpoints as webhooks, one WebHookExternalSync per
 * target device. Four entry points (onEvts, onSyncEvts, onDevStateRecords, onDbChanges) take a
 * snapshot of the shared externalSyncs map. They skip syncs that are not opted in or whose device
 * cannot be renewed or claimed, and submit a Runnable keyed by the device unid. Each Runnable
 * calls a _CorrectThread method, which filters items by account inside one DB session, closes the
 * session and serializes what survives to JSON. invokeWebHook then builds headers, adds an ES256
 * JWS signature over the body hash when a key is available, and sends the request.
 */
package z9.drivers.externalsync.webhook

import com.nimbusds.jose.JWSAlgorithm
import com.nimbusds.jose.JWSHeader
import com.nimbusds.jose.JWSObject
import com.nimbusds.jose.JWSSigner
import com.nimbusds.jose.Payload
import com.nimbusds.jose.crypto.ECDSASigner

import io.ktor.http.HttpMethod

import java.security.MessageDigest
import java.security.interfaces.ECPrivateKey

import kotlinx.coroutines.runBlocking

import org.apache.logging.log4j.Logger
import org.json.JSONObject

import z9.config.IdentityConfig
import z9.config.WebHookExternalSyncDriverConfig
import z9.db.DbChange
import z9.db.DbChangeOp
import z9.drivers.DriverBase
import z9.drivers.access.dataformat.smart.KeystoreKeyLookup
import z9.drivers.externalsync.ExternalSyncDriverBase
import z9.meta.ObjectModel
import z9.meta.annotations.PropertyFilter
import z9.meta.intermediate.ObjRef
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.AccountLinked
import z9.om.dev.Dev
import z9.om.dev.DevPlatform
import z9.om.evt.Evt
import z9.om.evt.EvtDevRef
import z9.om.externalsync.ExternalSyncDirection
import z9.om.externalsync.WebHookExternalSync
import z9.om.sync.SyncEvt
import z9.util.KeystoreUtil
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.webapp.servlets.jsonapi.DevStateWithEvtDevRef
import z9.webapp.servlets.jsonapi.JsonServletCore
import z9.xml.ExternalSyncRef

/**
 * The base class is given the sync model and config types plus the companion's PLATFORM, NAME and
 * logger. externalSyncs, executor, daemonGlobals, dbFacade and driverManagedStateDistributor used
 * below are not declared in this class.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class WebHookExternalSyncDriver : ExternalSyncDriverBase<WebHookExternalSync, WebHookExternalSyncDriverConfig>(
    WebHookExternalSync::class.java,
    WebHookExternalSyncDriverConfig::class.java,
    PLATFORM,
    NAME,
    logger
) {
    /**
     * SIGNATURE_HEADER is the request header that carries the compact JWS built by
     * createSignature.
     */
    companion object {
        val PLATFORM = DevPlatform.EXTERNAL
        const val NAME = "WebHook Driver"
        const val JSON_PRETTY_PRINT_INDENTATION = 2

        // HTTP header for webhook signature
        const val SIGNATURE_HEADER = "X-Z9Flex-Signature"

        internal val logger: Logger = UnobfuscatedLoggerFactory.getLogger(
            WebHookExternalSyncDriver::class.java,
            "z9.drivers.externalsync.webhook",
            "WebHookExternalSyncDriver"
        )
        // END Companion Object
    }

    // Cached identity private key for webhook signing.
    private val identityPrivateKey: ECPrivateKey? by lazy {
        // Runs once, on the first createSignature call. The result is cached for the lifetime of
        // this driver instance, and that includes null after any failure, so a keystore problem
        // disables signing for good instead of being retried.
        try {
            // A missing identityConfig falls back to a default IdentityConfig, so the keystore
            // steps below still have a config to work with.
            val identityConfig = daemonGlobals.daemonConfig.identityConfig ?: IdentityConfig()
            val keystoreConfig = identityConfig.keystoreConfig
            // Creates an EC keystore when none exists, so on first run the lookup below finds a
            // key instead of failing.
            KeystoreUtil.generateKeystoreIfMissing(keystoreConfig, KeystoreUtil.KeyAlgorithmType.EC)
            val keystoreKeyLookup = KeystoreKeyLookup(keystoreConfig)
            // The key is read under the alias mykey. If the key found there is not an EC key, the
            // result is null and signing is skipped.
            val privateKey = keystoreKeyLookup.lookupPrivateKey(null, "mykey")

            if (privateKey is ECPrivateKey) {
                logger.info("Loaded identity private key for webhook signing")
                privateKey
            } else {
                logger.warn("Identity private key is not an ECPrivateKey, webhook signing disabled")
                null
            }
        } catch (e: Exception) {
            logger.warn("Failed to load identity private key for webhook signing: $e", e)
            null
        }
    }

    /**
     * Returns a compact JWS, or null when there is no key or any step throws. On null,
     * invokeWebHook sends the request without the signature header.
     */
    private fun createSignature(body: String): String? {
        val privateKey = identityPrivateKey ?: return null
        return try {
            // Integer division drops the milliseconds, e.g. 12345 ms becomes 12 s.
            val timestamp = System.currentTimeMillis() / 1000
            // This is the SHA-256 of the body's UTF-8 bytes: 32 bytes, each formatted as two
            // lowercase hex digits, giving a 64-character string. The hash covers exactly the
            // string passed in, so the body that is sent must be this same string.
            val bodyHash = MessageDigest.getInstance("SHA-256")
                .digest(body.toByteArray())
                .joinToString("") { "%02x".format(it) }

            // The signed payload carries only ts and bodyHash, never the body itself, so the
            // header size does not grow with the body.
            val claims = JSONObject()
            claims.put("ts", timestamp)
            claims.put("bodyHash", bodyHash)

            // ES256 pairs with the EC key. A key on a different curve makes sign throw, which the
            // catch below turns into a null result.
            val header = JWSHeader.Builder(JWSAlgorithm.ES256).build()
            val jwsObject = JWSObject(header, Payload(claims.toString()))
            val signer: JWSSigner = ECDSASigner(privateKey)
            jwsObject.sign(signer)
            // Produces the dot-separated header.payload.signature form that is used directly as
            // the header value.
            jwsObject.serialize()
        } catch (e: Exception) {
            logger.warn("Failed to create webhook signature: $e", e)
            null
        }
    }

    /**
     * Falls back to one executor thread when the config leaves numExecutorThreads unset.
     */
    override fun getNumExecutorThreads(): Int =
        daemonGlobals.daemonConfig.webHookExternalSyncDriverConfig.numExecutorThreads ?: 1

    /**
     * Checks run in order, and the first failure logs its reason and returns false. A sync passes
     * only if it is enabled, its direction is TO_EXTERNAL_SYSTEM, and its device is enabled with a
     * non-blank address.
     */
    override fun validate(externalSync: WebHookExternalSync): Boolean {
        if (!externalSync.enabled) {
            logger.info("${logPrefix(externalSync)}validate: !enabled")
            return false
        }

        if (externalSync.syncDirection != ExternalSyncDirection.TO_EXTERNAL_SYSTEM) {
            logger.info("${logPrefix(externalSync)}validate: syncDirection=${externalSync.syncDirection}")
            return false
        }

        if (externalSync.externalSystemDev == null) {
            logger.info("${logPrefix(externalSync)}validate: no externalSystemDev")
            return false
        }

        if (NullSafe.isNullOrBlank(externalSync.externalSystemDev!!.address)) {
            logger.info("${logPrefix(externalSync)}validate: externalSystemDev has null/blank address")
            return false
        }
        if (!externalSync.externalSystemDev!!.enabled) {
            logger.info("${logPrefix(externalSync)}validate: externalSystemDev not enabled")
            return false
        }

        // Only the accept/reject outcome matters here. PUT, POST or an unset method (treated as
        // POST) pass; any other value fails validation, including lowercase "post".
        when (externalSync.method) {
            "PUT" -> HttpMethod.Put
            "POST" -> HttpMethod.Post
            null -> HttpMethod.Post
            else -> {
                logger.warn("${logPrefix(externalSync)}validate: unsupported method: ${externalSync.method}")
                return false
            }
        }

        return true
    }

    private fun getUrl(externalSync: WebHookExternalSync): String {
        val https = externalSync.https ?: true
        // The port is written into the URL only when it differs from the scheme's default. So
        // https with port 443 gets no suffix, while https with port 80 gets :80.
        val defaultPort = if (https) 443 else 80
        val port = externalSync.port ?: defaultPort
        val uri = externalSync.uri ?: "/z9flex-callback"

        var url = if (https) "https://" else "http://"
        // Repeats validate's device and address checks because this runs on the executor thread. A
        // failure throws and surfaces through the Runnable's catch.
        val externalSystemDev = externalSync.externalSystemDev ?: throw IllegalArgumentException("no externalSystemDev")
        if (NullSafe.isNullOrBlank(externalSystemDev.address)) {
            throw IllegalArgumentException("externalSystemDev has null/blank address")
        }
        url += externalSystemDev.address
        if (port != defaultPort) {
            url += ":$port"
        }
        // Inserts the single slash between host and path when uri lacks a leading one.
        if (!uri.startsWith("/")) {
            url += "/"
        }
        url += uri

        return url
    }

    @Suppress("unused")
    fun onEvts(evts: List<Evt>) {
        // Copies the values under the map's lock, so the loop neither holds the lock while
        // submitting nor sees the map change mid-iteration. All four entry points use this same
        // snapshot pattern.
        val externalSyncsCopy = synchronized(externalSyncs) { externalSyncs.values.toList() }
        for (externalSync in externalSyncsCopy) {
            // Events are opt-out: a sync is skipped only when excludeEvt is exactly true, so null
            // still sends them. The other three entry points are opt-in and require their include
            // flag to be exactly true.
            if (NullSafe.equals(externalSync.excludeEvt, true)) continue

            val externalSystemDev = externalSync.externalSystemDev
            if (externalSystemDev == null) {
                logger.warn("${logPrefix(externalSync)}onEvts: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
                continue
            }

            val externalSystemDevRef = EvtDevRef(externalSystemDev)
            // Renew is tried first, then claim. If both return false, nothing is submitted for
            // this sync in this batch.
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onEvts")) {
                if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
                    logger.info("${logPrefix(externalSync)}onEvts: skipping: could not renew or claim $externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
                    continue
                }
            }

            // onEvts is not blocking, onEvts_CorrectThread is
            executor!!.submit(
                externalSystemDev.unid,
                DriverBase.logPrefix(externalSystemDev),
                EvtsRunnable(externalSync, evts)
            )
        }
    }

    /**
     * Runs on the executor thread, later than the submit, so it re-reads the sync's flag and
     * device. It builds one webhook body from the events that pass account filtering, and sends
     * nothing when none pass.
     */
    private fun onEvts_CorrectThread(externalSync: WebHookExternalSync, evts: List<Evt>) {
        if (NullSafe.equals(externalSync.excludeEvt, true)) {
            logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: skipping: excludeEvt is true")
            return
        }

        val externalSystemDev = externalSync.externalSystemDev
        if (externalSystemDev == null) {
            logger.warn("${logPrefix(externalSync)}onEvts_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
            return
        }

        val filteredEvts = ArrayList<Evt>()
        // The session covers only the account lookups and is closed in finally before
        // serialization and the HTTP call. No session stays open during the network request.
        val session = dbFacade.openSession()
        try {
            var externalSyncAccount = externalSync.account
            var externalSystemDevAccount = externalSync.externalSystemDev?.account

            // Both configured accounts are loaded again through this session before matchesAccount
            // walks their parents.
            if (externalSyncAccount != null) {
                externalSyncAccount = session.load(Account::class.java, externalSyncAccount.unid)
            }
            if (externalSystemDevAccount != null) {
                externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.unid)
            }

            for (evt in evts) {
                var account: Account? = null

                val evtAccountUnid = evt.evtAccountRef?.unid
                if (evtAccountUnid != null) {
                    // An event naming an account that no longer exists is dropped. If it were
                    // treated as having no account, matchesAccount would pass it whenever neither
                    // the sync nor its device has an account.
                    account = session.get(Account::class.java, evtAccountUnid)
                    if (account == null) {
                        logger.warn(
                            "${logPrefix(externalSync)}onEvts_CorrectThread: Evt has account unid $evtAccountUnid, but no Account found in DB. Skipping Evt: ${
                                Logging.evtToString(
                                    evt
                                )
                            }"
                        )
                        continue
                    }
                }

                // Events without an account reference reach this check with account still null.
                if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
                    logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: does not match Account: ${Logging.evtToString(evt)}")
                    continue
                }

                logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: will send: ${Logging.evtToString(evt)}")

                filteredEvts.add(evt)
            }
        } finally {
            dbFacade.closeSession(session)
        }

        // An empty filtered list sends no request at all.
        if (filteredEvts.isEmpty()) {
            return
        }

        val objectModel = daemonGlobals.dbMgr.objectModel
        // The list goes through the object model's intermediate form to JSON. The result is then
        // embedded by string concatenation as the value of instanceList, e.g.
        // {"instanceList":[...]}.
        var jsonContent = toJson(filteredEvts, objectModel, null).toString()
        jsonContent = "{\"instanceList\":$jsonContent}"
        logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: evts jsonContent: $jsonContent")

        invokeWebHook(externalSync, jsonContent)
    }

    @Suppress("unused")
    fun onSyncEvts(syncEvts: List<SyncEvt>) {
        val externalSyncsCopy = synchronized(externalSyncs) { externalSyncs.values.toList() }
        for (externalSync in externalSyncsCopy) {
            // Sync events are opt-in: includeSyncEvt must be exactly true, and null or false skips
            // the sync.
            if (!NullSafe.equals(externalSync.includeSyncEvt, true)) continue

            val externalSystemDev = externalSync.externalSystemDev
            if (externalSystemDev == null) {
                logger.warn("${logPrefix(externalSync)}onSyncEvts: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
                continue
            }

            val externalSystemDevRef = EvtDevRef(externalSystemDev)
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onSyncEvts")) {
                if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onSyncEvts")) {
                    logger.info("${logPrefix(externalSync)}onSyncEvts: skipping: could not renew or claim $externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
                    continue
                }
            }

            // onSyncEvts is not blocking, onSyncEvts_CorrectThread is
            executor!!.submit(
                externalSystemDev.unid,
                DriverBase.logPrefix(externalSystemDev),
                SyncEvtsRunnable(externalSync, syncEvts)
            )
        }
    }

    /**
     * Follows the same flow as onEvts_CorrectThread, but for SyncEvt. It re-checks the opt-in
     * flag, filters by account within one session, then sends an instanceList body, or nothing
     * when the filtered list is empty.
     */
    private fun onSyncEvts_CorrectThread(externalSync: WebHookExternalSync, syncEvts: List<SyncEvt>) {
        if (!NullSafe.equals(externalSync.includeSyncEvt, true)) {
            logger.info("${logPrefix(externalSync)}onSyncEvts_CorrectThread: skipping: includeSyncEvt is not true")
            return
        }

        val externalSystemDev = externalSync.externalSystemDev
        if (externalSystemDev == null) {
            logger.warn("${logPrefix(externalSync)}onSyncEvts_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
            return
        }

        val filteredSyncEvts = ArrayList<SyncEvt>()
        val session = dbFacade.openSession()
        try {
            var externalSyncAccount = externalSync.account
            var externalSystemDevAccount = externalSync.externalSystemDev?.account

            if (externalSyncAccount != null) {
                externalSyncAccount = session.load(Account::class.java, externalSyncAccount.unid)
            }
            if (externalSystemDevAccount != null) {
                externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.unid)
            }

            for (syncEvt in syncEvts) {
                var account: Account? = null

                val syncEvtAccountUnid = syncEvt.evtAccountRef?.unid
                if (syncEvtAccountUnid != null) {
                    account = session.get(Account::class.java, syncEvtAccountUnid)
                    // As with events, a SyncEvt that references a missing account is skipped, not
                    // sent without an account.
                    if (account == null) {
                        logger.warn(
                            "${logPrefix(externalSync)}onSyncEvts_CorrectThread: SyncEvt has account unid $syncEvtAccountUnid, but no Account found in DB.  Skipping SyncEvt unid=${syncEvt.unid}"
                        )
                        continue
                    }
                }

                if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
                    logger.info("${logPrefix(externalSync)}onSyncEvts_CorrectThread: does not match Account: SyncEvt unid=${syncEvt.unid} code=${syncEvt.syncEvtCode}")
                    continue
                }

                logger.info("${logPrefix(externalSync)}onSyncEvts_CorrectThread: will send: SyncEvt unid=${syncEvt.unid} code=${syncEvt.syncEvtCode}")

                filteredSyncEvts.add(syncEvt)
            }
        } finally {
            dbFacade.closeSession(session)
        }

        if (filteredSyncEvts.isEmpty()) {
            return
        }

        val objectModel = daemonGlobals.dbMgr.objectModel
        var jsonContent = toJson(filteredSyncEvts, objectModel, null).toString()
        jsonContent = "{\"instanceList\":$jsonContent}"
        logger.info("${logPrefix(externalSync)}onSyncEvts_CorrectThread: syncEvts jsonContent: $jsonContent")

        invokeWebHook(externalSync, jsonContent)
    }

    /**
     * The map keys are device unids. Only the keys are read by this class; the map is passed to
     * the Runnable as-is.
     */
    fun onDevStateRecords(devStateRecordDevUnidsToTags: Map<Int, String>) {
        logger.trace("onDevStateRecords: devStateRecordDevUnidsToTags=$devStateRecordDevUnidsToTags")
        val externalSyncsCopy = synchronized(externalSyncs) { externalSyncs.values.toList() }
        for (externalSync in externalSyncsCopy) {
            if (!NullSafe.equals(externalSync.includeDevState, true)) {
                logger.trace("${logPrefix(externalSync)}onDevStateRecords: skipping: includeDevState is not true")
                continue
            }

            val externalSystemDev = externalSync.externalSystemDev
            if (externalSystemDev == null) {
                logger.warn("${logPrefix(externalSync)}onDevStateRecords: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
                continue
            }

            val externalSystemDevRef = EvtDevRef(externalSystemDev)
            // Uses the same renew-then-claim gate as the other entry points, but a failure here is
            // logged only at debug level.
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onDevStateRecords")) {
                if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
                    logger.debug("${logPrefix(externalSync)}onDevStateRecords: skipping: could not renew or claim $externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
                    continue
                }
            }

            // onDevStateRecords is not blocking, onDevStateRecords_CorrectThread is
            executor!!.submit(
                externalSystemDev.unid,
                DriverBase.logPrefix(externalSystemDev),
                DevStateRecordsRunnable(externalSync, devStateRecordDevUnidsToTags)
            )
        }
    }

    /**
     * Loads each listed device and keeps those whose own account matches. For each, it fetches the
     * current state record and sends the set as a devUnidToDevStates object keyed by device unid.
     */
    private fun onDevStateRecords_CorrectThread(
        externalSync: WebHookExternalSync,
        devStateRecordDevUnidsToTags: Map<Int, String>
    ) {
        if (!NullSafe.equals(externalSync.includeDevState, true)) {
            logger.trace("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: skipping: includeDevState is not true")
            return
        }

        val externalSystemDev = externalSync.externalSystemDev
        if (externalSystemDev == null) {
            logger.warn("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
            return
        }

        val filteredDevStateRecords: MutableMap<Int, DevStateWithEvtDevRef> = mutableMapOf()
        val session = dbFacade.openSession()
        // The try is an expression that yields the JSON. The early return inside it still runs
        // finally, so the session is closed on every path.
        val jsonObjectOrArray = try {
            var externalSyncAccount = externalSync.account
            var externalSystemDevAccount = externalSync.externalSystemDev?.account

            if (externalSyncAccount != null) {
                externalSyncAccount = session.load(Account::class.java, externalSyncAccount.unid)
            }
            if (externalSystemDevAccount != null) {
                externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.unid)
            }

            for (devUnid in devStateRecordDevUnidsToTags.keys) {
                val dev = session.get(Dev::class.java, devUnid)
                // A device that no longer exists in the DB is skipped, and the others in the batch
                // still go out.
                if (dev == null) {
                    logger.warn("${logPrefix(externalSync)}Dev with unid $devUnid not found in DB. Skipping DevStateRecords for this Dev.")
                    continue
                }

                // Filtering uses the device's own account rather than any event account.
                val account = dev.account

                if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
                    logger.debug("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: does not match Account: ${Logging.toRefString(dev)}")
                    continue
                }

                logger.debug("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: will send for: ${Logging.toRefString(dev)}")

                val devStateRecord = dbFacade.getDevStateRecord(session, dev)
                // A device with no state record is left out, so a batch can end up empty even when
                // every device matched its account.
                if (devStateRecord != null) {
                    filteredDevStateRecords[devUnid] = DevStateWithEvtDevRef(devStateRecord)
                }
            }
            if (filteredDevStateRecords.isEmpty()) {
                logger.debug("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: no DevStateRecords to send for externalSystemDev: ${Logging.toRefString(externalSystemDev)}")
                return
            }

            JsonServletCore.toChangedDevUnidToDevStateJson(dbFacade.dbMgr.objectModel, filteredDevStateRecords, null, null)
        } finally {
            dbFacade.closeSession(session)
        }

        var jsonContent = jsonObjectOrArray.toString()
        // The body shape is {"devUnidToDevStates":<json>}, where the inner JSON is built from the
        // records kept above.
        jsonContent = "{\"devUnidToDevStates\":$jsonContent}"
        logger.debug("${logPrefix(externalSync)}onDevStateRecords_CorrectThread: devStateRecords jsonContent: $jsonContent")
        invokeWebHook(externalSync, jsonContent)
    }

    override fun onDbChanges(changes: List<DbChange>) {
        // The base class processes the change list first; webhook dispatch for each opted-in sync
        // follows.
        super.onDbChanges(changes)

        val externalSyncsCopy = synchronized(externalSyncs) { externalSyncs.values.toList() }
        for (externalSync in externalSyncsCopy) {
            // Opt-in: includeDbChange must be exactly true.
            if (!NullSafe.equals(externalSync.includeDbChange, true)) {
                logger.info("${logPrefix(externalSync)}onDbChanges: skipping: includeDbChange is not true")
                continue
            }

            val externalSystemDev = externalSync.externalSystemDev
            if (externalSystemDev == null) {
                logger.warn("${logPrefix(externalSync)}onDbChanges: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
                continue
            }

            val externalSystemDevRef = EvtDevRef(externalSystemDev)
            if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onDbChanges")) {
                if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
                    logger.info("${logPrefix(externalSync)}onDbChanges: skipping: could not renew or claim $externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
                    continue
                }
            }

            // onDbChanges is not blocking, onDbChanges_CorrectThread is
            executor!!.submit(
                externalSystemDev.unid,
                DriverBase.logPrefix(externalSystemDev),
                DbChangesRunnable(externalSync, changes)
            )
        }
    }

    /**
     * After account filtering, each change is sorted into an inserted, updated or deleted list.
     * All three lists are sent together in one JSON object.
     */
    private fun onDbChanges_CorrectThread(externalSync: WebHookExternalSync, changes: List<DbChange>) {
        if (!NullSafe.equals(externalSync.includeDbChange, true)) {
            logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: skipping: includeDbChange is not true")
            return
        }

        val externalSystemDev = externalSync.externalSystemDev
        if (externalSystemDev == null) {
            logger.warn("${logPrefix(externalSync)}onDbChanges_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
            return
        }

        // let keeps the session local to the block, and the JSONObject from apply becomes
        // jsonResult. The early return inside the block exits the whole method, after finally has
        // closed the session.
        val jsonResult = dbFacade.openSession().let { session ->
            try {
                var externalSyncAccount = externalSync.account
                var externalSystemDevAccount = externalSync.externalSystemDev?.account

                if (externalSyncAccount != null) {
                    externalSyncAccount = session.load(Account::class.java, externalSyncAccount.unid)
                }
                if (externalSystemDevAccount != null) {
                    externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.unid)
                }

                val insertedObjects = mutableListOf<Any>()
                val updatedObjects = mutableListOf<Any>()
                val deletedDbChanges = mutableListOf<DbChange>()

                for (dbChange in changes) {
                    // DELETE changes skip the lookup, so obj is null for them. Only INSERT and
                    // UPDATE load the current object.
                    val obj =
                        if (dbChange.op == DbChangeOp.DELETE) null else session.get(dbChange.clazz, dbChange.unid)
                    if (obj != null) {
                        // Account-linked objects are filtered by their account. An Account is
                        // filtered as itself, so it is sent when it is the configured account or a
                        // child or grandchild of it. Any other type is never sent.
                        if (obj is AccountLinked) {
                            val account = obj.account

                            if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
                                logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: does not match Account: ${Logging.toRefString(obj)}")
                                continue
                            }
                        } else if (obj is Account) {
                            if (!matchesAccount(obj, externalSyncAccount, externalSystemDevAccount)) {
                                logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: does not match Account: ${Logging.toRefString(obj)}")
                                continue
                            }
                        } else {
                            logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: not an AccountLinked object: ${Logging.toRefString(obj)}")
                            continue
                        }

                        logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: will send for: ${Logging.toRefString(obj)}")

                        when (dbChange.op) {
                            DbChangeOp.INSERT -> {
                                insertedObjects.add(obj)
                            }

                            DbChangeOp.UPDATE -> {
                                updatedObjects.add(obj)
                            }

                            DbChangeOp.DELETE -> {
                                logger.warn("${logPrefix(externalSync)}onDbChanges_CorrectThread: object found for DELETE DbChange: $dbChange")
                            }
                        }
                    } else if (dbChange.op == DbChangeOp.DELETE) {
                        // Deletes are kept without account filtering, since there is no loaded
                        // object whose account could be read.
                        deletedDbChanges.add(dbChange)
                    } else {
                        // An INSERT or UPDATE whose object no longer exists is logged and dropped
                        // from the batch.
                        logger.warn("${logPrefix(externalSync)}onDbChanges_CorrectThread: object not found for DbChange: ${Logging.toRefString(dbChange)}")
                    }
                }

                // With all three lists empty, nothing is sent.
                if (insertedObjects.isEmpty() && updatedObjects.isEmpty() && deletedDbChanges.isEmpty()) {
                    logger.info("${logPrefix(externalSync)}no DbChanges to send for externalSystemDev: ${Logging.toRefString(externalSystemDev)}")
                    return
                }

                val om = dbFacade.dbMgr.objectModel
                // All three keys are put even when their list is empty, so the receiver always
                // sees the same three fields.
                JSONObject().apply {
                    put(
                        "instanceList_Insert",
                        om.json().intermediateToJSON(JsonServletCore.toObjRefList(om, insertedObjects))
                    )
                    put(
                        "instanceList_Update",
                        om.json().intermediateToJSON(JsonServletCore.toObjRefList(om, updatedObjects))
                    )
                    // Deleted entries carry only a class and unid, built by dbChangesToObjRefList
                    // from the change itself.
                    put(
                        "instanceList_Delete",
                        om.json().intermediateToJSON(dbChangesToObjRefList(om, deletedDbChanges))
                    )
                }
            } finally {
                dbFacade.closeSession(session)
            }
        }

        val jsonContent = jsonResult.toString()
        logger.info("${logPrefix(externalSync)}onDbChanges_CorrectThread: dbChanges jsonContent: $jsonContent")
        invokeWebHook(externalSync, jsonContent)
    }

    /**
     * Maps each change's class through getObjRefClass and pairs it with the change's unid. The
     * output order follows the input list.
     */
    private fun dbChangesToObjRefList(om: ObjectModel, list: List<DbChange>): List<ObjRef<Any>> {
        return mutableListOf<ObjRef<Any>>().apply {
            for (dbChange in list) {
                val clazz: Class<Any> = om.getObjRefClass(dbChange.clazz)
                val objRef = ObjRef<Any>(clazz, dbChange.unid)
                this.add(objRef)
            }
        }
    }

    /**
     * Called on the executor thread once the body is final. The URL comes from getUrl, the
     * credentials from the device's externalSystemConfig, and extra headers from the sync's
     * key/value pairs.
     */
    private fun invokeWebHook(externalSync: WebHookExternalSync, jsonContent: String) {
        val url = getUrl(externalSync)
        logger.info("${logPrefix(externalSync)}url: $url")

        // Either credential is null when the device or its externalSystemConfig is missing.
        val username = externalSync.externalSystemDev?.externalSystemConfig?.username
        val password = externalSync.externalSystemDev?.externalSystemConfig?.password

        val ignoreSslErrors = externalSync.ignoreSslErrors ?: false

        val headers = HashMap<String, String>()
        // When two pairs share a key, the later one overwrites the earlier.
        for (kvp in externalSync.headerKeyValuePairs) {
            headers[kvp.keyStr] = kvp.valueStr
        }

        // Add cryptographic signature header if signing is enabled
        createSignature(jsonContent)?.let { signature ->
            headers[SIGNATURE_HEADER] = signature
        }

        // The signature header is set after the configured headers, so it replaces any configured
        // header of the same name. runBlocking keeps the current executor thread blocked until the
        // closure completes.
        runBlocking(
            block = WebHookExternalSyncDriverInvokeWebHookClosure(
                url,
                this,
                externalSync,
                username,
                password,
                ignoreSslErrors,
                jsonContent,
                headers
            )
        )
    }

    private fun toJson(result: Any, objectModel: ObjectModel, propertyFilter: PropertyFilter?): Any? {
        val intermediate = objectModel.toIntermediate(result, null, propertyFilter)
        return objectModel.json().intermediateToJSON(intermediate)
    }

    /**
     * Only the first configured account is used: the sync's account when set, otherwise the
     * device's. An item matches when its account, parent or grandparent has that unid. For account
     * 30 under 20 under 10, sync account 10 matches while 5 does not, and the device account is
     * then never consulted. With neither configured, everything matches.
     */
    private fun matchesAccount(evtAccount: Account?, externalSyncAccount: Account?, externalSystemDevAccount: Account?): Boolean {
        val evtAccountUnid = evtAccount?.unid
        // Only two levels up are checked, so an account three levels below the configured one does
        // not match.
        val evtParentAccountUnid = evtAccount?.getParent()?.unid
        val evtGrandparentAccountUnid = evtAccount?.getParent()?.getParent()?.unid

        if (externalSyncAccount != null) {
            return NullSafe.equals(evtAccountUnid, externalSyncAccount.unid) ||
                    NullSafe.equals(evtParentAccountUnid, externalSyncAccount.unid) ||
                    NullSafe.equals(evtGrandparentAccountUnid, externalSyncAccount.unid)
        } else {
            if (externalSystemDevAccount != null) {
                return NullSafe.equals(evtAccountUnid, externalSystemDevAccount.unid) ||
                        NullSafe.equals(evtParentAccountUnid, externalSystemDevAccount.unid) ||
                        NullSafe.equals(evtGrandparentAccountUnid, externalSystemDevAccount.unid)
            }
        }

        return true
    }

    // START Private Inner Classes

    private inner class DbChangesRunnable(private val externalSync: WebHookExternalSync, private val changes: List<DbChange>) :
        Runnable {
        /**
         * Any throwable is logged with the sync's prefix, then rethrown wrapped in
         * RuntimeException so the failure propagates to whatever runs the task.
         */
        override fun run() {
            try {
                onDbChanges_CorrectThread(externalSync, changes)
            } catch (e: Throwable) {
                logger.error("${logPrefix(externalSync)}$e", e)
                throw RuntimeException(e)
            }
        }
    }

    private inner class DevStateRecordsRunnable(
        private val externalSync: WebHookExternalSync,
        private val devStateRecordDevUnidsToTags: Map<Int, String>
    ) : Runnable {
        /**
         * Uses the same log-and-rethrow handling as DbChangesRunnable.
         */
        override fun run() {
            try {
                onDevStateRecords_CorrectThread(externalSync, devStateRecordDevUnidsToTags)
            } catch (e: Throwable) {
                logger.error("${logPrefix(externalSync)}$e", e)
                throw RuntimeException(e)
            }
        }
    }

    private inner class EvtsRunnable(private val externalSync: WebHookExternalSync, private val evts: List<Evt>) :
        Runnable {
        /**
         * Uses the same log-and-rethrow handling as DbChangesRunnable.
         */
        override fun run() {
            try {
                onEvts_CorrectThread(externalSync, evts)
            } catch (e: Throwable) {
                logger.error("${logPrefix(externalSync)}$e", e)
                throw RuntimeException(e)
            }
        }
    }

    private inner class SyncEvtsRunnable(private val externalSync: WebHookExternalSync, private val syncEvts: List<SyncEvt>) :
        Runnable {
        /**
         * Uses the same log-and-rethrow handling as DbChangesRunnable.
         */
        override fun run() {
            try {
                onSyncEvts_CorrectThread(externalSync, syncEvts)
            } catch (e: Throwable) {
                logger.error("${logPrefix(externalSync)}$e", e)
                throw RuntimeException(e)
            }
        }
    }

    // END Private Inner Classes
}
