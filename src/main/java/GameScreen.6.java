public final class GameScreen extends MathUtil implements Updatable, Renderable {

    public static int cursor;
    public static int menuSubState;
    public static int menuIndex2;
    public static boolean dirty;
    public static String statusText;
    public static boolean inputReady = true;
    public static int[] flags = new int[8];
    public static int selectedIndex;
    public static final int[][] levelTable = {{0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32}, {6, 34, 33}, {7, -1, 34}, {8, -1, 57}};
    public static final int[] letterWidth;
    static int cinematicCount;
    static short[] cinematicIds;
    static int animDelay;
    static Unit focusedObject;
    static short[] animFrames;
    static int animTimer;
    public static int coins;
    public static Sprite2[] hudSprites;
    public static String captionText;
    public static boolean confirmed;
    public static boolean muteToggle;
    public static String messageText;
    public static int currentScore;
    public static int itemCount2;
    public static boolean animating;
    public static boolean hasOptions;
    public static boolean hasTarget;
    public static boolean alternateMode;
    public static int[] lastPoint;
    public static short[] enemyAmmo;
    public static int bossPhase;
    public static boolean blinkEnabled;
    public static boolean blinkPending;
    public static boolean cutsceneActive;
    public static int cinematicState;
    public static int viewWidth;
    public static int viewHeight;
    public static int levelIndex;
    public static Unit camera;
    public static Unit player;
    public static boolean inTransition;
    public static byte[] saveData;
    public static int[] levelFlags;
    public static boolean conditionResult;
    public static boolean conditionNegated;
    public static int compareLeft;
    public static int compareRight;
    public static String hintText2;
    public static int hintSlot;
    public static int hintCountA;
    public static int hintCountB;
    public static int[][] mapCells;
    public static int listCursor;
    public static int entryCount2;
    public static String dialogText;
    public static Unit dialogNode;
    public static int deathTimer;
    public static int itemSelected;
    public static int chosenSide;
    public static Sprite loadingSprite;
    public static int bannerIndex;
    public static boolean bannerActive;
    public static boolean bannerPending;
    static boolean cinematicPlaying;
    static int menuIndex;
    public static int fadeStep;
    public static int fadeTarget2;
    public static int fadeMax;

    // --- scripting ---
    // Runs one script opcode; the meaning of the arguments depends on the opcode.
    static void executeOpcode(int opcode, int arg1, int arg2, int arg3, int arg4) {
        switch (opcode) {
            default:
                break;
            // These opcodes, like 116 and any unknown opcode, do nothing.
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
                // The opcode itself is passed on as the command for the sprite numbered arg1.
                dispatchToSprite(arg1, opcode, -1, -1);
                break;
            case 100:
                // Sub-operations: 0 starts the cinematic keyed arg2, 1 sets its state with false,
                // and 2 sets it with true. Other values do nothing.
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
                    // Opcodes 103 to 106 form a condition chain. After 103 with arg1 0, the result
                    // starts true and each comparison ANDs into it, so a single false comparison
                    // leaves it false. After 103 with arg1 1, the result starts false and each
                    // true comparison ORs into it, while a false one leaves it unchanged. The
                    // comparison codes are: 0 for ==, 1 for !=, 2 for <, 3 for >, 4 for >= and 5
                    // for <=. Any other code leaves the result as it was.
                    return;
                }
                break;

            case 101:
                stopCinematicByKey(arg1, arg2);
                break;

            case 102:
                endCinematicByKey(arg1);
                break;

            // Starts a condition chain. When arg1 is neither 0 nor 1, both flags keep their
            // previous values, so the chain continues on whatever state came before.
            case 103:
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
                // Operand source for the left side. arg1 below 2, including negative values, is
                // taken literally. 2 takes arg2 literally. 3 takes the current result as 0 or 1. 4
                // reads saveData[arg2], which is a signed byte. 5 reads levelFlags[arg2]. Above 5,
                // the old value stays.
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
                // Same source encoding as opcode 104, but it fills the right-hand operand.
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
                // Same sub-operations as opcode 100, run only when the condition is true. Opcode
                // 109 runs them only when it is false.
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

            // Runs the nested opcode in arg1, with the remaining arguments shifted down by one
            // slot and -1 filling the last slot. A nested 108 or 110 can chain again, but each
            // level loses one argument.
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
                int optionIndex = 0;
                Unit target = Unit.findById(arg3);
                // The lookup runs even for id 0, but its result is used only when arg3 is
                // non-zero.
                if (arg3 == 0) {
                    hasTarget = false;
                } else {
                    hasTarget = true;
                }
                // Message text ids: -100 maps to 230, -101 to 231 and -102 to 250. Any other value
                // maps to 252 plus arg1 % 1000, so 1005 gives 257. The shop opcode 151 sends -100
                // for a short score and -101 for a slot that is already full.
                if (arg1 == -100) {
                    loadMessage(getText(230));
                } else if (arg1 == -101) {
                    loadMessage(getText(231));
                } else if (arg1 == -102) {
                    loadMessage(getText(250));
                } else {
                    loadMessage(getText(252 + arg1 % 1000));
                }
                // Hint counters and text are reset for every message. A target with a kind other
                // than 2 or 5 leaves the hint empty.
                hintSlot = hintCountA = hintCountB = 0;
                hintText2 = "";
                if (target != null && hasTarget) {
                    switch (target.kind) {
                        case 2:
                            hintText2 = getText(target.params[0] % 1000);
                            break;

                        case 5:
                            int offset = 0;
                            if (hintSlot < 4) {
                                offset = hintSlot;
                            }
                            hintText2 = getText((target.params[0] + offset) % 1000);
                            break;
                    }
                }
                enterState(1);
                break;

            case 112:
                // Writes saveData[arg3] using the source encoding of opcode 104. Every value is
                // narrowed to a byte, so a literal 200 is stored as -56.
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
                if ((focus = Unit.findById(arg1)) != null) {
                    int pixelX = MathUtil.toPixels(focus.posX);
                    int pixelY = MathUtil.toPixels(focus.posY);
                    // Centres the view on the unit. The vertical centring uses the view height
                    // minus 30, and the shift binds after the subtraction, so a height of 208
                    // gives an offset of 89.
                    int viewX = pixelX - viewWidth / 2;
                    int viewY = pixelY - (viewHeight - 30 >> 1);
                    if (blinkEnabled) {
                        blinkPending = true;
                    }
                    // The camera position is read back from the view, not taken from viewX and
                    // viewY, so the camera follows whatever origin Sprite.setViewOrigin stored.
                    Sprite.setViewOrigin(1, viewX, viewY);
                    camera.posX = MathUtil.toFixed(Sprite.getViewX(1));
                    camera.posY = MathUtil.toFixed(Sprite.getViewY(1));
                    focusedObject = null;
                }
                break;

            case 114:
                // coins keeps the level index from before this opcode reassigns levelIndex. The
                // state chosen at the end therefore depends on the level being left, not on the
                // new one.
                coins = levelIndex;
                if (inTransition) {
                    // Finds the table row whose first column equals levelIndex. If no row matches,
                    // flags[5] keeps its old value.
                    for (int row = 0; row < levelTable.length; row++) {
                        if (levelTable[row][0] == levelIndex) {
                            flags[5] = row;
                            break;
                        }
                    }

                    menuIndex2 = 3;
                    cursor = 2;
                    menuSubState = 7;
                    menuIndex2 = 2;
                    statusText = hudSprites[2].wrapText(getText(TextTable.levelNameIds[levelIndex]), 100);
                } else if (arg1 == 50) {
                    flags[0] = 0;
                    cursor = 2;
                    if (levelIndex == 8 && PlayerProfile.isUnlocked()) {
                        menuIndex2 = 2;
                        statusText = hudSprites[2].wrapText(getText(248), 100);
                        menuSubState = 24;
                    } else {
                        menuSubState = 6;
                    }
                } else if (arg1 == -1) {
                    // The game is saved before a free slot is searched for. levelIndex must come
                    // out in 0..8 to index levelTable.
                    saveState();
                    levelIndex = findFreeSlot();
                    menuIndex = levelTable[levelIndex][0];
                    menuSubState = 17;
                    cursor = 3;
                    menuIndex2 = 1;
                    alternateMode = false;
                } else {
                    // Marks the level being left as done in saveData. For example, leaving level 3
                    // sets saveData[31]. The status text is built from the old levelIndex, because
                    // levelIndex is reassigned only after this.
                    if (levelIndex > 0) {
                        saveData[29 + levelIndex - 1] = 1;
                    }
                    statusText = hudSprites[2].wrapText(getText(TextTable.levelNameIds[levelIndex]), 100);
                    levelIndex = arg1;
                    menuIndex = levelTable[levelIndex][0];
                    menuSubState = 17;
                    cursor = 3;
                    alternateMode = false;
                }
                // Levels below 7 schedule state 23 and the rest schedule state 4. Both cases use
                // the saved pre-change index.
                if (coins < 7) {
                    scheduleState(23);
                } else {
                    scheduleState(4);
                }
                break;

            case 115:
                saveState();
                break;

            case 116:
                break;

            case 117:
                // Tracks 7 and above play on channel 1, and lower tracks on channel 0.
                playCinematicTrack(arg1 >= 7 ? 1 : 0, arg1, false);
                break;

            case 118:
                menuIndex2 = 2;
                statusText = hudSprites[2].wrapText(getText(arg1 % 1000), 100);
                break;

            case 119:
                // Drops the old table and requests collection before allocating the new one, which
                // keeps the two tables from being held at the same time. The table gets arg2 rows
                // of two ints, which opcode 120 fills.
                listCursor = 0;
                mapCells = (int[][]) null;
                System.gc();
                dialogText = getText(252 + arg1 % 1000);
                mapCells = new int[arg2][];
                for (int row = 0; row < arg2; row++) {
                    mapCells[row] = new int[2];
                }

                dialogNode = Unit.findById(arg3);
                entryCount2 = 0;
                break;

            case 120:
                // Appends one row: a text id of 252 plus arg1 % 1000, and the value arg2. Rows
                // beyond the size allocated by opcode 119, or rows sent before any 119, are
                // dropped silently and do not advance entryCount2.
                try {
                    mapCells[entryCount2][0] = 252 + arg1 % 1000;
                    mapCells[entryCount2][1] = arg2;
                    entryCount2++;
                } catch (Exception exception) {
                }
                break;

            case 121:
                messageText = null;
                enterState(5);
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
                // Only units of kind 5 or 6 can be walked. Kind 5 uses walk animation 11 and kind
                // 6 uses 10.
                if (mover.kind != 6 && mover.kind != 5) {
                    break;
                }
                mover.arrayP = (new int[]{
                        destination.posX, destination.posY
                });
                mover.setPath(mover.arrayP);
                int walkAnimation = mover.kind != 5 ? 10 : 11;
                mover.setAnimation(walkAnimation, -1);
                mover.flagM = true;
                // arrayP was just assigned, so this counter always increases. Opcode 123 enters
                // state 7 only after at least one such walk.
                if (mover.arrayP != null) {
                    deathTimer++;
                    break;
                }
                break;

            case 123:
                if (deathTimer > 0) {
                    itemSelected = 0;
                    enterState(7);
                }
                break;

            case 125:
                enterState(9);
                break;

            case 128:
                // Mirrors opcode 112 but targets levelFlags. Literal values and levelFlags copies
                // pass through a byte cast, so they wrap outside -128..127. Values taken from the
                // condition or from saveData already fit that range.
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
                if (player.childB != null) {
                    player.childB.trigger();
                    return;
                }
                break;

            case 153:
                forwardToDisplay(arg1);
                break;

            case 129:
                Unit found;
                // Only units of kind 4 accept this parameter.
                if ((found = Unit.findById(arg1)) != null && found.kind == 4) {
                    found.params[14] = arg2;
                }
                break;

            case 131:
                for (Unit current = Unit.head; current != null; current = current.next) {
                    // arg1 999 only switches on every unit of kind 17 and skips the grouping logic
                    // below.
                    if (arg1 == 999) {
                        if (current.kind == 17) {
                            current.active = true;
                        }
                        continue;
                    }
                    if (current.kind != 6 && current.kind != 11) {
                        continue;
                    }
                    // Matches living units of kind 6 or 11 in group params[5] == arg1. arg2 1
                    // activates them and any other value deactivates them.
                    if (current.params[5] != arg1 || current.health <= 0) {
                        continue;
                    }
                    current.active = arg2 == 1;
                    if (current.kind == 6) {
                        if (current.atGoal()) {
                            current.setMode(14);
                        } else if (levelIndex != 0 || arg1 != 1) {
                            current.arrayP = (new int[]{
                                    player.posX, player.posY
                            });
                            current.setMode(12);
                        }
                    } else if (current.kind == 11) {
                        current.attackPlayer();
                    }
                    // Set only when at least one unit matched. Units of kind 17 in mode 999 never
                    // reach this line.
                    Unit.actionDelay = 100;
                }

                break;

            case 132:
                // Fade presets. arg1 0 and arg1 1 use neighbouring step numbers for each arg2. An
                // unknown arg2 falls back to preset 2 when arg1 is 0, but leaves the fade
                // unchanged when arg1 is 1. Preset 8 does not set fadeMax, and preset 0 sets only
                // the step. Both keep the earlier values for whatever they do not set.
                if (arg1 == 0) {
                    switch (arg2) {
                        case 0:
                            fadeStep = 0;
                            break;
                        case 1:
                            fadeStep = 3;
                            fadeTarget2 = 10;
                            fadeMax = 10;
                            break;
                        case 2:
                            fadeStep = 5;
                            fadeTarget2 = 4;
                            fadeMax = 4;
                            break;
                        case 3:
                            fadeStep = 9;
                            fadeTarget2 = 5;
                            fadeMax = 5;
                            break;
                        case 4:
                            fadeStep = 12;
                            fadeTarget2 = 5;
                            fadeMax = 5;
                            break;
                        case 5:
                            fadeStep = 15;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 6:
                            fadeStep = 17;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 7:
                            fadeStep = 19;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 8:
                            fadeStep = 21;
                            fadeTarget2 = 4;
                            break;
                        case 9:
                            fadeStep = 23;
                            fadeTarget2 = 6;
                            fadeMax = 6;
                            break;
                        default:
                            fadeStep = 5;
                            fadeTarget2 = 4;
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
                            fadeTarget2 = 10;
                            fadeMax = 10;
                            break;
                        case 2:
                            fadeStep = 6;
                            fadeTarget2 = 4;
                            fadeMax = 4;
                            break;
                        case 3:
                            fadeStep = 10;
                            fadeTarget2 = 5;
                            fadeMax = 5;
                            break;
                        case 4:
                            fadeStep = 13;
                            fadeTarget2 = 5;
                            fadeMax = 5;
                            break;
                        case 5:
                            fadeStep = 16;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 6:
                            fadeStep = 18;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 7:
                            fadeStep = 20;
                            fadeTarget2 = 4;
                            fadeMax = 5;
                            break;
                        case 8:
                            fadeStep = 22;
                            fadeTarget2 = 4;
                            break;
                        case 9:
                            fadeStep = 24;
                            fadeTarget2 = 6;
                            fadeMax = 6;
                            break;
                    }
                } else if (arg1 == 2) {
                    fadeStep = 11;
                    fadeTarget2 = 10;
                    fadeMax = 10;
                }
                break;

            case 133:
                if (player != null) {
                    playCinematicTrack(1, 17, false);
                    Unit.countAt = 1500;
                    // arg2 selects the reward. 100 adds arg1 to the score through opcode 152, 99
                    // restores the player, and any other value adds arg1 items of type arg2.
                    if (arg2 == 100) {
                        messageText = null;
                        executeOpcode(152, arg1, -1, -1, -1);
                        if (levelIndex > 6) {
                            saveState();
                        }
                    } else if (arg2 == 99) {
                        messageText = getText(223);
                        player.restore();
                        if (levelIndex > 6) {
                            saveState();
                        }
                    } else {
                        int count = player.addItem(arg1, arg2);
                        // The game is saved after a reward only for levels above 6.
                        if (levelIndex > 6) {
                            saveState();
                        }
                        int textOffset;
                        // Text offsets are 2 to 0, 5 to 1, 8 to 2, 10 to 3 and 11 to 5, with 4 for
                        // every other item. The message becomes text 224 plus the offset, followed
                        // by " x " and the count returned by addItem.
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
                    // A non-zero arg3 then runs sub-operation 1 of opcode 100 on it.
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
                if (walker.kind != 6 && walker.kind != 5) {
                    break;
                }
                walker.arrayP = (new int[]{
                        waypoint.posX, waypoint.posY
                });
                walker.setPath(walker.arrayP);
                int moveAnimation = walker.kind != 5 ? 10 : 11;
                walker.setAnimation(moveAnimation, -1);
                // Unlike opcode 122, this walk sets cinematicPlaying and does not touch
                // deathTimer.
                cinematicPlaying = true;
                walker.flagM = true;
                break;

            case 135:
                int spawnX = MathUtil.toFixed(arg2);
                int spawnY = MathUtil.toFixed(arg3);
                Unit spawned = new Unit();
                // Choices 0 and 4 spawn groups, while 1, 2 and 3 spawn single units of kind 7, 6
                // and 3. Any other value spawns nothing.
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
                alternateMode = true;
                lastPoint = (new int[]{
                        anchor.posX, anchor.posY
                });
                // Syncs two ammo slots from the player before snapshotting slots 5, 8 and 2 into
                // enemyAmmo. The array is created once and reused on later calls.
                Unit.ammoLeft[2] = player.altSpriteData[1];
                Unit.ammoLeft[(player.actionQueue[0])] = player.actionQueue[2];
                bossPhase = arg2;
                if (enemyAmmo == null) {
                    enemyAmmo = new short[12];
                }
                enemyAmmo[5] = Unit.ammoLeft[5];
                enemyAmmo[8] = Unit.ammoLeft[8];
                enemyAmmo[2] = Unit.ammoLeft[2];
                Unit.countAt = 1500;
                messageText = getText(221);
                // Snapshot of the score taken when this mode is entered.
                itemCount2 = currentScore;
                break;

            case 138:
                flashScreen(arg1, arg2);
                break;

            case 141:
                // Toggle. A second call only clears confirmed and ignores its arguments.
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
                animating = true;
                animTimer = 0;
                // Health is zeroed before refreshState so that the refresh sees the player as
                // dead.
                player.health = 0;
                player.refreshState();
                break;

            case 145:
                // Banners 1 to 9 play animations 18 to 26, so banner 3 plays 20. Values outside
                // that range are ignored.
                if (arg1 >= 1 && arg1 <= 9) {
                    bannerActive = true;
                    bannerPending = false;
                    bannerIndex = arg1;
                    loadingSprite.playAnimation(18 + (arg1 - 1), -1);
                    Unit.blocked = true;
                    break;
                }
                break;

            case 146:
                bannerActive = false;
                // Active cinematics are shut down and play resumes before the next cinematic
                // starts.
                if (cinematicState == 2) {
                    deactivateCinematics();
                    resumePlay();
                }
                // A pending banner starts cinematic arg1 with animation 29. Otherwise cinematic
                // arg2 starts with animation 30.
                if (bannerPending) {
                    executeOpcode(100, 0, arg1, -1, -1);
                    bannerPending = false;
                    loadingSprite.playAnimation(29, -1);
                } else {
                    executeOpcode(100, 0, arg2, -1, -1);
                    loadingSprite.playAnimation(30, -1);
                }
                animTimer = 1500;
                Unit.blocked = true;
                break;

            case 148:
                Unit.flagI = true;
                player.params[21] = 1;
                player.params[22] = 0;
                // Lifts the player by 40 pixels, converted to fixed point, from the current
                // position. That position is also stored in Unit.hitCounts.
                Unit.hitCounts[0] = player.posX;
                Unit.hitCounts[1] = player.posY - MathUtil.toFixed(40);
                player.setPosition(Unit.hitCounts[0], Unit.hitCounts[1]);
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
                // Syncs the ammo slot of the player's queued action before any check, so the cap
                // tests below see the current count.
                Unit.ammoLeft[(player.actionQueue[0])] = player.actionQueue[2];
                switch (arg1) {
                    // Choices 0 and 1 only record in saveData[58] whether 50 points could be paid.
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
                        // Buying refuses with message -101 when ammoLeft is already at or above
                        // Unit.statValue for that slot. It refuses with -100 when the score is
                        // short. The arg2 passed to opcode 133 is the same slot index that was
                        // checked.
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

                    // Costs 100 and goes through reward 99, which restores the player.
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
                // The collision flag is cleared only when the score was exactly 999 before the
                // change. This happens even if arg1 then lowers the score.
                if (currentScore == 999) {
                    Unit.collisionFlag = false;
                }
                // The score is clamped to 0..999. For example, 990 plus 20 gives 999, and 10 minus
                // 30 gives 0.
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
                enterState(11);
                break;

            case 155:
                // cutsceneActive becomes true only for arg1 0.
                cutsceneActive = arg1 == 0;
                break;

            case 156:
                cinematicPlaying = true;
                player.effectSprite.playAnimation(173, 1);
                break;

            case 157:
                awardNewBadges();
                break;
        }
    }
}
