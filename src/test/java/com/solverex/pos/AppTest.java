/*
 * Checks the state right after start: both plugins registered, text zoom fixed at 100 with zoom
 * off, the fullscreen flag set on the decor view, and a status call answered.
 */
package com.solverex.pos;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.hasItem;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.webkit.WebSettings;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * RecordingWebView has to be the active shadow, or Host would never see the bridge's answers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class AppTest {
    @Test
    public void startLoadsBothPluginsFullscreenWithZoomLockedAndStatusAnswers() throws Exception {
        Host host = new Host(false);
        assertNotNull(host.activity.getBridge().getPlugin("YodPosDisplay"));
        assertNotNull(host.activity.getBridge().getPlugin("YodPosPrinter"));
        WebSettings settings = host.activity.getBridge().getWebView().getSettings();
        assertEquals(100, settings.getTextZoom());
        assertFalse(settings.supportZoom());
        // A nonzero result means the fullscreen bit is set, so the system bars start hidden.
        assertNotEquals(0, host.activity.getWindow().getDecorView().getSystemUiVisibility()
            & View.SYSTEM_UI_FLAG_FULLSCREEN);
        // containsString is used because the status answer carries more fields after platform.
        assertThat(host.play("call YodPosDisplay.status {}"),
            hasItem(containsString("YodPosDisplay.status -> {\"platform\":\"android\"")));
    }
}
