package com.jalvivo.app

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

// The app's start here, with Robolectric as the Android host: launches the manifest's launcher
// activity (App as the application) and prints what the WebView got. Run: mvn -q test -Dtest=Start
@RunWith(RobolectricTestRunner::class)
class Start {
    @Test fun start() {
        val a = launch().get()
        println("url: " + a.shadowWeb.lastLoadedUrl)
        println("user agent: " + a.web.settings.userAgentString)
    }
}
