package com.sunmi.peripheral.printer;

/**
 * Replaces the Sunmi printer SDK's InnerPrinterCallback (no registry serves the SDK): told when
 * the printer service is bound and when it goes away.
 */
public abstract class InnerPrinterCallback {
    protected abstract void onConnected(SunmiPrinterService service);

    protected abstract void onDisconnected();
}
