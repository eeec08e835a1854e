/*
 * Creates styled widgets for a given Context: a checkbox with its box on the right, text views and
 * buttons in large text of a given color, and full-width gray dividers. Text views take
 * wrap-content width for Gravity.START and match-parent width for any other gravity. They are also
 * capped at maxTextWidth, which is computed once from the system display.
 */
package com.jalderel.WJdiagFree;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ViewFactory extends MainActivity {


    private Context context;
    // 2/3 of screen width
    private static int maxTextWidth = (Resources.getSystem().getDisplayMetrics().widthPixels * 2 /3 );

    ViewFactory(Context context) {
        this.context = context;
    }

    // Box on the right: RTL layout where supported, otherwise text padded with leading spaces
    public CheckBox createCheckBox(String text, Boolean checked) {
        String spaces = "     ";
        CheckBox box = new CheckBox(context);
        box.setLayoutParams(new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT));
        // setLayoutDirection needs API 17 (JELLY_BEAN_MR1); below that level the box stays at the
        // start, and the five-space prefix separates the text from it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
            box.setGravity(Gravity.END);
            box.setText(text);
        } else {
            box.setGravity(Gravity.START);
            box.setText(spaces + text);
        }
        box.setPadding(10, 1, 20, 1);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            box.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            box.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }
        box.setTextColor(Color.parseColor("#ffffff"));
        // checked is a Boolean and is unboxed here, so passing null throws NullPointerException.
        box.setChecked(checked);
        return box;
    }

    public TextView createTextView(String text, String color, int gravity, int paddingLeft, int paddingRight) {
        // Start-aligned text wraps its content; any other gravity gets match-parent width, so the
        // gravity can position the text within the row.
        LinearLayout.LayoutParams lp = (gravity == Gravity.START)
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        TextView tv = new TextView(context);
        tv.setLayoutParams(lp);
        tv.setGravity(gravity);
        // paddingLeft is applied to both horizontal sides and paddingRight to top and bottom.
        tv.setPadding(paddingLeft, paddingRight, paddingLeft, paddingRight);
        tv.setMaxWidth(maxTextWidth);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            tv.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            tv.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }

        tv.setTextColor(Color.parseColor(color));
        tv.setText(text);
        return tv;
    }

    public Button createButton(String text, String color, int gravity, int paddingLeft, int paddingRight) {
        LinearLayout.LayoutParams lp = (gravity == Gravity.START)
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                : new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

        Button btn = new Button(context);
        btn.setGravity(gravity);
        // Same mapping as createTextView: paddingLeft for left and right, paddingRight for top and
        // bottom.
        btn.setPadding(paddingLeft, paddingRight, paddingLeft, paddingRight);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            btn.setTextAppearance(android.R.style.TextAppearance_Large);
        } else {
            btn.setTextAppearance(context, android.R.style.TextAppearance_Large);
        }

        btn.setTextColor(Color.parseColor(color));
        btn.setText(text);
        return btn;
    }

    public View createDivider(int height) {
        // The height is in pixels; the divider spans the parent's width in the same gray that
        // ShowFaultCodes uses.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, height);
        View view = new View(context);
        view.setLayoutParams(lp);
        view.setBackgroundColor(Color.parseColor("#A9A9A9"));
        return view;
    }

}
