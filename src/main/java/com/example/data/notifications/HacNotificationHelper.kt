/*
 * Posts the app's local notifications for walkie clips, SOS alerts, announcements and prayer
 * times. initChannels creates the four channels these notifications need on API 26 and later, so
 * it must run before the first post. Each public show method builds a title and text and passes
 * them to post with its channel and fixed id. post checks the notification grant, adds a tap
 * action that opens the app and then shows the notification.
 */
package com.example.data.notifications

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.example.R

/** Local notifications, one channel and one notification id per kind. */
object HacNotificationHelper {
    /**
     * Channel ids; each must match one created in initChannels, or the notification does not
     * appear on API 26+.
     */
    private const val CHANNEL_WALKIE = "walkie"
    private const val CHANNEL_SOS = "sos"
    private const val CHANNEL_ANNOUNCEMENTS = "announcements"
    private const val CHANNEL_PRAYER = "prayer"

    /**
     * One fixed id per kind, so a new notification of a kind replaces that kind's earlier one.
     */
    private const val ID_WALKIE = 1001
    private const val ID_SOS = 1002
    private const val ID_ANNOUNCEMENT = 1003
    private const val ID_PRAYER = 1004

    fun initChannels(context: Context) {
        // Channels exist only from API 26, and older versions use the builder's priority instead.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        // Creating a channel id that already exists keeps the user's settings for it, so this can
        // be called at every start.
        context.getSystemService(NotificationManager::class.java)?.createNotificationChannels(
            listOf(
                NotificationChannel(CHANNEL_WALKIE, "Telsiz", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_SOS, "Acil Durum (SOS)", NotificationManager.IMPORTANCE_HIGH),
                NotificationChannel(CHANNEL_ANNOUNCEMENTS, "Duyurular", NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CHANNEL_PRAYER, "Namaz Vakitleri", NotificationManager.IMPORTANCE_HIGH)
            )
        )
    }

    /**
     * Produces a title such as "📻 Telsiz: <sender> (<role>)".
     */
    fun showWalkieNotification(context: Context, senderName: String, role: String, channel: String) =
        post(context, CHANNEL_WALKIE, ID_WALKIE, "📻 Telsiz: $senderName ($role)", "$channel kanalında yeni sesli mesaj")

    /**
     * A blank phone leaves out the " • Tel:" part, so only the location is shown.
     */
    fun showPanicSosNotification(context: Context, pilgrimName: String, locationName: String, phone: String) =
        post(
            context, CHANNEL_SOS, ID_SOS, "🚨 ACİL DURUM: $pilgrimName",
            "Konum: $locationName" + if (phone.isNotBlank()) " • Tel: $phone" else ""
        )

    fun showAnnouncementNotification(context: Context, title: String, body: String) =
        post(context, CHANNEL_ANNOUNCEMENTS, ID_ANNOUNCEMENT, title, body)

    /**
     * Called by PrayerAlarmReceiver each time a prayer alarm fires.
     */
    fun showPrayerNotification(context: Context, prayerName: String) =
        post(context, CHANNEL_PRAYER, ID_PRAYER, "🕌 $prayerName Vakti", "$prayerName namazı vakti girdi.")

    /** Posts the notification, opening the app on tap; skipped without POST_NOTIFICATIONS on API 33+. */
    private fun post(context: Context, channelId: String, id: Int, title: String, text: String) {
        // Without the grant on API 33+, the notification is dropped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        ) return
        // If the package has no launch intent, the notification has no tap action.
        val openApp = context.packageManager.getLaunchIntentForPackage(context.packageName)?.let {
            // The notification id is the request code, so each kind keeps its own PendingIntent.
            // FLAG_IMMUTABLE is required from API 31.
            PendingIntent.getActivity(context, id, it, PendingIntent.FLAG_IMMUTABLE)
        }
        // BigTextStyle shows the full text when expanded, which suits long SOS and announcement
        // texts.
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(
                if (channelId == CHANNEL_ANNOUNCEMENTS) NotificationCompat.PRIORITY_DEFAULT
                else NotificationCompat.PRIORITY_HIGH
            )
            .setContentIntent(openApp)
            .setAutoCancel(true)
            .build()
        // Posting again with the same id updates the notification in place.
        NotificationManagerCompat.from(context).notify(id, notification)
    }
}
