/*
 * Checks push handling in BhoomMessaging, the app's Firebase Messaging service, through what it
 * posts to the shadow NotificationManager. The first test takes the full route: a c2dm broadcast
 * reaches Firebase's receiver, which starts the messaging service, and the test catches that start
 * intent and runs the service with it. The second calls onMessageReceived directly to check which
 * title and body win, and that nothing is posted without permission. idle polls the main looper
 * because delivery and posting are asynchronous.
 */
package org.tallatia.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Push notifications: BhoomMessaging behind Firebase Messaging's own receiver and service. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Read fresh on each access, so it includes anything posted since the last look.
     */
    private val notifications: List<Notification> get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
    /**
     * For a missing key, Kotlin's toString on null gives "null" instead of throwing.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    private fun idle(until: () -> Boolean) {
        // At most 200 rounds of 25 ms, about five seconds. It returns quietly on timeout, so the
        // assertion after it reports the failure.
        repeat(200) { if (until()) return; Thread.sleep(25); shadowOf(Looper.getMainLooper()).idle() }
    }

    @Test
    fun deliveredMessagePostsNotificationThatOpensTheApp() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // As Play services delivers a high-priority message: the c2dm broadcast to Firebase's
        // receiver, which queues it and starts the app's messaging service.
        app.sendBroadcast(
            Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.packageName).addFlags(Intent.FLAG_RECEIVER_FOREGROUND)
                .putExtra("google.message_id", "m-1").putExtra("gcm.n.e", "1")
                .putExtra("gcm.n.title", "Match tonight").putExtra("gcm.n.body", "Goal Arena at 8"),
        )
        var started: Intent? = null
        // Drains started services until Firebase's MESSAGING_EVENT intent turns up. Other started
        // services are consumed and skipped.
        idle { started = generateSequence { shadowOf(app).nextStartedService }.firstOrNull { it.action == "com.google.firebase.MESSAGING_EVENT" }; started != null }
        // Robolectric does not run started services by itself, so the service is built with that
        // exact intent and started by hand.
        Robolectric.buildService(BhoomMessaging::class.java, started).create().startCommand(0, 1)
        idle { notifications.isNotEmpty() }
        val posted = notifications.single()
        assertEquals("tallatia_news", posted.channelId)
        assertEquals("Match tonight", posted.text(Notification.EXTRA_TITLE))
        assertEquals("Goal Arena at 8", posted.text(Notification.EXTRA_TEXT))
        // The content intent must target MainActivity, so tapping the notification opens the app.
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component?.className)
    }

    @Test
    fun textFallsBackToDataThenDefaultsAndNeedsPermission() {
        // Built without an intent and called directly, skipping the broadcast route.
        val service = Robolectric.buildService(BhoomMessaging::class.java).create().get()
        // The notification id is the current millisecond, so the messages are spaced apart.
        fun receive(vararg extras: Pair<String, String>) {
            Thread.sleep(5)
            service.onMessageReceived(RemoteMessage(Bundle().apply { extras.forEach { putString(it.first, it.second) } }))
        }
        receive("title" to "Data title", "body" to "Data body")
        assertTrue("nothing is posted without POST_NOTIFICATIONS", notifications.isEmpty())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With gcm.n.e set, the notification block's title wins over the data title, but the
        // missing block body falls back to the data body. A message with no fields gets the
        // defaults.
        receive("gcm.n.e" to "1", "gcm.n.title" to "Block title", "title" to "Data title", "body" to "Data body")
        receive("title" to "Data title", "body" to "Data body")
        receive()
        // A set is compared, so post order and ids are not checked.
        assertEquals(
            setOf("Block title" to "Data body", "Data title" to "Data body", "BHOOM TV" to "New update"),
            notifications.map { it.text(Notification.EXTRA_TITLE) to it.text(Notification.EXTRA_TEXT) }.toSet(),
        )
    }
}
