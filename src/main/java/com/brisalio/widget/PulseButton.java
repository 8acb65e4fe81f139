/*
 * Draws a filled core circle with a number of rings around it that grow outward from the core to
 * half the smaller side and fade as they go. A phase value in the range 0 to 1 drives the rings. A
 * background Timer moves the phase forward every 50 ms by the elapsed time divided by
 * signalTimeMs. The timer runs only while ViewUtils.isVisibleToUser reports the view visible. It
 * is checked again on attach and on each visibility change, and the timer stops itself once the
 * window is GONE. The timer's phase update and onDraw both lock on the view instance. The paints
 * are rebuilt from the colour and enabled state whenever either one changes.
 */
package com.brisalio.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import com.brisalio.util.ViewUtils;

import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nullable;

/**
 * A button powered by a pulsing animated signal.
 *
 * You probably will want to set visibility to GONE on this button when it's not appropriate.
 */
@TargetApi(11)
public class PulseButton extends TristanButton {
    public PulseButton(Context context) {
        this(context, null);
    }

    public PulseButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Only a plain ColorDrawable background becomes the pulse colour; any other background is
        // left as it is.
        if (getBackground() instanceof ColorDrawable) {
            // Use the background colour as the pulse colour and clear the background
            setColor(((ColorDrawable)getBackground()).getColor());
            // Clearing it stops the background colour from filling the whole view behind the
            // circles.
            setBackgroundColor(0);
        }
    }

    /**
     * This value is the time one ring takes to travel from the core to the edge; the timer divides
     * elapsed milliseconds by it.
     */
    public void setSignalTime(int millis) { signalTimeMs = millis; invalidate(); }
    public void setSignalCount(int count) { signalCount = count; invalidate(); }
    /**
     * Multiplies each ring's alpha; at 0 the timer stops posting redraws.
     */
    public void setSignalAlpha(float alpha) { signalAlpha = alpha; invalidate(); }

    public void setCoreSize(int px) {
        setCoreRatioAndSize(0, px);
    }

    public void setCoreRatio(float ratio) {
        setCoreRatioAndSize(ratio, 0);
    }

    /**
     * The core radius is ratio times half the smaller side, plus px/2, so px acts as a diameter.
     * For a 200x100 view with ratio 0.5 and px 20 that is 0.5*50+10 = 35. The two single-value
     * setters zero the other term.
     */
    public void setCoreRatioAndSize(float ratio, int px) {
        coreRatio = ratio;
        coreSizePx = px;
        invalidate();
    }

    public void setColor(int color) {
        this.color = color;
        invalidatePaints();
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        invalidatePaints();
    }

    /**
     * The core paint must be updated first, because the signal paint is copied from it.
     */
    protected void invalidatePaints() {
        updateCorePaint(corePaint);
        updateSignalPaint(signalPaint);
        invalidate();
    }

    protected void updateCorePaint(Paint paint) {
        paint.setAntiAlias(true);
        // A disabled button is drawn gray whatever colour is set.
        paint.setColor(isEnabled() ? color : Color.GRAY);
        paint.setStyle(Paint.Style.FILL);
    }

    protected void updateSignalPaint(Paint paint) {
        // Copies every setting of the core paint, so rings share its colour and base alpha unless
        // a subclass overrides this.
        paint.set(corePaint);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        float maxSignalRadius = Math.min(getWidth(), getHeight()) / 2f;
        float coreRadius = coreRatio * maxSignalRadius + (float)coreSizePx/2f,
                sig = signal;

        int alpha = signalPaint.getAlpha();
        // The rings are spaced evenly in phase and wrapped past 1. With 3 rings and phase 0.5 the
        // phases are 0.5, 0.833 and 0.167. Alpha scales by (1 - phase), and the radius runs from
        // the core at phase 0 to the edge at phase 1. With a core of 35 and an edge of 50, phase
        // 0.5 gives r = 42.5.
        for(int i = 0; i < signalCount; i++) {
            signalPaint.setAlpha((int)(alpha * signalAlpha * (1 - sig)));
            float r = (maxSignalRadius - coreRadius) * sig + coreRadius;
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, signalPaint);
            sig += 1f/signalCount;
            while(sig > 1f) sig -= 1;
        }
        // Restores the base alpha, because the loop changed the shared paint and the next frame
        // starts from it.
        signalPaint.setAlpha(alpha);

        canvas.drawCircle((getWidth() - corePaint.getStrokeWidth()) / 2f,
                (getHeight() - corePaint.getStrokeWidth()) / 2f,
                coreRadius, corePaint);

        if(isInEditMode()) {
            corePaint.setAlpha(0x33);
            canvas.drawCircle(getWidth()/2, getHeight()/2, maxSignalRadius, corePaint);
        }

        // The superclass draws last, so its output sits on top of the circles.
        super.onDraw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        startIfVisible();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        startIfVisible();
    }

    private void startIfVisible() {
        final boolean visibleToUser = ViewUtils.isVisibleToUser(this);

        if(pulserTimer == null && visibleToUser) {
            // Each start creates a new timer thread. It fires immediately and then every 50 ms.
            final Timer timer = new Timer("Pulser");
            pulserTimer = timer;
            timer.scheduleAtFixedRate(new TimerTask() {
                long lastTime = System.currentTimeMillis();

                @Override
                public void run() {
                    if(getWindowVisibility() == GONE) {
                        timer.cancel();
                        // Runs on the timer thread. The field is cleared only if it still refers
                        // to this timer, so a newer timer is never dropped.
                        if (pulserTimer == timer) pulserTimer = null;
                        return;
                    }

                    synchronized (PulseButton.this) {
                        long currentTime = System.currentTimeMillis();
                        // For example, 50 ms elapsed with a 4000 ms period moves the phase by
                        // 0.0125.
                        signal += (float) (currentTime - lastTime) / signalTimeMs;
                        while (signal > 1) signal -= 1;
                        lastTime = currentTime;
                    }
                    // The redraw is posted from the timer thread. It is skipped while a layout is
                    // pending or while the rings are fully transparent.
                    if (!isLayoutRequested() && signalAlpha > 0f) {
                        ViewCompat.postInvalidateOnAnimation(PulseButton.this);
                    }
                }
            }, 0, 50);
        } else if (pulserTimer != null && !visibleToUser) {
            // The cancelled timer is cleared, so a later call with the view visible starts a new
            // one.
            pulserTimer.cancel();
            pulserTimer = null;
        }
    }

    private final Paint corePaint = new Paint(),
            signalPaint = new Paint();
    /**
     * Current pulse phase, written by the timer thread and read in onDraw under the instance lock.
     */
    private float signal;
    private float signalTimeMs = 4000;
    private int signalCount = 3;
    private float signalAlpha = 1.0f;
    private float coreRatio = 0.5f;
    private int coreSizePx;
    private int color = Color.BLACK;
    private @Nullable Timer pulserTimer;
}
