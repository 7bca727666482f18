package game.engine;

import app.core.FileHandles;

/**
 * Per-section timing.
 * <p>
 * Each {@code record(i)} call adds the time elapsed since the previous
 * {@code record} (or since {@code reset()}), minus a fixed overhead, to
 * section {@code i} and marks that section as used.
 */
public class FrameProfiler {

    private static long[] totals = new long[64];
    private static int[] counts = new int[64];
    private static long lastTick;
    private static long overhead;
    public static int frameCount;

    public static void reset() {
        for (int i = 0; i < totals.length; i++) {
            totals[i] = 0;
            counts[i] = 0;
        }
        frameCount = 0;
        lastTick = FileHandles.getNanoTime();
    }

    public static void record(int section) {
        // Indices past 63 are ignored and lastTick is not advanced, so their time is counted in
        // the next recorded section; a negative index throws.
        if (section >= totals.length) return;
        // Marks the section as used rather than counting calls.
        counts[section] = 1;
        final long now = FileHandles.getNanoTime();
        totals[section] += (now - lastTick) - overhead;
        lastTick = now;
    }
}
