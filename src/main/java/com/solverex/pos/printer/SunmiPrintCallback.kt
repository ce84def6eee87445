/*
 * Settles a Capacitor PluginCall from one printer command's result. Success resolves with an
 * object holding ok=true plus whatever plugin.putSunmiState adds; a false result or a raised
 * exception rejects with a message wrapped by plugin.withSunmiState. It holds no settled flag, so
 * each reported outcome goes straight to call.
 */
package com.solverex.pos.printer

import com.getcapacitor.JSObject
import com.getcapacitor.PluginCall
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService

/**
 * resolve ให้ JS เมื่อเครื่องรายงานผล (onRunResult) — ถ้า isSuccess=false = คำสั่งไม่สำเร็จ → reject
 */
class SunmiPrintCallback(
  private val plugin: YodPosPrinterPlugin,
  private val service: SunmiPrinterService,
  private val call: PluginCall,
) : InnerResultCallback() {

  override fun onRunResult(success: Boolean) {
    if (success) {
      val ret = JSObject()
      ret.put("ok", true)
      // putSunmiState runs after ok is set, so it can add printer state keys to ret before
      // resolve.
      plugin.putSunmiState(ret, service)
      call.resolve(ret)
    } else {
      call.reject(
        plugin.withSunmiState(
          "printSunmi: sendRAWData คืนค่าไม่สำเร็จ (isSuccess=false)",
          service,
        ),
      )
    }
  }

  override fun onRaiseException(code: Int, msg: String?) {
    // The service's code and message are embedded in the text before withSunmiState builds the
    // rejection message.
    call.reject(
      plugin.withSunmiState(
        "printSunmi: exception จาก printer service (code=$code): $msg",
        service,
      ),
    )
  }

  // callback ย่อยไม่ได้ใช้ — ปล่อย no-op
  override fun onReturnString(result: String?) {}
  override fun onPrintResult(code: Int, msg: String?) {}
}
