/*
 * Shows a full-screen WebView on a secondary display as an Android Presentation, serving its
 * requests through the bridge's local server when a bridge is given. load() records a URL and
 * loads it once onCreate has built the WebView, and evaluate() runs a script at once or holds it
 * until the page finishes. onPageFinished marks the page loaded, runs any held script, then calls
 * onReady; main-frame load errors go to onError. onStop destroys the WebView and clears the loaded
 * flag and held script.
 */
package com.solverex.pos.display

import android.annotation.SuppressLint
import android.app.Presentation
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import com.getcapacitor.Bridge

class CustomerPresentation(
    outerContext: Context,
    display: Display,
    private val bridge: Bridge?,
    private val onReady: (loadedUrl: String) -> Unit,
    private val onError: (message: String) -> Unit = {},
) : Presentation(outerContext, display) {

    private var webView: WebView? = null
    // Keeps the last requested URL even after it has loaded; onCreate replays it and currentUrl
    // reports it, or an empty string if load was never called.
    private var pendingUrl: String? = null
    // Holds only one script, so a second evaluate before the page finishes replaces the first.
    private var pendingScript: String? = null
    // False from a load request until onPageFinished; evaluate uses it to choose between running a
    // script and holding it.
    private var loaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        applyScreenPolicy()

        val root = FrameLayout(context)
        root.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        root.setBackgroundColor(Color.BLACK)

        val wv = WebView(context)
        wv.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        wv.setBackgroundColor(Color.BLACK)
        configure(wv)
        root.addView(wv)
        setContentView(root)

        webView = wv
        // A URL given to load before onCreate could not reach a WebView then, so it is loaded
        // here.
        val pending = pendingUrl
        if (pending != null) loadInternal(pending)
    }

    fun load(url: String) {
        pendingUrl = url
        loaded = false
        if (webView != null) loadInternal(url)
    }

    fun currentUrl(): String = pendingUrl ?: ""

    // Returns false when no WebView exists yet (the script is held), true when the script is held
    // until the page finishes, and otherwise true unless evaluateJavascript throws.
    fun evaluate(script: String): Boolean {
        val wv = webView
        if (wv == null) {
            pendingScript = script
            return false
        }
        if (!loaded) {
            pendingScript = script
            return true
        }
        return try {
            wv.evaluateJavascript(script, null); true
        } catch (t: Throwable) {
            Log.w(TAG, "evaluateJavascript ล้ม", t); false
        }
    }

    private fun applyScreenPolicy() {
        val w = window ?: return
        try {
            w.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            w.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
            // Hides the status and navigation bars; sticky immersive mode lets a swipe show them
            // briefly before they hide again.
            w.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            )
        } catch (t: Throwable) {
            Log.w(TAG, "ตั้งนโยบายจอ (กันจอดับ/เต็มจอ) ไม่สำเร็จ", t)
        }
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun configure(wv: WebView) {
        wv.settings.apply {
            javaScriptEnabled = true
            try {
                // Appends UA_TAG after a space; a null user agent is treated as empty first.
                userAgentString = (userAgentString ?: "") + " " + UA_TAG
            } catch (_: Throwable) {}
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = false
            loadWithOverviewMode = true
            useWideViewPort = true
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            cacheMode = WebSettings.LOAD_DEFAULT
        }
        try {
            // Remote content debugging is turned on only when the app is built debuggable.
            if ((context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                WebView.setWebContentsDebuggingEnabled(true)
            }
        } catch (_: Throwable) {}

        wv.webViewClient = object : WebViewClient() {
            override fun shouldInterceptRequest(
                view: WebView,
                request: WebResourceRequest
            ): WebResourceResponse? {
                // With no bridge or no local server, the request goes to the default WebView
                // handling; otherwise the local server's answer is returned.
                val ls = bridge?.localServer ?: return super.shouldInterceptRequest(view, request)
                return ls.shouldInterceptRequest(request)
            }

            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest
            ): Boolean {
                // Without a bridge, false lets the WebView follow the link itself; with one, the
                // bridge's launchIntent result decides.
                val b = bridge ?: return false
                return b.launchIntent(request.url)
            }

            override fun onPageFinished(view: WebView, url: String) {
                super.onPageFinished(view, url)
                // Setting loaded and running the held script before onReady means the script has
                // already been sent when the callback fires.
                loaded = true
                val p = pendingScript
                if (p != null) {
                    // Cleared before running, so the held script is sent at most once even if
                    // evaluation throws.
                    pendingScript = null
                    try { view.evaluateJavascript(p, null) } catch (_: Throwable) {}
                }
                onReady(url)
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError
            ) {
                // Only main-frame failures reach onError; failed subresources go only to the
                // default handler.
                if (request.isForMainFrame) {
                    val msg = "หน้าจอลูกค้าโหลดไม่สำเร็จ (${error.errorCode} ${error.description})"
                    Log.e(TAG, "$msg @ ${request.url}")
                    try { onError(msg) } catch (_: Throwable) {}
                }
                super.onReceivedError(view, request, error)
            }
        }
    }

    private fun loadInternal(url: String) {
        // Reset here as well because the onCreate path calls this without going through load.
        loaded = false
        try { webView?.loadUrl(url) } catch (t: Throwable) {
            Log.e(TAG, "loadUrl ล้ม: $url", t)
        }
    }

    override fun onStop() {
        val wv = webView
        // Cleared first, so a later evaluate holds its script and returns false instead of using
        // the view being torn down.
        webView = null
        loaded = false
        pendingScript = null
        try {
            wv?.stopLoading()
            // Blanks the page so it stops running before the view is detached from its parent and
            // destroyed.
            wv?.loadUrl("about:blank")
            (wv?.parent as? ViewGroup)?.let { if (wv != null) it.removeView(wv) }
            wv?.removeAllViews()
            wv?.destroy()
        } catch (t: Throwable) {
            Log.w(TAG, "รื้อ WebView จอลูกค้าไม่สะอาด (ไม่กระทบจอหลัก)", t)
        }
        super.onStop()
    }

    companion object {
        private const val TAG = "YodPosDisplay"
        const val UA_TAG = "YodPosPresentation/1"
    }
}
