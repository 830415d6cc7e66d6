import java.lang.reflect.Method;

/**
 * Sets up a level of the game without a screen, through GameScreen's own loading steps: texts,
 * fonts, tile layer and collision map, the unit table and the cinematic table.
 */
final class Level {
    private Level() {
    }

    /** Calls one of GameScreen's private static methods. */
    static Object call(String name, Object... args) {
        try {
            for (Method m : GameScreen.class.getDeclaredMethods()) {
                // Only the name and the parameter count are matched. getDeclaredMethods has no set
                // order, so overloads with the same count are ambiguous.
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
        } catch (Exception e) {
            // Unwraps InvocationTargetException so a failing test shows the game method's own
            // exception.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
        // Reached only when no method with this name takes this many arguments.
        throw new IllegalArgumentException(name);
    }

    /** Loads level index of the tables, as the loader's level steps do. */
    static void load(int index) {
        // Bank 0 goes first because it resets every text. Bank 1 then adds the level's ids from
        // entry 2 + index.
        MathUtil.loadTextPack("/1", 0, 1);
        MathUtil.loadTextPack("/1", 1, 2 + index);
        GameScreen.hudSprites = new Sprite2[17];
        GameScreen.hudSprites[2] = font(2);
        GameScreen.hudSprites[3] = font(1);
        GameScreen.saveData = new byte[69];
        GameScreen.levelFlags = new int[2];
        GameScreen.levelIndex = index;
        Unit.restoreDefaults();
        Unit.sprites = new Sprite2[30];
        Unit.clearAll();
        MathUtil.openResource(GameScreen.levelPackPaths[index]);
        Sprite.initLayer(1, MathUtil.readResource(0), MathUtil.readResource(1), null, null, true, 16, 0, 0);
        // The map size can only be read after initLayer has built layer 1 from entries 0 and 1.
        GameScreen.mapWidth = Sprite.getLayerColumns(1);
        GameScreen.mapHeight = Sprite.getLayerRows(1);
        call("unpackNibbles", (Object) MathUtil.readResource(3));
        call("buildCollisionMap");
        call("loadUnitTable", (Object) MathUtil.readResource(4));
        call("loadCinematicTable", (Object) MathUtil.readResource(5));
        MathUtil.closeResource();
        GameScreen.focusUnit = GameScreen.player;
        GameScreen.gameState = 0;
    }

    static Sprite2 font(int entry) {
        Sprite2 font = new Sprite2();
        // readEntry reads the font image without opening the pack. The char map then needs /2
        // opened, and closed again, separately.
        font.load(MathUtil.readEntry("/2", entry), 0);
        MathUtil.openResource("/2");
        font.setCharMap((short[]) MathUtil.readObject(0));
        MathUtil.closeResource();
        return font;
    }

    /** Runs the foreground cinematic a logic step at a time until it hands play back. */
    static void runCinematic(int steps) {
        // Stops early once the game state leaves 2, and stops after steps calls at the latest.
        for (int i = 0; i < steps && GameScreen.gameState == 2; i++) {
            call("finishIfDone");
        }
    }
}
