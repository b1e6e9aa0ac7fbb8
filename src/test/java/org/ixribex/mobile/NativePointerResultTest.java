/*
 * Checks how engine pointer answers are encoded. Command ids 1 to 999 become 1000 plus the id and
 * decode back, values outside that band decode to 0, and a fixed set of small codes marks IME text
 * targets.
 */
package org.ixribex.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NativePointerResultTest {
    @Test
    public void commandsLiveInTheBandAboveAThousand() {
        // Encoding adds 1000. 1000 and 2000 lie outside the band, and 6 is an IME code rather than
        // a command, so each decodes to 0.
        assertEquals(1007, NativePointerResult.command(7));
        assertEquals(7, NativePointerResult.decodeCommand(1007));
        assertEquals(999, NativePointerResult.decodeCommand(NativePointerResult.command(999)));
        assertEquals(0, NativePointerResult.decodeCommand(1000));
        assertEquals(0, NativePointerResult.decodeCommand(2000));
        assertEquals(0, NativePointerResult.decodeCommand(6));
        // Ids 0 and 1000 are rejected, which keeps encoded commands within 1001 to 1999.
        assertThrows(IllegalArgumentException.class, () -> NativePointerResult.command(0));
        assertThrows(IllegalArgumentException.class, () -> NativePointerResult.command(1000));
    }

    @Test
    public void imeTargetsAreAFixedSetOfSmallCodes() {
        // The rejected list sits next to accepted codes such as 2, 13 and 63, so an off-by-one
        // change to the set would fail.
        for (int code : new int[] {1, 2, 6, 13, 16, 17, 20, 26, 29, 30, 45, 51, 60, 63}) {
            assertTrue(String.valueOf(code), NativePointerResult.isImeTarget(code));
        }
        for (int code : new int[] {0, 3, 5, 14, 18, 19, 27, 28, 31, 44, 52, 59, 64, 1006}) {
            assertFalse(String.valueOf(code), NativePointerResult.isImeTarget(code));
        }
    }
}
