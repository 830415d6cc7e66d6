import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements GameConstants, Layout {

	private static void drawMenuList(Graphics graphics, int centerY) {
		int iconX = -1;
		int iconY = -1;
		// Rows are 10 pixels apart and centred on centerY: with 5 visible rows the first is 20
		// above it.
		int rowY = centerY - (((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 10 >> 1);
		for (int row = 0; row < (itemCount < visibleCount ? itemCount : visibleCount); row++) {
			int index;
			// The modulo wraps the list so scrolling continues from the start. An empty menu draws
			// nothing because the loop bound is then 0.
			if ((index = (scrollOffset + row) % itemCount) >= 0) {
				// the low 28 bits hold the text id, the top bit marks a disabled entry
				String label = getText(menuItems[index] & 0xfffffff);
				sprites[3].measureString(label.toUpperCase());
				int labelWidth = Sprite.getMeasuredWidth();
				int highlightHeight = Sprite.getMeasuredHeight() + 3;
				// A disabled entry gets its own palette and no highlight, even when selected.
				if ((menuItems[index] & 0x80000000) == Integer.MIN_VALUE) {
					sprites[3].setPalette(3);
				} else if (row + scrollOffset == selectedItem) {
					sprites[3].setPalette(1);
					GameCanvas.setColor(2236962);
					GameCanvas.fillRect(5, 0 + rowY - (highlightHeight >> 1), 118, highlightHeight);
				} else {
					sprites[3].setPalette(5);
				}
				boolean scrolling = false;
				int spacing = sprites[3].charSpacing;
				// Only these three raw values scroll. A set top bit makes the comparison fail.
				if (menuItems[index] == 44 || menuItems[index] == 45 || menuItems[index] == 46) {
					scrolling = true;
					sprites[3].setPalette(2);
					if (menuItems[index] == 46) {
						sprites[3].charSpacing = spacing - 2;
					}
				}
				if (scrolling && labelWidth > 114) {
					// too wide for the row: scroll the text inside a clip
					GameCanvas.setClip(6, 0, 114, GameCanvas.getScreenHeight());
					// The offset is clamped to [screenWidth − 16 − labelWidth, 0]. Positive
					// textScroll values, such as the reset value 30, hold the text at its start.
					int offset = GameCanvas.min(0, GameCanvas.max(GameCanvas.getScreenWidth() - 16 - labelWidth, textScroll));
					sprites[3].drawString(graphics, label.toUpperCase(), 8 + offset, rowY, 6);
					GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
					textScroll -= 100 * GameCanvas.frameDelta >> 10;
					// Once the end of the label has passed, scrolling restarts at 30, pausing
					// before the next pass.
					if (2 + textScroll + labelWidth + 30 < 114) {
						textScroll = 30;
					}
				} else {
					sprites[3].drawString(graphics, label.toUpperCase(), GameCanvas.getScreenWidth() >> 1, rowY, 3);
				}
				// sprites[3] is shared by every row, so the spacing narrowed for item 46 must be
				// restored before the next label.
				sprites[3].charSpacing = spacing;
				if (Hud.isEnabled() && scrolling) {
					// Short labels put the icon at the row's right; longer ones move it 13 pixels
					// lower.
					if (labelWidth <= 65) {
						iconX = GameCanvas.getScreenWidth() - 30;
						iconY = rowY + 0;
					} else {
						iconX = GameCanvas.min(90, GameCanvas.getScreenWidth() - 30);
						iconY = rowY + 13;
					}
				}
			}
			rowY += 10;
		}
		// Only the icon position of the last scrolling row is kept, and it is drawn once after the
		// rows. A value of −1 means there is none.
		if (iconX != -1 || iconY != -1) {
			Hud.drawImage(graphics, icons[1], iconX, iconY, 6);
		}
	}

	private static void drawMenuArrows(int centerY) {
		int topY = centerY - (((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 10 >> 1);
		int bob = 14 + GameCanvas.fixedToInt(1 * GameCanvas.sin(animationTick >> 1));
		sprites[9].paintFrame(GameCanvas.screenGraphics, 76, GameCanvas.getScreenWidth() >> 1, topY - arrowOffset, 0);
		sprites[9].paintFrame(GameCanvas.screenGraphics, 72, GameCanvas.getScreenWidth() >> 1, topY - bob, 0);
		int bottomY = topY + 10 * (itemCount < visibleCount ? itemCount : visibleCount);
		bottomY -= 10;
		sprites[9].paintFrame(GameCanvas.screenGraphics, 74, GameCanvas.getScreenWidth() >> 1, bottomY + arrowOffset, 0);
		sprites[9].paintFrame(GameCanvas.screenGraphics, 65, GameCanvas.getScreenWidth() >> 1, bottomY + bob, 0);
		// arrowOffset keeps this frame's bob, so frames 76 and 74 are drawn at the previous
		// frame's offset. Its start value 9999 puts them far off screen on the first call.
		arrowOffset = bob;
	}

	private static void drawCompactMenuList(Graphics graphics, int centerY) {
		sprites[2].setPalette(0);
		sprites[9].paintFrame(GameCanvas.screenGraphics, 117, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
		// Rows are 12 pixels apart, so (n − 1)·6 is half their span and centres them on centerY.
		int rowY = centerY - ((itemCount < visibleCount ? itemCount : visibleCount) - 1) * 6;
		for (int row = 0; row < (itemCount < visibleCount ? itemCount : visibleCount); row++) {
			int index;
			if ((index = (scrollOffset + row) % itemCount) >= 0) {
				String label = getText(menuItems[index] & 0xfffffff);
				sprites[2].measureString(label.toUpperCase());
				int labelHeight = Sprite.getMeasuredHeight();
				if (row + scrollOffset == selectedItem) {
					sprites[9].paintFrame(GameCanvas.screenGraphics, 32, GameCanvas.getScreenWidth() >> 1, rowY - (labelHeight >> 1) + 5, 0);
				}
				sprites[2].drawString(graphics, label.toUpperCase(), 37, rowY, 3);
			}
			rowY += 12;
		}
		// Steps back to the last drawn row for the lower arrow.
		rowY -= 12;
		int bob = 8 + GameCanvas.fixedToInt(1 * GameCanvas.sin(animationTick >> 1));
		sprites[9].paintFrame(GameCanvas.screenGraphics, 110, 37, rowY + bob, 0);
		int shown = itemCount < visibleCount ? itemCount : visibleCount;
		sprites[9].paintFrame(GameCanvas.screenGraphics, 111, 37, centerY - (shown - 1) * 6 - bob, 0);
	}

	private static void drawChapterInfo(Graphics graphics) {
		sprites[3].setPalette(2);
		String title = sprites[3].wrapText(getText(LevelTexts.titleIds[selectedChapter]), 110);
		sprites[3].drawWrappedString(graphics, title, GameCanvas.getScreenWidth() >> 1, 30, 3);
		// Column 1 of chapterTable is a saveData index, or −1 for none. While that byte is 0, text
		// 60 replaces the description.
		if (chapterTable[selectedChapter][1] != -1 && saveData[chapterTable[selectedChapter][1]] == 0) {
			drawText(2, 0, sprites[2].wrapText(getText(60), 112), GameCanvas.getScreenWidth() >> 1, 80, 3);
			return;
		}
		drawText(2, 0, sprites[2].wrapText(getText(LevelTexts.descriptionIds[selectedChapter]), 112), Layout.LEFT_MARGIN, 35, 20);
	}

	private static void drawStats(Graphics graphics) {
		sprites[9].paintFrame(GameCanvas.screenGraphics, 28, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
		// The bar shows through a clip 31·progress/10 pixels wide: progress 10 shows 31 pixels, 5
		// shows 15.
		GameCanvas.setClip(28, 0, 31 * progress / 10, GameCanvas.getScreenHeight());
		sprites[9].paintFrame(GameCanvas.screenGraphics, 30, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
		GameCanvas.setClip(0, 0, GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight());
		sprites[3].setPalette(0);
		sprites[3].drawString(graphics, getText(68), GameCanvas.getScreenWidth() >> 1, 3, 3);
		displayedScore = score;
		drawText(2, 0, "" + displayedScore, GameCanvas.getScreenWidth() / 3, (GameCanvas.getScreenHeight() >> 1) - 24, 17);
		drawText(2, 0, "" + Unit.stats[5], 102, (GameCanvas.getScreenHeight() >> 1) + 17, 17);
		// With both bytes 0, stats[8] is shown only when positive; otherwise it is always shown.
		if (saveData[53] == 0 && saveData[28] == 0) {
			sprites[9].paintFrame(GameCanvas.screenGraphics, 107, GameCanvas.getScreenWidth() >> 1, GameCanvas.getScreenHeight() >> 1, 0);
			if (Unit.stats[8] > 0) {
				drawText(2, 0, "" + Unit.stats[8], 102, (GameCanvas.getScreenHeight() >> 1) + 40, 17);
				return;
			}
		} else {
			drawText(2, 0, "" + Unit.stats[8], 102, (GameCanvas.getScreenHeight() >> 1) + 40, 17);
		}
	}

	private static String formatWith(String pattern, String argument) {
		return format(pattern, new String[]{argument});
	}

	// replaces the placeholders %s0 .. %s9 with the matching argument
	public static String format(String pattern, String[] arguments) {
		String result = "";
		// 37 is '%' and 48 below is '0'. A pattern with no '%' is returned unchanged.
		if (pattern.indexOf(37) < 0) {
			return pattern;
		}
		int copyFrom = 0;
		int position = 0;
		do {
			// A '%' as the last character, or no further '%', ends the scan by copying the rest.
			if ((position = pattern.indexOf(37, position)) >= 0 && position != pattern.length() - 1) {
				if (pattern.charAt(position + 1) != 's') {
					new StringBuffer().append("Invalid string format pattern '").append(pattern).append("'");
				}
				int argumentIndex;
				// Only a digit two places after '%' is replaced; otherwise the scan moves on and
				// the text is kept. For example, "%s0 of %s1" with {"3", "5"} gives "3 of 5".
				if ((argumentIndex = pattern.charAt(position + 2) - 48) >= 0 && argumentIndex <= 9) {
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
		if ((text = GameCanvas.getString(id)) != null) {
			return text;
		}
		// Missing strings become "", so callers can uppercase and measure them without a null
		// check.
		return "";
	}

	public static final boolean hasFlag(int var0, int var1) {
		return (var0 & var1) != 0;
	}

	public static final int setFlags(int var0, int var1) {
		return var0 | var1;
	}

	public static final int clearFlags(int var0, int var1) {
		return var0 & ~var1;
	}

	public static boolean isDirectionHeld(int var0) {
		return checkDirectionKeys(var0);
	}

	public static boolean checkDirectionKeys(int direction) {
		switch (direction) {
			case 0:
				return GameCanvas.isKeyDown(1) || GameCanvas.isKeyDown(8);
			case 1:
				// Odd directions are diagonals: held when the keys of both neighbouring even
				// directions are down, or when a key of their own is.
				return GameCanvas.isKeyDown(1) && GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(9) || GameCanvas.isKeyDown(8) && GameCanvas.isKeyDown(12);
			case 2:
				return GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(12);
			case 3:
				return GameCanvas.isKeyDown(2) && GameCanvas.isKeyDown(4) || GameCanvas.isKeyDown(15) || GameCanvas.isKeyDown(14) && GameCanvas.isKeyDown(12);
			case 4:
				return GameCanvas.isKeyDown(2) || GameCanvas.isKeyDown(14);
			case 5:
				return GameCanvas.isKeyDown(2) && GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(13) || GameCanvas.isKeyDown(14) && GameCanvas.isKeyDown(10);
			case 6:
				return GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(10);
			case 7:
				return GameCanvas.isKeyDown(1) && GameCanvas.isKeyDown(3) || GameCanvas.isKeyDown(7) || GameCanvas.isKeyDown(8) && GameCanvas.isKeyDown(10);
			default:
				return false;
		}
	}

	// octagonal approximation of the vector length
	public static int approxDistance(int var0, int var1) {
		if (var0 < 0) {
			var0 = -var0;
		}

		if (var1 < 0) {
			var1 = -var1;
		}

		// The result is max + 0.3125·min, within a few percent of the true length: (300, 400)
		// gives 700 − 150 − 75 + 18 = 493 against 500.
		int var2 = GameCanvas.min(var0, var1);
		return var0 + var1 - (var2 >> 1) - (var2 >> 2) + (var2 >> 4);
	}

	public static boolean isWithin(int[] var0, int[] var1, int var2) {
		return isWithinRange(var0[0], var0[1], var1[0], var1[1], var2);
	}

	public static boolean isWithinRange(int var0, int var1, int var2, int var3, int var4) {
		return approxDistance(var0 - var2, var1 - var3) < var4;
	}

	public static final int[] subtractVectors(int[] var0, int[] var1) {
		int[] var2 = new int[2];
		var2[0] = var0[0] - var1[0];
		var2[1] = var0[1] - var1[1];
		return var2;
	}

	public static final int[] newVector() {
		return new int[2];
	}

	public static final int[] makeVector(int var0, int var1) {
		int[] var2 = new int[2];
		setVector(var2, var0, var1);
		return var2;
	}

	private static void setVector(int[] var0, int var1, int var2) {
		var0[0] = var1;
		var0[1] = var2;
	}

	public static final void normalizeVector(int[] var0) {
		int var1 = approxDistance(var0[0], var0[1]);
		// Vectors shorter than 4 are left unscaled, so callers get the raw small components rather
		// than a unit vector.
		if (var1 < 4) {
			return;
		}

		var0[0] = GameCanvas.toFixed(var0[0]) / var1;
		var0[1] = GameCanvas.toFixed(var0[1]) / var1;
	}

	/**
	 * Each product is shifted by 8, so for unit vectors of length 256 a result of 256 means
	 * parallel.
	 */
	private static int dotProduct(int[] var0, int[] var1) {
		return (var0[0] * var1[0] >> 8)
				+ (var0[1] * var1[1] >> 8);
	}

	public static int snapAngleUp(int[] var0, int[] var1) {
		int var2 = directionBetween(var0, var1);
		int[] var3;
		normalizeVector(var3 = subtractVectors(var0, var1));
		// Scales the 8-way result to the 16-entry table. Results are on a 32-step scale: even for
		// a table direction, odd for halfway between two.
		int var4 = var2 << 1;
		// A dot product of 254 out of 256 counts as aligned with the table direction.
		if (dotProduct(Unit.directions16[var4], var3) >= 254) {
			return var4 << 1;
		}
		int var5 = (var4 + 15) % 16;
		int var6 = (var4 + 1) % 16;
		int var7 = dotProduct(Unit.directions16[var5], var3);
		int var8 = dotProduct(Unit.directions16[var6], var3);
		int var9;
		int var10;
		if (var7 > var8) {
			var9 = var7;
			var10 = var5;
		} else {
			// Equal dot products on both sides keep the centre direction.
			if (var7 >= var8) {
				return var4 << 1;
			}
			var9 = var8;
			var10 = var6;
		}
		if (var9 >= 254) {
			return var10 << 1;
		}
		// The odd result lies halfway between var4 and the closer neighbour: one step past the
		// lower one or one before the upper one, modulo 32.
		if (var10 == var5) {
			return ((var10 << 1) + 1) % 32;
		}
		return ((var10 << 1) + 31) % 32;
	}

	public static int snapDirection(int[] var0, int[] var1) {
		int var2 = directionBetween(var0, var1);
		int[] var3;
		normalizeVector(var3 = subtractVectors(var0, var1));
		int var4 = var2 << 1;
		// Unlike snapAngleUp, this returns a 16-step index and keeps var4 on a tie.
		if (dotProduct(Unit.directions16[var4], var3) >= 251) {
			return var4;
		}
		int var5 = (var4 + 15) % 16;
		int var6 = (var4 + 1) % 16;
		int var7 = dotProduct(Unit.directions16[var5], var3);
		int var8 = dotProduct(Unit.directions16[var6], var3);
		if (var7 > var8) {
			var4 = var5;
		} else if (var7 < var8) {
			var4 = var6;
		}
		return var4;
	}

	public static int angleBetween(int var0, int var1, int var2, int var3) {
		return directionBetween(new int[]{var0, var1}, new int[]{var2, var3});
	}

	public static int directionBetween(int[] var0, int[] var1) {
		int var2 = var0[0] - var1[0];
		int var3 = var0[1] - var1[1];
		// Components under 1024 count as zero, so a near-axis vector snaps to 0, 4, 2 or 6. A zero
		// vector gives 0.
		int var4 = (var2 < 0 ? -var2 : var2) >> 10;
		int var5 = (var3 < 0 ? -var3 : var3) >> 10;
		int var6 = 0;
		if (var4 == 0) {
			if (var3 > 0) {
				return 4;
			}
			return 0;
		}
		if (var5 == 0) {
			if (var2 > 0) {
				return 2;
			}
			return 6;
		}
		// This is the slope |dy|/|dx| in 1/1024 steps. The limits 424 and 2472 are about
		// 0.414·1024 and 2.414·1024, splitting each quadrant in two.
		int var7 = (var3 < 0 ? -var3 : var3) / var4;
		if (var2 > 0) {
			var6 = 4;
		}
		if (var3 > 0) {
			var6 |= 2;
		}
		// For quadrant values 0 and 6 the slope test is mirrored, so bit 0 is set on shallow
		// slopes instead of steep ones.
		if (var6 != 0 && var6 != 6) {
			if (var7 > 2472) {
				var6 |= 1;
			}
		} else if (var7 < 424) {
			var6 |= 1;
		}
		return directionTable[var6];
	}

	public static int quadrantOf(int[] var0, int[] var1) {
		int[] var2;
		normalizeVector(var2 = subtractVectors(var0, var1));
		int var3 = dotProduct(Unit.directions8[2], var2);
		int var4 = dotProduct(Unit.directions8[4], var2);
		int var5 = dotProduct(Unit.directions8[6], var2);
		int var6 = dotProduct(Unit.directions8[0], var2);
		// 181 is about 256·cos 45°, so each test accepts directions within 45° of that axis. An
		// exact diagonal, or a vector too short to normalize, falls through to 2.
		if (var3 > 181) {
			return 2;
		}
		if (var4 > 181) {
			return 4;
		}
		if (var5 > 181) {
			return 6;
		}
		if (var6 > 181) {
			return 0;
		}
		return 2;
	}

	public static final int vectorLength(int[] var0) {
		return approxDistance(var0[0], var0[1]);
	}

	public static final void scaleVector(int var0, int[] var1) {
		// The factor is in 1/256 units: 128 halves the vector and 512 doubles it.
		var1[0] = var0 * var1[0] >> 8;
		var1[1] = var0 * var1[1] >> 8;
	}

	public static final int angleOf(int[] var0) {
		return directionBetween(var0, Unit.origin);
	}

	public static boolean hasEnough(int var0, int var1) {
		return currentTime - var0 >= var1;
	}

	public static int remaining(int var0) {
		return currentTime - var0;
	}

	public static final int randomInclusive(int var0, int var1) {
		return GameCanvas.randomRange(var0, var1 + 1);
	}

	// returns the entry time of the moving box into the other box (8.8 fixed point), or -1
	public static int clipSegmentTime(int[] var0, int[] var1, int[] var2) {
		// The window starts as the full step [0, 65536] and each moving axis narrows it. Boxes
		// that already overlap give entry time 0.
		long var3 = 0L;
		long var5 = 65536L;
		long var7;
		long var9;
		// With no motion on an axis, the boxes must already overlap on that axis or they never
		// meet.
		if (var2[0] == 0) {
			if (var0[0] >= var1[2] || var0[2] <= var1[0]) {
				return -1;
			}
		} else {
			// Slab times are 16.16 fractions of the move, so 0 to 65536 spans the whole step. The
			// shift is done in long so the numerator cannot overflow. Each slab edge is offset by
			// 256 against the sign of the motion.
			var7 = ((long) (var0[0] - (var2[0] > 0 ? 256 : -256) - var1[2]) << 16)
					/ (long) var2[0];
			var9 = ((long)
							(var0[2]
									- (var2[0] > 0 ? 256 : -256)
									- var1[0])
					<< 16) / (long) var2[0];
			// Dividing by a negative speed reverses the order, so the swap makes var7 the entry
			// time and var9 the exit time.
			if (var7 > var9) {
				long var11 = var7;
				var7 = var9;
				var9 = var11;
			}

			if (var7 > 0L) {
				var3 = var7;
			}

			if (var9 < var5) {
				var5 = var9;
			}

			if (var3 > var5) {
				return -1;
			}
		}

		if (var2[1] == 0) {
			if (var0[1] >= var1[3] || var0[3] <= var1[1]) {
				return -1;
			}
		} else {
			var7 = ((long) (var0[1] - (var2[1] > 0 ? 256 : -256) - var1[3]) << 16)
					/ (long) var2[1];
			var9 = ((long)
							(var0[3]
									- (var2[1] > 0 ? 256 : -256)
									- var1[1])
					<< 16) / (long) var2[1];
			if (var7 > var9) {
				long var11 = var7;
				var7 = var9;
				var9 = var11;
			}

			if (var7 > var3) {
				var3 = var7;
			}

			if (var9 < var5) {
				var5 = var9;
			}

			if (var3 > var5) {
				return -1;
			}
		}

		// Dropping 8 bits makes a full step 256: an entry halfway through the move, 32768, returns
		// 128.
		return (int) (var3 >> 8);
	}

	public static final void subtractInto(int[] var0, int[] var1, int[] var2) {
		var2[0] = var0[0] - var1[0];
		var2[1] = var0[1] - var1[1];
	}

	public static final void addInto(int[] var0, int[] var1, int[] var2) {
		var2[0] = var0[0] + var1[0];
		var2[1] = var0[1] + var1[1];
	}

	public static final void copyVector(int[] var0, int[] var1) {
		var0[0] = var1[0];
		var0[1] = var1[1];
	}

	public static boolean lineIntersectsRect(int[] var0, int var1, int var2, int var3, int var4) {
		int[] var5 = new int[4];
		var5[0] = var0[0];
		var5[1] = var0[1];
		var5[2] = var0[2];
		var5[3] = var0[3];
		// Quick reject when both end points lie beyond the same edge of the rectangle [minX, minY,
		// maxX, maxY].
		if (var1 < var5[0]
						&& var3 < var5[0]
				|| var1 > var5[2] && var3 > var5[2]
				|| var2 < var5[1] && var4 < var5[1]
				|| var2 > var5[3] && var4 > var5[3]) {
			return false;
		} else {
			// Corners become relative to the start point, and var1, var2 become the segment
			// direction. Each cross product then tells which side of the line a corner lies on.
			var5[0] -= var1;
			var5[1] -= var2;
			var5[2] -= var1;
			var5[3] -= var2;
			var1 = var3 - var1;
			var2 = var4 - var2;
			var3 = var2 * var5[0] + var1 * -var5[1];
			var4 = var2 * var5[0] + var1 * -var5[3];
			int var6 = var2 * var5[2] + var1 * -var5[1];
			var1 = var2 * var5[2] + var1 * -var5[3];
			// The segment misses only when all four corners lie strictly on one side of its line.
			// A corner on the line counts as a hit.
			return !(var3 < 0 && var4 < 0 && var6 < 0 && var1 < 0)
					&& !(var3 > 0 && var4 > 0 && var6 > 0 && var1 > 0);
		}
	}

	// pushes the camera out of the wall units that overlap the screen
	private static void snapCameraToEntities() {
		// Walls are handled in list order, so pushing out of one can move the screen onto an
		// earlier one.
		for (Unit var2$ = Unit.head; var2$ != null; var2$ = var2$.next) {
			if (var2$.type == 4
					&& var2$.kinds[0] == 8
					&& var2$.bounds[0] < camera.posX + GameCanvas.toFixed(GameCanvas.getScreenWidth())
					&& var2$.bounds[2] > camera.posX
					&& var2$.bounds[1] < camera.posY + GameCanvas.toFixed(GameCanvas.getScreenHeight())
					&& var2$.bounds[3] > camera.posY) {
				// A wall wider than tall moves the screen vertically, otherwise horizontally,
				// placing it past the wall on the side the screen centre is on.
				if (var2$.bounds[2] - var2$.bounds[0] > var2$.bounds[3] - var2$.bounds[1]) {
					if (var2$.bounds[1] < camera.posY + GameCanvas.toFixed(GameCanvas.getScreenHeight() >> 1)) {
						camera.posY = var2$.bounds[3];
					} else {
						camera.posY = var2$.bounds[1] - GameCanvas.toFixed(GameCanvas.getScreenHeight());
					}
				} else if (var2$.bounds[0] < camera.posX + GameCanvas.toFixed(GameCanvas.getScreenWidth() >> 1)) {
					camera.posX = var2$.bounds[2];
				} else {
					camera.posX = var2$.bounds[0] - GameCanvas.toFixed(GameCanvas.getScreenWidth());
				}
			}
		}
	}

	private static void unloadLevel() {
		isLoading = true;
		retryRequested = false;
		loadProgress = 0;
		levelReady = false;
		transitionStep = 0;
		resetTransientState();
		removeIntersectByTarget(132, 0, 0, -1, -1);
		loadingStatus = "UNLOAD ENTITIES --";

		// Errors while tearing down units are swallowed so the reload below still runs.
		try {
			Unit.tail = null;
			Unit.clearAll();
			Unit.releaseAll();
		} catch (Exception var4) {
		}

		player = null;
		GameCanvas.openResource(levelResourceNames[currentLevel]);
		loadLevel(GameCanvas.readResource(4));
		GameCanvas.executePendingRemoves();
		Unit.reset();
		if (isDemoMode) {
			runUnloadCreations();
		}

		relocateAll(0, levelSettings[currentLevel], true);
		System.gc();
	}

	private static void initState() throws Exception {
		// saveState writes up to index 63, inside these 69 bytes.
		saveData = new byte[69];
		saveData[9] = 1;
		saveData[3] = 1;
		saveData[4] = 1;
		saveData[8] = 0;
		saveData[0] = (byte) defaultValues[0];
		difficulty = 0;
		score = 0;
		displayedScore = 0;
		progress = 0;
		playTime = 0;
	}

	private static void saveState() {
		try {
			saveData[2] = (byte) Settings.soundMode;
			// While statsLocked, only the sound setting is refreshed and the rest of saveData is
			// written as it stands.
			if (!statsLocked) {
				int var0 = packWeaponState();
				// Each int is stored big-endian over four bytes.
				saveData[41] = (byte) (var0 >>> 24);
				saveData[42] = (byte) (var0 >>> 16);
				saveData[43] = (byte) (var0 >>> 8);
				saveData[44] = (byte) (var0 & 255);
				saveData[45] = (byte) (playTime >>> 24);
				saveData[46] = (byte) (playTime >>> 16);
				saveData[47] = (byte) (playTime >>> 8);
				saveData[48] = (byte) (playTime & 255);
				saveData[24] = (byte) (score >>> 24);
				saveData[25] = (byte) (score >>> 16);
				saveData[26] = (byte) (score >>> 8);
				saveData[27] = (byte) (score & 255);
				displayedScore = score;
				saveData[8] = (byte) difficulty;
				saveData[60] = (byte) (savedScore >>> 24);
				saveData[61] = (byte) (savedScore >>> 16);
				saveData[62] = (byte) (savedScore >>> 8);
				saveData[63] = (byte) (savedScore & 255);
			}

			// Any failure while saving is ignored.
			GameCanvas.saveRecord("FarCry2_v012", saveData);
		} catch (Exception var1) {
		}
	}

	public static boolean started;
	public static int currentTime;
	public static int animationTick;
	public static boolean stateChanged;
	public static boolean dirty;
	public static String statusText;
	public static String loadingStatus;
	public static int x;
	public static int y;
	public static int z;
	public static int[] menuItems = new int[20];
	public static int selectedItem;
	public static int scrollOffset;
	public static int itemCount;
	public static int visibleCount;
	public static int arrowOffset = 9999;
	public static final int[][] chapterTable = {{0, 56, -1}, {1, 29, 56}, {2, 30, 29}, {3, 31, 30}, {4, 32, 31}, {5, 33, 32},
			{6, 34, 33}, {7, -1, 34}, {8, -1, 57}};
	public static final int[] defaultValues;
	public static final int[] directionTable;
	static int nextState;
	static int transitionStep;
	public static int stateTimer;
	public static Image[] icons;
	public static Sprite[] sprites;
	public static int savedScore;
	public static int textScroll;
	public static int displayedScore;
	public static int score;
	public static int progress;
	public static int playTime;
	public static boolean isDemoMode;
	public static boolean isLoading;
	public static int currentLevel;
	public static Unit camera;
	public static Unit player;
	public static int difficulty;
	public static boolean statsLocked;
	public static byte[] saveData;
	public static int loadProgress;
	public static boolean retryRequested;
	public static boolean levelReady;
	public static final String[] levelResourceNames;
	public static final int[] levelSettings;
	static int selectedChapter;
}
