/*
 * Callback that reacts only to onRaiseException, failing the run through runSunmiActionsFail with
 * modeName, the code and the message. Its constructor takes call before plugin and service, unlike
 * RunSunmiDoneCallback.
 */
package com.solverex.pos.printer

import com.getcapacitor.PluginCall
import com.sunmi.peripheral.printer.InnerResultCallback
import com.sunmi.peripheral.printer.SunmiPrinterService
import java.util.concurrent.atomic.AtomicBoolean

class RunSunmiErrCallback(
  private val modeName: String,
  private val settled: AtomicBoolean,
  private val call: PluginCall,
  private val plugin: YodPosPrinterPlugin,
  private val service: SunmiPrinterService,
) : InnerResultCallback() {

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

  /**
   * A run result, even a false one, is ignored, so through this callback only an exception settles
   * the run.
   */
  override fun onRunResult(isSuccess: Boolean) {}
}
