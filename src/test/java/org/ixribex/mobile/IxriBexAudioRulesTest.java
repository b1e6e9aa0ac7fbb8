/*
 * Pins the truth tables of the static audio decisions: when a lifecycle pause is captured and a
 * resume scheduled, when a new loop is deferred, when a new one-shot sound is dropped or a queued
 * one run, which files are pooled, and when a preloaded sample's warm stream may start or stop.
 * Each test calls the predicates directly with plain booleans, ints and strings, so the cases also
 * fix each method's argument order.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IxriBexAudioRulesTest {
    @Test
    public void lifecyclePausesAreCapturedOnceAndResumedOnce() {
        assertTrue(IxriBexAudioLifecyclePolicy.shouldCapturePause(false));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldCapturePause(true));
        assertTrue(IxriBexAudioLifecyclePolicy.shouldScheduleResume(true));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldScheduleResume(false));
        // Deferring a new loop needs both flags true; either one false lets the loop start.
        assertTrue(IxriBexAudioLifecyclePolicy.shouldDeferNewLoop(true, true));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldDeferNewLoop(true, false));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldDeferNewLoop(false, true));
    }

    @Test
    public void oneShotsDropWhileActiveUnlessAReplacementIsPending() {
        // A new one-shot is dropped only for (true, false); a true second flag lets it through, as
        // the test name's pending replacement suggests.
        assertTrue(IxriBexAudioLifecyclePolicy.shouldDropNewOneShot(true, false));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldDropNewOneShot(true, true));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldDropNewOneShot(false, false));
        assertTrue(IxriBexAudioLifecyclePolicy.shouldRunQueuedOneShot(false, true));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldRunQueuedOneShot(true, true));
        assertFalse(IxriBexAudioLifecyclePolicy.shouldRunQueuedOneShot(false, false));
    }

    @Test
    public void onlySmallOggAndWavFilesArePooled() {
        // Extension matching ignores case, and the size limit is inclusive: 100 of 100 pools and
        // 101 does not, 0 is accepted, but -1, an mp3 name and a null name are refused.
        assertTrue(IxriBexOneShotAudioPolicy.shouldPool("hit.WAV", 100, 100));
        assertTrue(IxriBexOneShotAudioPolicy.shouldPool("step.ogg", 0, 100));
        assertFalse(IxriBexOneShotAudioPolicy.shouldPool("hit.wav", 101, 100));
        assertFalse(IxriBexOneShotAudioPolicy.shouldPool("theme.mp3", 10, 100));
        assertFalse(IxriBexOneShotAudioPolicy.shouldPool("hit.wav", -1, 100));
        assertFalse(IxriBexOneShotAudioPolicy.shouldPool(null, 10, 100));
    }

    @Test
    public void warmStreamsStartOnlyForIdleLoadedPreloadsAndStopOnlyWhileCurrent() {
        // Warming needs the first two flags true, the next two false and a zero count; each
        // following case breaks exactly one of those conditions.
        assertTrue(IxriBexAudioBridge.shouldWarmPreloadedSample(true, true, false, false, 0));
        assertFalse(IxriBexAudioBridge.shouldWarmPreloadedSample(false, true, false, false, 0));
        assertFalse(IxriBexAudioBridge.shouldWarmPreloadedSample(true, false, false, false, 0));
        assertFalse(IxriBexAudioBridge.shouldWarmPreloadedSample(true, true, true, false, 0));
        assertFalse(IxriBexAudioBridge.shouldWarmPreloadedSample(true, true, false, true, 0));
        assertFalse(IxriBexAudioBridge.shouldWarmPreloadedSample(true, true, false, false, 3));
        // The six arguments act as three pairs that must each be equal; a mismatch in any one pair
        // refuses the stop.
        assertTrue(IxriBexAudioBridge.canStopWarmStream(2, 2, 5, 5, 7, 7));
        assertFalse(IxriBexAudioBridge.canStopWarmStream(3, 2, 5, 5, 7, 7));
        assertFalse(IxriBexAudioBridge.canStopWarmStream(2, 2, 6, 5, 7, 7));
        assertFalse(IxriBexAudioBridge.canStopWarmStream(2, 2, 5, 5, 0, 7));
    }
}
