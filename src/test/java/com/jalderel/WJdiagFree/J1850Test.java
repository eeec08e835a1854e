package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class J1850Test {

    private MainActivity activity;

    @After
    public void disconnect() {
        if (activity != null) Screen.disconnect(activity);
    }

    @Test
    public void infoOfEachModulePath() {
        Map<String, List<String>> modules = new LinkedHashMap<>();
        modules.put("ABS", Arrays.asList("56044691AB", "Model year 2003", "Software Version: 2.05", "Region: Europe",
                "Brakes: ABS with traction control"));
        modules.put("Airbag", Arrays.asList("56042187AC", "Software Version: 2.05", "Body: WJ left-hand drive",
                "Airbags: driver, passenger, side curtain"));
        modules.put("AdjustablePedalModule", Arrays.asList("56038833AA", "Software Version: 2.05",
                "Body: WJ left-hand drive", "Hardvare Version: 1.02"));
        modules.put("AutomaticTempControl", Arrays.asList("Software Version: 2.05", "Body: WJ left-hand drive"));
        modules.put("BodyComputer", Arrays.asList("56042618AF", "Model year 2003", "Software Version: 2.05",
                "Body: WJ left-hand drive", "Country: Germany", "BCM: high line"));
        modules.put("CDChanger", Arrays.asList("56038595AB", "Software Version: 2.05", "Sales code: RBB"));
        modules.put("DriverDoor", Arrays.asList("56040152AC", "Software Version: 2.05", "Body: WJ left-hand drive"));
        modules.put("ElectroMechCluster", Arrays.asList("56042529AD", "Model year 2003", "Software Version: 2.05",
                "Region: Europe"));
        modules.put("HandsFreeModule", Arrays.asList("56038937AA", "Country: Germany", "Software Version: 2.05",
                "Hands-free: UConnect", "Code: 0321"));
        modules.put("OverheadConsole", Arrays.asList("56049083AC", "TPM Equipped", "Software Version: 2.05",
                "Body: WJ left-hand drive", "Region: Europe", "TPM sensors: 4"));
        modules.put("ParkAssistModule", Arrays.asList("56038903AA", "Model year 2003", "Software Version: 2.05",
                "Body: WJ left-hand drive", "Park assist sensors: 4"));
        modules.put("Radio", Arrays.asList("56038622AE", "Country: USA", "Software Version: 3.01", "Sales code: RBB"));
        modules.put("SatelliteAudioReceiver", Arrays.asList("05064126AB", "Country: USA", "Software Version: 2.05",
                "Sales code: RSC", "Satellite service: Sirius", "ESN: 12345678"));
        modules.put("SKIM", Arrays.asList("56041947AB", "Software Version: 2.05"));
        modules.put("ShifterLever", Arrays.asList("52108902AA", "Model year 2003", "Software Version: 2.05",
                "Body: WJ left-hand drive"));
        modules.put("VTSS", Arrays.asList("56042017AB", "Model year 2003", "Software Version: 2.05"));
        activity = Screen.startConnected(true);
        for (Map.Entry<String, List<String>> module : modules.entrySet()) {
            Screen.tap(activity, module.getKey());
            Screen.tap(activity, "Info");
            assertTrue(module.getKey(), Screen.waitFor(activity, "Software Version", 15));
            List<String> shown = Screen.shownTexts(activity);
            int title = shown.indexOf("J1850");
            assertEquals(module.getKey(), module.getValue(), shown.subList(title + 1, title + 1 + module.getValue().size()));
            activity.onBackPressed();
        }
    }

    @Test
    public void moduleTheCarLacksEndsWithoutAnswer() throws Exception {
        Screen.useCar("62.", null);
        activity = Screen.startConnected(true);
        Screen.tap(activity, "SKIM");
        Screen.tap(activity, "Info");
        assertTrue(Screen.waitFor(activity, "No answer/error from ELM", 15));
    }

    @Test
    public void gatedFaultCodesAndTheirRequests() {
        activity = Screen.startConnected(true);
        Screen.tap(activity, "Airbag");
        Screen.tap(activity, "Fault codes");
        assertFalse(Screen.waitFor(activity, "No fault codes", 1));

        Jvark abs = new Jvark(0, false, null, null, "", "ABS");
        assertEquals(0, abs.SalvAkenJNI("Dashboard"));
        assertTrue(abs.SalvAkenJNI("ABS") != 0);
        assertEquals("22 F0 03", abs.DDFaultReadJNI(200, "", 3));
        assertTrue(abs.DDFaultReadJNI(200, "", 4).length() <= 7);
        assertEquals("14 FF 00", abs.DDFaultReadJNI(302, "", 0));
        assertEquals("14 FF 00", abs.DDFaultReadJNI(503, "", 0));
        assertEquals("C0035 Left front wheel speed sensor;", abs.DDFaultReadVigaJNI("62 F0 01 40 35", 1));
        assertEquals("B1A00 Unknown fault code B1A00;", abs.DDFaultReadVigaJNI("62 F0 02 9A 00", 2));
        assertEquals("", abs.DDFaultReadVigaJNI("62 F0 03 00 00", 3));
        assertEquals(0, abs.AndmedOkJNI("7F 22 31"));
    }

    @Test
    public void absPinionFactorScreen() {
        activity = Screen.startConnected(true);
        Screen.tap(activity, "ABS");
        Screen.tap(activity, "Tests");
        Screen.tap(activity, "ABS Set Pinion Factor");

        // behind the gate: post the pinion factor answer that the gated scan would have posted
        Screen.sender(activity).sendAbspf("62 40 05 02 BC");
        Screen.idle();
        assertTrue(Screen.shownTexts(activity).contains("700"));
        Screen.tap(activity, "+10");
        Screen.tap(activity, "-1");
        assertTrue(Screen.shownTexts(activity).contains("709"));
        Screen.sender(activity).sendAbspf("62 40 05 02 FF");
        Screen.idle();
        Screen.tap(activity, "+1");
        assertTrue(Screen.shownTexts(activity).contains("512"));
        Screen.tap(activity, "-10");
        assertTrue(Screen.shownTexts(activity).contains("752"));

        MootorDiiselTests tests = new MootorDiiselTests(activity, null, null, null, null, null);
        String write = tests.AbsPfSaveJNI(752);
        assertEquals("3B 40 05 02 F0", write);
        Jvark abs = new Jvark(0, false, null, null, "", "ABS");
        assertEquals(write, abs.DDFaultReadJNI(418, write, 0));
        assertEquals(-1, tests.AbsPFJNI("62 40 06 02 BC"));
    }
}
