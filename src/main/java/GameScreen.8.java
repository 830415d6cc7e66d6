import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameScreen extends MathUtil implements Updatable, Renderable
{
    public static int previousState;
    public static int frameCounter;
    public static int stateTime;
    public static int loadProgress;
    public static int loadTotal;
    public static int loadingMode;
    public static int nextState;
    public static int loadingScreenType;
    public static boolean loadingDone;
    public static boolean loadingVisible;
    public static boolean clearLoadingBackground;
    public static String loadingHint;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int targetIndex = -1;
    public static int targetValue = -1;
    public static boolean menuInputReady = true;
    public static boolean popupVisible = false;
    public static boolean dialogAnswered = false;
    public static int menuScroll;
    public static int dialogId;
    public static int dialogChoice;
    public static int menuFirstVisible;
    public static int[] menuSelections = new int[8];
    public static int[] menuItems = new int[20];
    public static int menuIndex;
    public static int menuItemCount;
    public static int subState;
    public static final int[] mainMenuIds = {70, 42, 41, 44, 48, 49, 51, 54};
    static short[] spriteOffsets;
    static short[] spriteValues;
    static int pendingSound;
    public static int stateFlags;
    public static boolean rowContinues;
    public static byte[] collisionMap;
    public static byte[] collisionBuffer;
    public static boolean secondCheatEnabled;
    public static boolean firstCheatEnabled;
    public static int firstCheatProgress;
    public static int[] firstCheatKeys;
    public static int secondCheatProgress;
    public static int[] secondCheatKeys;
    public static int unlockAllProgress;
    public static int[] unlockAllKeys;
    public static int unlockNextProgress;
    public static int[] unlockNextKeys;
    public static int textScroll;
    public static boolean menuBuilt;
    public static int currentLevel;
    public static Image[] images;
    public static SpriteSheet[] sprites;
    public static SpriteSheet tileSprite;
    public static byte[] tileTypes;
    public static Sprite bonusAnim;
    public static String messageText;
    public static int textHeight;
    public static boolean regionStarted;
    public static int[] region;
    public static boolean regionSplit;
    public static int splitX;
    public static int splitY;
    public static int splitTop;
    public static boolean saveRequested;
    public static boolean restartMusic;
    public static int displayedScore;
    public static int score;
    public static boolean bloodEnabled;
    public static boolean levelActive;
    public static short[] layoutData;
    public static boolean debugRegion;
    public static Sprite logoAnim;
    public static int selectedLevel;
    public static Player player;
    public static int gameProgress;
    public static boolean specialLevelActive;
    public static byte[] saveData;
    public static short[] textLines;
    static boolean menuDirty;

    private static void buildCollisionMap()
    {
      int width = mapWidth;
      int height = mapHeight;
      collisionBuffer = new byte[(height + 1) * (width + 1)];

      int unusedIndex = 0;
      for (int col = 0; col < width; col++)
      {
        for (int row = 0; row < height; row++)
        {
          int tile = Sprite.getTile(1, col, row);
          // Tile 255 is read as an empty cell, type 0, and never indexes tileTypes.
          byte type = tile == 255 ? (byte) 0 : tileTypes[tile];
          byte value;

          // Type 15 becomes 0x10, the bit processOverlayTiles collects into a region. It has
          // neither bit of 0xC, so those cells never block masks 4 or 8.
          if (type == 15)
            value = 16;
          else if (type == 12)
            value = 64;
          else if (selectedLevel == 7 && type == 1)
            value = 13;
          else
            value = type;

          // Row-major, tileX + mapWidth * tileY, the same layout isSolidTile reads.
          collisionBuffer[row * width + col] = value;
        }
      }
      // The map is switched over only after every cell is written.
      collisionMap = collisionBuffer;
    }


    public static boolean isSolidAtPixel(int x, int y, int mask)
    {
      // Tiles are 8 pixels. Division truncates toward zero, so pixels -7..-1 fall in tile 0, not
      // tile -1.
      return isSolidTile(x / 8, y / 8, mask);
    }

    public static boolean isFreeTile(int tileX, int tileY)
    {
  
        // Free means bit 8 is clear. Off-map cells are never free, since 8 is inside 0xC.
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
        // True means clear. The name findLineObstacle does not flip the meaning.
        return findLineObstacle(fromX, fromY, toX, toY, mask, null);
    }

    /**
     * Returns true when no sampled point is solid. hitPoint, when given, gets the first solid
     * sample, or the start point if the line is clear.
     */
    public static boolean findLineObstacle(int fromX, int fromY, int toX, int toY, int mask, int[] hitPoint)
    {
      if (hitPoint != null)
      {
        hitPoint[0] = fromX;
        hitPoint[1] = fromY;
      }

      int dx = toX - fromX;
      int dy = toY - fromY;
      // One step per 8 pixels, plus one, so no sample skips a whole 8-pixel tile. For dx=20,
      // dy=-5: steps = max(2,0)+1 = 3 and stepX = 81920/3 = 27306, so the last sample lands at
      // fromX+19 because the division truncates.
      int steps = Math.max(Math.abs(dx) / 8, Math.abs(dy) / 8) + 1;
      // step along the line in 20.12 fixed point
      int stepX = (dx << 12) / steps;
      int stepY = (dy << 12) / steps;
      int x = fromX << 12;
      int y = fromY << 12;

      // The start point itself is never tested, because the position advances before each check.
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
      int offsetX = (Sprite.getLayerX(1) - margin);
      int offsetY = (Sprite.getLayerY(1) - margin);
      // rect is in screen pixels. Adding the layer-1 scroll and shifting by 3 gives tile indices.
      int left = ((rect[0] + offsetX) >> 3);
      int top = ((rect[1] + offsetY) >> 3);
      int right = ((rect[2] + offsetX) >> 3);
      int bottom = ((rect[3] + offsetY) >> 3);
      // Each ternary chain is max(0, min(mapWidth-1, v)), so the scan stays on the map even when
      // rect lies partly off screen.
      int startCol = 0 > (mapWidth - 1 < left ? mapWidth - 1 : left) ? 0 : mapWidth - 1 < left ? mapWidth - 1 : left;
      int startRow = 0 > (mapHeight - 1 < top ? mapHeight - 1 : top) ? 0 : mapHeight - 1 < top ? mapHeight - 1 : top;
      int endCol = 0 > (mapWidth - 1 < right ? mapWidth - 1 : right) ? 0 : mapWidth - 1 < right ? mapWidth - 1 : right;
      int endRow = 0 > (mapHeight - 1 < bottom ? mapHeight - 1 : bottom) ? 0 : mapHeight - 1 < bottom ? mapHeight - 1 : bottom;
      int width = mapWidth;
      for (int row = startRow; row <= endRow; row++)
      {
        int index = startCol + row * width;
        // rowContinues is true at each row start and goes false after a non-overlay cell. The
        // level 2 test below uses it to stop at a gap.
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
              // Flip flags move the draw and region origin by one tile, 8 pixels, on that axis.
              if ((flags & 0x1) != 0)
                flipX = 8;
              if ((flags & 0x2) != 0)
                flipY = 8;

              // regionStarted and region carry over between calls, so a new region needs
              // regionStarted reset first.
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
                // A cell left of the region and below its top starts a second block. The split
                // point is recorded and the scan stops there.
                if ((col << 3) - offsetX + flipX < region[0] && (row << 3) - offsetY + flipY > region[1])
                {
                  regionSplit = true;
                  splitX = region[0];
                  splitY = (row << 3) - offsetY + flipY;
                  splitTop = region[1];
                  return;
                }
                if ((!rowContinues) && (selectedLevel == 2) && (col << 3) - offsetX + flipX > region[0] && (row << 3) - offsetY + flipY == region[1])
                {
                  return;
                }

                rowContinues = true;
                // Only one side grows per cell. A cell left of the region moves the left edge. Any
                // other cell moves the right edge to its own right side.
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

            tileSprite.drawFrame(MathUtil.graphics, Sprite.getTile(1, col, row), (col << 3) - offsetX + flipX, (row << 3) - offsetY + flipY, flags);
          }
          index++;
        }
      }
    }

    /**
     * Levels not listed return 0.
     */
    private static int getLevelResource(int level)
    {
      int i = 0;
      switch (level)
      {
      case 1:
      case 8:
        i = 21;
        break;
      case 3:
      case 10:
        i = 23;
        break;
      case 4:
      case 12:
        i = 24;
        break;
      case 5:
      case 11:
      case 18:
        i = 25;
        break;
      case 2:
      case 14:
        i = 32;
        break;
      case 19:
        i = 26;
        break;
      default:
        break;
      }

      return i;
    }

    private static boolean checkToggleCheats(){
      int key = MathUtil.getKeyPressed();

      // Key -1 means no key this frame, so progress survives idle frames. A wrong key resets
      // progress to 0 without being counted as the first key. With keys {1,2,3}, the input 1,1,2,3
      // fails.
      if (key == firstCheatKeys[firstCheatProgress])
      {
        firstCheatProgress++;
        if (firstCheatProgress == firstCheatKeys.length)
        {
          firstCheatProgress = 0;
          firstCheatEnabled = !firstCheatEnabled;
          // Completing the first sequence returns at once, so the second sequence does not see
          // this key.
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
      int key = MathUtil.getKeyPressed();

      // Both sequences advance on the same key. A finished unlock-all returns before unlock-next
      // is checked.
      if (key == unlockAllKeys[unlockAllProgress])
      {
        unlockAllProgress++;
        if (unlockAllProgress == unlockAllKeys.length)
        {
          unlockAllProgress = 0;

          specialLevelActive = false;
          // Progress is raised from 0 so the menu treats a game as started.
          if (gameProgress == 0)
            gameProgress++;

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
          showMessage(getText(98));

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
          specialLevelActive = false;
          if (gameProgress == 0)
            gameProgress++;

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

          // When every flag is already set, nothing is saved or shown and the method returns
          // false. Its progress has already been reset.
          if (level >= 0)
          {
            saveGame();
            menuSelections[0] = 0;
            setMenuItems();

            messageText = getText(100);

            // level indexes TextIds.levelNames, so it must be one of the values set above.
            messageText = formatText(messageText, getText(TextIds.levelNames[level]));

            showMessage(messageText);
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


    /**
     * step 0 enters, 1 updates, 2 draws, 3 leaves, the same scheme as the other scenes.
     */
    private void runScoreScene(int step) throws Exception{
      if (step == 0)
      {
        setSoftKeys(-1, 4, true);

        if ((isInGameLevel()))
        {
          // bonusAnim exists only on levels 1..6, so the update and draw steps use the same check.
          bonusAnim = new Sprite(Player.spriteSheets[2], 44, 70);

          bonusAnim.setAnimation(17, -1);

          score += 100;
          // The score is capped at 999.
          if (score > 999)
          {
            score = 999;
          }

          displayedScore = score;
        }
        Player.slots[2] = player.items[1];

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
          changeState(4);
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

        sprites[9].drawFrame(MathUtil.graphics, 114, MathUtil.getScreenWidth() >> 1, 115, 0);

        drawLabel(3, 1, getText(181), MathUtil.getScreenWidth() >> 1, 55, 17);
        drawLabel(2, 0, getText(TextIds.levelNames[currentLevel]), MathUtil.getScreenWidth() >> 1, 40, 17);

        if ((isInGameLevel()))
        {
          bonusAnim.draw();

          drawLabel(2, 2, "x 100", 74, 70, 3);
        }

        // Bit 0x100 of the clock flips every 256 ms and blinks the prompt.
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

    /**
     * True only for levels 1 through 6.
     */
    private static boolean isInGameLevel()
    {
      if ((currentLevel > 0) && (currentLevel < 7))
        return true;
      return false;
    }

    private static void runStartupScene(int step) throws Exception{
      if (step == 0)
      {
        initGame();
        initResources();

        MathUtil.loadTextPack("/1", 0, 1);
        MathUtil.setEncoding("UTF-8");

        images = new Image[2];
        sprites = new SpriteSheet[17];

        setSoundFlag(false);

        menuBuilt = false;
      }
      else if (step == 1)
      {
        changeState(2);
      }
    }

    private void runMapScene(int i)
            throws Exception
    {
      if (i == 0)
      {
        MathUtil.openPack("/4");

        sprites[0] = loadSprite(0, 1, true, true);
        sprites[1] = loadSprite(1, 1, true, true);

        MathUtil.closePack();

		// A language pack that fails to load is ignored, so startup continues.
		try
		{
        	MathUtil.loadLanguagePack((new StringBuffer()).append("/").append(MathUtil.getLanguageCode(saveData[0])).toString(), 1, 0);
		} 
		catch (Exception ex)
		{
		}

        MathUtil.openPack("/2");

        sprites[2] = loadSprite(2, 7, false, false);

        short[] charMap = (short[])MathUtil.readPackObject(0);
        sprites[2].setCharMap(charMap);

        MathUtil.closePack();

        logoAnim = new Sprite(sprites[0], 0, 0);
        logoAnim.setAnimation(0, -1);
        // Subtraction binds before >>, so y = (screenHeight - frameHeight) / 2.
        logoAnim.setPosition(MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() - sprites[0].getFrameHeight(0) >> 1);

        // subState later holds 33 or 66, so each text page is wrapped only once when it first
        // shows.
        subState = 0;

        String hasBlood = "";
        try
        {
          // Blood is on only when the application property is exactly "1". A null property leaves
          // bloodEnabled unchanged.
          hasBlood = ((MIDlet)GloftFAR2.instance).getAppProperty("HAS-BLOOD");
        }
        catch (Exception localException)
        {
          bloodEnabled = false;
        }

        if ((hasBlood != null) && (hasBlood.compareTo("1") == 0))
        {
          bloodEnabled = true;
        }
      }
      else if (i == 1)
      {
        // Timeline in stateTime: logo until 5200, first text page until 8400, then scrolling text,
        // then loading state 4 at 18600.
        if (stateTime > 18600)
        {
          nextState = 3;

          loadingScreenType = 0;
          loadingMode = 0;

          changeState(4);
        }
        else if (stateTime > 8200)
        {
          // Scrolls 12 pixels per 5200 past 8200. At stateTime 13500 this gives 5300/5200 = 1, so
          // textScroll is 12.
          textScroll = ((stateTime - 8200) / 5200);
          textScroll *= 12;
        }
      }
      else if (i == 2)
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

              sprites[2].prepareText(messageText);
              textHeight = sprites[2].textHeight;

              textLines = sprites[2].wrapText(messageText, MathUtil.getScreenWidth() - 5);
            }

            sprites[1].drawFrame(MathUtil.graphics, 0, MathUtil.getScreenWidth() >> 1, 39, 0);

            sprites[2].setPalette(1);

            sprites[2].drawWrappedText(MathUtil.graphics, messageText, textLines, MathUtil.getScreenWidth() >> 1, 99, 0, 9999, 3);
          }
          else
          {
            MathUtil.setColor(-16777216);
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

            if (subState != 66)
            {
              subState = 66;

              messageText = getText(142);
              sprites[2].prepareText(messageText);

              textHeight = sprites[2].textHeight;

              textLines = sprites[2].wrapText(messageText, MathUtil.getScreenWidth() - 30);
            }

            sprites[2].setPalette(1);
            sprites[2].drawWrappedText(MathUtil.graphics, messageText, textLines, MathUtil.getScreenWidth() >> 1, MathUtil.getScreenHeight() >> 1, textScroll, 12, 3);
          }

        }

      }
      else if (i == 3)
      {
        logoAnim = null;
        sprites[0] = null;
        sprites[1] = null;
      }

    }

    private void runBattleScene(int i)
            throws Exception
    {
      if (i == 0)
      {
        stateFlags |= 2;

        setSoftKeys(-1, -1, false);

        setupScreen(loadingMode);

        stopMusic(0);
        stopMusic(1);

        if (loadingScreenType == 0)
        {
          // The splash image is loaded once and kept in images[0]. The title and menu scenes draw
          // it too.
          if (images[0] == null)
          {
            MathUtil.openPack("/5");

            byte[] imageData = MathUtil.readPackBytes(0);
            images[0] = Image.createImage(imageData, 0, imageData.length);
            MathUtil.closePack();
          }
        }
        else if (loadingScreenType == 1)
        {
          loadingHint = sprites[2].fitText(getText(TextIds.levelHints[selectedLevel]), 100);
        }
        else if (loadingScreenType == 3)
        {
          // The tip id is offset by 168 to index TextIds.tips, so the range must match that
          // table's length.
          int tipIndex = MathUtil.randomInt(168, 179);

          int textId = TextIds.tips[(tipIndex - 168)];

          loadingHint = sprites[2].fitText(getText(textId), 100);
        }
      }
      else if (i == 3)
      {
        // Leaving presets tip-style loading in mode 4 for the next load.
        loadingScreenType = 3;
        loadingMode = 4;
      }
      else if (i == 1)
      {
        Object first = null;
        Object second = null;
        Object third = null;
        Object fourth = null;

        loadStep();

        if (loadingDone)
        {
          onLoadingDone();
        }
      }
      else if ((i == 2) && (loadingVisible))
      {
        MathUtil.setClip(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());

        if (loadingScreenType == 0)
        {
          MathUtil.graphics.drawImage(images[0], 0, 0, 0);
        }
        else
        {
          if (clearLoadingBackground)
          {
            MathUtil.setColor(0);
            MathUtil.fillRect(0, 0, MathUtil.getScreenWidth(), MathUtil.getScreenHeight());
          }

          sprites[9].drawFrameTransformed(MathUtil.graphics, 29, MathUtil.getScreenWidth() >> 1, (MathUtil.getScreenHeight() >> 1) + 0, 0, 0, 0);
          if (loadingScreenType != 3)
          {
            drawLabel(3, 0, getText(TextIds.levelNames[selectedLevel]), MathUtil.getScreenWidth() >> 1, 16, 33);
          }

          drawLabel(2, 0, loadingHint, MathUtil.getScreenWidth() - 100 >> 1, 20, 20);

          if (loadingDone)
          {
            // The prompt shows on 14 of every 20 frames.
            if (frameCounter % 20 > 5)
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

        // The bar is hidden once loading is done.
        if ((!loadingVisible) || (loadingDone))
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
          // loadTotal must be non-zero. Multiplying first keeps precision: 3 of 8 gives 115*3/8 =
          // 43 pixels.
          MathUtil.graphics.fillRect(barX + 1, barY + 1, 115 * loadProgress / loadTotal, 4);
        }
        else
        {
          MathUtil.setColor(16777215);
          MathUtil.drawRect(32, 100, 64, 5);

          int fill = 64 * loadProgress / loadTotal;

          // fill is capped at the 64-pixel outline. The inner width is fill-2 so it stays inside
          // the border.
          if (fill > 64)
          {
            fill = 64;
          }

          MathUtil.setColor(16711680);
          MathUtil.fillRect(32 + 1, 100 + 1, fill - 2, 4);
        }
      }
    }

    private static void runTitleScene(int i) throws Exception
    {
      if (i == 0)
      {
        setSoftKeys(-1, -1, false);

        // The sound question is asked only when arriving from state 4 or 16.
        if (previousState == 4 || previousState == 16)
        {
          openDialog(24, 0, false);
        }
      }
      else if (i == 1)
      {
        if (dialogAnswered)
        {
          dialogAnswered = false;

          if (dialogId == 24)
          {
            // Choice 1 turns sound on, stores option 1 and starts the music.
            if (dialogChoice == 1)
            {
              setSoundFlag(true);
              setOption(1, 1);

              playMusic(0, 0, true);
            }
            else
            {
              setSoundFlag(false);
              setOption(1, 0);
            }
          }
        }

        int key;
        // Keys 5 and 11 open the menu at its first entry.
        if (((key = MathUtil.getKeyPressed()) == 5) || (key == 11))
        {
          menuSelections[0] = 0;
          changeState(6);
        }
      }
      else if (i == 2)
      {
        MathUtil.graphics.drawImage(images[0], 0, 0, 0);

        if ((!popupVisible) && ((System.currentTimeMillis() & 0x200L) != 0L))
        {
          drawLabel(3, 2, getText(34), MathUtil.getScreenWidth() >> 1, ScreenLayout.promptY, 3);
        }
      }
    }

    private void runMenuScene(int i)
            throws Exception
    {
      if (i == 0)
      {
        MathUtil.resetKeys();

        menuInputReady = false;

        levelActive = false;

        saveRequested = false;

        setSoftKeys(-1, 0, false);
        Sprite.loadMap("/3", 0);
        playMusic(0, 0, true);

        setMenuItems();

        if (restartMusic)
        {
          playMusic(0, 0, true);
          restartMusic = false;
        }

      }
      else if (i == 3)
      {
        menuInputReady = true;
        // The menu reopens on the entry that was last selected.
        menuSelections[0] = menuIndex;
      }
      else if (i == 1)
      {
        // Any key sets menuInputReady, which makes confirm keys count.
        if (MathUtil.getLastKey() != -1)
          menuInputReady = true;

        int key;
        if (dialogAnswered)
        {
          dialogAnswered = false;

          if (dialogId == 35 && dialogChoice == 1)
          {
            MathUtil.quit();
            return;
          }
          if (dialogId == 38 && dialogChoice == 1)
          {
            menuSelections[6] = 1;
            subState = 0;

            changeState(14);
          }
          else
          {
            menuDirty = true;
          }

        }
        else
        {
          // A finished unlock sequence uses up the frame, so the selection does not move.
          if (checkUnlockSequence())
          {
            return;
          }
          moveSelection();

          // ignore confirm keys until input has been released once
          if ((((key = MathUtil.getKeyPressed()) == 18) || (key == 19) || (key == 11) || (key == 18)) && !menuInputReady)
          {
            key = -1;
          }

          if (key == 18 || key == 5 || key == 11)
          {
            // The low 28 bits of a menu entry are its item id. The high bits are masked off before
            // comparing.
            if ((menuItems[menuIndex] & 0xFFFFFFF) == 42)
            {
              // With no progress, a new game starts straight away. Otherwise dialog 38 asks first.
              if (gameProgress == 0)
              {
                menuSelections[6] = 1;
                subState = 1;

                changeState(14);
              }
              else
              {
                openDialog(38, 0, true);
              }
            }
            else if ((menuItems[menuIndex] & 0xFFFFFFF) == 70)
            {
              selectedLevel = getSelectedLevel();

              levelActive = false;
              loadingScreenType = 1;

              if (selectedLevel == 6)
              {
                specialLevelActive = true;
              }
              else
              {
                specialLevelActive = false;
              }

              // Seeding from the frame counter makes each run depend on when play was chosen.
              MathUtil.setRandomSeed(frameCounter);

              nextState = 17;
              loadingMode = 1;

              changeState(4);
            }
            else if ((menuItems[menuIndex] & 0xFFFFFFF) == 41)
            {
              menuSelections[5] = 0;
              changeState(7);
            }
            else if (((menuItems[menuIndex] & 0xFFFFFFF) != 44) && ((menuItems[menuIndex] & 0xFFFFFFF) != 45) && ((menuItems[menuIndex] & 0xFFFFFFF) != 46))
            {
              if ((menuItems[menuIndex] & 0xFFFFFFF) == 48)
              {
                menuSelections[1] = 0;
                changeState(8);
              }
              else if ((menuItems[menuIndex] & 0xFFFFFFF) == 49)
              {
                changeState(13);
              }
              else if ((menuItems[menuIndex] & 0xFFFFFFF) == 51)
              {
                changeState(18);
              }
              else if ((menuItems[menuIndex] & 0xFFFFFFF) == 54)
              {
                openDialog(35, 0, true);
              }
            }
            else
            {
              changeState(24);
            }

          }

        }

      }
      else if (i == 2)
      {
        int unusedCount = 0;

        boolean profileChanged = PlayerProfile.hasChanged();

        // The background is redrawn only when something changed. The list is drawn every frame.
        if ((menuDirty) || (profileChanged) || (MathUtil.needsRepaint))
        {
          MathUtil.graphics.drawImage(images[0], 0, 0, 0);

          if (!popupVisible)
          {
            sprites[3].setPalette(0);

            sprites[3].drawText(MathUtil.graphics, getText(39), MathUtil.getScreenWidth() >> 1, 15, 3);

            sprites[9].drawFrame(MathUtil.graphics, 71, MathUtil.getScreenWidth() >> 1, 65, 0);

            drawMenuHeader(MathUtil.graphics, 70);
          }

          menuDirty = false;
        }

        if (!popupVisible)
        {
          drawMenuList(70);
        }
      }
    }
}
