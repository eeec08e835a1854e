/*
 * Runs the app in Robolectric from the command line and prints each screen; it also gives
 * SendLogTest the device id and the log server. start pairs OBDII, mounts external storage, sets
 * ANDROID_ID, builds MainActivity and, unless the property logserver is "off", starts the FTP
 * server. It then splits the taps property at "|" and, for each step, taps or presses Back, keeps
 * the looper running for the wait property's seconds and prints the shown texts and the latest
 * toast.
 */
package com.jalderel.WJdiagFree;

import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.provider.Settings;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Collections;

/**
 * The start command (run by name only): mvn -q test -Dtest=StartApp -Dtaps="Connect|OBDII|Engine".
 * Taps each shown text in turn ("back" presses Back), runs the app for -Dwait seconds after each
 * and prints what the screen shows and the latest toast.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    /** The phone's device id, as Android gives every phone one. */
    static final String DEVICE_ID = "5e7a3c1d9b2f4a60";

    @Test
    public void start() throws Exception {
        Screen.pairAdapter(true);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                DEVICE_ID);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started after the build, since the Abi that supplies the user takes the activity.
        FtpServer logServer = "off".equals(System.getProperty("logserver")) ? null : startLogServer(new Abi(activity, null));
        // A wait that is not a number throws NumberFormatException before any tap.
        double wait = Double.parseDouble(System.getProperty("wait", "5"));
        print("start", activity);
        String taps = System.getProperty("taps", "");
        // An empty taps property must give no steps, because "".split would give one empty step
        // that tap could not find; the bar is escaped since split takes a regex.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split("\\|")) {
            if (tap.equals("back")) activity.onBackPressed();
            else Screen.tap(activity, tap);
            // With null text waitFor always runs its full time, so each step lasts at least wait
            // seconds.
            Screen.waitFor(activity, null, wait);
            print(tap, activity);
        }
        if (logServer != null) logServer.stop();
    }

    private static void print(String step, MainActivity activity) {
        System.out.println("== " + step + " ==");
        for (String text : Screen.shownTexts(activity)) System.out.println(text);
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }

    /** The log server on this machine, with the user and password that native-lib gives. */
    static FtpServer startLogServer(Abi abi) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Only this machine can connect, on the standard FTP port 21; starting fails if another
        // process holds it.
        listener.setServerAddress("127.0.0.1");
        listener.setPort(21);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        // Name and password are taken from Abi's FkaJNI and FpkaJNI at run time rather than
        // written here.
        user.setName(abi.FkaJNI());
        user.setPassword(abi.FpkaJNI());
        File home = new File("target/ftp");
        home.mkdirs();
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission with no path covers the whole home folder, so uploads land directly in
        // target/ftp.
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer server = factory.createServer();
        server.start();
        return server;
    }
}
