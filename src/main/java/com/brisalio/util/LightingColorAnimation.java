package com.brisalio.util;

import android.graphics.LightingColorFilter;
import android.graphics.Paint;
import android.view.View;
import android.view.animation.Transformation;

/**
 * Animates a {@link LightingColorFilter} over the host view: the multiply and add colors each
 * run from their start to their end value, channel by channel. A multiply of -1 (white) with an
 * add of 0xFF000000 (nothing added) leaves the view as it is.
 */
public class LightingColorAnimation extends AbstractHostAnimation<View> {
    private final int fromMul, toMul, fromAdd, toAdd;
    /**
     * Reused on every step; only its color filter is replaced.
     */
    private final Paint paint = new Paint();

    public LightingColorAnimation(int fromMul, int toMul, int fromAdd, int toAdd) {
        this.fromMul = fromMul;
        this.toMul = toMul;
        this.fromAdd = fromAdd;
        this.toAdd = toAdd;
    }

    @Override
    protected void performAnimationStep(View host, float interpolatedTime, float deltaTime, Transformation t) {
        paint.setColorFilter(new LightingColorFilter(
                blend(fromMul, toMul, interpolatedTime), blend(fromAdd, toAdd, interpolatedTime)));
        // The layer paint's filter applies to everything the view draws.
        host.setLayerType(View.LAYER_TYPE_HARDWARE, paint);
    }

    /**
     * Interpolates each of the four bytes, alpha included, on its own, so one channel never
     * carries into the next. For example, blend(0xFF000000, 0xFF808080, 0.5f) gives 0xFF404040.
     */
    private static int blend(int from, int to, float fraction) {
        int result = 0;
        for (int shift = 0; shift < 32; shift += 8) {
            int a = (from >>> shift) & 0xFF;
            int b = (to >>> shift) & 0xFF;
            result |= (Math.round(a + (b - a) * fraction) & 0xFF) << shift;
        }
        return result;
    }
}
