/*
 * Classifies login result codes: two codes mean a character list is ready, and a band above 20000
 * carries a queue position.
 */
package org.ixribex.mobile;

final class IxriBexGameConnectionResult {
    static final int NATION_SELECTION_REQUIRED = 1000;
    static final int KARUS_CHARACTER_LIST_READY = 1001;
    static final int ELMORAD_CHARACTER_LIST_READY = 1002;
    static final int LOADING_LOGIN_QUEUE_BASE = 20000;
    static final int LOADING_LOGIN_MAXIMUM_ORDER = 1001;

    private IxriBexGameConnectionResult() {}

    static int loadingLoginQueueOrder(int resultCode) {
        // Code 20005 gives order 5; any code outside the band gives -1.
        return isLoadingLoginQueued(resultCode) ? resultCode - LOADING_LOGIN_QUEUE_BASE : -1;
    }

    static boolean shouldAutoAdvanceToCharacterSelection(boolean noticeReceived, int resultCode) {
        // Advancing needs both the notice and a ready code.
        return noticeReceived && isCharacterListReady(resultCode);
    }

    static boolean isCharacterListReady(int resultCode) {
        return resultCode == KARUS_CHARACTER_LIST_READY || resultCode == ELMORAD_CHARACTER_LIST_READY;
    }

    static boolean isLoadingLoginQueued(int resultCode) {
        // The band excludes the base: 20001 to 21001 map to orders 1 to 1001, and 20000 itself is
        // not queued.
        return resultCode > LOADING_LOGIN_QUEUE_BASE
            && resultCode <= LOADING_LOGIN_QUEUE_BASE + LOADING_LOGIN_MAXIMUM_ORDER;
    }
}
