/*
 * A Robolectric JUnit run that reads a steps file and plays it through an echoing Host, printing
 * each line as it goes.
 */
package com.solverex.pos;

import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The start: launches MainActivity under Robolectric and plays the steps file named by the
 * system property "steps" (see README), printing as it goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class Start {
    @Test
    public void play() throws Exception {
        // The steps file path comes from the "steps" system property. Each line is one step, and
        // Host skips blank and # lines.
        new Host(true).play(Files.readAllLines(Paths.get(System.getProperty("steps"))).toArray(new String[0]));
    }
}
