import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet: frames drawn in a choice of palettes, the animations that the animation player
 * (Sprite) plays, and, for a font, glyphs looked up through a character map.
 *
 * Binary layout, all values little-endian:
 * <pre>
 * u8  P, u8 C              P palettes of C colours each
 * P*C x u32               0xRRGGBB colours; pixel value k (1..C) takes colour k-1 of the palette
 * u16 F                    frame count
 * F x { s16 dx, s16 dy,    offset of the frame's top-left corner from the point it is drawn at
 *       u8 w, u8 h,
 *       w*h x u8 }         pixel values row by row, 0 = transparent
 * u16 A                    animation count
 * A x { u8 n, n x { u16 frame, u16 ms } }
 * </pre>
 * A font is a sheet whose frames are glyphs; its character map gives the glyph of each character
 * code (-1 = none). Text may switch palette inline with a backslash and a digit.
 */
public class Sprite2 {
    private static int loadMode;
    private static int[] limits = new int[2];
    private static int measuredWidth;
    private static int measuredHeight;

    /** The current palette. */
    public int currentPalette;
    /** Extra pixels between characters. */
    public int charSpacing;
    /** Frames and milliseconds of each step of each animation. */
    public short[][] animFrames = new short[0][];
    public short[][] animTimes = new short[0][];

    private int[][] colors = new int[0][];
    private int frameCount;
    private short[] offsetX;
    private short[] offsetY;
    private int[] widths;
    private int[] heights;
    private byte[][] pixels;
    private Image[][] images;
    private short[] charMap;
    private int lineSpacing;
    private byte[][] data = new byte[0][];

    public Sprite2() {
    }

    static void setLoadMode(int mode) {
        loadMode = mode;
    }

    static void setLimit(int index, int value) {
        limits[index] = value;
    }

    /**
     * Reads the layout in the class comment from offset; data shorter than that throws
     * ArrayIndexOutOfBoundsException.
     */
    public void load(byte[] bytes, int offset) {
        int pos = offset;
        int paletteCount = bytes[pos++] & 0xFF;
        int colorCount = bytes[pos++] & 0xFF;
        colors = new int[paletteCount][colorCount];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colorCount; c++) {
                // A colour is two u16 halves, low half first: 0x56 0x34 0x12 0x00 gives 0x123456.
                colors[p][c] = u16(bytes, pos) | u16(bytes, pos + 2) << 16;
                pos += 4;
            }
        }
        frameCount = u16(bytes, pos);
        pos += 2;
        offsetX = new short[frameCount];
        offsetY = new short[frameCount];
        widths = new int[frameCount];
        heights = new int[frameCount];
        pixels = new byte[frameCount][];
        // At least one palette row exists, so a sheet with no palettes still draws through palette
        // 0, fully transparent.
        images = new Image[Math.max(1, paletteCount)][frameCount];
        for (int f = 0; f < frameCount; f++) {
            // The offsets are signed: 0xFFFE gives -2.
            offsetX[f] = (short) u16(bytes, pos);
            offsetY[f] = (short) u16(bytes, pos + 2);
            widths[f] = bytes[pos + 4] & 0xFF;
            heights[f] = bytes[pos + 5] & 0xFF;
            pos += 6;
            pixels[f] = new byte[widths[f] * heights[f]];
            System.arraycopy(bytes, pos, pixels[f], 0, pixels[f].length);
            pos += pixels[f].length;
        }
        int animCount = u16(bytes, pos);
        pos += 2;
        animFrames = new short[animCount][];
        animTimes = new short[animCount][];
        for (int a = 0; a < animCount; a++) {
            int steps = bytes[pos++] & 0xFF;
            animFrames[a] = new short[steps];
            animTimes[a] = new short[steps];
            for (int s = 0; s < steps; s++) {
                animFrames[a][s] = (short) u16(bytes, pos);
                // Stored as short, so a duration above 32767 ms becomes negative and, in
                // Sprite.update, holds its step for ever.
                animTimes[a][s] = (short) u16(bytes, pos + 2);
                pos += 4;
            }
        }
    }

    private static int u16(byte[] b, int pos) {
        return (b[pos + 1] & 0xFF) << 8 | b[pos] & 0xFF;
    }

    /** Builds the images of the palette for frames first..last (-1 = to the end). */
    public void buildPaletteImages(int palette, int first, int last, int unused) {
        // A palette out of range is ignored; first is not checked.
        if (palette >= images.length) {
            return;
        }
        int end = last < 0 ? frameCount - 1 : last;
        for (int f = first; f <= end; f++) {
            image(palette, f);
        }
    }

    /** Drops the raw pixels; only the palettes built so far can be drawn afterwards. */
    public void finish() {
        // After this image cannot build new palettes and falls back to any palette already built
        // for the frame.
        pixels = null;
    }

    public void release() {
        // frameCount 0 makes drawFrame draw nothing.
        images = new Image[0][];
        pixels = null;
        frameCount = 0;
    }

    public void setData(int index, byte[] bytes) {
        // The array grows to index + 1 and keeps the earlier entries.
        if (index >= data.length) {
            byte[][] grown = new byte[index + 1][];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = grown;
        }
        data[index] = bytes;
    }

    public void setCharMap(short[] map) {
        charMap = map;
    }

    public void setPalette(int palette) {
        currentPalette = palette;
    }

    /** Extra space between characters and between lines. */
    public void setSpacing(int chars, int lines) {
        charSpacing = chars;
        lineSpacing = lines;
    }

    private Image image(int palette, int f) {
        // A palette out of range draws with palette 0.
        if (palette < 0 || palette >= images.length) {
            palette = 0;
        }
        if (images[palette][f] == null && pixels != null) {
            int[] argb = new int[pixels[f].length];
            int[] pal = palette < colors.length ? colors[palette] : new int[0];
            for (int i = 0; i < argb.length; i++) {
                int k = pixels[f][i] & 0xFF;
                // Value 0, or one beyond the palette size, is transparent; value 1 takes colour 0.
                argb[i] = k == 0 || k > pal.length ? 0 : 0xFF000000 | pal[k - 1];
            }
            images[palette][f] = Image.createRGBImage(argb, widths[f], heights[f], true);
        }
        if (images[palette][f] == null) {
            // Once the pixels have been dropped, any palette already built for this frame is used
            // instead.
            for (int p = 0; p < images.length; p++) {
                if (images[p][f] != null) {
                    return images[p][f];
                }
            }
        }
        return images[palette][f];
    }

    /** Draws a frame at its offset from (x, y); flags bit 0 mirrors it, bit 1 flips it. */
    public void drawFrame(Graphics g, int f, int x, int y, int flags) {
        if (f < 0 || f >= frameCount || widths[f] == 0 || heights[f] == 0) {
            return;
        }
        Image img = image(currentPalette, f);
        if (img == null) {
            return;
        }
        // A mirrored frame is placed mirrored about x: offset -4, width 10, x 50 spans 46 to 56,
        // and 44 to 54 when mirrored.
        int left = (flags & 1) != 0 ? x - offsetX[f] - widths[f] : x + offsetX[f];
        int top = (flags & 2) != 0 ? y - offsetY[f] - heights[f] : y + offsetY[f];
        // Values of the MIDP 2.0 Sprite transforms: 2 mirrors, 1 is mirror with rotation by 180
        // degrees (a vertical flip), 3 rotates by 180 degrees.
        int transform = (flags & 3) == 1 ? 2 : (flags & 3) == 2 ? 1 : (flags & 3) == 3 ? 3 : 0;
        g.drawRegion(img, 0, 0, widths[f], heights[f], transform, left, top, Graphics.TOP | Graphics.LEFT);
    }

    public int getFrameHeight(int f) {
        return f >= 0 && f < frameCount ? heights[f] : 0;
    }

    private int glyph(char c) {
        // Characters beyond the map have no glyph, and neither do those mapped to -1.
        if (charMap == null || c >= charMap.length) {
            return -1;
        }
        return charMap[c];
    }

    private int lineHeight() {
        // Line height is the height of the glyph 'A', or 8 when the font has none.
        int g = glyph('A');
        return (g >= 0 ? heights[g] : 8) + lineSpacing;
    }

    private int charWidth(char c) {
        int g = glyph(c);
        // A character without a glyph still advances by charSpacing.
        return (g >= 0 ? widths[g] : 0) + charSpacing;
    }

    /** Width of text[start, start+length), skipping the inline palette marks. */
    private int width(String text, int start, int length) {
        int w = 0;
        for (int i = start; i < start + length; i++) {
            char c = text.charAt(i);
            // A backslash and the character after it add no width.
            if (c == '\\' && i + 1 < start + length) {
                i++;
                continue;
            }
            w += charWidth(c);
        }
        // No spacing follows the last character: two 5-pixel glyphs with spacing 1 measure 11.
        return w > 0 ? w - charSpacing : 0;
    }

    /** Measures text with line breaks; read the result with getMeasuredWidth and Height. */
    public void measureText(String text) {
        // Integer.MAX_VALUE means nothing wraps, so only '\n' splits lines.
        short[] layout = layoutText(text, Integer.MAX_VALUE);
        measuredWidth = 0;
        for (int i = 0; i < layout[0]; i++) {
            measuredWidth = Math.max(measuredWidth, width(text, layout[2 * i + 1], layout[2 * i + 2]));
        }
        measuredHeight = layout[0] * lineHeight();
    }

    static int getMeasuredWidth() {
        return measuredWidth;
    }

    static int getMeasuredHeight() {
        return measuredHeight;
    }

    /**
     * Splits text into lines no wider than maxWidth, breaking at spaces and at '\n'. The result
     * holds the line count, then the start and length of each line.
     */
    public short[] layoutText(String text, int maxWidth) {
        // Each line uses at least one character or one '\n', so n + 1 lines fit. Positions are
        // stored as short, so text must stay under 32768 characters.
        short[] out = new short[2 * text.length() + 3];
        int count = 0;
        int start = 0;
        int n = text.length();
        while (start <= n) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = n;
            }
            int lineStart = start;
            do {
                int cut = end;
                // A too-wide line breaks at the last space that still fits. Without one it breaks
                // before the first character that overflows, but keeps at least one character, so
                // the loop always moves on.
                if (width(text, lineStart, end - lineStart) > maxWidth) {
                    cut = lineStart;
                    for (int i = lineStart; i < end; i++) {
                        if (text.charAt(i) == ' ' && width(text, lineStart, i - lineStart) <= maxWidth) {
                            cut = i;
                        }
                    }
                    if (cut == lineStart) {
                        cut = lineStart + 1;
                        while (cut < end && width(text, lineStart, cut + 1 - lineStart) <= maxWidth) {
                            cut++;
                        }
                    }
                }
                out[2 * count + 1] = (short) lineStart;
                out[2 * count + 2] = (short) (cut - lineStart);
                count++;
                // The space at a break starts neither line.
                lineStart = cut < end && text.charAt(cut) == ' ' ? cut + 1 : cut;
            } while (lineStart < end);
            // Empty text still gives one empty line, and an empty line between two '\n' is kept.
            if (end >= n - 1) {
                // a line break at the very end starts no further line
                break;
            }
            start = end + 1;
        }
        out[0] = (short) count;
        short[] layout = new short[2 * count + 1];
        System.arraycopy(out, 0, layout, 0, layout.length);
        return layout;
    }

    /** The text with '\n' inserted so that no line is wider than maxWidth. */
    public String wrapText(String text, int maxWidth) {
        short[] layout = layoutText(text, maxWidth);
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < layout[0]; i++) {
            if (i > 0) {
                out.append('\n');
            }
            out.append(text.substring(layout[2 * i + 1], layout[2 * i + 1] + layout[2 * i + 2]));
        }
        return out.toString();
    }

    public void drawString(Graphics g, String text, int x, int y, int anchor) {
        // 9999 stands for all lines.
        drawWrappedText(g, text, layoutText(text, Integer.MAX_VALUE), x, y, 0, 9999, anchor);
    }

    /** Draws lines first..first+count-1 of a layout as one block anchored at (x, y). */
    public void drawWrappedText(Graphics g, String text, short[] layout, int x, int y, int first, int count, int anchor) {
        if (text == null || layout == null) {
            return;
        }
        // count is cut to the lines the layout has.
        int last = Math.min(layout[0], first + count);
        int lines = Math.max(0, last - first);
        int h = lineHeight();
        int top = y;
        // The anchor applies to the whole block; BASELINE is treated like BOTTOM.
        if ((anchor & Graphics.VCENTER) != 0) {
            top = y - lines * h / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            top = y - lines * h;
        }
        int palette = currentPalette;
        for (int i = Math.max(0, first); i < last; i++) {
            int start = layout[2 * i + 1];
            int length = layout[2 * i + 2];
            int w = width(text, start, length);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left = x - w / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left = x - w;
            }
            for (int c = start; c < start + length; c++) {
                char ch = text.charAt(c);
                // A palette switch carries over to later lines of this call and is undone at the
                // end.
                if (ch == '\\' && c + 1 < start + length && Character.isDigit(text.charAt(c + 1))) {
                    currentPalette = text.charAt(++c) - '0';
                    continue;
                }
                int gl = glyph(ch);
                if (gl >= 0) {
                    drawFrame(g, gl, left, top, 0);
                }
                left += charWidth(ch);
            }
            top += h;
        }
        currentPalette = palette;
    }
}
