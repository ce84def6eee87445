/*
 * Connects a web UI to a second, customer-facing screen through a Capacitor plugin. JS calls
 * choose a target display, then build and show a presentation window on the main looper, trying
 * the chosen window mode first and then the other one. The fields wantShown, wantUrl and wantMode
 * hold what the web UI last asked for, so the display listener and handleOnResume can reopen the
 * window when a display appears or the app resumes. fail() and the show paths write lastError,
 * lastErrorAt, lastOkAt and lastMode, and status() reports them. Errors become rejects or false
 * flags and are not thrown out of load().
 */
package com.solverex.pos.display

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.hardware.display.DisplayManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.DisplayMetrics
import android.util.Log
import android.view.Display
import androidx.activity.OnBackPressedCallback
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin

/**
 * Capacitor ↔ จอลูกค้าเสริม (Android Presentation)
 *
 * ถ้าหาจอที่สองไม่เจอ หรือสร้าง Presentation ไม่สำเร็จ → status() รายงาน available=false /
 * show() reject พร้อมข้อความ โดยไม่ทำให้แอปหลักพัง
 *
 * method: show() / hide() / status() / testCard() / openOverlaySettings() / setImmersive() / relay()
 * / setBackGuard() / exitApp() — เรียก show() ซ้ำบนจอเดิม = โหลด url ใหม่ (ไม่เปิดซ้อน)
 */
@CapacitorPlugin(name = "YodPosDisplay")
class YodPosDisplayPlugin : Plugin() {
  /**
   * Null when the service lookup fails; then both display lists are empty, targetDisplay() returns
   * null and status() reports available=false.
   */
  private var dm: DisplayManager? = null
  /**
   * Kept so the listener is registered at most once and handleOnDestroy can unregister it.
   */
  private var listener: DisplayManager.DisplayListener? = null
  /**
   * The live customer window, where null means nothing is shown. dismissInternal clears it, as do
   * the catch in show() and the dismiss listener, which only clears it if it still points at the
   * dialog being dismissed.
   */
  private var presentation: CustomerPresentation? = null
  /**
   * Held apart from presentation, so a test card and the customer window can exist at the same
   * time.
   */
  private var testCard: TestCardPresentation? = null
  /**
   * Created on the first enabled setBackGuard call; later calls only toggle isEnabled, so
   * callbacks never stack.
   */
  private var backCallback: OnBackPressedCallback? = null
  /**
   * Set true by show() only after its checks pass, and false at once by hide(). It is not cleared
   * when a display is removed, so reconnecting the screen restores the window.
   */
  private var wantShown = false
  private var wantUrl: String? = null
  /**
   * All window work is posted here, and the display listener is registered with this handler, so
   * its callbacks also run on the main thread.
   */
  private val main = Handler(Looper.getMainLooper())

  /** โหมดที่กำลังใช้ + ข้อผิดพลาดล่าสุด — เห็นใน status() */
  private var lastMode: String = ""
  /**
   * Only a successful show() clears this; other successes leave the last message in place.
   */
  private var lastError: String = ""

  /**
   * โหมดหน้าต่างที่ "บังคับ" จาก webui ผ่าน show() — null = ใช้ค่าอัตโนมัติ.
   * คงไว้ตอนเปิดจอคืนอัตโนมัติด้วย
   */
  private var wantMode: String? = null
  /** เวลาครั้งล่าสุดที่ "สำเร็จ"/"ล้มเหลว" */
  private var lastOkAt: Long = 0
  /**
   * Epoch milliseconds from System.currentTimeMillis; 0 means the event has not happened yet.
   */
  private var lastErrorAt: Long = 0

  override fun load() {
    // พังตรงนี้ต้องไม่ลอยขึ้นไป → ปลั๊กอินรายงาน available=false แทน
    try {
      // The safe cast yields null instead of throwing if the service is missing or has an
      // unexpected type.
      dm = context?.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
      registerDisplayListener()
    } catch (e: Throwable) {
      Log.e(TAG, "init ล้ม — ปลั๊กอินจะรายงาน available=false เฉย ๆ ไม่ทำแอปหลักพัง", e)
      dm = null
    }
    // These posts run outside the try, so immersive mode and the zoom lock are applied even when
    // display setup failed.
    activity?.let { act -> main.post { MainScreenPolicy.enable(act) } }
    main.post { lockWebViewZoom() }
  }

  /** ปิดการซูมและตรึง textZoom ของ WebView แม่ */
  private fun lockWebViewZoom() {
    try {
      // Returns without changes while the bridge or its WebView is not available yet.
      val webView = bridge?.webView ?: return
      webView.settings?.apply {
        setSupportZoom(false)
        builtInZoomControls = false
        displayZoomControls = false
        // Pins text scaling at 100 percent, so page layout does not depend on the WebView's own
        // text zoom value.
        textZoom = 100
      }
    } catch (e: Throwable) {
      Log.w(TAG, "ปิดซูม WebView ไม่สำเร็จ (ใช้ค่าเดิมต่อ): ${e.message ?: ""}")
    }
  }

  // ── back guard ─────────────────────────────────────────────────────────
  // เมื่อเปิด: กิน back ไว้ (ไม่ goBack · ไม่ finish) แล้วส่ง event backButton พร้อม canGoBack ให้ webui
  @PluginMethod
  fun setBackGuard(call: PluginCall) {
    // A missing flag counts as enabled.
    val enabled = call.getBoolean("enabled") ?: true
    val act = activity
    // Resolves instead of rejecting, so the web UI can read guarded=false plus a reason.
    if (act == null) {
      call.resolve(JSObject().apply {
        put("guarded", false); put("reason", "ยังไม่มี Activity ให้ผูกปุ่ม back")
      })
      return
    }
    main.post {
      try {
        // Only one callback is ever added. Disabling later just flips isEnabled on the same
        // object.
        if (enabled && backCallback == null) {
          val cb = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
              // The native side neither navigates nor finishes here; it only reports canGoBack so
              // the web UI can decide.
              val canGoBack = bridge?.webView?.canGoBack() ?: false
              notifyListeners("backButton", JSObject().apply { put("canGoBack", canGoBack) })
            }
          }
          // Passing the activity as lifecycle owner ties the callback to that activity's
          // lifecycle.
          act.onBackPressedDispatcher.addCallback(act, cb)
          backCallback = cb
        }
        // If disabled before any callback exists this does nothing, and guarded comes back false.
        backCallback?.isEnabled = enabled
        call.resolve(JSObject().apply {
          put("guarded", backCallback?.isEnabled == true)
        })
      } catch (e: Throwable) {
        Log.e(TAG, "ตั้งตัวดักปุ่ม back ไม่สำเร็จ — back ทำงานแบบเดิม (ออกจากแอป)", e)
        call.resolve(JSObject().apply {
          put("guarded", false); put("reason", e.message ?: "")
        })
      }
    }
  }

  /** ปิด Activity ของแอป (finish) */
  @PluginMethod
  fun exitApp(call: PluginCall) {
    // ตอบก่อน finish — callback ฝั่ง JS จะได้ไม่ค้าง
    call.resolve()
    // Posted so the resolve above reaches JS before the activity starts finishing.
    main.post { activity?.finish() }
  }

  @PluginMethod
  fun status(call: PluginCall) {
    call.resolve(JSObject().apply {
      put("platform", "android")
      put("supported", true)
      // Recomputed from the current display list on every call, so it can be true while nothing is
      // shown.
      put("available", targetDisplay() != null)
      put("shown", presentation != null)
      put("displayId", presentation?.display?.displayId ?: -1)
      // Falls back from the live window's URL to the last requested URL, then to "".
      put("url", presentation?.currentUrl() ?: wantUrl ?: "")
      put("manufacturer", Build.MANUFACTURER ?: "")
      put("model", Build.MODEL ?: "")
      put("windowMode", lastMode)
      put("forcedMode", wantMode ?: "") // "" = อัตโนมัติ
      put("lastError", lastError)
      put("lastErrorAt", lastErrorAt)
      put("lastOkAt", lastOkAt)
      put("wantShown", wantShown)
      put("sunmi", SunmiProbe.probe(context))
      put("immersive", MainScreenPolicy.isImmersive())
      // ขนาดจอจริง เทียบพื้นที่เนื้อหา/หน้าต่างแอป → lostPx = ส่วนสูงที่อยู่นอกพื้นที่เนื้อหา
      val act = activity
      if (act != null) {
        val scr = MainScreenPolicy.screenSize(act)
        val inner = MainScreenPolicy.contentSize(act)
        val app = MainScreenPolicy.appFrame(act)
        // Each size helper returns a two-element array of width then height.
        put("screenWidth", scr[0]); put("screenHeight", scr[1])
        put("appWidth", inner[0]); put("appHeight", inner[1]) // = contentHeight
        put("contentWidth", inner[0]); put("contentHeight", inner[1])
        put("windowWidth", app[0]); put("windowHeight", app[1])
        // Example: screen height 1920 with content height 1848 gives lostPx 72.
        put("lostPx", scr[1] - inner[1])
        put("fullscreenOk", MainScreenPolicy.fullscreenOk(act))
      }

      // Indexing by id lets each entry from the full display list be flagged as
      // presentation-category with a map lookup.
      val presentDisplaysById = presentationDisplays().associateBy { it.displayId }
      put("displays", JSArray().also { arr ->
        for (display in allDisplays()) {
          arr.put(JSObject().apply {
            put("id", display.displayId)
            put("name", display.name ?: "")
            val metrics = DisplayMetrics().also { display.getMetrics(it) }
            put("width", metrics.widthPixels)
            put("height", metrics.heightPixels)
            put("presentation", presentDisplaysById.containsKey(display.displayId))
            put("isDefault", display.displayId == Display.DEFAULT_DISPLAY)
            put("isPrivate", (display.flags and Display.FLAG_PRIVATE) != 0)
            // True only for the display hosting the current window; with no window the comparison
            // against null is false.
            put("active", display.displayId == presentation?.display?.displayId)
            put("flags", display.flags)
          })
        }
      })
    })
  }

  @PluginMethod
  fun show(call: PluginCall) {
    // A missing or blank url falls back to defaultUrl().
    val url = call.getString("url").takeIf { !it.isNullOrBlank() } ?: defaultUrl()
    val mode = call.getString("windowMode").takeIf { !it.isNullOrBlank() }
    // "auto" or a missing mode leaves any earlier forced wantMode in place; only a concrete mode
    // replaces it and forces a rebuild. wantMode is stored even if this call then rejects.
    val overrideMode = mode != null && mode != "auto"
    if (overrideMode) wantMode = mode
    val dp = targetDisplay()
    if (dp == null) {
      fail("Android บนเครื่องนี้มองเห็นจอเดียว — ไม่มีจอที่สองให้ยึด")
      call.reject(lastError); return
    }
    val act = activity
    if (act == null) {
      fail("ยังไม่มีหน้าจอแอป (Activity) — เรียกหลังแอปขึ้นหน้าจอแล้วเท่านั้น")
      call.reject(lastError); return
    }
    // Set only after both checks pass, so a rejected call does not arm the automatic reopen.
    wantShown = true
    wantUrl = url
    main.post {
      try {
        // pickMode() runs after any wantMode update, so a forced mode applies here.
        val shownMode = showInternal(act, dp, url, pickMode(), rebuild = overrideMode)
        lastOkAt = System.currentTimeMillis(); lastError = ""
        call.resolve(JSObject().apply {
          put("shown", presentation != null)
          put("displayId", dp.displayId)
          put("url", url)
          put("windowMode", shownMode)
        })
      } catch (e: Throwable) {
        // showInternal has already dismissed the old window, so nothing is shown after a failure.
        presentation = null
        Log.e(TAG, "เปิดจอลูกค้าไม่สำเร็จ", e)
        fail("เปิดหน้าต่างบนจอที่สองไม่สำเร็จ: ${e.message ?: e::class.java.simpleName}")
        call.reject(lastError, e as? Exception)
      }
    }
  }

  @PluginMethod
  fun hide(call: PluginCall) {
    wantShown = false
    main.post {
      dismissInternal()
      call.resolve(JSObject().apply { put("shown", false) })
    }
  }

  /**
   * ป้ายทดสอบบนจอที่สองโดยตรง (ไม่ใช้ WebView) — แสดงเลขจอ ขนาด โหมดหน้าต่าง และรุ่นเครื่อง
   * แล้วปิดเองเมื่อครบ durationMs
   */
  @PluginMethod
  fun testCard(call: PluginCall) {
    val dp = targetDisplay()
    if (dp == null) {
      fail("Android บนเครื่องนี้มองเห็นจอเดียว — ไม่มีจอที่สองให้ยึด")
      call.reject(lastError); return
    }
    val act = activity
    if (act == null) { call.reject("ยังไม่มีหน้าจอแอป (Activity)"); return }
    // Example: 1000 becomes 3000, 200000 becomes 120000, and a missing value gives 25000.
    val duration = (call.getInt("durationMs")?.toLong() ?: TEST_CARD_MS).coerceIn(3000L, 120000L)
    val requestedMode = call.getString("windowMode").takeIf { !it.isNullOrBlank() }

    main.post {
      dismissTestCard()
      val wh = DisplayMetrics().also { dp.getMetrics(it) }
      // Unlike show(), a requested mode here is not stored in wantMode.
      val primary = requestedMode?.takeIf { it != "auto" } ?: pickMode()
      val attempts = listOf(primary, PresentationWindowMode.other(primary))

      var lastFailure: Throwable? = null
      for (mode in attempts) {
        val lines = listOf(
          "จอ #${dp.displayId} · ${wh.widthPixels}×${wh.heightPixels}",
          "โหมดหน้าต่าง: $mode · Android ${Build.VERSION.RELEASE ?: "?"} (API ${Build.VERSION.SDK_INT})",
          "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}"
        )
        val card = TestCardPresentation(act, dp, lines)
        PresentationWindowMode.apply(card, mode)
        try {
          card.show()
          testCard = card
          // Compares by identity, so the timer of a card that a newer card replaced does nothing.
          main.postDelayed({ if (testCard === card) dismissTestCard() }, duration)
          call.resolve(JSObject().apply {
            put("shown", true)
            put("displayId", dp.displayId)
            put("windowMode", mode)
            put("durationMs", duration)
          })
          // Leaves the posted block, skipping the reject below.
          return@post
        } catch (e: Throwable) {
          lastFailure = e
          runCatching { card.dismiss() }
        }
      }
      val detail = lastFailure?.message ?: "ไม่ทราบสาเหตุ"
      fail("ป้ายทดสอบขึ้นจอที่สองไม่ได้: $detail")
      call.reject(lastError, lastFailure as? Exception)
    }
  }

  /** เปิดหน้าตั้งค่า "แสดงทับแอปอื่น" (MANAGE_OVERLAY_PERMISSION) ของแอปนี้ */
  @PluginMethod
  fun openOverlaySettings(call: PluginCall) {
    val ctx = context
    if (ctx == null) { call.reject("ยังไม่พร้อม"); return }
    try {
      // The package: URI opens this app's own entry. NEW_TASK is added because the start comes
      // from a Context rather than an Activity.
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}")
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      ctx.startActivity(intent)
      call.resolve(JSObject().apply { put("opened", true) })
    } catch (e: Throwable) {
      call.reject("เครื่องนี้เปิดหน้าตั้งค่า 'แสดงทับแอปอื่น' จากแอปไม่ได้ — ต้องเปิดจากแอปตั้งค่าของเครื่องเอง")
    }
  }

  /**
   * ตั้ง/ยกเลิก immersive mode (enabled ค่าเริ่มต้น = true) แล้วตอบกลับขนาดพื้นที่ก่อน/หลังสลับ
   */
  @PluginMethod
  fun setImmersive(call: PluginCall) {
    val enabled = call.getBoolean("enabled") ?: true
    val act = activity
    if (act == null) {
      call.resolve(JSObject().apply {
        put("applied", false)
        put("immersive", MainScreenPolicy.isImmersive())
        put("reason", "ยังไม่มีหน้าจอแอป (Activity)")
      })
      return
    }
    main.post {
      // พื้นที่ "ก่อน" สลับ — ใช้คำนวณ gainedPx
      val before = MainScreenPolicy.contentSize(act)
      val applied = if (enabled) MainScreenPolicy.enable(act) else MainScreenPolicy.disable(act)
      // รอให้ layout ลงตัวก่อนอ่านขนาด "หลัง" สลับ
      main.postDelayed({
        val after = MainScreenPolicy.contentSize(act)
        val frame = MainScreenPolicy.appFrame(act)
        val scr = MainScreenPolicy.screenSize(act)
        val result = JSObject().apply {
          put("applied", applied)
          put("immersive", MainScreenPolicy.isImmersive())
          put("fullscreenOk", MainScreenPolicy.fullscreenOk(act))
          put("screenWidth", scr[0]); put("screenHeight", scr[1])
          put("contentWidth", after[0]); put("contentHeight", after[1])
          put("lostPx", scr[1] - after[1])
          put("appWidth", after[0]); put("appHeight", after[1])
          put("windowWidth", frame[0]); put("windowHeight", frame[1])
          put("beforeHeight", before[1])
          // Example: 1848 before and 1920 after gives 72; leaving immersive mode can make this
          // negative.
          put("gainedPx", after[1] - before[1])
          put("reason", MainScreenPolicy.lastError)
        }
        MainScreenPolicy.logState(act, "setImmersive")
        call.resolve(result)
      }, MEASURE_SETTLE_MS)
    }
  }

  /**
   * ส่ง `msg` (snapshot) เข้า window.cfdRecv ของ WebView บนจอลูกค้าโดยตรง
   * ไม่มีจอลูกค้า → delivered=false
   */
  @PluginMethod
  fun relay(call: PluginCall) {
    val msg = call.getObject("msg") ?: run {
      call.reject("ต้องมี `msg` (ซอง snapshot จาก cfdEmit)"); return
    }
    // The message's JSON text is placed straight into the script as a JS expression.
    val js = relayScript(msg.toString())
    main.post {
      // Gives false when no customer window exists; otherwise the result of evaluate.
      val ok = presentation?.evaluate(js) ?: false
      call.resolve(JSObject().apply { put("delivered", ok) })
    }
  }

  /** บันทึกข้อผิดพลาดล่าสุด — โชว์ใน status() และ logcat */
  private fun fail(msg: String) {
    lastError = msg; lastErrorAt = System.currentTimeMillis(); Log.w(TAG, msg)
  }

  /** โหมดที่จะลอง: บังคับจาก webui ก่อน · ไม่ได้บังคับค่อยเลือกอัตโนมัติ */
  private fun pickMode(): String = wantMode ?: PresentationWindowMode.auto(context)

  /**
   * JSON object text is a valid JS expression. The window.cfdRecv&& guard makes a missing receiver
   * a no-op, and the try/catch keeps page errors from surfacing.
   */
  private fun relayScript(json: String): String {
    // U+2028/U+2029 ใช้ได้ใน JSON แต่ทำให้ JS literal พัง
    val safe = json.replace("\u2028", "\\u2028").replace("\u2029", "\\u2029")
    return "try{window.cfdRecv&&window.cfdRecv($safe)}catch(e){}"
  }

  private fun defaultUrl(): String {
    val localUrl = runCatching { bridge?.localUrl }.getOrNull().takeUnless { it.isNullOrBlank() }
    return (localUrl ?: FALLBACK_ORIGIN).trimEnd('/') + DEFAULT_PATH
  }

  /**
   * Must run on the main thread. Returns the window mode that actually went on screen, or throws
   * after both modes fail.
   */
  private fun showInternal(
    act: Activity,
    dp: Display,
    url: String,
    mode: String,
    rebuild: Boolean = false
  ): String {
    val existing = presentation
    // When the same display already shows a window and no rebuild is forced, only the URL is
    // reloaded and the mode is unchanged.
    if (!rebuild && existing != null && existing.display?.displayId == dp.displayId) {
      existing.load(url)
      return lastMode
    }
    // Any old window is closed before new ones are tried.
    dismissInternal()
    var lastTry: Throwable? = null
    // ลองโหมดที่ขอ ถ้าขึ้นจอไม่ได้ → ลองอีกโหมดทันที
    for (m in listOf(mode, PresentationWindowMode.other(mode))) {
      // Each attempt builds a fresh window. Its ready callback sends viewerReady as a retained
      // event, and its error callback goes through fail().
      val p = CustomerPresentation(act, dp, bridge, { u ->
        notifyListeners("viewerReady", JSObject().apply {
          put("displayId", dp.displayId)
          put("url", u)
        }, true)
      }, { err -> fail(err) })
      // The identity check stops the dismissal of an old or failed window from clearing a newer
      // one.
      p.setOnDismissListener { dlg -> if (presentation === dlg) presentation = null }
      PresentationWindowMode.apply(p, m)
      p.load(url)
      try {
        p.show()
        presentation = p
        lastMode = m
        return m
      } catch (e: Throwable) {
        Log.w(TAG, "โหมดหน้าต่าง '$m' ขึ้นจอไม่ได้ — ลองโหมดถัดไป", e)
        lastTry = e
        runCatching { p.dismiss() }
      }
    }
    // A non-Exception Throwable, such as an Error, is replaced by an IllegalStateException.
    throw lastTry as? Exception ?: IllegalStateException("ยึดจอที่สองไม่สำเร็จทั้งสองโหมดหน้าต่าง")
  }

  private fun dismissInternal() {
    val current = presentation ?: return
    // Cleared before dismiss, so the dismiss listener's identity check no longer matches.
    presentation = null
    try { current.dismiss() } catch (_: Throwable) {}
  }

  private fun dismissTestCard() {
    val card = testCard ?: return
    testCard = null
    try { card.dismiss() } catch (_: Throwable) {}
  }

  /**
   * A lookup error counts as having no displays.
   */
  private fun presentationDisplays(): List<Display> = try {
    dm?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.toList().orEmpty()
  } catch (_: Throwable) {
    emptyList()
  }

  private fun allDisplays(): List<Display> = try {
    dm?.displays?.toList().orEmpty()
  } catch (_: Throwable) {
    emptyList()
  }

  /**
   * Prefers the first presentation-category display. Otherwise takes the first display that is
   * neither the default nor private.
   */
  private fun targetDisplay(): Display? {
    presentationDisplays().firstOrNull()?.let { return it }
    // ไม่มีจอหมวด PRESENTATION — เลือกจอที่ไม่ใช่ DEFAULT และไม่ใช่ private
    return allDisplays().firstOrNull {
      it.displayId != Display.DEFAULT_DISPLAY && (it.flags and Display.FLAG_PRIVATE) == 0
    }
  }

  private fun registerDisplayListener() {
    val dm = dm ?: return
    // Guards against registering a second listener.
    if (listener != null) return
    val handler = object : DisplayManager.DisplayListener {
      override fun onDisplayAdded(displayId: Int) {
        val act = activity
        val dp = targetDisplay()
        var shown = false
        // webui ขอให้เปิดค้างไว้แต่ยังไม่มีจอลูกค้า → เปิดคืนอัตโนมัติเมื่อมีจอต่อเข้ามา
        if (wantShown && presentation == null && act != null && dp != null) {
          try {
            // Uses the stored URL and mode without a forced rebuild.
            showInternal(act, dp, wantUrl ?: defaultUrl(), pickMode())
            shown = true
          } catch (e: Throwable) {
            fail("เปิดจอคืนอัตโนมัติไม่สำเร็จ: ${e.message ?: ""}")
          }
        }
        // The displayAdded event is sent whether or not a reopen happened; shown tells which.
        notifyListeners("displayAdded", JSObject().apply {
          put("displayId", displayId)
          put("shown", shown)
        }, true)
      }

      override fun onDisplayRemoved(displayId: Int) {
        // Only windows on the removed display are closed. wantShown stays set so a later reconnect
        // reopens the window.
        if (presentation?.display?.displayId == displayId) dismissInternal()
        if (testCard?.display?.displayId == displayId) dismissTestCard()
        notifyListeners("displayRemoved", JSObject().apply {
          put("displayId", displayId)
        }, true)
      }

      override fun onDisplayChanged(displayId: Int) {}
    }
    listener = handler
    // Callbacks arrive on the main handler, the same thread as the other window work.
    dm.registerDisplayListener(handler, main)
  }

  override fun handleOnResume() {
    super.handleOnResume()
    // The screen policy is reapplied on every resume, and its state is logged 800 ms later.
    activity?.let { act -> main.post { MainScreenPolicy.reapply(act) } }
    activity?.let { act -> main.postDelayed({ MainScreenPolicy.logState(act, "resume") }, 800) }
    // กลับเข้าแอปแล้วจอลูกค้าหายไป → เปิดคืน
    if (wantShown && presentation == null) {
      // Returning here ends handleOnResume early; the super call and the posts above have already
      // run.
      val act = activity ?: return
      val dp = targetDisplay() ?: return
      main.post {
        try { showInternal(act, dp, wantUrl ?: defaultUrl(), pickMode()) }
        catch (e: Throwable) { fail("กลับเข้าแอปแล้วเปิดจอคืนไม่สำเร็จ: ${e.message ?: ""}") }
      }
    }
  }

  override fun handleOnDestroy() {
    // Dismissals are posted to the main thread, while listener removal happens at once.
    main.post {
      dismissInternal()
      dismissTestCard()
    }
    try {
      listener?.let { dm?.unregisterDisplayListener(it) }
    } catch (_: Throwable) {}
    listener = null
    super.handleOnDestroy()
  }

  companion object {
    private const val TAG = "YodPosDisplay"
    private const val DEFAULT_PATH = "/index.html?display=customer&nativecfd=1"
    private const val FALLBACK_ORIGIN = "https://localhost"
    private const val MEASURE_SETTLE_MS = 250L
    private const val TEST_CARD_MS = 25_000L
  }
}
