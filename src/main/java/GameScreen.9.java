import javax.microedition.lcdui.Image;

/**
 * Menu and in-game screen handlers, all driven through shared static state; the state numbers
 * passed to scheduleState pick the next handler.
 */
public final class GameScreen extends MathUtil implements Updatable, Renderable {

    public static int hudRowY;
    public static int elapsedTicks2;
    public static int frameCount;
    public static int scrollOffset2;
    public static int cursor;
    public static int menuSubState;
    public static int menuIndex2;
    public static boolean awaitingInput;
    public static int lastKey = -1;
    public static boolean inputReady = true;
    public static boolean hideHint = false;
    public static boolean gameOver = false;
    public static int chargeLevel;
    public static int cursorX2;
    public static String hintText;
    public static int cursorY;
    public static int[] flags = new int[8];
    public static int[] entryList = new int[20];
    public static int selectedIndex;
    public static int scrollOffset;
    public static int itemCount;
    public static int grenadeCount;
    public static int loadedCount;
    public static int bestTime = 9999;
    public static final int[][] levelTable = {{0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32}, {6, 34, 33}, {7, -1, 34}, {8, -1, 57} };
    public static final int[] nextLevelTable = {-1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1 };
    public static final int[] barWidthTable;
    public static final int[] ammoColors;
    public static final int[] mainMenuItems;
    public static final int[] frameLengths;
    public static final int[] continueItems;
    static int cachedWidth;
    static int cachedHeight;
    static int cinematicCount;
    static int entryCount;
    static short[] charMap;
    static int animFrame;
    static int animDelay;
    static int animTimer;
    public static int flagBits;
    public static int screenMode;
    public static boolean needsReload;
    public static boolean hasSave;
    public static int introPhase;
    public static Image[] images;
    public static Sprite2[] hudSprites;
    public static String dialogTitle;
    public static int score;
    public static int energy;
    public static int exitDelay;
    public static int displayScore;
    public static int currentScore;
    public static int currentTrack;
    public static boolean animating;
    public static boolean alternateMode;
    public static boolean blinkPending;
    public static int levelIndex;
    public static Unit player;
    public static int difficulty;
    public static int levelBonus;
    public static boolean inTransition;
    public static byte[] saveData;
    public static int hudOffsetX;
    public static int listMax;
    public static String currentMessage;
    public static String currentItem;
    public static short[] messageShorts;
    public static boolean needsRedraw;
    public static final int[] buttonW;
    static boolean redrawAll;
    static int menuIndex;
    public static int fadeStep;
    public static int fadeTarget2;
    public static int fadeMax;

    // Screen handlers: event 0 enters, 1 updates, 2 paints, 3 leaves.
    private static void runMainMenu(final int event) throws Exception {
        if (event == 0) {
            resetKeys();
            GameScreen.inputReady = false;
            showOption(2, 0, false);
            bestTime = -999;
            // Difficulty 0 means no game has been set up. Later code uses difficulty - 1 as a row
            // index, so the valid range is 1..3.
            if (difficulty == 0) {
                ++difficulty;
            }
            findUnlockedCount();
            GameScreen.redrawAll = true;
        }
        if (event == 3) {
            // Each menu stores its selection on leave in a flags slot. Here it is slot 5; the list
            // menus use the slot matching their setList id.
            GameScreen.flags[5] = GameScreen.menuIndex;
        }
        if (event == 1) {
            if (MathUtil.getKeyPressed() != -1) {
                inputReady = true;
            }
            int key;
            // Confirm and back keys are dropped until getKeyPressed has reported a key since
            // entry, which cleared inputReady. A key still held from the previous screen therefore
            // cannot fire here.
            if (((key = getKeyAction()) == 18 || key == 19 || key == 11 || key == 18) && !GameScreen.inputReady) {
                key = -1;
            }
            final int prevIndex = GameScreen.menuIndex;
            // Keys 18, 5 and 11 select and 19 goes back. 4 or 12 moves down and 3 or 10 moves up.
            if (key == 18 || key == 5 || key == 11) {
                // A row is playable when its column 1 is -1 or that save byte is nonzero. For
                // example, row 1 {1, 29, 56} needs saveData[29] != 0.
                if (GameScreen.levelTable[GameScreen.menuIndex][1] == -1 || GameScreen.saveData[GameScreen.levelTable[GameScreen.menuIndex][1]] != 0) {
                    GameScreen.levelIndex = GameScreen.levelTable[GameScreen.menuIndex][0];
                    inTransition = true;
                    levelBonus = 0;
                    alternateMode = false;
                    menuIndex2 = 1;
                    setFrameCount(GameScreen.frameCount);
                    menuSubState = 17;
                    cursor = 1;
                    scheduleState(4);
                }
            }
            else if (key == 19) {
                scheduleState(6);
            }
            else if (key == 4 || key == 12) {
                // This list stops at both ends and does not wrap.
                if (GameScreen.menuIndex < GameScreen.itemCount - 1) {
                    ++GameScreen.menuIndex;
                    if (GameScreen.menuIndex >= GameScreen.itemCount) {
                        GameScreen.menuIndex = GameScreen.itemCount - 1;
                    }
                }
            }
            else if ((key == 3 || key == 10) && GameScreen.menuIndex > 0) {
                --GameScreen.menuIndex;
                if (GameScreen.menuIndex < 0) {
                    GameScreen.menuIndex = 0;
                }
            }
            if (prevIndex != GameScreen.menuIndex) {
                GameScreen.redrawAll = true;
                // The soft-key option is switched by the same locked test used for selection, so
                // it always matches what select would do.
                if (GameScreen.levelTable[GameScreen.menuIndex][1] != -1 && GameScreen.saveData[GameScreen.levelTable[GameScreen.menuIndex][1]] == 0) {
                    showOption(2, -1, false);
                }
                else {
                    showOption(2, 0, false);
                }
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
        		GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 84, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                GameScreen.hudSprites[3].setPalette(5);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(getText(95)).append(" ").append(GameScreen.menuIndex + 1).toString(), 10, 19, 6);
                drawHeader(GameScreen.graphics);
                GameScreen.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                GameScreen.redrawAll = false;
            }
            // Scroll arrows are drawn only when there is a neighbour on that side.
            if (GameScreen.menuIndex > 0) {
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 73, 9, 30, 0);
            }
            if (GameScreen.menuIndex < GameScreen.itemCount - 1) {
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 66, 120, 30, 0);
            }
        }
    }

    private void runContinueMenu(final int event) throws Exception {
        if (event == 0) {
            setList(1, GameScreen.continueItems, 6);
            showOption(2, 0, false);
            if (difficulty == 0) {
                // With no game chosen, entry 56 (the 0x38 difficulty row) is removed from the
                // list.
                removeEntry(56, false);
            }
        }
        if (event == 3) {
            GameScreen.flags[1] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (gameOver) {
                gameOver = false;
                GameScreen.redrawAll = true;
                // This branch runs once when the confirm dialog closes. cursorX2 holds the
                // dialog's text id as passed to showConfirmDialog. Id 66 acts only when cursorY is
                // 1, while id 67 acts on any answer.
                if (cursorX2 == 66 && cursorY == 1) {
                    rebuildSaveData();
                    showPrompt(67);
                }
                else if (cursorX2 == 67) {
                    scheduleState(3);
                    return;
                }
                return;
            }
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                // The low 28 bits of an entry hold its text id, and the top 4 bits are masked off
                // before comparing.
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x19) {
                    // loadedCount tells the next menu which setting it edits: 1 is sound and 2 is
                    // the display flag. flags[2] is set to 0 when the setting is on and 1 when it
                    // is off.
                    GameScreen.flags[2] = (isSoundEnabled() ? 0 : 1);
                    loadedCount = 1;
                    scheduleState(9);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x40) {
                    GameScreen.flags[2] = (isDisplayFlag() ? 0 : 1);
                    loadedCount = 2;
                    scheduleState(9);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x38) {
                    // Difficulty 1..3 maps to rows 0..2 of the profile list, which uses slot 6.
                    // loadedCount 2 marks a change to a running game rather than a new game.
                    GameScreen.flags[6] = GameScreen.difficulty - 1;
                    loadedCount = 2;
                    scheduleState(14);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x3F) {
                    showConfirmDialog(66, 0, true);
                }
            }
            else if (key == 19) {
                scheduleState(6);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
                GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                if (!hideHint) {
                    GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 71, getScreenWidth() >> 1, 65, 0);
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(48), getScreenWidth() >> 1, 15, 3);
                    drawItemList(GameScreen.graphics, 70);
                }
                GameScreen.redrawAll = false;
            }
            if (!hideHint) {
                drawScrollMarkers(70);
            }
        }
    }

    private void runModeMenu(final int event) throws Exception {
        if (event == 0) {
            setList(2, GameScreen.mainMenuItems, 6);
            showOption(2, 0, false);
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                // 0x1E switches the setting on and 0x1F switches it off. Save byte 1 holds sound
                // and byte 3 holds the display flag. Any other loadedCount changes nothing but
                // still returns to state 8.
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1E) {
                    switch (loadedCount) {
                        case 1: {
                            setSoundFlag(true);
                            writeSaveByte(1, 1);
                            playCinematicTrack(0, 0, true);
                            break;
                        }
                        case 2: {
                            setDisplayFlag(true);
                            writeSaveByte(3, 1);
                            forwardToDisplay(300);
                            break;
                        }
                    }
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1F) {
                    switch (loadedCount) {
                        case 1: {
                            stopTrack(0);
                            setSoundFlag(false);
                            writeSaveByte(1, 0);
                            break;
                        }
                        case 2: {
                            setDisplayFlag(false);
                            writeSaveByte(3, 0);
                            break;
                        }
                    }
                }
                // Both a choice and back return to state 8.
                scheduleState(8);
            }
            else if (key == 19) {
                scheduleState(8);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
                GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                GameScreen.hudSprites[3].setPalette(0);
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 71, getScreenWidth() >> 1, 65, 0);
                switch (loadedCount) {
                    case 1: {
                        GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(25), getScreenWidth() >> 1, 15, 3);
                        break;
                    }
                    case 2: {
                        GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(64), getScreenWidth() >> 1, 15, 3);
                        break;
                    }
                }
                drawItemList(GameScreen.graphics, 70);
                GameScreen.redrawAll = false;
            }
            drawScrollMarkers(70);
        }
    }

    private void runGameSetup(final int event) throws Exception {
        if (event == 0) {
            resetKeys();
            GameScreen.inputReady = false;
            setList(3, GameScreen.ammoColors, 2);
            showOption(2, 0, false);
            if (hudRowY != 12) {
                stopTrack(1);
            }
            if (player != null) {
                // The player's current count, actionQueue[2], is written back into the ammoLeft
                // slot for actionQueue[0] before the menu opens.
                Unit.ammoLeft[player.actionQueue[0]] = player.actionQueue[2];
            }
            // Entry 52 (0x34) leads to nextLevelTable. It is removed when that table holds -1,
            // since choosing it would otherwise set levelIndex to -1 and index levelTable out of
            // bounds.
            if (inTransition || GameScreen.nextLevelTable[GameScreen.levelIndex] < 0) {
                removeEntry(52, true);
            }
        }
        if (event == 3) {
            GameScreen.inputReady = true;
            // Bit 2 of flagBits is set every time this menu closes.
            GameScreen.flagBits |= 2;
            GameScreen.flags[3] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (MathUtil.getKeyPressed() != -1) {
                inputReady = true;
            }
            if (gameOver) {
                gameOver = false;
                // Id 73 restarts from the last save, id 75 moves on to the next level and id 35
                // quits. Each acts only when cursorY is 1.
                if (cursorX2 == 73 && cursorY == 1) {
            		try{
            			Unit.resetAll();
            			Unit.restoreDefaults();
            		}catch(Exception e){}
                    GameScreen.flags[0] = 0;
                    menuIndex2 = 3;
                    cursor = 2;
                    menuSubState = 6;
                    // big-endian int stored in save bytes 24..27
                    GameScreen.displayScore = GameScreen.currentScore = ((GameScreen.saveData[24] & 0xFF) << 24 | (GameScreen.saveData[25] & 0xFF) << 16 | (GameScreen.saveData[26] & 0xFF) << 8 | (GameScreen.saveData[27] & 0xFF));
                    if (Unit.aiming) {
                    	// After this both names refer to the same array, so later writes through
                    	// ammoLeft also change ammoMax.
                    	Unit.ammoLeft = Unit.ammoMax;
                    	Unit.aiming = false;
                    }
                    scheduleState(4);
                    return;
                }
                else if (cursorX2 == 75 && cursorY == 1) {
                    // For example, levels 1..6 all lead to 7. Column 0 of each levelTable row
                    // equals its row index, so menuIndex follows levelIndex.
                    GameScreen.levelIndex = GameScreen.nextLevelTable[GameScreen.levelIndex];
                    GameScreen.menuIndex = GameScreen.levelTable[GameScreen.levelIndex][0];
                    menuIndex2 = 3;
                    cursor = 3;
                    menuSubState = 17;
                    alternateMode = false;
                    scheduleState(4);
                    return;
                }
                else if (cursorX2 == 35 && cursorY == 1) {
                    quit();
                    return;
                }
                GameScreen.redrawAll = true;
                return;
            }
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 19 || key == 11 || key == 18) {
                if (!GameScreen.inputReady) {
                    key = -1;
                }
            }
            if (key == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x47) {
                	if (player != null && player.actionQueue != null) {
                		// Slots 5 and 6 of both arrays are cleared on resume. The null check
                		// covers a menu opened with no player.
                		player.actionQueue[5] = (player.actionQueue[6] = 0);
                		player.altSpriteData[5] = (player.altSpriteData[6] = 0);
                	}
                    scheduleState(17);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x30) {
                    GameScreen.flags[1] = 0;
                    scheduleState(11);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x31) {
                    scheduleState(13);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x28) {
                    showConfirmDialog(73, 0, true);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x36) {
                    showConfirmDialog(35, 0, true);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x34) {
                    showConfirmDialog(75, 0, true);
                }
            }
            else if (key == 19) {
                scheduleState(17);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
            	// With the list hidden, the full frame is redrawn instead of the score.
            	if (hideHint) needsRedraw = true;
            	renderFrame();
                clearScreen();
                if (!hideHint) drawScore(GameScreen.graphics);
                GameScreen.redrawAll = false;
            }
            if (!hideHint) drawSelectionList(GameScreen.graphics, 93);
        }
    }

    private void runSaveMenu(final int event) throws Exception {
        if (event == 0) {
            setList(1, GameScreen.continueItems, 2);
            // In game, 63 (0x3F, the reset confirm) and 56 (0x38, difficulty) are dropped, leaving
            // only sound and display.
            removeEntry(63, true);
            removeEntry(56, true);
            showOption(2, 0, false);
        }
        if (event == 3) {
            GameScreen.flags[1] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x19) {
                    GameScreen.flags[2] = (isSoundEnabled() ? 0 : 1);
                    loadedCount = 1;
                    scheduleState(12);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x40) {
                    GameScreen.flags[2] = (isDisplayFlag() ? 0 : 1);
                    loadedCount = 2;
                    scheduleState(12);
                }
            }
            else if (key == 19) {
                scheduleState(10);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
            	renderFrame();
                clearScreen();
                drawScore(GameScreen.graphics);
                GameScreen.redrawAll = false;
            }
            drawSelectionList(GameScreen.graphics, 93);
        }
    }

    private void runDifficultyMenu(final int event) throws Exception {
        if (event == 0) {
            setList(2, GameScreen.mainMenuItems, 2);
            showOption(2, 0, false);
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1E) {
                    switch (loadedCount) {
                        case 1: {
                            setSoundFlag(true);
                            writeSaveByte(1, 1);
                            // Unlike the same choice in the mode menu, this one plays track 1 with
                            // arguments 7 and false.
                            playCinematicTrack(1, 7, false);
                            break;
                        }
                        case 2: {
                            setDisplayFlag(true);
                            writeSaveByte(3, 1);
                            forwardToDisplay(300);
                            break;
                        }
                    }
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1F) {
                    switch (loadedCount) {
                        case 1: {
                            setSoundFlag(false);
                            writeSaveByte(1, 0);
                            break;
                        }
                        case 2: {
                            setDisplayFlag(false);
                            writeSaveByte(3, 0);
                            break;
                        }
                    }
                }
                scheduleState(11);
            }
            else if (key == 19) {
                scheduleState(11);
            }
            
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
                renderFrame();
                clearScreen();
                drawScore(GameScreen.graphics);
                GameScreen.redrawAll = false;
            }
            drawSelectionList(GameScreen.graphics, 96);
            switch (loadedCount) {
                case 1: {
                    // The setting's name is redrawn every frame over the list, on top of
                    // drawSelectionList.
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(25), 37, 68, 17);
                    break;
                }
                case 2: {
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(64), 37, 68, 17);
                    break;
                }
            }
        }
    }

    private void runLevelSelect(final int event) throws Exception {
        if (event == 0) {

            showOption(2, -1, false);
            GameScreen.selectedIndex = 0;
            // The count is set to 9 and then reduced to 8, so indices 0..7 wrap modulo 8.
            GameScreen.itemCount = 9;
            
            bestTime = -999;
            
            GameScreen.itemCount--;
        }
        if (event == 1) {
            final int key;
            if ((key = getKeyAction()) == 19) {
                scheduleState(hasSave ? 6 : 10);
            }
            else if (key == 4 || key == 12) {
                GameScreen.selectedIndex = (GameScreen.selectedIndex + 1) % GameScreen.itemCount;
                // Indices 5 and 6 are skipped in both directions. Going down from 4 reaches 7, and
                // going up from 7 reaches 4. Checking 5 before 6 here, and 6 before 5 below, makes
                // one move jump both.
                if (GameScreen.selectedIndex == 5) {
                    ++GameScreen.selectedIndex;
                }
                if (GameScreen.selectedIndex == 6) {
                    ++GameScreen.selectedIndex;
                }
                GameScreen.redrawAll = true;
            }
            else if (key == 3 || key == 10) {
                GameScreen.selectedIndex = (GameScreen.selectedIndex - 1 + GameScreen.itemCount) % GameScreen.itemCount;
                if (GameScreen.selectedIndex == 6) {
                    --GameScreen.selectedIndex;
                }
                if (GameScreen.selectedIndex == 5) {
                    --GameScreen.selectedIndex;
                }
                GameScreen.redrawAll = true;
            }
            if (GameScreen.redrawAll) {
                // Titles use text id 77 + 2 * index and descriptions use the next id. For example,
                // index 3 uses ids 83 and 84.
                currentItem = getText(77 + (GameScreen.selectedIndex << 1) + 1);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
            	if (hasSave) {
            		GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                } else {
                	renderFrame();
                	clearScreen();
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(68), getScreenWidth() >> 1, 3, 3);
                }

                // The text is measured before wrapping, as the other screens also do before
                // wrapText.
                GameScreen.hudSprites[2].measureText(currentItem);
                messageShorts = GameScreen.hudSprites[2].wrapText(currentItem, 118);
                needsRedraw = true;
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 83, getScreenWidth() >> 1, 65, 0);
                GameScreen.hudSprites[3].setPalette(0);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(49), getScreenWidth() >> 1, 15, 3);
                GameScreen.hudSprites[3].setPalette(2);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(77 + (GameScreen.selectedIndex << 1)), getScreenWidth() >> 1, 32, 3);
                
                if (GameScreen.selectedIndex == 4) {
                    final int length = GameScreen.barWidthTable.length;
                    // The shift binds after the subtraction, which centres the icons 20 px apart.
                    // With width 176 and 4 icons, startX = (176 - 60) >> 1 = 58, giving icons at
                    // 58, 78, 98 and 118.
                    int startX = getScreenWidth() - (length - 1) * 20 >> 1;
                    for (int i = 0; i < length; ++i) {
                        Unit.sprites[2].drawFrame(GameScreen.graphics, GameScreen.barWidthTable[i], startX, 47, 0);
                        startX += 20;
                    }
                    GameScreen.hudSprites[2].setPalette(0);
                    GameScreen.hudSprites[2].drawWrappedText(GameScreen.graphics, currentItem, messageShorts, getScreenWidth() >> 1, 84, 0, 9999, 3);
                }
                else {
                    GameScreen.hudSprites[2].setPalette(0);
                    GameScreen.hudSprites[2].drawWrappedText(GameScreen.graphics, currentItem, messageShorts, getScreenWidth() >> 1, 70, 0, 9999, 3);
                }
                // The counter ignores the skipped indices. Indices 0..4 show 1..5 and index 7
                // shows 6, out of itemCount - 2 = 6.
                if (GameScreen.selectedIndex > 5) {
                	GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(GameScreen.selectedIndex - 1).append(" / ").append(GameScreen.itemCount - 2).toString(), getScreenWidth() >> 1, Renderable.bottomY + 0, 3);
                }
                else {
                	GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(GameScreen.selectedIndex + 1).append(" / ").append(GameScreen.itemCount - 2).toString(), getScreenWidth() >> 1, Renderable.bottomY + 0, 3);
                }
                GameScreen.redrawAll = false;
            }
            GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 73, (getScreenWidth() >> 1) - 50, 30, 0);
            GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 66, (getScreenWidth() >> 1) + 50, 30, 0);
        }
    }

    private void runProfileMenu(final int event) throws Exception {
        if (event == 0) {
            setList(6, GameScreen.frameLengths, 6);
            showOption(2, 0, false);
        }
        if (event == 3) {
            GameScreen.flags[6] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (gameOver) {
                gameOver = false;
                GameScreen.redrawAll = true;
                scheduleState(8);
            }
            else {
                moveSelection();
                int key;
                if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                    if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x39) {
                        GameScreen.difficulty = 1;
                    }
                    else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x3A) {
                        GameScreen.difficulty = 2;
                    }
                    else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x3B) {
                       GameScreen. difficulty = 3;
                    }
                    
                    if (loadedCount == 2) {
                        inTransition = false;
                        saveState();
                        dialogTitle = getText(62);
                        // Texts 0x39..0x3B name difficulties 1..3. For example, difficulty 2 uses
                        // 0x3A.
                        dialogTitle = fillPlaceholder(dialogTitle, getText(0x39 + (GameScreen.difficulty - 1)));
            			showText(dialogTitle);
                    }
                    else {
                        GameScreen.levelIndex = 0;
                        inTransition = false;
                        levelBonus = 0;
                        // rebuildSaveData overwrites difficulty, so the chosen value is saved
                        // around it.
                        final int savedDifficulty = GameScreen.difficulty;
                        rebuildSaveData();
                        GameScreen.difficulty = savedDifficulty;
                        // Save byte 55 holds levelBonus, which is always 0 on this path.
                        GameScreen.saveData[55] = (byte) levelBonus;
                        inTransition = false;
                        saveState();
                        alternateMode = false;
                        menuIndex2 = 1;
                        setFrameCount(GameScreen.frameCount);
                        menuSubState = 17;
                        cursor = 1;
                        scheduleState(4);
                    }
                }
                else if (key == 19) {
                    if (loadedCount == 2) {
                        scheduleState(8);
                    }
                    else {
                        // Backing out of a new game clears difficulty to 0, the value meaning no
                        // game chosen.
                        if (loadedCount == 1) {
                        	difficulty = 0;
                        }
                        GameScreen.flags[0] = 0;
                        scheduleState(6);
                    }
                }
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
                GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                if (!hideHint) {
                    GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 71, getScreenWidth() >> 1, 65, 0);
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText((loadedCount == 2) ? 56 : 42), getScreenWidth() >> 1, 15, 3);
                    GameScreen.hudSprites[3].setPalette(0);
                   	dialogTitle = getText(0x3D);
                    GameScreen.hudSprites[3].measureText(dialogTitle);
                    score = GameScreen.hudSprites[3].measuredSize;
                    messageShorts = GameScreen.hudSprites[3].wrapText(dialogTitle, 150);
                    GameScreen.hudSprites[3].drawWrappedText(GameScreen.graphics, dialogTitle, messageShorts, getScreenWidth() >> 1, 40, 0, 999, 3);
                    drawItemList(GameScreen.graphics, 84);
                }
                GameScreen.redrawAll = false;
            }
            if (!hideHint) {
                drawScrollMarkers(84);
            }
        }
    }

    private static void runAboutScreen(final int event) throws Exception {
        if (event == 0) {
            dialogTitle = getText(141);
            // MIDlet-Version is read from the application descriptor at run time.
            dialogTitle = fillPlaceholders(dialogTitle, new String[] {MathUtil.midlet.getAppProperty("MIDlet-Version"), getText(142), "\\0Alex Carter",
                    								"\\0Sam Rivers\n\\0Jordan Blake\n\\0Morgan Ellis\n\\0Casey Brooks\n\\0Taylor Reed\n\\0Jamie Fox" }
                    );
            showOption(2, -1, false);
            GameScreen.hudSprites[3].measureText(dialogTitle);
            score = GameScreen.hudSprites[3].measuredSize;
            currentMessage = dialogTitle;
            messageShorts = GameScreen.hudSprites[3].wrapText(currentMessage, ScrollData.lineWidth);
            hudOffsetX = 0;
            // listMax ends as the index of the last page break not above messageShorts[0]. For
            // example, breaks {0, 9, 18, 27} with 20 give 2, so there are pages 0..2 and the
            // counter shows "x / 3".
            for (listMax = 0; listMax < ScrollData.pageBreaks.length && ScrollData.pageBreaks[listMax] <= messageShorts[0]; ++listMax) {}
            --listMax;
        }
        if (event == 1) {
            final int key;
            if ((key = getKeyPressed()) == 19) {
                scheduleState(6);
            }
            else if (isKeyDown(12) || isKeyDown(4)) {
                if (hudOffsetX < listMax) {
                    ++hudOffsetX;
                }
            }
            else if ((isKeyDown(10) || isKeyDown(3)) && hudOffsetX > 0) {
                --hudOffsetX;
            }
        }
        if (event == 2) {
           setColor(0);
           fillArea(0, 0, getScreenWidth(), getScreenHeight());
            GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(51), getScreenWidth() >> 1, 12, 3);
            // The text is clipped to the top 122 rows. The clip is reset before the arrows and the
            // counter at y 114 are drawn.
            clipArea(0, 0, getScreenWidth(), 122);
            // Page hudOffsetX draws lines pageBreaks[n] up to pageBreaks[n + 1]. This reads one
            // entry past hudOffsetX, so hudOffsetX must stay at most listMax.
            GameScreen.hudSprites[3].drawWrappedText(GameScreen.graphics, currentMessage, messageShorts, getScreenWidth() >> 1, getScreenHeight() >> 1, ScrollData.pageBreaks[hudOffsetX], ScrollData.pageBreaks[hudOffsetX + 1] - ScrollData.pageBreaks[hudOffsetX], 3);
            clipArea(0, 0, getScreenWidth(), getScreenHeight());
            if (hudOffsetX < listMax) {
                // 0xFFFF00; the down arrow shows only when more pages follow.
                setColor(16776960);
                GameScreen.graphics.fillTriangle(ScrollData.arrowPoints[0], ScrollData.arrowPoints[1], ScrollData.arrowPoints[2], ScrollData.arrowPoints[3], ScrollData.arrowPoints[4], ScrollData.arrowPoints[5]);
            }
            if (hudOffsetX > 0) {
                setColor(16776960);
                GameScreen.graphics.fillTriangle(ScrollData.arrowPoints[6], ScrollData.arrowPoints[7], ScrollData.arrowPoints[8], ScrollData.arrowPoints[9], ScrollData.arrowPoints[10], ScrollData.arrowPoints[11]);
            }
            GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(hudOffsetX + 1).append(" / ").append(listMax + 1).toString(), getScreenWidth() >> 1, 114, 3);
        }
    }

    private void runLoadingScreen(final int event) throws Exception {

        if (event == 0) {
            showOption(-2, -1, false);
            cursor = 4;

            // When hudRowY is 10 or 21, track 0 is resumed and currentTrack and introPhase are
            // kept. Otherwise the level's track comes from buttonW.
            if (hudRowY == 10 || hudRowY == 21) {
            	resumeTrack(0);
            }
            else {
            	currentTrack = GameScreen.buttonW[GameScreen.levelIndex];
            	introPhase = 0;
            }
            playCinematicTrack(0, currentTrack, true);
            needsReload = false;
        }
        if (event == 1) {
            
            if (exitDelay > 0) {
            	--exitDelay;
            }
            // The back key works only once exitDelay reaches 0. needsReload lets the repaintAll
            // exit fire only once per entry, and entry clears it.
            if ((getKeyPressed() == 19 && exitDelay <= 0) || (MathUtil.repaintAll && !needsReload)) {
            	needsReload = true;
            	pauseTrack(0);
            	pauseTrack(1);
                resetKeys();
                GameScreen.flags[3] = 0;
                scheduleState(10);
            }
            else {
            	updateFrame();
            	// Phase 1 starts a fade and phase 2 waits for fadeStep -1. Phases 3..9 advance one
            	// per update. Phase 10 ends the cinematic tracks and starts a second fade, and
            	// phase 11 returns to 0 when it finishes.
            	if (introPhase > 0 || animating) {
            		if (introPhase == 1) {
            			fadeStep = 6;
            			fadeTarget2 = 12;
            			fadeMax = 12;
            			introPhase = 2;
            		}
            		else if (introPhase == 2) {
            			if (GameScreen.fadeStep == -1) {
            				GameScreen.fadeStep = 1;
            				++GameScreen.introPhase;
            			}
            		}
            		else if (introPhase == 10) {
            			endCinematicTracks();
            			fadeStep = 5;
            			fadeTarget2 = 12;
            			fadeMax = 12;
            			++introPhase;
            		}
            		else if (introPhase == 11) {
            			if (GameScreen.fadeStep == -1) {
            				GameScreen.introPhase = 0;
            			}
            		}
            		else {
            			++GameScreen.introPhase;
            		}
            	}
            	
            }
        }
        if (event == 2) {
        	// A pending blink skips exactly one paint.
        	if (blinkPending) {
        		blinkPending = false;
            	return;
            }
        
        	renderFrame();
            
        }
    }

    private static void runHelpScreen(final int event) throws Exception {
        if (event == 0) {
            showOption(-1, -1, false);
            stopTrack(0);
            PlayerProfile.open(getText(32), 0);
        }
        int key;
        if (event == 1) {
            // handleKey returning true closes the screen.
            if (PlayerProfile.handleKey(spriteFrameFor(key = getKeyAction()))) {
                scheduleState(6);
            }
        }
        if (event == 2) {
            PlayerProfile.paint(GameScreen.graphics);
        }
        if (event == 3) {
            // Track 0, stopped on entry, is restarted on leave.
            playCinematicTrack(0, 0, true);
        }
    }

    GameScreen(final Object first, final Object second) {
        super(first, second);
        // Key codes 50, 52, 54, 56 and 53 are the MIDP number keys 2, 4, 6, 8 and 5. They map to
        // actions 8, 10, 12, 14 and 11, so 4 and 6 act as up and down, and 5 acts as select.
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        resetState();
        elapsedTicks2 = 1;
    }

    public final void onResume() {
    	super.onResume();
        // The profile view is rebuilt with the current screen size after each resume.
        PlayerProfile.init(GloftFAR2.instance, this, getScreenWidth(), getScreenHeight());
    }

    final void restartGame() throws Exception {
        // The tick delay is set before updateScreen runs.
        MathUtil.tickDelay = 100;
        updateScreen();
    }
}
