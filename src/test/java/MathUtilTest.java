/*
 * Checks MathUtil's static helpers with no screen running: reading pack entries as bytes or as
 * short arrays, swapping text banks, fixed-point arithmetic with its sine, and the seeded random
 * range. Tests that open a pack close it before they end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The engine's rules that need no screen: packs, texts and the fixed-point helpers. */
public class MathUtilTest {
    @Test
    public void packEntriesReadAsBytesAndMissingOnesAsEmpty() {
        MathUtil.openResource("/13");
        byte[] map = MathUtil.readResource(0);
        // The first byte is the 32 of the length below, which is two leading bytes plus 32 by 20
        // cells.
        assertEquals(32, map[0]);
        assertEquals(2 + 32 * 20, map.length);
        // An entry the pack lacks reads as an empty array, not null, and so does any entry of a
        // pack that does not exist.
        assertEquals(0, MathUtil.readResource(2).length);
        MathUtil.closeResource();
        assertEquals(0, MathUtil.readEntry("/99", 0).length);
    }

    @Test
    public void readObjectGivesLittleEndianShorts() {
        MathUtil.openResource("/13");
        short[] nibbles = (short[]) MathUtil.readObject(3);
        MathUtil.closeResource();
        // entry 3 holds the tile types 0,0,...,8,8: bytes 00 00 00 00 88 88 88 88
        assertArrayEquals(new short[]{0, 0, (short) 0x8888, (short) 0x8888}, nibbles);
    }

    @Test
    public void textBankZeroResetsAndBankOneReplacesOnlyLevelIds() {
        // Bank 0 reloads the shared texts from entry 1 and drops level texts. Bank 1 loads only a
        // level's ids from entry 2 plus the level index, as Level.load does, so 42 survives while
        // 253 goes from SERGEANT to TRADER.
        MathUtil.loadTextPack("/1", 0, 1);
        assertEquals("NEW GAME", MathUtil.getString(42));
        assertEquals("Choose how tough\nthe enemy will be", MathUtil.getString(61));
        assertNull(MathUtil.getString(252));
        MathUtil.loadTextPack("/1", 1, 2);
        assertEquals("NEW GAME", MathUtil.getString(42));
        assertEquals("SERGEANT", MathUtil.getString(253));
        MathUtil.loadTextPack("/1", 1, 3);
        assertEquals("TRADER", MathUtil.getString(253));
        MathUtil.loadTextPack("/1", 0, 1);
        assertNull(MathUtil.getString(253));
        assertNull(MathUtil.getString(-1));
    }

    @Test
    public void fixedPointKeepsEightFractionalBits() {
        // With eight fractional bits, 60/20 runs as 15360 / 5120 and gives toFixed(3), 768.
        // toPixels of -512 keeps the sign and gives -2. Angles 256 and 768 give +1.0 and -1.0 in
        // the same format.
        assertEquals(MathUtil.toFixed(3), MathUtil.fixedDiv(MathUtil.toFixed(60), MathUtil.toFixed(20)));
        assertEquals(-2, MathUtil.toPixels(MathUtil.toFixed(-2)));
        assertEquals(256, MathUtil.sin(256));
        assertEquals(0, MathUtil.sin(0));
        assertEquals(-256, MathUtil.sin(768));
    }

    @Test
    public void randomRangeExcludesTheUpperBound() {
        // A fixed seed makes the 200 draws the same on every run. The empty range from 9 to 9
        // still gives its lower bound.
        MathUtil.setRandomSeed(7);
        for (int i = 0; i < 200; i++) {
            int r = MathUtil.randomRange(3, 5);
            assertEquals(true, r == 3 || r == 4);
        }
        assertEquals(9, MathUtil.randomRange(9, 9));
    }
}
