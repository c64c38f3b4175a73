package com.vellatia.wifipoint.view.dashboard.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.buqie.wifipwdtools.R;

/**
 * A speed dial: a 270-degree arc, filled up to the percent, with a needle pointing at it.
 */
public class DashboardView extends View {
    private static final float START_ANGLE = 135f;
    private static final float SWEEP = 270f;

    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint needlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int percent;

    public DashboardView(Context context) {
        this(context, null);
    }

    public DashboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(12 * density);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setStrokeWidth(4 * density);
        needlePaint.setStrokeCap(Paint.Cap.ROUND);
        needlePaint.setColor(Color.WHITE);
    }

    /** Moves the needle to percent, 0 to 100 (values outside are held at the ends). */
    public void setPercent(int percent) {
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float radius = Math.min(cx, cy) - arcPaint.getStrokeWidth();
        oval.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = SWEEP * percent / 100f;
        arcPaint.setColor(0x40FFFFFF);
        canvas.drawArc(oval, START_ANGLE, SWEEP, false, arcPaint);
        arcPaint.setColor(getResources().getColor(R.color.main_color));
        canvas.drawArc(oval, START_ANGLE, sweep, false, arcPaint);
        double angle = Math.toRadians(START_ANGLE + sweep);
        float length = radius * 0.8f;
        canvas.drawLine(cx, cy, cx + (float) (length * Math.cos(angle)), cy + (float) (length * Math.sin(angle)), needlePaint);
        canvas.drawCircle(cx, cy, needlePaint.getStrokeWidth() * 2, needlePaint);
    }
}
