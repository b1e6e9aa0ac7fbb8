/*
 * Decides for each display callback whether to render, keeping a deadline one interval past the
 * last accepted frame so a faster display rate is thinned to the target. The two timestamps
 * persist between calls, and setTargetFps clears them.
 */
package org.ixribex.mobile;

/** Pure render-ticket arithmetic with no Android display dependency. */
final class IxriBexFramePacingPolicy {
    private static final long JITTER_TOLERANCE_NANOS = 500_000L;
    private long intervalNanos = 1_000_000_000L / 60L;
    private long nextFrameNanos = Long.MIN_VALUE;
    private long lastCallbackNanos = Long.MIN_VALUE;

    void setTargetFps(int targetFps) {
        intervalNanos = 1_000_000_000L / normalize(targetFps);
        reset();
    }

    boolean shouldRequestRender(long frameTimeNanos) {
        if (frameTimeNanos < 0L) return false;
        // The first call, or a timestamp that goes backwards, restarts the schedule at this frame.
        if (nextFrameNanos == Long.MIN_VALUE || frameTimeNanos < lastCallbackNanos) {
            nextFrameNanos = frameTimeNanos;
        }
        lastCallbackNanos = frameTimeNanos;
        // Callbacks up to 0.5 ms early still count, absorbing jitter.
        if (frameTimeNanos + JITTER_TOLERANCE_NANOS < nextFrameNanos) return false;
        // After falling a full interval behind, the deadline resyncs to now instead of rendering a
        // burst to catch up.
        if (frameTimeNanos - nextFrameNanos >= intervalNanos) {
            nextFrameNanos = frameTimeNanos;
        }
        nextFrameNanos += intervalNanos;
        return true;
    }

    void reset() {
        nextFrameNanos = Long.MIN_VALUE;
        lastCallbackNanos = Long.MIN_VALUE;
    }

    static int normalize(int requested) {
        // Unsupported rates fall back to 60.
        return requested == 30 || requested == 60 || requested == 90 || requested == 120
            ? requested : 60;
    }
}
