/*
 * A TextView that shows a tip and hides itself two seconds after the most recent show.
 */
package cn.tallavo.toutiaolib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import cn.tallavo.toutiaolib.R;

/**
 * A one-line tip over the top of the feed that hides itself after a moment.
 */
public class TipView extends TextView {
    /**
     * Milliseconds from the last show to the hide.
     */
    private static final long SHOW_MILLIS = 2000;

    private final Runnable hide = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    public TipView(Context context) {
        super(context);
    }

    public TipView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void show(String tip) {
        setText(tip);
        setVisibility(VISIBLE);
        // Dropping the pending hide first makes a second show within two seconds restart the full
        // count, so the newer tip gets its whole time.
        removeCallbacks(hide);
        postDelayed(hide, SHOW_MILLIS);
    }

    public void showNetUnavailable() {
        show(getContext().getString(R.string.net_unavailable));
    }
}
