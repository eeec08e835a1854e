package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {

    private MainActivity activity;

    private void info() {
        activity = Screen.startConnected(true);
        Screen.tap(activity, "Engine");
        Screen.tap(activity, "Info");
    }

    @After
    public void disconnect() {
        if (activity != null) Screen.disconnect(activity);
    }

    @Test
    public void infoShowsTheEngineIdentification() {
        info();
        assertTrue(Screen.waitFor(activity, "Ecm: ", 15));
        List<String> shown = Screen.shownTexts(activity);
        assertTrue(shown.containsAll(Arrays.asList("Diesel Motor", "123456 Km", "JEEP", "2003 Year",
                "Vin: 1J8GWE8C93Y500001", "Ecm: 56041940AC")));
    }

    @Test
    public void anotherEcmIsTheWrongMotor() throws Exception {
        Screen.useCar("15.1A87", "5A 87 35 31 30 32 37 37 35 35 41 41");
        info();
        assertTrue(Screen.waitFor(activity, "Wrong Motor", 15));
    }

    @Test
    public void faultCodesTheirDetailAndClear() {
        info();
        Screen.waitFor(activity, "Ecm: ", 15);
        Screen.tap(activity, "Fault codes");
        assertTrue(Screen.waitFor(activity, "P0335", 10));
        assertEquals(Arrays.asList("P0401", "EGR insufficient flow", "P0335", "Crankshaft position sensor"),
                Screen.shownTexts(activity).subList(0, 4));

        Screen.tap(activity, "P0401");
        assertTrue(Screen.waitFor(activity, "Mileage", 10));
        assertEquals(Arrays.asList("P0401\r\nEGR insufficient flow", "P0401 present", "Defect", "Implausible signal",
                "Freq", "5", "RPM", "750 rpm", "Qty", "12.50 mg", "ECT", "85 C", "Battery", "13.8 V",
                "Mileage", "123456 Km"), Screen.shownTexts(activity).subList(0, 16));

        activity.onBackPressed();
        activity.onBackPressed();
        Screen.tap(activity, "Clear fault codes");
        assertTrue(Screen.waitFor(activity, "No fault codes", 10));
    }

    @Test
    public void unansweredStepEndsAfterTheResends() throws Exception {
        Screen.useCar("15.1A90", null);
        info();
        assertTrue(Screen.waitFor(activity, "No answer/error from ELM", 15));
        assertEquals("No answer/error from ELM", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void decodersReadTheirOwnBytes() {
        MootorDiisel engine = new MootorDiisel(0, false, null, null, "");
        assertEquals(127, engine.Kas7FJNI("7F 1A 78"));
        assertEquals("", engine.VindekooderJNI("7F 1A 12"));
        assertEquals("", engine.EcmJNI("5A 90 35 36 30 34 31 39 34 30 41 43"));
        assertEquals("", engine.KmJNI("61 2F 01 E2 40"));
        assertEquals("Unknown fault code P1234", engine.MootorFaultDiiselJNI("P1234"));
    }
}
