/*
 * Paints a header in one colour whose lower edge is two WaveLayer paths, rebuilt whenever the
 * view's size changes. onDraw draws each layer at its own offset, the first at half alpha and the
 * last opaque. While animating, it shifts each offset after drawing and posts another frame, so
 * the motion lasts until setColors clears the flag.
 */
package com.norvinor.googleinstaller.ui.wave;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.norvinor.googleinstaller.R;
import com.norvinor.googleinstaller.util.DisplayUtils;

/**
 * The screen's header, drawn in its start colour with WaveLayer paths as its wavy lower edge:
 * a lighter layer behind, a full one in front, half a wave apart.
 */
public class WaveView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Empty until the first onSizeChanged, so a draw before layout paints nothing.
     */
    private WaveLayer[] layers = new WaveLayer[0];
    private int startColor;
    private boolean animating;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        startColor = getResources().getColor(R.color.colorPrimary);
    }

    public void setStartColorId(int colorId) {
        startColor = getResources().getColor(colorId);
        invalidate();
    }

    /** Settles the waves in the start colour. */
    public void setColors() {
        // The layers keep the offsets they reached, so the waves stop where they are rather than
        // jumping back.
        animating = false;
        invalidate();
    }

    /** Sets the waves moving until setColors() settles them. */
    public void setAnimStyle() {
        animating = true;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Frequency 1 makes each path two screens wide, so a shift of up to one wave still covers it.
        int amplitudeFactor = DisplayUtils.dp2px(16);
        layers = new WaveLayer[]{
                new WaveLayer(-w / 2, 0, h, 1f, 0.6f, w, h, amplitudeFactor),
                new WaveLayer(0, 0, h, 1f, 0.4f, w, h, amplitudeFactor)};
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (int i = 0; i < layers.length; i++) {
            WaveLayer layer = layers[i];
            // setColor also replaces the alpha, so setAlpha must follow it on every pass.
            paint.setColor(startColor);
            paint.setAlpha(i == layers.length - 1 ? 255 : 128);
            canvas.save();
            canvas.translate(layer.offsetX, layer.offsetY);
            canvas.drawPath(layer.path, paint);
            canvas.restore();
            if (animating) {
                int wave = layer.waveWidth / 2;
                // The front layer moves twice as far per frame as the back one, and Java's % keeps
                // each offset between minus half a waveWidth and zero: with a half width of 500
                // and a step of 4, -498 becomes -502 % 500 = -2.
                layer.offsetX = (layer.offsetX - DisplayUtils.dp2px(2) * (i + 1)) % wave;
            }
        }
        if (animating) {
            postInvalidateOnAnimation();
        }
    }
}
