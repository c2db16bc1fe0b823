/*
 * Keeps an in-memory map of enabled external-sync records of one entity class, loaded through
 * Hibernate and refreshed when the database reports changes. run checks the license and platform,
 * reads the config, builds a round-robin executor and loads every enabled record in one session.
 * It then fetches the state distributor and calls the change hook once. onDbChanges runs on the
 * notifying thread, picks out relevant classes and hands the batch to the executor, where the
 * changed unids are reloaded and the hook is called again. stop must come before join; subclasses
 * may override the thread count, validate and the change hook.
 */
package z9.drivers.externalsync

import net.jcip.annotations.GuardedBy
import org.apache.logging.log4j.Logger
import org.hibernate.Criteria
import org.hibernate.Session
import org.hibernate.criterion.Restrictions
import z9.config.DriverConfig
import z9.config.Z9DaemonConfig
import z9.daemon.Z9DaemonGlobals
import z9.db.DbChange
import z9.db.DbFacade
import z9.drivers.DriverBase
import z9.drivers.RoundRobinScheduledExecutorService
import z9.drivers.apisync.DriverManagedStateDistributor
import z9.license.LicenseFacade
import z9.meta.ObjectModel
import z9.om.dev.DevPlatform
import z9.om.externalsync.ExternalSync
import z9.platform.DevPlatformMgr
import z9.util.Logging
import z9.util.Strings
import z9.xml.ExternalSyncRef

/**
 * T is the Hibernate entity that is queried and cached; TCONFIG is the driver config class whose
 * changes count as relevant in onDbChanges.
 */
abstract class ExternalSyncDriverBase<T : ExternalSync, TCONFIG : DriverConfig>(
    private val externalSyncClass: Class<T>,
    private val driverConfigClass: Class<TCONFIG>, private val platform: DevPlatform,
    private val name: String, private val logger: Logger
) : DriverBase(logger) {
    var threadGroup: ThreadGroup? = null
    var daemonConfig: Z9DaemonConfig? = null
    var driverConfig: TCONFIG? = null
    var executor: RoundRobinScheduledExecutorService? = null

    /**
     * Keyed by unid and locked on itself. Because it is a LinkedHashMap, a reloaded record is
     * removed and re-put, so it moves to the end of the iteration order.
     */
    @GuardedBy("externalSyncs")
    val externalSyncs: MutableMap<Int, T> = LinkedHashMap<Int, T>()

    lateinit var driverManagedStateDistributor: DriverManagedStateDistributor

    /**
     * Volatile so that join and later stop calls on other threads see the flag once stop has set
     * it.
     */
    @Volatile
    private var stopping = false
    override fun run(daemonGlobals: Z9DaemonGlobals, threadGroup: ThreadGroup) {
        LicenseFacade.verifyDevPlatformForDriver(platform)
        DevPlatformMgr.verifyDevPlatformsContains(platform)
        val start = System.currentTimeMillis()
        logger.info(String.format("Starting %s", name))
        daemonConfig = daemonGlobals.daemonConfig
        // Looked up by the runtime subclass name, not by this base class. The cast is unchecked,
        // so a config of the wrong type would fail only when it is used as TCONFIG.
        driverConfig = daemonGlobals.daemonConfig.getDriverConfig(javaClass.getName()) as TCONFIG
        dbFacade = DbFacade(logger, daemonGlobals)
        this.daemonGlobals = daemonGlobals
        this.threadGroup = threadGroup
        val numExecutorThreads = getNumExecutorThreads()
        if (numExecutorThreads > 1 && logger.isDebugEnabled()) logger.debug("numExecutorThreads: " + numExecutorThreads)
        executor = RoundRobinScheduledExecutorService(threadGroup, "<" + name + ">", numExecutorThreads)
        val session = dbFacade.openSession()
        try {
            logger.info("loadExternalSyncs...")
            // A null unid set means a full load with no filtering.
            loadExternalSyncs(session, null)
            logger.info("loadExternalSyncs.")
        } finally {
            dbFacade.closeSession(session)
        }
        // This is lateinit, so reading it before run gets this far throws.
        driverManagedStateDistributor = daemonGlobals.driverCoordinator.getDriverManagedStateDistributor(
            platform,
            javaClass.getName()
        )
        // Called after the initial load so subclasses can act on the first set of records.
        onExternalSyncsChanged_CorrectThread()
        logger.info(String.format("Started %s in %s", name, Logging.formatElapsedTime(start)))
    }

    open fun getNumExecutorThreads(): Int {
        return 1
    }

    override fun stop() {
        // Any call after the first returns at once without touching the executor again.
        if (stopping) return
        stopping = true
        val start = System.currentTimeMillis()
        logger.info(String.format("Stopping %s...", name))
        try {
            if (executor != null) {
                if (logger.isDebugEnabled()) logger.debug("shutting down scheduledExecutorService")
                executor!!.shutdownNow()
            }
        } catch (x: Exception) {
            logger.warn(x, x)
        }
        logger.info(String.format("Stopped %s in %s.", name, Logging.formatElapsedTime(start)))
    }

    override fun join(millis: Int) {
        // Throws IllegalStateException unless stop has already been called.
        check(stopping) { "Not stopping" }
        if (executor != null) executor!!.join(millis)
    }

    override fun getThreads(): List<Thread>? {
        return if (executor != null) executor!!.allThreads else null
    }

    open fun onExternalSyncsChanged_CorrectThread() {}
    /**
     * Removes the selected entries and then queries again, so a record that was disabled or
     * deleted stays out. For example, changed {5, 9} where only 5 is still enabled leaves 5
     * re-added and 9 gone. A null set clears and reloads everything.
     */
    private fun reloadExternalSyncs(session: Session, changedUnids: Set<Int>?) {
        if (logger.isDebugEnabled()) logger.debug(
            "reloadExternalSyncs: " + (if (changedUnids == null) "ALL" else Strings.collectionToString(
                changedUnids
            ))
        )
        val changedExternalSyncs: MutableList<T> = ArrayList<T>()
        synchronized(externalSyncs) {
            for (p in externalSyncs.values) {
                if (changedUnids != null && !changedUnids.contains(p.unid)) continue
                changedExternalSyncs.add(p)
            }
            if (logger.isDebugEnabled()) logger.debug(
                "reloadExternalSyncs: removing: " + (if (changedUnids == null) "ALL" else Strings.collectionToString(
                    changedUnids
                ))
            )
            // The changed entries are collected first and removed afterwards, so the map is not
            // modified while its values are being iterated.
            for (changedExternalSync in changedExternalSyncs) externalSyncs.remove(changedExternalSync.unid)
        }
        // This runs outside the lock, so other threads can briefly see the map without the changed
        // entries until loading puts them back.
        loadExternalSyncs(session, changedUnids)
    }

    private fun loadExternalSyncs(session: Session, changedUnids: Set<Int>?) {
        if (changedUnids != null) {
            if (logger.isDebugEnabled()) logger.debug("loadExternalSyncs: " + Strings.collectionToString(
                changedUnids
            ))
        } else {
            if (logger.isDebugEnabled()) logger.debug("loadExternalSyncs")
        }
        val externalSyncCriteria: Criteria = session.createCriteria(externalSyncClass)
        externalSyncCriteria.add(Restrictions.eq("enabled", true))
        val externalSyncsToAdd: MutableSet<T> = LinkedHashSet<T>()
        // Every enabled row is fetched and then filtered by unid in memory. If the query returns
        // 1, 5 and 7 and the changed set is {5}, only 5 passes.
        val externalSyncs = externalSyncCriteria.list() as List<T>
        if (logger.isDebugEnabled()) logger.debug("loadExternalSyncs: list returned " + externalSyncs.size + " " + externalSyncClass.getSimpleName())
        for (externalSync in externalSyncs) {
            if (changedUnids != null && !changedUnids.contains(externalSync.unid)) {
                if (logger.isDebugEnabled()) logger.debug(
                    "loadExternalSyncs: skipping: changedUnids != null && !changedUnids.contains(externalSync.getUnid()): " + ExternalSyncRef(
                        externalSync
                    )
                )
                continue
            }
            if (!externalSync.enabled) {
                if (logger.isDebugEnabled()) logger.debug(
                    "loadExternalSyncs: skipping: !externalSync.getEnabled(): " + ExternalSyncRef(
                        externalSync
                    )
                )
                continue
            }
            // A record rejected by validate is not added. During a reload it has already been
            // removed, so it drops out of the map.
            if (!validate(externalSync)) {
                if (logger.isDebugEnabled()) logger.debug(
                    "loadExternalSyncs: skipping: validate returned false: " + ExternalSyncRef(
                        externalSync
                    )
                )
                continue
            }
            val om: ObjectModel = daemonGlobals.dbMgr.getObjectModel()
            // The related objects are loaded while the caller's session is still open, before the
            // record is added to the map.
            fullyLoad(om, externalSync)
            externalSyncsToAdd.add(externalSync)
        }
        var total: Int = 0
        // put replaces any entry with the same unid.
        synchronized(this.externalSyncs) {
            for (externalSync in externalSyncsToAdd) {
                if (logger.isDebugEnabled()) logger.debug(
                    "loadExternalSyncs: adding " + externalSyncClass.getSimpleName() + ": " + ExternalSyncRef(
                        externalSync
                    )
                )
                this.externalSyncs.put(externalSync.unid, externalSync)
                if (logger.isDebugEnabled()) logger.debug(
                    String.format(
                        "loadExternalSyncs: %s: %s",
                        externalSyncClass.getSimpleName(), ExternalSyncRef(externalSync)
                    )
                )
            }
            // Counts the whole map, not just the records added by this call.
            total = this.externalSyncs.size
        }
        logger.info(String.format("loadExternalSyncs: %d total %s", total, externalSyncClass.getSimpleName()))
    }

    open fun validate(externalSync: T): Boolean {
        return true
    }

    /**
     * Covers the record, its external system device, its account and that account's direct
     * children; deeper descendants are not visited here.
     */
    private fun fullyLoad(om: ObjectModel, externalSync: T?) {
        if (externalSync == null) return
        om.fullyLoad(externalSync)
        if (externalSync.externalSystemDev != null) om.fullyLoad(externalSync.externalSystemDev)
        if (externalSync.account != null) {
            om.fullyLoad(externalSync.account)
            for (childAccount in externalSync.account.children) om.fullyLoad(
                childAccount
            )
        }
    }

    /**
     * Appends the class simple name and record name to the account prefix, for example "[FooSync
     * 'Main'] ".
     */
    fun logPrefix(externalSync: T): String {
        var ret: String = logPrefix(externalSync.account)
        ret += String.format(
            "[%s '%s'] ",
            externalSyncClass.getSimpleName(),
            externalSync.name
        )
        return ret
    }

    override fun onDbChanges(changes: List<DbChange>) {
        var relevant = false
        for (change in changes) {
            // This is exact class equality, so a subclass of either class does not match.
            if (change.clazz == driverConfigClass) {
                relevant = true
                logger.info("onDbChanges: " + driverConfigClass.getSimpleName() + " change: " + change)
            } else if (change.clazz == externalSyncClass) {
                relevant = true
                logger.info("onDbChanges: " + externalSyncClass.getSimpleName() + " change: " + change)
            }
        }
        // The full batch is passed on, unfiltered. A batch holding only driver-config changes
        // still schedules a task, which finds no sync changes and does not call the hook. The
        // executor must exist, so this throws if run has not set it.
        if (relevant) executor!!.submit<Void>(null, DbChangesRunnable(changes))
    }

    /**
     * Logs any failure and rethrows it wrapped, so it also reaches the executor.
     */
    private inner class DbChangesRunnable(private val changes: List<DbChange>) : Runnable {
        override fun run() {
            try {
                onDbChanges_CorrectThread(changes)
            } catch (t: Throwable) {
                logger.error(t, t)
                throw RuntimeException(t)
            }
        }
    }

    private fun onDbChanges_CorrectThread(changes: List<DbChange>) {
        var anyChanged = false
        val externalSyncChanges: MutableList<DbChange> = ArrayList<DbChange>()
        for (change in changes) {
            if (change.clazz == externalSyncClass) {
                externalSyncChanges.add(change)
                logger.info("onDbChanges: " + externalSyncClass.getSimpleName() + " change: " + change)
            }
        }
        val session = dbFacade.openSession()
        try {
            val reloadSelectedExternalSyncUnids: MutableSet<Int> = LinkedHashSet<Int>()
            // Unids are gathered into a set, so several changes to the same record lead to one
            // reload.
            if (!externalSyncChanges.isEmpty()) {
                logger.info("externalSyncChanges: " + externalSyncChanges.size)
                for (c in externalSyncChanges) {
                    val unid: Int = c.unid
                    reloadSelectedExternalSyncUnids.add(unid)
                }
            }
            if (!reloadSelectedExternalSyncUnids.isEmpty()) {
                logger.info("Reloading ExternalSyncs from db: " + Strings.collectionToString(reloadSelectedExternalSyncUnids))
                reloadExternalSyncs(session, reloadSelectedExternalSyncUnids)
                anyChanged = true
            }
        } catch (t: Throwable) {
            logger.error(t, t)
            throw RuntimeException(t)
        } finally {
            dbFacade.closeSession(session)
        }
        // Called only after the session is closed, and only when some sync record was reloaded.
        if (anyChanged) onExternalSyncsChanged_CorrectThread()
    }

    override fun healthCheck() {
        super.healthCheck()
        // The executor must exist, so a health check before run throws.
        healthCheck(executor!!)
    }
}
