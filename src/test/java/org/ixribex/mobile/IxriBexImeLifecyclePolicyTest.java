/*
 * Covers the input-method decisions. The manager is usable only when all three flags are true.
 * Activation is deferred only for a positive revision while the manager is unusable. The bridge
 * suspends when either of its two flags is false.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IxriBexImeLifecyclePolicyTest {
    @Test
    public void keyboardNeedsManagerWindowAndVisibleView() {
        assertTrue(IxriBexImeLifecyclePolicy.canUseInputMethodManager(true, true, true));
        assertFalse(IxriBexImeLifecyclePolicy.canUseInputMethodManager(false, true, true));
        assertFalse(IxriBexImeLifecyclePolicy.canUseInputMethodManager(true, false, true));
        assertFalse(IxriBexImeLifecyclePolicy.canUseInputMethodManager(true, true, false));
        // Issuing the dismiss depends on the second flag; only that flag is varied here.
        assertTrue(IxriBexImeLifecyclePolicy.shouldIssueDismissBinder(true, true, true));
        assertFalse(IxriBexImeLifecyclePolicy.shouldIssueDismissBinder(true, false, true));
    }

    @Test
    public void onlyAPositiveRevisionDefersWhileTheManagerIsUnusable() {
        assertTrue(IxriBexImeLifecyclePolicy.shouldDeferActivation(true, false, true, 1));
        assertFalse(IxriBexImeLifecyclePolicy.shouldDeferActivation(true, true, true, 1));
        // A zero revision does not defer, even with the same flags as the deferring case.
        assertFalse(IxriBexImeLifecyclePolicy.shouldDeferActivation(true, false, true, 0));
    }

    @Test
    public void bridgeSuspendsWithoutOwnerOrSurface() {
        assertFalse(IxriBexImeLifecyclePolicy.shouldSuspendBridge(true, true));
        assertTrue(IxriBexImeLifecyclePolicy.shouldSuspendBridge(false, true));
        assertTrue(IxriBexImeLifecyclePolicy.shouldSuspendBridge(true, false));
    }
}
