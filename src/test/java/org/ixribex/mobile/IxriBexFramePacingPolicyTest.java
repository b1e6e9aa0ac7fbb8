/*
 * Drives IxriBexFramePacingPolicy with synthetic nanosecond timestamps. It checks that a faster
 * display is thinned to the target rate, that unsupported rates fall back to 60, and how the
 * schedule handles early, late, negative and backwards timestamps.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IxriBexFramePacingPolicyTest {
    /**
     * One millisecond in nanoseconds, the unit of the timestamps passed to the policy.
     */
    private static final long MS = 1_000_000L;

    /**
     * Offers frames spaced step nanoseconds apart from start and counts how many the policy
     * accepts.
     */
    private static int rendered(IxriBexFramePacingPolicy pacing, long start, long step, int frames) {
        int count = 0;
        for (int frame = 0; frame < frames; frame++) {
            if (pacing.shouldRequestRender(start + frame * step)) count++;
        }
        return count;
    }

    @Test
    public void fasterDisplayIsThinnedToTheTarget() {
        IxriBexFramePacingPolicy pacing = new IxriBexFramePacingPolicy();
        // A step of 1/120 s over 120 frames is one second at 120 Hz; the default target of 60
        // keeps every other frame.
        assertEquals(60, rendered(pacing, 0, 1_000_000_000L / 120, 120));
        pacing.setTargetFps(30);
        // After switching to 30, the same second of 120 Hz frames keeps every fourth one.
        assertEquals(30, rendered(pacing, 5_000 * MS, 1_000_000_000L / 120, 120));
    }

    @Test
    public void unsupportedRatesFallBackToSixty() {
        // 45 is not an accepted rate and becomes 60, while 90 is kept.
        assertEquals(60, IxriBexFramePacingPolicy.normalize(45));
        assertEquals(90, IxriBexFramePacingPolicy.normalize(90));
        IxriBexFramePacingPolicy pacing = new IxriBexFramePacingPolicy();
        // A zero target is treated like an unsupported one, so pacing runs at 60.
        pacing.setTargetFps(0);
        assertEquals(60, rendered(pacing, 0, 1_000_000_000L / 120, 120));
    }

    @Test
    public void jitterLateFramesAndClockJumps() {
        IxriBexFramePacingPolicy pacing = new IxriBexFramePacingPolicy();
        // A negative timestamp is refused.
        assertFalse(pacing.shouldRequestRender(-1));
        assertTrue(pacing.shouldRequestRender(100 * MS));
        // Up to half a millisecond early still renders.
        assertTrue(pacing.shouldRequestRender(100 * MS + 16_200_000L));
        // 15 ms after the last rendered frame is well short of the roughly 16.7 ms period at 60,
        // so the frame is skipped.
        assertFalse(pacing.shouldRequestRender(100 * MS + 16_200_000L + 15 * MS));
        // Far behind: one frame, then the schedule restarts from now rather than bursting.
        assertTrue(pacing.shouldRequestRender(500 * MS));
        assertFalse(pacing.shouldRequestRender(501 * MS));
        // A clock that goes backwards restarts the schedule at once.
        assertTrue(pacing.shouldRequestRender(200 * MS));
    }
}
