/*
 * Checks the pure rules behind installing bootstrap data: reusing an existing install, accepting a
 * new entry list only as a strict append to the stored one, reporting a clamped progress
 * percentage, publishing only for a matching generation and token while online, and the lifecycle
 * gates for attaching the runtime, pausing a new surface, restoring a backup and shutting down.
 * Entries are compared as EntryIdentity values of a path, a number and a string.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.ixribex.mobile.IxriBexBootstrapInstallRules.EntryIdentity;
import org.ixribex.mobile.IxriBexBootstrapInstallRules.ExistingInstallDecision;
import org.junit.Test;

public class IxriBexBootstrapInstallRulesTest {
    /**
     * Two fixed entries shared by the append cases; B's path has a directory part.
     */
    private static final EntryIdentity A = new EntryIdentity("a.dat", 10, "AA");
    private static final EntryIdentity B = new EntryIdentity("maps/b.dat", 20, "BB");

    @Test
    public void reuseNeedsEveryCheck() {
        assertEquals(ExistingInstallDecision.REUSE,
                IxriBexBootstrapInstallRules.evaluateExistingInstall(true, true, true));
        assertEquals(ExistingInstallDecision.EXTRACT_FRESH,
                IxriBexBootstrapInstallRules.evaluateExistingInstall(false, true, true));
        assertEquals(ExistingInstallDecision.EXTRACT_FRESH,
                IxriBexBootstrapInstallRules.evaluateExistingInstall(true, false, true));
        assertEquals(ExistingInstallDecision.EXTRACT_FRESH,
                IxriBexBootstrapInstallRules.evaluateExistingInstall(true, true, false));
    }

    @Test
    public void appendOnlyKeepsEveryPreviousEntryAndAddsOne() {
        // Current must hold every previous entry with the same path, number and string, plus
        // exactly one new entry, in any order. Reordering alone adds nothing and fails, as do a
        // changed string or number, two additions, a repeated entry, a null, an empty path,
        // duplicates in the previous list and a null previous list.
        assertTrue(appendOnly(List.of(A), List.of(B, A)));
        assertFalse(appendOnly(List.of(A, B), List.of(B, A)));
        assertFalse(appendOnly(List.of(A), List.of(new EntryIdentity("a.dat", 10, "CC"), B)));
        assertFalse(appendOnly(List.of(A), List.of(new EntryIdentity("a.dat", 11, "AA"), B)));
        assertFalse(appendOnly(List.of(A, B), List.of(A, new EntryIdentity("c.dat", 1, "CC"),
                new EntryIdentity("d.dat", 1, "DD"))));
        assertFalse(appendOnly(List.of(A), List.of(A, B, B)));
        assertFalse(appendOnly(List.of(A), Arrays.asList(A, null)));
        assertFalse(appendOnly(List.of(A), List.of(A, new EntryIdentity("", 1, "CC"))));
        assertFalse(appendOnly(List.of(A, A), List.of(A, B, new EntryIdentity("c.dat", 1, "CC"))));
        assertFalse(appendOnly(null, List.of(A)));
    }

    /**
     * Shortens the many append-only calls above.
     */
    private static boolean appendOnly(List<EntryIdentity> previous, List<EntryIdentity> current) {
        return IxriBexBootstrapInstallRules.isStrictAppendOnly(previous, current);
    }

    @Test
    public void progressIsAClampedPercentage() {
        // The percentage is rounded down: 37 of 200 is 18.5, giving 18. Overshoot clamps to 100
        // and a negative count to 0. A zero total gives 100 when the count is positive but 0 when
        // it is also zero.
        assertEquals(18, IxriBexBootstrapInstallRules.progressPercent(37, 200));
        assertEquals(100, IxriBexBootstrapInstallRules.progressPercent(150, 100));
        assertEquals(0, IxriBexBootstrapInstallRules.progressPercent(-5, 100));
        assertEquals(100, IxriBexBootstrapInstallRules.progressPercent(1, 0));
        assertEquals(0, IxriBexBootstrapInstallRules.progressPercent(0, 0));
    }

    @Test
    public void publishNeedsTheSameOnlineGenerationAndToken() {
        // Publishing needs both pairs equal and the flag true, and neither pair may be negative:
        // -1 matching -1 still fails.
        assertTrue(IxriBexBootstrapInstallRules.canPublish(2, 2, 5, 5, true));
        assertFalse(IxriBexBootstrapInstallRules.canPublish(3, 2, 5, 5, true));
        assertFalse(IxriBexBootstrapInstallRules.canPublish(2, 2, 6, 5, true));
        assertFalse(IxriBexBootstrapInstallRules.canPublish(2, 2, 5, 5, false));
        assertFalse(IxriBexBootstrapInstallRules.canPublish(-1, -1, 5, 5, true));
        assertFalse(IxriBexBootstrapInstallRules.canPublish(2, 2, -1, -1, true));
    }

    @Test
    public void lifecycleGates() {
        // Attach only when all three flags are false; a new surface pauses only when its flag is
        // false; a backup is restored only for (false, true); shutdown on destroy happens only
        // when its flag is false.
        assertTrue(IxriBexBootstrapInstallRules.shouldAttachRuntime(false, false, false));
        assertFalse(IxriBexBootstrapInstallRules.shouldAttachRuntime(true, false, false));
        assertFalse(IxriBexBootstrapInstallRules.shouldAttachRuntime(false, true, false));
        assertFalse(IxriBexBootstrapInstallRules.shouldAttachRuntime(false, false, true));
        assertTrue(IxriBexBootstrapInstallRules.shouldPauseNewSurface(false));
        assertFalse(IxriBexBootstrapInstallRules.shouldPauseNewSurface(true));
        assertTrue(IxriBexBootstrapInstallRules.shouldRestoreBackup(false, true));
        assertFalse(IxriBexBootstrapInstallRules.shouldRestoreBackup(true, true));
        assertFalse(IxriBexBootstrapInstallRules.shouldRestoreBackup(false, false));
        assertTrue(IxriBexBootstrapInstallRules.shouldShutdownOnDestroy(false));
        assertFalse(IxriBexBootstrapInstallRules.shouldShutdownOnDestroy(true));
    }
}
