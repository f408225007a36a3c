/*
 * Checks how URLs reach the WebView and leave it. Intent extras and deep links load only when they
 * resolve to https on the site's host or its bare domain; otherwise the start URL loads. In-page
 * navigation stays in the WebView only for the site, and everything else goes to outside apps.
 * Failed main-frame loads show an offline page, and back walks history before sending the task
 * back.
 */
package com.jalvivo.app

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

// Jobs 2-5: links from notifications and deep links, in-page routing, offline page, back.
@RunWith(RobolectricTestRunner::class)
class LinksTest {

    /**
     * Launches with the edited launcher intent and returns the URL the WebView loaded.
     */
    private fun loaded(edit: Intent.() -> Unit) = launch(edit = edit).get().shadowWeb.lastLoadedUrl

    @Test fun linksFromIntentsLoadOnlyForTheSite() {
        assertEquals("$site/orders/5", loaded { putExtra("url", "$site/orders/5") })
        assertEquals("https://agri-market.example/a", loaded { data = Uri.parse("https://agri-market.example/a") })
        // Relative paths, with or without a leading slash, resolve against the site root. Other
        // hosts and plain http fall back to the start URL, and a blank url extra gives way to the
        // intent's data.
        assertEquals("$site/orders/5", loaded { putExtra("url", "orders/5") })
        assertEquals("$site/orders/5", loaded { putExtra("url", "/orders/5") })
        assertEquals("$site/?src=app&av=103", loaded { putExtra("url", "https://other.example/x") })
        assertEquals("$site/?src=app&av=103", loaded { putExtra("url", "http://www.agri-market.example/x") })
        assertEquals("$site/d", loaded { putExtra("url", " "); data = Uri.parse("$site/d") })

        // A new intent to the running activity loads on-site URLs and ignores off-site ones,
        // leaving the current page in place.
        val c = launch()
        c.newIntent(Intent().putExtra("url", "$site/chat/7"))
        assertEquals("$site/chat/7", c.get().shadowWeb.lastLoadedUrl)
        c.newIntent(Intent().putExtra("url", "https://other.example/x"))
        assertEquals("$site/chat/7", c.get().shadowWeb.lastLoadedUrl)
    }

    /**
     * Registers an outside browsable VIEW handler for the scheme, so that resolving such an intent
     * finds an app.
     */
    private fun handles(scheme: String) {
        val pm = shadowOf(app.packageManager)
        val cn = ComponentName("com.other", "com.other.$scheme")
        pm.addActivityIfNotPresent(cn)
        pm.addIntentFilterForActivity(cn, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addCategory(Intent.CATEGORY_BROWSABLE); addDataScheme(scheme)
        })
    }

    @Test fun navigationStaysOnTheSiteAndOpensTheRestOutside() {
        val a = launch().get()
        // With checkActivities on, starting an intent that nothing resolves fails instead of
        // passing silently, which the mailto case relies on.
        shadowOf(app).checkActivities(true)
        handles("https"); handles("geo")
        val route = { u: String -> a.web.webViewClient.shouldOverrideUrlLoading(a.web, request(u)) }

        // false means the WebView loads the URL itself; both the www host and the bare domain
        // count as the site.
        assertFalse(route("$site/shop"))
        assertFalse(route("https://agri-market.example/shop"))
        assertNull(shadowOf(a).nextStartedActivity)

        assertTrue(route("https://other.example/p"))
        shadowOf(a).nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://other.example/p", it.dataString)
        }

        // For intent: URLs, the explicit component is removed and BROWSABLE is added before the
        // intent is started.
        assertTrue(route("intent://m/#Intent;scheme=geo;component=com.evil/.X;end"))
        shadowOf(a).nextStartedActivity.let {
            assertTrue(it.hasCategory(Intent.CATEGORY_BROWSABLE)); assertNull(it.component); assertEquals("geo://m/", it.dataString)
        }

        // When no app handles the intent's scheme, the decoded browser_fallback_url opens instead.
        assertTrue(route("intent://m/#Intent;scheme=zz;S.browser_fallback_url=https%3A%2F%2Fother.example%2Ff;end"))
        assertEquals("https://other.example/f", shadowOf(a).nextStartedActivity.dataString)

        // With no handler and no fallback, nothing starts and the no-app toast shows.
        assertTrue(route("mailto:a@b.example"))
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(a.getString(R.string.no_app), ShadowToast.getTextOfLatestToast())
    }

    @Test fun failedMainFrameShowsOfflinePageWithRetry() {
        val a = launch().get()
        val client = a.web.webViewClient
        val err = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "offline"
        }
        // Subresource errors are ignored; only a main-frame failure replaces the page.
        client.onReceivedError(a.web, request("$site/img.png", mainFrame = false), err)
        assertNull(a.shadowWeb.lastLoadDataWithBaseURL)

        client.onReceivedError(a.web, request(site), err)
        a.shadowWeb.lastLoadDataWithBaseURL.let {
            listOf(R.string.offline_t, R.string.offline_b, R.string.retry).forEach { s -> assertTrue(it.data.contains(a.getString(s))) }
            assertTrue(it.data.contains("href=\"$site/?src=app&av=103\""))
        }

        // After a page start, the retry link points at that URL with quotes percent-encoded for
        // the href, while historyUrl keeps the raw URL.
        a.onPage("$site/orders?q='x'")
        client.onReceivedError(a.web, request("$site/orders"), err)
        assertTrue(a.shadowWeb.lastLoadDataWithBaseURL.data.contains("href=\"$site/orders?q=%27x%27\""))
        assertEquals("$site/orders?q='x'", a.shadowWeb.lastLoadDataWithBaseURL.historyUrl)
    }

    /**
     * With history, back calls goBack; without it, the task moves to the back and the activity
     * does not finish.
     */
    @Test fun backWalksHistoryThenLeavesTheTaskRunning() {
        val a = launch().get()
        a.shadowWeb.setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, a.shadowWeb.goBackInvocations)
        assertFalse(shadowOf(a).isTaskMovedToBack)

        a.shadowWeb.setCanGoBack(false)
        a.onBackPressedDispatcher.onBackPressed()
        assertTrue(shadowOf(a).isTaskMovedToBack)
        assertFalse(a.isFinishing)
    }
}
