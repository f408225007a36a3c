package com.jalvivo.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.webkit.WebResourceRequest
import androidx.core.content.FileProvider
import androidx.webkit.WebViewFeature
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

// Shadow named in robolectric.properties.
@Implements(WebViewFeature::class)
class NoWebViewFeatures {
    companion object {
        @JvmStatic @Implementation fun isFeatureSupported(feature: String) = false
    }
}

val app get() = RuntimeEnvironment.getApplication()

const val site = "https://www.agri-market.example"

// Starts the app as Android does: the manifest's launcher intent, with App as the application;
// notifAllowed: the user allowed notifications before, so no prompt shows.
fun launch(notifAllowed: Boolean = true, edit: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    if (notifAllowed) shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    // Each test has its own data folders; FileProvider keeps the first test's in a static cache.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(edit)
    return Robolectric.buildActivity(MainActivity::class.java, i).setup()
}

val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(web)

// The page on screen, as the WebView reports a load.
fun MainActivity.onPage(url: String) = web.webViewClient.onPageStarted(web, url, null)

fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
    override fun getUrl() = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = emptyMap<String, String>()
}

val MainActivity.bridge get() = shadowWeb.getJavascriptInterface("FarmInNative") as Bridge

// Answers the system's permission dialog, the last activity started, granting only `granted`.
fun MainActivity.answerPermissions(vararg granted: String) {
    val req = shadowOf(this).nextStartedActivityForResult.intent
    val asked = req.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES)!!
    shadowOf(app).grantPermissions(*granted)
    shadowOf(this).receiveResult(req, Activity.RESULT_OK, Intent()
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
        .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, asked.map { if (it in granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED }.toIntArray()))
}
