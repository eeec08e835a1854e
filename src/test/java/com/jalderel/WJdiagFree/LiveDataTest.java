package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

@RunWith(RobolectricTestRunner.class)
public class LiveDataTest {

    private MainActivity openPage(String module, String page) {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, module);
        Screen.tap(activity, page);
        return activity;
    }

    @Test
    public void ticksAreKeptAndNothingTickedKeepsTheList() throws InterruptedException {
        MainActivity activity = openPage("Engine", "Live data II");
        List<String> page = Arrays.asList("Show selected", "[ ] Intake air temperature", "[ ] Fuel temperature",
                "[ ] Air mass", "[ ] EGR valve", "[ ] Idle quantity correction");
        assertTrue(Screen.shownTexts(activity).containsAll(page));
        Screen.tap(activity, "Air mass");
        Screen.tap(activity, "Show selected");
        assertFalse(Screen.shownTexts(activity).contains("Show selected"));
        activity.onBackPressed();
        activity.onBackPressed();

        Screen.tap(activity, "Live data II");
        assertTrue(Screen.shownTexts(activity).contains("[x] Air mass"));
        Screen.tap(activity, "Air mass");
        Screen.tap(activity, "Show selected");
        assertTrue(Screen.shownTexts(activity).containsAll(page));

        // Send log opens no sheet: a late answer of the stopped poll writes no cell
        activity.onBackPressed();
        activity.onBackPressed();
        Screen.tap(activity, "Send log");
        Screen.sender(activity).sendLiveData("61 20 80 03 E8");
        Screen.idle();
        Screen.awaitEnd(ReflectionHelpers.getField(activity, "liveData"), "poller");
    }

    @Test
    public void postedAnswerFillsTheRowsAndTheWorkbook() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Screen.tap(activity, "Logging");
        Screen.tap(activity, "Transmission");
        Screen.tap(activity, "Live data");
        Screen.tap(activity, "Selector position");
        Screen.tap(activity, "Output speed");
        Screen.tap(activity, "Turbine speed");
        Screen.tap(activity, "Show selected");

        // the poll's request is behind the gate: post what the polling thread would have posted
        Screen.sender(activity).sendLiveData("7F 21 30 12");
        Screen.idle();
        // the poller moves to its next cycle before the next answer, so that answer fills one row
        Screen.pause(200);
        assertEquals(Arrays.asList("Selector position", "Output speed", "Turbine speed"),
                Screen.shownTexts(activity).subList(0, 3));
        Screen.sender(activity).sendLiveData("61 30 03 04 05 DC 06 40");
        Screen.idle();
        assertEquals(Arrays.asList("Selector position", "D", "Output speed", "1500 rpm", "Turbine speed", "1600 rpm"),
                Screen.shownTexts(activity).subList(0, 6));

        activity.onBackPressed();
        assertTrue(Screen.shownTexts(activity).contains("[x] Output speed"));
        new Abi(activity, null).setStateFlags(1);
        File[] files = new File(Environment.getExternalStorageDirectory(), "JeepDiagWJPro/LiveData").listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().startsWith("Transmission_"));
        Sheet sheet = Workbook.getWorkbook(files[0]).getSheet(0);
        assertEquals("Time sec.", sheet.getCell(0, 0).getContents());
        assertEquals("Selector position", sheet.getCell(1, 0).getContents());
        assertEquals("Output speed rpm", sheet.getCell(2, 0).getContents());
        assertEquals("Turbine speed rpm", sheet.getCell(3, 0).getContents());
        int row = sheet.getRows() - 1;
        assertEquals("D", sheet.getCell(1, row).getContents());
        assertEquals("1500", sheet.getCell(2, row).getContents());
        assertEquals("1600", sheet.getCell(3, row).getContents());
        Screen.awaitEnd(ReflectionHelpers.getField(activity, "liveData"), "poller");
    }
}
