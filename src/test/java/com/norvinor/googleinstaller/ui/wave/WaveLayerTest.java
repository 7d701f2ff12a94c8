/*
 * Draws a WaveLayer path into a bitmap the size of its area and samples pixels. The fill must
 * cover everything above a sine edge of two periods across 400 pixels.
 */
package com.norvinor.googleinstaller.ui.wave;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WaveLayerTest {
    @Test
    public void thePathFillsAboveTwoSinePeriods() {
        WaveLayer layer = new WaveLayer(0, 0, 100, 0.5f, 0.5f, 400, 100, 40);
        // waveWidth equals the 400-pixel width passed in, with frequency 0.5.
        assertEquals(400, layer.waveWidth);
        Bitmap bitmap = Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColor(Color.RED);
        new Canvas(bitmap).drawPath(layer.path, paint);
        // A point near the top middle is filled, so the path closes over the whole area above the
        // wave.
        assertEquals(Color.RED, bitmap.getPixel(200, 1));
        // The wave runs from y 60 to 100 around 80: at its crests (x 50, 250) y is 60, at its troughs y is 100.
        for (int crest : new int[]{50, 250}) {
            assertEquals(Color.RED, bitmap.getPixel(crest, 58));
            assertEquals(0, bitmap.getPixel(crest, 62));
        }
        for (int trough : new int[]{150, 350}) assertEquals(Color.RED, bitmap.getPixel(trough, 98));
    }
}
