/*
 * Checks the animation player against a tiny hand-built sheet, the clamping and read-back of a
 * tile layer, and the play, pause, resume and stop calls of a sound channel. The animation and
 * sound tests start the device and suspend the game's own frame loop, so only the test advances
 * animations. drawnFrame finds which frame is showing by drawing into a three-pixel image and
 * seeing which pixel lit up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The animation player, the tile layers and the sound channels. */
public class SpriteTest {
    /** A sheet of three 1x1 frames, frame k k pixels right of the draw point; one 100 ms animation. */
    private static Sprite2 threeStepSheet() {
        byte[] b = {1, 1, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, 0, 3, 0,
                0, 0, 0, 0, 1, 1, 1,
                1, 0, 0, 0, 1, 1, 1,
                2, 0, 0, 0, 1, 1, 1,
                1, 0, 3, 0, 0, 100, 0, 1, 0, 100, 0, 2, 0, 100, 0};
        // load parses the bytes from offset 0.
        Sprite2 sheet = new Sprite2();
        sheet.load(b, 0);
        return sheet;
    }

    /** Which frame the player draws now: the x of the painted pixel. */
    private static int drawnFrame(Sprite animation) {
        // Filled black first, so any non-black pixel marks where the frame was drawn.
        Image image = Image.createImage(3, 1);
        Graphics g = image.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 3, 1);
        // Sprite.draw paints through MathUtil.graphics; the previous context is put back
        // afterwards so later drawing is not left on this image.
        Graphics previous = MathUtil.graphics;
        MathUtil.graphics = g;
        animation.draw();
        MathUtil.graphics = previous;
        int[] px = new int[3];
        image.getRGB(px, 0, 3, 0, 0, 3, 1);
        for (int x = 0; x < 3; x++) {
            // The alpha byte is masked off so that only the colour decides whether a pixel was
            // drawn.
            if ((px[x] & 0xFFFFFF) != 0) {
                return x;
            }
        }
        // -1 means nothing was drawn.
        return -1;
    }

    /** A device for images and players, with the game's own frame loop held still. */
    private static void device() {
        // Images and players need the started device; suspend(true) holds the game loop so it
        // cannot step the animations, and the sleep gives the device time to come up.
        Phone.start();
        MathUtil.suspend(true);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void animationsStepByTimeAndLoopAsAsked() {
        device();
        Sprite once = new Sprite(threeStepSheet(), 0, 0);
        once.playAnimation(0, 1);
        assertEquals(0, drawnFrame(once));
        // 150 ms outlasts frame 0's 100 ms, so frame 1 shows; 100 ms more (250 in all) reaches
        // frame 2.
        once.update(150);
        assertEquals(1, drawnFrame(once));
        once.update(100);
        assertEquals(2, drawnFrame(once));
        once.update(500);
        assertEquals("played once, it holds the last frame", 2, drawnFrame(once));
        Sprite forever = new Sprite(threeStepSheet(), 0, 0);
        forever.playAnimation(0, -1);
        // A loop of three 100 ms frames lasts 300 ms, so 350 ms lands 50 ms into frame 0 again.
        forever.update(350);
        assertEquals(0, drawnFrame(forever));
        forever.playAnimation(7, -1);
        assertEquals("an animation the sheet lacks draws nothing", -1, drawnFrame(forever));
    }

    @Test
    public void theLayerOriginStaysOnTheMapAndTilesReadBack() {
        // Two header bytes hold the column and row counts; the tiles follow row by row, so column
        // 4 of row 3 is at 2 + 3 * 20 + 4.
        byte[] map = new byte[2 + 20 * 15];
        map[0] = 20;
        map[1] = 15;
        map[2 + 3 * 20 + 4] = 9;
        byte[] flags = new byte[20 * 15];
        flags[3 * 20 + 4] = 1;
        // A 128 by 98 view over 8-pixel tiles; the 20 by 15 map is 160 by 120 pixels.
        Sprite.setViewSize(128, 98, 8, 8);
        Sprite.initLayer(1, map, flags, null, null, true, 16, 0, 0);
        assertEquals(20, Sprite.getLayerColumns(1));
        assertEquals(15, Sprite.getLayerRows(1));
        // The origin is clamped to the map: -5 becomes 0 and 500 becomes 120 - 98 = 22.
        Sprite.setLayerOrigin(1, -5, 500);
        assertEquals(0, Sprite.layerX(1));
        assertEquals(15 * 8 - 98, Sprite.layerY(1));
        // In x the largest origin is 160 - 128 = 32; y 3 is in range and kept.
        Sprite.setLayerOrigin(1, 500, 3);
        assertEquals(20 * 8 - 128, Sprite.layerX(1));
        assertEquals(3, Sprite.layerY(1));
        assertEquals(9, Sprite.getTile(1, 4, 3));
        assertEquals(1, Sprite.getTileFlags(1, 4, 3));
        assertEquals("off the map reads as empty", 255, Sprite.getTile(1, 20, 3));
        // A released layer reads like off the map, 255.
        Sprite.releaseLayer(1);
        assertEquals(255, Sprite.getTile(1, 4, 3));
    }

    @Test
    public void soundChannelsPlayPauseResumeAndStop() {
        device();
        Sprite.loadSound("/3", 0);
        // Channel 0 counts as busy while it holds a sound, whether playing or paused.
        Sprite.playSound(0, 0, 0, 100, 3);
        assertTrue(Sprite.isChannelBusy(0));
        Sprite.pauseChannel(0);
        assertTrue("a paused channel stays taken", Sprite.isChannelBusy(0));
        Sprite.resumeChannel(0);
        assertTrue(Sprite.isChannelBusy(0));
        Sprite.stopChannel(0);
        assertFalse(Sprite.isChannelBusy(0));
        // After unloading, the same play call leaves the channel free.
        Sprite.unloadSound(0);
        Sprite.playSound(0, 0, 0, 100, 3);
        assertFalse("a sound that is not loaded plays nothing", Sprite.isChannelBusy(0));
    }
}
