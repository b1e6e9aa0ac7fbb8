/*
 * Rules for driving the input method, which may only be used when the manager is available, the
 * window attached and the view visible.
 */
package org.ixribex.mobile;

final class IxriBexImeLifecyclePolicy {
    private IxriBexImeLifecyclePolicy() {}

    static boolean shouldDeferActivation(boolean managerAvailable, boolean windowAttached,
                                         boolean viewVisible, int revision) {
        // Only a positive revision is deferred; zero or below never defers, even when the input
        // method is unusable.
        return revision > 0 && !canUseInputMethodManager(managerAvailable, windowAttached, viewVisible);
    }

    static boolean shouldIssueDismissBinder(boolean managerAvailable, boolean windowAttached,
                                            boolean viewVisible) {
        return canUseInputMethodManager(managerAvailable, windowAttached, viewVisible);
    }

    static boolean canUseInputMethodManager(boolean managerAvailable, boolean windowAttached,
                                            boolean viewVisible) {
        return managerAvailable && windowAttached && viewVisible;
    }

    static boolean shouldSuspendBridge(boolean ownerPresent, boolean surfaceReady) {
        // The bridge suspends when either the owner or the surface is missing.
        return !ownerPresent || !surfaceReady;
    }
}
