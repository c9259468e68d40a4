/*
 * Checks the static hex helpers of DoorLockApi and the bit packing of BitSetUtil; every case
 * builds its input inline, so the two tests share no state.
 */
package kr.co.fenvalix.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DoorLockApiTest {

    @Test
    public void hexHelpersConvertBothWays() {
        assertEquals("A5", DoorLockApi.byteToHexString((byte) 0xA5));
        // Each byte becomes two uppercase digits, so -1 renders as FF and three bytes give six
        // characters.
        assertEquals("00FF10", DoorLockApi.byteToHexString(new byte[]{0, -1, 0x10}));
        assertNull(DoorLockApi.byteToHexString((byte[]) null));
        assertArrayEquals(new byte[]{0x0A, (byte) 0xFF}, DoorLockApi.hexStringToByteArray("0AFF"));
        // An empty string gives null, the same as null itself, not an empty array.
        assertNull(DoorLockApi.hexStringToByteArray(""));
        assertNull(DoorLockApi.hexStringToByteArray(null));
        assertThrows(NumberFormatException.class, () -> DoorLockApi.hexStringToByteArray("ZZ"));
    }

    @Test
    public void bitSetPacksBitsLowestFirst() {
        BitSetUtil bits = new BitSetUtil(9);
        assertEquals(2, bits.getValue().length);
        bits.set(0);
        bits.set(9 - 1);
        // Bit 0 is the low bit of byte 0 and bit 8 the low bit of byte 1, so both bytes read 1.
        assertArrayEquals(new byte[]{1, 1}, bits.getValue());
        bits.clear(0);
        assertFalse(bits.get(0));
        // Bit 9 is bit 1 of byte 1, and byte value 2 has exactly that bit set.
        assertTrue(new BitSetUtil(new byte[]{0, 2}).get(9));
        assertEquals(1, new BitSetUtil(8).getValue().length);
    }
}
