/*
 * Builds a fault-code list and a detail view inside layouts handed in by the caller, keeping the
 * entries in static arrays shared by every instance. addFaultItem appends a clickable row whose
 * view id is its array index. Tapping a row records selectedIndex and, for the "Engine" or
 * "Transmission" category, sends a start request through MessageSender. showFaultDetail reads the
 * selected entry, calls the native method and flips the ViewFlipper to child 6 before appending
 * header, note and result rows. The clear methods hide the recorded rows and reset the counters
 * without removing any views from their parents.
 */
package com.jalderel.WJdiagFree;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

class ShowFaultCodes extends Activity {

    static {
        // The library must be loaded before FaultDetailedMenyysJNI can be called; this runs once,
        // when the class is initialized.
        System.loadLibrary("native-lib");
    }

    native public void FaultDetailedMenyysJNI();

    private static final int MAX_FAULT_ITEMS = 100;
    private static final int MAX_DETAIL_ROWS  = 100;

    /**
     * These are static, so every instance shares the rows and counters, and a second instance sees
     * and clears the first one's entries.
     */
    private static LinearLayout[] faultLayouts        = new LinearLayout[MAX_FAULT_ITEMS];
    private static LinearLayout[] detailLayouts       = new LinearLayout[MAX_DETAIL_ROWS];
    /**
     * faultCodes, faultNotes and faultDescriptions are parallel arrays: index i in each belongs to
     * the row whose view id is i.
     */
    private static String[] faultCodes      = new String[MAX_FAULT_ITEMS];
    private static String[] faultNotes      = new String[MAX_FAULT_ITEMS];
    private static String[] faultDescriptions = new String[MAX_FAULT_ITEMS];
    private static int faultCount  = 0;
    private static int detailCount = 0;
    /**
     * Set by the click listener and read by showFaultDetail; it stays 0 until a row is tapped.
     */
    private static int selectedIndex = 0;

    private LinearLayout faultListLayout;
    private LinearLayout detailContainer;
    private LinearLayout detailView;
    private ViewFlipper viewFlipper;
    private MessageSender messageSender = null;
    private Context context;
    String category ="";

    private View.OnClickListener faultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The id was set to the row's array index in addFaultItem, so it indexes the parallel
            // arrays directly.
            selectedIndex = view.getId();
            char[] codeChars = faultCodes[selectedIndex].toCharArray();
            // Codes need at least five characters, and characters 1 to 4 form two pairs: for
            // example "P0123" gives "01 23 ". Shorter codes send nothing.
            if (codeChars.length > 4) {
                char[] firstHalf  = {codeChars[1], codeChars[2]};
                char[] secondHalf = {codeChars[3], codeChars[4]};
                String faultStart = String.valueOf(firstHalf) + " " + String.valueOf(secondHalf) + " ";
                // Only these two categories send a request; with the default empty category a tap
                // just updates selectedIndex.
                switch (category) {
                    case "Engine":
                        messageSender.sendStartFault(faultStart, "MootorDiisel"); break;
                    case "Transmission":
                        messageSender.sendStartFault(faultStart, "KaiguKastDiisel"); break;
                    default:
                        break;
                }
            }
        }
    };

    /**
     * The listener reads category at click time, so a change applies to the next tap, even on rows
     * already added.
     */
    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * Creates a left-aligned TextView with large appearance and the given color.
     */
    private TextView createLeftText(String text, String color) {
        // Wrap-content width keeps this text at its natural size, so a following right-aligned
        // view can take the rest of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.START);
        tv.setPadding(10, 1, 10, 1);
        // The single-argument setTextAppearance exists from API 23; older devices need the
        // overload that takes a Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }
        tv.setTextColor(Color.parseColor(color));
        tv.setText(text);
        return tv;
    }

    /**
     * Creates a right-aligned TextView with large appearance and the given color.
     */
    private TextView createRightText(String text, String color) {
        // Match-parent width lets Gravity.END push the text to the row's right edge; placed after
        // a left text, it fills the remaining space.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setGravity(Gravity.END);
        tv.setPadding(10, 1, 10, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }
        tv.setTextColor(Color.parseColor(color));
        tv.setText(text);
        return tv;
    }

    /**
     * Creates a thin divider line.
     */
    private View createDivider() {
        View view = new View(context);
        // The height is in pixels, so the divider is 5 px thick regardless of screen density.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 5));
        view.setBackgroundColor(Color.parseColor("#A9A9A9"));
        return view;
    }

    /**
     * Creates a spacer line (thicker).
     */
    private View createSpacer() {
        View view = new View(context);
        // Same gray as the divider but 20 px high; showFaultDetail uses it to close off a detail
        // block.
        view.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, 20));
        view.setBackgroundColor(Color.parseColor("#A9A9A9"));
        return view;
    }

    ShowFaultCodes(Context context, LinearLayout faultListLayout, LinearLayout detailContainer,
                   ViewFlipper viewFlipper, MessageSender messageSender) {
        // The context is used for every view this class creates, and the two layouts are the
        // parents that rows are appended to.
        this.context = context;
        this.faultListLayout = faultListLayout;
        this.detailContainer = detailContainer;
        this.viewFlipper = viewFlipper;
        this.messageSender = messageSender;
    }

    /**
     * Adds a fault detail row with left and right text to the detail area.
     */
    void addDetailRow(String left, String right) {
        // Like addFaultItem, rows past the capacity are dropped.
        if (detailCount >= MAX_DETAIL_ROWS) return;
        LinearLayout container = new LinearLayout(context);
        LinearLayout detailRow = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detailRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detailRow.setOrientation(LinearLayout.HORIZONTAL);

        // Empty or single-space strings are skipped, so a row with both sides blank still gets a
        // container and divider and still counts toward the limit.
        if (!left.equals("") && !left.equals(" ")) detailRow.addView(createLeftText(left, "#FFFFFF"));
        if (!right.equals("") && !right.equals(" ")) detailRow.addView(createRightText(right, "#f38e18"));
        container.addView(detailRow);
        container.addView(createDivider());

        // Recording the container lets clearDetailRows hide it later.
        detailLayouts[detailCount] = container;
        detailCount++;
        detailContainer.addView(container);
    }

    /**
     * Adds a fault item row to the fault list.
     */
    void addFaultItem(String faultCode, String faultDesc, String faultNote) {
        // The bound is MAX_FAULT_ITEMS - 1, so at most 99 items (indices 0 to 98) are stored and
        // later calls are ignored.
        if (faultCount < (MAX_FAULT_ITEMS - 1)) {
            LinearLayout item = new LinearLayout(context);
            LinearLayout codeRow = new LinearLayout(context);
            LinearLayout noteRow = new LinearLayout(context);
            item.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            codeRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            noteRow.setLayoutParams(new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
            item.setOrientation(LinearLayout.HORIZONTAL);
            codeRow.setOrientation(LinearLayout.HORIZONTAL);
            noteRow.setOrientation(LinearLayout.VERTICAL);

            codeRow.addView(createLeftText(faultCode, "#FFFFFF"));
            codeRow.addView(createRightText(faultDesc, "#FFFFFF"));
            // The id equals the array slot about to be filled, which is how the click listener
            // finds this entry.
            noteRow.setId(faultCount);
            noteRow.setOnClickListener(faultClickListener);
            noteRow.addView(codeRow);

            // A blank note adds no view but is still stored, and showFaultDetail applies the same
            // blank test when it reads the note back.
            if (!faultNote.equals("") && !faultNote.equals(" ")) {
                noteRow.addView(createRightText(faultNote, "#FFFFFF"));
            }

            noteRow.addView(item);
            noteRow.addView(createDivider());
            faultListLayout.addView(noteRow);

            faultLayouts[faultCount]      = noteRow;
            faultCodes[faultCount]        = faultCode;
            faultDescriptions[faultCount] = faultDesc;
            faultNotes[faultCount]        = faultNote;
            faultCount++;
        }
    }

    /**
     * Shows the detailed information for a selected fault code.
     */
    void showFaultDetail(String detailLeft, String detailRight, String detailRight2) {
        // Called before the flipper switch and before any rows are built; what it does is defined
        // in the native library.
        FaultDetailedMenyysJNI();
        viewFlipper.setDisplayedChild(6);

        LinearLayout headerRow = new LinearLayout(context);
        LinearLayout resultRow = new LinearLayout(context);
        // Each call replaces the detailView field with a new view, so clearDetailRows can only
        // hide the most recent one.
        detailView = new LinearLayout(context);

        headerRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        resultRow.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        detailView.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        headerRow.setOrientation(LinearLayout.HORIZONTAL);
        resultRow.setOrientation(LinearLayout.HORIZONTAL);
        detailView.setOrientation(LinearLayout.VERTICAL);

        // Uses selectedIndex from the last tap, and joins the code and description with a CRLF
        // line break in one text view.
        String header = faultCodes[selectedIndex] + "\r\n" + faultDescriptions[selectedIndex];
        headerRow.addView(createLeftText(header, "#FFFFFF"));
        detailView.addView(headerRow);
        detailView.addView(createDivider());

        // detailRight goes left-aligned and detailRight2 right-aligned in the same result row,
        // which is appended after the note and detailLeft blocks.
        if (!detailRight.equals("") && !detailRight.equals(" ")) {
            resultRow.addView(createLeftText(detailRight, "#f38e18"));
        }
        if (!detailRight2.equals("") && !detailRight2.equals(" ")) {
            resultRow.addView(createRightText(detailRight2, "#f38e18"));
        }
        if (!faultNotes[selectedIndex].equals("") && !faultNotes[selectedIndex].equals(" ")) {
            detailView.addView(createLeftText(faultNotes[selectedIndex], "#FFFFFF"));
            detailView.addView(createDivider());
        }
        if (!detailLeft.equals("") && !detailLeft.equals(" ")) {
            detailView.addView(createLeftText(detailLeft, "#FFFFFF"));
            detailView.addView(createDivider());
        }
        detailView.addView(resultRow);
        detailView.addView(createSpacer());
        detailContainer.addView(detailView);
    }

    /**
     * Hides all fault item rows of the fault list.
     */
    void clearFaultItems() {
        // Rows are hidden with GONE rather than removed, so they stay in faultListLayout, new
        // items are appended below them, and ids restart at 0.
        for (int i = 0; i < MAX_FAULT_ITEMS && i < faultCount; i++) {
            faultLayouts[i].setVisibility(View.GONE);
        }
        faultCount = 0;
    }

    /**
     * Hides all detail rows and the detail view.
     */
    void clearDetailRows() {
        for (int i = 0; i < MAX_DETAIL_ROWS && i < detailCount; i++) {
            detailLayouts[i].setVisibility(View.GONE);
        }
        detailCount = 0;
        // detailView is only set by showFaultDetail, so this must not run before that method has
        // been called at least once.
        detailView.setVisibility(View.GONE);
    }
}
