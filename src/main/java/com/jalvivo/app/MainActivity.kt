package com.jalvivo.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.print.PrintManager
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast
import androidx.activity.addCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updateLayoutParams
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.io.File
import java.lang.ref.WeakReference
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_URL = "url"
        private const val SITE = "https://www.agri-market.example"
        // النطاقات اللي مسموح التنقّل والحقوق ليها (الباقي ينفتح في المتصفح الخارجي)
        private val HOSTS = setOf("www.agri-market.example", "agri-market.example")

        // جسر JS: navigator.share بيبعت الملفات الفعلية (base64) للتطبيق،
        // window.print بيطبع عن طريق التطبيق، وروابط التحميل blob:/data: بتتحفظ عن طريق saveFile.
        private const val POLY = """
(function(){if(window.__fiPoly)return;window.__fiPoly=1;var N=window.FarmInNative;if(!N)return;
function b64(bl){return new Promise(function(ok,no){var r=new FileReader();r.onload=function(){ok(String(r.result).split(',')[1]||'')};r.onerror=no;r.readAsDataURL(bl)})}
try{navigator.canShare=function(d){return !!d};
navigator.share=function(d){d=d||{};var fs=Array.prototype.slice.call(d.files||[]);
 return Promise.all(fs.map(function(f){return b64(f).then(function(x){return{name:f.name||'file',type:f.type||'application/octet-stream',b64:x}})}))
 .then(function(L){N.share(JSON.stringify({title:d.title||'',text:d.text||'',url:d.url||'',files:L}))})};}catch(e){}
window.print=function(){N.print(document.title||'Farm - IN')};
document.addEventListener('click',function(e){var a=e.target&&e.target.closest?e.target.closest('a[href]'):null;if(!a)return;var h=a.href||'';
 if(h.indexOf('blob:')!==0&&h.indexOf('data:')!==0)return;e.preventDefault();e.stopImmediatePropagation();
 var nm=a.getAttribute('download')||'Farm-IN';fetch(h).then(function(r){return r.blob()}).then(function(bl){return b64(bl).then(function(x){N.saveFile(nm,bl.type||'',x)})}).catch(function(){})},true);
})();
"""

        // مرجع ضعيف للنشاط الحالي
        private var ref: WeakReference<MainActivity>? = null
        fun current(): MainActivity? = ref?.get()
        // شغّل كود JS في الصفحة لو النشاط موجود
        fun js(code: String) {
            val a = current() ?: return
            a.runOnUiThread {
                if (a.isFinishing) return@runOnUiThread
                // evaluateJavascript runs on the UI thread and is skipped once the activity is
                // finishing; with no live activity js() does nothing.
                a.web.evaluateJavascript(code, null)
            }
        }
        // اعلم الصفحة إن التوكن اتغيّر
        fun onTokenChanged() { js("window.__fiFcmNew&&window.__fiFcmNew()") }
    }

    lateinit var web: WebView
    private lateinit var statusBg: View
    var pendingInstall = false              // تحديث: نثبّت بعد تأكيد إذن "مصادر مجهولة"
    @Volatile var curHost = ""              // دومين الصفحة الحالية (للتحقق قبل الـBridge)
    private var lastUrl = ""
    private var ready = false      // تستنى أول رسم (أو 3.5ث) تخفي شاشة البداية
    private var docStart = false          // هل الجسر اتحقق بـDOCUMENT_START_SCRIPT؟
    private var fileCb: ValueCallback<Array<Uri>>? = null
    private var pendingMedia: PermissionRequest? = null
    private var pendingGeo: Pair<String, GeolocationPermissions.Callback>? = null
    // ملف إخراج الكاميرا: بنسجّله قبل الالتقاط، وبنستعمله لو النتيجة مافيهاش data
    // بعد ما نتأكد إن اللقطة اتاخدت فعلاً (الملف موجود ومش فاضي).
    private var camFile: File? = null
    private var camUri: Uri? = null

    private val fileLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val cb = fileCb ?: return@registerForActivityResult; fileCb = null
        val uris = if (r.resultCode == RESULT_OK) {
            val clip = r.data?.clipData
            val single = r.data?.data
            val cf = camFile
            when {
                clip != null && clip.itemCount > 0 -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                single != null -> arrayOf(single)
                // The camera app returns no data when EXTRA_OUTPUT is set, so the output file is
                // the only sign of a capture; a non-zero length separates a real shot from a
                // cancelled one that left an empty file. camUri is always set together with
                // camFile, so the non-null assertion holds.
                cf != null && cf.exists() && cf.length() > 0 -> arrayOf(camUri!!)   // لقطة الكاميرا (ملف الإخراج نفسه)
                else -> null
            }
        } else null
        // Camera state is cleared on every result, so a later chooser without the camera option
        // can never deliver an older capture.
        camFile = null; camUri = null
        cb.onReceiveValue(uris)
    }
    private fun has(p: String) =
        ContextCompat.checkSelfPermission(this, p) == PackageManager.PERMISSION_GRANTED

    // إذن الكاميرا/الميكروفون (Accept/Deny حسب طلب الصفحة)
    private val mediaPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        // Cleared before use; a newer request denies any older pending one before it replaces it.
        val p = pendingMedia ?: return@registerForActivityResult; pendingMedia = null
        // Only resources whose OS permission is now held are granted; for example, if the page
        // asks for camera and mic and the user allows only the mic, audio alone is granted, and
        // none held means deny.
        val need = p.resources.mapNotNull {
            when {
                it == PermissionRequest.RESOURCE_VIDEO_CAPTURE && has(Manifest.permission.CAMERA) -> it
                it == PermissionRequest.RESOURCE_AUDIO_CAPTURE && has(Manifest.permission.RECORD_AUDIO) -> it
                else -> null
            }
        }
        if (need.isEmpty()) p.deny() else p.grant(need.toTypedArray())
    }

    // إذن الموقع الجغرافي
    private val geoPerms = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) {
        val g = pendingGeo ?: return@registerForActivityResult; pendingGeo = null
        val ok = has(Manifest.permission.ACCESS_FINE_LOCATION) || has(Manifest.permission.ACCESS_COARSE_LOCATION)
        // The last argument false means the WebView asks again next time instead of remembering
        // the answer.
        g.second.invoke(g.first, ok, false)
    }

    // The page on screen is on the bare domain or one of its subdomains (ctDone and the Bridge).
    fun onSite(): Boolean {
        val h = curHost
        return h == "agri-market.example" || h.endsWith(".agri-market.example")
    }

    // جهات الاتصال: الصفحة بتطلب → التطبيق يختار جهة واحدة
    // (الاختيار بـACTION_PICK مش محتاج READ_CONTACTS) → يرجّع للصفحة.
    private fun ctDone(j: JSONObject) {
        // Results go only to the bare domain or one of its subdomains.
        if (!onSite()) return
        // JSONObject.quote wraps the JSON text as a JS string literal; the page receives
        // {"cancel":1}, {"e":message} or {"n":name,"p":[number]}.
        js("window.fiCtDone&&window.fiCtDone(" + JSONObject.quote(j.toString()) + ")")
    }

    private val contactLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { r ->
        val uri = r.data?.data
        if (r.resultCode != RESULT_OK || uri == null) { ctDone(JSONObject().put("cancel", 1)); return@registerForActivityResult }
        try {
            contentResolver.query(uri, arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ), null, null, null).use { c ->
                if (c == null || !c.moveToFirst()) { ctDone(JSONObject().put("e", "مالقيتش الرقم")); return@registerForActivityResult }
                ctDone(JSONObject()
                    .put("n", c.getString(0) ?: "")
                    .put("p", org.json.JSONArray().put(c.getString(1) ?: "")))
            }
        } catch (e: Exception) { ctDone(JSONObject().put("e", "تعذر قراية جهة الاتصال")) }
    }

    /**
     * A device with no contacts picker still gets an error reply, so the page always hears back
     * once.
     */
    fun pickContact() {
        try {
            contactLauncher.launch(Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI))
        } catch (e: ActivityNotFoundException) { ctDone(JSONObject().put("e", "الموبايل ده مفيهوش جهات اتصال")) }
    }
    private val notifPerm = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { g ->
        if (g) App.refreshToken(this)        // لو وافق: سجّل التوكن فوراً
        // The event fires whether or not permission was granted, so the page re-reads the state
        // either way.
        js("window.dispatchEvent(new Event('finotif'))")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        ref = WeakReference(this)

        // بنخفي شاشة البداية بس بعد ما الصفحة تترسم فعلاً (مع سقف زمني عشان ما تعلقش أبداً)
        splash.setKeepOnScreenCondition { !ready }
        // A 3.5 s cap hides the splash even if no page event ever arrives.
        Handler(Looper.getMainLooper()).postDelayed({ ready = true }, 3500)

        WindowCompat.setDecorFitsSystemWindows(window, false) // رسم من حافة لحافة

        // الشريط تحت شريط الحالة = لون البراند، والخلفية = لون التنقل
        web = WebView(this)
        val root = FrameLayout(this).apply {
            setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.navbar))
            statusBg = View(this@MainActivity).apply {
                setBackgroundColor(ContextCompat.getColor(this@MainActivity, R.color.brand))
            }
            addView(web, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            addView(statusBg, FrameLayout.LayoutParams(MATCH_PARENT, 0, Gravity.TOP))
        }
        setContentView(root)

        // ابعد عن شريط الحالة/حافة الشاشة/النوتش + الكيبورد لما يطلع
        ViewCompat.setOnApplyWindowInsetsListener(root) { _, ins ->
            val bars = ins.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            val ime = ins.getInsets(WindowInsetsCompat.Type.ime())
            (web.layoutParams as FrameLayout.LayoutParams).setMargins(
                bars.left, bars.top, bars.right, maxOf(bars.bottom, ime.bottom))
            // setMargins changes the params in place; reassigning them makes the view lay out
            // again.
            web.layoutParams = web.layoutParams
            // The brand strip is exactly as tall as the top inset, so it fills only the area
            // behind the status bar.
            statusBg.updateLayoutParams<FrameLayout.LayoutParams> { height = bars.top }
            // Insets are consumed here so child views don't apply them again.
            WindowInsetsCompat.CONSUMED
        }

        // أيقونات شريط الحالة فاتحة دايماً، وأيقونات شريط التنقل حسب الثيم
        val dark = (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        WindowInsetsControllerCompat(window, root).apply {
            // Light icons are always used over the brand-coloured status strip.
            isAppearanceLightStatusBars = false
            isAppearanceLightNavigationBars = !dark
        }

        setupWeb()

        // زر الرجوع: يرجع داخل الصفحة أولاً ثم يودّي التطبيق للخلفية
        onBackPressedDispatcher.addCallback(this) {
            // Back walks the WebView history first; at its start the task goes to the background
            // instead of finishing.
            if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
        }

        // restoreState returns null when nothing could be restored, in which case a fresh page
        // loads, an intent URL taking priority over the start page.
        if (savedInstanceState == null || web.restoreState(savedInstanceState) == null) {
            web.loadUrl(urlFromIntent(intent) ?: startUrl())
        }
        askNotif(false)
    }

    private fun startUrl(): String {
        // The av value is the version code, as in the user agent's FarmInApp suffix.
        return "$SITE/?src=app&av=${BuildConfig.VERSION_CODE}"
    }

    private fun setupWeb() = web.apply {
        WebView.setWebContentsDebuggingEnabled(false)
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccess = false
            allowContentAccess = true
            loadWithOverviewMode = true
            useWideViewPort = true
            setSupportMultipleWindows(false)   // window.open بينفتح جوه نفس الصفحة (متصفحك ميفتحش tab جديد)
            javaScriptCanOpenWindowsAutomatically = true
            builtInZoomControls = true
            displayZoomControls = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
            // يحترم حجم خط الجهاز في إعدادات الأندرويد، مع سقف عشان التخطيط ما ينكسرش
            textZoom = (resources.configuration.fontScale * 100).toInt().coerceIn(85, 200)
            userAgentString = "$userAgentString FarmInApp/${BuildConfig.VERSION_CODE}"
            // الباسكي عبر الجسر الأصلي لو متاح
            if (WebViewFeature.isFeatureSupported(WebViewFeature.WEB_AUTHENTICATION)) {
                WebSettingsCompat.setWebAuthenticationSupport(
                    this, WebSettingsCompat.WEB_AUTHENTICATION_SUPPORT_FOR_APP)
            }
            // لو الجهاز بيعمل تغميق تلقائي لصفحاتك — عطّله عشان الثيم الغامق يفضل نفسه
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(this, false)
            }
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(web, true)
        }
        // The name must stay "FarmInNative": POLY reads window.FarmInNative and does nothing
        // without it.
        addJavascriptInterface(Bridge(this@MainActivity), "FarmInNative")
        // الجسر يُحقن قبل أي سكربت في الصفحة — نطاق الموقع بس
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            // Injected only into frames from the https HOSTS origins; docStart stops the
            // page-event fallback from running as well.
            WebViewCompat.addDocumentStartJavaScript(web, POLY, HOSTS.map { "https://$it" }.toSet())
            docStart = true
        }
        isVerticalScrollBarEnabled = false
        overScrollMode = View.OVER_SCROLL_NEVER

        webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                return route(req.url)              // true = الـWebView ما يحمّلش الرابط
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                curHost = Uri.parse(url).host.orEmpty()
                // آخر صفحة HTTPS اتحمّلت — بنرجع عليها لو الإنترنت وقع
                if (url.startsWith("https://")) lastUrl = url
                // لو WebView قديم ما بيدعمش الحقن المبكر: نحقن الجسر هنا يدوياً
                if (!docStart) view.evaluateJavascript(POLY, null)
            }
            override fun onPageCommitVisible(view: WebView, url: String) {
                // المحتوى اترسم فعلاً — اخفي شاشة البداية
                ready = true
            }
            override fun onPageFinished(view: WebView, url: String) {
                ready = true            // سقف أمان لو onPageCommitVisible ما اتاندش
                // إحقان الجسر fallback للإصدارات اللي ما بتدعمش DOCUMENT_START_SCRIPT
                if (!docStart) view.evaluateJavascript(POLY, null)
                // ثبّت الكوكيز
                CookieManager.getInstance().flush()
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Failed sub-resources are ignored; only a failed main document shows the offline
                // page.
                if (req.isForMainFrame) showOffline()
            }
        }

        webChromeClient = object : WebChromeClient() {
            override fun onPermissionRequest(req: PermissionRequest) {
              // Keeps the pending request and the permission launcher on the main thread.
              runOnUiThread {
                val host = req.origin.host.orEmpty()
                val want = req.resources.mapNotNull {
                    when (it) {
                        PermissionRequest.RESOURCE_VIDEO_CAPTURE -> Manifest.permission.CAMERA
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE -> Manifest.permission.RECORD_AUDIO
                        else -> null
                    }
                }
                if (host !in HOSTS || want.isEmpty()) { req.deny(); return@runOnUiThread }
                val missing = want.filter { !has(it) }
                // Grants at once when every mapped OS permission is already held; otherwise asks
                // for only the missing ones.
                if (missing.isEmpty()) req.grant(req.resources)
                else { pendingMedia?.deny(); pendingMedia = req; mediaPerms.launch(missing.toTypedArray()) }
              }
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String, cb: GeolocationPermissions.Callback
            ) {
                // الموقع الجغرافي لنطاقات الموقع بس
                val host = Uri.parse(origin).host.orEmpty()
                // Origins outside HOSTS are refused, and the refusal is not retained.
                if (host !in HOSTS) { cb.invoke(origin, false, false); return }
                if (has(Manifest.permission.ACCESS_FINE_LOCATION) ||
                    has(Manifest.permission.ACCESS_COARSE_LOCATION)) { cb.invoke(origin, true, false); return }
                pendingGeo = origin to cb
                geoPerms.launch(arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION))
            }

            override fun onShowFileChooser(
                view: WebView, cb: ValueCallback<Array<Uri>>, p: FileChooserParams
            ): Boolean {
                // Only one chooser is tracked at a time; an older unanswered callback gets null
                // first so the page waiting on it is not left hanging.
                fileCb?.onReceiveValue(null); fileCb = cb
                val types = p.acceptTypes.joinToString(",").lowercase()
                val intent = try { p.createIntent() } catch (e: Exception) {
                    Intent(Intent.ACTION_GET_CONTENT).setType("*/*") }
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                if (p.mode == FileChooserParams.MODE_OPEN_MULTIPLE)
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)

                var hasExtras = false
                val camIntents = ArrayList<Intent>()
                // الكاميرا بتظهر كخيار لما الصفحة بتطلب صورة أو النوع مش واضح (*/* أو فاضي)
                // وإذن الكاميرا موجود.
                val wantsImage = types.isBlank() || types.contains("image") || types.contains("*/*")
                if (wantsImage && has(Manifest.permission.CAMERA)) {
                    try {
                        val dir = File(cacheDir, "camera"); dir.mkdirs()
                        val out = File(dir, "cam_${System.currentTimeMillis()}.jpg")
                        // getUriForFile throws if the file is outside the provider's configured
                        // paths; the catch then drops only the camera option.
                        val uri = FileProvider.getUriForFile(this@MainActivity, "$packageName.files", out)
                        camFile = out; camUri = uri
                        val cam = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
                            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                    or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                        camIntents.add(cam); hasExtras = true
                    } catch (e: Exception) { camFile = null; camUri = null }
                }

                val chooser = Intent.createChooser(intent, null)
                if (hasExtras)
                    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, camIntents.toTypedArray())
                // If the launch fails the callback is dropped, not answered, and false tells the
                // WebView the chooser was not shown.
                return try { fileLauncher.launch(chooser); true }
                catch (e: Exception) { fileCb = null; false }
            }
        }

        setDownloadListener { url, ua, cd, mime, _ -> Files.http(this@MainActivity, url, ua, cd, mime) }
    }

    // true = الـWebView ما يحمّلش الرابط (بيتفتح برّه أو بيتمنع)
    private fun route(u: Uri): Boolean {
        // A URL with no scheme is blocked and nothing is opened.
        val s = u.scheme ?: return true
        // Only http(s) on the listed hosts loads in place; the same scheme on any other host opens
        // outside.
        if ((s == "https" || s == "http") && u.host in HOSTS) return false
        // blob, data, about and javascript stay in the WebView; every other scheme is handed out
        // and the in-app load cancelled.
        when (s) {
            "blob", "data", "about", "javascript" -> return false  // سلاسل داخلية للصفحة
            else -> openExternal(u)
        }
        return true
    }

    fun openExternal(u: Uri) {
        try {
            if (u.scheme == "intent") {
                val it = Intent.parseUri(u.toString(), Intent.URI_INTENT_SCHEME)
                // روابط intent: جاية من الويب — أنشطة BROWSABLE بس ومن غير تحديد مكوّن
                it.addCategory(Intent.CATEGORY_BROWSABLE)
                // With component and selector cleared, the target is found only through intent
                // filters that accept BROWSABLE.
                it.component = null
                it.selector = null
                try { startActivity(it) } catch (e: ActivityNotFoundException) {
                    // When no app handles the intent, its browser_fallback_url is opened if
                    // present, otherwise nothing happens.
                    it.getStringExtra("browser_fallback_url")?.let {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(it)))
                    }
                }
            } else startActivity(Intent(Intent.ACTION_VIEW, u))
        } catch (e: Exception) { Toast.makeText(this, R.string.no_app, Toast.LENGTH_SHORT).show() }
    }

    private fun showOffline() {
        // زرار إعادة المحاولة بيرجع لآخر صفحة HTTPS؛ لو مافيش (أول فتح بدون نت) يرجع للبداية
        val retry = if (lastUrl.isEmpty()) startUrl() else lastUrl
        // لو ملف offline.html مش موجود: رابط بسيط لإعادة المحاولة
        val tpl = try {
            assets.open("offline.html").bufferedReader().use { it.readText() }
        } catch (e: Exception) { "<a href='{{URL}}'>{{R}}</a>" }
        val html = tpl
            .replace("{{T}}", getString(R.string.offline_t))
            .replace("{{B}}", getString(R.string.offline_b))
            .replace("{{R}}", getString(R.string.retry))
            .replace("{{URL}}", retry.replace("\"", "%22").replace("'", "%27"))
        // retry is passed as the history URL for this entry.
        web.loadDataWithBaseURL(null, html, "text/html", "utf-8", retry)
        ready = true                     // كفاية إن الشاشة اتعرضت
    }

    // أندرويد 13+: أول مرة بنطلب الإذن من النظام وبنخزّن إننا سألنا؛ بعد كده بنطلبه تاني
    // بس لو الطلب من المستخدم والنظام لسه بيعرض السبب، وإلا بنفتح إعدادات الإشعارات
    // لما يكون الطلب من المستخدم.
    fun askNotif(force: Boolean) {
        val nm = NotificationManagerCompat.from(this)
        val enabled = nm.areNotificationsEnabled()
        // Android 13+ without the permission: on first ask the system dialog shows; later, only a
        // forced call with the rationale still available shows it again; a forced call otherwise
        // opens settings, and an unforced one does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !has(Manifest.permission.POST_NOTIFICATIONS)) {
            val sp = App.prefs(this)
            val asked = sp.getBoolean("askedNotif", false)
            val canAsk = !asked || (force &&
                shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))
            if (!canAsk) { if (force) openNotifSettings(); return }
            // Stored before launching so the first-time prompt is never repeated, even if the
            // dialog is dismissed.
            sp.edit().putBoolean("askedNotif", true).apply()
            notifPerm.launch(Manifest.permission.POST_NOTIFICATIONS)
        } else if (force && !enabled) {
            openNotifSettings()
        }
    }

    fun openNotifSettings() {
        val i = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
            .putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
        else Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName"))
        // Failure to open settings is silent.
        try { startActivity(i) } catch (e: Exception) {}
    }

    // طباعة صفحة الويب عبر PrintManager (مقاس A4)
    fun printPage(title: String?) {
        val pm = getSystemService(PRINT_SERVICE) as? PrintManager ?: return
        val job = title?.takeIf { it.isNotBlank() } ?: "Farm - IN"
        try {
            pm.print(job, web.createPrintDocumentAdapter(job),
                android.print.PrintAttributes.Builder()
                    .setMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4).build())
        } catch (e: Exception) { Toast.makeText(this, e.message ?: "print", Toast.LENGTH_SHORT).show() }
    }

    // url من إشعار / رابط ديب — لينكات نفس النطاق بس
    private fun urlFromIntent(i: Intent?): String? {
        if (i == null) return null
        // The url extra wins over the intent's data; blank extras fall through to the data.
        val raw = i.getStringExtra(EXTRA_URL)?.takeIf { it.isNotBlank() } ?: i.dataString ?: return null
        val u = Uri.parse(raw)
        return when {
            u.scheme == "https" && u.host in HOSTS -> raw
            // Scheme-less values are paths on SITE: "/orders/5" and "orders/5" both give
            // SITE/orders/5.
            u.scheme == null -> "$SITE/${raw.trimStart('/')}"
            else -> null
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        urlFromIntent(intent)?.let { web.loadUrl(it) }   // إشعار والـapp شغّالة → ينتقل فوراً
    }

    override fun onResume() {
        super.onResume()
        web.onResume()
        // ثبّت التحديث المُنزّل بعد ما يرجع من إذن "مصادر مجهولة"
        if (pendingInstall) Files.installApk(this)
        // بلّغ الصفحة عشان تحدّث حالة الإشعارات
        js("window.dispatchEvent(new Event('finotif'))")
    }

    override fun onPause() {
        web.onPause()
        CookieManager.getInstance().flush()    // ثبّت الكوكيز للانتقال للخلفية
        super.onPause()
    }

    override fun onSaveInstanceState(out: Bundle) {
        super.onSaveInstanceState(out)
        web.saveState(out)
    }

    override fun onDestroy() {
        // Cleared only if it still points here, so a newer instance created before this one is
        // destroyed keeps its reference.
        if (ref?.get() === this) ref = null
        super.onDestroy()
    }
}
