package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectsDisconnectsAndConnectsAgain() {
        BT link = new BT(null);
        MainActivity activity = Screen.startConnected(true);
        assertEquals("Connected to: OBDII / m1", ShadowToast.getTextOfLatestToast());
        assertTrue(link.isConnected());
        assertTrue(Screen.shownTexts(activity).contains("Engine"));

        Screen.tap(activity, "Disconnect");
        assertEquals("OBD Disconnected", ShadowToast.getTextOfLatestToast());
        assertFalse(link.isConnected());

        Screen.tap(activity, "Connect");
        Screen.tap(activity, "OBDII");
        assertEquals("Connected to: OBDII / m1", ShadowToast.getTextOfLatestToast());
        assertTrue(link.isConnected());
        Screen.tap(activity, "Disconnect");
    }

    @Test
    public void aDroppedLinkConnectsAgain() {
        MainActivity activity = Screen.startConnected(true);
        // the adapter goes out of range: the link's next read fails
        ReflectionHelpers.setField(ReflectionHelpers.getField(activity, "bt"), "inStream", new InputStream() {
            @Override
            public int available() throws IOException {
                throw new IOException("link lost");
            }

            @Override
            public int read() {
                return -1;
            }
        });
        assertTrue(Screen.waitFor(activity, "Disconnected", 5));
        Screen.tap(activity, "Connect");
        Screen.tap(activity, "OBDII");
        assertEquals("Connected to: OBDII / m1", ShadowToast.getTextOfLatestToast());
        Screen.tap(activity, "Engine");
        Screen.tap(activity, "Info");
        assertTrue(Screen.waitFor(activity, "Ecm: ", 15));
        Screen.disconnect(activity);
    }

    @Test
    public void bluetoothOffFailsBothSockets() {
        Screen.startConnected(false);
        assertEquals("UUID failed 4", ShadowToast.getTextOfLatestToast());
        assertFalse(new BT(null).isConnected());
    }
}
