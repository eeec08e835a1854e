/*
 * Lets the user pick values of one module and polls them as live data. loadModule fills the shared
 * moduleRows from native tables and builds a checkbox list, pre-checked from flags saved in
 * display. "Show selected" runs applySelection, which saves the choices, builds value rows and
 * workbook label cells, groups the chosen rows by groupKey and starts ModulePollThread. For each
 * group, the poller starts a protocol thread of type 5 and waits until updateValues marks a
 * response or about 3 s pass, then moves to the next group. updateValues decodes every selected
 * row in the current group, and tryStop ends polling and shows the list again.
 */
package com.jalderel.WJdiagFree;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class LiveData extends Activity
{

    static {
        // The static block loads the library that provides the static native methods below.
        System.loadLibrary("native-lib");
    }

    private BT link = null;
    private MessageSender messageSender = null;

    /**
     * selectedModule is static. It picks the native tables and the protocol thread, and hideList
     * clears it.
     */
    private static String selectedModule = "";
    /**
     * idle is true while the checkbox list is shown. applySelection clears it when polling starts,
     * and tryStop reports it.
     */
    private static boolean idle = true;
    private LinearLayout listLayout;
    private Context context;
    private LinearLayout parentLayout;
    private Abi display = null;
    private static int columnWidth = Resources.getSystem().getDisplayMetrics().widthPixels * 2/3;
    /**
     * cycleCount counts completed passes over all groups and serves as the workbook row. Both
     * advanceRow and updateValues stop using it once it reaches 65000.
     */
    private static int cycleCount = 1;
    private ModulePollThread poller = null;
    private ViewFactory viewFactory = null;

    LiveData(Context context, BT link, MessageSender messageSender, LinearLayout parentLayout, Abi display, ViewFactory viewFactory)
    {
        this.context = context;
        this.link = link;
        this.messageSender = messageSender;
        this.parentLayout = parentLayout;
        this.display = display;
        this.viewFactory = viewFactory;

        // moduleRows and uniqueGroups are static, so each new LiveData replaces the rows and
        // groups for every instance.
        for(int i = 0; i < 100; i++)
        {
            moduleRows[i] = new ModuleRow();
            uniqueGroups[i] = "";
            checkBoxes[i] = null;
        }
    }

    /**
     * NamesJNI, KoodJNI and PaljuJNI give each row's label, each row's group key and the row count
     * for a module name. The Tagasi methods without arguments are read only right after a
     * TagasiJNI call.
     */
    public static native String NamesJNI(String s, int i);

    public static native int PaljuJNI(String s);

    public static native String KoodJNI(String s, int i);

    public static native String TagasiJNI(String s, String id, int i);

    public static native double TagasiLFJNI();

    public static native String TagasiYhikJNI();

    public static native int TagasiMisJNI();

    /**
     * Checkboxes are indexed by row. A null slot is treated as unchecked by applySelection.
     */
    private CheckBox[] checkBoxes = new CheckBox[100];

    // Bit mask lookup - indexed by bit position (0-31 for group 0, 0-31 for group 1)
    private static int[] pidBits = {
        0x00000001, 0x00000002, 0x00000004, 0x00000008,
        0x00000010, 0x00000020, 0x00000040, 0x00000080,
        0x00000100, 0x00000200, 0x00000400, 0x00000800,
        0x00001000, 0x00002000, 0x00004000, 0x00008000,
        0x00010000, 0x00020000, 0x00040000, 0x00080000,
        0x00100000, 0x00200000, 0x00400000, 0x00800000,
        0x01000000, 0x02000000, 0x04000000, 0x08000000,
        0x10000000, 0x20000000, 0x40000000, 0x80000000
    };

    /**
     * ModuleRow holds one value row. Its label, groupKey and pidIndex come from the native tables,
     * bitMask and bitGroup locate its saved flag, and view is set only once it is selected.
     */
    private class ModuleRow
    {
        String label = " ";
        /**
         * Rows that share a groupKey are polled with one request and filled from the same answer.
         */
        String groupKey = " ";
        int pidIndex = 0;
        int bitMask = 0;  // bit mask of this value in the saved selection
        int bitGroup = 0;  // 0 = values 0-31, 1 = values 32 and up
        TextView view;
        Boolean checked = false;
        public String displayText = " ";
    }

    private static ModuleRow[] moduleRows = new ModuleRow[100];
    /**
     * selectedRows holds references to entries of moduleRows, not copies. Only the first
     * selectedCount entries are current.
     */
    private static ModuleRow[] selectedRows = new ModuleRow[100];
    private static int selectedCount = 0;
    /**
     * Only the first uniqueCount entries hold distinct keys, in the order they were first seen.
     */
    private static String[] uniqueGroups = new String[100];
    private static int uniqueCount = 0;
    /**
     * updateValues sets responseReceived, and the poller clears it at the start of each group. It
     * ends the poller's wait early.
     */
    private static boolean responseReceived = false;
    /**
     * startTime is wall-clock milliseconds, the base for the elapsed seconds written in column 0.
     */
    private long startTime = 0;

    // Single poll thread cycling through all uniqueGroups
    private class ModulePollThread extends Thread
    {
        private boolean running = true;
        /**
         * The wait loop below ends when a response is marked or the wait runs out, and halt or
         * advanceRow also clear this flag.
         */
        private boolean waiting = true;
        private boolean stopRequested = false;
        private int waitCnt = 0;
        private int rowIndex = 0;
        /**
         * These hold the protocol thread started for the latest group. Each iteration replaces the
         * reference.
         */
        private KaiguKastDiisel kaasThread = null;
        private MootorDiisel mootorThread = null;
        private Jvark jvarkThread = null;

        ModulePollThread()
        {
            this.start();
        }

        /**
         * After halt, the loop finishes its current iteration and then exits.
         */
        void halt() { running = false; waiting = false; }
        /**
         * requestStop only sets a flag. The loop checks it after the wait, so the current group is
         * still read, and the poller advances once, before it stops.
         */
        void requestStop() { stopRequested = true; }

        /**
         * advanceRow wraps around at uniqueCount. With 3 groups the index goes 0→1→2→0, and each
         * wrap adds one to cycleCount.
         */
        void advanceRow()
        {
            rowIndex++;
            if (rowIndex >= uniqueCount)
            {
                rowIndex = 0;
                if (cycleCount < 65000)
                {
                    cycleCount++;
                }
            }
            waiting = false;
        }

        int getRowIndex() { return rowIndex; }

        public void run()
        {
            while (running)
            {
                responseReceived = false;
                String currentGroup = uniqueGroups[rowIndex];

                // Launch the protocol thread for this group
                int mode = -1;
                // Each "II" variant shares its base name's mode. An unknown name leaves mode at
                // -1, and the default branch below then stops the loop after this pass.
                switch (selectedModule)
                {
                    case "Transmission": mode = 0; break;
                    case "TransmissionII": mode = 0; break;
                    case "Engine": mode = 1; break;
                    case "EngineII": mode = 1; break;
                    case "DriverDoor": mode = 4; break;
                    case "DriverDoorII": mode = 4; break;
                    case "ABS": mode = 6; break;
                    case "ABSII": mode = 6; break;
                    case "AdjustablePedalModule": mode = 8; break;
                    case "AdjustablePedalModuleII": mode = 8; break;
                    case "BodyComputer": mode = 10; break;
                    case "BodyComputerII": mode = 10; break;
                    case "HandsFreeModule": mode = 12; break;
                    case "OverheadConsole": mode = 13; break;
                    case "OverheadConsoleII": mode = 13; break;
                    case "ParkAssistModule": mode = 15; break;
                    case "ParkAssistModuleII": mode = 15; break;
                    case "PassengerDoor": mode = 17; break;
                    case "PassengerDoorII": mode = 17; break;
                    case "VTSS": mode = 19; break;
                    case "ShifterLeverII": mode = 20; break;
                    case "SKIMII": mode = 21; break;
                }
                switch (mode)
                {
                    // Every protocol thread gets type 5, debug off, and the group key as pid.
                    // KaiguKastDiisel maps type 5 to its one-shot step 40, or starts no thread if
                    // its native check fails.
                    case 0:
                        kaasThread = new KaiguKastDiisel(5, false, link, messageSender, currentGroup);
                        break;
                    case 1:
                        mootorThread = new MootorDiisel(5, false, link, messageSender, currentGroup);
                        break;
                    case 6:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "ABS");
                        break;
                    case 21:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "SKIM");
                        break;
                    case 20:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "ShifterLever");
                        break;
                    case 10:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "BodyComputer");
                        break;
                    case 12:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "HandsFreeModule");
                        break;
                    case 17:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "PassengerDoor");
                        break;
                    case 4:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "DriverDoor");
                        break;
                    case 13:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "OverheadConsole");
                        break;
                    case 8:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "AdjustablePedalModule");
                        break;
                    case 19:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "VTSS");
                        break;
                    case 15:
                        jvarkThread = new Jvark(5, false, link, messageSender, currentGroup, "ParkAssistModule");
                        break;
                    default:
                        running = false;
                        break;
                }
                // The wait runs at most 300 × 10 ms, about 3 s, unless updateValues marks a
                // response first.
                waitCnt = 0;
                waiting = true;
                while (waiting)
                {
                    SystemClock.sleep(10);
                    waitCnt++;
                    if (waitCnt > 300 || responseReceived == true)
                    {
                        break;
                    }
                }
                // If Stop was pressed, finish this cycle then halt
                if (stopRequested) halt();
                // Move to next group
                advanceRow();
                // The pause between groups is 40 ms plus display.getLiveValue(), both in
                // milliseconds because SystemClock.sleep takes milliseconds.
                SystemClock.sleep(40 + display.getLiveValue());
            }
            SystemClock.sleep(5);
            this.halt();
        }
    }


    private View.OnClickListener showSelectedListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // applySelection's return value is ignored here. With nothing checked, the list simply
            // stays shown.
            applySelection();
        }
    };

    /** Add a checkbox for one value, followed by a divider. */
    private void addCheckBox(String label, Boolean check, int toWhich)
    {
        CheckBox cb = viewFactory.createCheckBox(label, check);
        // The checkbox is stored under its row index, so applySelection can read its state back by
        // the same index.
        checkBoxes[toWhich] = cb;
        listLayout.addView(cb);
        listLayout.addView(viewFactory.createDivider(5));
    }

    /** Build a value row (LinearLayout with label left, value right). */
    private void addValueRow(String label, String value, int rowNr)
    {
        LinearLayout rl = new LinearLayout(context);
        rl.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        rl.setOrientation(LinearLayout.HORIZONTAL);

        TextView lv = viewFactory.createTextView(label, "#FFFFFF", Gravity.LEFT | Gravity.START, 10, 1);
        rl.addView(lv);

        // The view is stored on the shared ModuleRow, which updateValues later writes into.
        selectedRows[rowNr].view = viewFactory.createTextView(value, "#f38e18", Gravity.RIGHT | Gravity.END, 10, 1);
        rl.addView(selectedRows[rowNr].view);
        listLayout.addView(rl);
        listLayout.addView(viewFactory.createDivider(5));
    }


    public void updateValues(String ans, long ti)
    {
        // Column 0 of row cycleCount gets the elapsed seconds. For example, ti 12345 ms after
        // startTime writes 12.35.
        display.writeTwoDecimals(0, cycleCount, ((double)(ti)-(double)startTime)/1000);
        for (int p = 0; p < 100 && p < selectedCount; p++)
        {
            String gk = selectedRows[p].groupKey;
            // This line needs poller to exist, so applySelection must have started polling first.
            // Only rows in the poller's current group are filled.
            String id = uniqueGroups[poller.getRowIndex()];
            if (gk.equals(id))
            {
                String j = TagasiJNI(selectedModule, ans, selectedRows[p].pidIndex);
                // A value is shown only when the answer is longer than 7 characters and the
                // decoded text is not a single space.
                if (ans != null && ans.length() > 7 && j.equals(" ") == false)
                {
                    selectedRows[p].view.setText(j);
                    if (cycleCount < 65000)
                    {
                        // Value columns start at 1 because column 0 holds time. This matches the
                        // label column j = i + 1 written in applySelection.
                        int x = p + 1;
                        double m = TagasiLFJNI();
                        int l = TagasiMisJNI();
                        // Format codes 0 to 3 choose how many decimals to write. Any other code
                        // writes the decoded text instead of the number.
                        switch (l)
                        {
                            case 0: display.writeWholeNumber(x, cycleCount, m); break;
                            case 1: display.writeOneDecimal(x, cycleCount, m); break;
                            case 2: display.writeTwoDecimals(x, cycleCount, m); break;
                            case 3: display.writeThreeDecimals(x, cycleCount, m); break;
                            default: display.writeValueCell(x, cycleCount, j); break;
                        }
                    }
                }
            }

        }
        // The flag is set even when no row matched, so any call ends the poller's current wait.
        responseReceived = true;
    }

    public void loadModule(String id, boolean textch)
    {
        idle = true;
        // With textch true, as tryStop uses it, the existing rows and their checked states are
        // kept. With false, they are reloaded from the native tables and the saved flags.
        if (textch == false)
        {
            selectedModule = id;
            for (int kk = 0; kk < 100; kk++)
            {
                checkBoxes[kk] = null;
                // Rows from the module's count up to 100 are blanked, with no mask and unchecked.
                if (kk < PaljuJNI(selectedModule))
                {
                    moduleRows[kk].label = NamesJNI(id,kk);
                    moduleRows[kk].groupKey = KoodJNI(id,kk);
                    moduleRows[kk].pidIndex = kk;
                    // Rows map to saved bits by index. For example, row 35 uses pidBits[3] = 0x8
                    // in group 1.
                    if (kk < 32)
                    {
                        moduleRows[kk].bitMask = pidBits[kk];
                        moduleRows[kk].bitGroup = 0;
                    }
                    else
                    {
                        moduleRows[kk].bitMask = pidBits[kk - 32];
                        moduleRows[kk].bitGroup = 1;
                    }
                    moduleRows[kk].checked = display.isModuleFlagSet(selectedModule, moduleRows[kk].bitMask, moduleRows[kk].bitGroup);
                }
                else
                {
                    moduleRows[kk].label = " ";
                    moduleRows[kk].groupKey = " ";
                    moduleRows[kk].pidIndex = kk;
                    moduleRows[kk].bitMask = 0;
                    moduleRows[kk].bitGroup = 0;
                    moduleRows[kk].checked = false;
                }
                moduleRows[kk].displayText = " ";
            }
        }
        // New list with a "Show selected" button and one checkbox per value
        listLayout = new LinearLayout(context);
        listLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        listLayout.setOrientation(LinearLayout.VERTICAL);

        // "Show selected" button at top
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView showButton = new TextView(context);
        showButton.setLayoutParams(buttonLayout);
        showButton.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        showButton.setPadding(20, 20, 20, 20);
        // API level 23 and later use the setTextAppearance form without a context, and older
        // levels pass the context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            showButton.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            showButton.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }
        showButton.setTextColor(Color.parseColor("#FFFFFF"));
        showButton.setText("Show selected");
        showButton.setOnClickListener(showSelectedListener);
        listLayout.addView(showButton);
        listLayout.addView(viewFactory.createDivider(20));

        for (int k = 0; k < 100 && k < PaljuJNI(selectedModule); k++)
        {
            addCheckBox(moduleRows[k].label,moduleRows[k].checked,k);
        }

        // A fresh list is added on every call. tryStop hides the value list before asking for this
        // one.
        parentLayout.addView(listLayout);
    }

    private int applySelection()
    {
        // selectedCount is rebuilt from scratch, so the earlier selection is replaced.
        selectedCount = 0;
        for (int i = 0; i < 100 && i < PaljuJNI(selectedModule); i++)
        {
            if (checkBoxes[i] != null)
            {
                moduleRows[i].checked = checkBoxes[i].isChecked();
                // Save flag
                display.updateModuleBits(selectedModule, moduleRows[i].checked, moduleRows[i].bitMask, moduleRows[i].bitGroup);
                if (moduleRows[i].checked)
                {
                    selectedRows[selectedCount] = moduleRows[i];
                    selectedCount++;
                }
            }
            else
            {
                moduleRows[i].checked = false;
            }
        }
        // With nothing selected, the checkbox list stays, idle stays true, and no poller starts.
        if (selectedCount > 0)
        {
            idle = false;
            display.createWorkbook(selectedModule);
            // Data rows start at 1 because row 0 holds the labels.
            cycleCount = 1;
            listLayout.setVisibility(View.GONE);
            listLayout = new LinearLayout(context);
            listLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            listLayout.setOrientation(LinearLayout.VERTICAL);

            // The old groups are cleared before buildUniqueGroups fills them again from the new
            // selection.
            for (int i = 0; i < 100; i++)
            {
                uniqueGroups[i] = "";
            }

            display.writeLabelCell(0, 0, "Time sec.");

            for (int i = 0; i < 100 && i < selectedCount; i++)
            {
                addValueRow(selectedRows[i].label, "", i);

                // Pass a blank response once before polling starts
                String emptyDisplay = "                                                           ";
                // The result is ignored. The unit read right after it is appended to this row's
                // label cell.
                TagasiJNI(selectedModule, emptyDisplay, selectedRows[i].pidIndex);

                int j = i + 1;
                display.writeLabelCell(j, 0, selectedRows[i].label + TagasiYhikJNI());
            }
            parentLayout.addView(listLayout);

            // Group fields by same command string
            buildUniqueGroups();

            // startTime is set just before the poller starts, so the first elapsed time counts
            // from here.
            startTime = System.currentTimeMillis();

            // Single poll thread cycles through all groups
            poller = new ModulePollThread();

        }

        return selectedCount;
    }

    private void buildUniqueGroups()
    {
        // Keys are kept in first-seen order. For example, keys A, B, A, C give A, B, C and a
        // uniqueCount of 3. Each key is compared with at most the first 30 keys collected.
        uniqueCount = 0;
        for (int aa = 0; aa < 100 && aa < selectedCount; aa++)
        {
            Boolean found = false;
            for (int bb = 0; bb < 30 && bb < uniqueCount; bb++)
            {
                if (selectedRows[aa].groupKey.equals(uniqueGroups[bb]))
                {
                    found = true;
                    break;
                }
            }
            if (found == false)
            {
                uniqueGroups[uniqueCount] = selectedRows[aa].groupKey;
                uniqueCount++;
            }
        }
    }

    public boolean tryStop()
    {
        // tryStop returns whether the list was already idle. While polling, it asks the poller to
        // stop after its current group, swaps the value list for the kept checkbox list and closes
        // the workbook.
        boolean wasIdle = idle;
        if (!wasIdle)
        {
            if (poller != null && poller.isAlive())
            {
                poller.requestStop();
            }
            listLayout.setVisibility(View.GONE);
            loadModule(selectedModule,true);
            display.closeWorkbook();
        }
        return wasIdle;
    }

    void hideList()
    {
        // listLayout must already exist, so loadModule has to have run first.
        listLayout.setVisibility(View.GONE);
        selectedModule = "";
    }

}
