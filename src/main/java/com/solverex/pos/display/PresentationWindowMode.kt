package com.solverex.pos.display

import android.app.Dialog
import android.content.Context
import android.os.Build
import android.view.WindowManager

/**
 * PresentationWindowMode — เลือกชนิด window ของ Dialog ที่วาดจอลูก
 *
 * default = ไม่เปลี่ยนชนิด window
 * overlay = TYPE_APPLICATION_OVERLAY (หรือ TYPE_SYSTEM_ALERT ก่อน Android 8) ต้องมีสิทธิ์วาดทับแอปอื่น
 */
object PresentationWindowMode {
  const val DEFAULT = "default"
  const val OVERLAY = "overlay"

  /** ค่าเริ่มต้น: default เสมอ */
  fun auto(ctx: Context): String = DEFAULT

  /**
   * Any value other than OVERLAY, including unknown strings, maps to OVERLAY.
   */
  fun other(mode: String): String = if (mode == OVERLAY) DEFAULT else OVERLAY

  /**
   * ตั้งชนิด window ของ Dialog ตาม [mode]
   * - default: ไม่ทำอะไร คืน true
   * - overlay: ต้อง canDrawOverlays และมี window; ตั้งชนิดไม่สำเร็จ → false
   */
  fun apply(dialog: Dialog, mode: String): Boolean {
    // Unknown modes are treated as default.
    if (mode != OVERLAY) return true
    // The permission is checked before setType because the overlay window types require it.
    if (!SunmiProbe.canDrawOverlays(dialog.context)) return false
    val win = dialog.window ?: return false
    return try {
      @Suppress("DEPRECATION")
      win.setType(
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
          WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        else WindowManager.LayoutParams.TYPE_SYSTEM_ALERT
      )
      true
    } catch (e: Throwable) { false }
  }
}
