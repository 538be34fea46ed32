/*
 * Stand-in for IRenderer of NierVisualizer (me.bogerchan.niervisualizer), which the registry does not serve:
 * something that draws one frame of the captured audio (waveform: unsigned 8-bit samples; fft: the Visualizer's
 * FFT bytes, real and imaginary parts) onto a canvas.
 */
package me.bogerchan.niervisualizer.renderer;

import android.graphics.Canvas;

public interface IRenderer {

    void render(Canvas canvas, byte[] waveform, byte[] fft);
}
