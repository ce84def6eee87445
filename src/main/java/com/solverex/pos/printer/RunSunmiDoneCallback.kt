/*
 * Callback for the last command of a Sunmi action run. onRunResult settles the run through
 * runSunmiActionsOk or runSunmiActionsFail, and onRaiseException fails it with the service's code
 * and message. The settled flag, plugin, service and call are passed through unchanged to those
 * helpers; string and print results are ignored.
 */
package com.solverex.pos.printer

import com.getcapacitor.PluginCall
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.atomic.AtomicBoolean

class RunSunmiDoneCallback(
  private val modeName: String,
  private val settled: AtomicBoolean,
  private val plugin: YodPosPrinterPlugin,
  private val service: SunmiPrinterService,
  private val call: PluginCall,
) : InnerResultCallback() {

  override fun onRunResult(success: Boolean) {
    if (success) {
      runSunmiActionsOk(settled, modeName, plugin, service, call, null)
    } else {
      // A false run result becomes a failure message naming modeName and pointing at paper or
      // cover state.
      runSunmiActionsFail(
        settled,
        call,
        plugin,
        service,
        "printSunmi($modeName): คำสั่งสุดท้ายคืนค่าไม่สำเร็จ (isSuccess=false) " +
          "— เช็คว่ากระดาษหมด/ฝาเปิดอยู่ไหม",
      )
    }
  }

  override fun onRaiseException(code: Int, msg: String?) {
    runSunmiActionsFail(
      settled,
      call,
      plugin,
      service,
      "printSunmi($modeName): exception จาก printer service (code=$code): $msg",
    )
  }

  override fun onReturnString(result: String?) {}

  override fun onPrintResult(code: Int, msg: String?) {}
}
