/*
 * Receives Firebase Cloud Messaging events: new tokens go to App.saveToken, and each message is
 * shown as a notification and also triggers a refresh call into the page through MainActivity.js.
 * show() picks the channel, sound and category from the message tag, and derives the notification
 * id from the tag so repeated tags replace one another. Tapping the notification reopens
 * MainActivity with the message URL.
 */
package com.jalvivo.app

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

// FCM message handler. Shows pushes as Android notifications and, on every
// incoming message, asks the WebView to refresh its alerts.
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        App.saveToken(applicationContext, token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        // The data payload wins; the notification block and app name are fallbacks.
        val d = msg.data
        // Title falls back from data to the notification block to the app name; body falls back to
        // "".
        val title = d["title"] ?: msg.notification?.title ?: getString(R.string.app_name)
        val body = d["body"] ?: msg.notification?.body ?: ""
        show(title, body, d["url"] ?: "", d["tag"] ?: "")

        // Ask the site to refresh the conversation/notification list now.
        MainActivity.js("window.__fiAlrChk&&window.__fiAlrChk()")
    }

    private fun show(title: String, body: String, url: String, tag: String) {
        val nm = NotificationManagerCompat.from(this)
        if (!nm.areNotificationsEnabled()) return
        // Any tag containing "meet", "minv" or "mrec", e.g. "minv42", is treated as a call and
        // goes to the "meet" channel.
        val isCall = Regex("meet|minv|mrec").containsMatchIn(tag)
        // Messages with the same tag share one id and replace each other; untagged ones use the
        // clock masked to a non-negative 31-bit int, so each gets its own notification.
        val id = if (tag.isNotEmpty()) tag.hashCode() else (System.currentTimeMillis() and 0x7FFFFFFF).toInt()
        val open = Intent(this, MainActivity::class.java).apply {
            // SINGLE_TOP reuses a running MainActivity instead of stacking a new one; EXTRA_URL is
            // "" when the message had no url.
            putExtra(MainActivity.EXTRA_URL, url); addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        // The id doubles as request code, so PendingIntents for different ids stay separate, while
        // UPDATE_CURRENT refreshes the URL for a repeated tag.
        val pi = PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(this, if (isCall) "meet" else "main")
            .setSmallIcon(R.drawable.ic_notif).setColor(ContextCompat.getColor(this, R.color.brand2))
            .setContentTitle(title).setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true).setContentIntent(pi)
            .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(
                if (isCall) NotificationCompat.CATEGORY_CALL else NotificationCompat.CATEGORY_MESSAGE)
            // Green LED; call pushes get no default sound/vibration.
            .setLights(Color.GREEN, 800, 1600)
            .setDefaults(if (isCall) 0 else NotificationCompat.DEFAULT_ALL)
            .build()
        // A missing notification permission makes notify throw; the push is then dropped silently.
        try { nm.notify(id, n) } catch (_: SecurityException) {}
    }
}
