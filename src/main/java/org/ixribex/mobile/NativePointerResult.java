/*
 * Packs pointer command ids into the band above 1000 of an int result and classifies the other
 * results; values from 1001 to 1999 are commands, and everything else is a plain code.
 */
package org.ixribex.mobile;

final class NativePointerResult {
    private static final int COMMAND_BASE = 1000;
    private static final int COMMAND_LIMIT = 2000;

    private NativePointerResult() {
    }

    /**
     * Accepts ids 1 to 999 only, so results stay inside the command band; id 7 encodes as 1007.
     */
    static int command(int commandId) {
        if (commandId <= 0 || commandId >= COMMAND_BASE) {
            throw new IllegalArgumentException("invalid pointer command");
        }
        return COMMAND_BASE + commandId;
    }

    /**
     * 1007 decodes to 7; any non-command gives 0, which command never produces.
     */
    static int decodeCommand(int nativeHandled) {
        return isCommand(nativeHandled) ? nativeHandled - COMMAND_BASE : 0;
    }

    static boolean isCommand(int nativeHandled) {
        return nativeHandled > COMMAND_BASE && nativeHandled < COMMAND_LIMIT;
    }

    /**
     * Matches a fixed set of small codes only, so an encoded command never counts.
     */
    static boolean isImeTarget(int nativeHandled) {
        return nativeHandled == 1
            || nativeHandled == 2
            || nativeHandled >= 6 && nativeHandled <= 13
            || nativeHandled == 16
            || nativeHandled == 17
            || nativeHandled >= 20 && nativeHandled <= 25
            || nativeHandled == 26
            || nativeHandled == 29
            || nativeHandled == 45
            || nativeHandled == 46
            || nativeHandled == 47
            || nativeHandled == 48
            || nativeHandled == 30
            || nativeHandled == 49
            || nativeHandled == 50
            || nativeHandled == 51
            || nativeHandled >= 60 && nativeHandled <= 63;
    }
}
