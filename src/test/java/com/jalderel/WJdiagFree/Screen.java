/*
 * Helpers shared by the Robolectric tests: they pair one bonded device named OBDII, build and
 * connect MainActivity, swap the car data through the system property "car", and read or tap what
 * is shown. shownTexts and tap both walk the decor view through collect, which keeps only shown,
 * non-empty text views in tree order. Workers report through the main looper, so tap runs it once
 * after each click and waitFor keeps running it. disconnect clears the property that useCar sets,
 * so each test that calls useCar must end with disconnect.
 */
package com.jalderel.WJdiagFree;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

/** Reads and taps what an activity shows, and runs the main looper while the workers report. */
final class Screen {

    private Screen() {
    }

    /** Switches the phone's Bluetooth on or off, with the adapter stand-in paired as "OBDII". */
    static void pairAdapter(boolean enabled) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(enabled);
        BluetoothDevice device = adapter.getRemoteDevice("00:1D:A5:68:98:8A");
        shadowOf(device).setName("OBDII");
        // The bonded set is replaced by a one-element set, so a device bonded by an earlier call
        // does not remain.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
    }

    /** Builds MainActivity and connects it to the adapter stand-in through the Connect page. */
    static MainActivity startConnected(boolean bluetoothOn) {
        // Pairing comes before the build, so the activity starts with this Bluetooth state.
        pairAdapter(bluetoothOn);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(activity, "Connect");
        tap(activity, "OBDII");
        return activity;
    }

    /** Ends a test disconnected, as the next one expects. */
    static void disconnect(MainActivity activity) {
        // The BT instance is taken from MainActivity's private field "bt" by reflection, so
        // renaming that field breaks every test that disconnects.
        ReflectionHelpers.<BT>getField(activity, "bt").resetAndDisconnect();
        System.clearProperty("car");
    }

    /**
     * Points the adapter stand-in at a copy of the car data without the lines whose key starts with
     * key, and with key answering answer where that is not null.
     */
    static void useCar(String key, String answer) throws IOException {
        // Lines are dropped by prefix, so useCar("15.18", null) removes "15.1802FF00" and every
        // other key beginning with 15.18.
        List<String> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get("stubs/car.properties"))) {
            if (!line.startsWith(key)) lines.add(line);
        }
        if (answer != null) lines.add(key + "=" + answer);
        // A fresh temporary file on each call, deleted when the JVM exits; the adapter thread
        // reads the property when it starts, so only connections made after this call see the new
        // data.
        File car = File.createTempFile("car", ".properties");
        car.deleteOnExit();
        Files.write(car.toPath(), lines);
        System.setProperty("car", car.getPath());
    }

    static MessageSender sender(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "messageSender");
    }

    /** Shown texts in screen order; a check box's text is marked [x] or [ ]. */
    static List<String> shownTexts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            // Check boxes and other CompoundButtons get their mark before the text, e.g. "[x]
            // Logging" when checked.
            String mark = view instanceof CompoundButton ? ((CompoundButton) view).isChecked() ? "[x] " : "[ ] " : "";
            texts.add(mark + view.getText());
        }
        return texts;
    }

    private static void collect(View view, List<TextView> views) {
        // A view that is not shown cuts off its whole subtree, so texts on hidden pages are never
        // collected or tapped.
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) views.add((TextView) view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), views);
        }
    }

    /** Taps the first shown view with that text, or its row when the text sits inside one. */
    static TextView tap(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), views);
        for (TextView view : views) {
            // Matching is exact on the bare text, so a check box is found by "Logging", not by its
            // marked form, and the first match in tree order wins.
            if (view.getText().toString().equals(text)) {
                View target = view;
                // Climbs to the nearest clickable ancestor, such as a list row; if none is
                // clickable the loop ends at the decor view and clicks that.
                while (!target.isClickable() && target.getParent() instanceof View) {
                    target = (View) target.getParent();
                }
                target.performClick();
                // Runs the looper once so the click's immediate effects show before the caller
                // reads the screen; work that worker threads post later needs waitFor.
                idle();
                return view;
            }
        }
        // The message lists what is shown, to tell a wrong text from a page that did not open.
        throw new AssertionError("not shown: " + text + " in " + shownTexts(activity));
    }

    /** Waits for the worker thread in owner's field to end, so that it cannot stop a later test's scan. */
    static void awaitEnd(Object owner, String field) throws InterruptedException {
        Thread worker = ReflectionHelpers.getField(owner, field);
        // A null field means no worker was started; join returns after five seconds even if the
        // thread is still running.
        if (worker != null) worker.join(5000);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the screen or the latest toast shows text, and half a second
     * more, or until seconds pass; with text null, for the whole time.
     */
    static boolean waitFor(Activity activity, String text, double seconds) {
        // Wall time, not Robolectric's clock: 10 seconds gives a 10000 ms limit, checked about
        // every 50 ms plus the time each pass takes.
        long end = System.currentTimeMillis() + (long) (seconds * 1000);
        while (System.currentTimeMillis() < end) {
            idle();
            if (text == null) {
                pause(50);
                continue;
            }
            String toast = ShadowToast.getTextOfLatestToast();
            // A substring of the latest toast or of any shown text counts, so "VIN: " matches
            // "VIN: 1J8GWE8C93Y500001".
            boolean found = toast != null && toast.contains(text);
            for (String shown : shownTexts(activity)) found |= shown.contains(text);
            if (found) {
                // as a user would, so the worker that showed it has ended before the next tap
                waitFor(activity, null, 0.5);
                return true;
            }
            pause(50);
        }
        return false;
    }

    static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers up the stack; the pause simply ends early.
            Thread.currentThread().interrupt();
        }
    }
}
