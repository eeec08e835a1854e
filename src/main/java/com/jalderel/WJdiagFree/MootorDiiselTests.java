/*
 * Builds engine test and ABS pinion screens as vertical LinearLayout panels added to a
 * caller-supplied root layout, and turns taps into requests made by constructing MootorDiisel and
 * Jvark objects. The screen methods fill a fresh panel, store its value views in the shared
 * valueViews array and record the open screen in screenState, which handleBack reads to step back.
 * Native methods turn raw response strings into display text or numbers and build the outgoing
 * command strings. The live screen starts a SamplingThread that keeps requesting readings and
 * waits for updateLiveValues to raise the static resultReceived flag. Leaving the live or injector
 * screen goes through a CountdownThread that stops the sampler, waits, sends a closing request and
 * resets screenState.
 */
package com.jalderel.WJdiagFree;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Instance state is shared between UI click listeners and two inner threads: CountdownThread reads
 * and writes screenState, SamplingThread polls resultReceived, and listeners read the injector
 * modes and pinionFactor at click time rather than when they were created.
 */
public class MootorDiiselTests extends MainActivity {

    private Context context;

    private BT bluetooth = null;
    private Abi abi = null;
    private MessageSender messageSender = null;
    private ViewFactory viewFactory = null;

    private LinearLayout rootLayout;
    private LinearLayout panel;

    /**
     * Slots are reused by every screen starting from index 0: live readings use 0..10, injector
     * trims 0..4, maximum values 0..2 and the pinion screen 0 only; opening a screen overwrites
     * just the indexes it assigns.
     */
    private TextView[] valueViews = new TextView[20];

    /**
     * Stays null until the live screen opens; each opening starts a new thread and replaces this
     * reference.
     */
    private SamplingThread sampler = null;

    /**
     * 0 means a menu, 1 live readings, 2 injector trims, 3 actuator tests, 4 maximum values and 5
     * the ABS pinion screen.
     */
    private int screenState;

    /**
     * Static, so it is one flag for all instances: SamplingThread clears it before each request
     * and updateLiveValues sets it when a reply is shown.
     */
    private static boolean resultReceived = false;

    /**
     * Two thirds of the display width in pixels, with integer math multiplying first; a 1080 px
     * wide screen gives 1080 * 2 / 3 = 720.
     */
    private static int panelWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 2 / 3;

    /**
     * Modes run 0..2 as read by injectorModeLabel; the default 1 shows as "1" until IL1JNI..IL5JNI
     * replace these values when the injector screen opens.
     */
    private int injector1Mode = 1;
    private int injector2Mode = 1;
    private int injector3Mode = 1;
    private int injector4Mode = 1;
    private int injector5Mode = 1;

    /**
     * Default until AbsPFJNI reads the stored value; the edit buttons keep an in-range value
     * within 512..767.
     */
    private int pinionFactor = 700;

    /**
     * No panel is created here, so showMainMenu or showAbsMenu must run before any other show
     * method, since those first call setVisibility on the current panel.
     */
    MootorDiiselTests(Context context, BT bluetooth, MessageSender messageSender, LinearLayout rootLayout, Abi abi, ViewFactory viewFactory) {
        this.context = context;
        this.bluetooth = bluetooth;
        this.messageSender = messageSender;
        this.rootLayout = rootLayout;
        this.abi = abi;
        screenState = 0;
        this.viewFactory = viewFactory;
    }

    /**
     * Appends a two-column row to the current panel, white label on the left and orange value on
     * the right, then a divider sized by bottom; the value view is kept at valueViews[index] so
     * later updates can find it, and size is passed to both text views.
     */
    private void addRow(String label, String value, int index, int bottom, int size) {
        LinearLayout row = new LinearLayout(context);
        row.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        row.setOrientation(LinearLayout.HORIZONTAL);

        row.addView(viewFactory.createTextView(label, "#FFFFFF", Gravity.START, 10, size));
        valueViews[index] = viewFactory.createTextView(value, "#f38e18", Gravity.END, 10, size);
        row.addView(valueViews[index]);

        panel.addView(row);
        panel.addView(viewFactory.createDivider(bottom));
    }

    // Maps an injector mode index to the label shown next to it
    private String injectorModeLabel(int mode) {
        // Labels are not in mode order: 0 shows "2" and 2 shows "3", so stepping modes upward
        // reads 1, 3, 2; any value outside 0..2 shows "X".
        switch (mode) {
            case 0: return "2";
            case 1: return "1";
            case 2: return "3";
            default: return "X";
        }
    }

    //JNI
    public native String AverageRpmJNI(String str);
    /**
     * The String parsers take a raw response and return the text shown on screen; the live-reading
     * ones are called with the same response, each picking out its own value.
     */
    public native String MaximumValuesTempJNI(String str);
    public native String Cyl1RpmJNI(String str);
    public native String Cyl2RpmJNI(String str);
    public native String Cyl3RpmJNI(String str);
    public native String Cyl4RpmJNI(String str);
    public native String Cyl5RpmJNI(String str);
    public native String Cyl1FJNI(String str);
    public native String Cyl2FJNI(String str);
    public native String Cyl3FJNI(String str);
    public native String Cyl4FJNI(String str);
    public native String Cyl5FJNI(String str);
    public native String MaximumValuesRpmJNI(String str);
    public native String MaximumValuesSpeedJNI(String str);
    /**
     * Returns the pinion factor as an int that becomes pinionFactor directly; showAbsPinion only
     * range-checks it when choosing what to display.
     */
    public native int AbsPFJNI(String str);
    /**
     * Builds the command string sent by the pinion screen's Change action from the current factor.
     */
    public native String AbsPfSaveJNI(int pinionFactor);
    /**
     * Each returns one injector's mode for injectorModeLabel; values outside 0..2 show as "X".
     */
    public native int IL1JNI(String str);
    public native int IL2JNI(String str);
    public native int IL3JNI(String str);
    public native int IL4JNI(String str);
    public native int IL5JNI(String str);
    /**
     * Builds the command string sent by the injector screen's Change action from all five current
     * modes.
     */
    public native String ILsaadaJNI(int Injector1, int Injector2, int Injector3, int Injector4, int Injector5);

    /**
     * Expects the live screen to be built first, since it writes indexes 0..10 created by
     * showLiveReadings; before that the slots hold other screens' views or null.
     */
    public void updateLiveValues(String response) {
        // Raising the flag ends SamplingThread's wait for this reply before its 3 s timeout.
        resultReceived = true;
        valueViews[0].setText(AverageRpmJNI(response));
        // Rpm values go to odd slots and fuel values to even slots from 2, matching the indexes
        // showLiveReadings gave each row.
        valueViews[1].setText(Cyl1RpmJNI(response));
        valueViews[3].setText(Cyl2RpmJNI(response));
        valueViews[5].setText(Cyl3RpmJNI(response));
        valueViews[7].setText(Cyl4RpmJNI(response));
        valueViews[9].setText(Cyl5RpmJNI(response));
        valueViews[2].setText(Cyl1FJNI(response));
        valueViews[4].setText(Cyl2FJNI(response));
        valueViews[6].setText(Cyl3FJNI(response));
        valueViews[8].setText(Cyl4FJNI(response));
        valueViews[10].setText(Cyl5FJNI(response));
    }

    /**
     * Takes three separate responses, each parsed by its own native method, and shows them in
     * slots 0..2; state 4 makes back return to the main menu.
     */
    public void showMaxValues(String RespTemp, String RespRpm, String RespSpeed) {
        // The replaced panel is only hidden and stays a child of rootLayout; the new panel is
        // appended after it.
        panel.setVisibility(View.GONE);
        createPanel();

        addRow("Max Coolant Temp", MaximumValuesTempJNI(RespTemp), 0, 5, 1);
        // Only the rpm text gets a unit added here; temperature and speed text come from the
        // native methods unchanged.
        addRow("Max engine RPM", MaximumValuesRpmJNI(RespRpm) + " rpm", 1, 5, 1);
        addRow("Max Vechicle speed", MaximumValuesSpeedJNI(RespSpeed), 2, 5, 1);

        rootLayout.addView(panel);
        screenState = 4;
    }

    /**
     * Shows the stored pinion factor with buttons to edit it within 512..767 and a Change action
     * that sends the edited value; state 5 makes back return to the ABS menu.
     */
    public void showAbsPinion(String response) {
        panel.setVisibility(View.GONE);
        createPanel();

        pinionFactor = AbsPFJNI(response);

        //Change
        TextView change = viewFactory.createTextView("Change", "#FFFFFF", Gravity.CENTER, 10, 60);
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                panel.setVisibility(View.GONE);
                messageSender.sendPwcOff();
                // The command is built at click time, so it carries any edits made with the step
                // buttons.
                String command = AbsPfSaveJNI(pinionFactor);
                new Jvark(7, true, bluetooth, messageSender, command, "ABS");
            }
        });
        panel.addView(change);
        panel.addView(viewFactory.createDivider(10));

        //Pinion Factor rpm/mile
        LinearLayout pinion = new LinearLayout(context);
        pinion.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        pinion.setOrientation(LinearLayout.VERTICAL);
        pinion.addView(viewFactory.createTextView("Pinion Factor rpm/mile", "#FFFFFF", Gravity.CENTER, 20, 60));

        LinearLayout Pinion1 = new LinearLayout(context);
        Pinion1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Pinion1.setOrientation(LinearLayout.HORIZONTAL);
        Pinion1.setGravity(Gravity.CENTER);

        //-10
        Button Pinionm10 = viewFactory.createButton("-10", "#000000", Gravity.CENTER, 20, 60);
        Pinionm10.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinionFactor = pinionFactor - 10;
                // Wraps below 512 by adding 250, not 256, so 515 goes to 505 and then to 755.
                if(pinionFactor < 512) {
                    pinionFactor = pinionFactor + 250;
                }
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        Pinion1.addView(Pinionm10);

        //-1
        Button Pinionm1 = viewFactory.createButton("-1", "#000000", Gravity.CENTER, 20, 60);
        Pinionm1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinionFactor = pinionFactor - 1;
                // Stepping down from 512 wraps to 767.
                if(pinionFactor < 512) {
                    pinionFactor = 767;
                }
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        Pinion1.addView(Pinionm1);

        //+1
        Button Pinion1p = viewFactory.createButton("+1", "#000000", Gravity.CENTER, 20, 60);
        Pinion1p.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinionFactor = pinionFactor + 1;
                // Stepping up from 767 wraps to 512.
                if(pinionFactor > 767) {
                    pinionFactor = 512;
                }
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        Pinion1.addView(Pinion1p);

        //+10
        Button Pinion10p = viewFactory.createButton("+10", "#000000", Gravity.CENTER, 20, 60);
        Pinion10p.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                pinionFactor = pinionFactor + 10;
                // Wraps above 767 by subtracting 250, so 765 goes to 775 and then to 525.
                if(pinionFactor > 767) {
                    pinionFactor = pinionFactor - 250;
                }
                valueViews[0].setText(String.valueOf(pinionFactor));
            }
        });
        Pinion1.addView(Pinion10p);

        pinion.addView(Pinion1);

        //Pinion Factor Value
        valueViews[0] = viewFactory.createTextView("", "#f38e18", Gravity.CENTER, 20, 60);
        pinion.addView(valueViews[0]);

        panel.addView(pinion);
        panel.addView(viewFactory.createDivider(10));

        // Shows the number only within 512..767; a stored value such as 0 or 800 shows "?".
        if (pinionFactor > 511 && pinionFactor < 768) {
            valueViews[0].setText(String.valueOf(pinionFactor));
        }else{
            valueViews[0].setText("?");
        }

        rootLayout.addView(panel);
        screenState = 5;
    }

    /**
     * Shows the five injector modes read from the response with buttons to cycle each one and a
     * Change action that sends all five; state 2 makes back go through CountdownThread.
     */
    public void showInjectorTrims(String response) {
        panel.setVisibility(View.GONE);
        createPanel();

        // These reads replace any modes left from an earlier visit to this screen.
        injector1Mode = IL1JNI(response);
        injector2Mode = IL2JNI(response);
        injector3Mode = IL3JNI(response);
        injector4Mode = IL4JNI(response);
        injector5Mode = IL5JNI(response);

        //Change
        TextView change = viewFactory.createTextView("Change", "#FFFFFF", Gravity.CENTER, 10, 60);
        // Unlike the pinion screen's Change, this one leaves the panel visible.
        change.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSender.sendPwcOff();
                String command = ILsaadaJNI(injector1Mode, injector2Mode, injector3Mode, injector4Mode, injector5Mode);
                new MootorDiisel(10, true, bluetooth, messageSender, command);
            }
        });
        panel.addView(change);
        panel.addView(viewFactory.createDivider(10));

        //Injector 1
        LinearLayout Injector1 = new LinearLayout(context);
        Injector1.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Injector1.setOrientation(LinearLayout.HORIZONTAL);

        Injector1.addView(viewFactory.createTextView("Injector 1   ", "#FFFFFF", Gravity.START, 20, 60));

        //-
        Button minus = viewFactory.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        // The "-" button raises the mode, wrapping 2 to 0, so the label cycles 1, 3, 2, 1.
        minus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector1Mode = injector1Mode + 1;
                if(injector1Mode > 2) injector1Mode = 0;
                valueViews[0].setText(injectorModeLabel(injector1Mode));
            }
        });
        Injector1.addView(minus);

        //+
        Button plus = viewFactory.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        // The "+" button lowers the mode, wrapping 0 to 2, so the label cycles 1, 2, 3, 1.
        plus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector1Mode = injector1Mode - 1;
                if(injector1Mode < 0) injector1Mode = 2;
                valueViews[0].setText(injectorModeLabel(injector1Mode));
            }
        });
        Injector1.addView(plus);

        // Assigned after the listeners that use it; each injector row owns slot number minus one.
        valueViews[0] = viewFactory.createTextView("", "#f38e18", Gravity.END, 20, 60);
        Injector1.addView(valueViews[0]);
        panel.addView(Injector1);
        panel.addView(viewFactory.createDivider(10));

        //Injector 2
        LinearLayout Injector2 = new LinearLayout(context);
        Injector2.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Injector2.setOrientation(LinearLayout.HORIZONTAL);

        Injector2.addView(viewFactory.createTextView("Injector 2   ", "#FFFFFF", Gravity.START, 20, 60));

        //-
        Button minus2 = viewFactory.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector2Mode = injector2Mode + 1;
                if(injector2Mode > 2) injector2Mode = 0;
                // Same pattern as injector 1, reading and writing only injector2Mode and
                // valueViews[1].
                valueViews[1].setText(injectorModeLabel(injector2Mode));
            }
        });
        Injector2.addView(minus2);

        //+
        Button plus2 = viewFactory.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector2Mode = injector2Mode - 1;
                if(injector2Mode < 0) injector2Mode = 2;
                valueViews[1].setText(injectorModeLabel(injector2Mode));
            }
        });
        Injector2.addView(plus2);

        valueViews[1] = viewFactory.createTextView("", "#f38e18", Gravity.END, 20, 60);
        Injector2.addView(valueViews[1]);
        panel.addView(Injector2);
        panel.addView(viewFactory.createDivider(10));

        //Injector 3
        LinearLayout Injector3 = new LinearLayout(context);
        Injector3.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Injector3.setOrientation(LinearLayout.HORIZONTAL);

        Injector3.addView(viewFactory.createTextView("Injector 3   ", "#FFFFFF", Gravity.START, 20, 60));

        //-
        Button minus3 = viewFactory.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector3Mode = injector3Mode + 1;
                if(injector3Mode > 2) injector3Mode = 0;
                // Injector 3 uses valueViews[2].
                valueViews[2].setText(injectorModeLabel(injector3Mode));
            }
        });
        Injector3.addView(minus3);

        //+
        Button plus3 = viewFactory.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector3Mode = injector3Mode - 1;
                if(injector3Mode < 0) injector3Mode = 2;
                valueViews[2].setText(injectorModeLabel(injector3Mode));
            }
        });
        Injector3.addView(plus3);

        valueViews[2] = viewFactory.createTextView("", "#f38e18", Gravity.END, 20, 60);
        Injector3.addView(valueViews[2]);
        panel.addView(Injector3);
        panel.addView(viewFactory.createDivider(10));

        //Injector 4
        LinearLayout Injector4 = new LinearLayout(context);
        Injector4.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Injector4.setOrientation(LinearLayout.HORIZONTAL);

        Injector4.addView(viewFactory.createTextView("Injector 4   ", "#FFFFFF", Gravity.START, 20, 60));

        //-
        Button minus4 = viewFactory.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector4Mode = injector4Mode + 1;
                if(injector4Mode > 2) injector4Mode = 0;
                // Injector 4 uses valueViews[3].
                valueViews[3].setText(injectorModeLabel(injector4Mode));
            }
        });
        Injector4.addView(minus4);

        //+
        Button plus4 = viewFactory.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus4.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector4Mode = injector4Mode - 1;
                if(injector4Mode < 0) injector4Mode = 2;
                valueViews[3].setText(injectorModeLabel(injector4Mode));
            }
        });
        Injector4.addView(plus4);

        valueViews[3] = viewFactory.createTextView("", "#f38e18", Gravity.END, 20, 60);
        Injector4.addView(valueViews[3]);
        panel.addView(Injector4);
        panel.addView(viewFactory.createDivider(10));

        //Injector 5
        LinearLayout Injector5 = new LinearLayout(context);
        Injector5.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        Injector5.setOrientation(LinearLayout.HORIZONTAL);

        Injector5.addView(viewFactory.createTextView("Injector 5   ", "#FFFFFF", Gravity.START, 20, 60));

        //-
        Button minus5 = viewFactory.createButton("-", "#000000", Gravity.CENTER, 20, 60);
        minus5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector5Mode = injector5Mode + 1;
                if(injector5Mode > 2) injector5Mode = 0;
                // Injector 5 uses valueViews[4].
                valueViews[4].setText(injectorModeLabel(injector5Mode));
            }
        });
        Injector5.addView(minus5);

        //+
        Button plus5 = viewFactory.createButton("+", "#000000", Gravity.CENTER, 20, 60);
        plus5.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                injector5Mode = injector5Mode - 1;
                if(injector5Mode < 0) injector5Mode = 2;
                valueViews[4].setText(injectorModeLabel(injector5Mode));
            }
        });
        Injector5.addView(plus5);

        valueViews[4] = viewFactory.createTextView("", "#f38e18", Gravity.END, 20, 60);
        Injector5.addView(valueViews[4]);
        panel.addView(Injector5);
        panel.addView(viewFactory.createDivider(10));

        // Initial labels are set only now, once all five value views exist.
        valueViews[0].setText(injectorModeLabel(injector1Mode));
        valueViews[1].setText(injectorModeLabel(injector2Mode));
        valueViews[2].setText(injectorModeLabel(injector3Mode));
        valueViews[3].setText(injectorModeLabel(injector4Mode));
        valueViews[4].setText(injectorModeLabel(injector5Mode));

        rootLayout.addView(panel);
        screenState = 2;
    }

    /**
     * Only builds the panel; callers fill it and then add it to rootLayout.
     */
    private void createPanel() {
        panel = new LinearLayout(context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setOrientation(LinearLayout.VERTICAL);
    }

    /**
     * Rows appear as five rpm rows then five fuel rows, but their indexes interleave (rpm 1, 3, 5,
     * 7, 9; fuel 2, 4, 6, 8, 10) to match updateLiveValues.
     */
    private void showLiveReadings() {
        panel.setVisibility(View.GONE);
        createPanel();

        addRow("Average rpm", "", 0, 10, 1);
        addRow("Cyl 1 rpm", "", 1, 5, 1);
        addRow("Cyl 2 rpm", "", 3, 5, 1);
        addRow("Cyl 3 rpm", "", 5, 5, 1);
        addRow("Cyl 4 rpm", "", 7, 5, 1);
        addRow("Cyl 5 rpm", "", 9, 5, 1);
        addRow("Cyl 1 fuel", "", 2, 10, 1);
        addRow("Cyl 2 fuel", "", 4, 10, 1);
        addRow("Cyl 3 fuel", "", 6, 10, 1);
        addRow("Cyl 4 fuel", "", 8, 10, 1);
        addRow("Cyl 5 fuel", "", 10, 10, 1);

        rootLayout.addView(panel);
        screenState = 1;

        // The thread starts from its constructor, so the first request goes out as soon as the
        // screen is shown.
        sampler = new SamplingThread();
    }

    /**
     * Does not hide the current panel; handleBack hides it before calling this.
     */
    public void showMainMenu() {
        panel = new LinearLayout(context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setOrientation(LinearLayout.VERTICAL);

        TextView fuel = viewFactory.createTextView("Fuel Correction Test", "#FFFFFF", Gravity.CENTER, 10, 10);
        fuel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each menu action sends sendPwcOff and then constructs a MootorDiisel with its
                // own number: 6 here, 9 for Injector Learn and 12 for Maximum values.
                messageSender.sendPwcOff();
                new MootorDiisel(6, true, bluetooth, messageSender, "");
            }
        });

        TextView learn = viewFactory.createTextView("Injector Learn", "#FFFFFF", Gravity.CENTER, 10, 10);
        learn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSender.sendPwcOff();
                new MootorDiisel(9, true, bluetooth, messageSender, "");
            }
        });

        TextView actuator = viewFactory.createTextView("Actuator Tests", "#FFFFFF", Gravity.CENTER, 10, 10);
        actuator.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only hides the menu and sets state 3; no panel replaces it, so back shows the
                // main menu again.
                panel.setVisibility(View.GONE);
                screenState = 3;
            }
        });

        TextView extremum = viewFactory.createTextView("Maximum values", "#FFFFFF", Gravity.CENTER, 10, 10);
        extremum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSender.sendPwcOff();
                new MootorDiisel(12, true, bluetooth, messageSender, "");
            }
        });

        panel.addView(fuel);
        panel.addView(viewFactory.createDivider(5));
        panel.addView(learn);
        panel.addView(viewFactory.createDivider(5));
        panel.addView(actuator);
        panel.addView(viewFactory.createDivider(5));
        panel.addView(extremum);
        panel.addView(viewFactory.createDivider(20));

        rootLayout.addView(panel);
    }

    /**
     * Like showMainMenu, it builds a new panel without hiding the current one, leaving that to the
     * caller.
     */
    public void showAbsMenu() {
        panel = new LinearLayout(context);
        panel.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        panel.setOrientation(LinearLayout.VERTICAL);

        //ABS Set Pinion Factor
        TextView pinion = viewFactory.createTextView("ABS Set Pinion Factor", "#FFFFFF", Gravity.CENTER, 10, 10);
        pinion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                messageSender.sendPwcOff();
                // Uses Jvark with 6, while the pinion screen's Change uses 7 with a command.
                new Jvark(6, true, bluetooth, messageSender, "", "ABS");
            }
        });

        panel.addView(pinion);
        panel.addView(viewFactory.createDivider(20));
        rootLayout.addView(panel);
    }

    /**
     * Leaves screenState unchanged, so a later back still acts on the screen that was open.
     */
    void hidePanel() {
        panel.setVisibility(View.GONE);
    }


    /**
     * Public entry to the live readings screen; the current panel must already exist.
     */
    public void showLive() {
        showLiveReadings();
    }


    /**
     * Steps back one screen; returns true when there is no screen left to go back to.
     */
    public boolean handleBack() {
        boolean finished = false;

        switch (screenState) {
            case 1:
            case 2:
                panel.setVisibility(View.GONE);
                // screenState is left at 1 or 2 on purpose. CountdownThread reads it to stop the
                // sampler and choose the closing request, then resets it to 0.
                showMainMenu();

                new CountdownThread(2);
                break;
            case 3:
            case 4:
                panel.setVisibility(View.GONE);
                showMainMenu();
                // Resetting to 0 makes the next back return true.
                screenState = 0;
                break;
            case 5:
                // The pinion screen returns to the ABS menu rather than the main menu.
                panel.setVisibility(View.GONE);
                showAbsMenu();
                screenState = 0;
                break;
            default:
                // State 0 means a menu is showing, so back is left to the caller.
                finished = true;
                break;
        }

        return finished;
    }


    // Waits the given number of seconds, then sends the closing request for the current screen
    private class CountdownThread extends Thread {
        private int elapsedSeconds = 0;
        private int delaySeconds = 0;

        /**
         * Runs on the caller's thread: it sends sendPwcOff and stops the sampler before the delay
         * starts.
         */
        CountdownThread(int seconds) {
            delaySeconds = seconds;
            messageSender.sendPwcOff();

            switch (screenState) {
                case 1:
                    // Only the live screen has a sampler; requestStop lets it finish its current
                    // wait before ending.
                    if ((sampler != null) && sampler.isAlive()) {
                        sampler.requestStop();
                    }
                    break;
                default:
                    break;
            }

            // Started last, so the switch above sees screenState before the new thread can reset
            // it.
            start();
        }

        void finish() {
        }


        public void run() {
            // Counts whole seconds; handleBack passes 2, giving two 1 s sleeps.
            while (elapsedSeconds < delaySeconds) {
                SystemClock.sleep(1000);
                elapsedSeconds++;
            }

            // screenState is read after the delay, so the choice reflects its value at that
            // moment.
            switch (screenState) {
                case 1:
                    // The live screen closes with 8 and the injector screen with 11.
                    new MootorDiisel(8, true, bluetooth, messageSender, "");
                    break;
                case 2:
                    new MootorDiisel(11, true, bluetooth, messageSender, "");
                    break;
                default:
                    break;
            }

            screenState = 0;
            // Waits 500 ms after the closing request before sendPwcOn.
            SystemClock.sleep(500);
            messageSender.sendPwcOn();
            finish();
        }
    }

    // Keeps requesting live readings, waiting up to about 3 seconds for each reply, until stopped
    private class SamplingThread extends Thread {
        /**
         * running ends the outer loop and waiting ends the reply wait; ticks counts 10 ms polls.
         */
        private boolean running = true;
        private boolean waiting = true;
        private int ticks = 0;

        private MootorDiisel currentTest = null;
        /**
         * Set from another thread and checked only after each reply wait.
         */
        private boolean stopRequested = false;

        /**
         * Starts itself, so creating the object begins sampling at once.
         */
        SamplingThread() {
            start();
        }

        void shutdown() {
            waiting = false;
            running = false;
        }

        /**
         * Only sets the flag; the loop ends after its current wait and pause, up to about 3.5 s
         * later.
         */
        void requestStop() {
            stopRequested = true;
        }

        public void run() {
            while (running) {
                // Cleared before the request is made, so only a reply flagged after this point
                // ends the wait.
                resultReceived = false;
                currentTest = new MootorDiisel(7, false, bluetooth, messageSender, "");
                ticks = 0;
                waiting = true;

                while (waiting) {
                    SystemClock.sleep(10);
                    ticks++;
                    // Times out when ticks reaches 301, about 301 * 10 ms = 3.01 s without a
                    // reply.
                    if ((ticks > 300) || resultReceived)
                        break;
                }

                // A stop request ends the loop after the 500 ms pause below rather than at once.
                if (stopRequested)
                    shutdown();

                // 500 ms gap between one reply or timeout and the next request.
                SystemClock.sleep(500);
            }

            SystemClock.sleep(5);
            shutdown();
        }
    }
}
