/*
 * Checks that FCM messages become notifications, that new tokens are stored and announced to the
 * page, and how the page asks for notification permission. Messages are built from Bundles the way
 * Firebase delivers them. Each notification is found by the id the service takes from the tag's
 * hashCode, with no notification tag.
 */
package com.jalvivo.app

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import android.provider.Settings
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 13-15: push messages, the push token, notifications on and off from the page.
@RunWith(RobolectricTestRunner::class)
class PushTest {
    private val nm get() = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    /**
     * Each access creates a fresh PushService through Robolectric, so onCreate has already run.
     */
    private val push get() = Robolectric.buildService(PushService::class.java).create().get()

    // A push as Firebase hands it over; the notification it posted, found by its tag.
    private fun receive(tag: String, vararg kv: Pair<String, String>): Notification? {
        push.onMessageReceived(RemoteMessage(Bundle().apply { putString("tag", tag); kv.forEach { putString(it.first, it.second) } }))
        return shadowOf(nm).getNotification(null, tag.hashCode())
    }

    /**
     * App created all three channels. A data message posts on main, pings the open page, and its
     * content intent loads its url when delivered as a new intent.
     */
    @Test fun pushShowsNotificationThatOpensItsUrl() {
        val c = launch()
        val a = c.get()
        listOf("main", "meet", "dl").forEach { assertNotNull(nm.getNotificationChannel(it)) }

        val n = receive("ord9", "title" to "طلب جديد", "body" to "5 طن قمح", "url" to "$site/orders/9")!!
        assertEquals("main", n.channelId)
        assertEquals("طلب جديد", n.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("5 طن قمح", n.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("window.__fiAlrChk&&window.__fiAlrChk()", a.shadowWeb.lastEvaluatedJavascript)
        c.newIntent(shadowOf(n.contentIntent).savedIntent)
        assertEquals("$site/orders/9", a.shadowWeb.lastLoadedUrl)

        // Keys under gcm.n. are read as well; this tag routes the message to the meet channel as a
        // call-category notification.
        receive("minv-3", "gcm.n.e" to "1", "gcm.n.title" to "دعوة", "gcm.n.body" to "اجتماع")!!.let {
            assertEquals("meet", it.channelId); assertEquals(Notification.CATEGORY_CALL, it.category)
            assertEquals("دعوة", it.extras.getString(Notification.EXTRA_TITLE))
        }
        // A message without a title falls back to the app's name.
        assertEquals(a.getString(R.string.app_name), receive("x", "body" to "x")!!.extras.getString(Notification.EXTRA_TITLE))

        // With notifications disabled, nothing is posted.
        shadowOf(nm).setNotificationsEnabled(false)
        assertEquals(null, receive("t", "title" to "t"))
    }

    /**
     * onNewToken stores the token and pings the page; the bridge returns the stored token only
     * while the page is on the site.
     */
    @Test fun newTokenIsKeptAndReadByThePage() {
        val a = launch().get()
        a.onPage("$site/")
        push.onNewToken("tok-1")
        assertEquals("window.__fiFcmNew&&window.__fiFcmNew()", a.shadowWeb.lastEvaluatedJavascript)
        assertEquals("tok-1", a.bridge.fcmToken())
        a.onPage("https://other.example/")
        assertEquals("", a.bridge.fcmToken())
    }

    /**
     * The first on-site page start asks for POST_NOTIFICATIONS and fires finotif after the answer.
     * A later launch does not ask on page start. There, askNotif opens the app's notification
     * settings until a rationale applies, and after that it requests the permission again.
     */
    @Test fun pageTurnsNotificationsOnOnceThenThroughSettings() {
        val a = launch(notifAllowed = false).get()
        a.onPage("$site/")
        assertArrayEquals(arrayOf(POST_NOTIFICATIONS), shadowOf(a).lastRequestedPermission.requestedPermissions)
        a.answerPermissions()
        assertEquals("window.dispatchEvent(new Event('finotif'))", a.shadowWeb.lastEvaluatedJavascript)

        val b = launch(notifAllowed = false).get()
        b.onPage("$site/")
        assertEquals(null, shadowOf(b).nextStartedActivityForResult)
        b.bridge.askNotif()
        shadowOf(b).nextStartedActivity.let {
            assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, it.action)
            assertEquals(app.packageName, it.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        }
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(POST_NOTIFICATIONS, true)
        b.bridge.askNotif()
        b.answerPermissions(POST_NOTIFICATIONS)
        assertEquals("window.dispatchEvent(new Event('finotif'))", b.shadowWeb.lastEvaluatedJavascript)
        assertTrue(b.bridge.notifEnabled())
        shadowOf(nm).setNotificationsEnabled(false)
        assertFalse(b.bridge.notifEnabled())
    }
}
