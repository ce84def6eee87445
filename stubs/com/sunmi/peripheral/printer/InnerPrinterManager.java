package com.sunmi.peripheral.printer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Replaces the Sunmi printer SDK's InnerPrinterManager (no registry serves the SDK). There is no
 * printer service to bind here: bindService hands the callback a StandInPrinter instead, on the
 * main thread a moment later, as a service connection arrives.
 */
public class InnerPrinterManager {
    private static final long BIND_MS = 100;
    private static final InnerPrinterManager INSTANCE = new InnerPrinterManager();

    public static InnerPrinterManager getInstance() {
        return INSTANCE;
    }

    public boolean bindService(Context context, InnerPrinterCallback callback) {
        StandInPrinter printer = new StandInPrinter();
        // Unlike the Sunmi SDK, this ignores context and binds nothing: a StandInPrinter arrives
        // after 100 ms.
        new Handler(Looper.getMainLooper()).postDelayed(() -> callback.onConnected(printer), BIND_MS);
        return true;
    }
}
