/*
 * A row with the description on the left, taking the spare width, and the state label on the
 * right. setChecking, setSafe and setDanger each set the label's text and colour together through
 * setState.
 */
package com.vellatia.wifipoint.view;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.buqie.wifipwdtools.R;

/**
 * One row of the safety scan: what is checked, and its state (checking, safe or danger).
 */
public class WiFiCheckItem extends LinearLayout {
    private final TextView descText;
    private final TextView stateText;

    public WiFiCheckItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        // 12 dp of padding on every side, in pixels.
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        descText = new TextView(context);
        stateText = new TextView(context);
        stateText.setGravity(Gravity.END);
        // Width 0 with weight 1 lets the description fill whatever width the state label leaves.
        addView(descText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(stateText, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDescText(int resId) {
        descText.setText(resId);
    }

    /**
     * The row keeps no state field; this label's text is the only record of which state it is in.
     */
    public CharSequence getStateText() {
        return stateText.getText();
    }

    public void setChecking() {
        setState(R.string.wifiscan_checking, R.color.text_grey);
    }

    public void setSafe() {
        setState(R.string.wifiscan_item_safe, R.color.common_green);
    }

    public void setDanger() {
        setState(R.string.wifiscan_item_danger, R.color.error_stroke);
    }

    private void setState(int text, int color) {
        stateText.setText(text);
        // Takes the colour by resource id with no theme, so it uses the resource exactly as
        // defined.
        stateText.setTextColor(getResources().getColor(color));
    }
}
