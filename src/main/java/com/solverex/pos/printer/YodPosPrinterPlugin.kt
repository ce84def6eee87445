/*
 * Binds the Sunmi built-in printer service when the plugin loads and keeps the latest service in a
 * volatile field, which the bind callback sets on connect and clears on disconnect. printSunmi
 * reads that field once, then either sends the base64-decoded bytes as one raw command or runs a
 * text job of init, print text and one line feed, and the call is answered from the command
 * callbacks. A text job gives its callbacks one shared AtomicBoolean, and runSunmiActionsOk and
 * runSunmiActionsFail answer only for the callback that flips it first. Every rejection ends with
 * the printer state, which is -1 when there is no service or reading it throws.
 */
package com.solverex.pos.printer

import android.util.Base64
import android.util.Log
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.CapacitorPlugin
import com.sunmi.peripheral.printer.InnerPrinterCallback
import com.sunmi.peripheral.printer.InnerPrinterManager
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Capacitor ↔ เครื่องพิมพ์ในตัวของ Sunmi (ผ่าน Sunmi printer SDK)
 *
 * method: printSunmi({ data }) = ส่ง ESC/POS ดิบ (base64) · printSunmi({ text }) = พิมพ์ข้อความ
 */
@CapacitorPlugin(name = "YodPosPrinter")
class YodPosPrinterPlugin : Plugin() {
  /** printer service ที่ผูกอยู่ — null = ยังไม่ได้ผูก/หลุดไปแล้ว */
  @Volatile private var service: SunmiPrinterService? = null

  /**
   * bindService only starts the bind, and the service arrives later through onConnected. A
   * printSunmi that comes before then rejects with printerState=-1, as the first call in
   * PrinterTest shows.
   */
  override fun load() {
    try {
      InnerPrinterManager.getInstance().bindService(context, object : InnerPrinterCallback() {
        override fun onConnected(s: SunmiPrinterService) { service = s }
        override fun onDisconnected() { service = null }
      })
    } catch (e: Throwable) {
      // A failed bind is only logged and service stays null.
      Log.e(TAG, "ผูก printer service ไม่สำเร็จ — printSunmi จะ reject", e)
    }
  }

  @PluginMethod
  fun printSunmi(call: PluginCall) {
    // The volatile field is read once, so a disconnect during the call cannot swap the service
    // that the rest of the method uses.
    val svc = service ?: run {
      call.reject(withSunmiState("printSunmi: ยังไม่ได้เชื่อม printer service ของ Sunmi", null))
      return
    }
    // An empty string counts as missing. When both keys are given, data wins and text is ignored.
    val data = call.getString("data").takeIf { !it.isNullOrEmpty() }
    val text = call.getString("text").takeIf { !it.isNullOrEmpty() }
    try {
      if (data != null) {
        // Bytes that are not valid base64 make Base64.decode throw IllegalArgumentException, which
        // the catch below turns into a rejection.
        svc.sendRAWData(Base64.decode(data, Base64.DEFAULT), SunmiPrintCallback(this, svc, call))
      } else if (text != null) {
        // One flag for the whole run, so only the first callback to settle answers the call.
        val settled = AtomicBoolean(false)
        // The init's result is dropped. The text run is settled by the print's error callback or
        // the line wrap's done callback, whichever flips settled first.
        svc.printerInit(NoopResultCallback())
        svc.printText(text, RunSunmiErrCallback("text", settled, call, this, svc))
        // The single line feed ends the text, so "รวม 120.00" reaches the paper as "รวม 120.00\n".
        svc.lineWrap(1, RunSunmiDoneCallback("text", settled, this, svc, call))
      } else {
        call.reject(withSunmiState("printSunmi: ไม่มีอะไรให้พิมพ์ — ต้องมี `data` (ESC/POS base64) หรือ `text`", svc))
      }
    } catch (e: Exception) {
      // An exception from decoding or from any service call rejects with its message plus the
      // printer state.
      call.reject(withSunmiState("printSunmi: ส่งคำสั่งไม่สำเร็จ: ${e.message}", svc), e)
    }
  }

  /** ใส่สถานะเครื่องพิมพ์ (updatePrinterState) ลงในคำตอบ */
  fun putSunmiState(ret: JSObject, service: SunmiPrinterService?) {
    ret.put("printerState", stateOf(service))
  }

  /** ต่อท้ายข้อความด้วยสถานะเครื่องพิมพ์ */
  fun withSunmiState(msg: String, service: SunmiPrinterService?): String =
    "$msg (printerState=${stateOf(service)})"

  /** -1 = ไม่มี service หรืออ่านสถานะไม่ได้ */
  private fun stateOf(service: SunmiPrinterService?): Int =
    try { service?.updatePrinterState() ?: -1 } catch (e: Exception) { -1 }

  companion object {
    private const val TAG = "YodPosPrinter"
  }
}

/** คำสั่งชุดสำเร็จ — ตอบ ok เฉพาะเมื่อยังไม่มี callback ตัวไหนของชุดนี้ตอบไปก่อน */
fun runSunmiActionsOk(
  settled: AtomicBoolean,
  modeName: String,
  plugin: YodPosPrinterPlugin,
  service: SunmiPrinterService,
  call: PluginCall,
  extra: JSObject?,
) {
  // The first callback of a run flips false to true and answers. Every later one, such as a done
  // callback after an error, returns here without touching the call.
  if (!settled.compareAndSet(false, true)) return
  val ret = JSObject()
  ret.put("ok", true)
  ret.put("mode", modeName)
  plugin.putSunmiState(ret, service)
  // Extra keys are copied last, so a key named ok, mode or printerState in extra overwrites the
  // value set above.
  extra?.keys()?.forEach { ret.put(it, extra.get(it)) }
  call.resolve(ret)
}

/** คำสั่งชุดล้มเหลว — reject เฉพาะเมื่อยังไม่มี callback ตัวไหนของชุดนี้ตอบไปก่อน */
fun runSunmiActionsFail(
  settled: AtomicBoolean,
  call: PluginCall,
  plugin: YodPosPrinterPlugin,
  service: SunmiPrinterService,
  msg: String,
) {
  // This is the same once-only guard as in runSunmiActionsOk, so an error after a resolve is
  // dropped.
  if (!settled.compareAndSet(false, true)) return
  call.reject(plugin.withSunmiState(msg, service))
}
