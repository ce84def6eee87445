/*
 * Writes each print command's bytes to a local paper file rather than driving a printer, and
 * empties that file when constructed; while outOfPaper is set, commands write nothing and report
 * failure.
 */
package com.sunmi.peripheral.printer;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the built-in Sunmi printer device, which is not here: what it prints goes on a
 * paper file (system property sunmi.paper, default target/paper.txt), emptied when it is bound.
 * Out of paper, it prints nothing and answers isSuccess=false.
 */
public class StandInPrinter implements SunmiPrinterService {
    static final int STATE_READY = 1;
    static final int STATE_OUT_OF_PAPER = 4;

    private final String paper = System.getProperty("sunmi.paper", "target/paper.txt");
    public volatile boolean outOfPaper;

    StandInPrinter() {
        feed(new byte[0], false);
    }

    @Override
    public void printerInit(InnerResultCallback callback) {
        callback.onRunResult(!outOfPaper);
    }

    @Override
    public void printText(String text, InnerResultCallback callback) {
        print(text.getBytes(StandardCharsets.UTF_8), callback);
    }

    @Override
    public void lineWrap(int lines, InnerResultCallback callback) {
        print("\n".repeat(lines).getBytes(StandardCharsets.UTF_8), callback);
    }

    @Override
    public void sendRAWData(byte[] data, InnerResultCallback callback) {
        print(data, callback);
    }

    @Override
    public int updatePrinterState() {
        return outOfPaper ? STATE_OUT_OF_PAPER : STATE_READY;
    }

    private void print(byte[] bytes, InnerResultCallback callback) {
        if (outOfPaper) {
            callback.onRunResult(false);
            return;
        }
        try {
            feed(bytes, true);
            callback.onRunResult(true);
        } catch (IllegalStateException e) {
            callback.onRaiseException(-1, e.getMessage());
        }
    }

    private synchronized void feed(byte[] bytes, boolean append) {
        try (FileOutputStream out = new FileOutputStream(paper, append)) {
            out.write(bytes);
        } catch (IOException e) {
            throw new IllegalStateException("paper file " + paper + ": " + e.getMessage(), e);
        }
    }
}
