/*
 * Keeps one exact wake-up alarm per active formula can, aimed at a FormulaExpiryReceiver
 * broadcast, and tracks two string sets in private shared preferences: which item ids are armed
 * and which item/expiry keys have already fired. rescheduleAllNow, serialized by a mutex, cancels
 * every id armed last time, reloads active formula rows from the database and re-arms those with a
 * known notify time and no fired key yet. markFired is the other writer of that state: it adds the
 * key and drops the id from the armed set. One shared instance comes from get, and reschedule runs
 * the whole pass on a background IO scope.
 */
package com.cyvador.bubbook.data.inventory

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.cyvador.bubbook.data.babies.BabyDatabase
import com.cyvador.bubbook.data.diagnostics.AppLog
import com.cyvador.bubbook.data.diagnostics.Breadcrumbs
import com.cyvador.bubbook.data.reminders.ReminderScheduler
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Schedules / reschedules the exact "formula expiring" local notifications, one alarm per
 * active formula item. Expiry is recomputed on demand via [FormulaExpiry.expiryDate], and
 * [rescheduleAllNow] reads every [HouseholdSupplyDao.getActiveFormula] row.
 *
 * Fired dedupe is keyed by `"<itemId>:<expiryDate>"` so a fresh expiry date for the same can
 * fires again, while re-marking the same date stays a no-op.
 */
class FormulaExpiryScheduler(private val appContext: Context) {

    /**
     * The SupervisorJob keeps one failed pass from cancelling the scope, so later reschedule calls
     * still launch.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Serializes whole passes so two concurrent reschedules can't interleave their cancel and
     * re-arm steps and overwrite each other's scheduled set.
     */
    private val mutex = Mutex()
    private val dao = BabyDatabase.getDatabase(appContext).householdSupplyDao()
    private val prefs = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Fire-and-forget reschedule on the IO scope. */
    fun reschedule() {
        scope.launch { rescheduleAllNow() }
    }

    /** Cancel everything previously scheduled and re-arm one alarm per not-yet-fired expiry. */
    suspend fun rescheduleAllNow() = mutex.withLock {
        val items = dao.getActiveFormula()
        val prevScheduled = (prefs.getStringSet(KEY_SCHEDULED, emptySet()) ?: emptySet()).toMutableSet()
        val fired = prefs.getStringSet(KEY_FIRED, emptySet()) ?: emptySet()
        val nowScheduled = mutableSetOf<String>()
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()

        // Everything from the last pass is cancelled first, so items that were deleted, used up or
        // lost their expiry keep no stale alarm.
        for (id in prevScheduled) {
            cancel(UUID.fromString(id))
        }

        for (item in items) {
            // Rows with no computable expiry or notify time are skipped and so have no alarm after
            // this pass.
            val expiry = FormulaExpiry.expiryDate(item) ?: continue
            val notifyAt = FormulaExpiry.notifyAtMillis(expiry, now, zone) ?: continue
            val key = firedKey(item.id, expiry.toString())
            // The key includes the expiry date, so an item that already fired for one date is
            // skipped, but a changed expiry gives a new key and is armed again.
            if (key in fired) continue
            // A notify time already past is moved to 1.5 s from now so an overdue expiry still
            // notifies, e.g. notifyAt = now − 60000 becomes now + 1500.
            val scheduledAt = if (notifyAt > now) notifyAt else now + 1500
            // Only ids whose alarm was actually set are recorded, so an item skipped for missing
            // permission is not in the next pass's cancel list.
            if (schedule(item.id, scheduledAt, expiry.toString())) nowScheduled.add(item.id.toString())
        }

        // Replaces the stored set wholesale; apply writes asynchronously.
        prefs.edit().putStringSet(KEY_SCHEDULED, nowScheduled).apply()
    }

    /** Mark a formula expiry notification as fired (dedupe key = itemId + expiry date). */
    fun markFired(itemId: UUID, expiry: String) = synchronized(this) {
        // Adds the fired key and removes the id from the scheduled set in one edit, so the next
        // pass neither re-arms nor tries to cancel it.
        val key = firedKey(itemId, expiry)
        val fired = (prefs.getStringSet(KEY_FIRED, emptySet()) ?: emptySet()).toMutableSet().also { it.add(key) }
        val scheduled = (prefs.getStringSet(KEY_SCHEDULED, emptySet()) ?: emptySet()).toMutableSet().also { it.remove(itemId.toString()) }
        prefs.edit().putStringSet(KEY_FIRED, fired).putStringSet(KEY_SCHEDULED, scheduled).apply()
    }

    /**
     * Returns false without scheduling when ReminderScheduler.canScheduleExact denies exact
     * alarms, logging and leaving a breadcrumb; RTC_WAKEUP with setExactAndAllowWhileIdle fires at
     * wall-clock time even while the device idles.
     */
    private fun schedule(itemId: UUID, atMillis: Long, expiry: String): Boolean {
        val am = appContext.getSystemService(AlarmManager::class.java)
        if (!ReminderScheduler.canScheduleExact(am!!)) {
            AppLog.w(TAG, "无精确闹钟权限，跳过奶粉到期")
            Breadcrumbs.record("formula_exact_alarm_denied", mapOf("item" to itemId.toString()))
            return false
        }
        val pi = pending(itemId, expiry, create = true)
            ?: error("无法创建奶粉到期 PendingIntent")
        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMillis, pi)
        return true
    }

    private fun cancel(itemId: UUID) {
        val am = appContext.getSystemService(AlarmManager::class.java)!!
        // FLAG_NO_CREATE only looks up an existing PendingIntent; null means nothing is armed for
        // this item.
        val pi = pending(itemId, expiry = null, create = false) ?: return
        am.cancel(pi)
        // Cancelling the PendingIntent too makes later NO_CREATE lookups return null.
        pi.cancel()
    }

    /**
     * PendingIntent matching compares action, data URI, component and request code but not extras,
     * so cancel finds the alarm without the expiry; the per-item URI and itemId.hashCode() keep
     * items apart, and FLAG_UPDATE_CURRENT swaps in the new expiry extra.
     */
    private fun pending(itemId: UUID, expiry: String?, create: Boolean): PendingIntent? {
        val intent = Intent(appContext, FormulaExpiryReceiver::class.java).apply {
            action = "com.cyvador.bubbook.FORMULA_EXPIRY"
            data = Uri.parse("mybabysitter://formula-expiry/$itemId")
            putExtra(EXTRA_ITEM_ID, itemId.toString())
            if (expiry != null) putExtra(EXTRA_EXPIRY, expiry)
        }
        val mutability = if (create) PendingIntent.FLAG_UPDATE_CURRENT else PendingIntent.FLAG_NO_CREATE
        return PendingIntent.getBroadcast(
            appContext,
            itemId.hashCode(),
            intent,
            mutability or PendingIntent.FLAG_IMMUTABLE
        )
    }

    companion object {
        private const val TAG = "FormulaExpiryScheduler"
        const val EXTRA_ITEM_ID = "item_id"
        const val EXTRA_EXPIRY = "expiry"
        private const val PREFS = "formula_expiry"
        private const val KEY_SCHEDULED = "scheduled"
        private const val KEY_FIRED = "fired"

        /**
         * Produces "<uuid>:<expiry>", the format used both when skipping and when marking fired.
         */
        fun firedKey(itemId: UUID, expiry: String) = "$itemId:$expiry"

        @Volatile private var instance: FormulaExpiryScheduler? = null

        /**
         * Double-checked locking over the volatile field; applicationContext keeps the singleton
         * from holding a shorter-lived context.
         */
        fun get(context: Context): FormulaExpiryScheduler =
            instance ?: synchronized(this) {
                instance ?: FormulaExpiryScheduler(context.applicationContext).also { instance = it }
            }

        /**
         * Clears the singleton so a test's next get builds a fresh instance.
         */
        internal fun resetForTest() {
            instance = null
        }
    }
}
