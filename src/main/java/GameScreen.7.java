public final class GameScreen extends MathUtil implements Updatable, Renderable {
    public static int introPhase;
    public static int cameraMinX;
    public static int cameraMinY;
    public static int frameCount;
    public static int elapsedTime;
    public static boolean facingRight;
    public static boolean confirmed;
    public static int hoverIndex = -1;
    public static boolean inputReady = true;
    public static boolean hideHint = false;
    public static int cursorX;
    public static int bestTime = 9999;
    public static final int[][] levelTable = {{0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32},
            {6, 34, 33}, {7, -1, 34}, {8, -1, 57}};
    public static final int[] barWidthTable;
    static short[] messageShorts;
    static int chapter;
    static short[] animFrames;
    static short[] glyphWidths;
    static int deathTimer;
    static int deathDelay;
    static int bannerTimer;
    public static int flagBits;
    public static int cinematicFrame;
    public static int cinematicStartX;
    public static int cinematicStartY;
    public static int cinematicAnchorX;
    public static int cinematicAnchorY;
    public static int cinematicPhase;
    public static int cinematicIndex;
    public static Sprite2[] hudSprites;
    public static boolean entitiesActive;
    public static int achievementFlags;
    public static int displayScore;
    public static int currentScore;
    public static int startScore;
    public static int scoreShowTicks;
    public static boolean playerAlive;
    public static boolean compactMessages;
    public static int[] spawnPoint;
    public static short[] savedStats;
    public static int startItem;
    public static boolean cameraSettled;
    public static int settledX;
    public static int settledY;
    public static int regenDelay;
    public static boolean cutsceneActive;
    public static int gameState;
    public static int previousState;
    public static boolean showFps;
    static int[] viewBounds;
    public static int cameraOffsetX;
    public static int cameraOffsetY;
    public static int levelIndex;
    public static Unit camera;
    public static Unit player;
    public static Unit focusSprite;
    public static boolean overlayToggled;
    public static byte[] saveData;
    public static int messageLine;
    public static int messageLineCount;
    public static String currentMessage;
    public static short[] messagePages;
    public static int linesPerPage;
    public static String captionText;
    public static int messageMode;
    public static int captionOffsetY;
    public static short[] messageLayout;
    public static int tickAccumulator;
    public static int[][] options;
    public static int selectedOption;
    public static int[] optionLineCounts;
    public static int optionCount;
    public static String dialogText;
    public static Unit dialogNode;
    public static Sprite dialogLeft;
    public static Sprite dialogRight;
    public static short[] dialogTextLayout;
    public static String optionListText;
    public static short[][] optionLayouts;
    public static short[] optionListLayout;
    public static int waitPending;
    public static int waitTicks;
    public static int ambientTimer;
    public static Sprite loadingSprite;
    public static int bannerIndex;
    public static boolean bannerActive;
    public static boolean bannerPending;
    public static final int[][] rankRequirements;
    public static int focusMode;
    public static boolean focusCenter;

    private static void finishTransition() {
        // Flags the weapon panel for redraw once play resumes.
        flagBits |= 2;
        camera.handleEvent(23, -1);
        try {
            // Any exception from this update is discarded, so the state always moves to 0.
            Unit.updateAll();
        } catch (Exception ignored) {}
        setState(0);
    }

    /**
     * The last argument is not read, and an id with no unit is ignored.
     */
    static void notifyUnit(int id, int event, int arg, int unused) {
        Unit unit;
        if ((unit = Unit.findById(id)) != null) {
            unit.handleEvent(event, arg);
        }
    }

    private void paintFrame() throws Exception {
        MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        Unit.beginFrame();
        drawEffects();
        switch (gameState) {
            case 5:
                drawOptionMenu();
                break;
            default:
                break;
        }
        MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), 98);
        MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        // Overlay states and params[21] == 1 skip the normal HUD and flag everything for redraw,
        // so the full HUD returns once they end.
        if (!isOverlayState() && player.params[21] != 1) {
            drawHud();
        } else {
            flagBits = -1;
        }
        drawUnits(MathUtil.graphics);
        Unit.drawOverlay();
        if (player.params[21] == 1) {
            drawCrosshair((MathUtil.screenWidth() >> 1) + Unit.shakeX, (MathUtil.screenHeight() >> 1) + Unit.shakeY);
            if ((flagBits & 2) > 0) {
                drawHud();
            }
        }
        if (focusCenter && focusMode == 0) {
            drawCrosshair(MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1);
        }
        if (loadingSprite != null && bannerActive) {
            clearScreen();
            player.animator.currentAnimations = player.flags2;
            // Level splits into animation and frame: 23 gives animation 2 and frame 3, and a dead
            // player uses animation 5.
            Unit.sprites[player.spriteIndex].frame = player.level % 10;
            int animation = player.level / 10;
            if (!playerAlive) {
                animation += 3;
            }
            player.animator.sprite.setAnimation(animation);
            player.animator.animate();
            loadingSprite.setPosition(player.screenX, player.screenY - 96);
            loadingSprite.update(MathUtil.frameDelta);
            loadingSprite.draw();
            // Zeroing the timer keeps the timed branch below from drawing the sprite a second
            // time.
            bannerTimer = 0;
        }
        if (loadingSprite != null && bannerTimer > 0) {
            bannerTimer -= MathUtil.frameDelta;
            loadingSprite.setPosition(player.screenX, player.screenY - 96);
            loadingSprite.update(MathUtil.frameDelta);
            loadingSprite.draw();
        }
        if (gameState == 1) {
            drawCaption();
        }
    }

    private void updateFrame() throws Exception {
        // This also runs on frame 0, then every 1000th frame.
        if (frameCount % 1000 == 0) {
            System.gc();
            Thread.sleep(10L);
        }
        int key = MathUtil.lastKey();
        // Pressing the key that matches the banner index, 6 plus that index, dismisses it.
        if (bannerIndex > 0 && key == 6 + bannerIndex) {
            bannerPending = true;
            bannerActive = false;
        }
        // logic steps run at a fixed 66 ms rate
        int stepDue = 0;
        tickAccumulator += MathUtil.frameDelta;
        // At most one step is taken per frame, and only the remainder of one period is kept. A 150
        // ms frame gives one step and carries 18 ms, so slow frames drop steps rather than catch
        // up.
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
                        ambientTimer = MathUtil.random(50, 150);
                        playSound(1, 18, false, 1);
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
                if (MathUtil.pressedKey() != -1) {
                    inputReady = true;
                }
                switch (messageMode) {
                    case 0:
                        if ((MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) && inputReady) {
                            messageLine += linesPerPage;
                        }
                        if (messageLine >= messageLineCount) {
                            // Going past the last line steps back one page, so messageLine stays
                            // on a valid page if the message is shown again.
                            messageLine -= linesPerPage;
                            // -1 sets every bit, so the cleared strip and the weapon panel are
                            // both redrawn after the message closes.
                            flagBits = -1;
                            setState(previousState);
                        }
                        break;
                    default:
                        break;
                }
                // Keys are cleared every frame in this state, so no press made while reading
                // reaches the next state.
                MathUtil.clearKeys();
                break;
            case 2:
                if (stepDue != 0) {
                    handleInput();
                    updateCutscene();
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
                waitTicks++;
                // The wait ends when waitPending is cleared, or after 450 frames at most; this
                // counts frames, not logic steps.
                if (waitPending == 0 || waitTicks > 450) {
                    waitPending = 0;
                    setState(previousState);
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
        // The camera, healing and view bounds are frozen while the player is locked and during
        // message, option menu and state 9 screens.
        if (!player.locked && gameState != 1 && gameState != 5 && gameState != 9) {
            if (focusSprite != null) {
                int baseOffset = 0;
                int offsetX = 0;
                int offsetY = 0;
                if (player != null) {
                    // look-ahead direction, 0..7
                    int direction;
                    if (focusSprite.kind == 7) {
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
                    } else if (focusSprite.kind == 7) {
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
                // partner, and only last the focus sprite with look-ahead added.
                if (Unit.targetLock) {
                    targetX = MathUtil.cameraTarget(player.lockTarget.posX, cameraOffsetX);
                    targetY = MathUtil.cameraTarget(player.lockTarget.posY, cameraOffsetY);
                    cameraSettled = false;
                } else if (player.params[21] == 1) {
                    targetX = MathUtil.cameraTarget(Unit.lockPoint[0], cameraOffsetX);
                    targetY = MathUtil.cameraTarget(Unit.lockPoint[1], cameraOffsetY);
                    cameraSettled = false;
                } else if (player.partner != null && !Unit.soloCamera) {
                    // The shift binds looser than +, so the sum is halved: positions 100 and 140
                    // give 120.
                    targetX = MathUtil.cameraTarget(player.posX + player.partner.posX >> 1, cameraOffsetX);
                    targetY = MathUtil.cameraTarget(player.posY + player.partner.posY >> 1, cameraOffsetY);
                } else {
                    targetX = MathUtil.cameraTarget(focusSprite.posX, cameraOffsetX) + offsetX;
                    targetY = MathUtil.cameraTarget(focusSprite.posY, cameraOffsetY) + offsetY;
                }
                // Kind 7 always follows at the fast rate and never enters the settled state.
                if (focusSprite.kind == 7) {
                    camera.moveTowards(targetX, targetY, Updatable.CAMERA_FAST);
                } else if (cameraSettled) {
                    if (MathUtil.abs(settledX - focusSprite.posX) > MathUtil.toFixed(10) || MathUtil.abs(settledY - focusSprite.posY) > MathUtil.toFixed(10) || gameState != 0) {
                        cameraSettled = false;
                    }
                } else {
                    camera.moveTowards(targetX, targetY, Updatable.CAMERA_SMOOTH);
                    settledX = focusSprite.posX;
                    settledY = focusSprite.posY;
                    // Settling needs the camera exactly on target while the player's action is
                    // 128.
                    if (camera.posX == targetX && camera.posY == targetY && player.action == 128) {
                        cameraSettled = true;
                    }
                }
                if (regenDelay > 0) {
                    regenDelay--;
                } else if (player.hp < player.maxHp && (player.action == 128 || player.action == 133 || player.action == 134) || player.params[7] == 1) {
                    player.heal(15);
                }
                // Bounds are taken after clamping, so they describe the rectangle actually on
                // screen, in fixed point, as left, top, right and bottom.
                clampCamera();
                Sprite.setLayerOrigin(1, MathUtil.toPixels(camera.posX) + 0, MathUtil.toPixels(camera.posY) + 0);
                viewBounds[0] = MathUtil.toFixed(Sprite.layerX(1));
                viewBounds[1] = MathUtil.toFixed(Sprite.layerY(1));
                viewBounds[2] = MathUtil.toFixed(Sprite.layerX(1) + MathUtil.screenWidth());
                viewBounds[3] = MathUtil.toFixed(Sprite.layerY(1) + MathUtil.screenHeight());
                int spareX = 0;
                int spareY = 0;
            }
        } else {
            int offsetX = 0;
            int offsetY = 0;
        }
        if (player != null && entitiesActive) {
            Unit.updateActive();
        }
        Unit.updateAll();
        Unit.removeDead();
        finishTick();
    }

    /**
     * State 3 does not overwrite previousState, so a transition leaves the earlier return state
     * intact.
     */
    static void setState(int newState) {
        if (newState != 3) {
            previousState = gameState;
        }
        if (gameState == 1) {
            inputReady = true;
        }
        switch (newState) {
            case 0:
                if (player != null) {
                    focusSprite = player;
                    break;
                }
                if (player.mount != null) {
                    focusSprite = player.mount;
                }
                break;
            case 1:
                MathUtil.clearKeys();
                // A fresh key press is needed before a page can advance, so the key that opened
                // the message cannot also skip its first page.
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
                    if (dialogNode.kind == 2) {
                        dialogRight = new Sprite(Unit.altSprites[dialogNode.spriteIndex], 0, 0);
                    } else {
                        dialogRight = new Sprite(Unit.sprites[player.spriteIndex], 0, 0);
                    }
                    dialogRight.setAnimation(0, -1);
                    dialogRight.setPosition(110, 58);
                    short[] layout;
                    // The layout result is copied into an array this class keeps for drawing the
                    // dialog text.
                    dialogTextLayout = new short[(layout = hudSprites[2].layoutText(dialogText, 95)).length];
                    try {
                        MathUtil.copyArray(layout, 0, dialogTextLayout, 0, layout.length);
                    } catch (Exception ignored) {}
                    dialogLeft = new Sprite(Unit.sprites[player.spriteIndex], 0, 0);
                    dialogLeft.setAnimation(0, -1);
                    dialogLeft.setPosition(28, 115);
                    optionListText = "";
                    Object spareText = null;
                    Object spareLayout = null;
                    optionLineCounts = new int[optionCount];
                    optionLayouts = new short[optionCount][];
                    for (int index = 0; index < optionCount; index++) {
                        String label = getText(options[index][0]);
                        // Each option reads "- (n) label" with n counting from 1; its own line
                        // count is kept so rows can be measured separately from the combined list.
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

    private static void showMessage(String text) {
        if (gameState != 2) {
            player.stopMoving();
        }
        currentMessage = text;
        linesPerPage = 3;
        if (compactMessages) {
            messageLayout = hudSprites[2].layoutText(currentMessage, 97);
        } else {
            messageLayout = hudSprites[2].layoutText(currentMessage, 118);
        }
        paginate(currentMessage, messageLayout, messagePages, linesPerPage);
        messageLineCount = messagePages[0];
        messageLine = 0;
    }

    /**
     * Rewrites a line layout into pages. Layout holds a count at index 0, then a start offset and
     * a length per line at 2*i+1 and 2*i+2; pages uses the same shape and must have room for every
     * kept line plus padding.
     */
    private static void paginate(String text, short[] layout, short[] pages, int pageSize) {
        int lineCount = layout[0];
        short lineStart = 0;
        int outLine = 0;
        for (int line = 0; line < layout[0]; line++) {
            // Zero-length lines are dropped; when one sits on a "\n\n" break it is dropped from
            // the count and the page is padded instead, so the next paragraph starts on a fresh
            // page.
            if (layout[2 * line + 2] == 0) {
                // a paragraph break pads the current page with empty lines
                if (text.charAt(lineStart) == '\n' && text.charAt(lineStart + 1) == '\n') {
                    pages[2 * (outLine - 1) + 1] += 2;
                    lineCount--;
                    // With a page size of 3 and one line already on the page, this adds two empty
                    // lines (count -1 +2), so the next line lands at index 3.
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
        // The stored count includes padding lines, so callers page through it in whole steps of
        // pageSize.
        pages[0] = (short) lineCount;
    }

    private static void drawHud() throws Exception {
        // Bit 0 clears the 30 px strip at y 98; bit 1 redraws the weapon panel. Each bit is
        // cleared once drawn, so these parts repaint only when flagged.
        if ((flagBits & 1) > 0) {
            MathUtil.graphics.setClip(0, 98, MathUtil.screenWidth(), 30);
            MathUtil.graphics.setColor(0);
            MathUtil.graphics.fillRect(0, 98, MathUtil.screenWidth(), 30);
            flagBits &= ~1;
        }
        if (displayScore != currentScore) {
            // A score change keeps the score visible for the next 30 HUD draws; levels above 9
            // always show it.
            displayScore = currentScore;
            scoreShowTicks = 30;
        }
        if (levelIndex > 9 || scoreShowTicks > 0) {
            // Three digit frames, so 257 draws 2, 5 and 7.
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
        if ((flagBits & 2) > 0) {
            // While a hover or hint is showing, bit 1 stays set and the panel is retried on the
            // next frame.
            if (hoverIndex == -1 && !hideHint) {
                MathUtil.graphics.setClip(0, 98, MathUtil.screenWidth(), 30);
                MathUtil.graphics.setColor(0);
                MathUtil.graphics.fillRect(0, 98, MathUtil.screenWidth(), 30);
                flagBits &= ~2;
                // Loaded ammo is clamped to the reserve before it is drawn.
                if (player.weapon[1] > player.weapon[2]) {
                    player.weapon[1] = player.weapon[2];
                }
                short ammo = player.weapon[1];
                // During action 132 with a reload running, the bar shows empty.
                if (player.action == 132 && Unit.isReloading(player.weapon)) {
                    ammo = 0;
                }
                if (Unit.infiniteAmmo) {
                    hudSprites[9].drawFrame(MathUtil.graphics, 39, 0, MathUtil.screenHeight(), 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0, 25, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 0, 31, 118, 0);
                    hudSprites[9].drawFrame(MathUtil.graphics, 1, 37, 118, 0);
                } else {
                    switch (player.weapon[0]) {
                        case 1:
                        case 6:
                            hudSprites[9].drawFrame(MathUtil.graphics, 23, 0, MathUtil.screenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.screenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                            break;
                        case 5:
                            {
                                hudSprites[9].drawFrame(MathUtil.graphics, 23, 0, MathUtil.screenHeight(), 0);
                                // A bar of 32 px for 30 rounds: 15 rounds give 16 px, and the clip
                                // adds 2 px whenever any ammo is left.
                                int barWidth = ammo * 32 / 30;
                                int clipWidth = ammo > 0 ? barWidth + 2 : barWidth;
                                if (ammo > 0) {
                                    MathUtil.graphics.setClip(4, 105, clipWidth, 6);
                                    hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.screenHeight(), 0);
                                    MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
                                } else {
                                    hudSprites[9].drawFrame(MathUtil.graphics, 24, 0, MathUtil.screenHeight(), 0);
                                }
                                hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                                break;
                            }
                        case 8:
                            hudSprites[9].drawFrame(MathUtil.graphics, 40 - player.weapon[1], 0, MathUtil.screenHeight(), 0);
                            hudSprites[9].drawFrame(MathUtil.graphics, 0 + player.grenades[1], 60, 118, 0);
                            break;
                        default:
                            hudSprites[9].drawFrame(MathUtil.graphics, 22 - ammo, 0, MathUtil.screenHeight(), 0);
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
            MathUtil.graphics.setClip(0, 0, MathUtil.screenWidth(), MathUtil.screenHeight());
        }
        if (player.params[22] == 1) {
            player.animator.setAction(24);
            drawTimer(elapsedTime - Unit.timeOffset, 1000);
        }
        if (levelIndex == 9 && Unit.bossActive) {
            Unit.drawBossBar();
        }
        if (showFps) {
            MathUtil.setColor(-1978180);
            MathUtil.fillRect((MathUtil.screenWidth() >> 1) - 23, 0, 45, 15);
            // Adding 1 avoids dividing by zero; a delta of 49 ms shows 20.
            int fps = 1000 / (MathUtil.frameDelta + 1);
            drawText(2, 0, new StringBuffer().append("FPS: ").append(fps).toString(), (MathUtil.screenWidth() >> 1) - 23, 0, 20);
        }
    }

    private static void drawCaption() throws Exception {
        int offsetY = MathUtil.toPixels(captionOffsetY);
        hudSprites[9].drawFrame(MathUtil.graphics, 27, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() + offsetY, 0);
        drawText(3, 4, captionText, 10, 85 + offsetY, 36);
        drawIndicator(2, 0, 64, 101 + offsetY - 2, 3);
    }

    private static void drawOptionMenu() throws Exception {
        // Nothing is drawn unless both a dialog node and a player exist.
        if (dialogNode != null && player != null) {
            hudSprites[9].drawFrame(MathUtil.graphics, 109, MathUtil.screenWidth() >> 1, MathUtil.screenHeight() >> 1, 0);
            drawText(3, 4, getText(dialogNode.params[Unit.nameParamIndex[dialogNode.kind]] % 1000), 64, 25, 3);
            hudSprites[2].setPalette(0);
            hudSprites[2].drawLayout(MathUtil.graphics, dialogText, dialogTextLayout, 64, 49, 0, 7, 3);
            // Option rows are 12 px apart starting at y 90; the marker sits on the selected row.
            for (int index = 0; index < optionCount; index++) {
                hudSprites[2].drawString(MathUtil.graphics, getText(options[index][0]), 64, 90 + index * 12, 3);
                if (selectedOption == index) {
                    hudSprites[9].drawFrame(MathUtil.graphics, 101, 64, 90 + index * 12, 0);
                }
            }
            return;
        }
    }

    private static void updateOptionMenu() {
        // With no options, keys are ignored and the menu never closes by itself.
        if (optionCount < 1) {
            return;
        }
        // Keys 8 and 1 move up and 14 and 2 move down, both wrapping around; 11 or 5 confirms.
        if (!MathUtil.isKeyPressed(8) && !MathUtil.isKeyPressed(1)) {
            if (!MathUtil.isKeyPressed(14) && !MathUtil.isKeyPressed(2)) {
                if (MathUtil.isKeyPressed(11) || MathUtil.isKeyPressed(5)) {
                    // The previous state is restored before the chosen command runs, so the
                    // command acts in that state. Keys are then cleared so the confirm press does
                    // not carry over.
                    setState(previousState);
                    runCommand(100, 0, options[selectedOption][1], -1, -1);
                    MathUtil.clearKeys();
                    flagBits |= 2;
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
        MathUtil.graphics.fillRect(0, 0, 128, 128);
    }

    private static boolean isOverlayState() {
        // States 9 and 11 and any cutscene count as overlays and hide the HUD.
        if (gameState != 9 && gameState != 11 && !cutsceneActive) {
            return false;
        }
        return true;
    }

    /**
     * Restores the checkpoint: stored reserves, which are indexed by weapon id with grenades in
     * slot 2, the starting score, the spawn position and focus. saveData must hold at least 64
     * bytes.
     */
    private static void restoreSavedState() {
        focusCenter = false;
        if (Unit.storedStats == null) {
            Unit.storedStats = new short[12];
        }
        Unit.storedStats[5] = savedStats[5];
        Unit.storedStats[8] = savedStats[8];
        Unit.storedStats[2] = savedStats[2];
        // Loaded ammo is replaced only when the stored reserve is below the weapon's stat 2.
        if (Unit.storedStats[player.weapon[0]] < Unit.weaponStat(player.weapon[0], 2)) {
            player.weapon[1] = Unit.storedStats[player.weapon[0]];
        }
        currentScore = displayScore = startScore;
        player.weapon[2] = Unit.storedStats[player.weapon[0]];
        // A weapon with no reserve is dropped.
        if (player.weapon[2] <= 0) {
            player.dropWeapon();
        }
        player.grenades[1] = Unit.storedStats[2];
        player.grenades[2] = Unit.storedStats[2];
        if (player.grenades[1] > 0) {
            player.grenades[4] = 0;
            player.grenades[3] = 0;
        }
        player.posX = spawnPoint[0];
        player.posY = spawnPoint[1];
        if (startItem > 0) {
            runCommand(100, 0, startItem, -1, -1);
        }
        runCommand(113, player.id, -1, -1, -1);
        runCommand(132, 0, 0, -1, -1);
        // The mount is cleared so focus returns to the player on foot.
        player.mount = null;
        focusSprite = player;
        // achievement bits are stored big-endian in bytes 60..63 of the save
        achievementFlags = (saveData[60] & 0xff) << 24 | (saveData[61] & 0xff) << 16 | (saveData[62] & 0xff) << 8 | saveData[63] & 0xff;
    }

    /**
     * Each row is a rank followed by save indices that must all be nonzero. Rows are tried from
     * the last, the first complete one wins, and 0 means none is complete.
     */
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
        // Indexes outside 0..7 always read as false.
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
            // + binds tighter than <<, so this sets bit 8 + index.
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

    /**
     * Each unlocked but unrewarded achievement is worth 50, and marking it means a repeat call
     * gives nothing: three new ones give 150.
     */
    private static void grantRewards() {
        int reward = 0;
        for (int index = 0; index < 8; index++) {
            if (isUnlocked(index) && !isRewarded(index)) {
                reward += 50;
                markRewarded(index);
            }
        }
        // Command 152 runs even when the reward is 0; command 111 only follows a positive reward.
        runCommand(152, reward, -1, -1, -1);
        if (reward > 0) {
            runCommand(111, -102, 0, 0, -1);
        }
    }
}
