package com.jalvivo.app

import android.webkit.JavascriptInterface
import androidx.core.app.NotificationManagerCompat

// window.FarmInNative: what the page may ask of the app. JS calls arrive on a background thread,
// and each acts only while the page on screen is on the site's domain or one of its subdomains.
class Bridge(private val a: MainActivity) {

    private fun ui(f: () -> Unit) { if (a.onSite()) a.runOnUiThread(f) }

    // Files.share and Files.saveB64 decode off the UI thread and post their UI work themselves.
    @JavascriptInterface fun share(json: String) { if (a.onSite()) Files.share(a, json) }

    @JavascriptInterface fun saveFile(name: String, mime: String, b64: String) { if (a.onSite()) Files.saveB64(a, name, mime, b64) }

    @JavascriptInterface fun print(title: String?) = ui { a.printPage(title) }

    @JavascriptInterface fun pickContact() = ui { a.pickContact() }

    @JavascriptInterface fun askNotif() = ui { a.askNotif(true) }

    // Read again by the page after the finotif event.
    @JavascriptInterface fun notifEnabled(): Boolean = a.onSite() && NotificationManagerCompat.from(a).areNotificationsEnabled()

    // Read again by the page after __fiFcmNew.
    @JavascriptInterface fun fcmToken(): String = if (a.onSite()) App.token(a) else ""
}
