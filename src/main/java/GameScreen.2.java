import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Staged loader, dialog and scrolling-list helper. screenMode selects the sequence: 0 loads boot
 * assets, 1 loads a level, and 2 or 3 unload one.
 */
public final class GameScreen extends MathUtil implements Updatable, Renderable {
    public static int screenMode = 0; 
    public static int loadStep; 
    public static int loadStepCount = 0; 
    public static int cursor = 0; 
    public static int menuSubState = 0; 
    public static int menuIndex2 = 0; 
    public static boolean awaitingInput = false; 
    public static int mapWidth = 0; 
    public static int mapHeight = 0; 
    public static String statusText2; 
    // Text id of the left softkey label (-1 none, -2 arrow icon)
    public static int hoverIndex = -1;
    // Text id of the right softkey label (-1 none, -2 arrow icon)
    public static int lastKey = -1; 
    public static boolean paused = false;  
    public static boolean inputReady = true;
    public static boolean hideHint = false; 
    public static boolean gameOver = false; 
    public static int cursorX = 0; 
    public static int cursorX2 = 0;
    public static String hintText;  
                
    public static int cursorY = 0; 
    public static boolean flashing = false;  
    public static int optionDefault;
    /**
     * flags[0] seeds the main menu selection, and flags[5] is copied to menuIndex.
     */
    public static int[] flags = new int[8]; 
    /**
     * Menu entry ids. A set high bit marks an entry as hidden.
     */
    public static int[] entryList = new int[20];  
                       
    public static int selectedIndex = 0;
    public static int scrollOffset = 0;
    public static int itemCount = 0;
    /**
     * Holds the number of visible rows in the list window.
     */
    public static int grenadeCount = 0; 
    public static int loadedCount = 0;  
                      
    public static final int[] defaultMenuIds = {
        70, 42, 41, 44,                                             
        48,                                             
        49,                          
        51, 54                                };   
    /**
     * Columns 1 and 2 hold saveData indices, and -1 means none.
     */
    public static final int[][] levelTable = {
        {0, 56, -1},                        
        {1, 29, 56},                        
        {2, 30, 29},                        
        {3, 31, 30},                        
        {4, 32, 31},                        
        {5, 33, 32},                        
        {6, 34, 33},                        
        {7, -1, 34},                        
        {8, -1, 57},     
    };
    
    // Runs one step of the staged loader for the current screen mode.
    private void loadStep() {
        if (GameScreen.screenMode == 0) {
            switch (GameScreen.loadStep) {
                default: {
                    break;
                }
                case 1: {
                    Sprite2.setLoadMode(2);
                    Sprite2.setLimit(0, 50);
                    Sprite2.setLimit(1, 20);
                    GameScreen.statusText2 = "OPEN FONT PACK --";
                    MathUtil.openResource("/2");
                    break;
                }
                case 2: {
                    GameScreen.statusText2 = "FONTS --";
                    // Fonts already loaded are reused, but the offset and frame are reapplied on
                    // every pass.
                    if (hudSprites[2] == null) {
                        hudSprites[2] = loadSprite(2, 3, true, true);
                    }
                    if (hudSprites[3] == null) {
                        hudSprites[3] = loadSprite(1, 1, true, false);
                    }
                    hudSprites[2].setOffset(1, -1);
                    hudSprites[2].setFrame(0);
                    break;
                }
                // Both font sprites share one character map, so step 2 must have loaded them
                // first.
                case 3: {
                    GameScreen.statusText2 = "CHARACTER MAPPING TABLE --";
                    short[] local_8_cmap = (short[])MathUtil.readObject(0);
                    hudSprites[2].setCharMap(local_8_cmap);
                    hudSprites[3].setCharMap(local_8_cmap);
                    break;
                }
                case 4: {
                    GameScreen.statusText2 = "CLOSE FONT PACK --";
                    // The font pack is closed before the sound engine opens its own resource.
                    MathUtil.closeResource();
                    loadSoundEngine();
                    break;
                }
                case 5: {
                    GameScreen.statusText2 = "LOAD SPLASH IMAGE --";
                    if (images[0] == null) {
                        MathUtil.openResource("/5");
                        byte[] local_13_packed = MathUtil.readResource(0);
                        images[0] = Image.createImage(local_13_packed, 0, local_13_packed.length);
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 6: {
                    GameScreen.statusText2 = "LOAD ARROW IMAGE --";
                    loadArrowImage();
					break;
                }
                case 7: {
                    // Every index not set below stays -1.
                    for (int local_18_i = 0; local_18_i < Unit.lookupTable.length; ++local_18_i) {
                        Unit.lookupTable[local_18_i] = -1;
                    }
                    Unit.lookupTable[4] = 0;
                    Unit.lookupTable[3] = 8;
                    Unit.lookupTable[1] = 4;
                    Unit.lookupTable[2] = 12;
                    Unit.lookupTable[12] = 0;
                    Unit.lookupTable[10] = 8;
                    Unit.lookupTable[8] = 4;
                    Unit.lookupTable[14] = 12;
                    Unit.lookupTable[9] = 2;
                    Unit.lookupTable[7] = 6;
                    Unit.lookupTable[13] = 10;
                    Unit.lookupTable[15] = 14;
                    GameScreen.statusText2 = "OPEN SPRITES PACK --";
                    MathUtil.openResource("/4");
                    GameScreen.statusText2 = "SPRITES --";
                    break;
                }
                case 8: {
                    hudSprites[4] = loadSprite(2, 1, true, true);
                    break;
                }
                case 11: {
                    hudSprites[7] = loadSprite(5, 1, true, true);
                    break;
                }
                case 12: {
                    hudSprites[8] = loadSprite(6, 1, true, true);
                    break;
                }
                case 13: {
                    hudSprites[9] = loadSprite(7, 1, true, true);
                    break;
                }
                case 16: {
                    hudSprites[12] = loadSprite(10, 1, true, true);
                    break;
                }
                case 17: {
                    hudSprites[13] = loadSprite(11, 1, true, true);
                    break;
                }
                case 18: {
                    hudSprites[14] = loadSprite(12, 1, true, true);
                    break;
                }
                // Closes the "/4" pack opened at step 7. Steps 8 to 18 read from it, and steps
                // with no case, such as 9, 10 and 14, do nothing.
                case 20: {
                    MathUtil.closeResource();
                    MathUtil.openResource("/8");
                    Unit.sprites = new Sprite2[30];
                    Unit.sprites[2] = loadSprite(2, 1, true, true);
                    Unit.sprites[21] = loadSprite(21, 1, true, true);
                    break;
                }
                case 21: {
                    GameScreen.statusText2 = "CLOSE SPRITES PACK --";
                    MathUtil.closeResource();
                    // Depends on hudSprites[9], which is loaded at step 13. loadingSprite is
                    // centred on the screen.
                    GameScreen.leftPanel = new Sprite(hudSprites[9], 0, 0);
                    GameScreen.leftPanel.setOffset(15, -1);
                    GameScreen.loadingSprite = new Sprite(hudSprites[9], MathUtil.getWidth() >> 1, MathUtil.getHeight() >> 1);
                    // The increment at the end of the method turns 23 into 24, so steps 22 and 23
                    // never run.
                    GameScreen.loadStep = 23;
                    break;
                }
                case 25: {
                    GameScreen.statusText2 = "MERC --";
                    break;
                }
                case 26: {
                    GameScreen.statusText2 = "INITIALIZE IGP --";
                    GameScreen.initTable = new int[20];
                    GameScreen.initTable[0] = 0;
                    GameScreen.initTable[1] = 21;
                    GameScreen.initTable[2] = 32;
                    GameScreen.initTable[3] = 23;
                    GameScreen.initTable[4] = 24;
                    GameScreen.initTable[5] = 25;
                    GameScreen.initTable[6] = 0;
                    GameScreen.initTable[7] = 0;
                    GameScreen.initTable[8] = 21;
                    GameScreen.initTable[9] = 0;
                    GameScreen.initTable[10] = 23;
                    GameScreen.initTable[11] = 25;
                    GameScreen.initTable[12] = 24;
                    GameScreen.initTable[13] = 0;
                    GameScreen.initTable[14] = 32;
                    GameScreen.initTable[15] = 0;
                    GameScreen.initTable[16] = 0;
                    GameScreen.initTable[17] = 0;
                    GameScreen.initTable[18] = 25;
                    GameScreen.initTable[19] = 26;
                    break;
                }
            }
        }
        else if (GameScreen.screenMode == 1) {
            switch (GameScreen.loadStep) {
                default: {
                    // Steps 6 to 34 load guns 1 to 29 while "/8", opened at step 5, stays open.
                    // Step 36 loads gun group 1 from "/9", opened at step 35.
                    if (GameScreen.loadStep > 5 && GameScreen.loadStep < 35) {
                        "load obj sprite step ".valueOf(GameScreen.loadStep - 5);
                        Unit.loadGun(GameScreen.loadStep - 5);
                        break;
                    }
                    if (GameScreen.loadStep > 35 && GameScreen.loadStep < 37) {
                        "*load char sprite step ".valueOf(GameScreen.loadStep - 35);
                        Unit.loadGunGroup(GameScreen.loadStep - 35);
                    }
                    break;
                }
                case 0: {
                    // saveState runs once, and needsInit is cleared so that later loads skip it.
                    if (GameScreen.needsInit) {
                        saveState();
                        GameScreen.needsInit = false;
                    }
                    playMusicTrack(0);
                    playMusicTrack(buttonW[GameScreen.coins]);
                    playSoundEffect(buttonW[GameScreen.levelIndex]);
                    GameScreen.saveData[53] = 0;
                    GameScreen.saveData[54] = 0;
                    Unit.initGuns();
                    break;
                }
                case 1: {
                    MathUtil.openResource("/7");
                    GameScreen.currentUnit = loadSprite(buttonY[GameScreen.levelIndex], buttonH[GameScreen.levelIndex], true, true);
                    int local_3_gunMask = buttonH[GameScreen.levelIndex];
                    int local_4_j = 0;
                    // Select the lowest frame set in the mask
                    while (local_3_gunMask >> local_4_j != 0) {
                        if ((local_3_gunMask >> local_4_j & 1) != 0) {
                            GameScreen.currentUnit.setFrame(local_4_j);
                            break;
                        }
                        local_4_j++;
                    }
                    MathUtil.closeResource();
                    break;
                }
                case 2: {
                    int local_1_xOffset = 0;
                    MathUtil.openResource(menuLabels[GameScreen.levelIndex]);
                    try {
                        GameScreen.viewWidth = MathUtil.getWidth();
                        GameScreen.viewHeight = MathUtil.getHeight();
                        // Half the view size in each axis, passed through clampValue.
                        GameScreen.cameraMinX = MathUtil.clampValue(GameScreen.viewWidth >> 1);
                        GameScreen.cameraMinY = MathUtil.clampValue(GameScreen.viewHeight >> 1);
                        Sprite.setClip(128, 98, 8, 8);
                        Sprite.initLayer(1, MathUtil.readResource(0), MathUtil.readResource(1), null, GameScreen.currentUnit, true, 16, 0, 0);
                        Sprite.setLayer(1, 0, 0);
                        int local_2_shadowW = Sprite.getLayerX(1);
                        int local_3_shadowH = Sprite.getLayerY(1);
                        GameScreen.mapWidth = Sprite.getLayerX(1);
                        GameScreen.mapHeight = Sprite.getLayerY(1);
                        byte[] local_4_data = MathUtil.readResource(3);
                        unpackNibbles(local_4_data);
                        buildTileFlags();
                        Unit.canAct = false;
                        Unit.fillShadows(local_2_shadowW, local_3_shadowH, 8, 8, GameScreen.mapData);
                        // Any exception in this block is swallowed, and the loader still advances
                        // to step 3.
                        Unit.canAct = true;
                    }
                    catch (Exception e) {
                        "Exception : ".valueOf(e.toString());
                    }
                    break;
                }
                case 3: {
                    GameScreen.player = null;
                    byte[] local_5_data = MathUtil.readResource(4);
                    loadTileTable(local_5_data);
                    break;
                }
                case 4: {
                    byte[] local_6_data = MathUtil.readResource(5);
                    loadCinematicTable(local_6_data);
                    MathUtil.closeResource();
                    break;
                }
                case 5: {
                    MathUtil.openResource("/8");
                    "load obj sprite step ".valueOf(GameScreen.loadStep - 5);
                    Unit.loadGun(GameScreen.loadStep - 5);
                    break;
                }
                case 35: {
                    MathUtil.closeResource();
                    if (Unit.defSeen[26] && Unit.blockedTiles[26]) {
                        MathUtil.openResource(loadPaths[2]);
                        for (int local_7_i = 0; local_7_i < buttonX[2]; ++local_7_i) {
                            byte[] local_8_data = MathUtil.readResource(local_7_i);
                            Unit.sprites[26].setData(local_7_i, local_8_data);
                        }
                        MathUtil.closeResource();
                    }
                    MathUtil.openResource("/9");
                    "load char sprite step ".valueOf(GameScreen.loadStep - 35);
                    Unit.loadGunGroup(GameScreen.loadStep - 35);
                    break;
                }
                case 37: {
                    MathUtil.closeResource();
                    // This case only runs at step 37, so k is always 0 here.
                    int local_3_k = GameScreen.loadStep - 37;
                    "load char mmap step ".valueOf(local_3_k);
                    if (Unit.altSeen[local_3_k] && Unit.gunInit[local_3_k]) {
                        MathUtil.openResource(loadPaths[local_3_k]);
                        for (int local_4_l = 0; local_4_l < buttonX[local_3_k]; ++local_4_l) {
                            byte[] local_5_data = MathUtil.readResource(local_4_l);
                            Unit.altSpriteDefs[local_3_k].setData(local_4_l, local_5_data);
                        }
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 39: {
                    Unit.lateUpdateAll();
                    if (Unit.sprites[21] != null) {
                        // The menu canvas is built only if sprite 21 was loaded, which happens at
                        // boot step 20 or during unload step 3.
                        GameScreen.menuCanvas = new Sprite(Unit.sprites[21], 0, 0);
                        GameScreen.menuCanvas.setOffset(1, -1);
                    }
                    initShadowTables();
                    GameScreen.bannerIndex = 0;
                    GameScreen.bannerPending = false;
                    GameScreen.bannerActive = false;
                    GameScreen.animTimer = 0;
                    GameScreen.cinematicPlaying = false;
                    GameScreen.deathTimer = 0;
                    break;
                }
                case 40: {
                    try {
                        "Lev : ".valueOf(GameScreen.levelIndex);
                        MathUtil.showMessage("/" + MathUtil.levelName(GameScreen.saveData[0]), 1, 2 + GameScreen.levelIndex);
                    }
                    catch (Exception e) {}
                    GameScreen.levelFlags = new int[2];
                    GameScreen.focusSprite = GameScreen.player;
                    GameScreen.fadeStep = 1;
                    GameScreen.fadeTarget2 = 4;
                    GameScreen.fadeMax = 5;
                    // Starts at the largest int.
                    GameScreen.ammo = Integer.MAX_VALUE;
                    GameScreen.chosenSide = 0;
                    setState(0);
                    break;
                }
            }
        }
        else if (GameScreen.screenMode == 2 || GameScreen.screenMode == 3) {
            boolean local_1_hasFonts = false;
            // Menu sub-states 6, 7 and 24 need the splash image and menu sprites reloaded after
            // the level is freed.
            if (GameScreen.menuSubState == 6 || GameScreen.menuSubState == 7) {
                local_1_hasFonts = true;
            }
            if (GameScreen.menuSubState == 24) {
                local_1_hasFonts = true;
            }
            switch (GameScreen.loadStep) {
                case 0: {
                    GameScreen.statusText2 = "ENTITIES --";
                    try {
                        Unit.tail = null;
                        Unit.clearAll();
                        GameScreen.enemies = null;
                        GameScreen.bullets = null;
                        Unit.clearStatics();
                    }
                    catch (Exception me) {}
                    break;
                }
                case 1: {
                    GameScreen.statusText2 = "SPRITES --";
                    Unit.releaseGuns();
                    break;
                }
                case 2: {
                    GameScreen.statusText2 = "TILESETS --";
                    // currentUnit must be non-null here, which holds only after a level load has
                    // set it. Layer 0 is released only when otherUnit was present.
                    GameScreen.currentUnit.release();
                    GameScreen.currentUnit = null;
                    if (GameScreen.otherUnit != null) {
                        GameScreen.otherUnit.release();
                        GameScreen.otherUnit = null;
                        Sprite.releaseLayer(0);
                    }
                    Sprite.releaseLayer(1);
                    if (GameScreen.screenMode == 3) {
                        // Mode 3 unloads and then reloads a level: the screen switches to mode 1
                        // with loadStep -1, which the increment at the end of this method turns
                        // into step 0.
                        GameScreen.screenMode = 1;
                        GameScreen.loadStep = -1;
                    }
                    GameScreen.levelFlags = null;
                    if (local_1_hasFonts) {
                        MathUtil.openResource("/5");
                        byte[] local_2_packed = MathUtil.readResource(0);
                        GameScreen.images[0] = Image.createImage(local_2_packed, 0, local_2_packed.length);
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 3: {
                    if (local_1_hasFonts) {
                        MathUtil.openResource("/4");
                        GameScreen.hudSprites[15] = loadSprite(13, 1, true, true);
                        MathUtil.closeResource();
                        MathUtil.openResource("/8");
                        Unit.sprites = new Sprite2[30];
                        Unit.sprites[2] = loadSprite(2, 1, true, true);
                        MathUtil.closeResource();
                        GameScreen.dirty = true;
                        GameScreen.needsReload = false;
                    }
                    break;
                }
            }
        }
        if (GameScreen.awaitingInput) {
            return;
        }
        // Every call advances one step unless awaitingInput is already set. Once loadStepCount is
        // reached, awaitingInput stops further steps and the post-load branch below runs once.
        GameScreen.loadStep++;
        if (GameScreen.loadStep >= GameScreen.loadStepCount) {
            GameScreen.awaitingInput = true;
            if (GameScreen.screenMode == 1 && GameScreen.alternateMode && GameScreen.inTransition == false) {
                resetLevel();
            }
            else if (GameScreen.screenMode == 1 && GameScreen.levelIndex < 10 && GameScreen.inTransition) {
                // A level entered through a transition takes its ammo from LevelData row
                // levelIndex, with column 1 for slot 8 and column 0 for slot 2.
                Unit.ammoLeft[8] = LevelData.rows[GameScreen.levelIndex][1];
                Unit.ammoLeft[2] = LevelData.rows[GameScreen.levelIndex][0];
                GameScreen.player.altSpriteData[1] = Unit.ammoLeft[2];
                GameScreen.player.altSpriteData[2] = Unit.ammoLeft[2];
                if (GameScreen.player.altSpriteData[1] > 0) {
                    GameScreen.player.altSpriteData[4] = 0;
                    GameScreen.player.altSpriteData[3] = 0;
                }
            }
            else if (GameScreen.screenMode == 1 && !GameScreen.alternateMode && !GameScreen.inTransition && GameScreen.levelIndex > 0) {
                try {
                    // A failure here leaves the save-dependent HUD as it was, and aiming is still
                    // enabled.
                    loadSaveData();
                    refreshWeaponHud();
                }
                catch (Exception e) {}
                // This assigns the reference, so afterwards ammoMax and ammoLeft are the same
                // array, and any later change to one shows in the other.
                Unit.ammoMax = Unit.ammoLeft;
                Unit.aiming = true;
            }
            System.gc();
            // Cleared once loading completes, as it is also cleared at level step 0.
            GameScreen.saveData[53] = 0;
        }
    }
    
    static Sprite2 loadSprite(int fileId, int frameMask, boolean setRegions, boolean applyClip) {
        return buildSprite(fileId, frameMask, setRegions, applyClip);
    }
    
    private static Sprite2 buildSprite(int fileId, int frameMask, boolean setRegions, boolean applyClip) {
        Sprite2 local_4_sprite = new Sprite2();
        byte[] local_5_data;
        // An empty resource yields null, and no sprite is built. Each set bit of frameMask gets a
        // frame region. For example, mask 5 (binary 101) sets regions for frames 0 and 2. File 13
        // on level 2 uses region 1 only.
        if ((local_5_data = MathUtil.readResource(fileId)).length > 0) {
            local_4_sprite.load(local_5_data, 0);
            if (fileId == 13 && GameScreen.levelIndex == 2 && setRegions) {
                local_4_sprite.setFrameRegion(1, 0, -1, -1);
            }
            else {
                int local_6_i = 0;
                while (frameMask >> local_6_i != 0) {
                    if ((frameMask >> local_6_i & 1) != 0 && setRegions) {
                        local_4_sprite.setFrameRegion(local_6_i, 0, -1, -1);
                    }
                    local_6_i++;
                }
            }
            // finish runs only when both flags are set.
            if (setRegions && applyClip) {
                local_4_sprite.finish();
            }
            return local_4_sprite;
        }
        return null;
    }
    
    private static void loadSoundEngine() {
        GameScreen.statusText2 = "-- LOAD SOUND ENGINE --";
        try {
            MathUtil.openSoundResource("/0");
            Sprite.setVolume(22);
            Sprite.setMasterVolume(100);
            // An exception aborts the remaining sound loads without a report.
            int local_1_i = 0;
            while (local_1_i < IndexTable.indices.length) {
                Sprite.loadSound("/3", IndexTable.indices[local_1_i]);
                local_1_i++;
            }
        }
        catch (Exception e) {
            return;
        }
    }
    
    private static void playSoundEffect(int soundId) {
        try {
            Sprite.loadSound("/3", soundId);
        }
        catch (Exception ex) {}
    }
    
    private static void playMusicTrack(int trackIndex) {
        try {
            Sprite.playTrack(trackIndex);
        }
        catch (Exception ex) {
            ;
        }
    }
    
    private static void loadArrowImage() {
        int local_0_imageId = -1;
        int local_1_choice = PlayerProfile.getChoice();
        if (local_1_choice == 0) {
            local_0_imageId = 44;
        }
        else if (local_1_choice == 1) {
            local_0_imageId = 45;
        }
        else if (local_1_choice == 2) {
            local_0_imageId = 46;
        }
        // For any other choice nothing is loaded, and images[1] keeps its previous value. Resource
        // entry 2 is used when the widest glyph exceeds 65, otherwise entry 1.
        if (local_0_imageId > 0) {
            MathUtil.openResource("/5");
            GameScreen.hudSprites[3].setText(getText(local_0_imageId).toUpperCase());
            byte[] local_2_data = MathUtil.readResource(Sprite2.getMaxWidth() > 65 ? 2 : 1);
            GameScreen.images[1] = Image.createImage(local_2_data, 0, local_2_data.length);
            MathUtil.closeResource();
        }
    }
    
    /**
     * The first argument sets the right softkey (lastKey), the second sets the left softkey
     * (hoverIndex).
     */
    private static void setPrompts(int left, int middle, boolean isPause) {
        GameScreen.hoverIndex = middle;
        GameScreen.lastKey = left;
        GameScreen.paused = isPause;
    }
    
    private static void drawPrompts(Graphics g) {
        if (GameScreen.paused) {
            MathUtil.setColor(-16777216);
            // A 20-pixel bar along the bottom edge sits behind the softkey labels.
            MathUtil.fillRect(0, MathUtil.getHeight() - 20, MathUtil.getWidth(), 20);
        }
        if (GameScreen.hudSprites[3] != null) {
            GameScreen.hudSprites[3].setFrame(0);
            if (GameScreen.hoverIndex != -1) {
                if (GameScreen.hoverIndex == -2) {
                    GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 13, 0, MathUtil.getHeight(), 0);
                }
                else {
                    GameScreen.hudSprites[3].drawText(g, getText(GameScreen.hoverIndex), 2, MathUtil.getHeight() - 1, 36);
                }
            }
            if (GameScreen.lastKey != -1) {
                if (GameScreen.lastKey == -2) {
                    GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 12, MathUtil.getWidth(), MathUtil.getHeight(), 0);
                }
                else {
                    GameScreen.hudSprites[3].drawText(g, getText(GameScreen.lastKey), MathUtil.getWidth() - 2, MathUtil.getHeight() - 1, 40);
                }
            }
        }
    }
    
    private static void showPrompt(int textId) {
        GameScreen.cursorX = 0;
        GameScreen.cursorX2 = textId;
        GameScreen.hintText = getText(textId);
        // Text is fitted to width 99 before display. cursorX 0 marks a message-only dialog, and
        // cursorX2 holds the text id, or -1 for raw text.
        GameScreen.dialogTitle = GameScreen.hudSprites[3].fitText(GameScreen.hintText, 99);
        GameScreen.hudSprites[3].setText(GameScreen.dialogTitle);
        GameScreen.redrawAll = true;
        GameScreen.hideHint = true;
    }
    
    private static void showText(String text) {
        GameScreen.cursorX = 0;
        GameScreen.cursorX2 = -1;
        GameScreen.hintText = text;
        GameScreen.dialogTitle = GameScreen.hudSprites[3].fitText(GameScreen.hintText, 99);
        GameScreen.hudSprites[3].setText(GameScreen.dialogTitle);
        GameScreen.redrawAll = true;
        GameScreen.hideHint = true;
    }
    
    private static void showOption(int textId, int value, boolean busy) {
        // cursorX 1 marks a two-choice dialog, and value is both the initial and the skip-restored
        // choice.
        GameScreen.cursorX = 1;
        GameScreen.flashing = busy;
        GameScreen.cursorX2 = textId;
        GameScreen.hintText = getText(textId);
        GameScreen.cursorY = value;
        GameScreen.optionDefault = value;
        GameScreen.dialogTitle = GameScreen.hudSprites[3].fitText(GameScreen.hintText, 99);
        GameScreen.hudSprites[3].setText(GameScreen.dialogTitle);
        GameScreen.redrawAll = true;
        GameScreen.hideHint = true;
    }
    
    private static void pollOptionInput() {
        int local_0_key;
        // Keys 18, 19 and 11 are dropped while inputReady is false.
        if (((local_0_key = MathUtil.readKey()) == 18 || local_0_key == 19 || local_0_key == 11 || local_0_key == 18) && !GameScreen.inputReady) {
            local_0_key = -1;
        }
        if (GameScreen.cursorX == 1 && (local_0_key == 2 || local_0_key == 14 || local_0_key == 1 || local_0_key == 8)) {
            // Up or down toggles between the two options, 0 and 1.
            GameScreen.cursorY = (GameScreen.cursorY + 1) % 2;
            GameScreen.redrawAll = true;
        }
        if (local_0_key == 18 || local_0_key == 5 || local_0_key == 11) {
            GameScreen.gameOver = true;
            GameScreen.hideHint = false;
        }
        // Key 19 closes a busy option dialog with a third result, 2, that neither option yields.
        if (GameScreen.cursorX == 1 && GameScreen.flashing && local_0_key == 19) {
            GameScreen.gameOver = true;
            GameScreen.hideHint = false;
            GameScreen.cursorY = 2;
        }
        // When the skip flag is set, the result is forced back to the value the dialog opened
        // with.
        if (MathUtil.skipFlag) {
            GameScreen.cursorY = GameScreen.optionDefault;
        }
    }
    
    private static void drawOptions(Graphics g) {
        if (GameScreen.cursorX == 0) {
            GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 109, MathUtil.getWidth() >> 1, 64, 0);
            GameScreen.hudSprites[3].drawTextCentered(g, GameScreen.dialogTitle, MathUtil.getWidth() >> 1, 64, 3);
        }
        else {
            GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 109, MathUtil.getWidth() >> 1, 64, 0);
            GameScreen.hudSprites[3].setFrame(0);
            GameScreen.hudSprites[3].drawTextCentered(g, GameScreen.dialogTitle, MathUtil.getWidth() >> 1, 39, 3);
            MathUtil.setColor(2236962);
            // cursorY 0 highlights the lower line (text 7 at y 91) and cursorY 1 the upper line
            // (text 6 at y 81). The selected line uses font frame 1 and the other uses frame 5.
            MathUtil.fillRect(17, GameScreen.cursorY == 0 ? 87 : 77, 94, 10);
            GameScreen.hudSprites[3].setFrame(GameScreen.cursorY == 1 ? 1 : 5);
            GameScreen.hudSprites[3].drawText(g, getText(6), MathUtil.getWidth() >> 1, 81, 3);
            GameScreen.hudSprites[3].setFrame(GameScreen.cursorY == 0 ? 1 : 5);
            GameScreen.hudSprites[3].drawText(g, getText(7), MathUtil.getWidth() >> 1, 91, 3);
        }
    }
    
    private static void drawOverlay() {
        if (GameScreen.cursorX == 1) {
            GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 72, MathUtil.getWidth() >> 1, 69, 0);
            GameScreen.hudSprites[9].drawFrame(MathUtil.spriteSheet, 65, MathUtil.getWidth() >> 1, 103, 0);
        }
    }
    
    private static void refreshPrompts(Graphics g) {
        int local_1_left = GameScreen.hoverIndex;
        int local_2_middle = GameScreen.lastKey;
        boolean local_3_right = GameScreen.paused;
        if (GameScreen.cursorX == 1) {
            if (GameScreen.flashing) {
                setPrompts(2, 0, false);
            }
            else {
                setPrompts(-1, 0, false);
            }
        }
        else {
            setPrompts(-1, 1, false);
        }
        drawPrompts(g);
        // Restores the caller's labels after the dialog's temporary ones are drawn. The argument
        // order mirrors setPrompts, whose first argument sets lastKey.
        setPrompts(local_2_middle, local_1_left, local_3_right);
    }
    
    /**
     * ids.length must not exceed entryList's 20 slots.
     */
    private static void setList(int flagIndex, int[] ids, int visibleBase) {
        GameScreen.itemCount = ids.length;
        for (int local_2_i = 0; local_2_i < GameScreen.itemCount; ++local_2_i) {
            GameScreen.entryList[local_2_i] = ids[local_2_i];
        }
        setScrollWindow(flagIndex, visibleBase);
    }
    
    private static void buildMenu() {
        setList(0, GameScreen.defaultMenuIds, 6);
        GameScreen.elapsedTicks = 0;
        if (GameScreen.difficulty == 0) {
            // Entry 70 is removed outright, while 41 below is only hidden, so its slot keeps its
            // place.
            removeEntry(70, true);
        }
        if (GameScreen.saveData[56] == 0) {
            removeEntry(41, false);
        }
        int local_0_choice = PlayerProfile.getChoice();
        if (local_0_choice == 0) {
            ;
        }
        else if (local_0_choice == -1) {
            removeEntry(44, true);
        }
        else if (local_0_choice == 1) {
            // Choices 1 and 2 swap entry 44 for 45 or 46. These are the same text ids
            // loadArrowImage picks for that choice.
            replaceEntry(44, 45);
        }
        else if (local_0_choice == 2) {
            replaceEntry(44, 46);
        }
    }
    
    /**
     * Only column 2 of rows 0 to 6 is checked. Row 0 holds -1 there and never matches. For
     * example, if saveData[56] is nonzero and saveData[29] is 0, the count is 2. If no referenced
     * slot is 0, the count is 7.
     */
    private static void findUnlockedCount() {
        GameScreen.menuIndex = GameScreen.flags[5];
        GameScreen.itemCount = 0;
        int local_0_i = 0;
        while (local_0_i < 7) {
            int local_1_j = 2;
            while (local_1_j < GameScreen.levelTable[local_0_i].length) {
                if (GameScreen.levelTable[local_0_i][local_1_j] > 0 && GameScreen.saveData[GameScreen.levelTable[local_0_i][local_1_j]] == 0) {
                    GameScreen.itemCount = local_0_i;
                    break;
                }
                local_1_j++;
            }
            if (GameScreen.itemCount != 0) {
                break;
            }
            local_0_i++;
        }
        if (GameScreen.itemCount == 0) {
            GameScreen.itemCount = 7;
        }
    }
    
    /**
     * Returns the 1-based position of the first zero among saveData[29..36], or 0 when all are
     * set. For example, if [29] and [30] are set and [31] is 0, it returns 3.
     */
    private static int findFreeSlot() {
        int local_0_i = 29;
        while (local_0_i <= 36) {
            if (GameScreen.saveData[local_0_i] == 0) {
                return local_0_i - 29 + 1;
            }
            local_0_i++;
        }
        return 0;
    }
    
    private static void setScrollWindow(int flagIndex, int visibleCount) {
        GameScreen.scrollOffset = 0;
        GameScreen.grenadeCount = visibleCount;
        // A negative flagIndex starts at the first entry. The offset puts the selection on the
        // last visible row. For example, with 6 visible rows and selection 8, the offset is 3.
        GameScreen.selectedIndex = flagIndex < 0 ? 0 : GameScreen.flags[flagIndex];
        if (GameScreen.selectedIndex > GameScreen.itemCount) {
            GameScreen.selectedIndex = 0;
        }
        if (GameScreen.selectedIndex > GameScreen.grenadeCount - 1) {
            GameScreen.scrollOffset = GameScreen.selectedIndex - (GameScreen.grenadeCount - 1);
        }
    }
    
    // Marks the entry as hidden; when removing, shifts the following entries down
    private static void removeEntry(int id, boolean isMandatory) {
        boolean local_2_found = false;
        for (int local_3_i = 0; local_3_i < GameScreen.itemCount; ++local_3_i) {
            if (GameScreen.entryList[local_3_i] == id) {
                GameScreen.entryList[local_3_i] |= Integer.MIN_VALUE;
                if (isMandatory) {
                    local_2_found = true;
                }
            }
            if (local_2_found) {
                GameScreen.entryList[local_3_i] = GameScreen.entryList[local_3_i + 1];
            }
        }
        if (local_2_found) {
            GameScreen.itemCount--;
            if (GameScreen.selectedIndex > GameScreen.itemCount) {
                GameScreen.selectedIndex = 0;
            }
            if (GameScreen.selectedIndex > GameScreen.grenadeCount - 1) {
                GameScreen.scrollOffset = GameScreen.selectedIndex - (GameScreen.grenadeCount - 1);
            }
        }
    }
    
    private static void replaceEntry(int targetId, int newId) {
        for (int local_2_i = 0; local_2_i < GameScreen.itemCount; ++local_2_i) {
            if (GameScreen.entryList[local_2_i] == targetId) {
                GameScreen.entryList[local_2_i] = newId;
                break;
            }
        }
    }
    
    private static void moveSelection() {
        int local_0_key;
        if ((local_0_key = MathUtil.readKey()) == 1 || local_0_key == 8) {
            do {
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < GameScreen.scrollOffset) {
                    GameScreen.scrollOffset--;
                }
                if (GameScreen.selectedIndex < 0) {
                    GameScreen.selectedIndex = GameScreen.itemCount - 1;
                    // Wrapping to the bottom shows the last page. For example, 8 items with 6
                    // visible gives offset 2, never below 0.
                    GameScreen.scrollOffset = 0 > GameScreen.itemCount - GameScreen.grenadeCount ? 0 : GameScreen.itemCount - GameScreen.grenadeCount;
                }
            } while ((GameScreen.entryList[GameScreen.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            GameScreen.redrawAll = true;
        }
        if (local_0_key == 2 || local_0_key == 14) {
            do {
                GameScreen.selectedIndex++;
                if (GameScreen.selectedIndex > GameScreen.scrollOffset + GameScreen.grenadeCount - 1) {
                    GameScreen.scrollOffset++;
                }
                if (GameScreen.selectedIndex == GameScreen.itemCount) {
                    GameScreen.selectedIndex = 0;
                    GameScreen.scrollOffset = 0;
                }
            } while ((GameScreen.entryList[GameScreen.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            GameScreen.redrawAll = true;
        }
    }
    
    static byte[] trackFlags;
    static short[] charMap;
    static Unit[] enemies;
    static Unit[] bullets;
    static int animTimer;
    public static byte[] mapData;
    public static boolean needsReload;
    public static int score;
    public static int coins;
    public static Image[] images;
    public static Sprite2[] hudSprites;
    public static Sprite2 currentUnit;
    public static Sprite2 otherUnit;
    public static String dialogTitle;
    public static int introPhase;
    public static Sprite menuCanvas;
    public static boolean needsInit;
    public static boolean dirty;
    public static int elapsedTicks;
    public static boolean hasTarget;
    public static boolean alternateMode;
    public static int ammo;
    public static int viewWidth;
    public static int viewHeight;
    static int[] hudPositions;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int levelIndex;
    public static Unit player;
    public static Unit focusSprite;
    public static int difficulty;
    public static boolean inTransition;
    public static byte[] saveData;
    public static int[] levelFlags;
    public static int deathTimer;
    public static int chosenSide;
    public static Sprite leftPanel;
    public static Sprite loadingSprite;
    public static int bannerIndex;
    public static boolean bannerActive;
    public static boolean bannerPending;
    public static final String[] menuLabels;
    public static final String[] loadPaths;
    public static final int[] buttonX;
    public static final int[] buttonY;
    public static final int[] buttonW;
    public static final int[] buttonH;
    static boolean redrawAll;
    static boolean cinematicPlaying;
    static int menuIndex;
    public static int fadeStep;
    public static int fadeTarget2;
    public static int fadeMax;
    static int[] initTable;
}
