package com.vellatia.wifipoint.view;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Reveals the state background from its centre, growing it from nothing to full size, and tells
 * the listener how far it has come (0 to 1). danger marks the reveal of an unsafe result.
 */
public class RevealAnimation extends Animation {
    private final float centerX;
    private final float centerY;
    private final boolean danger;
    private RevealListener listener;

    public interface RevealListener {
        void onRevealProgress(float progress);
    }

    public RevealAnimation(float centerX, float centerY, boolean danger) {
        this.centerX = centerX;
        this.centerY = centerY;
        this.danger = danger;
    }

    public boolean isDanger() {
        return danger;
    }

    public void setListener(RevealListener listener) {
        this.listener = listener;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        t.getMatrix().setScale(interpolatedTime, interpolatedTime, centerX, centerY);
        if (listener != null) {
            listener.onRevealProgress(interpolatedTime);
        }
    }
}
