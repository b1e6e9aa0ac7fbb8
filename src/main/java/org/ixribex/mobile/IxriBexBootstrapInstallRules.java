/*
 * Pure decision helpers for installing a bootstrap payload and for related lifecycle choices. Each
 * static method maps flags or numbers to an answer with no shared state, so callers may use them
 * in any order. The install checks reduce an existing install to reuse-or-extract, and compare two
 * entry lists to see whether the new one only adds entries. The rest gate progress display, result
 * publishing, runtime attachment, surface pausing, backup restore and shutdown.
 */
package org.ixribex.mobile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

final class IxriBexBootstrapInstallRules {
    enum ExistingInstallDecision {
        REUSE,
        EXTRACT_FRESH
    }

    static final class EntryIdentity {
        final String path;
        final long size;
        final String sha256;

        EntryIdentity(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }

        /**
         * Identities match only when size, path and hash all agree; a null other never matches,
         * and a null path or hash equals only another null.
         */
        boolean samePayload(EntryIdentity other) {
            return other != null
                && size == other.size
                && Objects.equals(path, other.path)
                && Objects.equals(sha256, other.sha256);
        }
    }

    private IxriBexBootstrapInstallRules() {}

    static ExistingInstallDecision evaluateExistingInstall(
        boolean installMarkerLoadable,
        boolean manifestReadable,
        boolean completeInventoryMatches) {
        // Any one failed check forces a fresh extraction; reuse needs all three.
        return installMarkerLoadable && manifestReadable && completeInventoryMatches
            ? ExistingInstallDecision.REUSE
            : ExistingInstallDecision.EXTRACT_FRESH;
    }

    static boolean isStrictAppendOnly(
        List<EntryIdentity> previousEntries,
        List<EntryIdentity> currentEntries) {
        // A current list that is not strictly longer cannot be an append, so three previous
        // against three current entries returns false at once.
        if (previousEntries == null || currentEntries == null || currentEntries.size() <= previousEntries.size()) {
            return false;
        }
        Map<String, EntryIdentity> current = new HashMap<>();
        for (EntryIdentity entry : currentEntries) {
            // put returns the earlier entry for a repeated path, so a duplicate path rejects the
            // whole list, as do null entries and null or empty paths.
            if (entry == null || entry.path == null || entry.path.isEmpty() || current.put(entry.path, entry) != null) {
                return false;
            }
        }
        Map<String, EntryIdentity> previous = new HashMap<>();
        for (EntryIdentity entry : previousEntries) {
            if (entry == null || entry.path == null || entry.path.isEmpty() || previous.put(entry.path, entry) != null) {
                return false;
            }
            // Each previous entry must reappear under the same path with an identical payload; a
            // missing path yields null, which samePayload rejects.
            EntryIdentity replacement = current.get(entry.path);
            if (!entry.samePayload(replacement)) {
                return false;
            }
        }
        // Every previous path is in current and both maps hold unique paths, so a larger map
        // confirms at least one new path was added.
        return current.size() > previous.size();
    }

    static int progressPercent(long done, long total) {
        if (total <= 0L) {
            // With no usable total, any progress reads as complete and none as zero.
            return done > 0L ? 100 : 0;
        }
        // Out-of-range progress is clamped, so 150 of 100 gives 100 and -5 gives 0; 37 of 200
        // gives 3700 / 200 = 18.
        long clampedDone = Math.max(0L, Math.min(done, total));
        return (int) Math.min(100L, (clampedDone * 100L) / total);
    }

    static boolean canPublish(
        int ownerGeneration,
        int requestGeneration,
        long ownerToken,
        long requestToken,
        boolean generationOnline) {
        // The generation and token must match and be non-negative, and the generation must be
        // online, so -1 on both sides still fails.
        return generationOnline && ownerGeneration >= 0 && ownerGeneration == requestGeneration
            && ownerToken >= 0L && ownerToken == requestToken;
    }

    static boolean shouldAttachRuntime(boolean hasRuntime, boolean finishing, boolean destroyed) {
        return !hasRuntime && !finishing && !destroyed;
    }

    static boolean shouldPauseNewSurface(boolean runtimeResumed) {
        return !runtimeResumed;
    }

    static boolean shouldRestoreBackup(boolean installSucceeded, boolean backupExists) {
        // Restore only after a failed install that left a backup behind.
        return !installSucceeded && backupExists;
    }

    static boolean shouldShutdownOnDestroy(boolean changingConfigurations) {
        return !changingConfigurations;
    }
}
