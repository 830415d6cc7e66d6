/*
 * Checks line layout and measuring with the body font that the setup builds from pack /2.
 * layoutText returns the line count followed by a start and a length for each line; wrapText gives
 * the same breaks as a string. measureText stores a width and height that the static getters read
 * back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/** Text layout with the body font of pack /2, as the menus and messages use it. */
public class Sprite2Test {
    private Sprite2 font;

    @Before
    public void loadFont() {
        font = new Sprite2();
        // The glyph data comes from entry 2 of pack /2 and the character map from its object 0;
        // the pack is opened only around readObject.
        font.load(MathUtil.readEntry("/2", 2), 0);
        MathUtil.openResource("/2");
        font.setCharMap((short[]) MathUtil.readObject(0));
        MathUtil.closeResource();
        font.setSpacing(1, -1);
    }

    /**
     * measureText stores its result in static fields, so the width must be read right after
     * measuring.
     */
    private int width(String s) {
        font.measureText(s);
        return Sprite2.getMeasuredWidth();
    }

    @Test
    public void linesBreakAtSpacesWithinTheWidth() {
        String text = "one two three four";
        // One pixel over the width of "one two", so those two words fit on one line and "three"
        // does not.
        int limit = width("one two") + 1;
        short[] layout = font.layoutText(text, limit);
        assertEquals(3, layout[0]);
        // Line count, then start and length: "one two" at 0 with 7, "three" at 8 with 5, "four" at
        // 14 with 4.
        assertArrayEquals(new short[]{3, 0, 7, 8, 5, 14, 4}, layout);
        assertEquals("one two\nthree\nfour", font.wrapText(text, limit));
    }

    @Test
    public void lineBreaksAreKeptAndAnEmptyLineHasNoLength() {
        short[] layout = font.layoutText("ab\n\ncd", 1000);
        // The blank line starts at 3 with length 0; "cd" starts at 4, after the second line break.
        assertArrayEquals(new short[]{3, 0, 2, 3, 0, 4, 2}, layout);
    }

    @Test
    public void aWordWiderThanTheLineIsCut() {
        // A line only three letters wide cuts the ten letters into abc, def, ghi and j: four
        // lines, the first of length 3.
        short[] layout = font.layoutText("abcdefghij", width("abc"));
        assertEquals(4, layout[0]);
        assertEquals(3, layout[2]);
    }

    @Test
    public void measuringTakesTheWidestLineAndCountsLines() {
        font.measureText("a\nabc");
        int wide = Sprite2.getMeasuredWidth();
        int tall = Sprite2.getMeasuredHeight();
        assertEquals(width("abc"), wide);
        font.measureText("abc");
        assertEquals(2 * Sprite2.getMeasuredHeight(), tall);
        // a palette switch (backslash and digit) takes no room
        assertEquals(width("abc"), width("\\2abc"));
    }
}
