/*
 * Drives the YodPosDisplay plugin through Host steps and checks both the answers and the host
 * lines, namely which Presentation shows on which display and when. The tests cover status,
 * opening and reloading the customer screen, reopening it after display changes, the test card
 * timer, relays held until page load, fullscreen, the back guard, exit, overlay settings and
 * resume. Windows are told apart by Host's numbering, so a higher number means a rebuilt window.
 */
package com.solverex.pos;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.CoreMatchers.hasItems;
import static org.hamcrest.CoreMatchers.not;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;

import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class DisplayTest {
    /**
     * The template fills in an event name to make an addListener step.
     */
    private static final String LISTEN = "call YodPosDisplay.addListener {\"eventName\":\"%s\"}";
    /**
     * This is the URL the customer screen opens with when show gets no url, and it is part of the
     * expected host lines.
     */
    private static final String CUSTOMER = "https://localhost/index.html?display=customer&nativecfd=1";

    /**
     * Returns the JSON of the first answer line for the call, or fails with the whole output.
     */
    private static JSONObject answer(List<String> out, String call) throws Exception {
        for (String line : out) {
            if (line.startsWith(call + " -> ")) {
                // Four characters are skipped for " -> ". So "YodPosDisplay.status -> {...}"
                // parses from the brace.
                return new JSONObject(line.substring(call.length() + 4));
            }
        }
        throw new AssertionError(call + " not answered in " + out);
    }

    @Test
    public void statusReportsDisplaysAvailabilityAndSizes() throws Exception {
        Host host = new Host(false);
        // With only the main display, available is false and displays lists one entry.
        JSONObject alone = answer(host.play("call YodPosDisplay.status {}"), "YodPosDisplay.status");
        assertEquals(false, alone.getBoolean("available"));
        assertEquals(1, alone.getJSONArray("displays").length());
        JSONObject two = answer(host.play("display add", "call YodPosDisplay.status {}"), "YodPosDisplay.status");
        assertEquals(true, two.getBoolean("available"));
        // The added display, the second entry, is 960 wide, which matches the "w960dp-h540dp" that
        // Host adds.
        assertEquals(960, two.getJSONArray("displays").getJSONObject(1).getInt("width"));
        assertEquals(false, two.getJSONObject("sunmi").getBoolean("isSunmi"));
        // lostPx must equal screenHeight minus contentHeight.
        assertEquals(two.getInt("screenHeight") - two.getInt("contentHeight"), two.getInt("lostPx"));
    }

    @Test
    public void showWithoutSecondDisplayRejects() throws Exception {
        assertThat(new Host(false).play("call YodPosDisplay.show {}"),
            hasItem("YodPosDisplay.show rejected: Android บนเครื่องนี้มองเห็นจอเดียว — ไม่มีจอที่สองให้ยึด"));
    }

    @Test
    public void showOpensDefaultUrlReloadsOnRepeatAndRebuildsForAForcedMode() throws Exception {
        List<String> out = new Host(false).play("display add", "call YodPosDisplay.show {}",
            "call YodPosDisplay.show {\"url\":\"https://localhost/b\"}",
            "call YodPosDisplay.show {\"windowMode\":\"overlay\"}", "call YodPosDisplay.show {}");
        assertThat(out, hasItems("host: second display shows CustomerPresentation 1 on #1 " + CUSTOMER,
            "host: second display shows CustomerPresentation 1 on #1 https://localhost/b",
            "host: second display shows CustomerPresentation 2 on #1 " + CUSTOMER));
        assertThat(out, not(hasItem(containsString("CustomerPresentation 3"))));
        // The last printed line is the final show's answer. It still reports overlay even though
        // that call named no windowMode.
        assertEquals("overlay", answer(out.subList(out.size() - 1, out.size()), "YodPosDisplay.show")
            .getString("windowMode"));
    }

    @Test
    public void displayEventsCloseAndReopenTheWantedScreenUntilHidden() throws Exception {
        Host host = new Host(false);
        host.play(String.format(LISTEN, "displayAdded"), String.format(LISTEN, "displayRemoved"),
            "display add", "call YodPosDisplay.show {}");
        // Removing display 1 closes the window. Adding display 2 reopens it and reports shown
        // true, because show is still wanted.
        assertThat(host.play("display remove", "display add"), hasItems(
            "YodPosDisplay event displayRemoved {\"displayId\":1}", "host: second display shows nothing",
            "YodPosDisplay event displayAdded {\"displayId\":2,\"shown\":true}"));
        // After hide, the new display 3 reports shown false and nothing reopens.
        assertThat(host.play("call YodPosDisplay.hide {}", "display remove", "display add"), hasItems(
            "YodPosDisplay.hide -> {\"shown\":false}", "host: second display shows nothing",
            "YodPosDisplay event displayAdded {\"displayId\":3,\"shown\":false}"));
    }

    @Test
    public void testCardClampsItsDurationAndClosesAfterIt() throws Exception {
        Host host = new Host(false);
        List<String> out = host.play("display add", "call YodPosDisplay.testCard {\"durationMs\":1000}");
        // 1000 ms is raised to 3000.
        assertEquals(3000, answer(out, "YodPosDisplay.testCard").getLong("durationMs"));
        assertThat(out, hasItem("host: second display shows TestCardPresentation 1 on #1"));
        assertThat(host.play("wait 2500"), not(hasItem("host: second display shows nothing")));
        // The card is still showing at 2500 ms and gone by 3100 ms.
        assertThat(host.play("wait 600"), hasItem("host: second display shows nothing"));
        host.play("call YodPosDisplay.testCard {}", "wait 2000", "call YodPosDisplay.testCard {}");
        // Two default calls 2000 ms apart keep the card up through the following 23500 ms.
        assertThat(host.play("wait 23500"), not(hasItem("host: second display shows nothing")));
        // 200000 ms is capped at 120000.
        assertEquals(120000, answer(host.play("call YodPosDisplay.testCard {\"durationMs\":200000}"),
            "YodPosDisplay.testCard").getLong("durationMs"));
    }

    @Test
    public void relayIsQueuedUntilTheCustomerPageHasLoaded() throws Exception {
        Host host = new Host(false);
        List<String> out = host.play(String.format(LISTEN, "viewerReady"), "display add",
            "call YodPosDisplay.show {}", "call YodPosDisplay.relay {\"msg\":{\"total\":5}}");
        // The relay is reported delivered right away, yet nothing runs on the customer page before
        // it loads.
        assertThat(out, hasItem("YodPosDisplay.relay -> {\"delivered\":true}"));
        assertThat(out, not(hasItem(containsString("customer page runs"))));
        // Loading the page runs the queued cfdRecv and then fires viewerReady, in that order.
        // Slashes are escaped because JSONObject writes "/" as "\/".
        assertEquals(List.of("> page loaded",
                "customer page runs: try{window.cfdRecv&&window.cfdRecv({\"total\":5})}catch(e){}",
                "YodPosDisplay event viewerReady {\"displayId\":1,\"url\":\"" + CUSTOMER.replace("/", "\\/") + "\"}"),
            host.play("page loaded"));
    }

    @Test
    public void relayWithoutScreenIsNotDeliveredAndWithoutMsgRejects() throws Exception {
        // With no screen open the relay is not delivered. Without msg it rejects.
        assertThat(new Host(false).play("call YodPosDisplay.relay {\"msg\":{}}", "call YodPosDisplay.relay {}"),
            hasItems("YodPosDisplay.relay -> {\"delivered\":false}",
                "YodPosDisplay.relay rejected: ต้องมี `msg` (ซอง snapshot จาก cfdEmit)"));
    }

    @Test
    public void setImmersiveTurnsFullscreenOffAndOn() throws Exception {
        Host host = new Host(false);
        List<String> off = host.play("call YodPosDisplay.setImmersive {\"enabled\":false}");
        assertThat(off, hasItem("host: main screen system bars shown"));
        assertEquals(false, answer(off, "YodPosDisplay.setImmersive").getBoolean("immersive"));
        List<String> on = host.play("call YodPosDisplay.setImmersive {}");
        assertThat(on, hasItem("host: main screen system bars hidden"));
        JSONObject answer = answer(on, "YodPosDisplay.setImmersive");
        assertEquals(true, answer.getBoolean("immersive"));
        // gainedPx must equal contentHeight minus beforeHeight.
        assertEquals(answer.getInt("contentHeight") - answer.getInt("beforeHeight"), answer.getInt("gainedPx"));
    }

    @Test
    public void backGuardConsumesBackAndReportsItUntilTurnedOff() throws Exception {
        Host host = new Host(false);
        // With the guard on, back is consumed and reported as an event.
        assertThat(host.play(String.format(LISTEN, "backButton"), "call YodPosDisplay.setBackGuard {}", "back"),
            hasItems("YodPosDisplay.setBackGuard -> {\"guarded\":true}",
                "YodPosDisplay event backButton {\"canGoBack\":false}"));
        // With the guard off, back finishes MainActivity.
        assertThat(host.play("call YodPosDisplay.setBackGuard {\"enabled\":false}", "back"),
            hasItems("YodPosDisplay.setBackGuard -> {\"guarded\":false}", "host: MainActivity finishing"));
    }

    @Test
    public void exitAppAnswersThenFinishes() throws Exception {
        // exitApp resolves with no data, and the activity then finishes.
        assertThat(new Host(false).play("call YodPosDisplay.exitApp {}"),
            hasItems("YodPosDisplay.exitApp -> null", "host: MainActivity finishing"));
    }

    @Test
    public void openOverlaySettingsStartsThePageForThisApp() throws Exception {
        // The overlay permission page is opened for this app's package.
        assertThat(new Host(false).play("call YodPosDisplay.openOverlaySettings {}"),
            hasItem("host: starts android.settings.action.MANAGE_OVERLAY_PERMISSION package:com.solverex.pos"));
    }

    @Test
    public void resumeReappliesFullscreenAndReopensTheWantedScreen() throws Exception {
        Host host = new Host(false);
        // customer back closes the Presentation and the bars are then shown. On resume, the bars
        // must be hidden again and the customer screen reopened as a new window 2.
        host.play("display add", "call YodPosDisplay.show {}", "customer back", "pause", "bars shown");
        assertThat(host.play("resume"), hasItems("host: main screen system bars hidden",
            "host: second display shows CustomerPresentation 2 on #1 " + CUSTOMER));
    }
}
