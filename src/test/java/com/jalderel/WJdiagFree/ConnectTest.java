package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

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
    public void bluetoothOffFailsBothSockets() {
        Screen.startConnected(false);
        assertEquals("UUID failed 4", ShadowToast.getTextOfLatestToast());
        assertFalse(new BT(null).isConnected());
    }
}
