/*
 * Checks how integer connection results are decoded. A band just above 20000 carries the login
 * queue position. Codes 1001 and 1002 mark a ready character list, which allows auto-advancing to
 * character selection only together with the first flag.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IxriBexGameConnectionResultTest {
    @Test
    public void queueBandCarriesTheOrder() {
        // The band starts after 20000, so the order is the code minus 20000: 20001 gives 1 and
        // 21001 gives 1001. Both 20000 and 21002 fall outside the band, and codes outside it give
        // -1.
        assertFalse(IxriBexGameConnectionResult.isLoadingLoginQueued(20000));
        assertEquals(-1, IxriBexGameConnectionResult.loadingLoginQueueOrder(20000));
        assertEquals(1, IxriBexGameConnectionResult.loadingLoginQueueOrder(20001));
        assertEquals(1001, IxriBexGameConnectionResult.loadingLoginQueueOrder(21001));
        assertFalse(IxriBexGameConnectionResult.isLoadingLoginQueued(21002));
        assertEquals(-1, IxriBexGameConnectionResult.loadingLoginQueueOrder(1001));
    }

    @Test
    public void characterSelectionNeedsTheNoticeAndAReadyList() {
        assertTrue(IxriBexGameConnectionResult.isCharacterListReady(1001));
        assertTrue(IxriBexGameConnectionResult.isCharacterListReady(1002));
        assertFalse(IxriBexGameConnectionResult.isCharacterListReady(1000));
        // Auto-advance needs the flag true and a ready-list code; 1000 fails even with the flag
        // set.
        assertTrue(IxriBexGameConnectionResult.shouldAutoAdvanceToCharacterSelection(true, 1002));
        assertFalse(IxriBexGameConnectionResult.shouldAutoAdvanceToCharacterSelection(false, 1001));
        assertFalse(IxriBexGameConnectionResult.shouldAutoAdvanceToCharacterSelection(true, 1000));
    }
}
