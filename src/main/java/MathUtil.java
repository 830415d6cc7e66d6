import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Base canvas of the game: the frame loop with its back buffer, key latching, drawing helpers,
 * fixed-point math (8 fractional bits), resource packs, text tables and record stores.
 *
 * A resource pack is a folder named by its path ("/4"); entry n is the file "n" inside it, and a
 * missing entry reads as empty. A text entry is UTF-8, one string a line, where "\n" stands for a
 * line break inside a string and "\\" for a backslash.
 */
public abstract class MathUtil extends Canvas implements Runnable {
    /**
     * The back buffer always has this size, whatever the device screen is; getScreenBottom returns
     * the same height.
     */
    static final int SCREEN_WIDTH = 128;
    static final int SCREEN_HEIGHT = 128;

    /** Graphics of the back buffer, which keeps the last frame. */
    static Graphics graphics;
    /** Milliseconds since the previous frame. */
    static int frameDelta;
    /** Target frame period in milliseconds. */
    static int tickDelay = 100;
    /** True for one frame after the game was shown again: everything must be redrawn. */
    static boolean repaintAll;
    /** True while the game is hidden or interrupted. */
    static boolean appHidden;
    /** When true, a two-choice dialog falls back to the choice it opened with. */
    static boolean keepDialogDefault;
    static MIDlet midlet;

    private static Display display;
    private static Image buffer;
    private static volatile boolean running;
    private static volatile boolean suspended;
    private static boolean resumed;
    private static int flashColor;
    private static int flashFrames;

    private static int pendingKey = -1;
    private static int pendingMask;
    private static int heldMask;
    private static int frameKey = -1;
    private static int frameMask;
    private static int[] mappedCodes = new int[0];
    private static int[] mappedActions = new int[0];
    private static boolean[] mappedGameActions = new boolean[0];

    private static Random random = new Random();

    private static String packPath;
    private static String encoding = "UTF-8";
    private static String[] strings = new String[0];

    /**
     * All state is static, so every instance shares this one buffer, key state and MIDlet.
     */
    MathUtil(Object midletObject, Object displayObject) {
        midlet = (MIDlet) midletObject;
        display = (Display) displayObject;
        setFullScreenMode(true);
        buffer = Image.createImage(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = buffer.getGraphics();
        running = true;
    }

    /** Runs one frame of the game; called by the frame loop. */
    abstract void runFrame() throws Exception;

    /** Called when the game becomes visible again; the next frame redraws everything. */
    public void onResume() {
        resumed = true;
    }

    public void run() {
        long last = System.currentTimeMillis();
        // last is updated even while suspended, so the first frame after a pause sees about 50 ms,
        // not the whole pause.
        while (running) {
            long start = System.currentTimeMillis();
            frameDelta = (int) (start - last);
            last = start;
            if (suspended) {
                sleep(50);
                continue;
            }
            // This takes the same lock as keyPressed, so a press that lands while a frame runs is
            // kept for the next frame instead of being lost.
            synchronized (this) {
                frameKey = pendingKey;
                frameMask = pendingMask;
                pendingKey = -1;
                pendingMask = 0;
                // repaintAll is set only here and holds for exactly one frame.
                repaintAll = resumed;
                resumed = false;
            }
            // Image.getGraphics returns a new Graphics each call, so clip, colour and font changes
            // from the last frame do not carry over.
            graphics = buffer.getGraphics();
            graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            // An exception ends only this frame; the loop goes on with the next one.
            try {
                runFrame();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The flash is drawn after runFrame, so it covers whatever the frame drew.
            if (flashFrames > 0) {
                flashFrames--;
                graphics.setClip(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
                setColor(flashColor);
                graphics.fillRect(0, 0, SCREEN_WIDTH, OffsetConstants.hudTop);
            }
            repaint();
            serviceRepaints();
            // Sleeps the rest of the period but at least 1 ms: a 30 ms frame with tickDelay 100
            // sleeps 70 ms.
            sleep(Math.max(1, tickDelay - (int) (System.currentTimeMillis() - start)));
        }
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    /** Pauses or resumes the frame loop, for the MIDlet's pauseApp and startApp. */
    static void suspend(boolean on) {
        // showNotify clears only appHidden; suspended stays set until startApp calls this with
        // false.
        suspended = on;
        appHidden = on;
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void showNotify() {
        appHidden = false;
        onResume();
    }

    protected void hideNotify() {
        appHidden = true;
    }

    /**
     * Runs on the UI thread. pendingKey keeps only the last press, while pendingMask gathers every
     * action pressed since the last frame. Actions must stay below 32 to fit the masks.
     */
    protected void keyPressed(int keyCode) {
        int action = toAction(keyCode);
        if (action < 0) {
            return;
        }
        synchronized (this) {
            pendingKey = action;
            pendingMask |= 1 << action;
            heldMask |= 1 << action;
        }
    }

    /**
     * Only the held state is cleared; a tap shorter than a frame still shows through frameMask for
     * that frame.
     */
    protected void keyReleased(int keyCode) {
        int action = toAction(keyCode);
        if (action >= 0) {
            synchronized (this) {
                heldMask &= ~(1 << action);
            }
        }
    }

    /** Key code to action: 1-4 arrows, 5 fire, 6+d digit d, 16 '*', 17 '#', 18/19 soft keys. */
    private int toAction(int keyCode) {
        // getGameAction may throw for a code the device does not know; gameAction then stays 0,
        // which matches none of UP, DOWN, LEFT, RIGHT or FIRE.
        int gameAction = 0;
        try {
            gameAction = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // Mappings are checked first and the earliest match wins, so they override the built-in
        // codes below.
        for (int i = 0; i < mappedCodes.length; i++) {
            if (mappedGameActions[i] ? mappedCodes[i] == gameAction : mappedCodes[i] == keyCode) {
                return mappedActions[i];
            }
        }
        // KEY_NUM0 to KEY_NUM9 are consecutive, so digit 7 gives action 13.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            // Negative codes are device-specific raw codes; each soft-key action accepts two of
            // them.
            case -6:
            case -21:
                return 18;
            case -7:
            case -22:
                return 19;
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 5;
        }
        // Game actions are tried only when no raw code matched.
        switch (gameAction) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return -1;
    }

    /** Maps a raw key code (or, when gameAction is set, a MIDP game action) to an action. */
    static void mapKey(boolean gameAction, int code, int action) {
        int n = mappedCodes.length;
        int[] codes = new int[n + 1];
        int[] actions = new int[n + 1];
        boolean[] kinds = new boolean[n + 1];
        System.arraycopy(mappedCodes, 0, codes, 0, n);
        System.arraycopy(mappedActions, 0, actions, 0, n);
        System.arraycopy(mappedGameActions, 0, kinds, 0, n);
        codes[n] = code;
        actions[n] = action;
        kinds[n] = gameAction;
        mappedCodes = codes;
        mappedActions = actions;
        mappedGameActions = kinds;
    }

    /** The action of the key pressed since the last frame, or -1. Reading does not consume it. */
    static int getKeyAction() {
        return frameKey;
    }

    /** True if the action's key went down since the last frame. */
    static boolean isKeyPressed(int action) {
        return action >= 0 && (frameMask & 1 << action) != 0;
    }

    /** True while the action's key is held, or if it was pressed since the last frame. */
    static boolean isKeyDown(int action) {
        return action >= 0 && ((heldMask | frameMask) & 1 << action) != 0;
    }

    /** Drops this frame's presses and the held keys. */
    static void resetKeys() {
        frameKey = -1;
        frameMask = 0;
        heldMask = 0;
    }

    /**
     * The loop stops after its current frame; both channels are closed before the MIDlet is
     * destroyed.
     */
    static void quit() {
        running = false;
        Sprite.stopChannel(0);
        Sprite.stopChannel(1);
        midlet.notifyDestroyed();
    }

    static int getScreenWidth() {
        return SCREEN_WIDTH;
    }

    static int getScreenHeight() {
        return SCREEN_HEIGHT;
    }

    static int getScreenBottom() {
        return SCREEN_HEIGHT;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb & 0xFFFFFF);
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    /** Draws with the system font; VCENTER is turned into TOP, half a line higher. */
    static void drawText(String text, int x, int y, int anchor) {
        Font font = Font.getDefaultFont();
        graphics.setFont(font);
        if ((anchor & Graphics.VCENTER) != 0) {
            anchor = anchor & ~Graphics.VCENTER | Graphics.TOP;
            y -= font.getHeight() / 2;
        }
        graphics.drawString(text, x, y, anchor);
    }

    /** Covers the play view (above the HUD strip) with the colour for the given number of frames. */
    static void flashPlayView(int color, int frames) {
        flashColor = color;
        flashFrames = frames;
    }

    /**
     * 8 fractional bits: 3 becomes 768. toPixels shifts arithmetically, so it rounds toward minus
     * infinity: -128 gives -1.
     */
    static int toFixed(int value) {
        return value << 8;
    }

    static int toPixels(int value) {
        return value >> 8;
    }

    /**
     * a is widened to long so a << 8 cannot overflow: 768 / 512 gives 384, that is 1.5. A b of 0
     * throws ArithmeticException.
     */
    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 8) / b);
    }

    static int fixedSub(int a, int b) {
        return a - b;
    }

    /**
     * Integer.MIN_VALUE stays negative.
     */
    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    /** Sine in 8.8 fixed point; the angle has 1024 steps to a full turn. */
    static int sin(int angle) {
        return (int) Math.round(Math.sin((angle & 1023) * Math.PI / 512) * 256);
    }

    /** A random value in [low, high). */
    static int randomRange(int low, int high) {
        return high <= low ? low : low + random.nextInt(high - low);
    }

    /**
     * The same seed gives the same sequence of randomRange results.
     */
    static void setRandomSeed(int seed) {
        random = new Random(seed);
    }

    static void copyArray(Object src, int srcPos, Object dst, int dstPos, int length) {
        System.arraycopy(src, srcPos, dst, dstPos, length);
    }

    static void openResource(String path) {
        packPath = path;
    }

    static void closeResource() {
        packPath = null;
    }

    /** Bytes of an entry of the open pack; empty when the entry is missing. */
    static byte[] readResource(int entry) {
        return readEntry(packPath, entry);
    }

    /** An entry of the open pack read as little-endian 16-bit values. */
    static Object readObject(int entry) {
        byte[] data = readResource(entry);
        short[] values = new short[data.length / 2];
        for (int i = 0; i < values.length; i++) {
            values[i] = (short) ((data[2 * i + 1] & 0xFF) << 8 | data[2 * i] & 0xFF);
        }
        return values;
    }

    static byte[] readEntry(String path, int entry) {
        // A read error gives an empty array, the same as a missing entry.
        try {
            InputStream in = MathUtil.class.getResourceAsStream(path + "/" + entry);
            if (in == null) {
                return new byte[0];
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[1024];
            int n;
            while ((n = in.read(chunk)) > 0) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** Starts the sound engine afresh: every loaded sound is dropped. */
    static void unloadAllSounds(String path) {
        for (int id = 0; id < Sprite.SOUND_SLOTS; id++) {
            Sprite.unloadSound(id);
        }
    }

    static void setEncoding(String name) {
        encoding = name;
    }

    /** The pack name of a language: language 0 is pack "/1". */
    static String getLanguageCode(int language) {
        return String.valueOf(language + 1);
    }

    /**
     * Reads a text entry into the string table. Bank 0 clears the table and fills ids from 0;
     * bank 1 replaces the ids from 252 on, where the level texts live.
     */
    static void loadTextPack(String path, int bank, int entry) {
        // Bank 1 keeps ids 0 to 251 and drops anything after them. Example: 300 lines in bank 0,
        // then 10 in bank 1, give a 262-entry table with ids 252 to 261 new. A bank 0 shorter than
        // 252 lines leaves nulls in the gap.
        int base = bank == 0 ? 0 : 252;
        String[] lines = splitLines(readEntry(path, entry));
        String[] table = new String[base + lines.length];
        if (bank != 0) {
            System.arraycopy(strings, 0, table, 0, Math.min(base, strings.length));
        }
        System.arraycopy(lines, 0, table, base, lines.length);
        strings = table;
    }

    private static String[] splitLines(byte[] data) {
        String text;
        try {
            // An unsupported encoding falls back to the platform default.
            text = new String(data, encoding);
        } catch (Exception e) {
            text = new String(data);
        }
        // One line per '\n', plus one for unterminated text: "a\nb" gives 2, "a\n" gives 1, ""
        // gives 0.
        int count = 0;
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                count++;
            }
        }
        if (text.length() > 0 && !text.endsWith("\n")) {
            count++;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            lines[i] = unescape(text.substring(start, end));
            start = end + 1;
        }
        return lines;
    }

    private static String unescape(String line) {
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // '\r' is dropped so CRLF files read the same. A backslash before any other character
            // keeps that character, and a backslash at the end of a line stays as it is.
            if (c == '\r') {
                continue;
            }
            if (c == '\\' && i + 1 < line.length()) {
                char next = line.charAt(++i);
                out.append(next == 'n' ? '\n' : next);
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** The string with this id, or null when there is none. */
    static String getString(int id) {
        return id >= 0 && id < strings.length ? strings[id] : null;
    }

    /** Record 1 of the named store, or null when it is missing. */
    static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            return store.getNumRecords() > 0 ? store.getRecord(1) : null;
        } catch (Exception e) {
            return null;
        } finally {
            close(store);
        }
    }

    /** Writes the data as record 1 of the named store, creating it if needed. */
    static void saveRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            // A new store gets its first record through addRecord; after that, record 1 is
            // overwritten. Any failure is dropped and nothing is reported.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } catch (Exception e) {
        } finally {
            close(store);
        }
    }

    private static void close(RecordStore store) {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /** Vibrates for the given milliseconds. */
    static void vibrate(int ms) {
        // Failures of vibrate are ignored.
        try {
            display.vibrate(ms);
        } catch (Exception e) {
        }
    }
}
