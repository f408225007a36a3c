/*
 * Turns requests from MainActivity into files: it shares base64 attachments through the system
 * chooser, saves a base64 payload into Downloads, and hands URLs to the system DownloadManager.
 * Files are exposed to other apps as FileProvider content URIs built from authority(). APK
 * downloads use shared state: http() records the target file and download id, listen() registers a
 * one-time completion receiver that compares against that id, and installApk() opens the system
 * installer. If the install permission is missing, installApk() sets MainActivity.pendingInstall
 * and sends the user to settings, so it can be called again later.
 */
package com.jalvivo.app

import android.app.DownloadManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.provider.Settings
import android.util.Base64
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.widget.Toast
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

object Files {
    /**
     * Id of the most recent APK download, or -1 before any is enqueued; a new APK download
     * replaces it, so only the latest one triggers an install.
     */
    private var apkId = -1L
    /**
     * Set once by listen() and registered on the application context; nothing here unregisters it.
     */
    private var receiver: BroadcastReceiver? = null
    /**
     * Target path of the latest APK download, set before enqueue and checked by installApk().
     */
    private var apkFile: File? = null
    private const val APK_MIME = "application/vnd.android.package-archive"

    // Replace path chars and line breaks/tabs with spaces but **keep Arabic, emoji, spaces**.
    private fun clean(name: String, fallback: String): String =
        name.replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), " ").trim().take(120).ifEmpty { fallback }

    /**
     * FileProvider.getUriForFile throws unless this equals the authority of a declared provider,
     * and each share, save and install URI goes through it.
     */
    private fun authority(c: Context) = "${c.packageName}.files"

    // Share text/url and any attached files through the system chooser.
    fun share(a: MainActivity, json: String) {
        try {
            val o = JSONObject(json)
            val text = listOfNotNull(
                o.optString("text").takeIf { it.isNotBlank() },
                o.optString("url").takeIf { it.isNotBlank() }
            ).joinToString("\n")
            val arr = o.optJSONArray("files")
            val cache = File(a.cacheDir, "share").apply { mkdirs() }
            // Removes cached share files older than one hour (3,600,000 ms) so the cache does not
            // keep growing; files for this call are written afterwards.
            cache.listFiles()?.forEach { if (System.currentTimeMillis() - it.lastModified() > 3_600_000) it.delete() }
            val uris = arrayListOf<Uri>()
            var mime = ""
            if (arr != null) for (i in 0 until arr.length()) {
                val f = arr.getJSONObject(i)
                val m = f.optString("type").ifEmpty { "application/octet-stream" }
                val file = File(cache, clean(f.optString("name"), "file$i"))
                file.writeBytes(Base64.decode(f.optString("b64"), Base64.DEFAULT))
                uris.add(FileProvider.getUriForFile(a, authority(a), file))
                mime = if (mime.isEmpty()) m else if (mime == m) m
                       else if (mime.substringBefore('/') == m.substringBefore('/')) "${mime.substringBefore('/')}/*" else "*/*"
            }
            val i = Intent()
            when {
                uris.size > 1 -> { i.action = Intent.ACTION_SEND_MULTIPLE; i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris) }
                uris.size == 1 -> { i.action = Intent.ACTION_SEND; i.putExtra(Intent.EXTRA_STREAM, uris[0]) }
                else -> i.action = Intent.ACTION_SEND
            }
            // With no attachments the share is text only.
            i.type = if (uris.isEmpty()) "text/plain" else mime
            if (text.isNotEmpty()) i.putExtra(Intent.EXTRA_TEXT, text)
            o.optString("title").let { if (it.isNotEmpty()) i.putExtra(Intent.EXTRA_SUBJECT, it) }
            if (uris.isNotEmpty()) {
                // The URIs also go into ClipData so that the read grant below covers every
                // attachment, including with ACTION_SEND_MULTIPLE.
                val cd = ClipData.newRawUri("", uris[0])
                for (k in 1 until uris.size) cd.addItem(ClipData.Item(uris[k]))
                i.clipData = cd; i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // The chooser is started on the UI thread, so share() can be called from any thread.
            a.runOnUiThread { a.startActivity(Intent.createChooser(i, a.getString(R.string.share_t))) }
        } catch (e: Exception) { a.runOnUiThread { Toast.makeText(a, e.message ?: "share", Toast.LENGTH_SHORT).show() } }
    }

    fun saveB64(a: MainActivity, name0: String, mime0: String, b64: String) {
        val mime = mime0.ifEmpty { "application/octet-stream" }
        // Adds an extension from the MIME type only when the cleaned name has no dot, e.g.
        // "report" with application/pdf becomes "report.pdf".
        val name = clean(name0, "Farm-IN").let {
            if (it.contains('.')) it
            else MimeTypeMap.getSingleton().getExtensionFromMimeType(mime)?.let { ext -> "$it.$ext" } ?: it
        }
        try {
            val bytes = Base64.decode(b64, Base64.DEFAULT)
            val uri: Uri
            // Before Android Q the file goes to app-specific Downloads and is exposed through
            // FileProvider; from Q on it is inserted through MediaStore under Download/Farm-IN.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                val dir = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "").apply { mkdirs() }
                val f = File(dir, name); f.writeBytes(bytes)
                uri = FileProvider.getUriForFile(a, authority(a), f)
            } else {
                val v = ContentValues().apply {
                    put(MediaStore.Downloads.DISPLAY_NAME, name)
                    put(MediaStore.Downloads.MIME_TYPE, mime)
                    put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/Farm-IN")
                    // Marked pending so other apps don't see the entry until its bytes are
                    // written; the update below clears the flag.
                    put(MediaStore.Downloads.IS_PENDING, 1)
                }
                val r = a.contentResolver
                // error() throws, so a failed insert or stream ends in the save_fail toast.
                uri = r.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, v) ?: error("insert")
                r.openOutputStream(uri)?.use { it.write(bytes) } ?: error("write")
                v.clear(); v.put(MediaStore.Downloads.IS_PENDING, 0); r.update(uri, v, null, null)
            }
            // On success the user gets a toast, a notification that reopens the file, and an
            // immediate attempt to open it.
            a.runOnUiThread {
                Toast.makeText(a, a.getString(R.string.saved, name), Toast.LENGTH_LONG).show()
                notifyDone(a, name, uri, mime)
                openFile(a, uri, mime)
            }
        } catch (_: Exception) {
            a.runOnUiThread { Toast.makeText(a, R.string.save_fail, Toast.LENGTH_LONG).show() }
        }
    }

    // View-intent for a saved file; grants read access so the opener app can read it.
    private fun viewIntent(uri: Uri, mime: String) = Intent(Intent.ACTION_VIEW).apply {
        setDataAndType(uri, mime)
        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
    }

    // Open the just-saved file right away; failures are ignored.
    private fun openFile(c: Context, uri: Uri, mime: String) = try {
        c.startActivity(viewIntent(uri, mime))
    } catch (_: Exception) {}

    private fun notifyDone(c: Context, name: String, uri: Uri, mime: String) {
        val nm = NotificationManagerCompat.from(c)
        if (!nm.areNotificationsEnabled()) return
        // Using the name's hash as both notification id and request code makes a second save of
        // the same name replace the earlier notification and its intent.
        val id = name.hashCode()
        val pi = PendingIntent.getActivity(c, id, viewIntent(uri, mime),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = NotificationCompat.Builder(c, "dl")
            .setSmallIcon(R.drawable.ic_notif).setColor(ContextCompat.getColor(c, R.color.brand2))
            .setContentTitle(name).setContentText(c.getString(R.string.open))
            .setContentIntent(pi).setAutoCancel(true).build()
        // Posting can throw if the notification permission is revoked; it is then skipped
        // silently.
        try { nm.notify(id, n) } catch (_: SecurityException) {}
    }

    // Plain HTTP(S) download via the system DownloadManager (progress + completion
    // notification). APKs go to app-private storage and open in the system installer.
    fun http(a: MainActivity, url: String, ua: String?, cd: String?, mime0: String?) {
        // Detects APKs by MIME or by the path before any query, ignoring case, so
        // ".../App.APK?v=2" counts.
        val isApk = mime0 == APK_MIME || url.substringBefore('?').endsWith(".apk", true)
        val mime = when { isApk -> APK_MIME; mime0 != null -> mime0; else -> "application/octet-stream" }
        // guessFileName uses the Content-Disposition value when present, then the URL and MIME.
        val name = clean(URLUtil.guessFileName(url, cd, mime), "Farm-IN")
        try {
            val dm = a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            val req = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mime)
                // Forwards the WebView's cookies for this URL so DownloadManager's request carries
                // the same session.
                CookieManager.getInstance().getCookie(url)?.let { addRequestHeader("Cookie", it) }
                ua?.let { addRequestHeader("User-Agent", it) }
                setTitle(name); setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                if (isApk) {
                    // APKs are kept in app-private storage and installed from there.
                    val f = File(a.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), name)
                    // Removes an earlier copy so installApk(), which checks the file's existence
                    // and length, does not open old bytes.
                    if (f.exists()) f.delete()
                    setDestinationInExternalFilesDir(a, Environment.DIRECTORY_DOWNLOADS, name)
                    apkFile = f
                } else setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "Farm-IN/$name")
            }
            // The receiver is registered before enqueue so a fast completion is not missed.
            if (isApk) { if (receiver == null) listen(a); apkId = dm.enqueue(req) } else dm.enqueue(req)
            Toast.makeText(a, R.string.dl_start, Toast.LENGTH_SHORT).show()
        } catch (_: Exception) { a.openExternal(Uri.parse(url)) }
    }

    private fun listen(a: MainActivity) {
        if (receiver != null) return
        val rc = object : BroadcastReceiver() {
            override fun onReceive(c: Context, i: Intent) {
                // The default -2 can't equal apkId (-1 or a real id), so broadcasts without an id
                // and non-APK downloads are ignored.
                if (i.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -2) != apkId) return
                // The current activity is looked up because the receiver lives on the application
                // context and can outlive the activity that registered it.
                MainActivity.current()?.let { installApk(it) }
            }
        }
        receiver = rc
        // Exported because DOWNLOAD_COMPLETE is sent by the DownloadManager, not by this app.
        ContextCompat.registerReceiver(a.applicationContext, rc,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE), ContextCompat.RECEIVER_EXPORTED)
    }

    // Install the downloaded APK, first sending the user to grant the install
    // permission if it is still missing.
    fun installApk(a: MainActivity) {
        // Does nothing if no APK was downloaded or the file is missing or empty.
        val f = apkFile?.takeIf { it.exists() && it.length() > 0 } ?: return
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !a.packageManager.canRequestPackageInstalls()) {
            // The flag stays true while the user is in settings, so installApk() can be called
            // again once permission is granted.
            a.pendingInstall = true
            try { a.startActivity(Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${a.packageName}"))) } catch (_: Exception) {}
            return
        }
        a.pendingInstall = false
        try {
            a.startActivity(Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(FileProvider.getUriForFile(a, authority(a), f), APK_MIME)
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            })
        } catch (_: Exception) { Toast.makeText(a, R.string.no_app, Toast.LENGTH_LONG).show() }
    }
}
