import javax.microedition.lcdui.Graphics;

public final class GameScreen extends MathUtil implements Updatable,Renderable {

	public static int hudRowY;
	public static int cursor;
	public static int menuSubState;
	public static int menuIndex2;
	public static boolean awaitingInput;
	public static boolean clearBackground;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static String hintText;
	public static int optionDefault;
	public static int[] flags = new int[8];
	public static int selectedIndex;
	public static int scrollOffset;
	public static int itemCount;
	public static int grenadeCount;
	public static int loadedCount;
	public static int bestTime = 9999;
	public static final int[] barWidthTable;
	public static final int[] ammoColors;
	public static final int[] mainMenuItems;
	public static final int[] initialStates;
	
	// track id of the looping background music, or -1
	static int cachedWidth;
	// countdown before the background music is played again
	static int cachedHeight;
	public static boolean sfxEnabled;

	static int cinematicCount;
	static short[] cinematicIds;
	static byte[] spriteY;
	static int entryCount;
	static short[] spriteFrame;
	static byte[] cinematicData;
	static boolean[] trackActive;
	static short[] frameCounters;
	static byte[] spriteHeight;
	static byte[] trackFlags;
	static short[] charMap;
	static short[] glyphWidths;
	static short[] bonusShorts;
	static int[] deltaX;
	static int[] deltaY;
	static Unit[] enemies;
	static Unit[] bullets;
	static int animFrame;
	static int animDelay;
	static boolean bossActive;
	
	
	static Unit primaryUnit;
	static Unit focusedObject;
	static short[] playedCueKeys;
	
	public static boolean needsReload;
	public static Sprite2[] hudSprites;
	public static String dialogTitle;
	public static boolean clearScreenFlag;
	public static int maxHealth;
	public static int displayScore;
	public static int currentScore;
	public static int currentTrack;
	public static int hudY;
	public static int bestScore;
	public static int cinematicState;
	public static int levelIndex;
	public static Unit player;
	public static int difficulty;
	public static boolean inTransition;
	public static byte[] saveData;
	public static int hudOffsetX;
	public static String currentMessage;
	public static short[] hudTextWidths;
	public static int hudOffsetY;
	static boolean paging;
	static int[] pageStack;
	static boolean cinematicPlaying;
	public static int fadeStep;
	public static int fadeTarget2;

	private static void loadSaveData() throws Exception
	{
		int found;

		saveData = MathUtil.loadRecord("FarCry2_v012");
		if (saveData == null)
		{
			// With no record yet, defaults are built and written; the check below on saveData[0]
			// needs initState to have filled saveData.
			initState();
			inTransition = true;
			saveState();
		}
		else
		{
			Sprite.setVolume(saveData[2]);
			if (!inTransition)
			{
				// Saved ints are big-endian: score at 24-27, weapon state at 41-44, best score at
				// 45-48, max health at 60-63; difficulty is byte 8 and volume byte 2.
				int varScore = (saveData[24] & 0xFF) << 24 | (saveData[25] & 0xFF) << 16 | (saveData[26] & 0xFF) << 8 | saveData[27] & 0xFF;
				displayScore = currentScore = varScore;
				int varTemp = (saveData[41] & 0xFF) << 24 | (saveData[42] & 0xFF) << 16 | (saveData[43] & 0xFF) << 8 | saveData[44] & 0xFF;
				unpackWeaponState(varTemp);
				varTemp = (saveData[45] & 0xFF) << 24 | (saveData[46] & 0xFF) << 16 | (saveData[47] & 0xFF) << 8 | saveData[48] & 0xFF;
				hudY = bestScore = varTemp;
				difficulty = saveData[8];
				varTemp = (saveData[60] & 0xFF) << 24 | (saveData[61] & 0xFF) << 16 | (saveData[62] & 0xFF) << 8 | saveData[63] & 0xFF;
				maxHealth = varTemp;
			}
		}
		// A stored byte 0 that is not one of initialStates is reset to initialStates[0].
		found = 0;
		for (int i = 0; i < initialStates.length; i++)
		{
			if (initialStates[i] == saveData[0])
			{
				found = 1;
				break;
			}
		}
		if (found == 0)
		{
			saveData[0] = (byte) initialStates[0];
		}

	}

	private static void writeSaveByte(int index, int value)
	{
		byte[] save;

		// Index 1 only changes the in-memory flag; nothing is written.
		if (index == 1)
		{
			sfxEnabled = value == 1;
			return;
		}

		save = MathUtil.loadRecord("FarCry2_v012");
		// A missing record or one not 69 bytes long is rebuilt from defaults and the value is not
		// written.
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
	
	private static void refreshWeaponHud() throws Exception
	{
		if (player == null)
		{
			return;
		}
		int weaponState;
		
		weaponState = (saveData[41] & 0xFF) << 24 | (saveData[42] & 0xFF) << 16 | (saveData[43] & 0xFF) << 8 | saveData[44] & 0xFF;
		unpackWeaponState(weaponState);
		player.weaponInfo[2] = Unit.ammoLeft[player.weaponInfo[0]];
		
		if (player.weaponInfo[2] <= 0)
		{
			player.onWeaponEmpty();
		}
		player.grenadeInfo[1] = Unit.ammoLeft[2];
		if (player.grenadeInfo[1] > 0)
		{
			player.grenadeInfo[4] = 0;
			player.grenadeInfo[3] = 0;
		}
	}

	private static void rebuildSaveData()
	{
		try
		{
			// Keeps the first 7 bytes of the current save across the reset; all later fields
			// return to defaults.
			byte[] backup = new byte[7];
			for (int i = 0; i < 7; i++)
			{
				backup[i] = saveData[i];
			}
			initState();
			for (int i = 0; i < 7; i++)
			{
				saveData[i] = backup[i];
			}
			// saveState runs with inTransition true, then it is cleared so loadSaveData reads the
			// fields back. Any exception is dropped.
			inTransition = true;
			saveState();
			inTransition = false;
			loadSaveData();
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
		// -1 means no state. A packed value always has its low 4 bits zero, so it can never equal
		// -1.
		int packed = -1;
		if (Unit.ammoLeft != null && player != null && player.weaponInfo != null)
		{
			// Stores the current clip back first so the active weapon's count is packed too.
			Unit.ammoLeft[ player.weaponInfo[0] ] = player.weaponInfo[2];
			// Layout: ammoLeft[5] << 21 | ammoLeft[2] << 8 | ammoLeft[8] << 4, with bits 0-3 and
			// 12-20 zero. For 30, 3 and 5 this gives 62914560 + 768 + 80 = 62915408. Grenade and
			// sniper counts must fit in 4 bits (0-15) or they spill into the next field.
			int ak47 = Unit.ammoLeft[5] << 9;
			ak47 = ak47 << 4 | Unit.ammoLeft[2];
			ak47 = ak47 << 4 | Unit.ammoLeft[8];
			ak47 = ak47 << 4;
			packed = ak47;
		}
		return packed;
	}

	private static void unpackWeaponState(int packed)
	{
		if (player == null || packed == -1)
		{
			return;
		}
		new StringBuffer().append("Ammo = ").append(packed);

		// Shifts mirror packWeaponState: 4, 4, then 4 + 9 = 21 for the AK47 field.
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

	private static void drawLabel(int spriteIndex, int frame, String text, int x, int y, int anchor)
	{
		if (paging)
		{
			// In paging mode frame indexes pageStack for a colour instead of selecting a sprite
			// animation.
			setColor(pageStack[frame]);
			drawText(text, x, y, anchor);
		}
		else
		{
			hudSprites[spriteIndex].setAnimation(frame);
			hudSprites[spriteIndex].drawString(graphics, text, x, y, anchor);
		}
	}
	
	private static void drawHudSprite(int spriteIndex, int frame, int x, int y, int anchor)
	{
		hudSprites[spriteIndex].setAnimation(frame);
		hudSprites[spriteIndex].drawList(graphics, currentMessage, hudTextWidths, x, y, hudOffsetX, hudOffsetY, anchor);
	}

	private static void clearScreen(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, MathUtil.getWidth(), MathUtil.getHeight());
	}
	
	private static void clearOverlayScreen(Graphics graphics)
	{
		fadeTarget2--;
		clearScreen(graphics);
		fadeTarget2 = 0;
		fadeStep = -1;
	}

	private static void drawOverlayByMode(Graphics graphics)
	{
		switch (fadeStep)
		{
		// Mode 0 lasts one frame, mode 1 clears every frame, modes 5 and 6 clear once and then
		// end.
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

	private static void drawHealthBar(int hp, int maxHp)
	{
		int barWidth = 40;
		int barHeight = 8;
		int barX = 44;
		int barY = 15;
		
		setColor(0x000000);
		fillRect(barX, barY, barWidth, barHeight);
		setColor(0x00FF00);
		// Fill width is 40 * hp / maxHp: hp 30 of 120 gives 10 pixels. maxHp must be above 0, and
		// hp above maxHp draws past the outline.
		fillRect(barX, barY, (barWidth * hp) / maxHp, barHeight);
		setColor(0xFFFFFF);
		drawRect(barX, barY, barWidth, barHeight);
	}
	
	private static void initShadowTables()
	{
		int[] shadowA = new int[625];
		int[] shadowPixels = new int[6400];
		int[] shadowB = new int[625];

		int idx = 0;
		for (int y = 0; y < 25; y++)
		{
			for (int x = 0; x < 25; x++)
			{
				shadowB[idx] = 0x11000000;
				shadowA[idx++] = 0x99000000;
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
	private static void drawHudFrame(int left, int top)
	{
		if (clearScreenFlag)
		{
			clearScreenFlag = false;
			setColor(0xFFFFFF);
			fillRect(0, 0, MathUtil.getWidth(), 98);
		}
		if (Unit.dead)
		{
			hudSprites[9].draw(graphics, 102, left, top, 0);
		}
		else
		{
			long time = System.currentTimeMillis();
			// Bit 512 of the clock flips every 512 ms, so the sprite blinks with a period of about
			// 1 second.
			if ((time & 512) != 0)
			{
				hudSprites[9].draw(graphics, 103, left, top, 0);
			}
		}

		if (!Unit.flagI)
		{
			int offset = saveData[0] == 10 ? 5 : 16;
			hudSprites[3].drawText(graphics, getText(247), 87 + offset, 89, 3);
		}
	}
	
	public static void flashScreen(int color, int duration)
	{
		setQuality(0, 4);
	}
	
	private static void updateSpriteOffsets()
	{
		Unit unit = Unit.tail;
		int offsetX = Sprite.getOffsetX(1);
		int offsetY = Sprite.getOffsetY(1);
		while(unit != null)
		{
			// history holds world coordinates; subtracting the layer 1 offset gives screen bounds
			// for each unit from tail along next.
			unit.bounds[0] = unit.history[0] - offsetX;
			unit.bounds[1] = unit.history[1] - offsetY;
			unit.bounds[2] = unit.history[2] - offsetX;
			unit.bounds[3] = unit.history[3] - offsetY;
			unit = unit.next;
		}
	}

	private static void setSoundFlag(boolean enabled)
	{
		saveData[1] = (byte) (enabled ? 1 : 0);
	}

	private static boolean isSoundEnabled()
	{
		return sfxEnabled;
	}

	static void playCinematicTrack(int channel, int trackId, boolean loop)
	{
		playTrackWithLoops(channel, trackId, loop, 3);
	}

	static void playTrackWithLoops(int channel, int trackId, boolean loopState, int loopID)
	{

		// Track 8 is never played.
		if (trackId == 8)
		{
			return;
		}
		// only track 0 may loop
		if (trackId != 0)
		{
			loopState = false;
		}
		try
		{
			if (Sprite.isChannelBusy(1) || Sprite.isChannelBusy(0) )
			{
				return;
			}
		}
		catch (Exception ex)
		{
		}
		// currentTrack follows channel 0 except for track 2.
		if (channel == 0 && trackId != 2)
		{
			currentTrack = trackId;
		}
		try
		{
			if (isSoundEnabled())
			{
				Sprite.playSound(channel, trackId, loopState ? 0 : 1, 100, loopID);
				if (channel == 0)
				{
					cachedWidth = loopState ? trackId : -1;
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
		if (isSoundEnabled())
		{
			Sprite.stopChannel(channel);
			if (channel == 0)
			{
				cachedWidth = -1;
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
		// While the exit key is held the countdown keeps restarting at 1250, so it only runs down
		// after release.
		if (MathUtil.exitKeyHeld && (cachedWidth >= 0) && !needsReload)
		{
			cachedHeight = 1250;
		}
		if (cachedHeight > 0)
		{
			cachedHeight -= MathUtil.frameDelta;
			if (cachedHeight <= 0)
			{
				// Negative values open a 5000-unit window in which playback is retried each frame
				// until channel 0 reports busy; 0 means idle.
				cachedHeight = -5000;
				playCinematicTrack(0, cachedWidth, true);
			}
		}
		else if (cachedHeight < 0)
		{
			cachedHeight += MathUtil.frameDelta;
			if (cachedHeight >= 0)
			{
				cachedHeight = 0;
			}
			else
			{
				try
				{
					if (Sprite.isChannelBusy(0))
					{
						cachedHeight = 0;
					}
					else
					{
						playCinematicTrack(0, cachedWidth, true);
					}
				}
				catch (Exception ex)
				{
				}
			}
		}
		Sprite.updateSound();
	}
	
	private static void setDisplayFlag(boolean displayed)
	{
		saveData[3] = (byte) (displayed ? 1 : 0);
	}

	private static boolean isDisplayFlag()
	{
		if (saveData[3] == 1)
		{
			return true;
		}
		return false;
	}
	
	public static void forwardToDisplay(int key)
	{
		// Keys are forwarded only while save byte 3 is 1.
		if (isDisplayFlag())
		{
			MathUtil.sendKey(key);
		}
	}

	/*
	 * Reads the cinematic table: the ids and track counts of all cinematics,
	 * then walks each track's script to record where every track starts.
	 */
	private static void loadCinematicTable(byte[] data)
	{
		entryCount = 0;
		short offset = 1;
			
		// Layout: byte 0 is the cinematic count, then per cinematic a little-endian 16-bit id and
		// one byte of track count. Bytes 0x34 0x12 give id 0x1234. Offsets are held in a short, so
		// the table must stay below 32768 bytes.
		cinematicCount = data[0] & 0xFF;
		cinematicIds = new short[cinematicCount];
		spriteY = new byte[cinematicCount];
		
		for (int i = 0; i < cinematicCount; i++)
		{
			int id = (data[offset + 1] & 0xFF) << 8 | data[offset] & 0xFF;
			cinematicIds[i] = (short) id;
			offset = (short) (offset + 2);
			spriteY[i] = data[offset++];
			entryCount += spriteY[i];
		}
		spriteFrame = new short[entryCount + 1];
		// Each track fills one slot in every per-track array, numbered across all cinematics in
		// order; spriteFrame has one extra slot so spriteFrame[entry + 1] always marks where a
		// track ends.
		trackActive = new boolean[entryCount];
		frameCounters = new short[entryCount];
		spriteHeight = new byte[entryCount];
		trackFlags = new byte[entryCount];
		charMap = new short[entryCount];
		glyphWidths = new short[entryCount];
		bonusShorts = new short[entryCount];
		deltaX = new int[entryCount];
		deltaY = new int[entryCount];
		enemies = new Unit[entryCount];
		bullets = new Unit[entryCount];
		
		cinematicData = data;
		int entry = 0;
		for (int cinematicIndex = 0; cinematicIndex < cinematicCount; cinematicIndex++)
		{
			for (int track = 0; track < spriteY[cinematicIndex]; track++)
			{
				spriteFrame[entry] = offset;
				byte kind = data[offset];
				spriteHeight[entry] = kind;
				trackFlags[entry] = data[offset + 1];
				short countPos = (short) (offset + 2);
				// Kinds 2 and 3 carry a 16-bit unit id between the flags byte and the script
				// count.
				if (kind == 2 || kind == 3)
				{
					countPos += 2;
				}
				short targetScriptCount = (short) ((data[countPos + 1] & 0xff) << 8 | data[countPos] & 0xff);
				offset = (short) (countPos + 2);
				
				for (int scriptPartIndex = 0; scriptPartIndex < targetScriptCount; scriptPartIndex++)
				{
					// Each script part starts with two bytes this walk does not read, then a step
					// count byte.
					offset = (short) (offset + 2);
					byte motionStepCount = data[offset++];
					for (int step = 0; step < motionStepCount; step++)
					{
						// Every opcode is followed by a fixed number of operand bytes. An opcode
						// missing from this switch is taken to have none, so a new command must be
						// added here or every later track start will be misplaced.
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
		// End sentinel for the last track.
		spriteFrame[entryCount] = offset;
	}

	private static void setTrackState(int entry, boolean on)
	{
		// Any unit bound to this entry gets event 23 before the slot is rebound.
		clearTrackObject(entry);
		// The track is marked active whatever "on" is; "on" only sets or clears bit 2 of the
		// flags.
		trackActive[entry] = true;
		frameCounters[entry] = -1;
		charMap[entry] = -1;
		bonusShorts[entry] = spriteFrame[entry + 1];
		deltaX[entry] = 0;
		deltaY[entry] = 0;
		// Skips the kind and flags bytes.
		int offset = spriteFrame[entry] + 2;
		switch (spriteHeight[entry])
		{
		case 2:
			short id = (short) ((cinematicData[offset + 1] & 0xFF) << 8 | cinematicData[offset] & 0xFF);
			offset += 2;
			Unit unit;
			if ((unit = Unit.findById(id)) != null)
			{
				enemies[entry] = unit;
				if (unit.kind == 0 || unit.kind == 3 || unit.kind == 1 || unit.kind == 2 || unit.kind == 6 || unit.kind == 14 || unit.kind == 11 || unit.kind == 5 || unit.kind == 7)
				{
					unit.handleEvent(22, -1);
				}
			}
			break;
		case 3:
			id = (short) ((cinematicData[offset + 1] & 0xFF) << 8 | cinematicData[offset] & 0xFF);
			offset += 2;
			Unit.create(new int[]{2, entry, 0, 0, 0, id});
			break;
		}
		// Skips the script count, so glyphWidths holds the position of the first script part and
		// bonusShorts the end of the track.
		offset += 2;
		glyphWidths[entry] = (short) offset;
		if (on)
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
		trackActive[entry] = false;
		Unit obj = enemies[entry];
		if (obj != null)
		{
			obj.handleEvent(23, -1);
		}
		enemies[entry] = null;
		bullets[entry] = null;
	}

	private static void clearTrackFlag(int entry)
	{
		trackFlags[entry] &= ~2;
	}

	private static void stopAllCinematics()
	{
		if (cinematicState == 2)
		{
			deactivateCinematics();
		}
		// Clears every track, not only the last started range.
		for (int entry = 0; entry < entryCount; entry++)
		{
			clearTrackObject(entry);
		}
	}

	private static boolean stopCinematicByKey(int key, int mode)
	{
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == key)
			{
				setCinematicLoopState(i, mode);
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

	private static void setCinematicLoopState(int index, int mode)
	{
		// Cue keys are (levelIndex << 8) + index + 1, never 0 for non-negative inputs, so 0 can
		// mark a free slot. Level 3, index 4 gives 773. Keys are stored as shorts, so levelIndex
		// must stay below 128.
		int cue = (levelIndex << 8) + index + 1;
		int slot = 0;
		while (slot < 128 && playedCueKeys[slot] != 0 && !bossActive)
		{
			if (cue == playedCueKeys[slot])
			{
				bossActive = true;
			}
			slot++;
		}
		// Only unseen cues are recorded; when all 128 slots are used, new cues are not stored.
		if (!bossActive)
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
		// The tracks of cinematic i start at the sum of the track counts before it: counts {2, 3,
		// 1} put index 2 at entry 5 with one track.
		int startIndex = 0;
		int i = 0;
		while (i < index)
		{
			startIndex += spriteY[i];
			i++;
		}
		animDelay = startIndex;
		animFrame = spriteY[index];
		i = 0;
		while (i < animFrame)
		{
			// Mode 0 releases bound units, mode 1 marks tracks inactive and keeps them, mode 2
			// marks them active again; other modes leave tracks unchanged.
			switch (mode)
			{
			case 0:
				clearTrackObject(animDelay + i);
				break;

			case 1:
				trackActive[animDelay + i] = false;
				break;

			case 2:
				trackActive[animDelay + i] = true;
				break;
			}
			i++;
		}
	}

	private static void endCinematicTracks(int index)
	{
		int startIndex = 0;
		int j = 0;
		while (j < index)
		{
			startIndex += spriteY[j];
			j++;
		}
		j = 0;
		while (j < spriteY[index])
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
				
				// player must not be null here.
				if (player.params[22] == 1 || player.params[21] == 1)
				{
					player.clearCounters();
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
		setState(2);
		bossActive = false;
		int cue = (levelIndex << 8) + index + 1;
		int slot = 0;
		while (slot < 128 && playedCueKeys[slot] != 0 && !bossActive)
		{
			if (cue == playedCueKeys[slot])
			{
				bossActive = true;
			}
			slot++;
		}
		if (!bossActive)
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
			startIndex += spriteY[j];
			j++;
		}
		// Records the range that deactivateCinematics later clears.
		animDelay = startIndex;
		animFrame = spriteY[index];
		j = 0;
		while (j < animFrame)
		{
			setTrackState(animDelay + j, false);
			j++;
		}
	}

	private static void setCinematicState(int cinemaId, boolean on)
	{
		for (int i = 0; i < cinematicCount; i++)
		{
			if (cinematicIds[i] == cinemaId)
			{
				setCinematicTrackStates(i, on);
				break;
			}
		}
	}

	private static void setCinematicTrackStates(int index, boolean on)
	{
		int j;
		int offset = 0;
		j = 0;
		while (j < index)
		{
			offset += spriteY[j];
			j++;
		}
		j = 0;
		while (j < spriteY[index])
		{
			setTrackState(offset + j, on);
			j++;
		}
	}

	private static void deactivateCinematics()
	{
		cinematicPlaying = false;
		int j = 0;
		// Only the range of the last started cinematic is cleared.
		while (j < animFrame)
		{
			clearTrackObject(animDelay + j);
			j++;
		}
		setState(3);
	}
	
}
