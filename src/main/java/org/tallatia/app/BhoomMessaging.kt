/*
 * Turns incoming Firebase messages into system notifications. On Android 13 and later nothing is
 * shown without the notification permission. Otherwise the "tallatia_news" channel is created (on
 * Android 8 and later) before posting. Each notification opens MainActivity when tapped. Its title
 * and text come from the notification block, then the data map, then fixed defaults.
 */
package org.tallatia.app

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class BhoomMessaging : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) {
        // Without the permission the message is dropped silently and nothing is queued for later.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) return
        val manager = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // This runs on every message. Android treats creating an existing channel ID as a
            // no-op apart from name and description updates.
            manager.createNotificationChannel(NotificationChannel("tallatia_news", "BHOOM TV news", NotificationManager.IMPORTANCE_DEFAULT))
        }
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent
        // that launches MainActivity.
        val pending = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(this, "tallatia_news")
            .setSmallIcon(android.R.drawable.ic_dialog_info)
            .setContentTitle(message.notification?.title ?: message.data["title"] ?: "BHOOM TV")
            .setContentText(message.notification?.body ?: message.data["body"] ?: "New update")
            .setAutoCancel(true)
            .setContentIntent(pending)
            .build()
        // The ID is current milliseconds truncated to Int, so successive notifications usually get
        // distinct IDs and don't replace each other.
        manager.notify(System.currentTimeMillis().toInt(), notification)
    }
}
