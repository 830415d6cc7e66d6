/*
 * Runs the whole game screen as a static state machine, one frame per runFrame call. updateScreen
 * sends each frame to the handler of screenState through runState, with the phases enter (0),
 * update (1), draw (2) and leave (3). scheduleState only queues a switch, and the switch happens
 * at the end of the frame. The loading state calls loadStep once per frame to build fonts,
 * sprites, the level map, the unit list and the cinematic table in stages. During play,
 * updateFrame handles input, the camera and the units, runTrackStep interprets the cinematic
 * tracks and feeds executeOpcode, and renderFrame draws the map, units, HUD and captions. Progress
 * lives in the 69-byte saveData array, and the menus share entryList, selectedIndex and
 * scrollOffset.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends MathUtil implements Updatable, Renderable {
    /**
     * Id of the state that was left at the last switch; resetState sets it to -1. Entry handlers
     * read it to see where they came from. For example, the title asks about sound only after
     * state 4 or 16, and play resumes its paused track after state 10 or 21.
     */
    public static int previousScreenState;
    /**
     * Id of the running state; runState picks the handler from it. The constructor starts it at 1,
     * and after that only the end of updateScreen changes it, by copying nextState.
     */
    public static int screenState;
    /**
     * State queued by scheduleState, or -1 when nothing is queued. A second call in the same frame
     * replaces the first, so the last request of a frame wins.
     */
    public static int nextState;
    /**
     * Set by scheduleState. updateScreen checks it after the frame's update and draw, runs the old
     * state's leave phase and then performs the switch.
     */
    public static boolean stateSwitchPending;
    /**
     * True on the first frame of a state: updateScreen runs the enter phase and then clears it.
     * Every switch sets it again, so each state's enter phase runs once per visit.
     */
    public static boolean stateEntering;
    /**
     * Count of updateScreen calls. hasElapsed and framesSince measure from it, new games seed the
     * random generator with it, and the loading prompt blinks by it.
     */
    public static int frameCount;
    /**
     * Sum of MathUtil.frameDelta over all frames. Only resetState sets it to 0, and the
     * constructor is the only caller shown, so the intro's thresholds such as 5200 and 18600 count
     * from start-up rather than from entering the intro.
     */
    public static int stateTime;
    /**
     * Loader mode: 0 loads the start-up assets, 1 loads a level, 2 releases a level, and 3
     * releases a level and then turns into mode 1 partway through to load the next one.
     */
    public static int screenMode;
    /**
     * Step counter of the staged loader. loadStep advances it by one per call until it reaches
     * loadStepCount.
     */
    public static int loadStep;
    public static int loadStepCount;
    /**
     * Mode that setupScreen receives when the loading state is entered. Leaving the loading state
     * resets it to 4, so each caller sets it before scheduling state 4.
     */
    public static int pendingScreenMode;
    /**
     * State that checkFire queues once loading has finished and the player confirms. It is -1
     * after being queued, so the same target cannot be queued twice.
     */
    public static int stateAfterLoad;
    /**
     * What the loading screen shows: 0 the splash image, 1 the level's hint, 2 a status text
     * prepared by the caller, 3 a random tip. It also decides whether checkFire needs a confirm
     * key.
     */
    public static int loadingScreenType;
    /**
     * Cleared by checkFire when it queues the next state, so a finished loader cannot leave twice.
     */
    public static boolean active;
    /**
     * Set once loadStep reaches loadStepCount. From then on the step number stops moving, and
     * checkFire waits for the player.
     */
    public static boolean awaitingInput;
    public static boolean loadingVisible;
    public static boolean clearBackground;
    /**
     * Text drawn on the loading screen. Each code path that sets it has already wrapped it to a
     * width of 100 pixels.
     */
    public static String statusText;
    /**
     * Map size in 8-pixel tiles, read from layer 1 when a level loads. It bounds the collision
     * lookups, the overlay tile scan and the camera clamp.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    /**
     * Label of the current loading step. The loader and the sound engine set-up assign it as they
     * go.
     */
    public static String loadStepLabel;
    // Text id of the left softkey label (-1 none, -2 arrow icon)
    public static int leftSoftKeyLabel = -1;
    // Text id of the right softkey label (-1 none, -2 arrow icon)
    public static int rightSoftKeyLabel = -1;
    /**
     * When true, drawPrompts first fills a 20-pixel black bar along the bottom edge before it
     * draws the softkey labels.
     */
    public static boolean softKeyBarShown = false;
    /**
     * False right after a screen or caption opens. Confirm and back keys are ignored until
     * getKeyAction reports any key, which sets it again, so a key held over from the previous
     * screen cannot act.
     */
    public static boolean inputReady = true;
    /**
     * While true, updateScreen sends input to pollDialogInput and draws the dialog over the state
     * instead of running the state's normal update.
     */
    public static boolean dialogOpen = false;
    /**
     * Set when a dialog closes. The state's update then reads dialogTextId and dialogChoice to see
     * what was answered, and clears this flag.
     */
    public static boolean dialogAnswered = false;
    /**
     * 0 for a message with a single acknowledgement, 1 for a two-line choice.
     */
    public static int dialogKind;
    /**
     * Result of a choice dialog: 1 for the upper line, 0 for the lower line, 2 when a cancelable
     * dialog was closed with key 19.
     */
    public static int dialogChoice;
    /**
     * Dialog text before wrapText fits it to a width of 99 pixels.
     */
    public static String dialogRawText;
    /**
     * Text id the dialog was opened with, or -1 for raw text. Handlers compare it to learn which
     * question was answered, e.g. 35 for quit or 73 for restart.
     */
    public static int dialogTextId;
    /**
     * Whether key 19 may close a choice dialog with the extra result 2.
     */
    public static boolean dialogCancelable;
    /**
     * Initial choice of the dialog. pollDialogInput puts dialogChoice back to it when
     * MathUtil.keepDialogDefault is set.
     */
    public static int optionDefault;
    /**
     * menuSelections[0] seeds the main menu selection, and menuSelections[5] is copied to selectedChapter.
     */
    public static int[] menuSelections = new int[8]; 
    /**
     * Text ids of the list on screen, 20 slots. The top bit marks an entry drawn greyed and
     * skipped by moveSelection; the low 28 bits give the text id.
     */
    public static int[] entryList = new int[20];  
	/**
	 * Index of the highlighted entry in entryList.
	 */
	public static int selectedIndex;
	/**
	 * Index of the first entry drawn. setScrollWindow, removeEntry and moveSelection keep
	 * selectedIndex between scrollOffset and scrollOffset + visibleRows - 1.
	 */
	public static int scrollOffset;
	/**
	 * Number of entries in the current list; the chapter and help screens reuse it as their page
	 * count.
	 */
	public static int itemCount;
	/**
	 * Rows the list draws at once: 6 in the full-screen menus, 2 in the pause menus.
	 */
	public static int visibleRows;
	/**
	 * Small per-screen mode. The toggle menus read it as the setting being edited (1 sound, 2
	 * vibration), the difficulty list as how it was reached, and the intro as its text cache
	 * marker.
	 */
	public static int subState;
    /**
     * Bob offset used by the previous drawScrollMarkers call. Frames 76 and 74 are drawn at it
     * before the new arrows. 9999 and -999 put that draw far off screen on a state's first frame.
     */
    public static int arrowOffset = 9999;
    /**
     * Text ids of the main menu before setMenuItems removes, greys or replaces entries for the
     * current save and profile.
     */
    public static final int[] defaultMenuIds = {
        70, 42, 41, 44,                                             
        48,                                             
        49,                          
        51, 54                                };   
    /**
     * One row per chapter: the level index, a saveData index that must be nonzero before the
     * chapter opens (-1 for none), and a saveData index that findUnlockedCount tests to count the
     * open chapters.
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
            {8, -1, 57}
    };
    /**
     * Next level for each level index, used by the pause menu's skip entry. -1 removes that entry
     * from the list.
     */
    public static final int[] nextLevelTable = {
            -1, 7, 7, 7, 7, 7, 7, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Frames of Unit.sprites[2] drawn in a row, 20 pixels apart, on help page 4.
     */
    public static final int[] helpIconFrames;
    /**
     * Text ids of the pause menu. runPauseMenu matches them in hexadecimal: 0x47, 0x30, 0x31,
     * 0x34, 0x28 and 0x36.
     */
    public static final int[] pauseMenuIds;
    /**
     * On and off entries 30 and 31, matched as 0x1E and 0x1F by both toggle menus.
     */
    public static final int[] onOffMenuIds;
    /**
     * Difficulty entries 57, 58 and 59, matched as 0x39 to 0x3B and mapped to difficulty 1 to 3.
     */
    public static final int[] difficultyMenuIds;
    /**
     * Options entries: 25 sound, 64 vibration, 56 difficulty, 63 reset, matched as 0x19, 0x40,
     * 0x38 and 0x3F.
     */
    public static final int[] optionsMenuIds;
    /**
     * Language codes accepted in save byte 0. loadSaveData replaces any other stored value with
     * the first entry.
     */
    public static final int[] languageIds;
    /**
     * Maps directionBetween's 3-bit octant code to a direction 0..7, where 0 points to -y, 2 to
     * +x, 4 to +y and 6 to -x.
     */
    public static final int[] directionTable;
	// track id of the looping background music, or -1
	static int loopingTrack;
	// countdown before the background music is played again
	static int musicRestartTimer;
	/**
	 * In-memory sound switch read by isSoundEnabled. writeSaveByte(1, …) changes it; setSoundFlag
	 * only changes save byte 1.
	 */
	public static boolean soundEnabled;
	/**
	 * Number of cinematics in the level's table, taken from its first byte.
	 */
	static int cinematicCount;
	/**
	 * Key of each cinematic. Scripts and opcodes name a cinematic by key, and the lookups turn the
	 * key into its index here.
	 */
	static short[] cinematicIds;
	/**
	 * Tracks per cinematic. A cinematic's tracks are numbered after those of all earlier
	 * cinematics, so its first track number is the sum of the earlier counts.
	 */
	static byte[] trackCounts;
	static int totalTrackCount;
	/**
	 * Byte offset in cinematicData where each track starts. The extra last slot holds the end of
	 * the table, so entry + 1 always gives a track's end.
	 */
	static short[] trackStarts;
	/**
	 * The whole cinematic table as read from the level pack; the tracks are interpreted in place
	 * from it.
	 */
	static byte[] cinematicData;
	/**
	 * Whether updateBackgroundTracks steps the track each frame.
	 */
	static boolean[] trackActive;
	/**
	 * Frames run by each track, compared with each entry's frame number. It is -1 before the first
	 * step, so an entry at frame 0 runs on that step.
	 */
	static short[] frameCounters;
	/**
	 * Kind byte of each track: 1 moves the camera, 2 drives an existing unit, 3 drives a prop
	 * created for the track.
	 */
	static byte[] trackKinds;
    /**
     * Flag byte of each track: bit 0 moves the target between entries, bit 1 restarts the track
     * when it runs out.
     */
    static byte[] trackFlags;
    /**
     * Offset of the entry that ran last.
     */
    static short[] trackLastEntryPos;
	/**
	 * Offset of the next entry to run, or -1 once the track is done.
	 */
	static short[] trackNextEntryPos;
	/**
	 * Offset where the track's data stops; an entry that ends there finishes the track.
	 */
	static short[] trackEnds;
	/**
	 * Per-frame steps in fixed point toward the next entry's target. They are applied while bit 0
	 * of the track flags is set.
	 */
	static int[] deltaX;
	static int[] deltaY;
    /**
     * Unit bound to each kind-2 track, or null when the id was not found.
     */
    static Unit[] trackUnits;
    /**
     * Prop unit of each kind-3 track.
     */
    static Unit[] trackProps;
	/**
	 * The cinematic started last is the foreground: tracks from foregroundTrackStart to
	 * foregroundTrackStart + foregroundTrackCount - 1. stepForegroundTracks steps them, and
	 * updateBackgroundTracks skips them.
	 */
	static int foregroundTrackCount;
	static int foregroundTrackStart;
	/**
	 * Set when the cue of the cinematic just started or stopped was already in playedCueKeys.
	 */
	static boolean cueAlreadyPlayed;
	static Unit primaryUnit;
	static Unit focusedObject;
	/**
	 * Cues of cinematics that have run, stored as (levelIndex << 8) + index + 1 so that 0 marks a
	 * free slot. For example, level 3, cinematic 4 gives 773. It holds up to 128 cues.
	 */
	static short[] playedCueKeys;
    /**
     * Milliseconds left to show the banner after it is answered. renderFrame counts it down by
     * frameDelta.
     */
    static int bannerTimer;
    /**
     * Bit 0 asks drawHud to clear the bottom strip, bit 1 asks it to redraw the weapon panel. -1
     * sets every bit.
     */
    public static int hudRedrawFlags;
    /**
     * Whether the previous tile in the row scanned by processOverlayTiles also had bit 0x10.
     */
    public static boolean rowContinues;
    /**
     * Collision value per tile of layer 1, row-major with mapWidth tiles per row, built by
     * buildCollisionMap.
     */
    public static byte[] collisionMap;
    public static byte[] collisionBuffer;
    public static boolean secondCheatEnabled;
    public static boolean firstCheatEnabled;
    public static int firstCheatProgress;
    public static int[] firstCheatKeys;
    public static int secondCheatProgress;
    public static int[] secondCheatKeys;
    /**
     * Keys of unlockAllKeys matched so far. checkUnlockSequence resets it on a wrong key.
     */
    public static int unlockAllProgress;
    public static int[] unlockAllKeys;
    /**
     * Keys of unlockNextKeys matched so far.
     */
    public static int unlockNextProgress;
    public static int[] unlockNextKeys;
    /**
     * Vertical scroll of the intro's second text, in steps of 12, set by runIntroScene.
     */
    public static int introTextScroll;
    public static long frameDelay;
    /**
     * Set when play opens the pause menu and cleared when play is entered, so a
     * MathUtil.repaintAll request opens the menu once per entry. While it is set,
     * updateQueuedTrack does not hold its countdown.
     */
    public static boolean pauseRequested;
    /**
     * Whether the game is in the front-end menus. Help reads it to decide where it returns and how
     * it draws its background.
     */
    public static boolean inMenus;
    /**
     * Step of the fade-out, reload and fade-in sequence that runPlayScene runs after a death; 0
     * when idle.
     */
    public static int restartPhase;
    /**
     * Level index before the last level change by opcode 114. It chooses between the score scene
     * and direct loading, and decides the score bonus.
     */
    public static int previousLevel;
    /**
     * images[0] is the splash or menu background, images[1] the profile label icon.
     */
    public static Image[] images;
    /**
     * Shared sprite sheets: 2 and 3 are fonts, and 9 holds the frames for the HUD, menus and
     * dialogs.
     */
    public static Sprite2[] hudSprites;
    /**
     * Tileset of layer 1 for the current level, released when the level is unloaded.
     */
    public static Sprite2 tileset;
    public static Sprite2 layer0Tileset;
    /**
     * Type nibble of each tile number, from unpackNibbles; buildCollisionMap turns it into
     * collision values.
     */
    public static byte[] tileTypes;
    public static Sprite bonusAnim;
    /**
     * Dialog text wrapped to a width of 99 pixels. The difficulty and about screens also reuse it
     * for their own text.
     */
    public static String dialogWrappedText;
    public static int textHeight;
    public static int dialogScroll;
    public static int dialogLine;
    /**
     * Milliseconds since the last forced redraw. Once it passes 2000, updateScreen sets redrawAll.
     */
    public static int redrawTimer;
    /**
     * Whether processOverlayTiles has begun the region. That method does not reset it.
     */
    public static boolean regionStarted;
    /**
     * Screen-space rectangle {left, top, right, bottom} that processOverlayTiles grows over tiles
     * with bit 0x10.
     */
    public static int[] region;
    public static boolean regionSplit;
    public static int splitX;
    public static int splitY;
    public static int splitTop;
    public static Sprite menuCanvas;
    public static boolean menuOpen;
    public static boolean menuClosing;
    public static boolean needsInit;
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
    /**
     * Set when opcode 144 kills the player. runPlayScene then reloads the level and clears it.
     */
    public static boolean deathRestartPending;
    public static boolean hasOptions;
    public static boolean hasTarget;
    public static boolean checkpointReached;
    /**
     * Player position, in fixed point, stored at the last checkpoint.
     */
    public static int[] checkpointPosition;
    /**
     * Rounds of slots 2, 5 and 8 stored at the last checkpoint.
     */
    public static short[] checkpointAmmo;
    /**
     * Cinematic key started again when play resumes from the checkpoint; 0 means none.
     */
    public static int checkpointCinematic;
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
    /**
     * Logo animation of the intro, dropped when the intro is left.
     */
    public static Sprite logoAnim;
    public static boolean hudDirty;
    /**
     * Screen size in pixels, read when a level's map is loaded.
     */
    public static int viewWidth;
    public static int viewHeight;
    /**
     * View rectangle on the map in fixed point, {left, top, right, bottom}. updateFrame refreshes
     * it after the camera moves.
     */
    static int[] viewBounds;
    /**
     * Half the view size in fixed point. It is subtracted from a target position to centre the
     * camera on that target.
     */
    public static int halfViewWidth;
    public static int halfViewHeight;
    /**
     * Level being played, used as the index into the per-level tables.
     */
    public static int levelIndex;
    /**
     * Unit whose position, in fixed point, is the top-left corner of the view. loadUnitTable
     * creates it first.
     */
    public static Unit camera;
    public static Unit player;
    /**
     * Unit the camera follows: the player, or the player's mount.
     */
    public static Unit focusUnit;
    /**
     * 0 means no game has been started yet; 1 to 3 is the chosen difficulty.
     */
    public static int difficulty;
    public static int levelBonus;
    /**
     * True while playing a chapter picked from the chapter list. saveGame then writes only the
     * sound byte, and a level exit returns to the chapter list.
     */
    public static boolean statsLocked;
    /**
     * Id of the unit linked to the player after the unit table is read.
     */
    public static int triggerUnitId;
    public static int fallTimer;
    public static boolean overlayToggled;
    /**
     * The 69-byte save. Known bytes: 0 language, 1 sound, 2 volume, 3 vibration, 8 difficulty,
     * 24..27 score, 29..36 level completion, 41..44 weapon state, 45..48 play time, 60..63
     * achievements.
     */
    public static byte[] saveData;
    /**
     * Two script-visible values per level, allocated again at every level load.
     */
    public static int[] levelFlags;
    /**
     * Result of the script's condition chain; see opcodes 103 to 110.
     */
    public static boolean conditionResult;
    /**
     * True for an OR chain started by opcode 103 with 1.
     */
    public static boolean conditionNegated;
    /**
     * Left operand that opcode 106 compares; opcode 104 loads it.
     */
    public static int compareLeft;
    public static int compareRight;
	/**
	 * First line of the caption page on screen, which moves by linesPerPage per page.
	 */
	public static int messageScroll;
    /**
     * Number of caption lines, or the last page index on the about screen.
     */
    public static int messageScrollLimit;
    public static String currentMessage;
    /**
     * Lines of currentMessage as {count, start, length, start, length, …} after paginate has
     * padded the paragraphs.
     */
    public static short[] messageLayout;
    public static int linesPerPage;
    public static String speakerName;
    /**
     * Caption slot; only slot 0 turns pages on key presses.
     */
    public static int hintSlot;
    /**
     * Fixed-point vertical offset of the caption box.
     */
    public static int captionOffsetY;
    public static int hintCountB;
    public static String helpPageText;
    /**
     * Line layout from Sprite2.layoutText: a count, then a start and a length for each line.
     */
    public static short[] textLayout;
    public static boolean needsRedraw;
    /**
     * Milliseconds gathered toward the next 66-ms logic step.
     */
    public static int tickAccumulator;
    /**
     * Rows of the choice dialog, each {text id, cinematic key}.
     */
    public static int[][] dialogOptions;
    public static int selectedOption;
    public static int[] optionLineCounts;
    /**
     * Rows filled so far by opcode 120.
     */
    public static int optionCount;
    public static String dialogText;
    /**
     * Unit named as the choice dialog's speaker. setGameState(5) dereferences it, so opcode 119
     * must find it first.
     */
    public static Unit dialogSpeaker;
    public static Sprite dialogLeft;
    public static Sprite dialogRight;
    public static short[] dialogTextLayout;
    public static String optionListText;
    public static short[][] optionLayouts;
    public static short[] optionListLayout;
    /**
     * Scripted walks started by opcode 122 and not yet finished. The walk-wait state ends when it
     * drops to 0.
     */
    public static int pendingWalks;
    /**
     * Frames spent in the walk-wait state, capped at 450 by updateFrame.
     */
    public static int walkWaitFrames;
    /**
     * Frames until the next ambient sound on level 2.
     */
    public static int ambientTimer;
    public static int chosenSide;
    public static Sprite leftPanel;
    public static Sprite bannerSprite;
    /**
     * Banner set by opcode 145, from 1 to 9. Key 6 + bannerIndex answers it.
     */
    public static int bannerIndex;
    public static boolean bannerActive;
    public static boolean bannerAnswered;
    public static boolean bannerSkipped;
    public static final int[][] rankRequirements;
    public static final String[] levelPackPaths;
    public static final String[] loadPaths;
    public static final int[] loadPathEntryCounts;
    public static final int[] levelTilesetIds;
    public static final int[] levelMusicTracks;
    public static final int[] levelPaletteMasks;
    /**
     * True while a cinematic or a scripted walk from opcode 134 runs.
     */
    static boolean cinematicPlaying;
    static int[] cinematicFrames;
    /**
     * Makes the current state redraw everything on its next draw.
     */
    static boolean redrawAll;
    static boolean fadeActive;
    /**
     * Chapter shown on the chapter screen, which is also the row of levelTable.
     */
    static int selectedChapter;
    public static long fadeStartTime;
    /**
     * Fade preset set by opcode 132. drawOverlayByMode acts on 0, 1, 5 and 6, and -1 marks a
     * finished fade.
     */
    public static int fadeStep;
    public static boolean fadeOut;
    public static int fadeTarget;
    public static int fadeMax;
    public static int markerX;
    public static int markerIndex;
    public static int markerTimer;
    public static int markerFrame;
    static int[] initTable;
    public static boolean dirty;
    public static int elapsedTicks;
    public static int ammo;
	public static boolean started;
	public static boolean stateChanged;
	public static int x;
	public static int y;
	public static int z;
	public static int stateTimer;
    /**
     * Bits 0 to 7 mark achievements reached, bits 8 to 15 those already paid out.
     */
    public static int achievementFlags;
	public static int textScroll;
	/**
	 * Score last drawn. drawHud shows the digits for 30 frames after it differs from currentScore.
	 */
	public static int displayScore;
	/**
	 * Score, kept between 0 and 999 by opcode 152.
	 */
	public static int currentScore;
	public static int progress;
	/**
	 * Milliseconds of play, added in finishTick and saved in bytes 45 to 48.
	 */
	public static int playTime;
	public static boolean isLoading;
	public static int loadProgress;
	public static boolean retryRequested;
	public static boolean levelReady;
	public static boolean clearScreenFlag;
	/**
	 * Track last started on channel 0, except track 2. Play resumes it after the pause menu.
	 */
	public static int currentTrack;
    /**
     * Play sub-state: 0 free play, 1 caption, 2 cinematic, 3 end of cinematic, 5 choice dialog, 7
     * and 8 walk wait, 9 and 11 overlays.
     */
    public static int gameState;
	/**
	 * When true, drawLabel draws plain text in pageStack colours instead of using a sprite font.
	 */
	static boolean paging;
	static int[] pageStack;
    static short[] animFrames;
    public static String captionText;
    public static boolean confirmed;
    public static boolean muteToggle;
    /**
     * Score when the level or the last checkpoint began. A death without a checkpoint restores it.
     */
    public static int startScore;
    public static boolean blinkEnabled;
    /**
     * Set by opcode 113 while blinkEnabled is on; the next draw of the play state is then skipped
     * once.
     */
    public static boolean blinkPending;
    /**
     * Set by opcode 155. While it is true, the HUD is not drawn.
     */
    public static boolean cutsceneActive;
    public static boolean facingRight;
    static int chapter;
    static int deathDelay;
    public static int cinematicFrame;
    public static int cinematicStartX;
    public static int cinematicStartY;
    public static int cinematicAnchorX;
    public static int cinematicAnchorY;
    public static int cinematicPhase;
    public static int cinematicIndex;
    public static boolean entitiesActive;
    /**
     * Frames left to show the score digits.
     */
    public static int scoreShowTicks;
    public static boolean playerAlive;
    /**
     * Narrows caption lines from 118 to 97 pixels.
     */
    public static boolean compactMessages;
    /**
     * Set when the camera reached its target while the player was idle. The camera then stays put
     * until the focus unit moves more than 10 pixels or play leaves state 0.
     */
    public static boolean cameraSettled;
    public static int settledX;
    public static int settledY;
    /**
     * Frames left before health starts to come back.
     */
    public static int regenDelay;
    /**
     * Play sub-state before the last setGameState; captions, choices and walks return to it.
     */
    public static int previousState;
    public static boolean showFps;
    public static int focusMode;
    /**
     * With focusCenter, the camera aims 24 pixels above the focus unit without look-ahead, and in
     * focusMode 0 a marker is drawn at the screen centre.
     */
    public static boolean focusCenter;
    static short[] spriteOffsets;
    public static boolean menuBuilt;
    /**
     * Set and cleared again inside runScoreScene's enter phase around its save.
     */
    public static boolean saveRequested;
    /**
     * Makes the menu start track 0 again on entry.
     */
    public static boolean restartMusic;
    /**
     * Set from the application property that the intro reads.
     */
    public static boolean bloodEnabled;
    public static boolean levelActive;
    public static boolean debugRegion;


    static {
        // Start-up values. The key arrays are sequences of key actions that checkUnlockSequence
        // matches one key at a time on the main menu.
        helpIconFrames = new int[]{10, 18, 26, 29};
        pauseMenuIds = new int[]{71, 48, 49, 52, 40, 54};
        onOffMenuIds = new int[]{30, 31};
        difficultyMenuIds = new int[]{57, 58, 59};
        optionsMenuIds = new int[]{25, 64, 56, 63};
        languageIds = new int[]{0};
        directionTable = new int[]{7, 6, 5, 4, 1, 0, 3, 2};
        loopingTrack = -1;
        musicRestartTimer = 0;
        soundEnabled = true;
        playedCueKeys = new short[128];
        // Integer.MAX_VALUE sets bits 0 and 1, so the first HUD draw clears the strip and draws
        // the panel.
        hudRedrawFlags = Integer.MAX_VALUE;
        firstCheatProgress = 0;
        firstCheatKeys = new int[]{8, 14, 13, 14, 9, 9};
        secondCheatProgress = 0;
        secondCheatKeys = new int[]{12, 8, 10, 7, 8, 6};
        unlockAllProgress = 0;
        unlockAllKeys = new int[]{12, 8, 10, 7, 8, 6};
        unlockNextProgress = 0;
        unlockNextKeys = new int[]{8, 9, 8, 14, 10, 14};
        introTextScroll = 0;
        frameDelay = 300L;
        tileTypes = null;
        dialogScroll = 0;
        dialogLine = 0;
        region = new int[4];
        menuClosing = false;
        needsInit = true;
        exitDelay = 0;
        exitRequested = false;
        hasTarget = true;
        checkpointReached = false;
        checkpointPosition = new int[2];
        // Sized to the 12 ammo slots of Unit.ammoLeft.
        checkpointAmmo = new short[12];
        touchDown = false;
        touchMoved = false;
        touchReleased = false;
        dragStarted = false;
        dragDeltaX = 0;
        dragDeltaY = 0;
        hudAlpha = 0;
        logoAnim = null;
        hudDirty = false;
        viewBounds = new int[4];
        levelIndex = 0;
        difficulty = 1;
        triggerUnitId = -20;
        overlayToggled = true;
        currentMessage = null;
        // 100 shorts hold a count and up to 49 pairs of line start and length.
        messageLayout = new short[100];
        speakerName = null;
        textLayout = null;
        dialogOptions = null;
        selectedOption = 0;
        optionLineCounts = null;
        optionCount = 0;
        dialogText = null;
        dialogSpeaker = null;
        dialogLeft = null;
        dialogRight = null;
        optionListText = null;
        optionLayouts = null;
        optionListLayout = null;
        pendingWalks = 0;
        walkWaitFrames = 0;
        // Frames before the first ambient sound on level 2.
        ambientTimer = 50;
        chosenSide = 0;
        leftPanel = null;
        bannerSprite = null;
        bannerSkipped = false;
        rankRequirements = new int[][]{
                {7, 56},
                {7, 29, 30, 31},
                {7, 32, 33},
                {6, 34}
        };
        // Level pack per level index 0 to 8. Entries 0 and 1 build the map layer, 3 holds the tile
        // types, 4 the units and 5 the cinematic table.
        levelPackPaths = new String[]{"/13",
                "/14",
                "/15",
                "/16",
                "/18",
                "/19",
                "/22",
                "/23",
                "/26"};
        // Extra sprite data files, with their entry counts in loadPathEntryCounts. Index 2 serves
        // object sheet 26 and index 0 serves character sheet group 0.
        loadPaths = new String[]{"/10", "/11", "/12"};
        loadPathEntryCounts = new int[]{8, 10, 13};
        // Per level index: tileset file, music track and palette mask, all read during the level
        // load.
        levelTilesetIds = new int[]{1, 0, 2, 0, 2, 0, 2, 1, 2};
        levelMusicTracks = new int[]{1, 5, 6, 5, 6, 5, 6, 4, 6};
        levelPaletteMasks = new int[]{1, 1, 2, 1, 1, 1, 4, 1, 4};
        cinematicPlaying = false;
        redrawAll = false;
        markerX = -10;
        markerIndex = -1;
        markerTimer = 0;
        markerFrame = 0;
        initTable = null;
    }


    /**
     * Puts the state machine in its start-up shape: no previous or queued state, zero counters,
     * and the next frame runs the enter phase of screenState.
     */
    private static void resetState() {
        previousScreenState = -1;
        nextState = -1;
        stateSwitchPending = false;
        stateEntering = true;
        frameCount = 0;
        stateTime = 0;
    }


    /**
     * Queues a switch. The current state still finishes this frame's update and draw; updateScreen
     * then runs its leave phase and enters the new state on the next frame.
     */
    private static void scheduleState(int state) {
        nextState = state;
        stateSwitchPending = true;
    }


    // Dispatches the phase (0 enter, 1 update, 2 draw, 3 leave) to the current state's handler.
    private void runState(int phase) throws Exception {
        // Ids without a case reach default, which builds a message and drops it, so a frame in
        // such a state runs no handler at all.
        switch (screenState) {
            case 1:
                runStartupScene(phase);
                return;

            case 2:
                runIntroScene(phase);
                return;

            case 3:
                runTitleScene(phase);
                return;

            case 4:
                runLoadingScene(phase);
                return;

            case 6:
                runMenuScene(phase);
                return;

            case 7:
                runChapterSelect(phase);
                return;

            case 8:
                runOptionsMenu(phase);
                return;

            case 9:
                runToggleMenu(phase);
                return;

            case 10:
                runPauseMenu(phase);
                return;

            case 11:
                runPauseOptionsMenu(phase);
                return;

            case 12:
                runPauseToggleMenu(phase);
                return;

            case 13:
                runHelpPages(phase);
                return;

            case 14:
                runDifficultySelect(phase);
                return;

            case 17:
                runPlayScene(phase);
                return;

            case 18:
                runAboutScreen(phase);
                return;

            case 23:
                runScoreScene(phase);
                return;

            case 24:
                runPortalScreen(phase);
                return;

            default:
                new StringBuffer().append("State [").append(screenState).append("] is undefined.");
                return;
        }
    }


    /**
     * One frame of the state machine: enter if needed, then either the state's update and draw or
     * the dialog overlay, then any queued switch, the counters and the music timer.
     */
    private void updateScreen() throws Exception {
        // The enter phase runs on the first frame after a switch and before that frame's update;
        // it also resets arrowOffset and forces a full redraw.
        if (stateEntering) {
            stateEntering = false;
            runState(0);
            arrowOffset = 9999;
            redrawAll = true;
        }
        // frameDelta is added every frame, and once the total passes 2000 ms the state redraws in
        // full. For example, frames of 50 ms force a full redraw every 41 frames.
        redrawTimer = redrawTimer + MathUtil.frameDelta;
        if (redrawTimer > 2000) {
            redrawTimer = 0;
            redrawAll = true;
        }
        // While dialogOpen is set, the options overlay owns the frame: input goes to the overlay,
        // and the state is redrawn only when something changed or a key was pressed.
        if (dialogOpen) {
            // Dialog input is polled before the draw, so a changed choice or a close is drawn or
            // acted on in the same frame.
            pollDialogInput();
            if (redrawAll || MathUtil.repaintAll) {
                runState(2);
                redrawAll = false;
                // pollDialogInput or the draw may clear dialogOpen, so the flag is checked again
                // before each overlay step.
                if (dialogOpen) {
                    drawDialog(MathUtil.graphics);
                    // The dialog's own softkey labels are drawn over the state's, and
                    // refreshPrompts puts the state's labels back afterwards.
                    refreshPrompts(MathUtil.graphics);
                }
            }
            if (dialogOpen) {
                // The choice arrows are drawn on every dialog frame, not only on full redraws.
                drawDialogArrows();
            }
            if (!dialogOpen) {
                // Once the dialog has closed, keys are reset so that the answering key does not
                // also act in the state's update.
                MathUtil.resetKeys();
                runState(1);
            }
        } else {
            // Without a dialog, the update runs before the draw. If the update opens a dialog, the
            // state's draw is skipped this frame, and the next frame draws the state with the
            // dialog.
            runState(1);
            if (!dialogOpen) {
                runState(2);

                // Softkey labels go over whatever the state drew.
                drawPrompts(MathUtil.graphics);

            }
        }

        // The switch is deferred to here so the old state always finishes its update and draw. It
        // then gets its leave phase, its id is kept in previousScreenState, and the next frame enters the new
        // state.
        if (stateSwitchPending) {
            runState(3);
            stateSwitchPending = false;
            stateEntering = true;
            previousScreenState = screenState;
            screenState = nextState;
            nextState = -1;
        }
        frameCount++;
        stateTime += MathUtil.frameDelta;

        // Music restart and the sound update run on every frame, whatever the state.
        updateQueuedTrack();
    }


    /**
     * Prepares the loading sequence: mode 0 has 27 steps, mode 1 has 41 and mode 2 has 4. Any
     * other mode leaves loadStepCount and inMenus as they were.
     */
    private static void setupScreen(int mode) {
        awaitingInput = false;
        active = true;
        loadStep = 0;
        screenMode = mode;
        loadStepLabel = "";
        switch (screenMode) {
            case 0:
                loadStepCount = 27;
                inMenus = true;
                break;

            case 1:
                // Level loading drops the splash image and hudSprites[15] and resets Unit.countU
                // before the level's assets arrive.
                images[0] = null;
                hudSprites[15] = null;
                Unit.countU = 0;
                loadStepCount = 41;
                inMenus = false;
                break;

            case 2:
                loadStepCount = 4;
                // In mode 2, inMenus is true only when the state queued in stateAfterLoad is 6 or 7.
                if (stateAfterLoad == 7 || stateAfterLoad == 6) {
                    inMenus = true;
                } else {
                    inMenus = false;
                }
                break;
        }

        // The loading screen is drawn with a cleared background from its first frame.
        loadingVisible = true;
        clearBackground = true;
    }


    /**
     * Returns true only when the screen is active and waiting for input. When loadingScreenType is
     * nonzero, key 11 or key 5 must also be held; when it is 0, any call proceeds.
     */
    private static boolean checkFire() {
        if (active && awaitingInput) {
            // For example, with loadingScreenType 1 and neither key 11 nor 5 held, keys are reset
            // and false is returned; the same check runs again on the next frame.
            if ((loadingScreenType != 0 && !MathUtil.isKeyDown(11)) && !MathUtil.isKeyDown(5)) {
                MathUtil.resetKeys();
                return false;
            }

            // Queues the stored state as the next one and clears stateAfterLoad to -1, so a second
            // call cannot queue it again; active is cleared for the same reason.
            exitDelay = 10;
            scheduleState(stateAfterLoad);
            active = false;
            stateAfterLoad = -1;
            MathUtil.resetKeys();

            return true;
        }
        MathUtil.resetKeys();
        return false;
    }


    // Each record is little-endian 16-bit values: a 5-value header whose fifth value
    // (bytes 8..9) is the body length, followed by that many body values.
    private static void loadUnitTable(byte[] data) {
        int pos = 0;
        // The camera is always the first unit created, then a second fixed unit, and then one unit
        // per record of the table.
        camera = Unit.create(new int[] { 3, -1, 0, 0, 0 });
        Unit.create(new int[] { -2, -3, 0, 0, 0 });
        while (pos < data.length) {
            int count;
            // count is the body length plus the 5 header values. For example, bytes 8 and 9 of
            // 0x03 and 0x00 give 8 values, 16 bytes, after which the next record starts.
            int v[] = new int[count = ((data[pos + 8 + 1] & 0xFF) << 8 | data[pos + 8] & 0xFF) + 5];
            for (int k = 0; k < count; k++) {
                v[k] = (data[pos + 1] & 0xFF) << 8 | data[pos] & 0xFF;
                pos += 2;
            }

            Unit.create(v);
        }

        // player is dereferenced here, and both callers set it to null just before calling, so one
        // of the records must have produced the player by this point.
        player.linkedTrigger = Unit.findById(triggerUnitId);
    }


    // Splits every byte into its high and low 4-bit halves.
    private static void unpackNibbles(byte[] data) {
        // tileTypes is twice as long as data. For example, the byte 0x3C becomes 3 and then 12,
        // high half first.
        tileTypes = new byte[data.length << 1];
        int pos = 0;
        for (int k = 0; k < data.length; k++) {
            tileTypes[pos++] = (byte) (data[k] >> 4 & 15);
            tileTypes[pos++] = (byte) (data[k] & 15);
        }
    }

    
    // Runs one step of the staged loader for the current screen mode.
    private void loadStep() {
        if (GameScreen.screenMode == 0) {
            // Mode 0 runs steps 0 to 26. Steps without a case (0, 9, 10, 14, 15, 19 and 24) still
            // take a frame and move the progress bar.
            switch (GameScreen.loadStep) {
                default: {
                    break;
                }
                case 1: {
                    Sprite2.setLoadMode(2);
                    Sprite2.setLimit(0, 50);
                    Sprite2.setLimit(1, 20);
                    GameScreen.loadStepLabel = "OPEN FONT PACK --";
                    // The font pack stays open for steps 2 and 3 and is closed at step 4.
                    // readResource and readObject read from whichever resource is open at the
                    // time.
                    MathUtil.openResource("/2");
                    break;
                }
                case 2: {
                    GameScreen.loadStepLabel = "FONTS --";
                    if (hudSprites[2] == null) {
                        // Fonts are built only when they are missing, so a second start-up load
                        // keeps the existing sheets.
                        hudSprites[2] = loadSprite(2, 3, true, true);
                    }
                    if (hudSprites[3] == null) {
                        hudSprites[3] = loadSprite(1, 1, true, false);
                    }
                    // Spacing and palette 0 are applied on every pass, whether or not the font was
                    // just built.
                    hudSprites[2].setSpacing(1, -1);
                    hudSprites[2].setPalette(0);
                    break;
                }
                case 3: {
                    GameScreen.loadStepLabel = "CHARACTER MAPPING TABLE --";
                    // Both fonts use the same character map, entry 0 of the font pack.
                    short[] characterMap = (short[])MathUtil.readObject(0);
                    hudSprites[2].setCharMap(characterMap);
                    hudSprites[3].setCharMap(characterMap);
                    break;
                }
                case 4: {
                    GameScreen.loadStepLabel = "CLOSE FONT PACK --";
                    MathUtil.closeResource();
                    // The sound engine is set up after the font pack has been closed.
                    loadSoundEngine();
                    break;
                }
                case 5: {
                    GameScreen.loadStepLabel = "LOAD SPLASH IMAGE --";
                    // Skipped when the splash image is already present.
                    if (images[0] == null) {
                        MathUtil.openResource("/5");
                        byte[] imageData = MathUtil.readResource(0);
                        images[0] = Image.createImage(imageData, 0, imageData.length);
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 6: {
                    GameScreen.loadStepLabel = "LOAD ARROW IMAGE --";
                    loadArrowImage();
					break;
                }
                case 7: {
                    // Unit.keyAngles maps key actions to 16-step angles, -1 for none. Each axis
                    // direction has two keys, e.g. keys 4 and 12 give 0 and keys 3 and 10 give 8,
                    // and the diagonal keys 9, 7, 13 and 15 get the angles in between.
                    for (int i = 0; i < Unit.keyAngles.length; ++i) {
                        Unit.keyAngles[i] = -1;
                    }
                    Unit.keyAngles[4] = 0;
                    Unit.keyAngles[3] = 8;
                    Unit.keyAngles[1] = 4;
                    Unit.keyAngles[2] = 12;
                    Unit.keyAngles[12] = 0;
                    Unit.keyAngles[10] = 8;
                    Unit.keyAngles[8] = 4;
                    Unit.keyAngles[14] = 12;
                    Unit.keyAngles[9] = 2;
                    Unit.keyAngles[7] = 6;
                    Unit.keyAngles[13] = 10;
                    Unit.keyAngles[15] = 14;
                    GameScreen.loadStepLabel = "OPEN SPRITES PACK --";
                    // The sprites pack stays open through step 20, where it is swapped for the
                    // object pack.
                    MathUtil.openResource("/4");
                    GameScreen.loadStepLabel = "SPRITES --";
                    break;
                }
                case 8: {
                    // Steps 8 to 18 fill hudSprites slots that are 2 above their file numbers,
                    // where a case exists: file 2 goes to slot 4, file 7 to slot 9, file 12 to
                    // slot 14.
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
                case 20: {
                    // Closes the sprites pack and opens the object pack. Unit.sprites is recreated
                    // with 30 slots, and only slots 2 and 21 are filled here.
                    MathUtil.closeResource();
                    MathUtil.openResource("/8");
                    Unit.sprites = new Sprite2[30];
                    Unit.sprites[2] = loadSprite(2, 1, true, true);
                    Unit.sprites[21] = loadSprite(21, 1, true, true);
                    break;
                }
                case 21: {
                    GameScreen.loadStepLabel = "CLOSE SPRITES PACK --";
                    MathUtil.closeResource();
                    // Depends on hudSprites[9], which is loaded at step 13. bannerSprite is
                    // centred on the screen.
                    GameScreen.leftPanel = new Sprite(hudSprites[9], 0, 0);
                    GameScreen.leftPanel.playAnimation(15, -1);
                    GameScreen.bannerSprite = new Sprite(hudSprites[9], MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1);
                    // Set to 23 so that the increment at the end of loadStep makes it 24; steps 22
                    // and 23 are skipped.
                    GameScreen.loadStep = 23;
                    break;
                }
                case 25: {
                    GameScreen.loadStepLabel = "MERC --";
                    break;
                }
                case 26: {
                    GameScreen.loadStepLabel = "INITIALIZE IGP --";
                    // initTable maps key actions to the same codes as portalKeyFor. For example,
                    // actions 1 and 8 give 21, actions 5, 11 and 18 give 25, and action 19 gives
                    // 26.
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
            // Mode 1 runs steps 0 to 40, since setupScreen sets loadStepCount to 41.
            switch (GameScreen.loadStep) {
                default: {
                    // Steps 6 to 34 load object sheets 1 to 29 while "/8", opened at step 5, stays open.
                    // Step 36 loads character sheet 1 from "/9", opened at step 35.
                    if (GameScreen.loadStep > 5 && GameScreen.loadStep < 35) {
                        "load obj sprite step ".valueOf(GameScreen.loadStep - 5);
                        Unit.loadObjectSheet(GameScreen.loadStep - 5);
                        break;
                    }
                    if (GameScreen.loadStep > 35 && GameScreen.loadStep < 37) {
                        "*load char sprite step ".valueOf(GameScreen.loadStep - 35);
                        Unit.loadCharSheet(GameScreen.loadStep - 35);
                    }
                    break;
                }
                case 0: {
                    // saveGame runs once, and needsInit is cleared so that later loads skip it.
                    if (GameScreen.needsInit) {
                        // The first level load of the session saves before anything changes.
                        saveGame();
                        GameScreen.needsInit = false;
                    }
                    // Menu track 0 and the previous level's track are released, then the new
                    // level's track is loaded.
                    unloadTrack(0);
                    unloadTrack(levelMusicTracks[GameScreen.previousLevel]);
                    loadTrack(levelMusicTracks[GameScreen.levelIndex]);
                    // Save byte 53 is cleared at the start of the level load and again when
                    // loading ends.
                    GameScreen.saveData[53] = 0;
                    GameScreen.saveData[54] = 0;
                    Unit.initSheets();
                    break;
                }
                case 1: {
                    MathUtil.openResource("/7");
                    // Images are built only for the palettes in the level's mask. For example,
                    // mask 2 builds palette 1, and the loop below selects it.
                    GameScreen.tileset = loadSprite(levelTilesetIds[GameScreen.levelIndex], levelPaletteMasks[GameScreen.levelIndex], true, true);
                    int paletteMask = levelPaletteMasks[GameScreen.levelIndex];
                    int palette = 0;
                    // Select the lowest frame set in the mask
                    while (paletteMask >> palette != 0) {
                        if ((paletteMask >> palette & 1) != 0) {
                            GameScreen.tileset.setPalette(palette);
                            break;
                        }
                        palette++;
                    }
                    MathUtil.closeResource();
                    break;
                }
                case 2: {
                    MathUtil.openResource(levelPackPaths[GameScreen.levelIndex]);
                    try {
                        GameScreen.viewWidth = MathUtil.getScreenWidth();
                        GameScreen.viewHeight = MathUtil.getScreenHeight();
                        // Half the view size in each axis.
                        GameScreen.halfViewWidth = MathUtil.toFixed(GameScreen.viewWidth >> 1);
                        GameScreen.halfViewHeight = MathUtil.toFixed(GameScreen.viewHeight >> 1);
                        // A view of 128 by 98 pixels with 8-pixel tiles. 98 is the height of the
                        // play area above the 30-pixel HUD strip, and the 8 matches the division
                        // in isSolidAtPixel.
                        Sprite.setViewSize(128, 98, 8, 8);
                        // Layer 1 is built from entries 0 and 1 of the level pack, with the
                        // level's tileset.
                        Sprite.initLayer(1, MathUtil.readResource(0), MathUtil.readResource(1), null, GameScreen.tileset, true, 16, 0, 0);
                        Sprite.setLayerOrigin(1, 0, 0);
                        int layerWidth = Sprite.getLayerColumns(1);
                        int layerHeight = Sprite.getLayerRows(1);
                        GameScreen.mapWidth = Sprite.getLayerColumns(1);
                        GameScreen.mapHeight = Sprite.getLayerRows(1);
                        // Entry 3 holds two tile types per byte. buildCollisionMap needs mapWidth,
                        // mapHeight and tileTypes, so it must run after the lines above.
                        byte[] tileTypeData = MathUtil.readResource(3);
                        unpackNibbles(tileTypeData);
                        buildCollisionMap();
                        // Unit.mapReady is false while shadows are filled from the collision map,
                        // and true again afterwards.
                        Unit.mapReady = false;
                        Unit.fillShadows(layerWidth, layerHeight, 8, 8, GameScreen.collisionMap);
                        Unit.mapReady = true;
                    }
                    catch (Exception e) {
                        "Exception : ".valueOf(e.toString());
                    }
                    break;
                }
                case 3: {
                    // loadUnitTable creates the player anew from entry 4.
                    GameScreen.player = null;
                    byte[] unitTable = MathUtil.readResource(4);
                    loadUnitTable(unitTable);
                    break;
                }
                case 4: {
                    byte[] cinematicTable = MathUtil.readResource(5);
                    // Entry 5 is the cinematic table. The level pack opened at step 2 is closed
                    // here.
                    loadCinematicTable(cinematicTable);
                    MathUtil.closeResource();
                    break;
                }
                case 5: {
                    // The object pack opened here stays open for steps 6 to 34, which load object
                    // sheets 1 to 29.
                    MathUtil.openResource("/8");
                    "load obj sprite step ".valueOf(GameScreen.loadStep - 5);
                    Unit.loadObjectSheet(GameScreen.loadStep - 5);
                    break;
                }
                case 35: {
                    // Closes the object pack. Object sheet 26 takes extra data from loadPaths[2]
                    // only when both of its flags ask for it.
                    MathUtil.closeResource();
                    if (Unit.objectSheetNeeded[26] && Unit.objectSheetDataNeeded[26]) {
                        MathUtil.openResource(loadPaths[2]);
                        for (int entry = 0; entry < loadPathEntryCounts[2]; ++entry) {
                            byte[] data = MathUtil.readResource(entry);
                            Unit.sprites[26].setData(entry, data);
                        }
                        MathUtil.closeResource();
                    }
                    // The character pack stays open for step 36 and is closed at step 37.
                    MathUtil.openResource("/9");
                    "load char sprite step ".valueOf(GameScreen.loadStep - 35);
                    Unit.loadCharSheet(GameScreen.loadStep - 35);
                    break;
                }
                case 37: {
                    MathUtil.closeResource();
                    // loadStep is 37 here, so group is 0 and the data comes from loadPaths[0],
                    // with 8 entries.
                    int group = GameScreen.loadStep - 37;
                    "load char mmap step ".valueOf(group);
                    if (Unit.charSheetNeeded[group] && Unit.charSheetDataNeeded[group]) {
                        MathUtil.openResource(loadPaths[group]);
                        for (int entry = 0; entry < loadPathEntryCounts[group]; ++entry) {
                            byte[] data = MathUtil.readResource(entry);
                            Unit.charSprites[group].setData(entry, data);
                        }
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 39: {
                    // Attaches sprites to the units, then resets banner, cinematic and walk state
                    // for the new level.
                    Unit.attachAll();
                    if (Unit.sprites[21] != null) {
                        // menuCanvas is created only when object sheet 21 was loaded.
                        GameScreen.menuCanvas = new Sprite(Unit.sprites[21], 0, 0);
                        GameScreen.menuCanvas.playAnimation(1, -1);
                    }
                    initShadowTables();
                    GameScreen.bannerIndex = 0;
                    GameScreen.bannerAnswered = false;
                    GameScreen.bannerActive = false;
                    GameScreen.bannerTimer = 0;
                    GameScreen.cinematicPlaying = false;
                    GameScreen.pendingWalks = 0;
                    break;
                }
                case 40: {
                    try {
                        "Lev : ".valueOf(GameScreen.levelIndex);
                        // Level text pack: the language code comes from save byte 0, and the texts
                        // from index 2 + levelIndex. A failure is ignored and leaves the previous
                        // texts.
                        MathUtil.loadTextPack("/" + MathUtil.getLanguageCode(GameScreen.saveData[0]), 1, 2 + GameScreen.levelIndex);
                    }
                    catch (Exception e) {}
                    // Fresh level flags, the player as focus, fade preset 1 (black) with target 4
                    // and maximum 5, and ammo at Integer.MAX_VALUE.
                    GameScreen.levelFlags = new int[2];
                    GameScreen.focusUnit = GameScreen.player;
                    GameScreen.fadeStep = 1;
                    GameScreen.fadeTarget = 4;
                    GameScreen.fadeMax = 5;
                    GameScreen.ammo = Integer.MAX_VALUE;
                    GameScreen.chosenSide = 0;
                    // The score at level start, which a death without a checkpoint restores.
                    GameScreen.startScore = GameScreen.currentScore;
                    setGameState(0);
                    break;
                }
            }
        }
        else if (GameScreen.screenMode == 2 || GameScreen.screenMode == 3) {
            // Menu assets are reloaded only when loading leads back to the main menu (6), the
            // chapter list (7) or the profile screen (24).
            boolean reloadMenuAssets = false;
            if (GameScreen.stateAfterLoad == 6 || GameScreen.stateAfterLoad == 7) {
                reloadMenuAssets = true;
            }
            if (GameScreen.stateAfterLoad == 24) {
                reloadMenuAssets = true;
            }
            switch (GameScreen.loadStep) {
                case 0: {
                    GameScreen.loadStepLabel = "ENTITIES --";
                    try {
                        // The unit list and the track bindings go first; any failure is ignored.
                        Unit.tail = null;
                        Unit.clearAll();
                        GameScreen.trackUnits = null;
                        GameScreen.trackProps = null;
                        Unit.clearStatics();
                    }
                    catch (Exception e) {}
                    break;
                }
                case 1: {
                    GameScreen.loadStepLabel = "SPRITES --";
                    Unit.releaseSheets();
                    break;
                }
                case 2: {
                    GameScreen.loadStepLabel = "TILESETS --";
                    // tileset must be non-null here, which holds only after a level load has
                    // set it. Layer 0 is released only when layer0Tileset was present.
                    GameScreen.tileset.release();
                    GameScreen.tileset = null;
                    if (GameScreen.layer0Tileset != null) {
                        GameScreen.layer0Tileset.release();
                        GameScreen.layer0Tileset = null;
                        Sprite.releaseLayer(0);
                    }
                    Sprite.releaseLayer(1);
                    // Mode 3 becomes a level load: loadStep -1 turns into 0 after the increment
                    // below, so mode 1 starts from its first step.
                    if (GameScreen.screenMode == 3) {
                        GameScreen.screenMode = 1;
                        GameScreen.loadStep = -1;
                    }
                    // Level flags are dropped with the level.
                    GameScreen.levelFlags = null;
                    if (reloadMenuAssets) {
                        MathUtil.openResource("/5");
                        byte[] imageData = MathUtil.readResource(0);
                        GameScreen.images[0] = Image.createImage(imageData, 0, imageData.length);
                        MathUtil.closeResource();
                    }
                    break;
                }
                case 3: {
                    if (reloadMenuAssets) {
                        MathUtil.openResource("/4");
                        // hudSprites[15] comes from the sprites pack, and Unit.sprites slot 2 from
                        // the object pack.
                        GameScreen.hudSprites[15] = loadSprite(13, 1, true, true);
                        MathUtil.closeResource();
                        MathUtil.openResource("/8");
                        Unit.sprites = new Sprite2[30];
                        Unit.sprites[2] = loadSprite(2, 1, true, true);
                        MathUtil.closeResource();
                        GameScreen.dirty = true;
                        GameScreen.pauseRequested = false;
                    }
                    break;
                }
            }
        }
        // While awaitingInput is set the step number stays put. Each frame then calls the switch
        // with a step number past the last case, which does nothing.
        if (GameScreen.awaitingInput) {
            return;
        }
        // Steps advance one per call. For example, mode 2, with 4 steps, finishes on its fourth
        // frame.
        GameScreen.loadStep++;
        if (GameScreen.loadStep >= GameScreen.loadStepCount) {
            GameScreen.awaitingInput = true;
            // End of a level load: a checkpoint restore, chapter-play ammo from LevelData, or the
            // save's score and weapons for a later level of a game.
            if (GameScreen.screenMode == 1 && GameScreen.checkpointReached && GameScreen.statsLocked == false) {
                restoreSavedState();
            }
            else if (GameScreen.screenMode == 1 && GameScreen.levelIndex < 10 && GameScreen.statsLocked) {
                // A level entered through a transition takes its ammo from LevelData.startingAmmo row
                // levelIndex, with column 1 for slot 8 and column 0 for slot 2.
                Unit.ammoLeft[8] = LevelData.startingAmmo[GameScreen.levelIndex][1];
                Unit.ammoLeft[2] = LevelData.startingAmmo[GameScreen.levelIndex][0];
                GameScreen.player.grenades[1] = Unit.ammoLeft[2];
                GameScreen.player.grenades[2] = Unit.ammoLeft[2];
                if (GameScreen.player.grenades[1] > 0) {
                    GameScreen.player.grenades[4] = 0;
                    GameScreen.player.grenades[3] = 0;
                }
            }
            else if (GameScreen.screenMode == 1 && !GameScreen.checkpointReached && !GameScreen.statsLocked && GameScreen.levelIndex > 0) {
                // A game level after the first reads the save for the score and the weapons.
                try {
                    // A failure here leaves the save-dependent HUD as it was, and the level's
                    // starting ammo is still copied.
                    loadSaveData();
                    loadWeaponsFromSave();
                }
                catch (Exception e) {}
                // A copy: the rounds the level started with, which a restart from the save gives
                // back.
                Unit.levelStartAmmo = new short[12];
                System.arraycopy(Unit.ammoLeft, 0, Unit.levelStartAmmo, 0, 12);
                Unit.hasLevelStartAmmo = true;
            }
            System.gc();
            GameScreen.saveData[53] = 0;
        }
    }

    
    /**
     * Builds a sprite from entry fileId of the open resource; see buildSprite.
     */
    static Sprite2 loadSprite(int fileId, int paletteMask, boolean buildImages, boolean dropPixels) {
        return buildSprite(fileId, paletteMask, buildImages, dropPixels);
    }

    
    private static Sprite2 buildSprite(int fileId, int paletteMask, boolean buildImages, boolean dropPixels) {
        Sprite2 sprite = new Sprite2();
        byte[] data;
        // An empty resource yields null, and no sprite is built. Each set bit of paletteMask gets
        // its palette's images. For example, mask 5 (binary 101) builds palettes 0 and 2. File 13
        // on level 2 uses palette 1 only.
        if ((data = MathUtil.readResource(fileId)).length > 0) {
            // sprite.load parses the data. Palette images are built only when buildImages is set.
            sprite.load(data, 0);
            if (fileId == 13 && GameScreen.levelIndex == 2 && buildImages) {
                sprite.buildPaletteImages(1, 0, -1, -1);
            }
            else {
                int palette = 0;
                while (paletteMask >> palette != 0) {
                    if ((paletteMask >> palette & 1) != 0 && buildImages) {
                        sprite.buildPaletteImages(palette, 0, -1, -1);
                    }
                    palette++;
                }
            }
            if (buildImages && dropPixels) {
                // finish runs only when images were built and dropPixels asks for it.
                sprite.finish();
            }
            return sprite;
        }
        return null;
    }

    
    /**
     * Sets the volumes and loads the start-up sounds from the sound pack. An exception stops at
     * that sound and leaves the rest unloaded.
     */
    private static void loadSoundEngine() {
        GameScreen.loadStepLabel = "-- LOAD SOUND ENGINE --";
        try {
            MathUtil.unloadAllSounds("/0");
            Sprite.setVolume(22);
            Sprite.setMasterVolume(100);
            int i = 0;
            while (i < IndexTable.bootSoundIds.length) {
                Sprite.loadSound("/3", IndexTable.bootSoundIds[i]);
                i++;
            }
        }
        catch (Exception e) {
            return;
        }
    }

    
    private static void loadTrack(int soundId) {
        // Failures are ignored, so a missing track simply does not play.
        try {
            Sprite.loadSound("/3", soundId);
        }
        catch (Exception ex) {}
    }

    
    private static void unloadTrack(int trackIndex) {
        // Failures are ignored, so unloading a track that was never loaded does no harm here.
        try {
            Sprite.unloadSound(trackIndex);
        }
        catch (Exception ex) {
            ;
        }
    }

    
    private static void loadArrowImage() {
        // Profile choices 0, 1 and 2 pick labels 44, 45 and 46. The label is measured in the
        // hudSprites[3] font, so this needs that font, loaded at start-up step 2.
        int labelId = -1;
        int choice = PlayerProfile.getChoice();
        if (choice == 0) {
            labelId = 44;
        }
        else if (choice == 1) {
            labelId = 45;
        }
        else if (choice == 2) {
            labelId = 46;
        }
        // For any other choice nothing is loaded, and images[1] keeps its previous value. Resource
        // entry 2 is used when the label is wider than 65, otherwise entry 1.
        if (labelId > 0) {
            MathUtil.openResource("/5");
            GameScreen.hudSprites[3].measureText(getText(labelId).toUpperCase());
            // For example, a label 70 pixels wide selects entry 2, and one 60 pixels wide selects
            // entry 1.
            byte[] imageData = MathUtil.readResource(Sprite2.getMeasuredWidth() > 65 ? 2 : 1);
            GameScreen.images[1] = Image.createImage(imageData, 0, imageData.length);
            MathUtil.closeResource();
        }
    }

    
    /**
     * The first argument sets the right softkey (rightSoftKeyLabel), the second sets the left softkey
     * (leftSoftKeyLabel).
     */
    private static void setSoftKeys(int rightLabel, int leftLabel, boolean showBar) {
        GameScreen.leftSoftKeyLabel = leftLabel;
        GameScreen.rightSoftKeyLabel = rightLabel;
        GameScreen.softKeyBarShown = showBar;
    }

    
    private static void drawPrompts(Graphics g) {
        // The bar covers the bottom 20 pixels at full width.
        if (GameScreen.softKeyBarShown) {
            MathUtil.setColor(-16777216);
            MathUtil.fillRect(0, MathUtil.getScreenHeight() - 20, MathUtil.getScreenWidth(), 20);
        }
        if (GameScreen.hudSprites[3] != null) {
            GameScreen.hudSprites[3].setPalette(0);
            if (GameScreen.leftSoftKeyLabel != -1) {
                // -2 draws arrow frame 13 at the bottom-left corner instead of text; the right
                // side uses frame 12 at the bottom-right corner.
                if (GameScreen.leftSoftKeyLabel == -2) {
                    GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 13, 0, MathUtil.getScreenHeight(), 0);
                }
                else {
                    // Labels sit 2 pixels in from the side and 1 pixel above the bottom edge.
                    GameScreen.hudSprites[3].drawString(g, getText(GameScreen.leftSoftKeyLabel), 2, MathUtil.getScreenHeight() - 1, 36);
                }
            }
            if (GameScreen.rightSoftKeyLabel != -1) {
                if (GameScreen.rightSoftKeyLabel == -2) {
                    GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 12, MathUtil.getScreenWidth(), MathUtil.getScreenHeight(), 0);
                }
                else {
                    GameScreen.hudSprites[3].drawString(g, getText(GameScreen.rightSoftKeyLabel), MathUtil.getScreenWidth() - 2, MathUtil.getScreenHeight() - 1, 40);
                }
            }
        }
    }

    
    private static void showPrompt(int textId) {
        // A message dialog. The text comes from the text table, is wrapped to 99 pixels and
        // measured, and appears from the next frame.
        GameScreen.dialogKind = 0;
        GameScreen.dialogTextId = textId;
        GameScreen.dialogRawText = getText(textId);
        // Text is fitted to width 99 before display. dialogKind 0 marks a message-only dialog, and
        // dialogTextId holds the text id, or -1 for raw text.
        GameScreen.dialogWrappedText = GameScreen.hudSprites[3].wrapText(GameScreen.dialogRawText, 99);
        GameScreen.hudSprites[3].measureText(GameScreen.dialogWrappedText);
        GameScreen.redrawAll = true;
        GameScreen.dialogOpen = true;
    }

    
    private static void showText(String text) {
        // Same as showPrompt, for text that is not in the text table.
        GameScreen.dialogKind = 0;
        GameScreen.dialogTextId = -1;
        GameScreen.dialogRawText = text;
        GameScreen.dialogWrappedText = GameScreen.hudSprites[3].wrapText(GameScreen.dialogRawText, 99);
        GameScreen.hudSprites[3].measureText(GameScreen.dialogWrappedText);
        GameScreen.redrawAll = true;
        GameScreen.dialogOpen = true;
    }

    
    private static void showConfirmDialog(int textId, int value, boolean cancelable) {
        // dialogKind 1 marks a two-choice dialog, and value is both the initial and the skip-restored
        // choice.
        GameScreen.dialogKind = 1;
        GameScreen.dialogCancelable = cancelable;
        GameScreen.dialogTextId = textId;
        GameScreen.dialogRawText = getText(textId);
        GameScreen.dialogChoice = value;
        GameScreen.optionDefault = value;
        GameScreen.dialogWrappedText = GameScreen.hudSprites[3].wrapText(GameScreen.dialogRawText, 99);
        GameScreen.hudSprites[3].measureText(GameScreen.dialogWrappedText);
        GameScreen.redrawAll = true;
        GameScreen.dialogOpen = true;
    }

    
    private static void pollDialogInput() {
        // Confirm and back keys count only once inputReady is set.
        int key;
        if (((key = MathUtil.getKeyAction()) == 18 || key == 19 || key == 11 || key == 18) && !GameScreen.inputReady) {
            key = -1;
        }
        if (GameScreen.dialogKind == 1 && (key == 2 || key == 14 || key == 1 || key == 8)) {
            // Any of the four vertical keys flips the choice: 0 becomes 1 and 1 becomes 0.
            GameScreen.dialogChoice = (GameScreen.dialogChoice + 1) % 2;
            GameScreen.redrawAll = true;
        }
        // Keys 18, 5 and 11 close any dialog and keep the current choice.
        if (key == 18 || key == 5 || key == 11) {
            GameScreen.dialogAnswered = true;
            GameScreen.dialogOpen = false;
        }
        // Key 19 closes a cancelable dialog with a third result, 2, that neither option yields.
        if (GameScreen.dialogKind == 1 && GameScreen.dialogCancelable && key == 19) {
            GameScreen.dialogAnswered = true;
            GameScreen.dialogOpen = false;
            GameScreen.dialogChoice = 2;
        }
        // When keepDialogDefault is set, the result is forced back to the value the dialog opened
        // with.
        if (MathUtil.keepDialogDefault) {
            GameScreen.dialogChoice = GameScreen.optionDefault;
        }
    }

    
    private static void drawDialog(Graphics g) {
        // Message dialogs centre their text on frame 109 at y 64.
        if (GameScreen.dialogKind == 0) {
            GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 109, MathUtil.getScreenWidth() >> 1, 64, 0);
            GameScreen.hudSprites[3].drawString(g, GameScreen.dialogWrappedText, MathUtil.getScreenWidth() >> 1, 64, 3);
        }
        else {
            // Choice dialogs move the text up to y 39 and draw the two choice lines under it.
            GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 109, MathUtil.getScreenWidth() >> 1, 64, 0);
            GameScreen.hudSprites[3].setPalette(0);
            GameScreen.hudSprites[3].drawString(g, GameScreen.dialogWrappedText, MathUtil.getScreenWidth() >> 1, 39, 3);
            MathUtil.setColor(2236962);
            // dialogChoice 0 highlights the lower line (text 7 at y 91) and dialogChoice 1 the upper line
            // (text 6 at y 81). The selected line uses font frame 1 and the other uses frame 5.
            MathUtil.fillRect(17, GameScreen.dialogChoice == 0 ? 87 : 77, 94, 10);
            GameScreen.hudSprites[3].setPalette(GameScreen.dialogChoice == 1 ? 1 : 5);
            GameScreen.hudSprites[3].drawString(g, getText(6), MathUtil.getScreenWidth() >> 1, 81, 3);
            GameScreen.hudSprites[3].setPalette(GameScreen.dialogChoice == 0 ? 1 : 5);
            GameScreen.hudSprites[3].drawString(g, getText(7), MathUtil.getScreenWidth() >> 1, 91, 3);
        }
    }

    
    private static void drawDialogArrows() {
        if (GameScreen.dialogKind == 1) {
            GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 72, MathUtil.getScreenWidth() >> 1, 69, 0);
            GameScreen.hudSprites[9].drawFrame(MathUtil.graphics, 65, MathUtil.getScreenWidth() >> 1, 103, 0);
        }
    }

    
    private static void refreshPrompts(Graphics g) {
        // The state's softkey labels are saved first. Choice dialogs show label 0 on the left and,
        // when cancelable, label 2 on the right; message dialogs show label 1 on the left.
        int savedLeft = GameScreen.leftSoftKeyLabel;
        int savedRight = GameScreen.rightSoftKeyLabel;
        boolean savedBar = GameScreen.softKeyBarShown;
        if (GameScreen.dialogKind == 1) {
            if (GameScreen.dialogCancelable) {
                setSoftKeys(2, 0, false);
            }
            else {
                setSoftKeys(-1, 0, false);
            }
        }
        else {
            setSoftKeys(-1, 1, false);
        }
        drawPrompts(g);
        // Restores the caller's labels after the dialog's temporary ones are drawn. The argument
        // order mirrors setSoftKeys, whose first argument sets rightSoftKeyLabel.
        setSoftKeys(savedRight, savedLeft, savedBar);
    }

    
    private static void setList(int flagIndex, int[] ids, int visibleCount) {
        // entryList has 20 slots, so ids may hold at most 20 entries.
        GameScreen.itemCount = ids.length;
        for (int i = 0; i < GameScreen.itemCount; ++i) {
            GameScreen.entryList[i] = ids[i];
        }
        // flagIndex selects the menuSelections slot that seeds the selection; a negative index
        // starts at 0.
        setScrollWindow(flagIndex, visibleCount);
    }

    
    private static void setMenuItems() {
        // The main menu shows up to 6 rows and seeds its selection from menuSelections[0].
        setList(0, GameScreen.defaultMenuIds, 6);
        GameScreen.elapsedTicks = 0;
        // With no game started, difficulty 0, entry 70 is removed and the list closes up.
        if (GameScreen.difficulty == 0) {
            removeEntry(70, true);
        }
        // Entry 41 stays in its place but greyed while save byte 56 is 0.
        if (GameScreen.saveData[56] == 0) {
            removeEntry(41, false);
        }
        // Profile choice: -1 removes entry 44, 1 and 2 swap it for 45 or 46, and 0 keeps it.
        int choice = PlayerProfile.getChoice();
        if (choice == 0) {
            ;
        }
        else if (choice == -1) {
            removeEntry(44, true);
        }
        else if (choice == 1) {
            replaceEntry(44, 45);
        }
        else if (choice == 2) {
            replaceEntry(44, 46);
        }
    }

    
    private static void findUnlockedCount() {
        // itemCount becomes the number of chapters on the chapter screen: the first row from 1 to
        // 6 whose column-2 save byte is 0, or 7 when all tested bytes are set. For example, with
        // byte 56 set and byte 29 clear, row 2 stops the scan and 2 chapters show.
        GameScreen.selectedChapter = GameScreen.menuSelections[5];
        GameScreen.itemCount = 0;
        int row = 0;
        while (row < 7) {
            int column = 2;
            while (column < GameScreen.levelTable[row].length) {
                if (GameScreen.levelTable[row][column] > 0 && GameScreen.saveData[GameScreen.levelTable[row][column]] == 0) {
                    GameScreen.itemCount = row;
                    break;
                }
                column++;
            }
            if (GameScreen.itemCount != 0) {
                break;
            }
            row++;
        }
        if (GameScreen.itemCount == 0) {
            GameScreen.itemCount = 7;
        }
    }

    
    private static int firstUnfinishedLevel() {
        // Scans the completion bytes 29 to 36 and returns the 1-based number of the first clear
        // one. For example, 29 and 30 set and 31 clear gives 3. With all set it returns 0.
        int saveIndex = 29;
        while (saveIndex <= 36) {
            if (GameScreen.saveData[saveIndex] == 0) {
                return saveIndex - 29 + 1;
            }
            saveIndex++;
        }
        return 0;
    }

    
    private static void setScrollWindow(int flagIndex, int visibleCount) {
        // For example, 9 entries, visibleRows 6 and a stored selection of 7 give scrollOffset 7 -
        // 5 = 2, so rows 2 to 7 show. A stored selection at or past itemCount falls back to 0.
        GameScreen.scrollOffset = 0;
        GameScreen.visibleRows = visibleCount;
        GameScreen.selectedIndex = flagIndex < 0 ? 0 : GameScreen.menuSelections[flagIndex];
        if (GameScreen.selectedIndex >= GameScreen.itemCount) {
            GameScreen.selectedIndex = 0;
        }
        if (GameScreen.selectedIndex > GameScreen.visibleRows - 1) {
            GameScreen.scrollOffset = GameScreen.selectedIndex - (GameScreen.visibleRows - 1);
        }
    }

    
    // Marks the entry as hidden; when removing, shifts the following entries down
    private static void removeEntry(int id, boolean closeGap) {
        // Without closeGap the entry keeps its slot, greyed. With closeGap the matched slot and
        // every slot after it take the next slot's value, so the id is overwritten; e.g. {70, 42,
        // 41} without 70 becomes {42, 41} and itemCount 2.
        boolean shifting = false;
        for (int i = 0; i < GameScreen.itemCount; ++i) {
            if (GameScreen.entryList[i] == id) {
                GameScreen.entryList[i] |= Integer.MIN_VALUE;
                if (closeGap) {
                    shifting = true;
                }
            }
            if (shifting) {
                GameScreen.entryList[i] = GameScreen.entryList[i + 1];
            }
        }
        if (shifting) {
            GameScreen.itemCount--;
            // The selection and the window are pulled back into the shorter list.
            if (GameScreen.selectedIndex >= GameScreen.itemCount) {
                GameScreen.selectedIndex = 0;
                GameScreen.scrollOffset = 0;
            }
            if (GameScreen.selectedIndex > GameScreen.visibleRows - 1) {
                GameScreen.scrollOffset = GameScreen.selectedIndex - (GameScreen.visibleRows - 1);
            }
        }
    }

    
    private static void replaceEntry(int targetId, int newId) {
        // Only the first match is replaced; a missing id changes nothing.
        for (int i = 0; i < GameScreen.itemCount; ++i) {
            if (GameScreen.entryList[i] == targetId) {
                GameScreen.entryList[i] = newId;
                break;
            }
        }
    }

    
    private static void moveSelection() {
        int key;
        // Keys 1 and 8 move up, 2 and 14 move down, wrapping at both ends and skipping greyed
        // entries. The list must hold at least one entry without the top bit, or the loop does not
        // end.
        if ((key = MathUtil.getKeyAction()) == 1 || key == 8) {
            do {
                GameScreen.selectedIndex--;
                if (GameScreen.selectedIndex < GameScreen.scrollOffset) {
                    GameScreen.scrollOffset--;
                }
                if (GameScreen.selectedIndex < 0) {
                    GameScreen.selectedIndex = GameScreen.itemCount - 1;
                    // Wrapping to the last entry shows the last page: scrollOffset becomes
                    // itemCount - visibleRows, but not below 0.
                    GameScreen.scrollOffset = 0 > GameScreen.itemCount - GameScreen.visibleRows ? 0 : GameScreen.itemCount - GameScreen.visibleRows;
                }
            } while ((GameScreen.entryList[GameScreen.selectedIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            GameScreen.redrawAll = true;
        }
        if (key == 2 || key == 14) {
            do {
                GameScreen.selectedIndex++;
                if (GameScreen.selectedIndex > GameScreen.scrollOffset + GameScreen.visibleRows - 1) {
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


	private static void drawItemList(Graphics graphics, int centerY) {
		int iconX = -1;
		int iconY = -1;
		// Rows are 10 pixels apart and centred on centerY. For example, 6 rows at 70 start at 70 -
		// 25 = 45.
		int rowY = centerY - (((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 10 >> 1);
		for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
			int index;
			if ((index = (scrollOffset + row) % itemCount) >= 0) {
				// the low 28 bits hold the text id, the top bit marks a disabled entry
				String label = getText(entryList[index] & 0xfffffff);
				hudSprites[3].measureText(label.toUpperCase());
				int labelWidth = Sprite2.getMeasuredWidth();
				int highlightHeight = Sprite2.getMeasuredHeight() + 3;
				// Greyed entries use palette 3, the selected entry palette 1 over a 118-pixel bar,
				// and the others palette 5.
				if ((entryList[index] & 0x80000000) == Integer.MIN_VALUE) {
					hudSprites[3].setPalette(3);
				} else if (row + scrollOffset == selectedIndex) {
					hudSprites[3].setPalette(1);
					MathUtil.setColor(2236962);
					MathUtil.fillRect(5, 0 + rowY - (highlightHeight >> 1), 118, highlightHeight);
				} else {
					hudSprites[3].setPalette(5);
				}
				boolean scrolling = false;
				int spacing = hudSprites[3].charSpacing;
				// Profile entries 44 to 46 are drawn in palette 2, and 46 with 2 pixels less
				// spacing.
				if (entryList[index] == 44 || entryList[index] == 45 || entryList[index] == 46) {
					scrolling = true;
					hudSprites[3].setPalette(2);
					if (entryList[index] == 46) {
						hudSprites[3].charSpacing = spacing - 2;
					}
				}
				if (scrolling && labelWidth > 114) {
					// too wide for the row: scroll the text inside a clip
					MathUtil.setClip(6, 0, 114, MathUtil.getScreenHeight());
					// The offset stays between 0 and the point where the label's end meets the
					// right edge less 16, so a positive textScroll holds the label still at its
					// start.
					int offset = MathUtil.min(0, MathUtil.max(MathUtil.getScreenWidth() - 16 - labelWidth, textScroll));
					hudSprites[3].drawString(graphics, label.toUpperCase(), 8 + offset, rowY, 6);
					MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
					// About 98 pixels per second, 100 × frameDelta / 1024. For example, a label
					// 130 wide restarts at 30 once textScroll drops below -48, about 0.8 seconds
					// after a restart.
					textScroll -= 100 * MathUtil.frameDelta >> 10;
					if (2 + textScroll + labelWidth + 30 < 114) {
						textScroll = 30;
					}
				} else {
					hudSprites[3].drawString(graphics, label.toUpperCase(), MathUtil.getScreenWidth() >> 1, rowY, 3);
				}
				// hudSprites[3] is shared by every row, so the spacing narrowed for item 46 must be
				// restored before the next label.
				hudSprites[3].charSpacing = spacing;
				// The icon goes at the right of a short label or under a long one. Only the last
				// profile row drawn sets the spot.
				if (PlayerProfile.isEnabled() && scrolling) {
					if (labelWidth <= 65) {
						iconX = MathUtil.getScreenWidth() - 30;
						iconY = rowY + 0;
					} else {
						iconX = MathUtil.min(90, MathUtil.getScreenWidth() - 30);
						iconY = rowY + 13;
					}
				}
			}
			rowY += 10;
		}
		if (iconX != -1 || iconY != -1) {
			// The icon is drawn once, after all rows, over the list.
			PlayerProfile.drawImage(graphics, images[1], iconX, iconY, 6);
		}
	}


	private static void drawScrollMarkers(int centerY) {
		// The top matches drawItemList's first row for the same centerY.
		int topY = centerY - (((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 10 >> 1);
		// bob swings around 14 pixels as stateTime grows; frames 72 and 65 are drawn that far
		// above and below the list.
		int bob = 14 + MathUtil.toPixels(1 * MathUtil.sin(stateTime >> 1));
		// Frames 76 and 74 go at the previous offset before the new arrows are drawn.
		hudSprites[9].drawFrame(MathUtil.graphics, 76, MathUtil.getScreenWidth() >> 1, topY - arrowOffset, 0);
		hudSprites[9].drawFrame(MathUtil.graphics, 72, MathUtil.getScreenWidth() >> 1, topY - bob, 0);
		int bottomY = topY + 10 * (itemCount < visibleRows ? itemCount : visibleRows);
		bottomY -= 10;
		hudSprites[9].drawFrame(MathUtil.graphics, 74, MathUtil.getScreenWidth() >> 1, bottomY + arrowOffset, 0);
		hudSprites[9].drawFrame(MathUtil.graphics, 65, MathUtil.getScreenWidth() >> 1, bottomY + bob, 0);
		// Keeps this frame's offset for the next call.
		arrowOffset = bob;
	}


	private static void drawSelectionList(Graphics graphics, int centerY) {
		hudSprites[2].setPalette(0);
		hudSprites[9].drawFrame(MathUtil.graphics, 117, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
		// Rows are 12 pixels apart and centred on centerY. For example, 2 rows at 93 start at 87.
		int rowY = centerY - ((itemCount < visibleRows ? itemCount : visibleRows) - 1) * 6;
		for (int row = 0; row < (itemCount < visibleRows ? itemCount : visibleRows); row++) {
			int index;
			if ((index = (scrollOffset + row) % itemCount) >= 0) {
				String label = getText(entryList[index] & 0xfffffff);
				hudSprites[2].measureText(label.toUpperCase());
				int labelHeight = Sprite2.getMeasuredHeight();
				if (row + scrollOffset == selectedIndex) {
					// Frame 32 marks the selected row, 5 pixels below the label's mid height.
					hudSprites[9].drawFrame(MathUtil.graphics, 32, MathUtil.getScreenWidth() >> 1, rowY - (labelHeight >> 1) + 5, 0);
				}
				hudSprites[2].drawString(graphics, label.toUpperCase(), 37, rowY, 3);
			}
			rowY += 12;
		}
		rowY -= 12;
		// Arrows 110 and 111 bob about 8 pixels below the last row and above the first.
		int bob = 8 + MathUtil.toPixels(1 * MathUtil.sin(stateTime >> 1));
		hudSprites[9].drawFrame(MathUtil.graphics, 110, 37, rowY + bob, 0);
		int shown = itemCount < visibleRows ? itemCount : visibleRows;
		hudSprites[9].drawFrame(MathUtil.graphics, 111, 37, centerY - (shown - 1) * 6 - bob, 0);
	}


	private static void drawChapterInfo(Graphics graphics) {
		hudSprites[3].setPalette(2);
		// The chapter title is drawn in palette 2, wrapped to 110 pixels.
		String title = hudSprites[3].wrapText(getText(LevelTexts.titleIds[selectedChapter]), 110);
		hudSprites[3].drawString(graphics, title, MathUtil.getScreenWidth() >> 1, 30, 3);
		// Column 1 of levelTable is a saveData index, or −1 for none. While that byte is 0, text
		// 60 replaces the description.
		if (levelTable[selectedChapter][1] != -1 && saveData[levelTable[selectedChapter][1]] == 0) {
			drawLabel(2, 0, hudSprites[2].wrapText(getText(60), 112), MathUtil.getScreenWidth() >> 1, 80, 3);
			return;
		}
		// Open chapters show their description from y 35 at the left margin.
		drawLabel(2, 0, hudSprites[2].wrapText(getText(LevelTexts.descriptionIds[selectedChapter]), 112), Renderable.LEFT_MARGIN, 35, 20);
	}


	private static void drawScore(Graphics graphics) {
		// Frame 30 is clipped to 31 × progress / 10 pixels from x 28 over frame 28. For example,
		// progress 5 shows 15 pixels.
		hudSprites[9].drawFrame(MathUtil.graphics, 28, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
		MathUtil.setClip(28, 0, 31 * progress / 10, MathUtil.getScreenHeight());
		hudSprites[9].drawFrame(MathUtil.graphics, 30, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
		MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
		hudSprites[3].setPalette(0);
		hudSprites[3].drawString(graphics, getText(68), MathUtil.getScreenWidth() >> 1, 3, 3);
		// displayScore is synced to currentScore before the number is drawn.
		displayScore = currentScore;
		drawLabel(2, 0, "" + displayScore, MathUtil.getScreenWidth() / 3, (MathUtil.getScreenHeight() >> 1) - 24, 17);
		// Reserve rounds of slot 5 here, and of slot 8 below.
		drawLabel(2, 0, "" + Unit.ammoLeft[5], 102, (MathUtil.getScreenHeight() >> 1) + 17, 17);
		// With both bytes 0, Unit.ammoLeft[8] is shown only when positive; otherwise it is always shown.
		if (saveData[53] == 0 && saveData[28] == 0) {
			hudSprites[9].drawFrame(MathUtil.graphics, 107, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
			if (Unit.ammoLeft[8] > 0) {
				drawLabel(2, 0, "" + Unit.ammoLeft[8], 102, (MathUtil.getScreenHeight() >> 1) + 40, 17);
				return;
			}
		} else {
			drawLabel(2, 0, "" + Unit.ammoLeft[8], 102, (MathUtil.getScreenHeight() >> 1) + 40, 17);
		}
	}


	private static String formatWith(String pattern, String argument) {
		// Only %s0 may appear in the pattern, since the array has a single argument.
		return format(pattern, new String[]{argument});
	}


	// replaces the placeholders %s0 .. %s9 with the matching argument
	public static String format(String pattern, String[] arguments) {
		// Char 37 is '%' and 48 is '0'. Each %sN becomes arguments[N]; e.g. the pattern Got %s0!
		// with {5} gives Got 5!. A '%' without a digit two places on is kept, and a pattern
		// without '%' comes back unchanged.
		String result = "";
		if (pattern.indexOf(37) < 0) {
			return pattern;
		}
		int copyFrom = 0;
		int position = 0;
		do {
			if ((position = pattern.indexOf(37, position)) >= 0 && position != pattern.length() - 1) {
				if (pattern.charAt(position + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
				}
				int argumentIndex;
				// Only the third character is tested for a digit; copyFrom then moves past the
				// three placeholder characters.
				if (position + 2 < pattern.length() && (argumentIndex = pattern.charAt(position + 2) - 48) >= 0 && argumentIndex <= 9) {
					String head = result + pattern.substring(copyFrom, position);
					result = head + arguments[argumentIndex];
					position = copyFrom = position + 3;
				} else {
					position++;
				}
			} else {
				result = result + pattern.substring(copyFrom);
				position = -1;
			}
		} while (position >= 0);
		return result;
	}


	static String getText(int id) {
		String text;
		// Missing texts become the empty string, so callers can measure and draw without null
		// checks.
		if ((text = MathUtil.getString(id)) != null) {
			return text;
		}
		return "";
	}


	public static final boolean hasFlag(int bits, int mask) {
		// True when any bit of mask is set in bits.
		return (bits & mask) != 0;
	}


	public static final int setFlags(int bits, int mask) {
		return bits | mask;
	}


	public static final int clearFlags(int bits, int mask) {
		return bits & ~mask;
	}


	public static boolean isDirectionHeld(int direction) {
		// Same as checkDirectionKeys.
		return checkDirectionKeys(direction);
	}


	public static boolean checkDirectionKeys(int direction) {
		// Directions 0 to 7 run clockwise from -y: 0 is keys 1 or 8, 2 is keys 4 or 12, 4 is keys
		// 2 or 14, 6 is keys 3 or 10. A diagonal holds when two neighbouring keys are held
		// together, or its own key 9, 15, 13 or 7 is.
		switch (direction) {
			case 0:
				return MathUtil.isKeyDown(1) || MathUtil.isKeyDown(8);
			case 1:
				return MathUtil.isKeyDown(1) && MathUtil.isKeyDown(4) || MathUtil.isKeyDown(9) || MathUtil.isKeyDown(8) && MathUtil.isKeyDown(12);
			case 2:
				return MathUtil.isKeyDown(4) || MathUtil.isKeyDown(12);
			case 3:
				return MathUtil.isKeyDown(2) && MathUtil.isKeyDown(4) || MathUtil.isKeyDown(15) || MathUtil.isKeyDown(14) && MathUtil.isKeyDown(12);
			case 4:
				return MathUtil.isKeyDown(2) || MathUtil.isKeyDown(14);
			case 5:
				return MathUtil.isKeyDown(2) && MathUtil.isKeyDown(3) || MathUtil.isKeyDown(13) || MathUtil.isKeyDown(14) && MathUtil.isKeyDown(10);
			case 6:
				return MathUtil.isKeyDown(3) || MathUtil.isKeyDown(10);
			case 7:
				return MathUtil.isKeyDown(1) && MathUtil.isKeyDown(3) || MathUtil.isKeyDown(7) || MathUtil.isKeyDown(8) && MathUtil.isKeyDown(10);
			default:
				return false;
		}
	}


	// octagonal approximation of the vector length
	public static int approxDistance(int dx, int dy) {
		// Exact on the axes. For example, (300, 400) gives 700 - 150 - 75 + 18 = 493 against the
		// true 500, and (100, 100) gives 131 against 141.
		if (dx < 0) {
			dx = -dx;
		}

		if (dy < 0) {
			dy = -dy;
		}

		int smaller = MathUtil.min(dx, dy);
		return dx + dy - (smaller >> 1) - (smaller >> 2) + (smaller >> 4);
	}


	public static boolean isWithin(int[] a, int[] b, int range) {
		return isWithinRange(a[0], a[1], b[0], b[1], range);
	}


	public static boolean isWithinRange(int ax, int ay, int bx, int by, int range) {
		// Strictly less than range, measured with approxDistance's estimate.
		return approxDistance(ax - bx, ay - by) < range;
	}


	public static final int[] subtractVectors(int[] a, int[] b) {
		// Returns a new vector a - b and leaves both inputs alone.
		int[] difference = new int[2];
		difference[0] = a[0] - b[0];
		difference[1] = a[1] - b[1];
		return difference;
	}


	public static final int[] newVector() {
		return new int[2];
	}


	public static final int[] makeVector(int vx, int vy) {
		int[] vector = new int[2];
		setVector(vector, vx, vy);
		return vector;
	}


	private static void setVector(int[] vector, int vx, int vy) {
		vector[0] = vx;
		vector[1] = vy;
	}


	public static final void normalizeVector(int[] vector) {
		// Vectors with an estimated length under 4 are left as they are. The others become
		// direction vectors where, as dotProduct's shift and the thresholds 254 and 181 assume,
		// about 256 stands for length 1.
		int length = approxDistance(vector[0], vector[1]);
		if (length < 4) {
			return;
		}

		vector[0] = MathUtil.toFixed(vector[0]) / length;
		vector[1] = MathUtil.toFixed(vector[1]) / length;
	}


	private static int dotProduct(int[] a, int[] b) {
		// Products are shifted by 8, so two parallel unit vectors of length 256 give about 256.
		return (a[0] * b[0] >> 8)
				+ (a[1] * b[1] >> 8);
	}


	public static int snapDirection32(int[] to, int[] from) {
		// Starts from the 8-way direction, doubled into a 16-step index, and refines it against
		// its two neighbours in Unit.directions16. The result is a 32-step index.
		int direction = directionBetween(to, from);
		int[] offset;
		normalizeVector(offset = subtractVectors(to, from));
		int centre = direction << 1;
		// A dot of 254 or more counts as aligned; for example, an aligned direction 2 gives centre
		// 4 and returns 8.
		if (dotProduct(Unit.directions16[centre], offset) >= 254) {
			return centre << 1;
		}
		// Neighbours wrap around: centre 0 has lower neighbour 15 and upper neighbour 1.
		int lower = (centre + 15) % 16;
		int upper = (centre + 1) % 16;
		int lowerDot = dotProduct(Unit.directions16[lower], offset);
		int upperDot = dotProduct(Unit.directions16[upper], offset);
		int closerDot;
		int closer;
		if (lowerDot > upperDot) {
			closerDot = lowerDot;
			closer = lower;
		} else {
			// Equal dots keep the centre.
			if (lowerDot >= upperDot) {
				return centre << 1;
			}
			closerDot = upperDot;
			closer = upper;
		}
		if (closerDot >= 254) {
			return closer << 1;
		}
		// The odd result lies halfway between centre and the closer neighbour: one step past the
		// lower one or one before the upper one, modulo 32.
		if (closer == lower) {
			return ((closer << 1) + 1) % 32;
		}
		return ((closer << 1) + 31) % 32;
	}


	public static int snapDirection(int[] to, int[] from) {
		// A 16-step version: the aligned threshold is 251, and the closer neighbour replaces the
		// centre.
		int direction = directionBetween(to, from);
		int[] offset;
		normalizeVector(offset = subtractVectors(to, from));
		int index = direction << 1;
		// Unlike snapDirection32, this returns a 16-step index and keeps index on a tie.
		if (dotProduct(Unit.directions16[index], offset) >= 251) {
			return index;
		}
		int lower = (index + 15) % 16;
		int upper = (index + 1) % 16;
		int lowerDot = dotProduct(Unit.directions16[lower], offset);
		int upperDot = dotProduct(Unit.directions16[upper], offset);
		if (lowerDot > upperDot) {
			index = lower;
		} else if (lowerDot < upperDot) {
			index = upper;
		}
		return index;
	}


	public static int angleBetween(int toX, int toY, int fromX, int fromY) {
		// Builds two vectors and hands them to directionBetween.
		return directionBetween(new int[]{toX, toY}, new int[]{fromX, fromY});
	}


	public static int directionBetween(int[] to, int[] from) {
		// An offset under 1024 on an axis counts as zero there, which gives a pure vertical result
		// (0 or 4) or a pure horizontal one (2 or 6).
		int dx = to[0] - from[0];
		int dy = to[1] - from[1];
		int coarseDx = (dx < 0 ? -dx : dx) >> 10;
		int coarseDy = (dy < 0 ? -dy : dy) >> 10;
		int octant = 0;
		if (coarseDx == 0) {
			if (dy > 0) {
				return 4;
			}
			return 0;
		}
		if (coarseDy == 0) {
			if (dx > 0) {
				return 2;
			}
			return 6;
		}
		// slope is |dy| / |dx| times 1024; 2472 and 424 are 1024 × tan 67.5° and 1024 × tan 22.5°.
		int slope = (dy < 0 ? -dy : dy) / coarseDx;
		// Bit 2 of the octant code means dx > 0, bit 1 dy > 0, bit 0 the slope class. For example,
		// dx -4096 and dy -1024 give code 0, slope 256 < 424 sets bit 0, and directionTable[1] is
		// 6.
		if (dx > 0) {
			octant = 4;
		}
		if (dy > 0) {
			octant |= 2;
		}
		if (octant != 0 && octant != 6) {
			if (slope > 2472) {
				octant |= 1;
			}
		} else if (slope < 424) {
			octant |= 1;
		}
		return directionTable[octant];
	}


	public static int quadrantOf(int[] to, int[] from) {
		int[] offset;
		// Compares the unit offset with the four axes of Unit.directions8 in the order right,
		// down, left, up; the first dot above 181, which is 256 × cos 45°, wins, and none gives 2.
		normalizeVector(offset = subtractVectors(to, from));
		int rightDot = dotProduct(Unit.directions8[2], offset);
		int downDot = dotProduct(Unit.directions8[4], offset);
		int leftDot = dotProduct(Unit.directions8[6], offset);
		int upDot = dotProduct(Unit.directions8[0], offset);
		if (rightDot > 181) {
			return 2;
		}
		if (downDot > 181) {
			return 4;
		}
		if (leftDot > 181) {
			return 6;
		}
		if (upDot > 181) {
			return 0;
		}
		return 2;
	}


	public static final int vectorLength(int[] vector) {
		return approxDistance(vector[0], vector[1]);
	}


	public static final void scaleVector(int factor, int[] vector) {
		// 8.8 scale: factor 256 keeps the vector, and 128 halves it.
		vector[0] = factor * vector[0] >> 8;
		vector[1] = factor * vector[1] >> 8;
	}


	public static final int angleOf(int[] vector) {
		// Direction from Unit.origin to the tip of the vector.
		return directionBetween(vector, Unit.origin);
	}


	public static boolean hasElapsed(int startFrame, int frames) {
		// Frames are counted in updateScreen calls. For example, a start at frame 100 with 30
		// frames reports true from frameCount 130.
		return frameCount - startFrame >= frames;
	}


	public static int framesSince(int startFrame) {
		return frameCount - startFrame;
	}


	public static final int randomInclusive(int low, int high) {
		// For example, randomInclusive(1, 6) calls randomRange(1, 7).
		return MathUtil.randomRange(low, high + 1);
	}


	// returns the entry time of the moving box into the other box (8.8 fixed point), or -1
	public static int clipSegmentTime(int[] movingBox, int[] otherBox, int[] motion) {
		// Boxes are {left, top, right, bottom}. Time runs from 0 to 65536 over the motion. Each
		// axis narrows the interval [entryTime, exitTime], and an empty interval means no hit.
		long entryTime = 0L;
		long exitTime = 65536L;
		long slabEntry;
		long slabExit;
		if (motion[0] == 0) {
			// With no motion on an axis, the boxes must already overlap on that axis.
			if (movingBox[0] >= otherBox[2] || movingBox[2] <= otherBox[0]) {
				return -1;
			}
		} else {
			// Before each slab test the moving box is shifted back by 256 against the direction of
			// motion.
			slabEntry = ((long) (movingBox[0] - (motion[0] > 0 ? 256 : -256) - otherBox[2]) << 16)
					/ motion[0];
			slabExit = ((long)
							(movingBox[2]
									- (motion[0] > 0 ? 256 : -256)
									- otherBox[0])
					<< 16) / motion[0];
			// Dividing by a negative speed reverses the order, so the swap makes slabEntry the entry
			// time and slabExit the exit time.
			if (slabEntry > slabExit) {
				long swap = slabEntry;
				slabEntry = slabExit;
				slabExit = swap;
			}

			// Only an entry later than 0 moves entryTime, so a box that already overlaps gets time
			// 0.
			if (slabEntry > 0L) {
				entryTime = slabEntry;
			}

			if (slabExit < exitTime) {
				exitTime = slabExit;
			}

			if (entryTime > exitTime) {
				return -1;
			}
		}

		if (motion[1] == 0) {
			if (movingBox[1] >= otherBox[3] || movingBox[3] <= otherBox[1]) {
				return -1;
			}
		} else {
			slabEntry = ((long) (movingBox[1] - (motion[1] > 0 ? 256 : -256) - otherBox[3]) << 16)
					/ motion[1];
			slabExit = ((long)
							(movingBox[3]
									- (motion[1] > 0 ? 256 : -256)
									- otherBox[1])
					<< 16) / motion[1];
			if (slabEntry > slabExit) {
				long swap = slabEntry;
				slabEntry = slabExit;
				slabExit = swap;
			}

			if (slabEntry > entryTime) {
				entryTime = slabEntry;
			}

			if (slabExit < exitTime) {
				exitTime = slabExit;
			}

			if (entryTime > exitTime) {
				return -1;
			}
		}

		// Shifting by 8 turns the 0..65536 range into 0..256.
		return (int) (entryTime >> 8);
	}


	public static final void subtractInto(int[] a, int[] b, int[] result) {
		result[0] = a[0] - b[0];
		result[1] = a[1] - b[1];
	}


	public static final void addInto(int[] a, int[] b, int[] result) {
		result[0] = a[0] + b[0];
		result[1] = a[1] + b[1];
	}


	public static final void copyVector(int[] dst, int[] src) {
		dst[0] = src[0];
		dst[1] = src[1];
	}


	public static boolean lineIntersectsRect(int[] rect, int fromX, int fromY, int toX, int toY) {
		int[] corners = new int[4];
		corners[0] = rect[0];
		corners[1] = rect[1];
		corners[2] = rect[2];
		corners[3] = rect[3];
		// A quick reject when both ends lie past the same side of {left, top, right, bottom}.
		if (fromX < corners[0]
						&& toX < corners[0]
				|| fromX > corners[2] && toX > corners[2]
				|| fromY < corners[1] && toY < corners[1]
				|| fromY > corners[3] && toY > corners[3]) {
			return false;
		} else {
			// Corners become relative to the start point, and fromX, fromY become the segment
			// direction. Each cross product then tells which side of the line a corner lies on.
			corners[0] -= fromX;
			corners[1] -= fromY;
			corners[2] -= fromX;
			corners[3] -= fromY;
			fromX = toX - fromX;
			fromY = toY - fromY;
			toX = fromY * corners[0] + fromX * -corners[1];
			toY = fromY * corners[0] + fromX * -corners[3];
			int crossTopRight = fromY * corners[2] + fromX * -corners[1];
			fromX = fromY * corners[2] + fromX * -corners[3];
			// The segment misses only when all four corner cross products share a sign. toX, toY,
			// crossTopRight and fromX hold the corners top-left, bottom-left, top-right and
			// bottom-right.
			return !(toX < 0 && toY < 0 && crossTopRight < 0 && fromX < 0)
					&& !(toX > 0 && toY > 0 && crossTopRight > 0 && fromX > 0);
		}
	}


	// pushes the camera out of the wall units that overlap the screen
	private static void pushCameraOutOfWalls() {
		for (Unit unit = Unit.head; unit != null; unit = unit.next) {
			// Only wall units with params[0] equal to 8 whose bounds overlap the view, in fixed
			// point, push the camera.
			if (unit.kind == Unit.WALL
					&& unit.params[0] == 8
					&& unit.bounds[0] < camera.posX + MathUtil.toFixed(MathUtil.getScreenWidth())
					&& unit.bounds[2] > camera.posX
					&& unit.bounds[1] < camera.posY + MathUtil.toFixed(MathUtil.getScreenHeight())
					&& unit.bounds[3] > camera.posY) {
				// A wall wider than tall moves the camera vertically: below the wall when its top
				// is above the view's middle, otherwise up so that the view ends at its top.
				// Taller walls move it sideways the same way.
				if (unit.bounds[2] - unit.bounds[0] > unit.bounds[3] - unit.bounds[1]) {
					if (unit.bounds[1] < camera.posY + MathUtil.toFixed(MathUtil.getScreenHeight() >> 1)) {
						camera.posY = unit.bounds[3];
					} else {
						camera.posY = unit.bounds[1] - MathUtil.toFixed(MathUtil.getScreenHeight());
					}
				} else if (unit.bounds[0] < camera.posX + MathUtil.toFixed(MathUtil.getScreenWidth() >> 1)) {
					camera.posX = unit.bounds[2];
				} else {
					camera.posX = unit.bounds[0] - MathUtil.toFixed(MathUtil.getScreenWidth());
				}
			}
		}
	}


	private static void reloadLevel() {
		// Death restart: cinematics stop, the fade is reset, the unit list is rebuilt from entry 4
		// of the level pack and the units get their sprites again. The map, the tiles and the
		// cinematic table stay loaded.
		isLoading = true;
		retryRequested = false;
		loadProgress = 0;
		levelReady = false;
		musicRestartTimer = 0;
		resetTransientState();
		// Opcode 132 with 0 and 0 sets fadeStep 0.
		executeOpcode(132, 0, 0, -1, -1);
		loadStepLabel = "UNLOAD ENTITIES --";

		try {
			Unit.tail = null;
			Unit.clearAll();
			Unit.clearStatics();
		} catch (Exception ignored) {
		}

		player = null;
		MathUtil.openResource(levelPackPaths[levelIndex]);
		loadUnitTable(MathUtil.readResource(4));
		MathUtil.closeResource();
		Unit.attachAll();
		// Resumes from the checkpoint when one was reached.
		if (checkpointReached) {
			restoreSavedState();
		}

		// The level's music starts on channel 0 and loops.
		playTrack(0, levelMusicTracks[levelIndex], true);
		System.gc();
	}


	private static void initSaveData() throws Exception {
		// saveGame writes up to index 63, inside these 69 bytes.
		saveData = new byte[69];
		// Defaults: bytes 3, 4 and 9 set to 1 (3 is the vibration flag), difficulty 0 in byte 8
		// and the first language in byte 0.
		saveData[9] = 1;
		saveData[3] = 1;
		saveData[4] = 1;
		saveData[8] = 0;
		saveData[0] = (byte) languageIds[0];
		difficulty = 0;
		currentScore = 0;
		displayScore = 0;
		progress = 0;
		playTime = 0;
	}


	private static void saveGame() {
		// Byte 2 is always refreshed, and the game fields are written only outside chapter play.
		// Each int is stored big-endian; e.g. a score of 300 gives bytes 0, 0, 1 and 44. An
		// exception skips the write.
		try {
			saveData[2] = (byte) Sprite.soundMode;
			if (!statsLocked) {
				int weaponState = packWeaponState();
				saveData[41] = (byte) (weaponState >>> 24);
				saveData[42] = (byte) (weaponState >>> 16);
				saveData[43] = (byte) (weaponState >>> 8);
				saveData[44] = (byte) (weaponState & 255);
				saveData[45] = (byte) (playTime >>> 24);
				saveData[46] = (byte) (playTime >>> 16);
				saveData[47] = (byte) (playTime >>> 8);
				saveData[48] = (byte) (playTime & 255);
				saveData[24] = (byte) (currentScore >>> 24);
				saveData[25] = (byte) (currentScore >>> 16);
				saveData[26] = (byte) (currentScore >>> 8);
				saveData[27] = (byte) (currentScore & 255);
				displayScore = currentScore;
				saveData[8] = (byte) difficulty;
				saveData[60] = (byte) (achievementFlags >>> 24);
				saveData[61] = (byte) (achievementFlags >>> 16);
				saveData[62] = (byte) (achievementFlags >>> 8);
				saveData[63] = (byte) (achievementFlags & 255);
			}

			// Writes the whole 69-byte array to the save record.
			MathUtil.saveRecord("FarCry2_v012", saveData);
		} catch (Exception ignored) {
		}
	}


	private static void loadSaveData() throws Exception
	{
		int found;

		// null means no record exists yet.
		saveData = MathUtil.loadRecord("FarCry2_v012");
		if (saveData == null)
		{
			// With no record yet, defaults are built and written; the check below on saveData[0]
			// needs initSaveData to have filled saveData.
			initSaveData();
			statsLocked = true;
			// With statsLocked true, saveGame changes only byte 2 before writing the defaults.
			saveGame();
		}
		else
		{
			// Byte 2 holds the sound mode written by saveGame.
			Sprite.setVolume(saveData[2]);
			if (!statsLocked)
			{
				// Saved ints are big-endian: score at 24-27, weapon state at 41-44, play time at
				// 45-48, achievements at 60-63; difficulty is byte 8 and volume byte 2.
				int score = (saveData[24] & 0xFF) << 24 | (saveData[25] & 0xFF) << 16 | (saveData[26] & 0xFF) << 8 | saveData[27] & 0xFF;
				displayScore = currentScore = score;
				int packed = (saveData[41] & 0xFF) << 24 | (saveData[42] & 0xFF) << 16 | (saveData[43] & 0xFF) << 8 | saveData[44] & 0xFF;
				// unpackWeaponState does nothing while player is null.
				unpackWeaponState(packed);
				packed = (saveData[45] & 0xFF) << 24 | (saveData[46] & 0xFF) << 16 | (saveData[47] & 0xFF) << 8 | saveData[48] & 0xFF;
				progress = playTime = packed;
				difficulty = saveData[8];
				packed = (saveData[60] & 0xFF) << 24 | (saveData[61] & 0xFF) << 16 | (saveData[62] & 0xFF) << 8 | saveData[63] & 0xFF;
				achievementFlags = packed;
			}
		}
		// A stored byte 0 that is not one of languageIds is reset to languageIds[0].
		found = 0;
		for (int i = 0; i < languageIds.length; i++)
		{
			if (languageIds[i] == saveData[0])
			{
				found = 1;
				break;
			}
		}
		if (found == 0)
		{
			saveData[0] = (byte) languageIds[0];
		}

	}


	private static void writeSaveByte(int index, int value)
	{
		byte[] save;

		// Index 1 only sets soundEnabled in memory and writes nothing. Other indexes reread the
		// record, change that byte and write it back; the in-memory saveData is not touched on
		// that path.
		if (index == 1)
		{
			soundEnabled = value == 1;
			return;
		}

		save = MathUtil.loadRecord("FarCry2_v012");
		// A missing record, or one that is not 69 bytes long, is rebuilt instead, and value is not
		// stored.
		if (save == null || save.length != 69)
		{
			rebuildSaveData();
		}
		else
		{
			save[index] = (byte) value;
			MathUtil.saveRecord("FarCry2_v012", save);
		}
	}

	
	private static void loadWeaponsFromSave() throws Exception
	{
		// Needs the player. The saved rounds of the current weapon and of the grenade slot go to
		// the player, and an empty weapon is dropped.
		if (player == null)
		{
			return;
		}
		int weaponState;
		
		weaponState = (saveData[41] & 0xFF) << 24 | (saveData[42] & 0xFF) << 16 | (saveData[43] & 0xFF) << 8 | saveData[44] & 0xFF;
		unpackWeaponState(weaponState);
		player.weapon[2] = Unit.ammoLeft[player.weapon[0]];
		
		if (player.weapon[2] <= 0)
		{
			player.dropWeapon();
		}
		player.grenades[1] = Unit.ammoLeft[2];
		if (player.grenades[1] > 0)
		{
			player.grenades[4] = 0;
			player.grenades[3] = 0;
		}
	}


	private static void rebuildSaveData()
	{
		try
		{
			// Keeps bytes 0 to 6 over a fresh default save, writes it, reads it back, restores the
			// default rounds and clears slot 8. Any exception is dropped.
			byte[] backup = new byte[7];
			for (int i = 0; i < 7; i++)
			{
				backup[i] = saveData[i];
			}
			initSaveData();
			for (int i = 0; i < 7; i++)
			{
				saveData[i] = backup[i];
			}
			// saveGame runs with statsLocked true, then it is cleared so loadSaveData reads the
			// fields back. Any exception is dropped.
			statsLocked = true;
			saveGame();
			statsLocked = false;
			loadSaveData();
			initResources();
			if (Unit.ammoLeft != null)
			{
				Unit.ammoLeft[8] = 0;
			}
		}
		catch (Exception ex)
		{
		}
	}


	private static int packWeaponState()
	{
		// Packs the rounds as slot 5 << 21 | slot 2 << 8 | slot 8 << 4, so slots 2 and 8 must fit
		// in 4 bits. For example, 30, 3 and 5 give 62915408. -1 means nothing could be packed.
		int packed = -1;
		if (Unit.ammoLeft != null && player != null && player.weapon != null)
		{
			// The current weapon's count is synced into its slot first.
			Unit.ammoLeft[ player.weapon[0] ] = player.weapon[2];
			int bits = Unit.ammoLeft[5] << 9;
			bits = bits << 4 | Unit.ammoLeft[2];
			bits = bits << 4 | Unit.ammoLeft[8];
			bits = bits << 4;
			packed = bits;
		}
		return packed;
	}


	private static void unpackWeaponState(int packed)
	{
		// Reverses packWeaponState's layout; -1 or a missing player leaves the slots alone.
		if (player == null || packed == -1)
		{
			return;
		}
		new StringBuffer().append("Ammo = ").append(packed);

		packed = packed >> 4;
		Unit.ammoLeft[8] = (short) (0xF & packed);
		new StringBuffer().append("SNIPER = ").append(Unit.ammoLeft[8]);

		packed = packed >> 4;
		Unit.ammoLeft[2] = (short) (0xF & packed);
		new StringBuffer().append("GRENADE= ").append(Unit.ammoLeft[2]);


		packed = packed >> 4;
		packed = packed >> 9;
		Unit.ammoLeft[5] = (short) packed;
		new StringBuffer().append("AK47 = ").append(Unit.ammoLeft[5]);
	}


	private static void drawLabel(int spriteIndex, int palette, String text, int x, int y, int anchor)
	{
		// With paging, palette indexes pageStack for a colour; otherwise it selects the sprite
		// font's palette.
		if (paging)
		{
			setColor(pageStack[palette]);
			drawText(text, x, y, anchor);
		}
		else
		{
			hudSprites[spriteIndex].setPalette(palette);
			hudSprites[spriteIndex].drawString(graphics, text, x, y, anchor);
		}
	}

	
	private static void drawMessagePage(int spriteIndex, int palette, int x, int y, int anchor)
	{
		// Draws linesPerPage lines of currentMessage, starting at line messageScroll.
		hudSprites[spriteIndex].setPalette(palette);
		hudSprites[spriteIndex].drawWrappedText(graphics, currentMessage, messageLayout, x, y, messageScroll, linesPerPage, anchor);
	}


	private static void clearScreen(Graphics g)
	{
		// Fills the whole screen with black.
		g.setColor(0);
		g.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
	}

	
	private static void clearOverlayScreen(Graphics graphics)
	{
		// Used for fade presets 5 and 6: one black frame, then fadeStep -1 marks the fade done,
		// which runPlayScene's restart phases wait for.
		fadeTarget--;
		clearScreen(graphics);
		fadeTarget = 0;
		fadeStep = -1;
	}


	private static void drawOverlayByMode(Graphics graphics)
	{
		// fadeStep 0 ends at once, 1 keeps the screen black every frame, and 5 and 6 black it
		// once; other presets draw nothing here.
		switch (fadeStep)
		{
		case 0:
			fadeStep = -1;
			break;
		case 1:
			clearScreen(graphics);
			break;
		case 5:
		case 6:
			clearOverlayScreen(graphics);
			break;
		}
	}


	private static void drawProgressBar(int value, int maximum)
	{
		int barWidth = 40;
		int barHeight = 8;
		int barX = 44;
		int barY = 15;
		
		setColor(0x000000);
		fillRect(barX, barY, barWidth, barHeight);
		setColor(0x00FF00);
		// Fill width is 40 * value / maximum: 30 of 120 gives 10 pixels. maximum must be above 0,
		// and a value above maximum draws past the outline.
		fillRect(barX, barY, (barWidth * value) / maximum, barHeight);
		setColor(0xFFFFFF);
		drawRect(barX, barY, barWidth, barHeight);
	}

	
	private static void initShadowTables()
	{
		int[] darkShade = new int[625];
		int[] shadowPixels = new int[6400];
		int[] lightShade = new int[625];

		int idx = 0;
		for (int y = 0; y < 25; y++)
		{
			for (int x = 0; x < 25; x++)
			{
				lightShade[idx] = 0x11000000;
				darkShade[idx++] = 0x99000000;
			}
		}

		idx = 0;
		for (int y = 0; y < 80; y++)
		{
			int dy = y - 40;
			for (int x = 0; x < 80; x++)
			{
				int dx = x - 40;
				if (dy * dy + dx * dx < 1600 && (y <= 39 || y >= 41) && (x <= 39 || x >= 41))
				{
					shadowPixels[idx] = 0x00FFFFFF;
				}
				else
				{
					shadowPixels[idx] = 0x99000000;
				}
				idx++;
			}
		}
	}

	private static void drawCenterMarker(int centerX, int centerY)
	{
		// A pending clear whitens the 98-pixel play area once.
		if (clearScreenFlag)
		{
			clearScreenFlag = false;
			setColor(0xFFFFFF);
			fillRect(0, 0, MathUtil.getScreenWidth(), 98);
		}
		// Frame 102 while dead. Otherwise frame 103 blinks, shown in the half of each 1024 ms
		// where bit 9 of the clock is set.
		if (Unit.dead)
		{
			hudSprites[9].drawFrame(graphics, 102, centerX, centerY, 0);
		}
		else
		{
			long time = System.currentTimeMillis();
			if ((time & 512) != 0)
			{
				hudSprites[9].drawFrame(graphics, 103, centerX, centerY, 0);
			}
		}

		// Text 247 shows until the sniper mode starts; language byte 10 moves it 11 pixels left.
		if (!Unit.sniperModeStarted)
		{
			int offset = saveData[0] == 10 ? 5 : 16;
			hudSprites[3].drawString(graphics, getText(247), 87 + offset, 89, 3);
		}
	}

	
	public static void flashScreen(int color, int duration)
	{
		flashPlayView(0, 4);
	}

	
	private static void updateUnitScreenBounds()
	{
		Unit unit = Unit.tail;
		int offsetX = Sprite.layerX(1);
		int offsetY = Sprite.layerY(1);
		while(unit != null)
		{
			unit.bounds[0] = unit.history[0] - offsetX;
			unit.bounds[1] = unit.history[1] - offsetY;
			unit.bounds[2] = unit.history[2] - offsetX;
			unit.bounds[3] = unit.history[3] - offsetY;
			unit = unit.next;
		}
	}


	private static void setSoundFlag(boolean enabled)
	{
		// Byte 1 in memory only; writeSaveByte stores it in the record.
		saveData[1] = (byte) (enabled ? 1 : 0);
	}


	private static boolean isSoundEnabled()
	{
		// Reads the in-memory switch, not save byte 1.
		return soundEnabled;
	}


	static void playTrack(int channel, int trackId, boolean loop)
	{
		// Uses the default priority 3.
		playTrackWithPriority(channel, trackId, loop, 3);
	}


	static void playTrackWithPriority(int channel, int trackId, boolean loop, int priority)
	{

		// Track 8 is not played by this method.
		if (trackId == 8)
		{
			return;
		}
		// only track 0 may loop
		if (trackId != 0)
		{
			loop = false;
		}
		try
		{
			// Any sound on channel 0 or 1 drops the request. A failing check is ignored and the
			// request goes on.
			if (Sprite.isChannelBusy(1) || Sprite.isChannelBusy(0) )
			{
				return;
			}
		}
		catch (Exception ex)
		{
		}
		// currentTrack is updated even when sound is off.
		if (channel == 0 && trackId != 2)
		{
			currentTrack = trackId;
		}
		try
		{
			if (isSoundEnabled())
			{
				// loop selects mode 0, otherwise mode 1, at volume 100.
				Sprite.playSound(channel, trackId, loop ? 0 : 1, 100, priority);
				if (channel == 0)
				{
					// Only channel 0 keeps loopingTrack, which updateQueuedTrack plays again
					// later.
					loopingTrack = loop ? trackId : -1;
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}


	private static void stopTrack(int channel) throws Exception
	{
		// With sound off nothing is stopped, and loopingTrack stays.
		if (isSoundEnabled())
		{
			Sprite.stopChannel(channel);
			if (channel == 0)
			{
				loopingTrack = -1;
			}
		}
	}

	
	private static void pauseTrack(int channel) throws Exception
	{
		if (isSoundEnabled())
		{
			Sprite.pauseChannel(channel);
		}
	}


	private static void resumeTrack(int channel) throws Exception
	{
		if (isSoundEnabled())
		{
			Sprite.resumeChannel(channel);
		}
	}

	
	private static void updateQueuedTrack()
	{
		// While the application is hidden the countdown keeps restarting at 1250, so it only runs
		// down once it is shown again.
		if (MathUtil.appHidden && (loopingTrack >= 0) && !pauseRequested)
		{
			musicRestartTimer = 1250;
		}
		// Positive: count down, then play loopingTrack and move into a -5000 ms retry window.
		if (musicRestartTimer > 0)
		{
			musicRestartTimer -= MathUtil.frameDelta;
			if (musicRestartTimer <= 0)
			{
				musicRestartTimer = -5000;
				playTrack(0, loopingTrack, true);
			}
		}
		else if (musicRestartTimer < 0)
		{
			// Negative: each frame tries again until channel 0 is busy or 5000 ms have passed;
			// e.g. 40-ms frames give up to 125 tries.
			musicRestartTimer += MathUtil.frameDelta;
			if (musicRestartTimer >= 0)
			{
				musicRestartTimer = 0;
			}
			else
			{
				try
				{
					if (Sprite.isChannelBusy(0))
					{
						musicRestartTimer = 0;
					}
					else
					{
						playTrack(0, loopingTrack, true);
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		// The sound layer is updated every frame.
		Sprite.updateSound();
	}

	
	private static void setVibrationFlag(boolean enabled)
	{
		// Byte 3 in memory only; writeSaveByte stores it in the record.
		saveData[3] = (byte) (enabled ? 1 : 0);
	}


	private static boolean isVibrationEnabled()
	{
		if (saveData[3] == 1)
		{
			return true;
		}
		return false;
	}

	
	public static void vibrateIfEnabled(int ms)
	{
		// It vibrates only while save byte 3 is 1.
		if (isVibrationEnabled())
		{
			MathUtil.vibrate(ms);
		}
	}


	/*
	 * Reads the cinematic table: the ids and track counts of all cinematics,
	 * then walks each track's script to record where every track starts.
	 */
	private static void loadCinematicTable(byte[] data)
	{
		// Layout: byte 0 is the cinematic count, then each cinematic has a little-endian 2-byte
		// key and a 1-byte track count, then all tracks follow in order. Offsets are shorts, so
		// the table must stay under 32768 bytes.
		totalTrackCount = 0;
		short offset = 1;
			
		cinematicCount = data[0] & 0xFF;
		cinematicIds = new short[cinematicCount];
		trackCounts = new byte[cinematicCount];
		
		for (int i = 0; i < cinematicCount; i++)
		{
			int id = (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
			cinematicIds[i] = (short) id;
			offset = (short) (offset + 2);
			trackCounts[i] = data[offset++];
			totalTrackCount += trackCounts[i];
		}
		trackStarts = new short[totalTrackCount + 1];
		// Each track fills one slot in every per-track array, numbered across all cinematics in
		// order; trackStarts has one extra slot so trackStarts[entry + 1] always marks where a
		// track ends.
		trackActive = new boolean[totalTrackCount];
		frameCounters = new short[totalTrackCount];
		trackKinds = new byte[totalTrackCount];
		trackFlags = new byte[totalTrackCount];
		trackLastEntryPos = new short[totalTrackCount];
		trackNextEntryPos = new short[totalTrackCount];
		trackEnds = new short[totalTrackCount];
		deltaX = new int[totalTrackCount];
		deltaY = new int[totalTrackCount];
		trackUnits = new Unit[totalTrackCount];
		trackProps = new Unit[totalTrackCount];
		
		cinematicData = data;
		int entry = 0;
		for (int cinematic = 0; cinematic < cinematicCount; cinematic++)
		{
			for (int track = 0; track < trackCounts[cinematic]; track++)
			{
				trackStarts[entry] = offset;
				// Track header: kind, flags, a 2-byte unit id for kinds 2 and 3, and then a 2-byte
				// entry count.
				byte kind = data[offset];
				trackKinds[entry] = kind;
				trackFlags[entry] = data[offset + 1];
				short countPos = (short) (offset + 2);
				if (kind == 2 || kind == 3)
				{
					countPos += 2;
				}
				short targetScriptCount = (short) ((data[countPos + 1] & 0xff) << 8 | data[countPos] & 0xff);
				offset = (short) (countPos + 2);
				
				for (int scriptPartIndex = 0; scriptPartIndex < targetScriptCount; scriptPartIndex++)
				{
					// Each entry has a 2-byte frame number and a 1-byte command count, followed by
					// the commands, each an opcode byte with its operands.
					offset = (short) (offset + 2);
					byte motionStepCount = data[offset++];
					for (int step = 0; step < motionStepCount; step++)
					{
						// Operand sizes here must match what runTrackStep reads for each opcode;
						// an unknown opcode is taken to have no operands.
						byte codeByte = data[offset++];

						// skip the operands of each command
						switch (codeByte)
						{
							case 11:
								offset += 4;
								break;
							case 12:
								offset += 4;
								break;
							case 13:
								offset += 5;
								break;
							case 21:
								offset += 4;
								break;
							case 22:
								offset++;
								break;
							case 23:
								offset += 4;
								break;
							case 24:
								offset += 4;
								break;
							case 31:
								offset += 4;
								break;
							case 32:
								offset += 2;
								break;
							case 34:
								offset += 4;
								break;
							case 35:
								offset += 6;
								break;
							case 36:
								offset += 8;
								break;
							case 37:
								offset += 2;
								break;
							case 38:
								offset += 4;
								break;
							case 39:
								offset += 6;
								break;
							case 41:
								offset += 4;
								break;
							case 42:
								offset++;
								break;
							case 43:
								offset += 4;
								break;
							case 44:
								offset += 4;
								break;
							case 50:
								offset += 4;
								break;
							case 51:
								offset += 4;
								break;
							case 52:
								offset += 4;
								break;
							case 53:
								offset += 2;
								break;
							case 54:
								offset += 2;
								break;
							case 55:
								offset += 10;
								break;
							case 56:
								offset += 4;
								break;
							case 57:
								offset += 8;
								break;
							case 58:
								offset += 4;
								break;
							case 59:
								offset += 8;
								break;
							case 60:
								offset += 6;
								break;
							case 61:
								offset += 6;
								break;
							case 62:
								offset += 2;
								break;
							case 63:
								offset += 8;
								break;
							case 64:
								offset += 4;
								break;
							case 65:
								offset += 2;
								break;
							case 66:
								offset += 6;
								break;
							case 67:
								offset += 4;
								break;
							case 68:
								offset += 4;
								break;
							case 69:
								offset += 2;
								break;
							case 70:
								offset += 2;
								break;
							case 71:
								offset += 6;
								break;
							case 72:
								offset += 4;
								break;
							case 73:
								offset += 4;
								break;
							case 74:
								offset += 4;
								break;
							case 75:
								offset += 4;
								break;
							case 76:
								offset += 4;
								break;
							case 77:
								offset += 4;
								break;
							case 78:
								offset += 6;
								break;
							case 79:
								offset += 4;
								break;
							case 80:
								offset += 4;
								break;
							case 82:
								offset += 6;
								break;
							case 83:
								offset += 6;
								break;
							case 84:
								offset += 6;
								break;
							case 85:
								offset += 2;
								break;
							default:
								break;
						}
					}
				}
				entry++;
			}
		}
		// The end slot closes the last track.
		trackStarts[totalTrackCount] = offset;
	}


	private static void setTrackState(int entry, boolean repeat)
	{
		// Restarts a track: any old binding is released, the counter goes to -1 so the first step
		// counts frame 0, and the end is taken from the next track's start.
		clearTrackObject(entry);
		trackActive[entry] = true;
		frameCounters[entry] = -1;
		trackLastEntryPos[entry] = -1;
		trackEnds[entry] = trackStarts[entry + 1];
		deltaX[entry] = 0;
		deltaY[entry] = 0;
		int offset = trackStarts[entry] + 2;
		switch (trackKinds[entry])
		{
		case 2:
			short id = (short) ((cinematicData[offset + 1] & 0xFF) << 8 | cinematicData[offset] & 0xFF);
			offset += 2;
			Unit unit;
			if ((unit = Unit.findById(id)) != null)
			{
				trackUnits[entry] = unit;
				// These unit kinds get event 22 when bound, and event 23 when clearTrackObject
				// releases them.
				if (unit.kind == Unit.PLAYER || unit.kind == 3 || unit.kind == 1 || unit.kind == Unit.TALKER || unit.kind == Unit.SOLDIER || unit.kind == 14 || unit.kind == Unit.ATTACKER || unit.kind == Unit.VILLAGER || unit.kind == 7)
				{
					unit.handleEvent(22, -1);
				}
			}
			break;
		case 3:
			id = (short) ((cinematicData[offset + 1] & 0xFF) << 8 | cinematicData[offset] & 0xFF);
			offset += 2;
			// Kind 3 creates a unit from {2, entry, 0, 0, 0, id}.
			Unit.create(new int[]{2, entry, 0, 0, 0, id});
			break;
		}
		// Skips the script count, so trackNextEntryPos holds the position of the first script part and
		// trackEnds the end of the track.
		offset += 2;
		trackNextEntryPos[entry] = (short) offset;
		if (repeat)
		{
			trackFlags[entry] |= 2;
		}
		else
		{
			trackFlags[entry] &= ~2;
		}
	}


	private static void clearTrackObject(int entry)
	{
		// Stops the track and releases its unit with event 23; the prop reference is dropped too.
		trackActive[entry] = false;
		Unit unit = trackUnits[entry];
		if (unit != null)
		{
			unit.handleEvent(23, -1);
		}
		trackUnits[entry] = null;
		trackProps[entry] = null;
	}


	private static void clearTrackFlag(int entry)
	{
		// Turns off repeat, so the track ends after its last entry.
		trackFlags[entry] &= ~2;
	}


	private static void stopAllCinematics()
	{
		// In cinematic play the foreground ends first, which moves play to state 3; then every
		// track is released.
		if (gameState == 2)
		{
			deactivateCinematics();
		}
		for (int entry = 0; entry < totalTrackCount; entry++)
		{
			clearTrackObject(entry);
		}
	}


	private static boolean stopCinematicByKey(int key, int mode)
	{
		// Looks up the key; mode 0 releases its tracks, 1 pauses them, 2 resumes them. Returns
		// false when no cinematic has the key.
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == key)
			{
				setCinematicTrackMode(i, mode);
				new StringBuffer().append("Stop Cinematic Track ").append(i);
				cinematicPlaying = false;
				return true;
			}
		}
		return false;
	}


	private static boolean endCinematicByKey(int key)
	{
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == key)
			{
				new StringBuffer().append("Stop Cinematic End = ").append(i);
				endCinematicTracks(i);
				return true;
			}
		}
		return false;
	}


	private static void setCinematicTrackMode(int index, int mode)
	{
		// Records the cue as played, as startCinematicTracks does, and makes this cinematic the
		// foreground window.
		int cue = (levelIndex << 8) + index + 1;
		int slot = 0;
		cueAlreadyPlayed = false;
		// The first free slot ends the search, since slots fill from the front.
		while (slot < 128 && playedCueKeys[slot] != 0 && !cueAlreadyPlayed)
		{
			if (cue == playedCueKeys[slot])
			{
				cueAlreadyPlayed = true;
			}
			slot++;
		}
		if (!cueAlreadyPlayed)
		{
			int freeSlot = 0;
			while (freeSlot < 128 && playedCueKeys[freeSlot] != 0)
			{
				freeSlot++;
			}
			// A full table drops the cue.
			if (freeSlot < 128)
			{
				playedCueKeys[freeSlot] = (short) cue;
			}
		}
		// The first track of the cinematic is the sum of the earlier track counts; e.g. counts {2,
		// 3, 1} put cinematic 2 at track 5.
		int startIndex = 0;
		int i = 0;
		while (i < index)
		{
			startIndex += trackCounts[i];
			i++;
		}
		foregroundTrackStart = startIndex;
		foregroundTrackCount = trackCounts[index];
		i = 0;
		while (i < foregroundTrackCount)
		{
			switch (mode)
			{
			case 0:
				clearTrackObject(foregroundTrackStart + i);
				break;

			case 1:
				trackActive[foregroundTrackStart + i] = false;
				break;

			case 2:
				trackActive[foregroundTrackStart + i] = true;
				break;
			}
			i++;
		}
	}


	private static void endCinematicTracks(int index)
	{
		// Turns off repeat on the cinematic's tracks, so they stop when they run out.
		int startIndex = 0;
		int j = 0;
		while (j < index)
		{
			startIndex += trackCounts[j];
			j++;
		}
		j = 0;
		while (j < trackCounts[index])
		{
			clearTrackFlag(startIndex + j);
			j++;
		}
	}


	private static boolean startCinematicByKey(int key)
	{
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == key)
			{
				new StringBuffer().append("StartCinematicID    CINE ID STORAGE   ").append(key);
				
				// Any player mode with params 21 or 22 set is ended before the cinematic starts.
				if (player.params[22] == 1 || player.params[21] == 1)
				{
					player.clearModes();
				}
				startCinematicTracks(i);
				return true;
			}
		}
		new StringBuffer().append("Fail to Start Cinematic  : ").append(key);
		return false;
	}


	private static void startCinematicTracks(int index)
	{
		// Enters cinematic play, records the cue, idles the player, clears finishing and boss
		// mode, and restarts every track of the cinematic as the foreground, without repeat.
		setGameState(2);
		cueAlreadyPlayed = false;
		int cue = (levelIndex << 8) + index + 1;
		int slot = 0;
		while (slot < 128 && playedCueKeys[slot] != 0 && !cueAlreadyPlayed)
		{
			if (cue == playedCueKeys[slot])
			{
				cueAlreadyPlayed = true;
			}
			slot++;
		}
		if (!cueAlreadyPlayed)
		{
			int freeSlot = 0;
			while (freeSlot < 128 && playedCueKeys[freeSlot] != 0)
			{
				freeSlot++;
			}
			if (freeSlot < 128)
			{
				playedCueKeys[freeSlot] = (short) cue;
			}
		}
		primaryUnit = null;
		focusedObject = null;
		
		if(player != null )
		{
		player.enterIdleState();
		
		}
		
		cinematicPlaying = true;
		Unit.finishing = false;
		Unit.bossMode = false;

		int startIndex = 0;
		int j = 0;
		while (j < index)
		{
			startIndex += trackCounts[j];
			j++;
		}
		foregroundTrackStart = startIndex;
		foregroundTrackCount = trackCounts[index];
		j = 0;
		while (j < foregroundTrackCount)
		{
			setTrackState(foregroundTrackStart + j, false);
			j++;
		}
	}


	private static void setCinematicState(int cinemaId, boolean repeat)
	{
		// Restarts the cinematic's tracks in the background, with or without repeat; the
		// foreground window is unchanged. An unknown key does nothing.
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == cinemaId)
			{
				setCinematicTrackStates(i, repeat);
				break;
			}
		}
	}


	private static void setCinematicTrackStates(int index, boolean repeat)
	{
		int j;
		int offset = 0;
		j = 0;
		while (j < index)
		{
			offset += trackCounts[j];
			j++;
		}
		j = 0;
		while (j < trackCounts[index])
		{
			setTrackState(offset + j, repeat);
			j++;
		}
	}


	private static void deactivateCinematics()
	{
		// Releases the foreground tracks and moves play to state 3, which finishTransition turns
		// back into state 0.
		cinematicPlaying = false;
		int j = 0;
		while (j < foregroundTrackCount)
		{
			clearTrackObject(foregroundTrackStart + j);
			j++;
		}
		setGameState(3);
	}


	// Advances one cinematic track by a frame. A track entry holds its frame number and an
	// operation count, followed by the operations with their little-endian arguments.
	// Returns true once the track has no entries left.
	private static boolean runTrackStep(int trackIndex) {
		if (trackNextEntryPos[trackIndex] == -1) {
			return true;
		}
		frameCounters[trackIndex]++;
		// Little-endian frame number of the next entry; the entry runs only when the counter
		// matches it exactly.
		short entryFrame = (short) (((cinematicData[(trackNextEntryPos[trackIndex] + 1)] & 0xff) << 8) | cinematicData[trackNextEntryPos[trackIndex]] & 0xff);
		if (frameCounters[trackIndex] == entryFrame) {
			int pos = trackNextEntryPos[trackIndex] +2;
			int count = cinematicData[pos++] & 0xff;
			for (int opIndex = 0; opIndex < count; opIndex++) {
				int opcode = cinematicData[(pos++)] & 0xff;
				switch (opcode) {
				  case 11: {
					short targetX = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					int targetY = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 11 puts the layer origin at the point, 15 pixels lower, and the
					// camera reads the origin back.
					targetY += 15;
					Sprite.setLayerOrigin(1, targetX, targetY);
					camera.posX = MathUtil.toFixed(Sprite.layerX(1));
					camera.posY = MathUtil.toFixed(Sprite.layerY(1));
					focusedObject = null;
					break;
				}
				case 12: {
					short targetX = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short targetY = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 12 centres the view on the point, with 30 pixels taken off the
					// height.
					Sprite.setLayerOrigin(1, targetX - viewWidth / 2, targetY - (viewHeight - 30 >> 1));
					camera.posX = MathUtil.toFixed(Sprite.layerX(1));
					camera.posY = MathUtil.toFixed(Sprite.layerY(1));
					focusedObject = null;
					break;
				}
				case 13:
					// Opcode 13 takes 5 operand bytes and does nothing here.
					pos++;
					pos += 2;
					pos += 2;
					break;
				case 21: {
					// The operands are still skipped when the track has no unit, so the reader
					// stays aligned.
					if (trackUnits[trackIndex] == null) {
					 pos += 4;
					 break;
					}
					short targetX = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short targetY = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 21 places the track's unit at the point, converted to fixed point.
					trackUnits[trackIndex].posX = MathUtil.toFixed(targetX);
					trackUnits[trackIndex].posY = MathUtil.toFixed(targetY);
				 	break;
				}
				case 22: {
					// Opcode 22 plays an animation on the unit, looping with -1.
					int animationId = cinematicData[pos++] & 0xff;
					if (trackUnits[trackIndex] == null) {
					 break;
					}
					if (trackUnits[trackIndex].animation == null) {
						 break;
					}
					trackUnits[trackIndex].animation.playAnimation(animationId, -1);
					break;
				}
				case 23: {
					int flagMask = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					pos += 4;
					if (trackUnits[trackIndex] == null) {
					 break;
					}
					// Bit 0x800000 is mirrored into flagged. The assignment then replaces flags
					// entirely, so bits not present in flagMask are cleared.
					if ((flagMask & 0x800000) != 0) {
					trackUnits[trackIndex].flagged = true;
					}
					trackUnits[trackIndex].flags = flagMask;
					break;
				}
				case 24: {
					int flagMask = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					pos += 4;
					if (trackUnits[trackIndex] == null) {
					 break;
					}
					if ((flagMask & 0x800000) != 0) {
					trackUnits[trackIndex].flagged = false;
					}
					// XOR with all ones inverts flagMask, so only the listed bits are cleared. Bit
					// 0x800000 also clears flagged.
					trackUnits[trackIndex].flags &= flagMask ^ 0xffffffff;
					break;
				}
				case 31:
					// Opcodes 31 and 32 only skip their operands.
					pos += 2;
					pos += 2;
					break;
 			  	case 32:
					pos += 2;
					break;
				   case 34: {
					short unitId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short event = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcodes 34 to 36 send an event to a unit by id, with up to two more values.
					sendUnitEvent(unitId, event, -1, -1);
					break;
				}
				case 35: {
					short unitId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short event = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short eventArg = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					sendUnitEvent(unitId, event, eventArg, -1);
					break;
				}
				case 36: {
					short unitId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short event = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short eventArg = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short unused = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					sendUnitEvent(unitId, event, eventArg, unused);
					break;
				}
				case 37: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcodes 37 to 39 run a script opcode with 0 to 2 arguments.
					executeOpcode(scriptOpcode, -1, -1, -1, -1);
					break;
				}
				case 38: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(scriptOpcode, arg1, -1, -1, -1);
					break;
				}
				case 39: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(scriptOpcode, arg1, arg2, -1, -1);
					break;
				}
				case 41: {
				short targetX = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
				 pos += 2;
				short targetY = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
				 pos += 2;
				// Opcodes 41 to 44 act on the prop as 21 to 24 act on the unit, except that 43
				// adds bits instead of replacing the flags.
				trackProps[trackIndex].posX = MathUtil.toFixed(targetX);
				trackProps[trackIndex].posY = MathUtil.toFixed(targetY);
					break;
				}
				    case 42: {
					int animationId = cinematicData[pos++] & 0xff;
					if (trackProps[trackIndex].animation == null) {
						 break;
					}
					trackProps[trackIndex].animation.playAnimation(animationId, -1);
					break;
				}
				case 43: {
					int flagMask = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					 pos += 4;
					if ((flagMask & 0x800000) != 0) {
					trackProps[trackIndex].flagged = true;
					break;
					}
					trackProps[trackIndex].flags |= flagMask;
					break;
				}
				case 44: {
					int flagMask = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					 pos += 4;
					// When bit 0x800000 is set, only flagged changes here as well, and the other
					// bits in flagMask are not cleared.
					if ((flagMask & 0x800000) != 0) {
					trackProps[trackIndex].flagged = false;
					break;
					}
					trackProps[trackIndex].flags &= (flagMask ^ 0xffffffff);
					break;
				}
				case 50: {
					short subOperation = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short cinematicKey = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcodes 50 to 85 translate into script opcodes from 100 upward, with their
					// operands as the arguments.
					executeOpcode(100, subOperation, cinematicKey, -1, -1);
					break;
				}
				case 51: {
					short source = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short sourceValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(104, source, sourceValue, -1, -1);
					break;
				}
				case 52: {
					short source = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short sourceValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(105, source, sourceValue, -1, -1);
					break;
				}
				case 53: {
					short chainMode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(103, chainMode, -1, -1, -1);
					break;
				}
				case 54: {
					short comparison = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(106, comparison, -1, -1, -1);
					break;
				}
				case 55: {
					short leftSource = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short leftValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short comparison = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short rightSource = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short rightValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 55 loads both operands and compares them in one command.
					executeOpcode(104, leftSource, leftValue, -1, -1);
					executeOpcode(105, rightSource, rightValue, -1, -1);
					executeOpcode(106, comparison, -1, -1, -1);
					break;
				}
				case 56: {
					short subOperation = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short cinematicKey = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(107, subOperation, cinematicKey, -1, -1);
					break;
				}
				case 57: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 57 runs its script opcode only when the condition holds; 59 hands its
					// opcode to 110, which runs it when the condition fails.
					if (conditionResult) {
					executeOpcode(scriptOpcode, arg1, arg2, arg3, -1);
					}
					break;
				}
				case 58: {
				     short subOperation = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short cinematicKey = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(109, subOperation, cinematicKey, -1, -1);
					break;
				}
				case 59: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					if (!conditionResult) {
					executeOpcode(110, scriptOpcode, arg1, arg2, arg3);
					}
					break;
				}
				case 60: {
					short messageId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short unused = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short targetId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(111, messageId, unused, targetId, -1);
					break;
				}
				case 61: {
					short source = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short sourceValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short saveIndex = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(112, source, sourceValue, saveIndex, -1);
					break;
				}
				case 62: {
					short unitId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(113, unitId, -1, -1, -1);
					break;
				}
				case 63: {
					short scriptOpcode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(scriptOpcode, arg1, arg2, arg3, -1);
					break;
				}
				case 64: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(116, arg1, arg2, -1, -1);
					break;
				}
				case 65: {
					short soundId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(117, soundId, -1, -1, -1);
					break;
				}
				case 66: {
					short textId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short rowCount = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short speakerId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(119, textId, rowCount, speakerId, -1);
					break;
				}
				case 67: {
					short textId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short cinematicKey = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(120, textId, cinematicKey, -1, -1);
					break;
				}
				case 68: {
					short moverId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short destinationId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(122, moverId, destinationId, -1, -1);
					break;
				}
				case 69: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(126, arg1, -1, -1, -1);
					break;
				}
				case 70: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(127, arg1, -1, -1, -1);
					break;
				}
				case 71: {
					short source = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short sourceValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short flagIndex = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(128, source, sourceValue, flagIndex, -1);
					break;
				}
				case 72: {
					short unitId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short paramValue = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(129, unitId, paramValue, -1, -1);
					break;
				}
				case 73: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(130, arg1, arg2, -1, -1);
					break;
				}
				case 74: {
					short groupId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short activeFlag = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(131, groupId, activeFlag, -1, -1);
					break;
				}
				 case 75: {
					short fadeMode = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short fadePreset = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(132, fadeMode, fadePreset, -1, -1);
					break;
				}
				case 76: {
					short amount = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short rewardType = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
				   executeOpcode(133, amount, rewardType, -1, -1);
					break;
				}
				case 77: {
					short moverId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short destinationId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
				   executeOpcode(134, moverId, destinationId, -1, -1);
					break;
				}
				 case 78: {
					short spawnChoice = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short spawnX = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short spawnY = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Spawn coordinates are halved, × 8 / 16, before opcode 135 turns them into
					// fixed point.
					executeOpcode(135, spawnChoice, (spawnX * 8) / 16, (spawnY * 8) / 16, -1);
					break;
				}
				case 79: {
					short checkpointId = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short cinematicKey = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(136, checkpointId, cinematicKey, -1, -1);
					break;
				}
				case 80: {
					short color = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short duration = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(138, color, duration, -1, -1);
					break;
				}
				case 82: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(141, arg1, arg2, arg3, -1);
					break;
				}
				case 83: {
					short phaseTime = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short burstTime = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short scatterTime = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(148, phaseTime, burstTime, scatterTime, -1);
					break;
				}
				case 84: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(149, arg1, arg2, arg3, -1);
					break;
				}
				case 85: {
					short shopChoice = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(151, shopChoice, -1, -1, -1);
					break;
				}
					default:
						break;
				}
			}
			// The deltas stop until the next entry's move is worked out below.
			deltaX[trackIndex] = 0;
			deltaY[trackIndex] = 0;
			trackLastEntryPos[trackIndex] = trackNextEntryPos[trackIndex];
			// trackEnds holds the end offset of this track's data. Reaching it marks the track
			// finished with -1.
			if (pos >= trackEnds[trackIndex]) {
			trackNextEntryPos[trackIndex] = -1;
			} else {
			trackNextEntryPos[trackIndex] = (short) pos;
			// Spread the movement up to the next entry's target over the frames in between
			short elapsed = frameCounters[trackIndex];
			// The next entry's first opcode sits at pos + 3, after its frame and count, and its
			// coordinates at pos + 4 and pos + 6.
			short targetFrame = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | (cinematicData[pos] & 0xff));
			// trackKinds selects what the track moves: 1 is the camera, 2 is its unit and
			// 3 is its prop.
			switch (trackKinds[trackIndex]) {
				case 1: {
					if (focusedObject != null) {
					break;
					}
					if (cinematicData[(pos + 3)] == 11) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					int targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					targetY += 15;
					// For example, layer x 100, target 140, next entry at frame 30 and counter 10:
					// delta is fixed 40 over fixed 20, 2 pixels per frame in fixed point.
					deltaX[trackIndex] = fixedDiv(MathUtil.toFixed(targetX - Sprite.layerX(1)), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(MathUtil.toFixed(targetY - Sprite.layerY(1)), toFixed(targetFrame - elapsed));
					} else if (cinematicData[(pos + 3)] == 12) {
					int targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff)) - viewWidth / 2;
					int targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff)) - (viewHeight - 30 >> 1);
					deltaX[trackIndex] = fixedDiv(MathUtil.toFixed(targetX - Sprite.layerX(1)), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(MathUtil.toFixed(targetY - Sprite.layerY(1)), toFixed(targetFrame - elapsed));
					} 
					break;
				}

				case 2: {
					if (trackUnits[trackIndex] == null) {
					 break;
					}
					if (cinematicData[(pos + 3)] == 21) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					short targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					deltaX[trackIndex] = fixedDiv(fixedSub(toFixed(targetX), trackUnits[trackIndex].posX), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(fixedSub(toFixed(targetY), trackUnits[trackIndex].posY), toFixed(targetFrame - elapsed));
					} 
					break;
				}

				case 3: {
					if (cinematicData[(pos + 3)] == 41) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					short targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					deltaX[trackIndex] = fixedDiv(fixedSub(toFixed(targetX), trackProps[trackIndex].posX), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(fixedSub(toFixed(targetY), trackProps[trackIndex].posY), toFixed(targetFrame - elapsed));
					} 
					break;
				}
			}
			}
		} else if ((trackFlags[trackIndex] & 0x1) != 0) {
			switch (trackKinds[trackIndex]) {
				case 1:
					// The camera moves through the layer origin and reads back what the layer
					// accepted, then the units update.
					camera.posX = MathUtil.toFixed(Sprite.layerX(1)) + deltaX[trackIndex];
					camera.posY = MathUtil.toFixed(Sprite.layerY(1)) + deltaY[trackIndex];
					Sprite.setLayerOrigin(1, MathUtil.toPixels(camera.posX), MathUtil.toPixels(camera.posY));
					camera.posX = MathUtil.toFixed(Sprite.layerX(1));
					camera.posY = MathUtil.toFixed(Sprite.layerY(1));
                    try {
                        Unit.updateAll();
                    } catch (Exception exception) {
                    }
                    break;
				
					case 2: {
						if (trackUnits[trackIndex] == null) {
						break;
						}
						trackUnits[trackIndex].posX += deltaX[trackIndex];
						trackUnits[trackIndex].posY += deltaY[trackIndex];
						trackUnits[trackIndex].updateScreenPos();
						break;
					}

					case 3: {
						trackProps[trackIndex].posX += deltaX[trackIndex];
						trackProps[trackIndex].posY += deltaY[trackIndex];
						break;
					}
			}
		}
		return false;
	}


	private static boolean stepForegroundTracks() {
		try {
            Unit.updateAll();
        } catch (Exception exception) {
        }
		boolean allDone = true;
		// If foregroundTrackCount is 0, no track is stepped and the result is true, so finishIfDone ends the
		// cinematics at once.
		for (int trackIndex = 0; trackIndex < foregroundTrackCount; trackIndex++) {
			// &= keeps true only when every track reports done.
			allDone &= runTrackStep(foregroundTrackStart + trackIndex);
		}
		return allDone;
	}


	private static void updateBackgroundTracks() {
		for (int trackIndex = 0; trackIndex < totalTrackCount; trackIndex++) {
			// Tracks in the foreground window are skipped here because stepForegroundTracks already steps
			// them. This keeps any track from advancing twice in one frame.
			if (trackActive[trackIndex]
					&& (trackIndex < foregroundTrackStart || trackIndex >= foregroundTrackStart + foregroundTrackCount)) {
				if (runTrackStep(trackIndex)) {
					if ((trackFlags[trackIndex] & 0x2) != 0) {
						setTrackState(trackIndex, true);
					} else {
						clearTrackObject(trackIndex);
						new StringBuffer().append("Background Cinematic ").append(trackIndex).append(" Stopped");
					}
				}
			}
		}
	}


	private static void finishIfDone() {
		// Ends the foreground cinematic once all its tracks are done.
		if (stepForegroundTracks()) {
			deactivateCinematics();
		}
	}


    // --- scripting ---
    // Runs one script opcode; the meaning of the arguments depends on the opcode.
    static void executeOpcode(int opcode, int arg1, int arg2, int arg3, int arg4) {
        switch (opcode) {
            // Unknown opcodes do nothing.
            default:
                break;
            // Opcodes 124, 130 and 149 return at once.
            case 124:
            case 130:
            case 149:
                return;
            case 10:
            case 11:
            case 12:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
                // The opcode itself is passed on as the event for the unit numbered arg1.
                sendUnitEvent(arg1, opcode, -1, -1);
                break;
            case 100:
                // Opcode 100: arg1 0 starts cinematic arg2 in the foreground, and 1 and 2 restart
                // it in the background without or with repeat.
                if (arg1 == 0) {
                    startCinematicByKey(arg2);
                    return;
                }
                if (arg1 == 1) {
                    setCinematicState(arg2, false);
                    return;
                }
                if (arg1 == 2) {
                    setCinematicState(arg2, true);
                    return;
                }
                break;

            case 101:
                // 101 stops or pauses a cinematic by key; 102 turns off its repeat.
                stopCinematicByKey(arg1, arg2);
                break;

            case 102:
                endCinematicByKey(arg1);
                break;

            case 103:
                // 103 opens a condition chain: 0 an AND chain starting true, 1 an OR chain
                // starting false.
                if (arg1 == 0) {
                    conditionResult = true;
                    conditionNegated = false;
                    break;
                }
                if (arg1 == 1) {
                    conditionResult = false;
                    conditionNegated = true;
                }
                break;

            case 104:
                // 104 loads the left operand: arg1 0 or 1 is the literal, 2 takes arg2, 3 the
                // condition, 4 save byte arg2, 5 level flag arg2.
                if (arg1 < 2) {
                    compareLeft = arg1;
                    break;
                }
                if (arg1 == 2) {
                    compareLeft = arg2;
                    break;
                }
                if (arg1 == 3) {
                    compareLeft = conditionResult ? 1 : 0;
                    break;
                }
                if (arg1 == 4) {
                    compareLeft = saveData[arg2];
                    break;
                }
                if (arg1 == 5) {
                    compareLeft = levelFlags[arg2];
                    break;
                }
                if (arg1 > 5) {
                    break;
                }
                break;

            case 105:
                // 105 loads the right operand from the same sources.
                if (arg1 < 2) {
                    compareRight = arg1;
                    break;
                }
                if (arg1 == 2) {
                    compareRight = arg2;
                    break;
                }
                if (arg1 == 3) {
                    compareRight = conditionResult ? 1 : 0;
                    break;
                }
                if (arg1 == 4) {
                    compareRight = saveData[arg2];
                    break;
                }
                if (arg1 == 5) {
                    compareRight = levelFlags[arg2];
                    break;
                }
                if (arg1 > 5) {
                    break;
                }
                break;

            case 106:
                // 106 compares with 0 ==, 1 !=, 2 <, 3 >, 4 >=, 5 <=. AND chains stay true only
                // while every compare holds; OR chains turn true on any compare that holds. For
                // example, after 103 with 0, left 3 and right 5 with 2 leaves true.
                switch (arg1) {
                    case 0:
                        if (conditionNegated) {
                            if (compareLeft == compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft == compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    case 1:
                        if (conditionNegated) {
                            if (compareLeft != compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft != compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    case 2:
                        if (conditionNegated) {
                            if (compareLeft < compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft < compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    case 3:
                        if (conditionNegated) {
                            if (compareLeft > compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft > compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    case 4:
                        if (conditionNegated) {
                            if (compareLeft >= compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft >= compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    case 5:
                        if (conditionNegated) {
                            if (compareLeft <= compareRight) {
                                conditionResult = true;
                                break;
                            }
                            break;
                        }
                        if (compareLeft <= compareRight && conditionResult) {
                            conditionResult = true;
                        } else {
                            conditionResult = false;
                        }
                        break;

                    default:
                        break;
                }
                break;

            case 107:
                // 107 and 109 act as 100 when the condition is true or false; 108 and 110 run
                // another opcode the same way.
                if (conditionResult) {
                    if (arg1 == 0) {
                        startCinematicByKey(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setCinematicState(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setCinematicState(arg2, true);
                        return;
                    }
                }
                break;

            case 108:
                if (conditionResult) {
                    executeOpcode(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;

            case 109:
                if (!conditionResult) {
                    if (arg1 == 0) {
                        startCinematicByKey(arg2);
                        return;
                    }
                    if (arg1 == 1) {
                        setCinematicState(arg2, false);
                        return;
                    }
                    if (arg1 == 2) {
                        setCinematicState(arg2, true);
                        return;
                    }
                }
                break;

            case 110:
                if (!conditionResult) {
                    executeOpcode(arg1, arg2, arg3, arg4, -1);
                    return;
                }
                break;

            case 111:
                // 111 shows a caption: text 230, 231 or 250 for -100, -101 and -102, otherwise 252
                // + arg1 % 1000. A target id of 0 drops the speaker name.
                Unit target = Unit.findById(arg3);
                if (arg3 == 0) {
                    hasTarget = false;
                } else {
                    hasTarget = true;
                }
                if (arg1 == -100) {
                    loadMessage(getText(230));
                } else if (arg1 == -101) {
                    loadMessage(getText(231));
                } else if (arg1 == -102) {
                    loadMessage(getText(250));
                } else {
                    loadMessage(getText(252 + arg1 % 1000));
                }
                hintSlot = captionOffsetY = hintCountB = 0;
                speakerName = "";
                if (target != null && hasTarget) {
                    switch (target.kind) {
                        case 2:
                            speakerName = getText(target.params[0] % 1000);
                            break;

                        case 5:
                            int offset = 0;
                            if (hintSlot < 4) {
                                offset = hintSlot;
                            }
                            speakerName = getText((target.params[0] + offset) % 1000);
                            break;
                    }
                }
                // Caption state; its update pages through the text and then returns to the
                // previous state.
                setGameState(1);
                break;

            case 112:
                // 112 writes save byte arg3 from the same sources as 104.
                if (arg1 < 2) {
                    saveData[arg3] = (byte) arg1;
                    break;
                }
                if (arg1 == 2) {
                    saveData[arg3] = (byte) arg2;
                    break;
                }
                if (arg1 == 3) {
                    saveData[arg3] = conditionResult ? (byte) 1 : 0;
                    break;
                }
                if (arg1 == 4) {
                    saveData[arg3] = saveData[arg2];
                    break;
                }
                if (arg1 == 5) {
                    saveData[arg3] = (byte) levelFlags[arg2];
                    break;
                }
                break;

            case 113:
                Unit focus;
                // 113 centres the view on unit arg1, leaving 30 pixels off the height.
                if ((focus = Unit.findById(arg1)) != null) {
                    int pixelX = MathUtil.toPixels(focus.posX);
                    int pixelY = MathUtil.toPixels(focus.posY);
                    int viewX = pixelX - viewWidth / 2;
                    int viewY = pixelY - (viewHeight - 30 >> 1);
                    if (blinkEnabled) {
                        blinkPending = true;
                    }
                    // The camera position is read back from the view, not taken from viewX and
                    // viewY, so the camera follows whatever origin Sprite.setLayerOrigin stored.
                    Sprite.setLayerOrigin(1, viewX, viewY);
                    camera.posX = MathUtil.toFixed(Sprite.layerX(1));
                    camera.posY = MathUtil.toFixed(Sprite.layerY(1));
                    focusedObject = null;
                }
                break;

            case 114:
                // previousLevel keeps the level index from before this opcode reassigns levelIndex. The
                // state chosen at the end therefore depends on the level being left, not on the
                // new one.
                previousLevel = levelIndex;
                if (statsLocked) {
                    // Finds the table row whose first column equals levelIndex. If no row matches,
                    // menuSelections[5] keeps its old value.
                    for (int row = 0; row < levelTable.length; row++) {
                        if (levelTable[row][0] == levelIndex) {
                            menuSelections[5] = row;
                            break;
                        }
                    }

                    loadingScreenType = 3;
                    pendingScreenMode = 2;
                    stateAfterLoad = 7;
                    loadingScreenType = 2;
                    statusText = hudSprites[2].wrapText(getText(TextTable.levelNameIds[levelIndex]), 100);
                } else if (arg1 == 50) {
                    menuSelections[0] = 0;
                    pendingScreenMode = 2;
                    if (levelIndex == 8 && PlayerProfile.isUnlocked()) {
                        loadingScreenType = 2;
                        statusText = hudSprites[2].wrapText(getText(248), 100);
                        stateAfterLoad = 24;
                    } else {
                        stateAfterLoad = 6;
                    }
                } else if (arg1 == -1) {
                    // arg1 -1 saves and continues at the first unfinished level.
                    saveGame();
                    levelIndex = firstUnfinishedLevel();
                    selectedChapter = levelTable[levelIndex][0];
                    stateAfterLoad = 17;
                    pendingScreenMode = 3;
                    loadingScreenType = 1;
                    checkpointReached = false;
                } else {
                    // Marks the level being left as completed in byte 29 + levelIndex - 1 before
                    // moving to arg1.
                    if (levelIndex > 0) {
                        saveData[29 + levelIndex - 1] = 1;
                    }
                    // The status text names the level being left, since levelIndex changes only on
                    // the next line.
                    statusText = hudSprites[2].wrapText(getText(TextTable.levelNameIds[levelIndex]), 100);
                    levelIndex = arg1;
                    selectedChapter = levelTable[levelIndex][0];
                    stateAfterLoad = 17;
                    pendingScreenMode = 3;
                    checkpointReached = false;
                }
                // Leaving levels 0 to 6 shows the score scene first; later levels go straight to
                // loading.
                if (previousLevel < 7) {
                    scheduleState(23);
                } else {
                    scheduleState(4);
                }
                break;

            case 115:
                saveGame();
                break;

            case 116:
                break;

            case 117:
                playTrack(arg1 >= 7 ? 1 : 0, arg1, false);
                break;

            case 118:
                loadingScreenType = 2;
                statusText = hudSprites[2].wrapText(getText(arg1 % 1000), 100);
                break;

            case 119:
                selectedOption = 0;
                dialogOptions = null;
                System.gc();
                dialogText = getText(252 + arg1 % 1000);
                dialogOptions = new int[arg2][];
                for (int row = 0; row < arg2; row++) {
                    dialogOptions[row] = new int[2];
                }

                dialogSpeaker = Unit.findById(arg3);
                optionCount = 0;
                break;

            case 120:
                // Appends one row: a text id of 252 plus arg1 % 1000, and the value arg2. Rows
                // beyond the size allocated by opcode 119, or rows sent before any 119, are
                // dropped silently and do not advance optionCount.
                try {
                    dialogOptions[optionCount][0] = 252 + arg1 % 1000;
                    dialogOptions[optionCount][1] = arg2;
                    optionCount++;
                } catch (Exception exception) {
                }
                break;

            case 121:
                messageText = null;
                setGameState(5);
                break;

            case 122:
                Unit mover;
                if (arg1 == 0) {
                    mover = player;
                } else {
                    mover = Unit.findById(arg1);
                }
                Unit destination = Unit.findById(arg2);
                if (mover == null || destination == null) break;
                if (mover.kind != Unit.SOLDIER && mover.kind != Unit.VILLAGER) {
                    break;
                }
                mover.walkGoal = (new int[]{
                        destination.posX, destination.posY
                });
                mover.setPath(mover.walkGoal);
                int walkAnimation = mover.kind != Unit.VILLAGER ? 10 : 11;
                mover.setAnimation(walkAnimation, -1);
                mover.scriptedWalk = true;
                // walkGoal was just assigned, so this counter always increases. Opcode 123 enters
                // state 7 only after at least one such walk.
                if (mover.walkGoal != null) {
                    pendingWalks++;
                    break;
                }
                break;

            case 123:
                if (pendingWalks > 0) {
                    walkWaitFrames = 0;
                    setGameState(7);
                }
                break;

            case 125:
                setGameState(9);
                break;

            case 128:
                if (arg1 < 2) {
                    levelFlags[arg3] = (byte) arg1;
                    break;
                }
                if (arg1 == 2) {
                    levelFlags[arg3] = (byte) arg2;
                    break;
                }
                if (arg1 == 3) {
                    levelFlags[arg3] = conditionResult ? 1 : 0;
                    break;
                }
                if (arg1 == 4) {
                    levelFlags[arg3] = saveData[arg2];
                    break;
                }
                if (arg1 == 5) {
                    levelFlags[arg3] = (byte) levelFlags[arg2];
                    break;
                }
                break;

            case 137:
                if (player.linkedTrigger != null) {
                    player.linkedTrigger.trigger();
                    return;
                }
                break;

            case 153:
                vibrateIfEnabled(arg1);
                break;

            case 129:
                Unit found;
                if ((found = Unit.findById(arg1)) != null && found.kind == Unit.WALL) {
                    found.params[14] = arg2;
                }
                break;

            case 131:
                for (Unit current = Unit.head; current != null; current = current.next) {
                    if (arg1 == 999) {
                        if (current.kind == Unit.DORMANT) {
                            current.active = true;
                        }
                        continue;
                    }
                    if (current.kind != Unit.SOLDIER && current.kind != Unit.ATTACKER) {
                        continue;
                    }
                    if (current.params[5] != arg1 || current.health <= 0) {
                        continue;
                    }
                    current.active = arg2 == 1;
                    if (current.kind == Unit.SOLDIER) {
                        if (current.atGoal()) {
                            current.setMode(14);
                        } else if (levelIndex != 0 || arg1 != 1) {
                            current.walkGoal = (new int[]{
                                    player.posX, player.posY
                            });
                            current.setMode(12);
                        }
                    } else if (current.kind == Unit.ATTACKER) {
                        current.attackPlayer();
                    }
                    Unit.actionDelay = 100;
                }

                break;

            case 132:
                if (arg1 == 0) {
                    switch (arg2) {
                        case 0:
                            fadeStep = 0;
                            break;
                        case 1:
                            fadeStep = 3;
                            fadeTarget = 10;
                            fadeMax = 10;
                            break;
                        case 2:
                            fadeStep = 5;
                            fadeTarget = 4;
                            fadeMax = 4;
                            break;
                        case 3:
                            fadeStep = 9;
                            fadeTarget = 5;
                            fadeMax = 5;
                            break;
                        case 4:
                            fadeStep = 12;
                            fadeTarget = 5;
                            fadeMax = 5;
                            break;
                        case 5:
                            fadeStep = 15;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 6:
                            fadeStep = 17;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 7:
                            fadeStep = 19;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 8:
                            fadeStep = 21;
                            fadeTarget = 4;
                            break;
                        case 9:
                            fadeStep = 23;
                            fadeTarget = 6;
                            fadeMax = 6;
                            break;
                        default:
                            fadeStep = 5;
                            fadeTarget = 4;
                            fadeMax = 4;
                            break;
                    }
                } else if (arg1 == 1) {
                    switch (arg2) {
                        case 0:
                            fadeStep = 1;
                            break;
                        case 1:
                            fadeStep = 4;
                            fadeTarget = 10;
                            fadeMax = 10;
                            break;
                        case 2:
                            fadeStep = 6;
                            fadeTarget = 4;
                            fadeMax = 4;
                            break;
                        case 3:
                            fadeStep = 10;
                            fadeTarget = 5;
                            fadeMax = 5;
                            break;
                        case 4:
                            fadeStep = 13;
                            fadeTarget = 5;
                            fadeMax = 5;
                            break;
                        case 5:
                            fadeStep = 16;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 6:
                            fadeStep = 18;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 7:
                            fadeStep = 20;
                            fadeTarget = 4;
                            fadeMax = 5;
                            break;
                        case 8:
                            fadeStep = 22;
                            fadeTarget = 4;
                            break;
                        case 9:
                            fadeStep = 24;
                            fadeTarget = 6;
                            fadeMax = 6;
                            break;
                    }
                } else if (arg1 == 2) {
                    fadeStep = 11;
                    fadeTarget = 10;
                    fadeMax = 10;
                }
                break;

            case 133:
                if (player != null) {
                    playTrack(1, 17, false);
                    Unit.messageTime = 1500;
                    if (arg2 == 100) {
                        messageText = null;
                        executeOpcode(152, arg1, -1, -1, -1);
                        if (levelIndex > 6) {
                            saveGame();
                        }
                    } else if (arg2 == 99) {
                        messageText = getText(223);
                        player.restore();
                        if (levelIndex > 6) {
                            saveGame();
                        }
                    } else {
                        int count = player.addItem(arg1, arg2);
                        if (levelIndex > 6) {
                            saveGame();
                        }
                        int textOffset;
                        switch (arg2) {
                            case 2:
                                textOffset = 0;
                                break;
                            case 5:
                                textOffset = 1;
                                break;
                            case 8:
                                textOffset = 2;
                                break;
                            case 10:
                                textOffset = 3;
                                break;
                            default:
                                textOffset = 4;
                                break;
                            case 11:
                                textOffset = 5;
                                break;
                        }
                        messageText = (new StringBuffer()).append(getText(224 + textOffset)).append(" x ").append(count).toString();
                    }
                    if (arg3 != 0) {
                        executeOpcode(100, 1, arg3, -1, -1);
                    }
                }
                break;

            case 134:
                Unit walker;
                if (arg1 == 0) {
                    walker = player;
                } else {
                    walker = Unit.findById(arg1);
                }
                Unit waypoint = Unit.findById(arg2);
                if (walker == null || waypoint == null) break;
                if (walker.kind != Unit.SOLDIER && walker.kind != Unit.VILLAGER) {
                    break;
                }
                walker.walkGoal = (new int[]{
                        waypoint.posX, waypoint.posY
                });
                walker.setPath(walker.walkGoal);
                int moveAnimation = walker.kind != Unit.VILLAGER ? 10 : 11;
                walker.setAnimation(moveAnimation, -1);
                // Unlike opcode 122, this walk sets cinematicPlaying and does not touch
                // pendingWalks.
                cinematicPlaying = true;
                walker.scriptedWalk = true;
                break;

            case 135:
                int spawnX = MathUtil.toFixed(arg2);
                int spawnY = MathUtil.toFixed(arg3);
                Unit spawned = new Unit();
                switch (arg1) {
                    case 0:
                        Unit.spawnGroup(spawnX, spawnY, 1, false);
                        break;

                    case 1:
                        spawned.spawn(null, spawnX, spawnY, 7, false);
                        break;

                    case 2:
                        spawned.spawn(null, spawnX, spawnY, 6, false);
                        break;

                    case 3:
                        spawned.spawn(null, spawnX, spawnY, 3, false);
                        break;

                    case 4:
                        Unit.spawnGroup(spawnX, spawnY, 0, false);
                        break;
                }
                break;

            case 136:
                Unit anchor = Unit.findById(arg1);
                if (anchor == null) break;
                checkpointReached = true;
                checkpointPosition = (new int[]{
                        anchor.posX, anchor.posY
                });
                // Syncs two ammo slots from the player before snapshotting slots 5, 8 and 2 into
                // checkpointAmmo. The array is created once and reused on later calls.
                Unit.ammoLeft[2] = player.grenades[1];
                Unit.ammoLeft[(player.weapon[0])] = player.weapon[2];
                checkpointCinematic = arg2;
                if (checkpointAmmo == null) {
                    checkpointAmmo = new short[12];
                }
                checkpointAmmo[5] = Unit.ammoLeft[5];
                checkpointAmmo[8] = Unit.ammoLeft[8];
                checkpointAmmo[2] = Unit.ammoLeft[2];
                Unit.messageTime = 1500;
                messageText = getText(221);
                // Snapshot of the score taken when this checkpoint is reached.
                startScore = currentScore;
                break;

            case 138:
                flashScreen(arg1, arg2);
                break;

            case 141:
                if (confirmed) {
                    confirmed = false;
                    break;
                }
                confirmed = true;
                Unit.countAv = arg1;
                Unit.cameraY = arg2;
                if (arg3 == 1) {
                    Unit.flagT = true;
                } else {
                    Unit.flagT = false;
                }
                break;

            case 142:
                chosenSide = arg1;
                break;

            case 143:
                muteToggle = !muteToggle;
                break;

            case 144:
                player.stopMoving();
                player.state = 1;
                deathRestartPending = true;
                bannerTimer = 0;
                player.health = 0;
                player.refreshState();
                break;

            case 145:
                if (arg1 >= 1 && arg1 <= 9) {
                    bannerActive = true;
                    bannerAnswered = false;
                    bannerIndex = arg1;
                    bannerSprite.playAnimation(18 + (arg1 - 1), -1);
                    Unit.blocked = true;
                    break;
                }
                break;

            case 146:
                bannerActive = false;
                if (gameState == 2) {
                    deactivateCinematics();
                    finishTransition();
                }
                // An answered banner starts cinematic arg1 with animation 29. Otherwise cinematic
                // arg2 starts with animation 30.
                if (bannerAnswered) {
                    executeOpcode(100, 0, arg1, -1, -1);
                    bannerAnswered = false;
                    bannerSprite.playAnimation(29, -1);
                } else {
                    executeOpcode(100, 0, arg2, -1, -1);
                    bannerSprite.playAnimation(30, -1);
                }
                bannerTimer = 1500;
                Unit.blocked = true;
                break;

            case 148:
                Unit.sniperModeStarted = true;
                player.params[21] = 1;
                player.params[22] = 0;
                // Lifts the player by 40 pixels, converted to fixed point, from the current
                // position. That position is also stored in Unit.lockPoint.
                Unit.lockPoint[0] = player.posX;
                Unit.lockPoint[1] = player.posY - MathUtil.toFixed(40);
                player.setPosition(Unit.lockPoint[0], Unit.lockPoint[1]);
                Unit.fireReady = false;
                player.stopMoving();
                player.setAnimation(1, -1);
                Unit.phaseTimer = arg1;
                Unit.burstTimer = arg2;
                Unit.scatterTimer = arg3;
                player.addItem(1, 8);
                break;

            case 150:
                hasOptions = true;
                player.refreshState();
                break;

            case 151:
                // Syncs the ammo slot of the player's current weapon before any check, so the cap
                // tests below see the current count.
                Unit.ammoLeft[(player.weapon[0])] = player.weapon[2];
                switch (arg1) {
                    case 0:
                        if (currentScore >= 50) {
                            currentScore -= 50;
                            saveData[58] = 1;
                        } else {
                            saveData[58] = 0;
                            executeOpcode(111, -100, 0, 0, -1);
                        }
                        break;

                    case 1:
                        if (currentScore >= 50) {
                            currentScore -= 50;
                            saveData[58] = 1;
                        } else {
                            saveData[58] = 0;
                            executeOpcode(111, -100, 0, 0, -1);
                        }
                        break;

                    case 2:
                        if (currentScore >= 50 && Unit.ammoLeft[5] < Unit.statValue(5, 3)) {
                            currentScore -= 50;
                            executeOpcode(133, 100, 5, 0, -1);
                            break;
                        }
                        if (Unit.ammoLeft[5] >= Unit.statValue(5, 3)) {
                            executeOpcode(111, -101, 0, 0, -1);
                        } else {
                            executeOpcode(111, -100, 0, 0, -1);
                        }
                        break;

                    case 3:
                        if (currentScore >= 75 && Unit.ammoLeft[2] < Unit.statValue(2, 3)) {
                            currentScore -= 75;
                            executeOpcode(133, 1, 2, 0, -1);
                            break;
                        }
                        if (Unit.ammoLeft[2] >= Unit.statValue(2, 3)) {
                            executeOpcode(111, -101, 0, 0, -1);
                        } else {
                            executeOpcode(111, -100, 0, 0, -1);
                        }
                        break;

                    case 4:
                        if (currentScore >= 100 && Unit.ammoLeft[8] < Unit.statValue(8, 3)) {
                            currentScore -= 100;
                            executeOpcode(133, 5, 8, 0, -1);
                            break;
                        }
                        if (Unit.ammoLeft[8] >= Unit.statValue(8, 3)) {
                            executeOpcode(111, -101, 0, 0, -1);
                        } else {
                            executeOpcode(111, -100, 0, 0, -1);
                        }
                        break;

                    default:
                        break;

                    case 6:
                        if (currentScore >= 100) {
                            currentScore -= 100;
                            executeOpcode(133, 0, 99, 0, -1);
                            break;
                        }
                        executeOpcode(111, -100, 0, 0, -1);
                        break;
                }
                break;

            case 152:
                if (currentScore == 999) {
                    Unit.collisionFlag = false;
                }
                currentScore += arg1;
                if (currentScore < 0) {
                    currentScore = 0;
                    break;
                }
                if (currentScore > 999) {
                    currentScore = 999;
                }
                break;

            case 154:
                Unit.create(new int[]{
                        -8, 0, 0, 0
                });
                setGameState(11);
                break;

            case 155:
                cutsceneActive = arg1 == 0;
                break;

            case 156:
                cinematicPlaying = true;
                player.animation.playAnimation(173, 1);
                break;

            case 157:
                grantRewards();
                break;
        }
    }


    private static void finishTransition() {
        hudRedrawFlags |= 2;
        camera.handleEvent(23, -1);
        try {
            Unit.updateAll();
        } catch (Exception ignored) {}
        setGameState(0);
    }


    static void sendUnitEvent(int id, int event, int arg, int unused) {
        Unit unit;
        if ((unit = Unit.findById(id)) != null) {
            unit.handleEvent(event, arg);
        }
    }


    private void renderFrame() throws Exception {
        MathUtil.graphics.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
        Unit.beginFrame();
        drawMap();
        switch (gameState) {
            case 5:
                drawOptionMenu();
                break;
            default:
                break;
        }
        MathUtil.graphics.setClip(0, 0, MathUtil.getScreenWidth(), 98);
        MathUtil.graphics.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
        if (!isOverlayState() && player.params[21] != 1) {
            drawHud();
        } else {
            hudRedrawFlags = -1;
        }
        drawUnits(MathUtil.graphics);
        Unit.drawOverlay();
        if (player.params[21] == 1) {
            drawCenterMarker((MathUtil.getScreenWidth() >> 1) + Unit.shakeX, (MathUtil.getScreenHeight() >> 1) + Unit.shakeY);
            if ((hudRedrawFlags & 2) > 0) {
                drawHud();
            }
        }
        if (focusCenter && focusMode == 0) {
            drawCenterMarker(MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1);
        }
        if (bannerSprite != null && bannerActive) {
            clearScreen();
            player.animation.currentAnimation = player.bannerAnimation;
            // portraitCode splits into animation and palette: 23 gives animation 2 and palette 3, and a dead
            // player uses animation 5.
            Unit.sprites[player.spriteIndex].currentPalette = player.portraitCode % 10;
            int animation = player.portraitCode / 10;
            if (!playerAlive) {
                animation += 3;
            }
            player.animation.playAnimation(animation, -1);
            player.animation.update(0);
            bannerSprite.setPosition(player.screenX, player.screenY - 96);
            bannerSprite.update(MathUtil.frameDelta);
            bannerSprite.draw();
            bannerTimer = 0;
        }
        if (bannerSprite != null && bannerTimer > 0) {
            bannerTimer -= MathUtil.frameDelta;
            bannerSprite.setPosition(player.screenX, player.screenY - 96);
            bannerSprite.update(MathUtil.frameDelta);
            bannerSprite.draw();
        }
        if (gameState == 1) {
            drawCaption();
        }
        drawOverlayByMode(MathUtil.graphics);
    }


    private void updateFrame() throws Exception {
        if (frameCount % 1000 == 0) {
            System.gc();
            Thread.sleep(10L);
        }
        int key = MathUtil.getKeyAction();
        if (bannerIndex > 0 && key == 6 + bannerIndex) {
            bannerAnswered = true;
            bannerActive = false;
        }
        // logic steps run at a fixed 66 ms rate
        int stepDue = 0;
        tickAccumulator += MathUtil.frameDelta;
        if (tickAccumulator >= 66) {
            tickAccumulator %= 66;
            stepDue = 1;
        }
        switch (gameState) {
            case 0:
                if (levelIndex == 2) {
                    if (ambientTimer > 0) {
                        ambientTimer--;
                    } else {
                        ambientTimer = MathUtil.randomRange(50, 150);
                        playTrackWithPriority(1, 18, false, 1);
                    }
                }
                if (stepDue != 0) {
                    if (key == 17) {
                        overlayToggled = !overlayToggled;
                    }
                    handleInput();
                }
                break;
            case 1:
                if (MathUtil.getKeyAction() != -1) {
                    inputReady = true;
                }
                switch (hintSlot) {
                    case 0:
                        if ((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && inputReady) {
                            messageScroll += linesPerPage;
                        }
                        if (messageScroll >= messageScrollLimit) {
                            // Going past the last line steps back one page, so messageScroll stays
                            // on a valid page if the message is shown again.
                            messageScroll -= linesPerPage;
                            hudRedrawFlags = -1;
                            setGameState(previousState);
                        }
                        break;
                    default:
                        break;
                }
                MathUtil.resetKeys();
                break;
            case 2:
                if (stepDue != 0) {
                    handleInput();
                    finishIfDone();
                }
                break;
            case 3:
                if (stepDue != 0) {
                    finishTransition();
                }
                break;
            case 5:
                updateOptionMenu();
                break;
            case 7:
            case 8:
                walkWaitFrames++;
                // The wait ends when pendingWalks reaches 0, or after 450 frames at most; this
                // counts frames, not logic steps.
                if (pendingWalks == 0 || walkWaitFrames > 450) {
                    pendingWalks = 0;
                    setGameState(previousState);
                }
                if (stepDue != 0) {
                    handleInput();
                }
                break;
            case 11:
                if (stepDue != 0) {
                    handleInput();
                }
                break;
            default:
                break;
        }
        if (!player.locked && gameState != 1 && gameState != 5 && gameState != 9) {
            if (focusUnit != null) {
                int offsetX = 0;
                int offsetY = 0;
                if (player != null) {
                    // look-ahead direction, 0..7
                    int direction;
                    if (focusUnit.kind == 7) {
                        direction = 0;
                    } else if (player.params[3] == 0) {
                        direction = player.getDirection();
                    } else if (player.params[17] == 0) {
                        direction = 0;
                    } else if (player.params[17] == 2) {
                        direction = 2;
                    } else if (player.params[17] == 4) {
                        direction = 4;
                    } else {
                        direction = 6;
                    }
                    if (player.params[7] == 1) {
                        direction = 4;
                    }
                    if (direction > 0 && direction < 4) {
                        offsetX = MathUtil.toFixed(21);
                    } else if (direction > 4 && direction < 8) {
                        offsetX = -MathUtil.toFixed(21);
                    }
                    if (direction >= 2 && direction <= 6) {
                        if (direction > 2 && direction < 6) {
                            offsetY = MathUtil.toFixed(21);
                        }
                    } else if (focusUnit.kind == 7) {
                        offsetY = -MathUtil.toFixed(24);
                    } else {
                        offsetY = -MathUtil.toFixed(21);
                    }
                }
                if (focusCenter) {
                    offsetX = 0;
                    offsetY = -MathUtil.toFixed(24);
                }
                int targetX;
                int targetY;
                // Target priority: a locked target, then the lock point, then the midpoint with a
                // partner, and only last the focus unit with look-ahead added.
                if (Unit.targetLock) {
                    targetX = MathUtil.fixedSub(player.lockTarget.posX, halfViewWidth);
                    targetY = MathUtil.fixedSub(player.lockTarget.posY, halfViewHeight);
                    cameraSettled = false;
                } else if (player.params[21] == 1) {
                    targetX = MathUtil.fixedSub(Unit.lockPoint[0], halfViewWidth);
                    targetY = MathUtil.fixedSub(Unit.lockPoint[1], halfViewHeight);
                    cameraSettled = false;
                } else if (player.partner != null && !Unit.soloCamera) {
                    targetX = MathUtil.fixedSub(player.posX + player.partner.posX >> 1, halfViewWidth);
                    targetY = MathUtil.fixedSub(player.posY + player.partner.posY >> 1, halfViewHeight);
                } else {
                    targetX = MathUtil.fixedSub(focusUnit.posX, halfViewWidth) + offsetX;
                    targetY = MathUtil.fixedSub(focusUnit.posY, halfViewHeight) + offsetY;
                }
                if (focusUnit.kind == 7) {
                    camera.moveTowards(targetX, targetY, Updatable.CAMERA_FAST);
                } else if (cameraSettled) {
                    if (MathUtil.abs(settledX - focusUnit.posX) > MathUtil.toFixed(10) || MathUtil.abs(settledY - focusUnit.posY) > MathUtil.toFixed(10) || gameState != 0) {
                        cameraSettled = false;
                    }
                } else {
                    camera.moveTowards(targetX, targetY, Updatable.CAMERA_SMOOTH);
                    settledX = focusUnit.posX;
                    settledY = focusUnit.posY;
                    // Settling needs the camera exactly on target while the player's action is
                    // Unit.IDLE.
                    if (camera.posX == targetX && camera.posY == targetY && player.action == Unit.IDLE) {
                        cameraSettled = true;
                    }
                }
                if (regenDelay > 0) {
                    regenDelay--;
                } else if (player.health < player.maxHp && (player.action == Unit.IDLE || player.action == 133 || player.action == 134) || player.params[7] == 1) {
                    player.heal(15);
                }
                clampCamera();
                Sprite.setLayerOrigin(1, MathUtil.toPixels(camera.posX) + 0, MathUtil.toPixels(camera.posY) + 0);
                viewBounds[0] = MathUtil.toFixed(Sprite.layerX(1));
                viewBounds[1] = MathUtil.toFixed(Sprite.layerY(1));
                viewBounds[2] = MathUtil.toFixed(Sprite.layerX(1) + MathUtil.getScreenWidth());
                viewBounds[3] = MathUtil.toFixed(Sprite.layerY(1) + MathUtil.getScreenHeight());
            }
        }
        if (player != null && entitiesActive) {
            Unit.updateActive();
        }
        Unit.updateAll();
        Unit.removeDead();
        finishTick();
    }


    static void setGameState(int newState) {
        if (newState != 3) {
            previousState = gameState;
        }
        if (gameState == 1) {
            inputReady = true;
        }
        switch (newState) {
            case 0:
                if (player != null) {
                    focusUnit = player;
                    if (player.mount != null) {
                        focusUnit = player.mount;
                    }
                }
                break;
            case 1:
                MathUtil.resetKeys();
                inputReady = false;
                if (player != null) {
                    player.params[21] = 0;
                    player.params[22] = 0;
                }
                break;
            case 2:
                camera.handleEvent(22, -1);
                break;
            case 5:
                {
                    if (dialogSpeaker.kind == Unit.TALKER) {
                        dialogRight = new Sprite(Unit.charSprites[dialogSpeaker.spriteIndex], 0, 0);
                    } else {
                        dialogRight = new Sprite(Unit.sprites[player.spriteIndex], 0, 0);
                    }
                    dialogRight.playAnimation(0, -1);
                    dialogRight.setPosition(110, 58);
                    short[] layout;
                    dialogTextLayout = new short[(layout = hudSprites[2].layoutText(dialogText, 95)).length];
                    try {
                        MathUtil.copyArray(layout, 0, dialogTextLayout, 0, layout.length);
                    } catch (Exception ignored) {}
                    dialogLeft = new Sprite(Unit.sprites[player.spriteIndex], 0, 0);
                    dialogLeft.playAnimation(0, -1);
                    dialogLeft.setPosition(28, 115);
                    optionListText = "";
                    optionLineCounts = new int[optionCount];
                    optionLayouts = new short[optionCount][];
                    for (int index = 0; index < optionCount; index++) {
                        String label = getText(dialogOptions[index][0]);
                        String line = new StringBuffer().append("- (").append(index + 1).append(") ").append(label).append("\n")
                                .toString();
                        short[] lineLayout = hudSprites[2].layoutText(line, 67);
                        optionLineCounts[index] = lineLayout[0];
                        optionLayouts[index] = lineLayout;
                        optionListText = optionListText.concat(line);
                    }
                    short[] listLayout;
                    optionListLayout = new short[(listLayout = hudSprites[2].layoutText(optionListText, 67)).length];
                    try {
                        MathUtil.copyArray(listLayout, 0, optionListLayout, 0, listLayout.length);
                    } catch (Exception ignored) {}
                    selectedOption = 0;
                    break;
                }
            default:
                break;
        }
        gameState = newState;
    }


    private static void loadMessage(String text) {
        if (gameState != 2) {
            player.stopMoving();
        }
        currentMessage = text;
        linesPerPage = 3;
        if (compactMessages) {
            textLayout = hudSprites[2].layoutText(currentMessage, 97);
        } else {
            textLayout = hudSprites[2].layoutText(currentMessage, 118);
        }
        paginate(currentMessage, textLayout, messageLayout, linesPerPage);
        messageScrollLimit = messageLayout[0];
        messageScroll = 0;
    }


    private static void paginate(String text, short[] layout, short[] pages, int pageSize) {
        int lineCount = layout[0];
        short lineStart = 0;
        int outLine = 0;
        for (int line = 0; line < layout[0]; line++) {
            if (layout[2 * line + 2] == 0) {
                // a paragraph break pads the current page with empty lines
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    pages[2 * (outLine - 1) + 1] += 2;
                    lineCount--;
                    while (outLine % pageSize != 0) {
                        pages[2 * outLine + 1] = (short) (lineStart + 2);
                        pages[2 * outLine + 2] = 0;
                        outLine++;
                        lineCount++;
                    }
                }
            } else {
                pages[2 * outLine + 1] = layout[2 * line + 1];
                pages[2 * outLine + 2] = layout[2 * line + 2];
                outLine++;
            }
            lineStart = layout[2 * line + 1];
        }
        pages[0] = (short) lineCount;
    }


    private static void drawHud() throws Exception {
        if ((hudRedrawFlags & 1) > 0) {
            MathUtil.graphics.setClip(0, 98, MathUtil.getScreenWidth(), 30);
            MathUtil.graphics.setColor(0);
            MathUtil.graphics.fillRect(0, 98, MathUtil.getScreenWidth(), 30);
            hudRedrawFlags &= ~1;
        }
        if (displayScore != currentScore) {
            displayScore = currentScore;
            scoreShowTicks = 30;
        }
        if (levelIndex > 9 || scoreShowTicks > 0) {
            int hundreds = displayScore / 100;
            int tens = displayScore % 100 / 10;
            int ones = displayScore % 10;
            hudSprites[9].drawFrame(MathUtil.graphics, 105, 0, 0, 0);
            hudSprites[9].drawFrame(MathUtil.graphics, 0 + hundreds, 22, 9, 0);
            hudSprites[9].drawFrame(MathUtil.graphics, 0 + tens, 28, 9, 0);
            hudSprites[9].drawFrame(MathUtil.graphics, 0 + ones, 34, 9, 0);
            if (scoreShowTicks > 0) {
                scoreShowTicks--;
            }
        }
        if ((hudRedrawFlags & 2) > 0) {
            // While a left soft-key label or a dialog is showing, bit 1 stays set and the panel is retried on the
            // next frame.
            if (leftSoftKeyLabel == -1 && !dialogOpen) {
                MathUtil.graphics.setClip(0, 98, MathUtil.getScreenWidth(), 30);
                MathUtil.graphics.setColor(0);
                MathUtil.graphics.fillRect(0, 98, MathUtil.getScreenWidth(), 30);
                hudRedrawFlags &= ~2;
                if (player.weapon[1] > player.weapon[2]) {
                    player.weapon[1] = player.weapon[2];
                }
                short loadedAmmo = player.weapon[1];
                if (player.action == Unit.RELOAD && Unit.isReloading(player.weapon)) {
                    loadedAmmo = 0;
                }
                if (Unit.infiniteAmmo) {
                    hudSprites[9].drawFrame(MathUtil.graphics, 39, 0, MathUtil.getScreenHeight(), 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0, 25, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0, 31, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 1, 37, 118, 0);
                } else {
                    switch (player.weapon[0]) {
                        case 1:
                        case 6:
                            hudSprites[9].drawFrame(MathUtil.graphics, 23, 0, MathUtil.getScreenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.getScreenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                            break;
                        case 5:
                            {
                                hudSprites[9].drawFrame(MathUtil.graphics, 23, 0, MathUtil.getScreenHeight(), 0);
                                int barWidth = loadedAmmo * 32 / 30;
                                int clipWidth = loadedAmmo > 0 ? barWidth + 2 : barWidth;
                                if (loadedAmmo > 0) {
                                    MathUtil.graphics.setClip(4, 105, clipWidth, 6);
                                    hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.getScreenHeight(), 0);
                                    MathUtil.graphics.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
                                } else {
                                    hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.getScreenHeight(), 0);
                                }
                                hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                                break;
                            }
                        case 8:
                            hudSprites[9].drawFrame(MathUtil.graphics, 40 - player.weapon[1], 0, MathUtil.getScreenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                            break;
                        default:
                            hudSprites[9].drawFrame(MathUtil.graphics, 22 - loadedAmmo, 0, MathUtil.getScreenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                            break;
                    }
                    if (player != null && !Unit.hideAmmoCount && player.weapon[0] != 1 && player.weapon[0] != 9) {
                        int total;
                        int hundreds = (total = player.weapon[2] / 1) / 100;
                        int tens = total % 100 / 10;
                        int ones = total % 10;
                        hudSprites[9].drawFrame(MathUtil.graphics, 0 + hundreds, 25, 118, 0);
                        hudSprites[9].drawFrame(MathUtil.graphics, 0 + tens, 31, 118, 0);
                        hudSprites[9].drawFrame(MathUtil.graphics, 0 + ones, 37, 118, 0);
                    }
                }
            }
            MathUtil.graphics.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
        }
        if (player.params[22] == 1) {
            player.animation.playAnimation(24, -1);
            drawProgressBar(stateTime - Unit.timeOffset, 1000);
        }
        if (levelIndex == 9 && Unit.bossActive) {
            Unit.drawBossBar();
        }
        if (showFps) {
            MathUtil.setColor(-1978180);
            MathUtil.fillRect((MathUtil.getScreenWidth() >> 1) - 23, 0, 45, 15);
            int fps = 1000 / (MathUtil.frameDelta + 1);
            drawLabel(2, 0, new StringBuffer().append("FPS: ").append(fps).toString(), (MathUtil.getScreenWidth() >> 1) - 23, 0, 20);
        }
    }


    private static void drawCaption() throws Exception {
        int offsetY = MathUtil.toPixels(captionOffsetY);
        hudSprites[9].drawFrame(MathUtil.graphics, 27, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() + offsetY, 0);
        drawLabel(3, 4, speakerName, 10, 85 + offsetY, 36);
        drawMessagePage(2, 0, 64, 101 + offsetY - 2, 3);
    }


    private static void drawOptionMenu() throws Exception {
        if (dialogSpeaker != null && player != null) {
            hudSprites[9].drawFrame(MathUtil.graphics, 109, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, 0);
            drawLabel(3, 4, getText(dialogSpeaker.params[Unit.nameParamIndex[dialogSpeaker.kind]] % 1000), 64, 25, 3);
            hudSprites[2].setPalette(0);
            hudSprites[2].drawWrappedText(MathUtil.graphics, dialogText, dialogTextLayout, 64, 49, 0, 7, 3);
            for (int index = 0; index < optionCount; index++) {
                hudSprites[2].drawString(MathUtil.graphics, getText(dialogOptions[index][0]), 64, 90 + index * 12, 3);
                if (selectedOption == index) {
                    hudSprites[9].drawFrame(MathUtil.graphics, 101, 64, 90 + index * 12, 0);
                }
            }
            return;
        }
    }


    private static void updateOptionMenu() {
        if (optionCount < 1) {
            return;
        }
        if (!MathUtil.isKeyPressed(8) && !MathUtil.isKeyPressed(1)) {
            if (!MathUtil.isKeyPressed(14) && !MathUtil.isKeyPressed(2)) {
                if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                    setGameState(previousState);
                    executeOpcode(100, 0, dialogOptions[selectedOption][1], -1, -1);
                    MathUtil.resetKeys();
                    hudRedrawFlags |= 2;
                }
            } else {
                selectedOption++;
                if (selectedOption >= optionCount) {
                    selectedOption = 0;
                    return;
                }
            }
        } else {
            selectedOption--;
            if (selectedOption < 0) {
                selectedOption = optionCount - 1;
                return;
            }
        }
    }


    private static void clearScreen() {
        MathUtil.graphics.setColor(0);
        MathUtil.graphics.fillRect(0, 0, MathUtil.SCREEN_WIDTH, MathUtil.SCREEN_HEIGHT);
    }


    private static boolean isOverlayState() {
        if (gameState != 9 && gameState != 11 && !cutsceneActive) {
            return false;
        }
        return true;
    }


    private static void restoreSavedState() {
        focusCenter = false;
        if (Unit.ammoLeft == null) {
            Unit.ammoLeft = new short[12];
        }
        Unit.ammoLeft[5] = checkpointAmmo[5];
        Unit.ammoLeft[8] = checkpointAmmo[8];
        Unit.ammoLeft[2] = checkpointAmmo[2];
        if (Unit.ammoLeft[player.weapon[0]] < Unit.statValue(player.weapon[0], 2)) {
            player.weapon[1] = Unit.ammoLeft[player.weapon[0]];
        }
        currentScore = displayScore = startScore;
        player.weapon[2] = Unit.ammoLeft[player.weapon[0]];
        if (player.weapon[2] <= 0) {
            player.dropWeapon();
        }
        player.grenades[1] = Unit.ammoLeft[2];
        player.grenades[2] = Unit.ammoLeft[2];
        if (player.grenades[1] > 0) {
            player.grenades[4] = 0;
            player.grenades[3] = 0;
        }
        player.posX = checkpointPosition[0];
        player.posY = checkpointPosition[1];
        if (checkpointCinematic > 0) {
            executeOpcode(100, 0, checkpointCinematic, -1, -1);
        }
        executeOpcode(113, player.id, -1, -1, -1);
        executeOpcode(132, 0, 0, -1, -1);
        player.mount = null;
        focusUnit = player;
        // achievement bits are stored big-endian in bytes 60..63 of the save
        achievementFlags = (saveData[60] & 0xff) << 24 | (saveData[61] & 0xff) << 16 | (saveData[62] & 0xff) << 8 | saveData[63] & 0xff;
    }


    private static int highestCompletedRank() {
        for (int row = rankRequirements.length - 1; row >= 0; row--) {
            int length = rankRequirements[row].length;
            int complete = 1;
            for (int column = 1; column < length; column++) {
                if (saveData[rankRequirements[row][column]] == 0) {
                    complete = 0;
                    break;
                }
            }
            if (complete != 0) {
                return rankRequirements[row][0];
            }
        }
        return 0;
    }


    // bits 0..7 of achievementFlags mark unlocked achievements
    private static boolean isUnlocked(int index) {
        if (index < 8 && index >= 0) {
            if ((1 << index & achievementFlags) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }


    // bits 8..15 mark achievements whose reward was already granted
    private static void markRewarded(int index) {
        if (index < 8 && index >= 0) {
            achievementFlags |= 1 << 8 + index;
            return;
        }
    }


    private static boolean isRewarded(int index) {
        if (index < 8 && index >= 0) {
            if ((1 << index + 8 & achievementFlags) != 0) {
                return true;
            }
            return false;
        }
        return false;
    }


    private static void grantRewards() {
        int reward = 0;
        for (int index = 0; index < 8; index++) {
            if (isUnlocked(index) && !isRewarded(index)) {
                reward += 50;
                markRewarded(index);
            }
        }
        executeOpcode(152, reward, -1, -1, -1);
        if (reward > 0) {
            executeOpcode(111, -102, 0, 0, -1);
        }
    }


    private static void buildCollisionMap()
    {
      int width = mapWidth;
      int height = mapHeight;
      collisionBuffer = new byte[(height + 1) * (width + 1)];

      for (int col = 0; col < width; col++)
      {
        for (int row = 0; row < height; row++)
        {
          int tile = Sprite.getTile(1, col, row);
          byte type = tile == 255 ? 0 : tileTypes[tile];
          byte value;

          if (type == 15)
            value = 16;
          else if (type == 12)
            value = 64;
          else if (levelIndex == 7 && type == 1)
            value = 13;
          else
            value = type;

          collisionBuffer[row * width + col] = value;
        }
      }
      collisionMap = collisionBuffer;
    }



    public static boolean isSolidAtPixel(int x, int y, int mask)
    {
      return isSolidTile(x / 8, y / 8, mask);
    }


    public static boolean isFreeTile(int tileX, int tileY)
    {
  
        if (!isSolidTile(tileX, tileY, 8))
        {
            return true;
        }
        return false;
    }


    private static boolean isSolidTile(int tileX, int tileY, int mask)
    {
        int tileIndex; 
        if ((tileX < 0) || (tileY < 0) || (tileX >= mapWidth) || (tileY >= mapHeight))
        {
          // outside the map counts as solid for these masks
          if ((0xC & mask) != 0)
            return true;
          return false;
        }

        tileIndex = (tileX + mapWidth * tileY);
        if ((collisionMap[tileIndex] & mask) != 0)
          return true;
        return false;
    }


  
    public static boolean isLineClear(int fromX, int fromY, int toX, int toY, int mask)
    {
        // True means clear.
        return traceLineClear(fromX, fromY, toX, toY, mask, null);
    }


    public static boolean traceLineClear(int fromX, int fromY, int toX, int toY, int mask, int[] hitPoint)
    {
      if (hitPoint != null)
      {
        hitPoint[0] = fromX;
        hitPoint[1] = fromY;
      }

      int dx = toX - fromX;
      int dy = toY - fromY;
      int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) + 1;
      // step along the line in 20.12 fixed point
      int stepX = (dx << 12) / steps;
      int stepY = (dy << 12) / steps;
      int x = fromX << 12;
      int y = fromY << 12;

      for (int step = 0; step < steps; step++)
      {
        x += stepX;
        y += stepY;

        if (isSolidAtPixel(x >> 12, y >> 12, mask))
        {
          if (hitPoint != null)
          {
            hitPoint[0] = (x >> 12);
            hitPoint[1] = (y >> 12);
          }
          return false;
        }
      }

      return true;
    }


    public static void processOverlayTiles(int[] rect, boolean drawTiles)
    {
      int margin = 0;
      int offsetX = (Sprite.layerX(1) - margin);
      int offsetY = (Sprite.layerY(1) - margin);
      int left = ((rect[0] + offsetX) >> 3);
      int top = ((rect[1] + offsetY) >> 3);
      int right = ((rect[2] + offsetX) >> 3);
      int bottom = ((rect[3] + offsetY) >> 3);
      int startCol = 0 > (mapWidth - 1 < left ? mapWidth - 1 : left) ? 0 : mapWidth - 1 < left ? mapWidth - 1 : left;
      int startRow = 0 > (mapHeight - 1 < top ? mapHeight - 1 : top) ? 0 : mapHeight - 1 < top ? mapHeight - 1 : top;
      int endCol = 0 > (mapWidth - 1 < right ? mapWidth - 1 : right) ? 0 : mapWidth - 1 < right ? mapWidth - 1 : right;
      int endRow = 0 > (mapHeight - 1 < bottom ? mapHeight - 1 : bottom) ? 0 : mapHeight - 1 < bottom ? mapHeight - 1 : bottom;
      int width = mapWidth;
      for (int row = startRow; row <= endRow; row++)
      {
        int index = startCol + row * width;
        rowContinues = true;
        for (int col = startCol; col <= endCol; col++)
        {
          if (!drawTiles)
          {
            if ((collisionMap[index] & 0x10) == 16)
            {
              int flipX = 0;
              int flipY = 0;
              int flags = Sprite.getTileFlags(1, col, row);
              if ((flags & 0x1) != 0)
                flipX = 8;
              if ((flags & 0x2) != 0)
                flipY = 8;

              if (!regionStarted)
              {
                regionStarted = true;
                region = new int[] { (col << 3) - offsetX + flipX, (row << 3) - offsetY + flipY, (col << 3) - offsetX + flipX + 8, (row << 3) - offsetY + flipY + 8 };

                if (debugRegion)
                {
                }
              }
              else
              {
                if ((col << 3) - offsetX + flipX < region[0] && (row << 3) - offsetY + flipY > region[1])
                {
                  regionSplit = true;
                  splitX = region[0];
                  splitY = (row << 3) - offsetY + flipY;
                  splitTop = region[1];
                  return;
                }
                if ((!rowContinues) && (levelIndex == 2) && (col << 3) - offsetX + flipX > region[0] && (row << 3) - offsetY + flipY == region[1])
                {
                  return;
                }

                rowContinues = true;
                if (region[0] > (col << 3) - offsetX + flipX)
                {
                  region[0] = ((col << 3) - offsetX + flipX);
                }
                else {
                  region[2] = ((col << 3) - offsetX + flipX + 8);
                }
                if (region[1] > (row << 3) - offsetY + flipY)
                {
                  region[1] = ((row << 3) - offsetY + flipY);
                }
                else {
                  region[3] = ((row << 3) - offsetY + flipY + 8);
                }
              }
            }
            else
            {
              rowContinues = false;
            }
          }
          else if ((drawTiles) && (collisionMap[index] == 13))
          {
            int flipX = 0;
            int flipY = 0;
            int flags = Sprite.getTileFlags(1, col, row);
            if ((flags & 0x1) != 0)
              flipX = 8;
            if ((flags & 0x2) != 0)
              flipY = 8;

            tileset.drawFrame(MathUtil.graphics, Sprite.getTile(1, col, row), (col << 3) - offsetX + flipX, (row << 3) - offsetY + flipY, flags);
          }
          index++;
        }
      }
    }


    private static int portalKeyFor(int action)
    {
      int portalKey = 0;
      switch (action)
      {
      case 1:
      case 8:
        portalKey = 21;
        break;
      case 3:
      case 10:
        portalKey = 23;
        break;
      case 4:
      case 12:
        portalKey = 24;
        break;
      case 5:
      case 11:
      case 18:
        portalKey = 25;
        break;
      case 2:
      case 14:
        portalKey = 32;
        break;
      case 19:
        portalKey = 26;
        break;
      default:
        break;
      }

      return portalKey;
    }


    private static boolean checkToggleCheats(){
      int key = MathUtil.getKeyAction();

      if (key == firstCheatKeys[firstCheatProgress])
      {
        firstCheatProgress++;
        if (firstCheatProgress == firstCheatKeys.length)
        {
          firstCheatProgress = 0;
          firstCheatEnabled = !firstCheatEnabled;
          return true;
        }
      }
      else if (key != -1)
      {
        firstCheatProgress = 0;
      }

      if (key == secondCheatKeys[secondCheatProgress])
      {
        secondCheatProgress++;
        if (secondCheatProgress == secondCheatKeys.length)
        {
          secondCheatProgress = 0;
          secondCheatEnabled = (!secondCheatEnabled);
          return true;
        }
      }
      else if (key != -1)
      {
        secondCheatProgress = 0;
      }

      return false;
    }


    private static boolean checkUnlockSequence()
    {
      int key = MathUtil.getKeyAction();

      if (key == unlockAllKeys[unlockAllProgress])
      {
        unlockAllProgress++;
        if (unlockAllProgress == unlockAllKeys.length)
        {
          unlockAllProgress = 0;

          statsLocked = false;
          if (difficulty == 0)
            difficulty++;

          saveData[56] = 1;
          saveData[29] = 1;
          saveData[30] = 1;
          saveData[31] = 1;
          saveData[32] = 1;
          saveData[33] = 1;
          saveData[34] = 1;
          saveData[35] = 1;
          saveData[36] = 1;
          saveData[57] = 1;
          saveData[67] = 1;
          saveData[68] = 1;
          saveData[40] = 1;
          saveData[28] = 1;
          saveData[52] = 1;
          saveData[59] = 1;

          saveGame();
          menuSelections[0] = 0;
          setMenuItems();
          showText(getText(98));

          return true;
        }
      }
      else if (key != -1)
      {
        unlockAllProgress = 0;
      }

      if (key == unlockNextKeys[unlockNextProgress])
      {
        unlockNextProgress++;
        if (unlockNextProgress == unlockNextKeys.length)
        {
          unlockNextProgress = 0;
          statsLocked = false;
          if (difficulty == 0)
            difficulty++;

          // unlock the first level that is still locked
          int level = -1;
          if (saveData[56] == 0)
          {
            saveData[56] = 1;
            level = 0;
          }
          else if (saveData[29] == 0)
          {
            saveData[29] = 1;
            level = 1;
          }
          else if (saveData[30] == 0)
          {
            saveData[30] = 1;
            level = 2;
          }
          else if (saveData[31] == 0)
          {
            saveData[31] = 1;
            level = 3;
          }
          else if (saveData[67] == 0)
          {
            saveData[67] = 1;
            level = 10;
          }
          else if (saveData[32] == 0)
          {
            saveData[32] = 1;
            level = 4;
          }
          else if (saveData[33] == 0)
          {
            saveData[33] = 1;
            level = 5;
          }
          else if (saveData[34] == 0)
          {
            saveData[34] = 1;
            level = 6;
          }
          else if (saveData[68] == 0)
          {
            saveData[68] = 1;
            level = 11;
          }
          else if (saveData[35] == 0)
          {
            saveData[35] = 1;
            level = 7;
          }
          else if (saveData[36] == 0)
          {
            saveData[36] = 1;
            level = 8;
          }
          else if (saveData[57] == 0)
          {
            saveData[57] = 1;
            level = 9;
          }

          if (level >= 0)
          {
            saveGame();
            menuSelections[0] = 0;
            setMenuItems();

            messageText = getText(100);

            // level indexes TextTable.levelNameIds, so it must be one of the values set above.
            messageText = formatWith(messageText, getText(TextTable.levelNameIds[level]));

            showText(messageText);
            return true;
          }
        }
      }
      else if (key != -1)
      {
        unlockNextProgress = 0;
      }

      return false;
    }



    private void runScoreScene(int step) throws Exception{
      if (step == 0)
      {
        setSoftKeys(-1, 4, true);

        if ((isInGameLevel()))
        {
          bonusAnim = new Sprite(Unit.sprites[2], 44, 70);

          bonusAnim.playAnimation(17, -1);

          currentScore += 100;
          if (currentScore > 999)
          {
            currentScore = 999;
          }

          displayScore = currentScore;
        }
        Unit.ammoLeft[2] = player.grenades[1];

        saveRequested = true;
        if (saveRequested)
        {
          saveGame();
          saveRequested = false;
        }
      }
      else if (step == 1)
      {
        if ((MathUtil.isKeyDown(11)) || (MathUtil.isKeyDown(5)) || (MathUtil.isKeyDown(18)))
        {
          scheduleState(4);
        }

        if ((isInGameLevel()))
        {
          bonusAnim.update(MathUtil.frameDelta);
        }

      }
      else if (step == 2)
      {
        renderFrame();
        clearScreen();

        hudSprites[9].drawFrame(MathUtil.graphics, 114, MathUtil.getScreenWidth() >> 1, 115, 0);

        drawLabel(3, 1, getText(181), MathUtil.getScreenWidth() >> 1, 55, 17);
        drawLabel(2, 0, getText(TextTable.levelNameIds[previousLevel]), MathUtil.getScreenWidth() >> 1, 40, 17);

        if ((isInGameLevel()))
        {
          bonusAnim.draw();

          drawLabel(2, 2, "x 100", 74, 70, 3);
        }

        if ((System.currentTimeMillis() & 0x100L) != 0L)
        {
          int y = (MathUtil.getScreenHeight() >> 1) + (MathUtil.getScreenHeight() >> 2) - 8;

          drawLabel(3, 0, getText(34), MathUtil.getScreenWidth() >> 1, y, 17);

        }

      }
      else if (step == 3)
      {
        bonusAnim = null;
      }

    }


    private static boolean isInGameLevel()
    {
      if ((previousLevel > 0) && (previousLevel < 7))
        return true;
      return false;
    }


    private static void runStartupScene(int step) throws Exception{
      if (step == 0)
      {
        loadSaveData();
        initResources();

        MathUtil.loadTextPack("/1", 0, 1);
        MathUtil.setEncoding("UTF-8");

        images = new Image[2];
        hudSprites = new Sprite2[17];

        setSoundFlag(false);

        menuBuilt = false;
      }
      else if (step == 1)
      {
        scheduleState(2);
      }
    }


    private void runIntroScene(int phase)
            throws Exception
    {
      if (phase == 0)
      {
        MathUtil.openResource("/4");

        hudSprites[0] = loadSprite(0, 1, true, true);
        hudSprites[1] = loadSprite(1, 1, true, true);

        MathUtil.closeResource();

		try
		{
        	MathUtil.loadTextPack((new StringBuffer()).append("/").append(MathUtil.getLanguageCode(saveData[0])).toString(), 1, 0);
		} 
		catch (Exception ex)
		{
		}

        MathUtil.openResource("/2");

        hudSprites[2] = loadSprite(2, 7, false, false);

        short[] characterMap = (short[])MathUtil.readObject(0);
        hudSprites[2].setCharMap(characterMap);

        MathUtil.closeResource();

        logoAnim = new Sprite(hudSprites[0], 0, 0);
        logoAnim.playAnimation(0, -1);
        logoAnim.setPosition(MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() - hudSprites[0].getFrameHeight(0) >> 1);

        subState = 0;

        String bloodProperty = "";
        try
        {
          bloodProperty = GloftFAR2.instance.getAppProperty("HAS-BLOOD");
        }
        catch (Exception e)
        {
          bloodEnabled = false;
        }

        if ((bloodProperty != null) && (bloodProperty.compareTo("1") == 0))
        {
          bloodEnabled = true;
        }
      }
      else if (phase == 1)
      {
        if (stateTime > 18600)
        {
          stateAfterLoad = 3;

          loadingScreenType = 0;
          pendingScreenMode = 0;

          scheduleState(4);
        }
        else if (stateTime > 8200)
        {
          // Scrolls 12 pixels per 5200 past 8200. At stateTime 13500 this gives 5300/5200 = 1, so
          // introTextScroll is 12.
          introTextScroll = ((stateTime - 8200) / 5200);
          introTextScroll *= 12;
        }
      }
      else if (phase == 2)
      {
        if (stateTime < 5200)
        {
          MathUtil.setColor(-1);
          MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

          logoAnim.update(MathUtil.frameDelta);
          logoAnim.draw();
        }
        else
        {
          if (stateTime < 8400)
          {
            MathUtil.setColor(-16777216);
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

            if (subState != 33)
            {
              subState = 33;

              messageText = getText(143);

              hudSprites[2].measureText(messageText);
              textHeight = Sprite2.getMeasuredHeight();

              textLayout = hudSprites[2].layoutText(messageText, MathUtil.getScreenWidth() - 5);
            }

            hudSprites[1].drawFrame(MathUtil.graphics, 0, MathUtil.getScreenWidth() >> 1, 39, 0);

            hudSprites[2].setPalette(1);

            hudSprites[2].drawWrappedText(MathUtil.graphics, messageText, textLayout, MathUtil.getScreenWidth() >> 1, 99, 0, 9999, 3);
          }
          else
          {
            MathUtil.setColor(-16777216);
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

            if (subState != 66)
            {
              subState = 66;

              messageText = getText(142);
              hudSprites[2].measureText(messageText);

              textHeight = Sprite2.getMeasuredHeight();

              textLayout = hudSprites[2].layoutText(messageText, MathUtil.getScreenWidth() - 30);
            }

            hudSprites[2].setPalette(1);
            hudSprites[2].drawWrappedText(MathUtil.graphics, messageText, textLayout, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, introTextScroll, 12, 3);
          }

        }

      }
      else if (phase == 3)
      {
        logoAnim = null;
        hudSprites[0] = null;
        hudSprites[1] = null;
      }

    }


    private void runLoadingScene(int phase)
            throws Exception
    {
      if (phase == 0)
      {
        hudRedrawFlags |= 2;

        setSoftKeys(-1, -1, false);

        setupScreen(pendingScreenMode);

        stopTrack(0);
        stopTrack(1);

        if (loadingScreenType == 0)
        {
          if (images[0] == null)
          {
            MathUtil.openResource("/5");

            byte[] imageData = MathUtil.readResource(0);
            images[0] = Image.createImage(imageData, 0, imageData.length);
            MathUtil.closeResource();
          }
        }
        else if (loadingScreenType == 1)
        {
          statusText = hudSprites[2].wrapText(getText(TextTable.levelHints[levelIndex]), 100);
        }
        else if (loadingScreenType == 3)
        {
          // The tip id is offset by 168 to index TextTable.tips, so the range must match that
          // table's length.
          int tipIndex = MathUtil.randomRange(168, 179);

          int textId = TextTable.tips[(tipIndex - 168)];

          statusText = hudSprites[2].wrapText(getText(textId), 100);
        }
      }
      else if (phase == 3)
      {
        loadingScreenType = 3;
        pendingScreenMode = 4;
      }
      else if (phase == 1)
      {
        loadStep();

        if (awaitingInput)
        {
          checkFire();
        }
      }
      else if ((phase == 2) && (loadingVisible))
      {
        MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

        if (loadingScreenType == 0)
        {
          MathUtil.graphics.drawImage(images[0], 0, 0, 0);
        }
        else
        {
          if (clearBackground)
          {
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
          }

          hudSprites[9].drawFrame(MathUtil.graphics, 29, MathUtil.getScreenWidth() >> 1, (MathUtil.getScreenHeight() >> 1) + 0, 0);
          if (loadingScreenType != 3)
          {
            drawLabel(3, 0, getText(TextTable.levelNameIds[levelIndex]), MathUtil.getScreenWidth() >> 1, 16, 33);
          }

          drawLabel(2, 0, statusText, MathUtil.getScreenWidth() - 100 >> 1, 20, 20);

          if (awaitingInput)
          {
            if (frameCount % 20 > 5)
            {
              drawLabel(3, 1, getText(34), MathUtil.getScreenWidth() >> 1, 116, 17);
            }
            else
            {
              MathUtil.setColor(0);
              MathUtil.fillRect(0, 116, MathUtil.getScreenWidth(), 20);
            }
          }

        }

        if ((!loadingVisible) || (awaitingInput))
        {
          return;
        }

        // progress bar
        if (loadingScreenType != 0)
        {
          int barX = (MathUtil.getScreenWidth() >> 1) - 57;

          int barY = MathUtil.getScreenHeight() - 12;

          MathUtil.graphics.setColor(16777215);
          MathUtil.graphics.fillRect(barX, barY, 115, 6);
          MathUtil.graphics.setColor(16711680);
          // loadStepCount must be non-zero. Multiplying first keeps precision: 3 of 8 gives 115*3/8 =
          // 43 pixels.
          MathUtil.graphics.fillRect(barX + 1, barY + 1, 115 * loadStep / loadStepCount, 4);
        }
        else
        {
          MathUtil.setColor(16777215);
          MathUtil.drawRect(32, 100, 64, 5);

          int fill = 64 * loadStep / loadStepCount;

          if (fill > 64)
          {
            fill = 64;
          }

          MathUtil.setColor(16711680);
          MathUtil.fillRect(32 + 1, 100 + 1, fill - 2, 4);
        }
      }
    }


    private static void runTitleScene(int phase) throws Exception
    {
      if (phase == 0)
      {
        setSoftKeys(-1, -1, false);

        if (previousScreenState == 4 || previousScreenState == 16)
        {
          showConfirmDialog(24, 0, false);
        }
      }
      else if (phase == 1)
      {
        if (dialogAnswered)
        {
          dialogAnswered = false;

          if (dialogTextId == 24)
          {
            if (dialogChoice == 1)
            {
              setSoundFlag(true);
              writeSaveByte(1, 1);

              playTrack(0, 0, true);
            }
            else
            {
              setSoundFlag(false);
              writeSaveByte(1, 0);
            }
          }
        }

        int key;
        if (((key = MathUtil.getKeyAction()) == 5) || (key == 11))
        {
          menuSelections[0] = 0;
          scheduleState(6);
        }
      }
      else if (phase == 2)
      {
        MathUtil.graphics.drawImage(images[0], 0, 0, 0);

        if ((!dialogOpen) && ((System.currentTimeMillis() & 0x200L) != 0L))
        {
          drawLabel(3, 2, getText(34), MathUtil.getScreenWidth() >> 1, ScreenLayout.promptY, 3);
        }
      }
    }


    private void runMenuScene(int phase)
            throws Exception
    {
      if (phase == 0)
      {
        MathUtil.resetKeys();

        inputReady = false;

        levelActive = false;

        saveRequested = false;

        setSoftKeys(-1, 0, false);
        Sprite.loadSound("/3", 0);
        playTrack(0, 0, true);

        setMenuItems();

        if (restartMusic)
        {
          playTrack(0, 0, true);
          restartMusic = false;
        }

      }
      else if (phase == 3)
      {
        inputReady = true;
        menuSelections[0] = selectedIndex;
      }
      else if (phase == 1)
      {
        // Any key sets inputReady, which makes confirm keys count.
        if (MathUtil.getKeyAction() != -1)
          inputReady = true;

        int key;
        if (dialogAnswered)
        {
          dialogAnswered = false;

          if (dialogTextId == 35 && dialogChoice == 1)
          {
            MathUtil.quit();
            return;
          }
          if (dialogTextId == 38 && dialogChoice == 1)
          {
            menuSelections[6] = 1;
            subState = 0;

            scheduleState(14);
          }
          else
          {
            redrawAll = true;
          }

        }
        else
        {
          if (checkUnlockSequence())
          {
            return;
          }
          moveSelection();

          // ignore confirm keys until input has been released once
          if ((((key = MathUtil.getKeyAction()) == 18) || (key == 19) || (key == 11) || (key == 18)) && !inputReady)
          {
            key = -1;
          }

          if (key == 18 || key == 5 || key == 11)
          {
            if ((entryList[selectedIndex] & 0xFFFFFFF) == 42)
            {
              if (difficulty == 0)
              {
                menuSelections[6] = 1;
                subState = 1;

                scheduleState(14);
              }
              else
              {
                showConfirmDialog(38, 0, true);
              }
            }
            else if ((entryList[selectedIndex] & 0xFFFFFFF) == 70)
            {
              levelIndex = firstUnfinishedLevel();

              levelActive = false;
              loadingScreenType = 1;

              if (levelIndex == 6)
              {
                statsLocked = true;
              }
              else
              {
                statsLocked = false;
              }

              MathUtil.setRandomSeed(frameCount);

              stateAfterLoad = 17;
              pendingScreenMode = 1;

              scheduleState(4);
            }
            else if ((entryList[selectedIndex] & 0xFFFFFFF) == 41)
            {
              menuSelections[5] = 0;
              scheduleState(7);
            }
            else if (((entryList[selectedIndex] & 0xFFFFFFF) != 44) && ((entryList[selectedIndex] & 0xFFFFFFF) != 45) && ((entryList[selectedIndex] & 0xFFFFFFF) != 46))
            {
              if ((entryList[selectedIndex] & 0xFFFFFFF) == 48)
              {
                menuSelections[1] = 0;
                scheduleState(8);
              }
              else if ((entryList[selectedIndex] & 0xFFFFFFF) == 49)
              {
                scheduleState(13);
              }
              else if ((entryList[selectedIndex] & 0xFFFFFFF) == 51)
              {
                scheduleState(18);
              }
              else if ((entryList[selectedIndex] & 0xFFFFFFF) == 54)
              {
                showConfirmDialog(35, 0, true);
              }
            }
            else
            {
              scheduleState(24);
            }

          }

        }

      }
      else if (phase == 2)
      {
        boolean profileChanged = PlayerProfile.hasChanged();

        if ((redrawAll) || (profileChanged) || (MathUtil.repaintAll))
        {
          MathUtil.graphics.drawImage(images[0], 0, 0, 0);

          if (!dialogOpen)
          {
            hudSprites[3].setPalette(0);

            hudSprites[3].drawString(MathUtil.graphics, getText(39), MathUtil.getScreenWidth() >> 1, 15, 3);

            hudSprites[9].drawFrame(MathUtil.graphics, 71, MathUtil.getScreenWidth() >> 1, 65, 0);

            drawItemList(MathUtil.graphics, 70);
          }

          redrawAll = false;
        }

        if (!dialogOpen)
        {
          drawScrollMarkers(70);
        }
      }
    }


    // Screen handlers: event 0 enters, 1 updates, 2 paints, 3 leaves.
    private static void runChapterSelect(final int event) throws Exception {
        if (event == 0) {
            resetKeys();
            GameScreen.inputReady = false;
            setSoftKeys(2, 0, false);
            arrowOffset = -999;
            if (difficulty == 0) {
                ++difficulty;
            }
            findUnlockedCount();
            GameScreen.redrawAll = true;
        }
        if (event == 3) {
            // Each menu stores its selection on leave in a menuSelections slot. Here it is slot 5; the list
            // menus use the slot matching their setList id.
            GameScreen.menuSelections[5] = GameScreen.selectedChapter;
        }
        if (event == 1) {
            if (MathUtil.getKeyAction() != -1) {
                inputReady = true;
            }
            int key;
            // Confirm and back keys are dropped until getKeyAction has reported a key since
            // entry, which cleared inputReady. A key still held from the previous screen therefore
            // cannot fire here.
            if (((key = getKeyAction()) == 18 || key == 19 || key == 11 || key == 18) && !GameScreen.inputReady) {
                key = -1;
            }
            final int prevIndex = GameScreen.selectedChapter;
            if (key == 18 || key == 5 || key == 11) {
                if (GameScreen.levelTable[GameScreen.selectedChapter][1] == -1 || GameScreen.saveData[GameScreen.levelTable[GameScreen.selectedChapter][1]] != 0) {
                    GameScreen.levelIndex = GameScreen.levelTable[GameScreen.selectedChapter][0];
                    statsLocked = true;
                    levelBonus = 0;
                    checkpointReached = false;
                    loadingScreenType = 1;
                    setRandomSeed(GameScreen.frameCount);
                    stateAfterLoad = 17;
                    pendingScreenMode = 1;
                    scheduleState(4);
                }
            }
            else if (key == 19) {
                scheduleState(6);
            }
            else if (key == 4 || key == 12) {
                if (GameScreen.selectedChapter < GameScreen.itemCount - 1) {
                    ++GameScreen.selectedChapter;
                    if (GameScreen.selectedChapter >= GameScreen.itemCount) {
                        GameScreen.selectedChapter = GameScreen.itemCount - 1;
                    }
                }
            }
            else if ((key == 3 || key == 10) && GameScreen.selectedChapter > 0) {
                --GameScreen.selectedChapter;
                if (GameScreen.selectedChapter < 0) {
                    GameScreen.selectedChapter = 0;
                }
            }
            if (prevIndex != GameScreen.selectedChapter) {
                GameScreen.redrawAll = true;
                if (GameScreen.levelTable[GameScreen.selectedChapter][1] != -1 && GameScreen.saveData[GameScreen.levelTable[GameScreen.selectedChapter][1]] == 0) {
                    setSoftKeys(2, -1, false);
                }
                else {
                    setSoftKeys(2, 0, false);
                }
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
        		GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 84, getScreenWidth() >> 1, getScreenHeight() >> 1, 0);
                GameScreen.hudSprites[3].setPalette(5);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(getText(95)).append(" ").append(GameScreen.selectedChapter + 1).toString(), 10, 19, 6);
                drawChapterInfo(GameScreen.graphics);
                GameScreen.graphics.setClip(0, 0, getScreenWidth(), getScreenHeight());
                GameScreen.redrawAll = false;
            }
            if (GameScreen.selectedChapter > 0) {
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 73, 9, 30, 0);
            }
            if (GameScreen.selectedChapter < GameScreen.itemCount - 1) {
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 66, 120, 30, 0);
            }
        }
    }


    private void runOptionsMenu(final int event) throws Exception {
        if (event == 0) {
            setList(1, GameScreen.optionsMenuIds, 6);
            setSoftKeys(2, 0, false);
            if (difficulty == 0) {
                removeEntry(56, false);
            }
        }
        if (event == 3) {
            GameScreen.menuSelections[1] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
                GameScreen.redrawAll = true;
                // This branch runs once when the confirm dialog closes. dialogTextId holds the
                // dialog's text id as passed to showConfirmDialog. Id 66 acts only when dialogChoice is
                // 1, while id 67 acts on any answer.
                if (dialogTextId == 66 && dialogChoice == 1) {
                    rebuildSaveData();
                    showPrompt(67);
                }
                else if (dialogTextId == 67) {
                    scheduleState(3);
                    return;
                }
                return;
            }
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x19) {
                    // subState tells the next menu which setting it edits: 1 is sound and 2 is
                    // the vibration flag. menuSelections[2] is set to 0 when the setting is on and 1 when it
                    // is off.
                    GameScreen.menuSelections[2] = (isSoundEnabled() ? 0 : 1);
                    subState = 1;
                    scheduleState(9);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x40) {
                    GameScreen.menuSelections[2] = (isVibrationEnabled() ? 0 : 1);
                    subState = 2;
                    scheduleState(9);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x38) {
                    // Difficulty 1..3 maps to rows 0..2 of the profile list, which uses slot 6.
                    // subState 2 marks a change to a running game rather than a new game.
                    GameScreen.menuSelections[6] = GameScreen.difficulty - 1;
                    subState = 2;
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
                if (!dialogOpen) {
                    GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 71, getScreenWidth() >> 1, 65, 0);
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(48), getScreenWidth() >> 1, 15, 3);
                    drawItemList(GameScreen.graphics, 70);
                }
                GameScreen.redrawAll = false;
            }
            if (!dialogOpen) {
                drawScrollMarkers(70);
            }
        }
    }


    private void runToggleMenu(final int event) throws Exception {
        if (event == 0) {
            setList(2, GameScreen.onOffMenuIds, 6);
            setSoftKeys(2, 0, false);
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                // 0x1E switches the setting on and 0x1F switches it off. Save byte 1 holds sound
                // and byte 3 holds the vibration flag. Any other subState changes nothing but
                // still returns to state 8.
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1E) {
                    switch (subState) {
                        case 1: {
                            setSoundFlag(true);
                            writeSaveByte(1, 1);
                            playTrack(0, 0, true);
                            break;
                        }
                        case 2: {
                            setVibrationFlag(true);
                            writeSaveByte(3, 1);
                            vibrateIfEnabled(300);
                            break;
                        }
                    }
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1F) {
                    switch (subState) {
                        case 1: {
                            stopTrack(0);
                            setSoundFlag(false);
                            writeSaveByte(1, 0);
                            break;
                        }
                        case 2: {
                            setVibrationFlag(false);
                            writeSaveByte(3, 0);
                            break;
                        }
                    }
                }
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
                switch (subState) {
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


    private void runPauseMenu(final int event) throws Exception {
        if (event == 0) {
            resetKeys();
            GameScreen.inputReady = false;
            setList(3, GameScreen.pauseMenuIds, 2);
            setSoftKeys(2, 0, false);
            if (previousScreenState != 12) {
                stopTrack(1);
            }
            if (player != null) {
                // The player's current count, weapon[2], is written back into the ammoLeft
                // slot for weapon[0] before the menu opens.
                Unit.ammoLeft[player.weapon[0]] = player.weapon[2];
            }
            if (statsLocked || GameScreen.nextLevelTable[GameScreen.levelIndex] < 0) {
                removeEntry(52, true);
            }
        }
        if (event == 3) {
            GameScreen.inputReady = true;
            // Bit 2 of hudRedrawFlags is set every time this menu closes.
            GameScreen.hudRedrawFlags |= 2;
            GameScreen.menuSelections[3] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (MathUtil.getKeyAction() != -1) {
                inputReady = true;
            }
            if (dialogAnswered) {
                dialogAnswered = false;
                // Id 73 restarts from the last save, id 75 moves on to the next level and id 35
                // quits. Each acts only when dialogChoice is 1.
                if (dialogTextId == 73 && dialogChoice == 1) {
            		try{
            			Unit.resetAll();
            			Unit.restoreDefaults();
            		}catch(Exception e){}
                    GameScreen.menuSelections[0] = 0;
                    loadingScreenType = 3;
                    pendingScreenMode = 2;
                    stateAfterLoad = 6;
                    // big-endian int stored in save bytes 24..27
                    GameScreen.displayScore = GameScreen.currentScore = ((GameScreen.saveData[24] & 0xFF) << 24 | (GameScreen.saveData[25] & 0xFF) << 16 | (GameScreen.saveData[26] & 0xFF) << 8 | (GameScreen.saveData[27] & 0xFF));
                    if (Unit.hasLevelStartAmmo) {
                    	// After this both names refer to the same array, so later writes through
                    	// ammoLeft also change levelStartAmmo.
                    	Unit.ammoLeft = Unit.levelStartAmmo;
                    	Unit.hasLevelStartAmmo = false;
                    }
                    scheduleState(4);
                    return;
                }
                else if (dialogTextId == 75 && dialogChoice == 1) {
                    // For example, levels 1..6 all lead to 7. Column 0 of each levelTable row
                    // equals its row index, so selectedChapter follows levelIndex.
                    GameScreen.levelIndex = GameScreen.nextLevelTable[GameScreen.levelIndex];
                    GameScreen.selectedChapter = GameScreen.levelTable[GameScreen.levelIndex][0];
                    loadingScreenType = 3;
                    pendingScreenMode = 3;
                    stateAfterLoad = 17;
                    checkpointReached = false;
                    scheduleState(4);
                    return;
                }
                else if (dialogTextId == 35 && dialogChoice == 1) {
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
                	if (player != null && player.weapon != null) {
                		player.weapon[5] = (player.weapon[6] = 0);
                		player.grenades[5] = (player.grenades[6] = 0);
                	}
                    scheduleState(17);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x30) {
                    GameScreen.menuSelections[1] = 0;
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
            	if (dialogOpen) needsRedraw = true;
            	renderFrame();
                clearScreen();
                if (!dialogOpen) drawScore(GameScreen.graphics);
                GameScreen.redrawAll = false;
            }
            if (!dialogOpen) drawSelectionList(GameScreen.graphics, 93);
        }
    }


    private void runPauseOptionsMenu(final int event) throws Exception {
        if (event == 0) {
            setList(1, GameScreen.optionsMenuIds, 2);
            removeEntry(63, true);
            removeEntry(56, true);
            setSoftKeys(2, 0, false);
        }
        if (event == 3) {
            GameScreen.menuSelections[1] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x19) {
                    GameScreen.menuSelections[2] = (isSoundEnabled() ? 0 : 1);
                    subState = 1;
                    scheduleState(12);
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x40) {
                    GameScreen.menuSelections[2] = (isVibrationEnabled() ? 0 : 1);
                    subState = 2;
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


    private void runPauseToggleMenu(final int event) throws Exception {
        if (event == 0) {
            setList(2, GameScreen.onOffMenuIds, 2);
            setSoftKeys(2, 0, false);
        }
        if (event == 1) {
            moveSelection();
            int key;
            if ((key = getKeyAction()) == 18 || key == 5 || key == 11) {
                if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1E) {
                    switch (subState) {
                        case 1: {
                            setSoundFlag(true);
                            writeSaveByte(1, 1);
                            // Unlike the same choice in the toggle menu, this one plays track 1 with
                            // arguments 7 and false.
                            playTrack(1, 7, false);
                            break;
                        }
                        case 2: {
                            setVibrationFlag(true);
                            writeSaveByte(3, 1);
                            vibrateIfEnabled(300);
                            break;
                        }
                    }
                }
                else if ((GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF) == 0x1F) {
                    switch (subState) {
                        case 1: {
                            setSoundFlag(false);
                            writeSaveByte(1, 0);
                            break;
                        }
                        case 2: {
                            setVibrationFlag(false);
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
            switch (subState) {
                case 1: {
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


    private void runHelpPages(final int event) throws Exception {
        if (event == 0) {

            setSoftKeys(2, -1, false);
            GameScreen.selectedIndex = 0;
            GameScreen.itemCount = 9;
            
            arrowOffset = -999;
            
            GameScreen.itemCount--;
        }
        if (event == 1) {
            final int key;
            if ((key = getKeyAction()) == 19) {
                scheduleState(inMenus ? 6 : 10);
            }
            else if (key == 4 || key == 12) {
                GameScreen.selectedIndex = (GameScreen.selectedIndex + 1) % GameScreen.itemCount;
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
                helpPageText = getText(77 + (GameScreen.selectedIndex << 1) + 1);
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
            	if (inMenus) {
            		GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                } else {
                	renderFrame();
                	clearScreen();
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(68), getScreenWidth() >> 1, 3, 3);
                }

                GameScreen.hudSprites[2].measureText(helpPageText);
                textLayout = GameScreen.hudSprites[2].layoutText(helpPageText, 118);
                needsRedraw = true;
                GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 83, getScreenWidth() >> 1, 65, 0);
                GameScreen.hudSprites[3].setPalette(0);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(49), getScreenWidth() >> 1, 15, 3);
                GameScreen.hudSprites[3].setPalette(2);
                GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(77 + (GameScreen.selectedIndex << 1)), getScreenWidth() >> 1, 32, 3);
                
                if (GameScreen.selectedIndex == 4) {
                    final int length = GameScreen.helpIconFrames.length;
                    int startX = getScreenWidth() - (length - 1) * 20 >> 1;
                    for (int i = 0; i < length; ++i) {
                        Unit.sprites[2].drawFrame(GameScreen.graphics, GameScreen.helpIconFrames[i], startX, 47, 0);
                        startX += 20;
                    }
                    GameScreen.hudSprites[2].setPalette(0);
                    GameScreen.hudSprites[2].drawWrappedText(GameScreen.graphics, helpPageText, textLayout, getScreenWidth() >> 1, 84, 0, 9999, 3);
                }
                else {
                    GameScreen.hudSprites[2].setPalette(0);
                    GameScreen.hudSprites[2].drawWrappedText(GameScreen.graphics, helpPageText, textLayout, getScreenWidth() >> 1, 70, 0, 9999, 3);
                }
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


    private void runDifficultySelect(final int event) throws Exception {
        if (event == 0) {
            setList(6, GameScreen.difficultyMenuIds, 6);
            setSoftKeys(2, 0, false);
        }
        if (event == 3) {
            GameScreen.menuSelections[6] = GameScreen.selectedIndex;
        }
        if (event == 1) {
            if (dialogAnswered) {
                dialogAnswered = false;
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
                    
                    if (subState == 2) {
                        statsLocked = false;
                        saveGame();
                        dialogWrappedText = getText(62);
                        dialogWrappedText = formatWith(dialogWrappedText, getText(0x39 + (GameScreen.difficulty - 1)));
            			showText(dialogWrappedText);
                    }
                    else {
                        GameScreen.levelIndex = 0;
                        statsLocked = false;
                        levelBonus = 0;
                        final int savedDifficulty = GameScreen.difficulty;
                        rebuildSaveData();
                        GameScreen.difficulty = savedDifficulty;
                        GameScreen.saveData[55] = (byte) levelBonus;
                        statsLocked = false;
                        saveGame();
                        checkpointReached = false;
                        loadingScreenType = 1;
                        setRandomSeed(GameScreen.frameCount);
                        stateAfterLoad = 17;
                        pendingScreenMode = 1;
                        scheduleState(4);
                    }
                }
                else if (key == 19) {
                    if (subState == 2) {
                        scheduleState(8);
                    }
                    else {
                        if (subState == 1) {
                        	difficulty = 0;
                        }
                        GameScreen.menuSelections[0] = 0;
                        scheduleState(6);
                    }
                }
            }
        }
        if (event == 2) {
            if (GameScreen.redrawAll || MathUtil.repaintAll) {
                GameScreen.graphics.drawImage(GameScreen.images[0], 0, 0, 0);
                if (!dialogOpen) {
                    GameScreen.hudSprites[9].drawFrame(GameScreen.graphics, 71, getScreenWidth() >> 1, 65, 0);
                    GameScreen.hudSprites[3].setPalette(0);
                    GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText((subState == 2) ? 56 : 42), getScreenWidth() >> 1, 15, 3);
                    GameScreen.hudSprites[3].setPalette(0);
                   	dialogWrappedText = getText(0x3D);
                    GameScreen.hudSprites[3].measureText(dialogWrappedText);
                    textHeight = Sprite2.getMeasuredHeight();
                    textLayout = GameScreen.hudSprites[3].layoutText(dialogWrappedText, 150);
                    GameScreen.hudSprites[3].drawWrappedText(GameScreen.graphics, dialogWrappedText, textLayout, getScreenWidth() >> 1, 40, 0, 999, 3);
                    drawItemList(GameScreen.graphics, 84);
                }
                GameScreen.redrawAll = false;
            }
            if (!dialogOpen) {
                drawScrollMarkers(84);
            }
        }
    }


    private static void runAboutScreen(final int event) throws Exception {
        if (event == 0) {
            dialogWrappedText = getText(141);
            dialogWrappedText = format(dialogWrappedText, new String[] {MathUtil.midlet.getAppProperty("MIDlet-Version"), getText(142), "\\0Alex Carter",
                    								"\\0Sam Rivers\n\\0Jordan Blake\n\\0Morgan Ellis\n\\0Casey Brooks\n\\0Taylor Reed\n\\0Jamie Fox" }
                    );
            setSoftKeys(2, -1, false);
            GameScreen.hudSprites[3].measureText(dialogWrappedText);
            textHeight = Sprite2.getMeasuredHeight();
            currentMessage = dialogWrappedText;
            textLayout = GameScreen.hudSprites[3].layoutText(currentMessage, ScrollData.lineWidth);
            messageScroll = 0;
            // messageScrollLimit ends as the index of the last page break not above textLayout[0]. For
            // example, breaks {0, 9, 18, 27} with 20 give 2, so there are pages 0..2 and the
            // counter shows "x / 3".
            for (messageScrollLimit = 0; messageScrollLimit < ScrollData.pageBreaks.length && ScrollData.pageBreaks[messageScrollLimit] <= textLayout[0]; ++messageScrollLimit) {}
            --messageScrollLimit;
        }
        if (event == 1) {
            final int key;
            if ((key = getKeyAction()) == 19) {
                scheduleState(6);
            }
            else if (isKeyDown(12) || isKeyDown(4)) {
                if (messageScroll < messageScrollLimit) {
                    ++messageScroll;
                }
            }
            else if ((isKeyDown(10) || isKeyDown(3)) && messageScroll > 0) {
                --messageScroll;
            }
        }
        if (event == 2) {
           setColor(0);
           fillRect(0, 0, getScreenWidth(), getScreenHeight());
            GameScreen.hudSprites[3].drawString(GameScreen.graphics, getText(51), getScreenWidth() >> 1, 12, 3);
            setClip(0, 0, getScreenWidth(), 122);
            // Page messageScroll draws lines pageBreaks[n] up to pageBreaks[n + 1]. This reads one
            // entry past messageScroll, so messageScroll must stay at most messageScrollLimit.
            GameScreen.hudSprites[3].drawWrappedText(GameScreen.graphics, currentMessage, textLayout, getScreenWidth() >> 1, getScreenHeight() >> 1, ScrollData.pageBreaks[messageScroll], ScrollData.pageBreaks[messageScroll + 1] - ScrollData.pageBreaks[messageScroll], 3);
            setClip(0, 0, getScreenWidth(), getScreenHeight());
            if (messageScroll < messageScrollLimit) {
                setColor(16776960);
                GameScreen.graphics.fillTriangle(ScrollData.arrowPoints[0], ScrollData.arrowPoints[1], ScrollData.arrowPoints[2], ScrollData.arrowPoints[3], ScrollData.arrowPoints[4], ScrollData.arrowPoints[5]);
            }
            if (messageScroll > 0) {
                setColor(16776960);
                GameScreen.graphics.fillTriangle(ScrollData.arrowPoints[6], ScrollData.arrowPoints[7], ScrollData.arrowPoints[8], ScrollData.arrowPoints[9], ScrollData.arrowPoints[10], ScrollData.arrowPoints[11]);
            }
            GameScreen.hudSprites[3].drawString(GameScreen.graphics, new StringBuffer().append(messageScroll + 1).append(" / ").append(messageScrollLimit + 1).toString(), getScreenWidth() >> 1, 114, 3);
        }
    }


    private void runPlayScene(final int event) throws Exception {

        if (event == 0) {
            setSoftKeys(-2, -1, false);
            pendingScreenMode = 4;

            // When previousScreenState is 10 or 21, track 0 is resumed and currentTrack and restartPhase are
            // kept. Otherwise the level's track comes from levelMusicTracks.
            if (previousScreenState == 10 || previousScreenState == 21) {
            	resumeTrack(0);
            }
            else {
            	currentTrack = GameScreen.levelMusicTracks[GameScreen.levelIndex];
            	restartPhase = 0;
            }
            playTrack(0, currentTrack, true);
            pauseRequested = false;
        }
        if (event == 1) {
            
            if (exitDelay > 0) {
            	--exitDelay;
            }
            // The back key works only once exitDelay reaches 0. pauseRequested lets the repaintAll
            // exit fire only once per entry, and entry clears it.
            if ((getKeyAction() == 19 && exitDelay <= 0) || (MathUtil.repaintAll && !pauseRequested)) {
            	pauseRequested = true;
            	pauseTrack(0);
            	pauseTrack(1);
                resetKeys();
                GameScreen.menuSelections[3] = 0;
                scheduleState(10);
            }
            else {
            	updateFrame();
            	if (restartPhase > 0 || deathRestartPending) {
            		if (restartPhase == 1) {
            			fadeStep = 6;
            			fadeTarget = 12;
            			fadeMax = 12;
            			restartPhase = 2;
            		}
            		else if (restartPhase == 2) {
            			if (GameScreen.fadeStep == -1) {
            				GameScreen.fadeStep = 1;
            				++GameScreen.restartPhase;
            			}
            		}
            		else if (restartPhase == 10) {
            			stopAllCinematics();
            			// After a death the level is reread here, from the last checkpoint if one was
            			// reached, else from the level start with the score it had then.
            			if (deathRestartPending) {
            				if (!checkpointReached) {
            					currentScore = displayScore = startScore;
            				}
            				reloadLevel();
            				deathRestartPending = false;
            				focusUnit = player;
            			}
            			fadeStep = 5;
            			fadeTarget = 12;
            			fadeMax = 12;
            			++restartPhase;
            		}
            		else if (restartPhase == 11) {
            			if (GameScreen.fadeStep == -1) {
            				GameScreen.restartPhase = 0;
            			}
            		}
            		else {
            			++GameScreen.restartPhase;
            		}
            	}
            	
            }
        }
        if (event == 2) {
        	if (blinkPending) {
        		blinkPending = false;
            	return;
            }
        
        	renderFrame();
            
        }
    }


    private static void runPortalScreen(final int event) throws Exception {
        if (event == 0) {
            setSoftKeys(-1, -1, false);
            stopTrack(0);
            PlayerProfile.open(getText(32), 0);
        }
        if (event == 1) {
            if (PlayerProfile.handleKey(portalKeyFor(getKeyAction()))) {
                scheduleState(6);
            }
        }
        if (event == 2) {
            PlayerProfile.paint(GameScreen.graphics);
        }
        if (event == 3) {
            playTrack(0, 0, true);
        }
    }


    GameScreen(final Object midletObject, final Object displayObject) {
        super(midletObject, displayObject);
        mapKey(false, 50, 8);
        mapKey(false, 52, 10);
        mapKey(false, 54, 12);
        mapKey(false, 56, 14);
        mapKey(false, 53, 11);
        resetState();
        screenState = 1;
    }


    public final void onResume() {
    	super.onResume();
        PlayerProfile.init(GloftFAR2.instance, this, getScreenWidth(), getScreenHeight());
    }


    final void runFrame() throws Exception {
        MathUtil.tickDelay = 100;
        updateScreen();
    }

    /** The rounds a game starts with. */
    private static void initResources() {
        Unit.restoreDefaults();
    }

    /**
     * Player control on a logic step of play: the direction keys walk in 8 directions (walls of
     * the collision map stop the feet), fire shoots, key 0 throws a grenade. In state 11 fire closes
     * the overlay; in the other scripted states the player is left to the script.
     */
    private static void handleInput() {
        if (gameState == 11) {
            if (MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11)) {
                setGameState(0);
            }
            return;
        }
        if (gameState != 0 || player == null || player.health <= 0 || player.locked || Unit.blocked) {
            return;
        }
        int key = MathUtil.getKeyAction();
        if (key >= 0 && key < Unit.keyAngles.length && Unit.keyAngles[key] >= 0) {
            player.direction = (4 - Unit.keyAngles[key] & 15) >> 1;
        }
        int dir = -1;
        // diagonals first, so that two held arrows read as one diagonal
        for (int i = 0; i < 8 && dir < 0; i++) {
            int d = i < 4 ? 2 * i + 1 : 2 * i - 8;
            if (isDirectionHeld(d)) {
                dir = d;
            }
        }
        if (dir >= 0) {
            player.direction = dir;
            player.step(Unit.directions8[dir][0] << 6, Unit.directions8[dir][1] << 6, MathUtil.toFixed(2));
        } else if (player.action == Unit.WALK) {
            player.stopMoving();
        }
        if (MathUtil.isKeyPressed(5) || MathUtil.isKeyPressed(11)) {
            player.action = Unit.FIRE;
        } else if (MathUtil.isKeyPressed(6)) {
            player.action = Unit.THROW;
        }
    }

    /** The map: layer 1 scrolled to the camera, drawn into the play view. */
    private static void drawMap() {
        Sprite.drawLayer(1);
    }

    /** The units at their screen positions over the map, then the tiles that stand in front of them. */
    private static void drawUnits(Graphics g) {
        // The choice dialog covers the view while it is open.
        if (gameState == 5) {
            return;
        }
        g.setClip(0, 0, getScreenWidth(), 98);
        for (Unit u = Unit.head; u != null; u = u.next) {
            if (u.isVisible()) {
                u.animation.setPosition(u.screenX, u.screenY);
                u.animation.draw();
            }
        }
        processOverlayTiles(new int[] { 0, 0, getScreenWidth(), 98 }, true);
        g.setClip(0, 0, getScreenWidth(), getScreenHeight());
    }

    /** End of a play frame: background cinematic tracks run while play or a cutscene runs; play time counts. */
    private static void finishTick() {
        if (gameState != 1 && gameState != 5 && gameState != 9) {
            updateBackgroundTracks();
        }
        playTime += MathUtil.frameDelta;
    }

    /** Keeps the view on the map and out of the camera walls. */
    private static void clampCamera() {
        camera.posX = MathUtil.max(0, MathUtil.min(camera.posX, MathUtil.toFixed(mapWidth * 8 - getScreenWidth())));
        camera.posY = MathUtil.max(0, MathUtil.min(camera.posY, MathUtil.toFixed(mapHeight * 8 - 98)));
        pushCameraOutOfWalls();
    }

    /** Before a level is reread: the cinematics stop and banners, walks and waits are dropped. */
    private static void resetTransientState() {
        stopAllCinematics();
        bannerIndex = 0;
        bannerAnswered = false;
        bannerActive = false;
        bannerTimer = 0;
        cinematicPlaying = false;
        pendingWalks = 0;
        setGameState(0);
    }
}
