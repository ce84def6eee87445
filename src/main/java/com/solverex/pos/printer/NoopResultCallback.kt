/*
 * Implements every InnerResultCallback method with an empty body, for printer calls whose outcome,
 * errors included, needs no handling.
 */
package com.solverex.pos.printer

import com.sunmi.peripheral.printer.InnerResultCallback

/**
 * callback ที่ไม่ทำอะไร — ไม่สนใจผลใด ๆ ที่เครื่องพิมพ์รายงานกลับมา
 */
class NoopResultCallback : InnerResultCallback() {
  override fun onRunResult(isSuccess: Boolean) {}
  override fun onReturnString(result: String?) {}
  override fun onRaiseException(code: Int, msg: String?) {}
  override fun onPrintResult(code: Int, msg: String?) {}
}
