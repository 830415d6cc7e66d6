public final class GameScreen extends MathUtil implements Updatable, Renderable {
	public static int menuSubState;           public static boolean awaitingInput;
	public static final int[][] levelTable = {
			{  0,      56,         -1 },
			{  1,      29,         56 },
			{  2,      30,         29 },
			{  3,      31,         30 },
			{  4,      32,         31 },
			{  5,      33,         32 },
			{  6,      34,         33 },
			{  7,      -1,         34 },
			{  8,      -1,         57 }
	};
	public static final int[] presetValues;
	static int cinematicCount;                  static short[] cinematicIds;                  static int entryCount;                 static byte[] cinematicData; static boolean[] trackActive;
	static short[] frameCounters;               static byte[] spriteHeight;                   static byte[] trackFlags;              static short[] charMap;
	static short[] glyphWidths;                 static short[] bonusShorts;                   static int[] deltaX;                   static int[] deltaY;
	static Unit[] enemies;                      static Unit[] bullets;                        static int animFrame;                  static int animDelay;   static Unit focusedObject;
	public static int viewWidth;                public static int viewHeight;                 public static Unit camera;
	public static Unit player;                 public static boolean conditionResult;

	// Advances one cinematic track by a frame. A track entry holds its frame number and an
	// operation count, followed by the operations with their little-endian arguments.
	// Returns true once the track has no entries left.
	private static boolean runTrackStep(int trackIndex) {
		if (glyphWidths[trackIndex] == -1) {
			return true;
		}
		frameCounters[trackIndex]++;
		// The frame counter is never reset between entries, so each entry's frame number counts
		// from the start of the track and must be larger than the one before it. The test is for
		// equality, so an entry whose number the counter has already passed never fires and the
		// track stops advancing.
		short frameLength = (short) (((cinematicData[(glyphWidths[trackIndex] + 1)] & 0xff) << 8) | cinematicData[glyphWidths[trackIndex]] & 0xff);
		if (frameCounters[trackIndex] == frameLength) {
			int pos = glyphWidths[trackIndex] +2;
			int count = cinematicData[pos++] & 0xff;
			for (int opIndex = 0; opIndex < count; opIndex++) {
				int opcode = cinematicData[(pos++)] & 0xff;
				switch (opcode) {
				  case 11: {
					// Operands are signed 16-bit little-endian values. For example, bytes 0x2C
					// 0x01 give 300, and 0xFF 0xFF gives -1.
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					int value = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// The y target of opcode 11 is shifted down by 15 before it is applied.
					value += 15;
					MapView.setPosition(1, arg1, value);
					camera.posX = MathUtil.toFixed(MapView.getX(1));
					camera.posY = MathUtil.toFixed(MapView.getY(1));
					// Clearing the focused object lets the look-ahead below plan a camera slide,
					// because case 1 skips planning while an object is focused.
					focusedObject = null;
					break;
				}
				case 12: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// This centres the view on the point, leaving 30 pixels out of the height. For
					// example, with viewWidth 176, viewHeight 240 and a point at (500, 400), the
					// position becomes (412, 295). The shift binds after the subtraction.
					MapView.setPosition(1, arg1 - viewWidth / 2, arg2 - (viewHeight - 30 >> 1));
					camera.posX = MathUtil.toFixed(MapView.getX(1));
					camera.posY = MathUtil.toFixed(MapView.getY(1));
					focusedObject = null;
					break;
				}
				// Opcodes 13, 31 and 32 do nothing, but they must still consume exactly their
				// argument bytes (5, 4 and 2), or every later operation in the entry is read from
				// the wrong offset.
				case 13:
					pos++;
					pos += 2;
					pos += 2;
					break;
				case 21: {
					if (enemies[trackIndex] == null) {
					 break;
					}
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					enemies[trackIndex].posX = MathUtil.toFixed(arg1);
					enemies[trackIndex].posY = MathUtil.toFixed(arg2);
				 	break;
				}
				case 22: {
					if (enemies[trackIndex].animation == null) {
						 break;
					}
					int value = cinematicData[pos++] & 0xff;
					enemies[trackIndex].animation.playAnimation(value, -1);
					break;
				}
				case 23: {
					// This is a 32-bit little-endian value, with the low byte first.
					int value = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					pos += 4;
					// Bit 0x800000 is mirrored into flagged. The assignment then replaces flags
					// entirely, so bits not present in value are cleared.
					if ((value & 0x800000) != 0) {
					enemies[trackIndex].flagged = true;
					}
					enemies[trackIndex].flags = value;
					break;
				}
				case 24: {
					int value = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					pos += 4;
					if ((value & 0x800000) != 0) {
					enemies[trackIndex].flagged = false;
					}
					// XOR with all ones inverts value, so only the listed bits are cleared. Bit
					// 0x800000 also clears flagged.
					enemies[trackIndex].flags &= value ^ 0xffffffff;
					break;
				}
				case 31:
					pos += 2;
					pos += 2;
					break;
 			  	case 32:
					pos += 2;
					break;
				   case 34: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					dispatchToSprite(arg1, arg2, -1, -1);
					break;
				}
				case 35: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					dispatchToSprite(arg1, arg2, arg3, -1);
					break;
				}
				case 36: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg4 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					dispatchToSprite(arg1, arg2, arg3, arg4);
					break;
				}
				case 37: {
					short opid = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(opid, -1, -1, -1, -1);
					break;
				}
				case 38: {
					short opid = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(opid, arg1, -1, -1, -1);
					break;
				}
				case 39: {
					short opid = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(opid, arg1, arg2, -1, -1);
					break;
				}
				case 41: {
				short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
				 pos += 2;
				short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
				 pos += 2;
				bullets[trackIndex].posX = MathUtil.toFixed(arg1);
				bullets[trackIndex].posY = MathUtil.toFixed(arg2);
					break;
				}
				    case 42: {
					int value = cinematicData[pos++] & 0xff;
					if (bullets[trackIndex].animation == null) {
						 break;
					}
					bullets[trackIndex].animation.playAnimation(value, -1);
					break;
				}
				case 43: {
					int value = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					 pos += 4;
					// Unlike opcode 23, when bit 0x800000 is set only flagged changes and flags is
					// left as it is. Otherwise the bits are ORed in rather than replacing flags.
					if ((value & 0x800000) != 0) {
					bullets[trackIndex].flagged = true;
					break;
					}
					bullets[trackIndex].flags |= value;
					break;
				}
				case 44: {
					int value = ((cinematicData[(pos + 3)] & 0xff) << 24) | ((cinematicData[(pos + 2)] & 0xff) << 16) | ((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff;
					 pos += 4;
					// When bit 0x800000 is set, only flagged changes here as well, and the other
					// bits in value are not cleared.
					if ((value & 0x800000) != 0) {
					bullets[trackIndex].flagged = false;
					break;
					}
					bullets[trackIndex].flags &= (value ^ 0xffffffff);
					break;
				}
				case 50: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(100, arg1, arg2, -1, -1);
					break;
				}
				case 51: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(104, arg1, arg2, -1, -1);
					break;
				}
				case 52: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(105, arg1, arg2, -1, -1);
					break;
				}
				case 53: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(103, arg1, -1, -1, -1);
					break;
				}
				case 54: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(106, arg1, -1, -1, -1);
					break;
				}
				case 55: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg4 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg5 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// The arguments are applied out of stream order. The first pair goes to 104,
					// the fourth and fifth to 105, and the third to 106.
					executeOpcode(104, arg1, arg2, -1, -1);
					executeOpcode(105, arg4, arg5, -1, -1);
					executeOpcode(106, arg3, -1, -1, -1);
					break;
				}
				case 56: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(107, arg1, arg2, -1, -1);
					break;
				}
				case 57: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg4 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Opcode 57 runs the stored operation only when conditionResult is true, and
					// opcode 59 only when it is false. Neither changes conditionResult itself.
					if (conditionResult) {
					executeOpcode(arg1, arg2, arg3, arg4, -1);
					}
					break;
				}
				case 58: {
				     short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(109, arg1, arg2, -1, -1);
					break;
				}
				case 59: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg4 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					if (!conditionResult) {
					executeOpcode(110, arg1, arg2, arg3, arg4);
					}
					break;
				}
				case 60: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(111, arg1, arg2, arg3, -1);
					break;
				}
				case 61: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(112, arg1, arg2, arg3, -1);
					break;
				}
				case 62: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(113, arg1, -1, -1, -1);
					break;
				}
				case 63: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg4 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(arg1, arg2, arg3, arg4, -1);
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
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(117, arg1, -1, -1, -1);
					break;
				}
				case 66: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(119, arg1, arg2, arg3, -1);
					break;
				}
				case 67: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(120, arg1, arg2, -1, -1);
					break;
				}
				case 68: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(122, arg1, arg2, -1, -1);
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
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(128, arg1, arg2, arg3, -1);
					break;
				}
				case 72: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(129, arg1, arg2, -1, -1);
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
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(131, arg1, arg2, -1, -1);
					break;
				}
				 case 75: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(132, arg1, arg2, -1, -1);
					break;
				}
				case 76: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
				   executeOpcode(133, arg1, arg2, -1, -1);
					break;
				}
				case 77: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
				   executeOpcode(134, arg1, arg2, -1, -1);
					break;
				}
				 case 78: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					// Both values are halved with truncation toward zero. For example, 15 gives 7
					// and -15 gives -7.
					executeOpcode(135, arg1, (arg2 * 8) / 16, (arg3 * 8) / 16, -1);
					break;
				}
				case 79: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(136, arg1, arg2, -1, -1);
					break;
				}
				case 80: {
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(138, arg1, arg2, -1, -1);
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
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg2 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					short arg3 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(148, arg1, arg2, arg3, -1);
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
					short arg1 = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | cinematicData[pos] & 0xff);
					 pos += 2;
					executeOpcode(151, arg1, -1, -1, -1);
					break;
				}
					default:
						break;
				}
			}
			// The deltas are cleared after every entry. A track whose next entry has no matching
			// move stays still until that entry fires.
			deltaX[trackIndex] = 0;
			deltaY[trackIndex] = 0;
			charMap[trackIndex] = glyphWidths[trackIndex];
			// bonusShorts holds the end offset of this track's data. Reaching it marks the track
			// finished with -1.
			if (pos >= bonusShorts[trackIndex]) {
			glyphWidths[trackIndex] = -1;
			} else {
			glyphWidths[trackIndex] = (short) pos;
			// Spread the movement up to the next entry's target over the frames in between
			short elapsed = frameCounters[trackIndex];
			short targetFrame = (short) (((cinematicData[(pos + 1)] & 0xff) << 8) | (cinematicData[pos] & 0xff));
			// spriteHeight selects what the track moves: 1 is the camera, 2 is its enemy slot and
			// 3 is its bullet slot.
			switch (spriteHeight[trackIndex]) {
				case 1: {
					if (focusedObject != null) {
					break;
					}
					// Only the first operation of the next entry is checked for a move. The entry
					// starts with its 2-byte frame at pos, the count at pos+3 holds the opcode,
					// and its first two arguments follow at pos+4 and pos+6. A move placed later
					// in an entry makes the object jump without sliding.
					if (cinematicData[(pos + 3)] == 11) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					int targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					// This +15 has to match the one in opcode 11, so the slide ends exactly where
					// the jump puts the camera.
					targetY += 15;
					// The per-frame step is the distance divided by the frames left. For example,
					// a camera at x 100 with a target of 160, targetFrame 50 and elapsed 30 gives
					// 60 / 20 = 3 pixels a frame, in fixed point. targetFrame must be greater than
					// elapsed, or the step is reversed or divides by zero.
					deltaX[trackIndex] = fixedDiv(MathUtil.toFixed(targetX - MapView.getX(1)), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(MathUtil.toFixed(targetY - MapView.getY(1)), toFixed(targetFrame - elapsed));
					} else if (cinematicData[(pos + 3)] == 12) {
					int targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff)) - viewWidth / 2;
					// This uses the same centring as opcode 12. If either is changed, change both,
					// or the camera snaps when the entry fires.
					int targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff)) - (viewHeight - 30 >> 1);
					deltaX[trackIndex] = fixedDiv(MathUtil.toFixed(targetX - MapView.getX(1)), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(MathUtil.toFixed(targetY - MapView.getY(1)), toFixed(targetFrame - elapsed));
					} 
					break;
				}

				case 2: {
					if (cinematicData[(pos + 3)] == 21) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					short targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					deltaX[trackIndex] = fixedDiv(fixedSub(toFixed(targetX), enemies[trackIndex].posX), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(fixedSub(toFixed(targetY), enemies[trackIndex].posY), toFixed(targetFrame - elapsed));
					} 
					break;
				}

				case 3: {
					if (cinematicData[(pos + 3)] == 41) {
					short targetX = (short) (((cinematicData[(pos + 4 + 1)] & 0xff) << 8) | (cinematicData[(pos + 4)] & 0xff));
					short targetY = (short) (((cinematicData[(pos + 6 + 1)] & 0xff) << 8) | (cinematicData[(pos + 6)] & 0xff));
					deltaX[trackIndex] = fixedDiv(fixedSub(toFixed(targetX), bullets[trackIndex].posX), toFixed(targetFrame - elapsed));
					deltaY[trackIndex] = fixedDiv(fixedSub(toFixed(targetY), bullets[trackIndex].posY), toFixed(targetFrame - elapsed));
					} 
					break;
				}
			}
			}
		} else if ((trackFlags[trackIndex] & 0x1) != 0) {
			switch (spriteHeight[trackIndex]) {
				case 1:
					// Each frame starts again from MapView's integer position, so a fractional
					// part of the step is not carried over to the next frame.
					camera.posX = MathUtil.toFixed(MapView.getX(1)) + deltaX[trackIndex];
					camera.posY = MathUtil.toFixed(MapView.getY(1)) + deltaY[trackIndex];
					MapView.setPosition(1, MathUtil.fromFixed(camera.posX), MathUtil.fromFixed(camera.posY));
					// Read the position back from MapView instead of keeping the computed value,
					// so camera and map agree on whatever MapView actually stored.
					camera.posX = MathUtil.toFixed(MapView.getX(1));
					camera.posY = MathUtil.toFixed(MapView.getY(1));
                    // Any exception from the unit update is discarded, so the cinematic step still
                    // finishes and returns.
                    try {
                        Unit.updateAll();
                    } catch (Exception exception) {
                    }
                    break;
				
					case 2: {
						if (enemies[trackIndex] == null) {
						break;
						}
						enemies[trackIndex].posX += deltaX[trackIndex];
						enemies[trackIndex].posY += deltaY[trackIndex];
						enemies[trackIndex].updateScreenPos();
						break;
					}

					case 3: {
						bullets[trackIndex].posX += deltaX[trackIndex];
						bullets[trackIndex].posY += deltaY[trackIndex];
						break;
					}
			}
		}
		// The step that uses up the last entry still returns false. Only the next call sees -1 and
		// reports the track as finished.
		return false;
	}

	private static boolean allTracksDone() {
		try {
            Unit.updateAll();
        } catch (Exception exception) {
        }
		boolean allDone = true;
		// If animFrame is 0, no track is stepped and the result is true, so finishIfDone ends the
		// cinematics at once.
		for (int trackIndex = 0; trackIndex < animFrame; trackIndex++) {
			// Keep &= rather than &&. With &&, the first track that is still running would stop
			// the tracks after it from being stepped this frame.
			allDone &= runTrackStep(animDelay + trackIndex);
		}
		return allDone;
	}

	private static void updateBackgroundTracks() {
		for (int trackIndex = 0; trackIndex < entryCount; trackIndex++) {
			// Tracks in the foreground window are skipped here because allTracksDone already steps
			// them. This keeps any track from advancing twice in one frame.
			if (trackActive[trackIndex]
					&& (trackIndex < animDelay || trackIndex >= animDelay + animFrame)) {
				boolean trackDone = runTrackStep(trackIndex);
				if (trackDone) {
					// When bit 0x2 is set, a finished background track is passed to setTrackState
					// instead of having its object cleared.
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
		// The cinematics end only when every foreground track has finished. Background tracks do
		// not hold them open.
		if (allTracksDone()) {
			deactivateCinematics();
		}
	}
}
