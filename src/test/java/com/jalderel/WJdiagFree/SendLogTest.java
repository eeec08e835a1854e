/*
 * Robolectric tests of the Send log menu entry. The first starts StartApp's FTP log server,
 * empties target/ftp, switches Logging on, connects, reads engine info and sends the log, then
 * requires exactly one upload named for the device id that holds the adapter exchange. The second
 * sends with no server running and expects the failure message. The @After step sets Abi's state
 * flags to 1 and disconnects, so neither the Logging choice nor the connection carries into the
 * next test.
 */
package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.provider.Settings;

import org.apache.ftpserver.FtpServer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SendLogTest {

    private MainActivity activity;

    @After
    public void disconnect() {
        new Abi(activity, null).setStateFlags(1);
        Screen.disconnect(activity);
    }

    @Test
    public void uploadsTheSessionLog() throws Exception {
        // The upload is expected to end in "-" + DEVICE_ID + "-log.txt", so the id is set before
        // the activity is built.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                StartApp.DEVICE_ID);
        Screen.pairAdapter(true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        FtpServer server = StartApp.startLogServer(new Abi(activity, null));
        // startLogServer has just created the folder, so listFiles is not null here, and clearing
        // it lets exactly one file match below.
        for (File old : new File("target/ftp").listFiles()) old.delete();
        try {
            Screen.tap(activity, "Logging");
            Screen.tap(activity, "Connect");
            Screen.tap(activity, "OBDII");
            Screen.tap(activity, "Engine");
            Screen.tap(activity, "Info");
            assertTrue(Screen.waitFor(activity, "Ecm: ", 15));
            activity.onBackPressed();
            Screen.tap(activity, "Send log");
            assertTrue(ShadowToast.showedToast("Ok!"));
            assertTrue(Screen.waitFor(activity, "Log sending ok!", 10));
        } finally {
            // Stopped in finally so that port 21 is free for the next test even when an assertion
            // fails.
            server.stop();
        }
        File[] logs = new File("target/ftp").listFiles((dir, name) -> name.endsWith("-" + StartApp.DEVICE_ID + "-log.txt"));
        assertEquals(1, logs.length);
        String log = new String(Files.readAllBytes(logs[0].toPath()));
        // The log must hold both sent ("->") and received ("<-") lines, each ending in CR LF.
        assertTrue(log.contains("-> ATZ\r\n"));
        assertTrue(log.contains("<- ELM327 v1.5\r\n"));
        assertTrue(log.contains("-> 1A 87\r\n"));
    }

    @Test
    public void uploadWithNoServerFails() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "Send log");
        assertTrue(ShadowToast.showedToast("Ok!"));
        assertTrue(Screen.waitFor(activity, "Problem, with sending log!", 10));
    }
}
