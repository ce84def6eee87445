/*
 * Declares only the printer commands this app calls, each answering through its callback.
 */
package com.sunmi.peripheral.printer;

import android.os.RemoteException;

/**
 * Replaces the Sunmi printer SDK's SunmiPrinterService (no registry serves the SDK): the commands
 * of the built-in printer that this app calls. Each answers through its callback.
 */
public interface SunmiPrinterService {
    void printerInit(InnerResultCallback callback) throws RemoteException;

    void printText(String text, InnerResultCallback callback) throws RemoteException;

    void lineWrap(int lines, InnerResultCallback callback) throws RemoteException;

    void sendRAWData(byte[] data, InnerResultCallback callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;
}
