/*
 * Part of the NierVisualizer stand-in (me.bogerchan.niervisualizer), which the registry does not serve: turns the
 * Visualizer's FFT bytes into one magnitude (0..1) per frequency bin, for the renderers.
 */
package me.bogerchan.niervisualizer.renderer;

public final class FftMagnitudes {

    private FftMagnitudes() {
    }

    /** Bins 1..n/2-1 of the FFT (pairs of real and imaginary bytes after the first two), scaled to 0..1. */
    public static float[] of(byte[] fft) {
        if (fft == null || fft.length < 4) return new float[0];
        float[] m = new float[fft.length / 2 - 1];
        for (int k = 1; k < fft.length / 2; k++) {
            m[k - 1] = Math.min(1f, (float) Math.hypot(fft[2 * k], fft[2 * k + 1]) / 128f);
        }
        return m;
    }
}
