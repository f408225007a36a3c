/*
 * Checks a launcher start: App is the application, the start URL is loaded with its query, the
 * user agent ends with the app's marker, JavaScript and the bridge are on, and a page start
 * injects the polyfill script.
 */
package com.jalvivo.app

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Test fun launcherStartsTheSite() {
        val a = launch().get()
        assertTrue(app is App)
        assertEquals("https://www.agri-market.example/?src=app&av=103", a.shadowWeb.lastLoadedUrl)
        assertTrue(a.web.settings.userAgentString.endsWith(" FarmInApp/103"))
        assertTrue(a.web.settings.javaScriptEnabled)
        assertTrue(a.shadowWeb.getJavascriptInterface("FarmInNative") is Bridge)
        a.onPage("https://www.agri-market.example/")
        assertTrue(a.shadowWeb.lastEvaluatedJavascript.contains("window.__fiPoly=1"))
    }
}
