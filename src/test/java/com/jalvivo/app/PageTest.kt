/*
 * Checks the WebChromeClient and the contact bridge. Camera and mic requests, and location
 * prompts, are granted only for the site and only as far as the OS permissions allow. File
 * choosers return picked URIs or a camera shot to the page. Contact picks return JSON to the page
 * while it is still on the site. Req and Params implement the WebView's abstract request types and
 * record what the client answers. Contacts serves the contacts authority so a pick can be
 * resolved.
 */
package com.jalvivo.app

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract.CommonDataKinds.Phone
import android.provider.MediaStore
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Jobs 6-8: camera, mic and location for the site; file upload and camera shot; contact picking.
@RunWith(RobolectricTestRunner::class)
class PageTest {

    /**
     * A PermissionRequest from the given host. answer stays null until the client grants (the list
     * of granted resources) or denies (an empty list).
     */
    private class Req(host: String, private val res: Array<String>) : PermissionRequest() {
        private val o = Uri.parse("https://$host/")
        var answer: List<String>? = null
        override fun getOrigin() = o
        override fun getResources() = res
        override fun grant(r: Array<String>) { answer = r.toList() }
        override fun deny() { answer = emptyList() }
    }

    /**
     * Off-site origins are denied at once. On the site, resources map to OS permissions: with
     * RECORD_AUDIO already held, only CAMERA is requested, and refusing it grants audio alone.
     */
    @Test fun siteGetsCameraMicAndLocationOnlyWithOsPermission() {
        val a = launch().get()
        val chrome = shadowOf(a.web).webChromeClient
        val both = arrayOf(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)

        Req("other.example", both).also { chrome.onPermissionRequest(it); assertEquals(emptyList<String>(), it.answer) }

        shadowOf(app).grantPermissions(RECORD_AUDIO)
        val r = Req("www.agri-market.example", both).also { chrome.onPermissionRequest(it) }
        assertNull(r.answer)
        assertArrayEquals(arrayOf(CAMERA), shadowOf(a).lastRequestedPermission.requestedPermissions)
        a.answerPermissions()
        assertEquals(listOf(RESOURCE_AUDIO_CAPTURE), r.answer)

        // With both OS permissions held, the request is granted in full without a prompt; the bare
        // domain counts as the site.
        shadowOf(app).grantPermissions(CAMERA)
        Req("agri-market.example", both).also { chrome.onPermissionRequest(it); assertEquals(both.toList(), it.answer) }

        // With both permissions denied and the prompt refused, the request ends with nothing
        // granted.
        shadowOf(app).denyPermissions(CAMERA, RECORD_AUDIO)
        Req("agri-market.example", both).also { chrome.onPermissionRequest(it); a.answerPermissions(); assertEquals(emptyList<String>(), it.answer) }

        // Location: other origins get false without any prompt. The site triggers a
        // fine-plus-coarse request, and granting only coarse allows both the waiting prompt and
        // the next one.
        val geo = mutableListOf<Pair<String, Boolean>>()
        val cb = { o: String, allow: Boolean, _: Boolean -> geo += o to allow }
        chrome.onGeolocationPermissionsShowPrompt("https://other.example", cb)
        chrome.onGeolocationPermissionsShowPrompt(site, cb)
        assertEquals(listOf("https://other.example" to false), geo)
        assertArrayEquals(arrayOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), shadowOf(a).lastRequestedPermission.requestedPermissions)
        a.answerPermissions(ACCESS_COARSE_LOCATION)
        chrome.onGeolocationPermissionsShowPrompt(site, cb)
        assertEquals(listOf(site to true, site to true), geo.drop(1))
    }

    /**
     * Accept types are fixed, and createIntent returns a GET_CONTENT intent for the first type.
     */
    private class Params(private val types: Array<String>, private val multi: Boolean = false) : FileChooserParams() {
        override fun getMode() = if (multi) MODE_OPEN_MULTIPLE else MODE_OPEN
        override fun getAcceptTypes() = types
        override fun isCaptureEnabled() = false
        override fun getTitle() = null
        override fun getFilenameHint() = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType(types.first())
    }

    @Test fun chooserHandsPickedFilesOrTheCameraShotToThePage() {
        val a = launch().get()
        val chrome = shadowOf(a.web).webChromeClient
        val got = mutableListOf<List<Uri>?>()
        val cb = ValueCallback<Array<Uri>> { got += it?.toList() }
        // choose() asserts that the client accepted the request and returns the chooser it
        // started; answer() feeds a result back to that chooser.
        val choose = { p: Params -> assertTrue(chrome.onShowFileChooser(a.web, cb, p)); shadowOf(a).nextStartedActivityForResult.intent }
        val answer = { chooser: Intent, code: Int, data: Intent? -> shadowOf(a).receiveResult(chooser, code, data) }
        val one = Uri.parse("content://docs/1"); val two = Uri.parse("content://docs/2")

        // Results arrive as a single data URI, then as a ClipData of two in multiple mode
        // (EXTRA_ALLOW_MULTIPLE set on the inner intent), then as a cancel that reports null.
        answer(choose(Params(arrayOf("application/pdf"))), RESULT_OK, Intent().setData(one))
        val multi = choose(Params(arrayOf("application/pdf"), multi = true))
        assertTrue(multi.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false))
        answer(multi, RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", one).apply { addItem(ClipData.Item(two)) } })
        answer(choose(Params(arrayOf("application/pdf"))), RESULT_CANCELED, null)
        assertEquals(listOf(listOf(one), listOf(one, two), null), got)

        // With CAMERA granted, opening a chooser while another is pending answers the pending one
        // with null. Two such opens leave two nulls before the camera shot.
        shadowOf(app).grantPermissions(CAMERA)
        got.clear()
        choose(Params(arrayOf("image/*")))
        choose(Params(arrayOf("")))
        assertEquals(listOf<List<Uri>?>(null), got)
        val chooser = choose(Params(arrayOf("image/*")))
        // Each choose starts exactly one activity, so no second result-activity is waiting.
        assertNull(shadowOf(a).nextStartedActivityForResult)
        // For image types, the chooser offers one camera intent. Its output is a provider URI
        // backed by a file in cacheDir/camera, and an OK result with no data returns that URI once
        // the file has content.
        val cam = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.single()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.action)
        val out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        assertEquals("com.jalvivo.app.files", out.authority)
        val shot = File(File(a.cacheDir, "camera"), out.lastPathSegment!!)
        shot.writeBytes(byteArrayOf(1, 2, 3))
        answer(chooser, RESULT_OK, null)
        assertEquals(listOf(null, null, listOf(out)), got)

        shot.delete()   // the next chooser may get the same millisecond, so the same file name
        answer(choose(Params(arrayOf("image/*"))), RESULT_OK, null)   // camera left no file
        assertEquals(null, got.last())
    }

    /**
     * Returns a cursor with the requested columns; only row 1 has data, so row 2 comes back empty.
     */
    class Contacts : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(p).apply { if (u.lastPathSegment == "1") addRow(arrayOf("أمل", "+20 100 000")) }
        override fun getType(u: Uri) = null
        override fun insert(u: Uri, v: ContentValues?) = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test fun pickedContactReachesThePageOnTheSiteOnly() {
        Robolectric.setupContentProvider(Contacts::class.java, "com.android.contacts")
        val a = launch().get()
        a.onPage("$site/chat")
        // Opens the phone picker through the bridge, delivers the result, and returns the last
        // script run on the page.
        val pick = { data: Intent?, code: Int ->
            a.bridge.pickContact()
            val req = shadowOf(a).nextStartedActivityForResult.intent
            assertEquals(Intent.ACTION_PICK, req.action); assertEquals(Phone.CONTENT_URI, req.data)
            shadowOf(a).receiveResult(req, code, data)
            a.shadowWeb.lastEvaluatedJavascript
        }
        val row = Uri.withAppendedPath(Phone.CONTENT_URI, "1")
        // The JSON reaches fiCtDone as a JS string literal, so its quotes are escaped once in the
        // script and once again in Kotlin.
        assertEquals("window.fiCtDone&&window.fiCtDone(\"{\\\"n\\\":\\\"أمل\\\",\\\"p\\\":[\\\"+20 100 000\\\"]}\")",
            pick(Intent().setData(row), RESULT_OK))
        // A cancel reports a cancel flag, and an empty row reports an object with an e key.
        assertTrue(pick(null, RESULT_CANCELED).endsWith("(\"{\\\"cancel\\\":1}\")"))
        assertTrue(pick(Intent().setData(Uri.withAppendedPath(Phone.CONTENT_URI, "2")), RESULT_OK).contains("{\\\"e\\\":"))

        // With checkActivities on and no picker app present, the start fails and the page gets the
        // e error at once.
        shadowOf(app).checkActivities(true)
        a.bridge.pickContact()
        assertTrue(a.shadowWeb.lastEvaluatedJavascript.contains("{\\\"e\\\":"))
        shadowOf(app).checkActivities(false)

        // A result that arrives after the page has left the site is dropped, and the bridge
        // refuses to start a pick off the site.
        a.bridge.pickContact()
        val req = shadowOf(a).nextStartedActivityForResult.intent
        a.onPage("https://other.example/")
        shadowOf(a).receiveResult(req, RESULT_OK, Intent().setData(row))
        assertFalse(a.shadowWeb.lastEvaluatedJavascript.contains("fiCtDone"))
        a.bridge.pickContact()
        assertNull(shadowOf(a).nextStartedActivityForResult)
    }
}
