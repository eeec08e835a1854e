package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EngineTestsTest {

    private static final List<String> MENU = Arrays.asList("Fuel Correction Test", "Injector Learn", "Actuator Tests",
            "Maximum values");

    private MainActivity openTests() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "Engine");
        Screen.tap(activity, "Tests");
        return activity;
    }

    @Test
    public void menuActuatorTestsAndBack() {
        MainActivity activity = openTests();
        assertTrue(Screen.shownTexts(activity).containsAll(MENU));
        Screen.tap(activity, "Actuator Tests");
        assertFalse(Screen.shownTexts(activity).contains("Injector Learn"));
        activity.onBackPressed();
        assertTrue(Screen.shownTexts(activity).containsAll(MENU));
        activity.onBackPressed();
        assertTrue(Screen.shownTexts(activity).contains("Info"));
    }

    @Test
    public void liveReadingsFromAPostedAnswer() throws InterruptedException {
        MainActivity activity = openTests();
        // behind the gate: post what the engine's test steps would have posted
        Screen.sender(activity).sendMootorDieselTests();
        Screen.idle();
        Screen.sender(activity).sendMootorDieselResults(
                "61 42 02 EE 02 F0 02 EA 02 EE 02 F4 02 E8 00 19 FF D8 00 00 00 0A FF F6");
        Screen.idle();
        assertEquals(Arrays.asList("Average rpm", "750 rpm", "Cyl 1 rpm", "752 rpm", "Cyl 2 rpm", "746 rpm",
                "Cyl 3 rpm", "750 rpm", "Cyl 4 rpm", "756 rpm", "Cyl 5 rpm", "744 rpm", "Cyl 1 fuel", "0.25 mg",
                "Cyl 2 fuel", "-0.40 mg", "Cyl 3 fuel", "0.00 mg", "Cyl 4 fuel", "0.10 mg", "Cyl 5 fuel", "-0.10 mg"),
                Screen.shownTexts(activity).subList(0, 22));
        activity.onBackPressed();
        assertTrue(Screen.shownTexts(activity).containsAll(MENU));
        Screen.awaitEnd(ReflectionHelpers.getField(activity, "mootorDiiselTests"), "sampler");
    }

    @Test
    public void injectorClassesAndTheirWrite() {
        MainActivity activity = openTests();
        Screen.sender(activity).sendMootorDieselTestsIl("61 51 00 01 02 01 05");
        Screen.idle();
        assertEquals(Arrays.asList("Injector 1   ", "-", "+", "2", "Injector 2   ", "-", "+", "1", "Injector 3   ",
                "-", "+", "3", "Injector 4   ", "-", "+", "1", "Injector 5   ", "-", "+", "X"),
                Screen.shownTexts(activity).subList(1, 21));
        assertEquals(60, Screen.tap(activity, "-").getPaddingTop());
        assertEquals("1", Screen.shownTexts(activity).get(4));

        // Back runs the closing countdown, with the progress bar shown until it ends
        activity.onBackPressed();
        Screen.idle();
        ProgressBar progress = ReflectionHelpers.getField(activity, "progressBar");
        assertEquals(View.VISIBLE, progress.getVisibility());
        Screen.waitFor(activity, null, 3);
        assertEquals(View.GONE, progress.getVisibility());
        assertTrue(Screen.shownTexts(activity).containsAll(MENU));

        MootorDiiselTests tests = new MootorDiiselTests(activity, null, null, null, null, null);
        assertEquals("3B 51 01 01 02 01 05", tests.ILsaadaJNI(1, 1, 2, 1, 5));
        assertEquals(-1, tests.IL1JNI("7F 21 12"));
    }

    @Test
    public void maximumValues() {
        MainActivity activity = openTests();
        Screen.sender(activity).sendMaxValues("61 61 98", "61 62 12 C0", "61 63 B9");
        Screen.idle();
        assertEquals(Arrays.asList("Max Coolant Temp", "112 C", "Max engine RPM", "4800 rpm", "Max Vechicle speed",
                "185 km/h"), Screen.shownTexts(activity).subList(0, 6));
    }
}
