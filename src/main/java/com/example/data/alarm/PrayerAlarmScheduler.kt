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
    internal const val EXTRA_PRAYER_NAME = "prayer_name"
    private val PRAYER_NAMES = listOf("İmsak", "Güneş", "Öğle", "İkindi", "Akşam", "Yatsı")
    private val TIME = Regex("""(\d{1,2}):(\d{2})""")

    fun scheduleAll(context: Context, times: PrayerTimes) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val exact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()
        listOf(times.imsak, times.gunes, times.ogle, times.ikindi, times.aksam, times.yatsi)
            .forEachIndexed { index, time ->
                val triggerAt = nextOccurrence(time) ?: return@forEachIndexed
                val intent = pendingIntent(context, index)
                if (exact) alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
                else alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, intent)
            }
    }

    fun cancelAll(context: Context) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        PRAYER_NAMES.indices.forEach { alarmManager.cancel(pendingIntent(context, it)) }
    }

    private fun pendingIntent(context: Context, index: Int): PendingIntent = PendingIntent.getBroadcast(
        context,
        index,
        Intent(context, PrayerAlarmReceiver::class.java).putExtra(EXTRA_PRAYER_NAME, PRAYER_NAMES[index]),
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
            if (!after(now)) add(Calendar.DAY_OF_MONTH, 1)
        }
        return next.timeInMillis
    }
}

/** Fired by a prayer alarm: plays the ezan and shows the prayer notification. */
class PrayerAlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prayerName = intent.getStringExtra(PrayerAlarmScheduler.EXTRA_PRAYER_NAME) ?: "Namaz"
        MediaPlayer.create(context, R.raw.ezan)?.apply {
            setOnCompletionListener { it.release() }
            start()
        }
        HacNotificationHelper.showPrayerNotification(context, prayerName)
    }
}
