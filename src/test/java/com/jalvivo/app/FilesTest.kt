/*
 * Checks the bridge's file features on the site's page: share, print, saving base64 data to
 * Downloads, and WebView downloads through DownloadManager. Each test starts MainActivity with
 * launch() and sets the current page with onPage, because the bridge acts only on the site. It
 * then calls the bridge or the download listener and reads back what the shadows recorded: started
 * intents, toasts, notifications, resolver inserts and print jobs. The PrintService shadow below
 * takes the place of PrintManager and keeps its jobs in a companion list.
 */
package com.jalvivo.app

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowToast

// The print service that these machines lack: it takes the job and keeps what it was given.
@Implements(PrintManager::class)
class PrintService {
    /**
     * Replaces PrintManager.print: it records the job name and attributes, and returns null where
     * a real PrintJob would be.
     */
    @Implementation fun print(name: String, adapter: PrintDocumentAdapter?, attrs: PrintAttributes): PrintJob? {
        jobs += name to attrs; return null
    }
    /**
     * Lives in the companion object and nothing here clears it, so the print test expects the list
     * to hold exactly its own two jobs.
     */
    companion object { val jobs = mutableListOf<Pair<String, PrintAttributes>>() }
}

// Jobs 9-12: share, print, saving blob:/data: downloads, http downloads and the update APK.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PrintService::class])
class FilesTest {
    /**
     * NO_WRAP keeps line breaks out of the encoded text, so it fits cleanly in JSON and bridge
     * arguments.
     */
    private fun b64(s: String) = Base64.encodeToString(s.toByteArray(), Base64.NO_WRAP)
    /**
     * One entry of the share payload's files array; its content is its own name, so the cached
     * copy can later be checked by reading it as text.
     */
    private fun file(name: String, type: String) = JSONObject().put("name", name).put("type", type).put("b64", b64(name))

    @Test fun shareHandsTextAndFilesToTheChooser() {
        val a = launch().get()
        a.onPage("$site/p/1")
        // Returns null when nothing was started; otherwise returns the inner intent that the
        // chooser wraps in EXTRA_INTENT.
        fun share(vararg f: JSONObject): Intent? {
            a.bridge.share(JSONObject().put("title", "T").put("text", "hi").put("url", "$site/p/1").put("files", JSONArray(f.toList())).toString())
            return shadowOf(a).nextStartedActivity?.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        }
        share(file("a.png", "image/png"), file("b.jpg", "image/jpeg"))!!.let {
            assertEquals(Intent.ACTION_SEND_MULTIPLE, it.action); assertEquals("image/*", it.type)
            assertEquals("hi\n$site/p/1", it.getStringExtra(Intent.EXTRA_TEXT)); assertEquals("T", it.getStringExtra(Intent.EXTRA_SUBJECT))
            val uris = it.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            assertEquals(listOf("a.png", "b.jpg"), uris.map { u -> u.lastPathSegment })
            assertEquals("com.jalvivo.app.files", uris[0].authority)
            assertEquals("b.jpg", File(a.cacheDir, "share/b.jpg").readText())
            assertTrue(it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        }
        // A single file uses ACTION_SEND with one EXTRA_STREAM and keeps that file's own type.
        share(file("c.pdf", "application/pdf"))!!.let {
            assertEquals(Intent.ACTION_SEND, it.action); assertEquals("application/pdf", it.type)
            assertEquals("c.pdf", it.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!.lastPathSegment)
        }
        assertEquals("*/*", share(file("a.png", "image/png"), file("c.pdf", "application/pdf"))!!.type)
        assertEquals("text/plain", share()!!.type)

        // Malformed JSON starts nothing and shows exactly one toast.
        a.bridge.share("{not json")
        assertNull(shadowOf(a).nextStartedActivity)
        assertEquals(1, ShadowToast.shownToastCount())
        a.onPage("https://other.example/")
        assertNull(share(file("a.png", "image/png")))
    }

    /**
     * A blank title is replaced by the app's default job name, and jobs are sized A4.
     */
    @Test fun printMakesAnA4JobNamedAfterTheTitle() {
        val a = launch().get()
        a.onPage("$site/invoice")
        a.bridge.print("فاتورة 7")
        a.bridge.print(" ")
        assertEquals(listOf("فاتورة 7", "Farm - IN"), PrintService.jobs.map { it.first })
        assertEquals(PrintAttributes.MediaSize.ISO_A4, PrintService.jobs[0].second.mediaSize)
    }

    @Test fun savedFileLandsInDownloadsAndOpens() {
        val a = launch().get()
        a.onPage("$site/reports")
        val r = shadowOf(a.contentResolver)
        // The test expects the first insert into Downloads to return row 1, and registers a stream
        // there to capture the bytes written.
        val uri = Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "1")
        val out = ByteArrayOutputStream().also { r.registerOutputStream(uri, it) }
        // The slash in the name becomes a space and the extension comes from the MIME type, giving
        // the display name checked below.
        a.bridge.saveFile("تقرير/مارس", "application/pdf", b64("%PDF"))
        r.insertStatements.single().contentValues.let {
            assertEquals("تقرير مارس.pdf", it.getAsString(MediaStore.Downloads.DISPLAY_NAME))
            assertEquals("Download/Farm-IN", it.getAsString(MediaStore.Downloads.RELATIVE_PATH))
        }
        assertEquals("%PDF", out.toString())
        assertEquals(a.getString(R.string.saved, "تقرير مارس.pdf"), ShadowToast.getTextOfLatestToast())
        // After saving, a notification on the dl channel opens the new row, and the file is also
        // opened at once with ACTION_VIEW, typed by the given MIME type.
        val n = shadowOf(a.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager).allNotifications.single()
        assertEquals("dl", n.channelId)
        assertEquals(uri, shadowOf(n.contentIntent).savedIntent.data)
        shadowOf(a).nextStartedActivity.let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals(uri, it.data); assertEquals("application/pdf", it.type) }

        // Base64 that does not decode, with an empty MIME type, ends in the failure toast.
        a.bridge.saveFile("x", "", "***")
        assertEquals(a.getString(R.string.save_fail), ShadowToast.getTextOfLatestToast())
    }

    @Test fun downloadsGoThroughDownloadManagerAndTheApkInstalls() {
        val c = launch()
        val a = c.get()
        val manager = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        val dm = shadowOf(manager)
        val id = manager.enqueue(DownloadManager.Request(Uri.parse(site)))  // ids run on from earlier tests
        CookieManager.getInstance().setCookie(site, "sid=42")
        val listener = a.shadowWeb.downloadListener
        // An ordinary download carries the site's cookie and the page's user agent. It is saved to
        // the app's subfolder of the public Download folder, named from Content-Disposition.
        listener.onDownloadStart("$site/files/list.csv", "UA/1", "attachment; filename=\"list.csv\"", "text/csv", 10)
        shadowOf(dm.getRequest(id + 1)).let {
            assertTrue(it.requestHeaders.any { h -> h.first == "Cookie" && h.second.contains("sid=42") })
            assertTrue(it.requestHeaders.any { h -> h.first == "User-Agent" && h.second == "UA/1" })
            assertTrue(it.destination.path!!.endsWith("/Download/Farm-IN/list.csv"))
        }
        assertEquals(a.getString(R.string.dl_start), ShadowToast.getTextOfLatestToast())

        // An .apk URL goes instead to the app's own external Downloads folder, named from the path
        // with the query dropped.
        listener.onDownloadStart("$site/app/farm.apk?v=104", "UA/1", null, "application/octet-stream", 10)
        val apk = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "farm.apk")
        assertEquals(Uri.fromFile(apk), shadowOf(dm.getRequest(id + 2)).destination)
        apk.writeBytes(byteArrayOf(1))
        // Completion broadcast for the APK's id; idling the main looper lets the receiver run.
        a.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 2))
        shadowOf(Looper.getMainLooper()).idle()
        // Without permission to install packages, the app opens the unknown-sources settings and
        // marks the install as pending.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(a).nextStartedActivity.action)
        assertTrue(a.pendingInstall)

        // Once installs are allowed, pause and resume retry the install: the installer gets the
        // APK through the provider's download path, and the pending flag clears.
        shadowOf(a.packageManager).setCanRequestPackageInstalls(true)
        c.pause().resume()
        shadowOf(a).nextStartedActivity.let {
            assertEquals("application/vnd.android.package-archive", it.type)
            assertEquals("content://com.jalvivo.app.files/download/farm.apk", it.dataString)
        }
        assertEquals(false, a.pendingInstall)
    }
}
