/*
 * Receives Firebase Cloud Messaging callbacks for the app. A refreshed token is sent to the
 * backend through ApiRepository. Each incoming message is turned into a walkie, panic or
 * announcement notification through HacNotificationHelper. The choice follows the message's data
 * "type" value.
 */
package com.example.data.notifications

import android.util.Log
import com.example.data.repository.ApiRepository
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HacFirebaseMessagingService : FirebaseMessagingService() {

    /**
     * Lazy because applicationContext is not usable while the service is being constructed; the
     * repository is first built when a token arrives.
     */
    private val apiRepo by lazy { ApiRepository(applicationContext) }

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d("FCM", "New FCM Token received: $token")
        // Send the refreshed token to the backend
        CoroutineScope(Dispatchers.IO).launch {
            // A failed registration is only logged; this method makes no retry, so the backend
            // keeps the old token until the next refresh.
            try {
                apiRepo.registerDeviceToken(token)
            } catch (e: Exception) {
                Log.w("FCM", "Failed to send token to backend: ${e.message}")
            }
        }
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        Log.d("FCM", "FCM Message received from: ${remoteMessage.from}")

        // Fetch data / titles from either direct notification blocks or data payload
        val data = remoteMessage.data
        val notification = remoteMessage.notification

        // The notification block wins over the data payload, and the fixed text is used only when
        // both lack a title.
        val title = notification?.title ?: data["title"] ?: "Hac & Umre Bildirimi"
        val body = notification?.body ?: data["body"] ?: ""
        // A message with no "type" becomes "general" and falls into the else branch, shown as an
        // announcement.
        val actionType = data["type"] ?: "general"

        // Dispatch by notification type
        when (actionType) {
            "walkie" -> {
                val senderName = data["senderName"] ?: "Kafile Yetkilisi"
                val channel = data["channel"] ?: "KAFİLE"
                val role = data["role"] ?: "Yetkili"
                HacNotificationHelper.showWalkieNotification(applicationContext, senderName, role, channel)
            }
            "panic" -> {
                val pilgrimName = data["pilgrimName"] ?: "Hacı"
                val locationName = data["locationName"] ?: "Canlı Konum"
                // An absent phone becomes an empty string rather than null before reaching the
                // panic notification.
                val phone = data["phone"] ?: ""
                HacNotificationHelper.showPanicSosNotification(applicationContext, pilgrimName, locationName, phone)
            }
            "announcement" -> {
                HacNotificationHelper.showAnnouncementNotification(applicationContext, title, body)
            }
            else -> {
                // Unknown types are shown exactly like "announcement", using the same title and
                // body.
                HacNotificationHelper.showAnnouncementNotification(applicationContext, title, body)
            }
        }
    }
}
