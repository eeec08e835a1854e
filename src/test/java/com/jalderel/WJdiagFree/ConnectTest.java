package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    private MainActivity connect(boolean bluetoothOn) {
        Screen.pairAdapter(bluetoothOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "Connect");
        Screen.tap(activity, "OBDII");
        return activity;
    }

    @Test
    public void connectsDisconnectsAndConnectsAgain() {
        BT link = new BT(null);
        MainActivity activity = connect(true);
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
        connect(false);
        assertEquals("UUID failed 4", ShadowToast.getTextOfLatestToast());
        assertFalse(new BT(null).isConnected());
    }
}
