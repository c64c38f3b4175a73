/*
 * Stand-in for the BoomMenu library (not served by any registry): a round button that, when
 * tapped, shows its sub buttons (icon, text and colours as built by a(...)) in a column above
 * it; tapping sub button i hides them and calls the listener's onClick(i).
 */
package com.nightonke.boommenu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

public class BoomMenuButton extends LinearLayout {

    /** Hears the taps on the sub buttons. */
    public interface d {
        void onClick(int buttonIndex);
    }

    private final LinearLayout subButtons;
    private final TextView mainButton;
    private d listener;

    public BoomMenuButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        float density = getResources().getDisplayMetrics().density;
        subButtons = new LinearLayout(context);
        subButtons.setOrientation(VERTICAL);
        subButtons.setVisibility(GONE);
        addView(subButtons, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        mainButton = new TextView(context);
        mainButton.setText("+");
        mainButton.setTextColor(0xFFFFFFFF);
        mainButton.setTextSize(24);
        mainButton.setGravity(Gravity.CENTER);
        mainButton.setBackgroundDrawable(oval(0xFF1E88E5, 0xFF1565C0));
        addView(mainButton, new LayoutParams((int) (56 * density), (int) (56 * density)));
        mainButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                subButtons.setVisibility(subButtons.getVisibility() == VISIBLE ? GONE : VISIBLE);
            }
        });
    }

    public void setOnSubButtonClickListener(d listener) {
        this.listener = listener;
    }

    /** The main button's shadow offset in dp; the stand-in lifts the button by the larger one. */
    public void b(float offsetX, float offsetY) {
        ViewCompat.setElevation(mainButton, Math.max(offsetX, offsetY) * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds the sub buttons, one per drawable and text, coloured colors[i][0] (pressed
     * colors[i][1]). The options after the place type (eases, durations and the like) are left
     * null by the caller; the stand-in ignores them and the boom and place types.
     */
    public void a(Drawable[] drawables, String[] texts, int[][] colors, com.nightonke.boommenu.b.b_2 buttonType,
                  com.nightonke.boommenu.b.a_2 boomType, com.nightonke.boommenu.b.f placeType,
                  Object o1, Object o2, Object o3, Object o4, Object o5, Object o6, Object o7) {
        subButtons.removeAllViews();
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < drawables.length; i++) {
            final int index = i;
            TextView button = new TextView(getContext());
            button.setText(texts[i]);
            button.setGravity(Gravity.CENTER);
            button.setTextColor(0xFFFFFFFF);
            button.setCompoundDrawablesWithIntrinsicBounds(null, drawables[i], null, null);
            button.setBackgroundDrawable(oval(colors[i][0], colors[i][1]));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    subButtons.setVisibility(GONE);
                    if (listener != null) {
                        listener.onClick(index);
                    }
                }
            });
            LayoutParams params = new LayoutParams((int) (72 * density), (int) (72 * density));
            params.bottomMargin = (int) (8 * density);
            subButtons.addView(button, params);
        }
    }

    private static Drawable oval(int color, int pressedColor) {
        StateListDrawable states = new StateListDrawable();
        GradientDrawable pressed = new GradientDrawable();
        pressed.setShape(GradientDrawable.OVAL);
        pressed.setColor(pressedColor);
        GradientDrawable normal = new GradientDrawable();
        normal.setShape(GradientDrawable.OVAL);
        normal.setColor(color);
        states.addState(new int[]{android.R.attr.state_pressed}, pressed);
        states.addState(new int[]{}, normal);
        return states;
    }
}
