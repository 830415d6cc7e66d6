import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil implements Updatable, Renderable {
    public static int hudRowY;
    public static int elapsedTicks2;
    public static int nextState;
    public static boolean isRunning;
    public static boolean stateEntering;
    public static int frameCount;
    public static int scrollOffset2;
    public static int screenMode;
    public static int loadStep;
    public static int loadStepCount;
    public static int cursor;
    public static int menuSubState;
    public static int menuIndex2;
    public static boolean active;
    public static boolean awaitingInput;
    public static boolean readyToDraw;
    public static boolean clearBackground;
    public static String statusText;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static String statusText2;
    public static int hoverIndex = -1;
    public static int lastKey = -1;
    public static boolean paused = false;
    public static boolean inputReady = true;
    public static boolean hideHint = false;
    public static boolean gameOver = false;
    public static int cursorX;
    public static int cursorY;
    public static String hintText;
    public static int cursorX2;
    public static boolean flashing;
    public static int optionDefault;
    public static int[] slotValues = new int[8];
    public static int[] counterValues = new int[20];
    public static int flagBits;
    public static int selectedSlot;
    public static int selectedRow;
    public static int selectedColumn;
    public static int selectionCount;
    public static int bestTime = 9999;
    public static final int[] defaultMenuIds = {70, 42, 41, 44, 48, 49, 51, 54};
    public static final int[][] levelTable = {
            {0, 56, -1},
            {1, 29, 56},
            {2, 30, 29},
            {3, 31, 30},
            {4, 32, 31},
            {5, 33, 32},
            {6, 34, 33},
            {7, -1, 34},
            {8, -1, 57}
    };
    public static final int[] nextLevelTable = {
            -1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1
    };
    public static final int[] barWidthTable;
    public static final int[] ammoColors;
    public static final int[] mainMenuItems;
    public static final int[] frameLengths;
    public static final int[] bonusItemIds;
    public static final int[] initialStates;
    public static final int[] directionTable;
    static int lastSoundId;
    static int soundChannel;
    public static boolean soundEnabled;
    static int tileCount;
    static short[] tileShorts;
    static byte[] tileBytes;
    static int frameTotal;
    static short[] frameShorts;
    static byte[] frameBytes;
    static boolean[] frameFlags;
    static short[] moduleShorts;
    static byte[] moduleBytes;
    static byte[] moduleWidths;
    static short[] moduleOffsetsX;
    static short[] moduleOffsetsY;
    static short[] moduleIds;
    static int[] animStarts;
    static int[] animLengths;
    static Unit[] activeUnits;
    static Unit[] spareUnits;
    static int activeUnitCount;
    static int spareUnitCount;
    static boolean unitsDirty;
    static Unit firstUnit;
    static Unit lastUnit;
    static short[] idStack;
    static int idStackSize;
    public static int nearestDistance;
    public static boolean levelLoaded;
    public static byte[] levelData;
    public static byte[] layerData;
    public static boolean scrollLocked;
    public static boolean shakeActive;
    public static int mapWidthPos;
    public static int[] mapWidths;
    public static int objectCountPos;
    public static int[] objectCounts;
    public static int enemyCountPos;
    public static int[] enemyCounts;
    public static int pickupCountPos;
    public static int[] pickupCounts;
    public static int spawnIndex;
    public static long frameDelay;
    public static boolean soundPlaying;
    public static boolean hasSave;
    public static int screenOffsetX;
    public static int screenOffsetY;
    public static Image[] images;
    public static Sprite2[] hudSprites;
    public static Sprite2 titleSprite;
    public static Sprite2 backgroundSprite;
    public static byte[] imageBuffer;
    public static Sprite menuDisplay;
    public static String dialogTitle;
    public static int dialogLines;
    public static int dialogScroll;
    public static int dialogLine;
    public static int energy;
    public static boolean dialogOpen;
    public static int[] keyStates;
    public static boolean keyRepeat;
    public static int keyTimer;
    public static int repeatDelay;
    public static int repeatRate;
    public static Sprite menuCanvas;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static boolean menuAnimate;
    public static int exitDelay;
    public static boolean exitRequested;
    public static boolean confirmShown;
    public static int confirmChoice;
    public static int confirmTimer;
    public static String messageText;
    public static int messageTimer;
    public static int messageX;
    public static int messageY;
    public static int messageWidth;
    public static boolean messageVisible;
    public static int scoreValue;
    public static int scoreShown;
    public static int scoreStep;
    public static boolean bonusActive;
    public static boolean bonusShown;
    public static boolean soundOn;
    public static boolean vibrationOn;
    public static int[] lastPoint;
    public static short[] pointHistory;
    public static int pointCount;
    public static boolean touchDown;
    public static boolean touchMoved;
    public static boolean touchReleased;
    public static boolean dragActive;
    public static boolean dragStarted;
    public static int dragStartX;
    public static int dragStartY;
    public static int dragDeltaX;
    public static int dragDeltaY;
    public static boolean hudVisible;
    public static int hudAlpha;
    public static int hudX;
    public static int hudY;
    public static Sprite hudSprite;
    public static boolean hudDirty;
    public static int lifeCount;
    public static int lifeMax;
    static int[] hudValues;
    public static int itemCount;
    public static int itemIndex;
    public static int itemScroll;
    public static Unit camera;
    public static Unit player;
    public static Unit targetUnit;
    public static int zoomLevel;
    public static int zoomTarget;
    public static boolean zoomActive;
    public static int fallSpeed;
    public static int fallTimer;
    public static boolean blinkToggle;
    public static byte[] mapFlags;
    public static int[] mapRows;
    public static boolean mapDirty;
    public static boolean mapVisible;
    public static int mapScrollX;
    public static int mapScrollY;
    public static int mapCursorX;
    public static int mapCursorY;
    public static String currentMessage;
    public static short[] hudTextWidths;
    public static int hudTextCount;
    public static String hintText2;
    public static int hintSlot;
    public static int hintCountA;
    public static int hintCountB;
    public static String currentItem;
    public static short[] messageShorts;
    public static boolean scrolling;
    public static int scrollIdx;
    public static int[][] mapCells;
    public static int listCursor;
    public static int[] entryHeights;
    public static int entryCount2;
    public static String dialogText;
    public static Unit dialogNode;
    public static Sprite dialogLeft;
    public static Sprite dialogRight;
    public static short[] headerShorts;
    public static String itemName;
    public static short[][] entryShorts;
    public static short[] itemY;
    public static int deathTimer;
    public static int itemSelected;
    public static int idleTicks;
    public static int chosenSide;
    public static Sprite leftPanel;
    public static Sprite loadingSprite;
    public static int bannerIndex;
    public static boolean bannerShown;
    public static boolean bannerDone;
    public static boolean bannerSkipped;
    public static final int[][] badgeRules;
    public static final String[] menuLabels;
    public static final String[] loadPaths;
    public static final int[] sectionSizes;
    public static final int[] buttonY;
    public static final int[] buttonW;
    public static final int[] buttonH;
    static boolean cinematicPlaying;
    static int[] cinematicFrames;
    static boolean redrawAll;
    static boolean fadeActive;
    static int fadeTarget;
    public static long fadeStartTime;
    public static int fadeProgress;
    public static boolean fadeOut;
    public static int fadeOffset;
    public static int fadeMax;
    public static int markerX;
    public static int markerIndex;
    public static int markerTimer;
    public static int markerFrame;
    static int[] markerColors;

    static {
        int[] timingPairs = {15, 2, 20, 4, 165, 2, 31, 2, 65, 1};
        barWidthTable = new int[]{10, 18, 26, 29};
        ammoColors = new int[]{71, 48, 49, 52, 40, 54};
        mainMenuItems = new int[]{30, 31};
        frameLengths = new int[]{57, 58, 59};
        int[] continueItems = {6, 7};
        bonusItemIds = new int[]{25, 64, 56, 63};
        initialStates = new int[]{0};
        directionTable = new int[]{7, 6, 5, 4, 1, 0, 3, 2};
        int[] ammoColors2 = {
                0xFFFF00, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF, 0xFFFFFF
        };
        lastSoundId = -1;
        soundChannel = 0;
        soundEnabled = true;
        idStack = new short[128];
        nearestDistance = Integer.MAX_VALUE;
        mapWidthPos = 0;
        mapWidths = new int[]{8, 14, 13, 14, 9, 9};
        int[] mapHeights = {13, 10, 10, 9, 11, 9};
        objectCountPos = 0;
        objectCounts = new int[]{12, 8, 10, 7, 8, 6};
        enemyCountPos = 0;
        enemyCounts = new int[]{12, 8, 10, 7, 8, 6};
        pickupCountPos = 0;
        pickupCounts = new int[]{8, 9, 8, 14, 10, 14};
        spawnIndex = 0;
        frameDelay = 300L;
        imageBuffer = null;
        dialogScroll = 0;
        dialogLine = 0;
        keyStates = new int[4];
        menuClosing = false;
        menuAnimate = true;
        exitDelay = 0;
        exitRequested = false;
        soundOn = true;
        vibrationOn = false;
        lastPoint = new int[2];
        pointHistory = new short[12];
        touchDown = false;
        touchMoved = false;
        touchReleased = false;
        dragStarted = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
        hudAlpha = 0;
        hudSprite = null;
        hudDirty = false;
        hudValues = new int[4];
        itemScroll = 0;
        zoomLevel = 1;
        fallSpeed = -20;
        blinkToggle = true;
        currentMessage = null;
        hudTextWidths = new short[100];
        hintText2 = null;
        messageShorts = null;
        mapCells = (int[][]) null;
        listCursor = 0;
        entryHeights = null;
        entryCount2 = 0;
        dialogText = null;
        dialogNode = null;
        dialogLeft = null;
        dialogRight = null;
        itemName = null;
        entryShorts = (short[][]) null;
        itemY = null;
        deathTimer = 0;
        itemSelected = 0;
        idleTicks = 50;
        chosenSide = 0;
        leftPanel = null;
        loadingSprite = null;
        bannerSkipped = false;
        badgeRules = new int[][]{
                {7, 56},
                {7, 29, 30, 31},
                {7, 32, 33},
                {6, 34}
        };
        int[] textOffsets = {0, 240, 352, 466, 580, 637, 738, 852, 966};
        menuLabels = new String[]{"/13",
                "/14",
                "/15",
                "/16",
                "/18",
                "/19",
                "/22",
                "/23",
                "/26"};
        loadPaths = new String[]{"/10", "/11", "/12"};
        sectionSizes = new int[]{8, 10, 13};
        buttonY = new int[]{1, 0, 2, 0, 2, 0, 2, 1, 2};
        buttonW = new int[]{1, 5, 6, 5, 6, 5, 6, 4, 6};
        buttonH = new int[]{1, 1, 2, 1, 1, 1, 4, 1, 4};
        cinematicPlaying = false;
        redrawAll = false;
        markerX = -10;
        markerIndex = -1;
        markerTimer = 0;
        markerFrame = 0;
        int[][] colorPairs = {
                {8713708, 5480088},
                {16719904, 14684176}
        };
        markerColors = null;
    }

    /**
     * nextState -1 means no switch is pending; stateEntering makes the first frame run the current
     * state's enter phase.
     */
    private static void resetState() {
        hudRowY = -1;
        nextState = -1;
        isRunning = false;
        stateEntering = true;
        frameCount = 0;
        scrollOffset2 = 0;
    }

    /**
     * Only records the request; updateScreen applies it at the end of the frame. If it is called
     * twice in one frame, the later state wins.
     */
    private static void scheduleState(int state) {
        nextState = state;
        isRunning = true;
    }

    // Dispatches the phase (0 enter, 1 update, 2 draw, 3 leave) to the current state's handler.
    private void runState(int arg) throws Exception {
        switch (elapsedTicks2) {
            case 1:
                runLoadScene(arg);
                return;

            case 2:
                runMapScene(arg);
                return;

            case 3:
                runTitleScene(arg);
                return;

            case 4:
                runBattleScene(arg);
                return;

            case 6:
                runMenuScene(arg);
                return;

            case 7:
                runMainMenu(arg);
                return;

            case 8:
                runContinueMenu(arg);
                return;

            case 9:
                runModeMenu(arg);
                return;

            case 10:
                runGameSetup(arg);
                return;

            case 11:
                runSaveMenu(arg);
                return;

            case 12:
                runDifficultyMenu(arg);
                return;

            case 13:
                runLevelSelect(arg);
                return;

            case 14:
                runProfileMenu(arg);
                return;

            case 17:
                runLoadingScreen(arg);
                return;

            case 18:
                runAboutScreen(arg);
                return;

            case 23:
                runSplashScene(arg);
                return;

            case 24:
                runHelpScreen(arg);
                return;

            default:
                new StringBuffer().append("State [").append(elapsedTicks2).append("] is undefined.");
                return;
        }
    }

    /**
     * Runs one frame of the state machine: an enter phase once per new state, then update and
     * draw, then at most one state switch at the end of the frame.
     */
    private void updateScreen() throws Exception {
        // The enter phase runs on the first frame after a switch and before that frame's update;
        // it also resets bestTime and forces a full redraw.
        if (stateEntering) {
            stateEntering = false;
            runState(0);
            bestTime = 9999;
            redrawAll = true;
        }
        // Accumulated frame ticks force a full redraw each time the sum passes 2000; the counter
        // restarts at 0, so any overshoot is dropped.
        energy = energy + MathUtil.frameTicks;
        if (energy > 2000) {
            energy = 0;
            redrawAll = true;
        }
        // While hideHint is set, the options overlay owns the frame: input goes to the overlay,
        // and the state is redrawn only when something changed or a key was pressed.
        if (hideHint) {
            pollOptionInput();
            if (redrawAll || MathUtil.keyPressed) {
                runState(2);
                redrawAll = false;
                // pollOptionInput or the draw may clear hideHint, so the flag is checked again
                // before each overlay step.
                if (hideHint) {
                    drawOptions(MathUtil.gfx);
                    refreshPrompts(MathUtil.gfx);
                }
            }
            if (hideHint) {
                drawOverlay();
            }
            // If the overlay closed this frame, input is flushed first so the key that closed it
            // does not also reach the state's update.
            if (!hideHint) {
                MathUtil.flushInput();
                runState(1);
            }
        } else {
            runState(1);
            if (!hideHint) {
                runState(2);

                drawPrompts(MathUtil.gfx);

            }
        }

        // The switch is deferred to here so the old state always finishes its update and draw. It
        // then gets its leave phase, its id is kept in hudRowY, and the next frame enters the new
        // state.
        if (isRunning) {
            runState(3);
            isRunning = false;
            stateEntering = true;
            hudRowY = elapsedTicks2;
            elapsedTicks2 = nextState;
            nextState = -1;
        }
        // These counters are not reset on a state switch; only resetState zeroes them.
        frameCount++;
        scrollOffset2 += MathUtil.frameTicks;

        updateQueuedTrack();
    }

    /**
     * Prepares the loading sequence: mode 0 has 27 steps, mode 1 has 41 and mode 2 has 4. Any
     * other mode leaves loadStepCount and hasSave as they were.
     */
    private static void setupScreen(int mode) {
        awaitingInput = false;
        active = true;
        loadStep = 0;
        screenMode = mode;
        statusText2 = "";
        switch (screenMode) {
            case 0:
                loadStepCount = 27;
                hasSave = true;
                break;

            case 1:
                // Mode 1 drops image 0 and hud sprite 15 and resets Unit.countU before its longer
                // load.
                images[0] = null;
                hudSprites[15] = null;
                Unit.countU = 0;
                loadStepCount = 41;
                hasSave = false;
                break;

            case 2:
                loadStepCount = 4;
                // In mode 2, hasSave is true only when the state queued in menuSubState is 6 or 7.
                if (menuSubState == 7 || menuSubState == 6) {
                    hasSave = true;
                } else {
                    hasSave = false;
                }
                break;
        }

        readyToDraw = true;
        clearBackground = true;
    }

    /**
     * Returns true only when the screen is active and waiting for input. When menuIndex2 is
     * nonzero, key 11 or key 5 must also be held; when it is 0, any call proceeds.
     */
    private static boolean checkFire() {
        if (active && awaitingInput) {
            if ((menuIndex2 != 0 && !MathUtil.isKeyHeld(11)) && !MathUtil.isKeyHeld(5)) {
                // Input is flushed on every path so the same press is not handled again on the
                // next frame.
                MathUtil.flushInput();
                return false;
            }

            // Queues the stored state as the next one and clears menuSubState to -1, so a second
            // call cannot queue it again; active is cleared for the same reason.
            exitDelay = 10;
            scheduleState(menuSubState);
            active = false;
            menuSubState = -1;
            MathUtil.flushInput();

            return true;
        }
        MathUtil.flushInput();
        return false;
    }

    // Each record is little-endian 16-bit values: a 5-value header whose fifth value
    // (bytes 8..9) is the body length, followed by that many body values.
    private static void loadTileTable(byte[] data) {
        int pos = 0;
        // The two fixed units are created before any records, so they always exist even when data
        // is empty.
        camera = Unit.create(new int[] { 3, -1, 0, 0, 0 });
        Unit.create(new int[] { -2, -3, 0, 0, 0 });
        // Data must hold only whole records. A record cut short, or fewer than 10 bytes left for a
        // header, makes the reads run past the array and throw.
        while (pos < data.length) {
            int count;
            // count is the header plus the body. For example, bytes 8..9 of 0x03, 0x00 give a body
            // length of 3, so count is 8 values and the record uses 16 bytes.
            int v[] = new int[count = ((data[pos + 8 + 1] & 0xFF) << 8 | data[pos + 8] & 0xFF) + 5];
            for (int k = 0; k < count; k++) {
                // The low byte comes first, and each byte is masked with 0xFF so it is not
                // sign-extended. For example, bytes 0x34, 0x12 give 0x1234.
                v[k] = (data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF;
                pos += 2;
            }

            Unit.create(v);
        }

        // This lookup runs only after every record is created, so the id can match a unit loaded
        // above. player must already be set, or this line throws.
        player.childB = Unit.findById(fallSpeed);
    }

    // Splits every byte into its high and low 4-bit halves.
    private static void unpackNibbles(byte[] data) {
        // The output is twice the input length, with the high half of each byte placed before its
        // low half.
        imageBuffer = new byte[data.length << 1];
        int pos = 0;
        for (int k = 0; k < data.length; k++) {
            // Shifting a negative byte sign-extends, but the mask keeps only the 4 bits. For
            // example, 0xA7 (-89 as a byte) gives -6 >> 0, masked to 10, then 7.
            imageBuffer[pos++] = (byte) (data[k] >> 4 & 15);
            imageBuffer[pos++] = (byte) (data[k] & 15);
        }
    }
}
