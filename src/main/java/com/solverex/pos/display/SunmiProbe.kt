/*
 * Reports device facts for the JavaScript side by reading Build fields and querying the
 * PackageManager, then packing the results into a Capacitor JSObject in probe(). Every lookup
 * catches its own exceptions and falls back to false, zero, null or an empty string, so probe()
 * still returns a complete object when the package manager fails. canDrawOverlays is also used by
 * PresentationWindowMode before it switches a dialog to an overlay window type.
 */
package com.solverex.pos.display

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import com.getcapacitor.JSArray
import com.getcapacitor.JSObject

/**
 * SunmiProbe — เช็กสเปกเครื่อง + เช็ก service/แพ็กเกจของ Sunmi ที่เกี่ยวกับจอลูก
 */
object SunmiProbe {

  /**
   * The service lookup sends an intent with DS_ACTION, restricted to this package, so a matching
   * service elsewhere is not counted.
   */
  const val DS_PACKAGE = "com.sunmi.hcservice"
  const val DS_ACTION = "com.sunmi.mainservice.CoreService"

  /**
   * Each pair holds a package id and a label; probe() emits them in this order.
   */
  private val PACKAGES = listOf(
    "com.sunmi.hcservice" to "บริการเชื่อมจอแยกของ Sunmi",
    "sunmi.dsd" to "แอปแสดงผลบนจอหลัง (แบบจอแยก)",
    "sunmi.dsc" to "ตัวส่งข้อมูลไปจอแยก",
    "com.sunmi.vicescreensettings" to "ตั้งค่าจอหลังของ Sunmi",
    "woyou.aidlservice.jiuiv5" to "บริการเครื่องพิมพ์/จอ LCD ของ Sunmi",
  )

  // แพ็กเกจ WebView provider ที่ลองหาตามลำดับ (ใช้ตัวแรกที่ติดตั้งอยู่)
  private val WEBVIEW_PACKAGES = listOf(
    "com.google.android.webview",
    "com.android.webview",
    "com.google.android.trichromelibrary",
    "com.android.chrome"
  )

  fun isSunmi(): Boolean {
    // Manufacturer and brand are joined and lowercased, so a match in either field counts; a null
    // field becomes empty.
    val m = "${Build.MANUFACTURER ?: ""} ${Build.BRAND ?: ""}".lowercase()
    return m.contains("sunmi") || m.contains("woyou")
  }

  /** มี service ที่รับ [DS_ACTION] ในแพ็กเกจ [DS_PACKAGE] หรือไม่ */
  fun hasDsService(ctx: Context): Boolean = dsServices(ctx) > 0

  /**
   * A null result or any exception counts as zero services.
   */
  private fun dsServices(ctx: Context): Int = try {
    ctx.packageManager
      .queryIntentServices(Intent(DS_ACTION).setPackage(DS_PACKAGE), 0)
      ?.size ?: 0
  } catch (t: Throwable) { 0 }

  /**
   * versionName ของแพ็กเกจ; null = ไม่ได้ติดตั้ง (หรืออ่านไม่ได้)
   */
  private fun versionOf(ctx: Context, pkg: String): String? = try {
    // A missing package throws and yields null; a package whose versionName is null is also
    // reported as not installed by probe().
    ctx.packageManager.getPackageInfo(pkg, 0).versionName
  } catch (t: Throwable) { null }

  /** มีสิทธิ์วาดทับแอปอื่นหรือไม่ (ผิดพลาด → false) */
  fun canDrawOverlays(ctx: Context): Boolean = try {
    Settings.canDrawOverlays(ctx)
  } catch (t: Throwable) { false }

  /**
   * รวมข้อมูลเครื่อง: Sunmi หรือไม่, Build, สิทธิ์ overlay, dsService, รายการแพ็กเกจ และ WebView provider
   */
  fun probe(ctx: Context): JSObject {
    val out = JSObject()
    out.put("isSunmi", isSunmi())
    out.put("manufacturer", Build.MANUFACTURER ?: "")
    out.put("brand", Build.BRAND ?: "")
    out.put("model", Build.MODEL ?: "")
    out.put("device", Build.DEVICE ?: "")
    out.put("rom", Build.DISPLAY ?: "")
    out.put("androidRelease", Build.VERSION.RELEASE ?: "")
    out.put("androidSdk", Build.VERSION.SDK_INT)
    out.put("canDrawOverlays", canDrawOverlays(ctx))
    // Queried once so that dsService and dsServiceCount always agree.
    val ds = dsServices(ctx)
    out.put("dsService", ds > 0)
    out.put("dsServiceCount", ds)
    out.put("dsAction", DS_ACTION)
    val arr = JSArray()
    for ((pkg, label) in PACKAGES) {
      val v = versionOf(ctx, pkg)
      val o = JSObject()
      o.put("id", pkg)
      o.put("label", label)
      o.put("installed", v != null)
      o.put("version", v ?: "")
      arr.put(o)
    }
    out.put("packages", arr)
    // WebView provider ตัวแรกที่ติดตั้งอยู่ + เวอร์ชัน
    var wvPkg = ""
    var wvVer = ""
    for (cand in WEBVIEW_PACKAGES) {
      val v = versionOf(ctx, cand)
      if (v != null) {
        wvPkg = cand
        wvVer = v
        break
      }
    }
    out.put("webviewPackage", wvPkg)
    out.put("webviewVersion", wvVer)
    return out
  }
}
