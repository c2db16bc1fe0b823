/*
 * Forwards events to a Splunk HTTP Event Collector (HEC) for each configured sync. onEvts takes a
 * snapshot of the syncs and renews or claims each target device through
 * driverManagedStateDistributor. For each device it holds, it submits an EvtsRunnable to the
 * executor, keyed by the device's unid. The runnable filters the events by account ancestry inside
 * a DB session and takes the HEC token from the device's externalSystemConfig password. It then
 * builds a newline-separated JSON body and hands the URL, token and body to
 * SplunkHecExternalSyncDriverInvokeHecClosure under runBlocking.
 */
package z9.drivers.externalsync.splunkhec

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import z9.config.SplunkHecExternalSyncDriverConfig
import z9.drivers.DriverBase
import z9.drivers.externalsync.ExternalSyncDriverBase
import z9.meta.ObjectModel
import z9.obfuscation.NoObfuscate
import z9.obfuscation.NoObfuscateReason
import z9.om.Account
import z9.om.dev.DevPlatform
import z9.om.evt.Evt
import z9.om.evt.EvtDevRef
import z9.om.externalsync.ExternalSyncDirection
import z9.om.externalsync.SplunkHecExternalSync
import z9.presentation.EvtStringFormat
import z9.presentation.StringFormatter
import z9.util.Logging
import z9.util.NullSafe
import z9.util.UnobfuscatedLoggerFactory
import z9.xml.ExternalSyncRef

/**
 * Binds the sync entity and config classes to the base driver, passing PLATFORM, NAME and logger
 * from the companion.
 */
@NoObfuscate(reason = NoObfuscateReason.REFLECTION)
class SplunkHecExternalSyncDriver : ExternalSyncDriverBase<SplunkHecExternalSync, SplunkHecExternalSyncDriverConfig>(
  SplunkHecExternalSync::class.java,
  SplunkHecExternalSyncDriverConfig::class.java, PLATFORM, NAME, logger) {

  override fun getNumExecutorThreads(): Int {
    // When numExecutorThreads is unset in the daemon config, a single executor thread is used.
    return daemonGlobals.daemonConfig.splunkHecExternalSyncDriverConfig.numExecutorThreads ?: 1
  }

  /**
   * Stops at the first failing check and returns false after logging the reason. A sync is
   * accepted only when it is enabled, flows TO_EXTERNAL_SYSTEM, and has an enabled device with a
   * non-blank address.
   */
  override fun validate(externalSync: SplunkHecExternalSync): Boolean {
    if (!externalSync.enabled) {
      logger.info("${logPrefix(externalSync)}validate: !enabled")
      return false
    }
    if (externalSync.syncDirection !== ExternalSyncDirection.TO_EXTERNAL_SYSTEM) {
      logger.info("${logPrefix(externalSync)}validate: syncDirection=${externalSync.syncDirection}")
      return false
    }//end if
    if (externalSync.externalSystemDev == null) {
      logger.info("${logPrefix(externalSync)}validate: no externalSystemDev")
      return false
    }//end if
    if (NullSafe.isNullOrBlank(externalSync.externalSystemDev!!.address)) {
      logger.info("${logPrefix(externalSync)}validate: externalSystemDev has null/blank address")
      return false
    }//end if
    if (!externalSync.externalSystemDev!!.enabled) {
      logger.info("${logPrefix(externalSync)}validate: externalSystemDev not enabled")
      return false
    }//end if
    return true
  }//end validate()

  private fun getUrl(externalSync: SplunkHecExternalSync): String {
    val https = externalSync.https ?: true
    val port = externalSync.port ?: if (https) 443 else 80
    val path = externalSync.path ?: "/services/collector/event"
    // Throws rather than returning a partial URL; invokeHec calls this on the executor thread.
    if (externalSync.externalSystemDev == null) throw IllegalArgumentException("no externalSystemDev")
    if (NullSafe.isNullOrBlank(externalSync.externalSystemDev!!.address)) throw IllegalArgumentException("externalSystemDev has null/blank address")
    var result = if (https) "https://" else "http://"
    result += externalSync.externalSystemDev!!.address
    result += ":$port"
    if (!path.startsWith("/")) {
      result += "/"
    }//end if
    result += path
    return result
  }//end getUrl()

  fun onEvts(evts: List<Evt>) {
    // Copies the values under the lock, so the loop below neither holds it while claiming or
    // submitting nor iterates a map that may change.
    val externalSyncsCopy = synchronized(externalSyncs) { externalSyncs.values.toList() }
    for (externalSync in externalSyncsCopy) {
      val externalSystemDev = externalSync.externalSystemDev
      if (externalSystemDev == null) {
        logger.warn("${logPrefix(externalSync)}onEvts: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
        continue
      }//end if
      val externalSystemDevRef = EvtDevRef(externalSystemDev)
      // Tries renewal first and falls back to claiming only when renewal fails; if both fail, this
      // sync is skipped for this batch.
      if (!driverManagedStateDistributor.renew(externalSystemDevRef, "onEvts")) {
        if (!driverManagedStateDistributor.claim(externalSystemDevRef, "onEvts")) {
          logger.info("${logPrefix(externalSync)}onEvts: skipping: could not renew or claim $externalSystemDevRef: ${ExternalSyncRef(externalSync)}")
          continue
        }//end if
      }//end if
      // Every runnable receives the same evts list, so the list must not be changed after this
      // call.
      executor!!.submit(externalSystemDev.unid, DriverBase.logPrefix(externalSystemDev), EvtsRunnable(externalSync, evts))
    }//end for
  }//end onEvts()

  private inner class EvtsRunnable(private val externalSync: SplunkHecExternalSync, private val evts: List<Evt>) : Runnable {
    override fun run() {
      try {
        onEvts_CorrectThread(externalSync, evts)
      } catch (t: Throwable) {
        logger.error("${logPrefix(externalSync)}$t", t)
        throw RuntimeException(t)
      }//end try/catch
    }//end run()
  }//end EvtsRunnable{}

  private fun onEvts_CorrectThread(externalSync: SplunkHecExternalSync, evts: List<Evt>) {
    val externalSystemDev = externalSync.externalSystemDev
    // Checked again because this runs later, on an executor thread.
    if (externalSystemDev == null) {
      logger.warn("${logPrefix(externalSync)}onEvts_CorrectThread: skipping: externalSystemDev == null: ${ExternalSyncRef(externalSync)}")
      return
    }//end if
    /* only pass Evts to matching Accounts */
    val filteredEvts: MutableList<Evt> = mutableListOf()
    // The session is closed in the finally block even if a load or get throws, and every Account
    // lookup happens while it is open.
    val session = dbFacade.openSession()
    try {
      var externalSyncAccount: Account? = externalSync.account
      var externalSystemDevAccount: Account? = externalSync.externalSystemDev?.account
      if (externalSyncAccount != null) {
        // Reloads the account by unid in this session so that it is compared as a session-bound
        // Account.
        externalSyncAccount = session.load(Account::class.java, externalSyncAccount.unid)
      }//end if
      if (externalSystemDevAccount != null) {
        externalSystemDevAccount = session.load(Account::class.java, externalSystemDevAccount.unid)
      }//end if
      for (evt in evts) {
        /* only send Evts to matching Accounts */
        var account: Account? = null
        // An Evt with no account ref keeps account null, and matchesAccount then compares null
        // unids.
        val evtAccountUnid = evt.evtAccountRef?.unid
        if (evtAccountUnid != null) {
          account = session.get(Account::class.java, evtAccountUnid)
          // A dangling account unid drops only this Evt; the rest of the batch continues.
          if (account == null) {
            logger.warn("${logPrefix(externalSync)}onEvts_CorrectThread: Evt has account unid $evtAccountUnid, but no Account found in DB. Skipping Evt: ${Logging.evtToString(evt)}")
            continue
          }//end if
        }//end if
        if (!matchesAccount(account, externalSyncAccount, externalSystemDevAccount)) {
          logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: does not match Account: ${Logging.evtToString(evt)}")
          continue
        }//end if
        filteredEvts.add(evt)
      }//end for
    } finally {
      dbFacade.closeSession(session)
    }//end try/finally
    if (filteredEvts.isEmpty()) return
    val token = externalSync.externalSystemDev?.externalSystemConfig?.password
    // A blank token drops the whole filtered batch for this sync.
    if (NullSafe.isNullOrBlank(token)) {
      logger.warn("${logPrefix(externalSync)}onEvts_CorrectThread: skipping: no HEC token (set externalSystemConfig password): ${ExternalSyncRef(externalSync)}")
      return
    }//end if
    val body = buildHecBody(externalSync, filteredEvts)
    logger.info("${logPrefix(externalSync)}onEvts_CorrectThread: hec body: $body")
    invokeHec(externalSync, token!!, body)
  }//end onEvts_CorrectThread()

  /**
   * Emits one compact JSON object per event, each followed by a newline. textFormat is true only
   * when the flag is exactly true, so null gives structured JSON. Each object gets the sourcetype,
   * which defaults to z9:event.
   */
  private fun buildHecBody(externalSync: SplunkHecExternalSync, evts: List<Evt>): String {
    val objectModel = daemonGlobals.dbMgr.objectModel
    val textFormat = NullSafe.equals(externalSync.textFormat, true)
    val stringFormatter = StringFormatter.INSTANCE(externalSync.language, daemonGlobals)
    val sourcetype = externalSync.sourcetype ?: "z9:event"
    val sb = StringBuilder()
    for (evt in evts) {
      val hecObject = JSONObject()
      if (textFormat) {
        hecObject.put("event", stringFormatter.evtToStr(evt, EvtStringFormat.SYSLOG, false))
      } else {
        hecObject.put("event", toJson(evt, objectModel!!))
      }//end if/else
      val hwDateTime = evt.hwDateTime
      if (hwDateTime != null) {
        /* seconds since epoch, with fractional milliseconds */
        hecObject.put("time", hwDateTime.millis.toDouble() / 1000.0)
      }//end if
      hecObject.put("sourcetype", sourcetype)
      // Index and source are written only when non-blank, so blank values are left out.
      if (!NullSafe.isNullOrBlank(externalSync.index)) hecObject.put("index", externalSync.index)
      if (!NullSafe.isNullOrBlank(externalSync.source)) hecObject.put("source", externalSync.source)
      val uuid = evt.uuid
      if (uuid != null) {
        val fields = JSONObject()
        // The event's uuid is added under fields as z9_uuid.
        fields.put("z9_uuid", uuid)
        hecObject.put("fields", fields)
      }//end if
      sb.append(hecObject.toString())
      sb.append("\n")
    }//end for
    return sb.toString()
  }//end buildHecBody()

  private fun toJson(evt: Evt, objectModel: ObjectModel): Any {
    // Converts the Evt to the object model's intermediate form and then to JSON.
    return objectModel.json().intermediateToJSON(objectModel.toIntermediate(evt, null, null))
  }//end toJson()

  private fun invokeHec(externalSync: SplunkHecExternalSync, token: String, body: String) {
    val url = getUrl(externalSync)
    logger.info("${logPrefix(externalSync)}url: $url")
    val ignoreSslErrors = externalSync.ignoreSslErrors ?: false
    // runBlocking blocks the executor thread until the closure finishes. This driver is passed
    // along with ignoreSslErrors, which defaults to false.
    runBlocking(block = SplunkHecExternalSyncDriverInvokeHecClosure(url, this, externalSync, ignoreSslErrors, body, token))
  }//end invokeHec()

  /**
   * The sync's account takes precedence, and the device's account is used only when the sync has
   * none. An event matches when its account, parent or grandparent has that unid. For example,
   * with event account C under B under A, a sync account of A matches, but an account one level
   * above A would not. With neither account set, every event passes.
   */
  private fun matchesAccount(evtAccount: Account?, externalSyncAccount: Account?, externalSystemDevAccount: Account?): Boolean {
    val evtAccountUnid = evtAccount?.unid
    val evtParentAccountUnid = evtAccount?.parent?.unid
    val evtGrandparentAccountUnid = evtAccount?.parent?.parent?.unid
    if (externalSyncAccount != null) {
      return NullSafe.equals(evtAccountUnid, externalSyncAccount.unid) ||
        NullSafe.equals(evtParentAccountUnid, externalSyncAccount.unid) ||
        NullSafe.equals(evtGrandparentAccountUnid, externalSyncAccount.unid)
    }//end if
    if (externalSystemDevAccount != null) {
      return NullSafe.equals(evtAccountUnid, externalSystemDevAccount.unid) ||
        NullSafe.equals(evtParentAccountUnid, externalSystemDevAccount.unid) ||
        NullSafe.equals(evtGrandparentAccountUnid, externalSystemDevAccount.unid)
    }//end if
    return true
  }//end matchesAccount()

  companion object {
    /**
     * Lives in the companion so it can be passed to the base constructor before the instance
     * exists.
     */
    internal val logger = UnobfuscatedLoggerFactory.getLogger(SplunkHecExternalSyncDriver::class.java, "z9.drivers.externalsync.splunkhec", "SplunkHecExternalSyncDriver")
    val PLATFORM = DevPlatform.EXTERNAL
    const val NAME = "Splunk HEC Driver"
    const val AUTHORIZATION_HEADER = "Authorization"
  }//end companion
}//end SplunkHecExternalSyncDriver{}
