/*
 * Pools only sound files of known size within the limit whose names end in .ogg or .wav.
 */
package org.ixribex.mobile;

import java.util.Locale;

final class IxriBexOneShotAudioPolicy {
    private IxriBexOneShotAudioPolicy() {
    }

    static boolean shouldPool(String fileName, long fileSize, long maximumBytes) {
        if (fileName == null || fileSize < 0L || maximumBytes < 0L || fileSize > maximumBytes) {
            return false;
        }
        // Locale.ROOT makes the match ignore device locale, so ".WAV" qualifies.
        String lower = fileName.toLowerCase(Locale.ROOT);
        return lower.endsWith(".ogg") || lower.endsWith(".wav");
    }
}
