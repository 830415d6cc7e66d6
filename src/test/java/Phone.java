import static org.junit.Assert.fail;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

/**
 * Runs the game in MicroEmulator's headless device inside the test JVM (one game per JVM: the
 * build forks a JVM per test class) and presses its keys the way the phone does.
 */
final class Phone {
    /**
     * These are the negative key codes the game sees from the device's keys.
     */
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    private static boolean started;

    private Phone() {
    }

    /** Starts the MIDlet with an empty record store and waits until its first frame ran. */
    static synchronized void start() {
        // One game per JVM: later calls from the same test class return at once.
        if (started) {
            return;
        }
        started = true;
        // An in-memory record store makes each JVM start with no save, on a 128 by 128 screen.
        Thread host = new Thread(() -> org.microemu.app.Headless.main(new String[]{"--rms", "memory",
                "--appclassloader", "system", "--propertiesjad", "src/main/resources/game.jad",
                "--resizableDevice", "128", "128", "GloftFAR2"}));
        // A daemon thread lets the JVM exit when the tests end, even though the emulator keeps
        // running.
        host.setDaemon(true);
        host.start();
        waitFor("the first frame", () -> GloftFAR2.instance != null && GameScreen.frameCount > 0, 20000);
    }

    static GameScreen screen() {
        return (GameScreen) Display.getDisplay(GloftFAR2.instance).getCurrent();
    }

    /** Presses and releases a key, then lets two frames run. */
    static void press(int keyCode) {
        int frame = GameScreen.frameCount;
        screen().keyPressed(keyCode);
        screen().keyReleased(keyCode);
        // Both events are sent before a frame runs. The two-frame wait gives the game time to act
        // on them.
        waitFor("a frame after the key", () -> GameScreen.frameCount >= frame + 2, 3000);
    }

    /** Holds a key for some frames. */
    static void hold(int keyCode, int frames) {
        int frame = GameScreen.frameCount;
        screen().keyPressed(keyCode);
        waitFor("frames with the key held", () -> GameScreen.frameCount >= frame + frames, 20000);
        screen().keyReleased(keyCode);
        frames(2);
    }

    /** Moves a list's selection down to the entry with this text id. */
    static void select(int id) {
        // At most ten DOWN presses, so the entry must lie within ten steps. The list's wrap lets
        // it lie above as well.
        for (int i = 0; i < 10 && (GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) != id; i++) {
            press(DOWN);
        }
        if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) != id) {
            fail("no entry " + id);
        }
    }

    /**
     * Walks the player to a point in pixels with the arrow keys. Returns false when a script takes
     * over on the way; fails if a wall stops the player.
     */
    static boolean walkTo(int x, int y) {
        int stuck = 0;
        int lastX = -1;
        int lastY = -1;
        // Walks only during free play. Any script, dialog or other screen ends the walk with
        // false.
        while (GameScreen.gameState == 0 && GameScreen.screenState == 17) {
            if (Unit.blocked) {
                // a banner holds the player still for a moment
                frames(1);
                continue;
            }
            // Positions are fixed point, so shifting by 8 gives pixels.
            int px = GameScreen.player.posX >> 8;
            int py = GameScreen.player.posY >> 8;
            // A dead zone of 2 pixels keeps the player from stepping back and forth across the
            // target.
            int h = x - px > 2 ? RIGHT : px - x > 2 ? LEFT : 0;
            int v = y - py > 2 ? DOWN : py - y > 2 ? UP : 0;
            if (h == 0 && v == 0) {
                return true;
            }
            // Counts walking steps that leave the pixel position unchanged. Eleven in a row means
            // a wall.
            stuck = px == lastX && py == lastY ? stuck + 1 : 0;
            if (stuck > 10) {
                fail("stuck at " + px + "," + py + " walking to " + x + "," + y);
            }
            lastX = px;
            lastY = py;
            // The keys are held for one frame and then released, so each loop pass moves one step.
            int frame = GameScreen.frameCount;
            if (h != 0) {
                screen().keyPressed(h);
            }
            if (v != 0) {
                screen().keyPressed(v);
            }
            waitFor("a walking frame", () -> GameScreen.frameCount >= frame + 1, 3000);
            if (h != 0) {
                screen().keyReleased(h);
            }
            if (v != 0) {
                screen().keyReleased(v);
            }
        }
        return false;
    }

    /** Walks through the points, answering messages and dialogs with fire on the way. */
    static void walkPath(int[][] points) {
        for (int[] p : points) {
            // Each point is retried up to 20 times, clearing scripts between tries. Leaving play
            // ends the whole path.
            for (int i = 0; i < 20 && !walkTo(p[0], p[1]); i++) {
                skipScripts();
                if (GameScreen.screenState != 17) {
                    return;
                }
            }
        }
    }

    /** Pages messages and takes the first choice of dialogs until play resumes. */
    static void skipScripts() {
        // Messages (1) and dialogs (5) take FIRE. Other game states, such as a running cinematic,
        // just get a frame.
        for (int i = 0; i < 100 && GameScreen.gameState != 0 && GameScreen.screenState == 17; i++) {
            if (GameScreen.gameState == 1 || GameScreen.gameState == 5) {
                press(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** Kills the player and waits until the death sequence has restarted play. */
    static void dieAndRestart() {
        Unit dying = GameScreen.player;
        // 5000 damage is meant to kill outright. Play counts as restarted once a new player object
        // exists and no restart is pending.
        dying.hurt(5000, false);
        waitFor("the restart", () -> GameScreen.player != dying && !GameScreen.deathRestartPending, 20000);
    }

    static void frames(int count) {
        int frame = GameScreen.frameCount;
        waitFor(count + " frames", () -> GameScreen.frameCount >= frame + count, 20000);
    }

    static void waitFor(String what, BooleanSupplier condition, int ms) {
        // Polls every 20 ms and fails with the states at the moment of the timeout.
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (state " + GameScreen.screenState + ", game state "
                        + GameScreen.gameState + ")");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void waitForState(int state) {
        // Waits until the state has finished entering, then two more frames so it has drawn and
        // handles keys.
        waitFor("state " + state, () -> GameScreen.screenState == state && !GameScreen.stateEntering, 60000);
        frames(2);
    }

    /** Starts the game and takes it past the intro and the sound question to the main menu. */
    static void toMainMenu() {
        start();
        waitForState(2);
        // Moves the intro's timer forward so the test need not wait it out.
        GameScreen.stateTime = 18601;
        waitForState(3);
        waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 24, 5000);
        // FIRE answers the sound question with its preselected choice, which leaves sound off. The
        // second FIRE leaves state 3.
        press(FIRE);
        frames(2);
        press(FIRE);
        waitForState(6);
    }
}
