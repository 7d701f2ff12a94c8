/*
 * Holds one wave layer: its offsets, base line and a closed Path built once, in the constructor.
 * The path starts at the top edge, runs down the left side, follows a sine curve near the bottom
 * of screenHeight across waveWidth, then rises to the top and closes, so the region above the
 * curve is filled.
 */
package com.norvinor.googleinstaller.ui.wave;

import android.graphics.Path;

import com.norvinor.googleinstaller.util.DisplayUtils;

class WaveLayer {
    float baseY;
    int waveWidth;
    float offsetX;
    float offsetY;
    int amplitudeFactor;
    Path path;

    private float frequency;
    private float amplitude;

    WaveLayer(int offsetX, int offsetY, int baseY, float frequency, float amplitude, int screenWidth,
              int screenHeight, int amplitudeFactor) {//amplitude：振幅（相对 amplitudeFactor 的比例）

        // For example, frequency 0.5 and screenWidth 1080 give a waveWidth of 1080.
        this.waveWidth = (int) (frequency * 2 * screenWidth);

        this.amplitudeFactor = amplitudeFactor;

        this.frequency = frequency;
        this.amplitude = amplitude;

        this.offsetX = offsetX;
        this.offsetY = offsetY;

        this.baseY = baseY;
        this.path = buildPath(waveWidth, screenHeight);
    }

    /**
     * Wave Path
     *
     * @return wave path
     */
    private Path buildPath(int waveWidth, int screenHeight) {
        int xOffset = DisplayUtils.dp2px(1.0F);
        // The step is at least 1 pixel, so the loop always moves forward.
        xOffset = xOffset < 1 ?
                1 :
                xOffset;

        // For example, amplitude 0.1 times amplitudeFactor 200 gives 20 pixels.
        int realAmplitude = (int) (amplitude * amplitudeFactor);

        Path path = new Path();

        //将Path的起点移到原点
        path.moveTo(0, 0);
        path.lineTo(0, screenHeight -realAmplitude);
        for (int i = xOffset; i < waveWidth; i += xOffset) {
            // The phase i*4π/waveWidth fits two full sine periods across waveWidth, so y runs from
            // screenHeight-2A to screenHeight.
            float val = (float) Math.sin(i * 4 * Math.PI / waveWidth);//y=sin(wx)
            path.lineTo(i, screenHeight- realAmplitude -realAmplitude * val);
        }
        path.lineTo(waveWidth, screenHeight -realAmplitude);
        path.lineTo(waveWidth, 0);
        path.close();

        return path;
    }
}
