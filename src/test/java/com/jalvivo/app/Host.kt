package com.jalvivo.app

import android.content.Intent
import android.webkit.WebView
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

// Starts the app as Android does: the manifest's launcher intent, with App as the application.
fun launch(edit: Intent.() -> Unit = {}): ActivityController<MainActivity> {
    val i = app.packageManager.getLaunchIntentForPackage(app.packageName)!!.apply(edit)
    return Robolectric.buildActivity(MainActivity::class.java, i).setup()
}

val MainActivity.shadowWeb: ShadowWebView get() = shadowOf(web)
