package com.sunmi.peripheral.printer;

/**
 * Replaces the Sunmi printer SDK's InnerResultCallback (no registry serves the SDK): the answer
 * of one printer command, with only the members that this app calls.
 */
public abstract class InnerResultCallback {
    public abstract void onRunResult(boolean isSuccess);

    public abstract void onReturnString(String result);

    public abstract void onRaiseException(int code, String msg);

    public abstract void onPrintResult(int code, String msg);
}
