/*
 * Robolectric tests of the Transmission pages, run against the car data answered through the
 * paired OBDII device. info connects, opens Transmission Info and waits up to 15 seconds for the
 * VIN line; the first two tests build on it. The third calls KaiguKastDiisel's decoders directly
 * on one fixed answer, without the screen.
 */
package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class TransmissionTest {

    private MainActivity activity;

    private void info() {
        activity = Screen.startConnected(true);
        Screen.tap(activity, "Transmission");
        Screen.tap(activity, "Info");
        assertTrue(Screen.waitFor(activity, "VIN: ", 15));
    }

    @After
    public void disconnect() {
        // activity stays null in a test that never calls info, as in the decoder test, and then
        // there is nothing to disconnect.
        if (activity != null) Screen.disconnect(activity);
    }

    @Test
    public void infoShowsTheTransmissionIdentification() {
        info();
        assertTrue(Screen.shownTexts(activity).containsAll(Arrays.asList("Part: 05094436AB", "Sw: 2003 Year",
                "Hw: 2002 Year", "VIN: 1J8GWE8C93Y500001")));
    }

    @Test
    public void faultCodesTheGatedDetailAndClear() {
        info();
        Screen.tap(activity, "Fault codes");
        assertTrue(Screen.waitFor(activity, "P0730", 10));
        // subList(0, 2) needs at least two shown texts and requires the code and its description
        // to come first, in this order.
        assertEquals(Arrays.asList("P0730", "Incorrect gear ratio"), Screen.shownTexts(activity).subList(0, 2));

        // the detail read is behind the pro gate: the list stays
        Screen.tap(activity, "P0730");
        // A fixed one-second wait, as there is no new text to wait for when the page must stay as
        // it was.
        Screen.waitFor(activity, null, 1);
        assertEquals(Arrays.asList("P0730", "Incorrect gear ratio"), Screen.shownTexts(activity).subList(0, 2));

        activity.onBackPressed();
        // Once a request starting with 14 gets an answer not starting with 7F, the adapter thread
        // answers this module's requests starting with 18 with 58 00 instead of the car data, and
        // the screen must then read No fault codes.
        Screen.tap(activity, "Clear fault codes");
        assertTrue(Screen.waitFor(activity, "No fault codes", 10));
    }

    @Test
    public void detailDecodersReadTheDetailAnswer() {
        KaiguKastDiisel gearbox = new KaiguKastDiisel(0, false, null, null, "");
        String answer = "52 07 30 03 0C 14 03 01 04 03 04 09 C4 08 FC 8B 01 E2 40 00 00 00 00 00 00 00 00";
        assertEquals(Arrays.asList("3", "12", "20", "D", "On", "4", "3", "4", "2500 rpm", "2300 rpm", "13.9 V",
                "123456 Km"), Arrays.asList(gearbox.ErrorCountJNI(answer), gearbox.WcJNI(answer),
                gearbox.DcJNI(answer), gearbox.FaultLisaSLPJNI(answer), gearbox.FaultLisaPISJNI(answer),
                gearbox.FaultLisaAGJNI(answer), gearbox.FaultLisaTGJNI(answer), gearbox.FaultLisaCGJNI(answer),
                gearbox.FaultLisaRpmJNI(answer), gearbox.FaultLisaRpmTurbJNI(answer),
                gearbox.FaultLisaBatteryJNI(answer), gearbox.FaultLisaKmJNI(answer)));
        // An answer starting with 7F must give an empty count.
        assertEquals("", gearbox.ErrorCountJNI("7F 12 31"));
        assertEquals("Unknown fault code P0999", gearbox.GearBoxFaultDiiselJNI("P0999"));
    }
}
