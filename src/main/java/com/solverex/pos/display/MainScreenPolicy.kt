package com.solverex.pos.display

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Rect
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.webkit.WebView
import androidx.core.view.ViewCompat
import java.lang.ref.WeakReference

/**
 * MainScreenPolicy — บังคับ "หน้าจอหลัก" ให้เป็นฟูลสกรีน
 *                    ไม่โชว์หลอดสถานะ (status bar) และแถบนำทาง (navigation bar)
 *
 * - ใช้ WindowInsetsController (Android 11+) + systemUiVisibility ตรง ๆ
 * - เฝ้าแถบระบบที่โผล่กลับมา / focus กลับ / คีย์บอร์ดยุบ แล้วสั่งซ่อนซ้ำ + relayout จอหลัก
 * - disable() คืนแถบระบบ
 *
 * FULLSCREEN verify:
 *  - log tag "YodPosDisplay" FULLSCREEN[..]
 *    - ok=true = content สูงเต็มจอแล้ว
 *    - ok=false + lost=NNpx = หลุดฟูลสกรีน
 *    - err=... = คำสั่งสั่งซ่อนไม่สำเร็จ ดูสาเหตุตรงนี้
 */
object MainScreenPolicy {

  private const val TAG = "YodPosDisplay"

  /** รอ overlay/animation ให้นิ่งก่อนสั่งซ่อนซ้ำหลัง focus กลับ */
  private const val FOCUS_SETTLE_MS = 400L
  /** รอ relayout รอบสองของจอหลัก (และ log innerHeight ตอน debuggable) */
  private const val RELAYOUT_SETTLE_MS = 350L
  /** ระยะห่างระหว่างรอบบังคับซ่อนหลอด/แถบ — ถ้าคีย์บอร์ดขึ้นอยู่ให้เลื่อนไปรอบถัดไป */
  private const val REAPPLY_DELAY_MS = 1000L
  /**
   * With REAPPLY_DELAY_MS at 1000 ms, 60 tries give about 60 s of waiting for the keyboard to
   * close. After that the chain stops until FULLSCREEN drops again.
   */
  private const val REAPPLY_MAX_TRIES = 60            // รวม ~1 นาทีต่อครั้ง แล้วพัก
  /** คีย์บอร์ดน่าจะขึ้น เมื่อพื้นที่มองเห็นหดเกิน 15% ของความสูง */
  private const val IME_GUARD_RATIO = 0.15
  /** ยอมคลาดไปเท่านี้ (px) ยังนับ "เต็มจอ" */
  private const val FULL_TOLERANCE_PX = 8

  /** legacy flag: FULLSCREEN + IMMERSIVE_STICKY + HIDE_NAVIGATION */
  private const val LEGACY_FLAGS = View.SYSTEM_UI_FLAG_FULLSCREEN or
    /**
     * The same flags are written on every API level, so the change listener can watch the
     * FULLSCREEN bit even where the Insets API also runs.
     */
    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

  /** สถานะที่ "ต้อง" เป็น immersive อยู่จริง (true ระหว่าง enable ถึง disable) */
  @Volatile private var want = false
  /** รอบก่อนคีย์บอร์ดขึ้นอยู่หรือไม่ — ไว้จับตอน "ยุบคีย์บอร์ด" */
  private var imeWasUp = false
  /** จำนวนรอบ reapply ที่เหลือ — กันเฝ้าซ้อน */
  private var pendingTries = 0
  /** DecorView ที่ผูก listener ไว้แล้ว (กันผูกซ้ำ) */
  private var hookedView: WeakReference<View>? = null

  /** ข้อความข้อผิดพลาดล่าสุด — ว่าง = ไม่มี */
  @Volatile
  var lastError: String = ""
    private set

  fun isImmersive(): Boolean = want

  /** เปิดโหมดฟูลสกรีน (immersive ซ่อนหลอด/แถบ) บนจอหลัก [act] */
  @SuppressLint("WrongConstant")
  fun enable(act: Activity): Boolean {
    // This is set before apply so it stays true even if apply fails. The listeners and reapply
    // then keep retrying.
    want = true
    val ok = apply(act)
    // Listeners are attached only after a successful apply, so a failed enable leaves no watchers.
    if (ok) hook(act)
    // log สถานะหลังเลย์เอาต์นิ่งแล้ว
    try {
      act.window?.decorView?.postDelayed({ logState(act, "enable") }, 600L)
    } catch (t: Throwable) { }
    return ok
  }

  /** คืนโหมดระบบ (โชว์หลอด/แถบ) */
  @SuppressLint("WrongConstant")
  fun disable(act: Activity): Boolean {
    // This is cleared first, so a pending reapply round or focus-settle callback sees it and
    // stops.
    want = false
    return try {
      val w = act.window ?: return false
      // On API 30+ the bars are shown through the controller and also by clearing the legacy flags
      // below. Either path alone may leave them hidden.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        w.insetsController?.show(WindowInsets.Type.systemBars())
      }
      @Suppress("DEPRECATION")
      w.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_VISIBLE
      true
    } catch (t: Throwable) {
      note("คืนแถบระบบไม่สำเร็จ", t)
      false
    }
  }

  /**
   * เรียกตอนจอหลักกลับมา foreground — สั่งซ่อนซ้ำ (ถ้ายังต้องการ) แล้ว relayout
   */
  fun reapply(act: Activity): Boolean {
    // Relayout runs even when immersive is off, so the WebView re-measures after resume either
    // way.
    val ok = if (want) apply(act) else true
    relayout(act, "resume")
    return ok
  }

  /** สั่งเป็น immersive ตรง ๆ (ทั้ง Insets API และ legacy flag) */
  @SuppressLint("WrongConstant")
  private fun apply(act: Activity): Boolean {
    return try {
      val w = act.window ?: return false
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Android 11+ : ใช้ WindowInsetsController
        val c = w.insetsController
        if (c != null) {
          // A swipe shows the bars only briefly, and the system hides them again without a
          // reapply.
          c.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
          c.hide(WindowInsets.Type.systemBars())
        }
      }
      // + legacy flag (ตั้งทุกเวอร์ชัน)
      @Suppress("DEPRECATION")
      w.decorView.systemUiVisibility = LEGACY_FLAGS
      // Clearing this on success means err in logState reflects only failures since the last
      // successful apply.
      lastError = ""
      true
    } catch (t: Throwable) {
      note("ตั้งโหมดเต็มจอจอหลักไม่สำเร็จ", t)
      false
    }
  }

  /**
   * ผูก listener บน DecorView (ครั้งเดียวต่อ DecorView):
   *   1. systemUiVisibility → ธง FULLSCREEN หลุด → scheduleReapply
   *   2. window focus กลับ → relayout + สั่งซ่อน แล้วรอให้นิ่งก่อนสั่งซ้ำอีกรอบ
   *   3. global layout → คีย์บอร์ดเพิ่งยุบ → สั่งซ่อน (ถ้ายังต้องการ) + relayout
   */
  private fun hook(act: Activity) {
    try {
      val w = act.window ?: return
      val decor = w.decorView ?: return
      // Matching is by identity. A recreated activity's new DecorView gets hooked, and the weak
      // reference does not keep the old one alive.
      if (hookedView?.get() === decor) return // ผูกไว้แล้ว

      decor.setOnSystemUiVisibilityChangeListener {
        @Suppress("DEPRECATION")
        val immersiveOff = (it and View.SYSTEM_UI_FLAG_FULLSCREEN) == 0
        if (want && immersiveOff) scheduleReapply(act, decor)
      }
      val vto = decor.viewTreeObserver
      // Listeners can only be added to a live observer, so focus and keyboard watching are skipped
      // otherwise.
      if (vto != null && vto.isAlive) {
        vto.addOnWindowFocusChangeListener { hasFocus ->
          // focus กลับ → relayout จอหลักให้ WebView วัดขนาดใหม่
          if (hasFocus) relayout(act, "focus")
          if (want && hasFocus) {
            // สั่งซ่อนทันที แล้วสั่งซ้ำหลัง overlay/animation นิ่ง
            apply(act)
            // The immediate apply can be undone by a closing overlay or animation, so it runs once
            // more after FOCUS_SETTLE_MS.
            decor.postDelayed({
              if (want) {
                apply(act)
                relayout(act, "focus-settle")
                logState(act, "focus")
              }
            }, FOCUS_SETTLE_MS)
          }
        }
        // เฝ้าคีย์บอร์ดยุบ → บังคับ immersive + relayout จอหลัก
        vto.addOnGlobalLayoutListener {
          val up = imeLikelyUp(decor)
          // This reacts only to the up-to-down edge, not to every layout pass while the keyboard
          // is open or closed.
          if (imeWasUp && !up) { // เพิ่งยุบ
            if (want) apply(act)
            relayout(act, "ime-hide")
          }
          imeWasUp = up
        }
      }
      hookedView = WeakReference(decor)
    } catch (t: Throwable) {
      note("ติดตัวเฝ้าธงเต็มจอไม่สำเร็จ (แถบระบบอาจกลับมาค้างหลังปัด)", t)
    }
  }

  /**
   * เริ่มรอบเฝ้าบังคับซ่อนซ้ำ (ถ้ายังไม่มีรอบค้างอยู่)
   */
  private fun scheduleReapply(act: Activity, dec: View) {
    // A chain is already running, so starting another would double the posts per second.
    if (pendingTries > 0) return
    pendingTries = REAPPLY_MAX_TRIES
    postReapply(act, dec)
  }

  private fun postReapply(act: Activity, dec: View) {
    dec.postDelayed({
      // Each round uses up one try. The chain ends early when immersive is no longer wanted, the
      // bars are still hidden, or one apply runs.
      pendingTries--
      if (!want) { pendingTries = 0; return@postDelayed }
      if (stillHidden(act, dec)) { pendingTries = 0; return@postDelayed } // ยังซ่อนอยู่แล้ว
      if (imeLikelyUp(dec)) {
        // อย่าบังคับ immersive ทับคีย์บอร์ด — รอรอบถัดไป
        if (pendingTries > 0) postReapply(act, dec)
      } else {
        apply(act)
        relayout(act, "reapply")
        // This is reset to 0 after applying, so the next FULLSCREEN drop can start a fresh chain.
        pendingTries = 0
      }
    }, REAPPLY_DELAY_MS)
  }

  // ─────────────── relayout จอหลัก ───────────────

  /**
   * สั่ง relayout จอหลักทันทีหนึ่งรอบ และอีกรอบหลัง [RELAYOUT_SETTLE_MS]
   * (ตอน debuggable log innerHeight ของ WebView ก่อน/หลัง)
   */
  @SuppressLint("WrongConstant")
  fun relayout(act: Activity, why: String) {
    try {
      val w = act.window ?: return
      val decor = w.decorView ?: return
      val debuggable = isDebuggable(act)
      if (debuggable) logInnerHeight(findWebView(act), "$why:before")
      // There are two passes: one on the next frame, and one after RELAYOUT_SETTLE_MS for insets
      // that arrive late.
      fun retry() {
        decor.post { relayoutNow(act) }
        if (debuggable) {
          decor.postDelayed({ relayoutNow(act); logInnerHeight(findWebView(act), "$why:after") },
            RELAYOUT_SETTLE_MS)
        } else {
          decor.postDelayed({ relayoutNow(act) }, RELAYOUT_SETTLE_MS)
        }
      }
      retry()
    } catch (t: Throwable) {
      note("สั่งวัดหน้าจอใหม่หลังคีย์บอร์ดหุบไม่สำเร็จ", t)
    }
  }

  private fun relayoutNow(act: Activity) {
    try {
      val w = act.window ?: return
      val decor = w.decorView ?: return
      val content = act.findViewById<View?>(android.R.id.content)
      // 1) ขอ insets ใหม่ทั้ง decor และ content
      ViewCompat.requestApplyInsets(decor)
      if (content != null) ViewCompat.requestApplyInsets(content)
      // 2) WebView: บังคับ MATCH_PARENT แล้วขอ insets + layout ใหม่
      val wv = findWebViewIn(content)
      if (wv != null) {
        val lp = wv.layoutParams
        // The params are reassigned only when they differ, which avoids an extra layout request.
        if (lp != null && (lp.width != MATCH_PARENT || lp.height != MATCH_PARENT)) {
          lp.width = MATCH_PARENT
          lp.height = MATCH_PARENT
          wv.layoutParams = lp
        }
        ViewCompat.requestApplyInsets(wv)
        wv.requestLayout()
      }
      // 3) requestLayout ทั้ง content และ decor
      content?.requestLayout()
      decor.requestLayout()
    } catch (t: Throwable) { note("relayout ไม่สำเร็จ", t) }
  }

  /** หา WebView ตัวแรกใน content ของ [act] */
  private fun findWebView(act: Activity): WebView? = try {
    findWebViewIn(act.findViewById<View?>(android.R.id.content))
  } catch (t: Throwable) { null }

  /**
   * This is a depth-first search in child order and returns the first WebView found.
   */
  private fun findWebViewIn(v: View?): WebView? {
    if (v == null) return null
    if (v is WebView) return v
    if (v is ViewGroup) {
      for (i in 0 until v.childCount) {
        val r = findWebViewIn(v.getChildAt(i))
        if (r != null) return r
      }
    }
    return null
  }

  private fun isDebuggable(act: Activity): Boolean = try {
    (act.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
  } catch (t: Throwable) { false }

  @Suppress("SameParameterValue")
  private fun logInnerHeight(wv: WebView?, tag: String) {
    try {
      if (wv == null) { Log.i(TAG, "RELAYOUT[$tag] no-webview"); return }
      val h = wv.height
      // The callback is asynchronous, so webviewH is the height taken before the script ran. The
      // result arrives as a JSON string.
      wv.evaluateJavascript("(function(){return window.innerHeight+'x'+window.innerWidth})()") {
        Log.i(TAG, "RELAYOUT[$tag] innerHxW=$it webviewH=${h}px")
      }
    } catch (t: Throwable) { /* ignore */ }
  }

  /** ธง FULLSCREEN ยังตั้งอยู่ และ content ยังสูงเต็มจอ */
  private fun stillHidden(act: Activity, dec: View): Boolean {
    return try {
      @Suppress("DEPRECATION")
      val hidden = (dec.systemUiVisibility and View.SYSTEM_UI_FLAG_FULLSCREEN) != 0
      // Both checks must pass: the flag alone can stay set while content has not grown to full
      // height.
      hidden && fullscreenOk(act)
    } catch (t: Throwable) { false }
  }

  /** heuristic: คีย์บอร์ดขึ้น = ความสูง root view − พื้นที่มองเห็น > 15% ความสูง root view */
  private fun imeLikelyUp(dec: View): Boolean {
    return try {
      val full = dec.rootView?.height ?: 0
      val vis = Rect().also { dec.getWindowVisibleDisplayFrame(it) }.height()
      // For example, root 1920 and visible 1500 give a gap of 420, which is over 1920 × 0.15 =
      // 288, so the keyboard counts as up. A root height of 0 always gives false.
      full > 0 && (full - vis) > full * IME_GUARD_RATIO
    } catch (t: Throwable) { false }
  }

  // ─────────────── วัดขนาด + ตรวจเต็มจอ ───────────────

  /** ขนาดจอจริงทั้งจอ (real metrics) */
  fun screenSize(act: Activity): IntArray {
    return try {
      val dm = DisplayMetrics()
      @Suppress("DEPRECATION")
      val d = (act.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
      @Suppress("DEPRECATION")
      d.getRealMetrics(dm)
      intArrayOf(dm.widthPixels, dm.heightPixels)
    } catch (t: Throwable) { intArrayOf(0, 0) }
  }

  /** ขนาดพื้นที่มองเห็นของ window (visibleDisplayFrame) */
  fun appFrame(act: Activity): IntArray {
    return try {
      val r = Rect()
      // With no window the Rect stays empty, so this yields 0x0.
      act.window?.decorView?.getWindowVisibleDisplayFrame(r)
      intArrayOf(r.width(), r.height())
    } catch (t: Throwable) { intArrayOf(0, 0) }
  }

  /** ขนาดของ content view */
  fun contentSize(act: Activity): IntArray {
    return try {
      val v = act.findViewById<View?>(android.R.id.content) ?: return intArrayOf(0, 0)
      intArrayOf(v.width, v.height)
    } catch (t: Throwable) { intArrayOf(0, 0) }
  }

  /** เต็มจอจริงไหม: content สูง ≥ ความสูงจอจริง − tolerance */
  fun fullscreenOk(act: Activity): Boolean {
    val content = contentSize(act)
    val contentMeasured = content[1] > 0
    val screenHeight = screenSize(act)[1]
    // For a 1920 px screen, content of 1912 counts as full and 1911 does not. A size of 0 means
    // not measured, which gives false.
    return contentMeasured && screenHeight > 0 && content[1] >= screenHeight - FULL_TOLERANCE_PX
  }

  /** log สถานะฟูลสกรีน: want, ok, ขนาด content/window/screen, ส่วนที่หาย และ error ล่าสุด */
  fun logState(act: Activity, whenTag: String) {
    try {
      val content = contentSize(act)
      val scr = screenSize(act)
      val app = appFrame(act)
      val ok = fullscreenOk(act)
      Log.i(
        TAG,
        "FULLSCREEN[$whenTag] want=$want ok=$ok" +
          " content=${content[0]}x${content[1]}" +
          " window=${app[0]}x${app[1]}" +
          " screen=${scr[0]}x${scr[1]}" +
          " lost=${scr[1] - content[1]}px" +
          (if (lastError.isEmpty()) "" else " err=$lastError")
      )
    } catch (t: Throwable) { /* ignore */ }
  }

  private fun note(msg: String, t: Throwable) {
    // Falls back to the exception's class name when it has no message.
    lastError = msg + ": " + (t.message ?: t.javaClass.simpleName)
    Log.w(TAG, msg, t)
  }
}
