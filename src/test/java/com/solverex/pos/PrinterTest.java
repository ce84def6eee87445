package com.solverex.pos;

import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;
import com.solverex.pos.printer.RunSunmiDoneCallback;
import com.solverex.pos.printer.RunSunmiErrCallback;
import com.solverex.pos.printer.YodPosPrinterPlugin;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PrinterTest {
    private static byte[] paper() throws Exception {
        return Files.readAllBytes(Paths.get("target/paper.txt"));
    }

    @Test
    public void rawBytesReachThePaper() throws Exception {
        // "wait 200" lets the 100 ms delayed bind arrive, and without it the call rejects with
        // printerState -1.
        assertThat(new Host(false).play("wait 200", "call YodPosPrinter.printSunmi {\"data\":\"G0BIaQo=\"}"),
            hasItem("YodPosPrinter.printSunmi -> {\"ok\":true,\"printerState\":1}"));
        // The decoded bytes must reach the paper exactly as expected here.
        assertArrayEquals("\u001b@Hi\n".getBytes(StandardCharsets.UTF_8), paper());
    }

    @Test
    public void textRunReachesThePaper() throws Exception {
        // Text mode adds "mode":"text", and the paper gets the text plus the one line feed.
        assertThat(new Host(false).play("wait 200", "call YodPosPrinter.printSunmi {\"text\":\"รวม 120.00\"}"),
            hasItem("YodPosPrinter.printSunmi -> {\"ok\":true,\"mode\":\"text\",\"printerState\":1}"));
        assertEquals("รวม 120.00\n", new String(paper(), StandardCharsets.UTF_8));
    }

    @Test
    public void failuresRejectWithMessageAndPrinterState() throws Exception {
        Host host = new Host(false);
        // The steps go in order: before the bind state -1, then empty options with state 1, then
        // after paper out a text run and a raw send that both fail with state 4.
        assertThat(host.play("call YodPosPrinter.printSunmi {\"text\":\"x\"}", "wait 200",
                "call YodPosPrinter.printSunmi {}", "paper out",
                "call YodPosPrinter.printSunmi {\"text\":\"x\"}", "call YodPosPrinter.printSunmi {\"data\":\"G0A=\"}"),
            hasItems(
                "YodPosPrinter.printSunmi rejected: printSunmi: ยังไม่ได้เชื่อม printer service ของ Sunmi (printerState=-1)",
                "YodPosPrinter.printSunmi rejected: printSunmi: ไม่มีอะไรให้พิมพ์ — ต้องมี `data` (ESC/POS base64) หรือ `text` (printerState=1)",
                "YodPosPrinter.printSunmi rejected: printSunmi(text): คำสั่งสุดท้ายคืนค่าไม่สำเร็จ (isSuccess=false) "
                    + "— เช็คว่ากระดาษหมด/ฝาเปิดอยู่ไหม (printerState=4)",
                "YodPosPrinter.printSunmi rejected: printSunmi: sendRAWData คืนค่าไม่สำเร็จ (isSuccess=false) (printerState=4)"));
        // After only failures, the paper file holds no bytes.
        assertEquals(0, paper().length);
    }

    @Test
    public void aRunSettlesOnceFirstCallbackWins() throws Exception {
        Host host = new Host(false);
        host.play("wait 200");
        YodPosPrinterPlugin plugin =
            (YodPosPrinterPlugin) host.activity.getBridge().getPlugin("YodPosPrinter").getInstance();
        List<String> answers = new ArrayList<>();
        // This PluginCall has no message handler and records resolve and reject instead of
        // answering JS.
        PluginCall call = new PluginCall(null, "YodPosPrinter", "1", "printSunmi", new JSObject()) {
            @Override
            public void resolve(JSObject data) {
                answers.add("resolve " + data);
            }

            @Override
            public void reject(String msg) {
                answers.add("reject " + msg);
            }
        };
        AtomicBoolean settled = new AtomicBoolean(false);
        // The error callback rejects first. The later successful done callback finds settled
        // already true and adds nothing, so one reject is the only answer.
        new RunSunmiErrCallback("text", settled, call, plugin, host.printer()).onRaiseException(3, "jam");
        new RunSunmiDoneCallback("text", settled, plugin, host.printer(), call).onRunResult(true);
        assertEquals(List.of("reject printSunmi(text): exception จาก printer service (code=3): jam (printerState=1)"),
            answers);
    }
}
