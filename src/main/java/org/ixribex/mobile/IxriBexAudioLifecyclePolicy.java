/*
 * Pure boolean rules for audio around lifecycle pauses: capturing a pause, deferring loops,
 * dropping or running one-shots, and scheduling resume.
 */
package org.ixribex.mobile;

final class IxriBexAudioLifecyclePolicy {
    private IxriBexAudioLifecyclePolicy() {
    }

    static boolean shouldCapturePause(boolean lifecyclePaused) {
        return !lifecyclePaused;
    }

    static boolean shouldDeferNewLoop(boolean loopActive, boolean pausedByLifecycle) {
        return loopActive && pausedByLifecycle;
    }

    /**
     * Drops a new one-shot while one is playing, unless a replacement is already queued.
     */
    static boolean shouldDropNewOneShot(boolean effectActive, boolean replacementPending) {
        return effectActive && !replacementPending;
    }

    static boolean shouldRunQueuedOneShot(boolean effectActive, boolean replacementPending) {
        return !effectActive && replacementPending;
    }

    static boolean shouldScheduleResume(boolean lifecyclePaused) {
        return lifecyclePaused;
    }
}
