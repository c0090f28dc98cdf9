/*
 * Schedules one wake-up alarm for each prayer time and re-arms each alarm when it fires.
 * scheduleAll turns each "HH:mm" string into its next occurrence and passes it to schedule, which
 * uses an exact AlarmManager call if allowed and an inexact one if not. The PendingIntent carries
 * the prayer name, its index and the planned trigger time to PrayerAlarmReceiver. The receiver
 * plays the ezan sound, posts the notification through HacNotificationHelper and calls schedule
 * again for the same index one day later. cancelAll rebuilds the same request codes to remove the
 * alarms.
 */
package com.example.data.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Build
import com.example.R
import com.example.data.models.PrayerTimes
import com.example.data.notifications.HacNotificationHelper
import java.util.Calendar

/** One alarm per prayer time, at its next occurrence; request code = index in [PRAYER_NAMES]. */
object PrayerAlarmScheduler {
    /**
     * Intent extra keys that pendingIntent writes and PrayerAlarmReceiver reads back.
     */
    internal const val EXTRA_PRAYER_NAME = "prayer_name"
    internal const val EXTRA_PRAYER_INDEX = "prayer_index"
    internal const val EXTRA_TRIGGER_AT = "trigger_at"
    /**
     * The order must match the list in scheduleAll, because the index is both the request code and
     * the lookup into these names.
     */
    private val PRAYER_NAMES = listOf("İmsak", "Güneş", "Öğle", "İkindi", "Akşam", "Yatsı")
    /**
     * Used with find, so the digits may sit inside a longer string; for example "05:12" yields
     * hour "05" and minute "12".
     */
    private val TIME = Regex("""(\d{1,2}):(\d{2})""")

    /**
     * A time that does not parse is skipped, and any alarm already set for that index stays as it
     * was.
     */
    fun scheduleAll(context: Context, times: PrayerTimes) {
        listOf(times.imsak, times.gunes, times.ogle, times.ikindi, times.aksam, times.yatsi)
            .forEachIndexed { index, time -> nextOccurrence(time)?.let { schedule(context, index, it) } }
    }

    /** Sets the alarm of prayer [index] at [triggerAt]; the receiver sets the next day's from there. */
    internal fun schedule(context: Context, index: Int, triggerAt: Long) {
        // With no alarm service nothing is scheduled and no error is reported.
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Before API 31 exact alarms need no grant; from API 31 on, canScheduleExactAlarms
        // decides.
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        val intent = pendingIntent(context, index, triggerAt)
        // The inexact fallback may fire somewhat later than triggerAt, even in Doze.
        if (exact) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
        else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
    }

    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Alarms are matched by request code and target component, not by extras, so the default
        // triggerAt of 0 still cancels every prayer alarm.
        PRAYER_NAMES.indices.forEach { alarmManager.cancel(pendingIntent(context, it)) }
    }

    /**
     * FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same request
     * code, so a reschedule also updates the carried trigger time.
     */
    private fun pendingIntent(context: Context, index: Int, triggerAt: Long = 0L): PendingIntent = PendingIntent.getBroadcast(
        context,
        index,
        Intent(context, PrayerAlarmReceiver::class.java).putExtra(EXTRA_PRAYER_NAME, PRAYER_NAMES[index])
            .putExtra(EXTRA_PRAYER_INDEX, index).putExtra(EXTRA_TRIGGER_AT, triggerAt),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    /** Epoch millis of the next "HH:mm" today, or tomorrow once it has passed; null if unreadable. */
    private fun nextOccurrence(time: String): Long? {
        val (hour, minute) = TIME.find(time)?.destructured ?: return null
        val now = Calendar.getInstance()
        val next = (now.clone() as Calendar).apply {
            set(Calendar.HOUR_OF_DAY, hour.toInt())
            set(Calendar.MINUTE, minute.toInt())
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
            // A time equal to or before now moves to tomorrow; at 14:30 "13:05" becomes 13:05 on
            // the next day, while "15:00" stays today.
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        return next.timeInMillis
    }
}

/** Fired by a prayer alarm: plays the ezan, shows the prayer notification and sets the next day's alarm. */
class PrayerAlarmReceiver : BroadcastReceiver() {
    /**
     * Runs when an alarm set by PrayerAlarmScheduler.schedule fires.
     */
    override fun onReceive(context: Context, intent: Intent) {
        // "Namaz" is the title fallback when the intent has no name extra.
        val prayerName = intent.getStringExtra(PrayerAlarmScheduler.EXTRA_PRAYER_NAME) ?: "Namaz"
        // If create returns null, no sound plays but the notification is still shown.
        MediaPlayer.create(context, R.raw.ezan)?.apply {
            // Frees the player once playback ends.
            setOnCompletionListener { it.release() }
            start()
        }
        HacNotificationHelper.showPrayerNotification(context, prayerName)
        // A missing index gives -1, and the alarm is then not re-armed.
        val index = intent.getIntExtra(PrayerAlarmScheduler.EXTRA_PRAYER_INDEX, -1)
        // Adding the day to the planned time rather than the delivery time keeps a late inexact
        // delivery from pushing every later alarm back; the current time is the fallback.
        val firedAt = intent.getLongExtra(PrayerAlarmScheduler.EXTRA_TRIGGER_AT, System.currentTimeMillis())
        // INTERVAL_DAY is 24 hours in milliseconds, so the next alarm is exactly 24 hours after
        // the planned trigger.
        if (index >= 0) PrayerAlarmScheduler.schedule(context, index, firedAt + AlarmManager.INTERVAL_DAY)
    }
}
