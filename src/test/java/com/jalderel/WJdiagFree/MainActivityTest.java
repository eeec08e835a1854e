/*
 * Robolectric tests that build MainActivity and check its main menu and its Logging switch. The
 * second test taps Logging, passes one line to BT, then sets Abi's state flags back to 1 and
 * builds a fresh activity. It then requires the switch to read unchecked and only the earlier line
 * to be found by readLoeData. The first test also sets the flags to 1 before building, so state
 * left by another test cannot change the menu it reads.
 */
package com.jalderel.WJdiagFree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTheMenuWithEveryModule() {
        new Abi(null, null).setStateFlags(1);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        List<String> menu = Arrays.asList("Connect", "Disconnect", "[ ] Logging", "Send log", "Engine",
                "Transmission", "ABS", "Airbag", "AdjustablePedalModule", "AutomaticTempControl",
                "BodyComputer", "CDChanger", "DriverDoor", "ElectroMechCluster", "HandsFreeModule",
                "NavigationSystem", "OverheadConsole", "ParkAssistModule", "PassengerDoor", "Radio",
                "RainSensorModule", "SatelliteAudioReceiver", "SKIM", "ShifterLever", "VTSS");
        // Only membership is checked, so order and extra texts such as a title never fail it; "[ ]
        // Logging" is shownTexts' form of the Logging check box when it is unchecked.
        assertTrue(Screen.shownTexts(activity).containsAll(menu));
    }

    @Test
    public void loggingIsKeptAndGatesTheLog() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        BT bt = new BT(null);
        bt.AlgJNI();
        Screen.tap(activity, "Logging");
        assertEquals(0x10, new Abi(activity, null).getStateFlags() & 0x10);
        bt.LisaJNI("-> ATZ\r\n");

        // a new process starts with the flags of Abi's first value and restores them from the settings
        new Abi(activity, null).setStateFlags(1);
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        // tap returns the matched text view, which here is the check box itself, so its checked
        // state can be read after the click.
        CheckBox logging = (CheckBox) Screen.tap(again, "Logging");
        assertFalse(logging.isChecked());
        bt.LisaJNI("-> ATI\r\n");

        // Both reads come after the second session, so the ATZ line passed while the box was on
        // must still be there and the ATI line passed after the restart must be absent.
        assertTrue(bt.readLoeData().contains("ATZ"));
        assertFalse(bt.readLoeData().contains("ATI"));
    }
}
