import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * The animation player that plays a sheet's animations at a screen position, and, as static
 * parts, the tile layers of the map view and the two sound channels (0 music, 1 effects).
 *
 * A layer map is u8 width, u8 height in tiles, then one tile id a cell, row by row (255 = empty);
 * its flag map has one byte a cell: bit 0 mirrors the tile, bit 1 flips it. A sound is an entry
 * of a pack in a format the media API plays (MIDI).
 */
public class Sprite {
    /**
     * A sound's id is both its pack entry and its slot, so ids run from 0 to 31.
     */
    static final int SOUND_SLOTS = 32;

    /** The sheet whose animations are played. */
    Sprite2 sheet;
    /** The animation being played, or -1. */
    int currentAnimation = -1;
    private int loops;
    private int step;
    private int time;
    private int x;
    private int y;

    private static int viewWidth = 128;
    private static int viewHeight = 98;
    private static int tileWidth = 8;
    private static int tileHeight = 8;
    private static byte[][] layerTiles = new byte[2][];
    private static byte[][] layerFlags = new byte[2][];
    private static Sprite2[] tilesets = new Sprite2[2];
    private static int[] layerColumns = new int[2];
    private static int[] layerRows = new int[2];
    private static int[] originX = new int[2];
    private static int[] originY = new int[2];

    /** The volume setting that is saved with the game. */
    static int soundMode;
    private static int masterVolume = 100;
    private static byte[][] sounds = new byte[SOUND_SLOTS][];
    private static Player[] channels = new Player[2];
    private static boolean[] channelPaused = new boolean[2];

    public Sprite(Sprite2 sheet, int x, int y) {
        this.sheet = sheet;
        this.x = x;
        this.y = y;
    }

    /** Starts an animation; loops -1 repeats it for ever, n plays it n times. */
    public void playAnimation(int animation, int loops) {
        currentAnimation = animation;
        this.loops = loops;
        step = 0;
        time = 0;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    private short[] frames() {
        // Without a sheet or with an animation out of range, update and draw do nothing.
        if (sheet == null || currentAnimation < 0 || currentAnimation >= sheet.animFrames.length) {
            return null;
        }
        return sheet.animFrames[currentAnimation];
    }

    /** Advances the animation by the elapsed milliseconds. */
    public void update(int ms) {
        short[] frames = frames();
        if (frames == null || frames.length == 0 || loops == 0) {
            return;
        }
        time += ms;
        short[] times = sheet.animTimes[currentAnimation];
        // A step of 0 ms or less holds for ever. One call can pass several steps: steps of 100 ms
        // with 250 ms elapsed move two steps and keep 50 ms.
        while (times[step] > 0 && time >= times[step] && loops != 0) {
            time -= times[step];
            step++;
            if (step == frames.length) {
                if (loops > 0) {
                    loops--;
                }
                // After the last loop the animation stays on its final frame; otherwise it
                // restarts at step 0.
                step = loops == 0 ? frames.length - 1 : 0;
            }
        }
    }

    /** Draws the current frame at the position, on the frame's graphics. */
    public void draw() {
        short[] frames = frames();
        if (frames != null && frames.length > 0) {
            sheet.drawFrame(MathUtil.graphics, frames[step], x, y, 0);
        }
    }

    /** The size of the map view and of its tiles. */
    static void setViewSize(int width, int height, int tileW, int tileH) {
        viewWidth = width;
        viewHeight = height;
        tileWidth = tileW;
        tileHeight = tileH;
    }

    /**
     * map must hold 2 + columns * rows bytes, so at most 255 by 255 tiles. The flags array is kept
     * as given, not copied, and the scroll resets to the top left.
     */
    static void initLayer(int layer, byte[] map, byte[] flags, Object unused, Sprite2 tileset, boolean wrap, int a, int b, int c) {
        layerColumns[layer] = map[0] & 0xFF;
        layerRows[layer] = map[1] & 0xFF;
        layerTiles[layer] = new byte[layerColumns[layer] * layerRows[layer]];
        System.arraycopy(map, 2, layerTiles[layer], 0, layerTiles[layer].length);
        layerFlags[layer] = flags;
        tilesets[layer] = tileset;
        originX[layer] = 0;
        originY[layer] = 0;
    }

    /** Scrolls the layer; the origin is kept inside the map. */
    static void setLayerOrigin(int layer, int x, int y) {
        // With 40 columns of 8 pixels and a 128-pixel view, x stays within 0 to 192. A map smaller
        // than the view gives a negative upper bound, and the origin becomes 0.
        originX[layer] = Math.max(0, Math.min(x, layerColumns[layer] * tileWidth - viewWidth));
        originY[layer] = Math.max(0, Math.min(y, layerRows[layer] * tileHeight - viewHeight));
    }

    static int layerX(int layer) {
        return originX[layer];
    }

    static int layerY(int layer) {
        return originY[layer];
    }

    /** Width of the layer in tiles. */
    static int getLayerColumns(int layer) {
        return layerColumns[layer];
    }

    /** Height of the layer in tiles. */
    static int getLayerRows(int layer) {
        return layerRows[layer];
    }

    static int getTile(int layer, int col, int row) {
        // Cells outside the map read as the empty tile 255.
        if (layerTiles[layer] == null || col < 0 || row < 0 || col >= layerColumns[layer] || row >= layerRows[layer]) {
            return 255;
        }
        return layerTiles[layer][row * layerColumns[layer] + col] & 0xFF;
    }

    static int getTileFlags(int layer, int col, int row) {
        int i = row * layerColumns[layer] + col;
        if (layerFlags[layer] == null || col < 0 || row < 0 || col >= layerColumns[layer] || i >= layerFlags[layer].length) {
            return 0;
        }
        return layerFlags[layer][i];
    }

    static void releaseLayer(int layer) {
        layerTiles[layer] = null;
        layerFlags[layer] = null;
        tilesets[layer] = null;
        layerColumns[layer] = 0;
        layerRows[layer] = 0;
    }

    /** Draws the visible tiles of the layer into the map view. */
    static void drawLayer(int layer) {
        if (layerTiles[layer] == null || tilesets[layer] == null) {
            return;
        }
        Graphics g = MathUtil.graphics;
        g.setClip(0, 0, viewWidth, viewHeight);
        int firstCol = originX[layer] / tileWidth;
        int firstRow = originY[layer] / tileHeight;
        // The extra row and column cover tiles that are partly visible when the origin is not
        // tile-aligned: 98 / 8 = 12, so rows firstRow to firstRow + 13 are drawn.
        for (int row = firstRow; row <= firstRow + viewHeight / tileHeight + 1; row++) {
            for (int col = firstCol; col <= firstCol + viewWidth / tileWidth + 1; col++) {
                int tile = getTile(layer, col, row);
                if (tile == 255) {
                    continue;
                }
                int flags = getTileFlags(layer, col, row);
                // drawFrame moves a mirrored frame left by its width, so adding tileWidth here
                // puts it back in the same cell; the same holds vertically for a flip.
                int px = col * tileWidth - originX[layer] + ((flags & 1) != 0 ? tileWidth : 0);
                int py = row * tileHeight - originY[layer] + ((flags & 2) != 0 ? tileHeight : 0);
                tilesets[layer].drawFrame(g, tile, px, py, flags);
            }
        }
        // The full-screen clip is restored for what is drawn after the map.
        g.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
    }

    static void setVolume(int mode) {
        soundMode = mode;
    }

    static void setMasterVolume(int volume) {
        masterVolume = volume;
    }

    /** Loads entry id of the pack into sound slot id. */
    static void loadSound(String pack, int id) {
        byte[] data = MathUtil.readEntry(pack, id);
        sounds[id] = data.length > 0 ? data : null;
    }

    static void unloadSound(int id) {
        sounds[id] = null;
    }

    /** Plays a loaded sound on a channel at volume * master volume / 100; loops 0 repeats it for ever. */
    static void playSound(int channel, int id, int loops, int volume, int priority) {
        if (id < 0 || id >= SOUND_SLOTS || sounds[id] == null) {
            return;
        }
        stopChannel(channel);
        try {
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[id]), "audio/midi");
            player.setLoopCount(loops == 0 ? -1 : loops);
            player.realize();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * masterVolume / 100);
            }
            player.start();
            channels[channel] = player;
        } catch (Throwable e) {
            channels[channel] = null;
        }
    }

    static boolean isChannelBusy(int channel) {
        Player player = channels[channel];
        // A paused channel counts as busy even though its player is stopped.
        return player != null && (player.getState() == Player.STARTED || channelPaused[channel]);
    }

    static void stopChannel(int channel) {
        Player player = channels[channel];
        // The slot is cleared before close, so a failing close still frees the channel.
        channels[channel] = null;
        channelPaused[channel] = false;
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
        }
    }

    static void pauseChannel(int channel) {
        if (channels[channel] != null) {
            try {
                channels[channel].stop();
            } catch (Throwable e) {
            }
            // The channel is marked paused even if stop failed, so updateSound will not free it.
            channelPaused[channel] = true;
        }
    }

    static void resumeChannel(int channel) {
        if (channels[channel] != null && channelPaused[channel]) {
            channelPaused[channel] = false;
            try {
                channels[channel].start();
            } catch (Throwable e) {
            }
        }
    }

    /** Frees the channels whose sound has ended. */
    static void updateSound() {
        for (int c = 0; c < channels.length; c++) {
            // Paused channels are skipped; otherwise the stop done by pauseChannel would look like
            // an ended sound and free them.
            if (channels[c] != null && !channelPaused[c] && channels[c].getState() != Player.STARTED) {
                stopChannel(c);
            }
        }
    }
}
