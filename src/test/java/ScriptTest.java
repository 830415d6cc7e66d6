/*
 * Checks the level-script opcodes by calling GameScreen.executeOpcode directly on the training
 * camp level and reading back the static GameScreen fields they change: the condition flag, save
 * bytes, level flags, score, shop and reward messages, achievement bits and the state fields set
 * on leaving a level. The cinematic tests start a cinematic with opcode 100, step it with
 * Level.runCinematic and read the game state. The last test loads a hand-built cinematic table
 * through Level.call and steps its track one frame at a time. Every test starts from the same
 * level load and zeroed score and achievement bits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The level-script opcodes of GameScreen.executeOpcode and the cinematic table that drives them. */
public class ScriptTest {
    /**
     * The score and achievement bits are static, so without this reset one test's points and bits
     * would carry into the next.
     */
    @Before
    public void trainingCamp() {
        Level.load(0);
        GameScreen.currentScore = 0;
        GameScreen.achievementFlags = 0;
    }

    /**
     * Shorthand for executeOpcode with -1 as the fifth argument; tests that need that argument
     * call executeOpcode directly.
     */
    private static void op(int code, int a, int b, int c) {
        GameScreen.executeOpcode(code, a, b, c, -1);
    }

    @Test
    public void conditionChainsAndOrOrTheirComparisons() {
        // The two values the comparisons below read: save byte 40 holds 5 and level flag 1 holds
        // 6.
        GameScreen.saveData[40] = 5;
        GameScreen.levelFlags[1] = 6;
        // Opcode 103 with 0 opens an AND chain and, further down, with 1 an OR chain; opcode 106
        // then evaluates into conditionResult.
        op(103, 0, -1, -1);
        op(104, 4, 40, -1);
        op(105, 2, 5, -1);
        op(106, 0, -1, -1);
        assertTrue(GameScreen.conditionResult);
        op(105, 5, 1, -1);
        op(106, 0, -1, -1);
        assertFalse("one false comparison ends an AND chain", GameScreen.conditionResult);
        op(106, 2, -1, -1);
        assertFalse("and it stays false", GameScreen.conditionResult);
        op(103, 1, -1, -1);
        op(106, 3, -1, -1);
        assertFalse(GameScreen.conditionResult);
        op(106, 2, -1, -1);
        assertTrue("one true comparison is enough in an OR chain", GameScreen.conditionResult);
        // ops 57/59 run their opcode only on a true / false condition
        GameScreen.executeOpcode(108, 112, 1, 0, 41);
        // The OR chain left the condition true, so opcode 108 wrote 1 into save byte 41, while 110
        // skipped byte 42.
        GameScreen.executeOpcode(110, 112, 1, 0, 42);
        assertEquals(1, GameScreen.saveData[41]);
        assertEquals(0, GameScreen.saveData[42]);
    }

    @Test
    public void scriptsWriteSaveBytesAndLevelFlags() {
        op(112, 1, 0, 56);
        op(112, 4, 56, 57);
        // 200 does not fit a signed byte and is stored as 200 - 256 = -56.
        op(128, 2, 200, 0);
        // Forced true so that the next opcode stores a known condition result, 1, into level flag
        // 1.
        GameScreen.conditionResult = true;
        op(128, 3, -1, 1);
        assertEquals(1, GameScreen.saveData[56]);
        assertEquals(1, GameScreen.saveData[57]);
        assertEquals(-56, GameScreen.levelFlags[0]);
        assertEquals(1, GameScreen.levelFlags[1]);
    }

    @Test
    public void scoreStaysBetween0And999() {
        // 990 + 20 = 1010 is clamped to 999; then 999 - 2000 is clamped to 0.
        op(152, 990, -1, -1);
        op(152, 20, -1, -1);
        assertEquals(999, GameScreen.currentScore);
        op(152, -2000, -1, -1);
        assertEquals(0, GameScreen.currentScore);
    }

    @Test
    public void shopChargesPointsAndStopsAtTheCarryLimit() {
        Unit player = GameScreen.player;
        GameScreen.currentScore = 60;
        // Item 2 costs 50 points (60 down to 10) and adds 100 rifle rounds to both the bank (90 to
        // 190) and the player's weapon total.
        op(151, 2, -1, -1);
        assertEquals(10, GameScreen.currentScore);
        assertEquals(90 + 100, Unit.ammoLeft[5]);
        assertEquals(190, player.weapon[2]);
        assertEquals("Rifle ammo x 100", GameScreen.messageText);
        op(151, 2, -1, -1);
        assertEquals("too few points: nothing is sold", 10, GameScreen.currentScore);
        assertEquals(GameScreen.getText(230), GameScreen.currentMessage);
        // gameState goes back to 0 before the next purchase, the same reset achievementsPayOnce
        // does between its two calls.
        GameScreen.gameState = 0;
        GameScreen.currentScore = 500;
        // Nine in the bank and nine in hand count as the carry limit for item 3, so even 500
        // points buy nothing.
        Unit.ammoLeft[2] = 9;
        player.grenades[1] = 9;
        op(151, 3, -1, -1);
        assertEquals("carrying the most already: nothing is sold", 500, GameScreen.currentScore);
        assertEquals(GameScreen.getText(231), GameScreen.currentMessage);
    }

    @Test
    public void rewardsAddItemsUpToTheLimitAndHealthAndScore() {
        Unit player = GameScreen.player;
        player.grenades[1] = 8;
        // The second argument picks the reward: 2 gives grenades, 99 health, 100 score. Five
        // grenades on top of 8 are capped at 9, so the message says 1.
        op(133, 5, 2, 0);
        assertEquals(9, player.grenades[1]);
        assertEquals("Grenades x 1", GameScreen.messageText);
        player.health = 10;
        op(133, 0, 99, 0);
        assertEquals(player.maxHp, player.health);
        op(133, 25, 100, 0);
        assertEquals(25, GameScreen.currentScore);
    }

    @Test
    public void achievementsPayOnce() {
        // Bits 0 and 2 are already set; the opcode adds bits 8 and 10 (5 | 256 | 1024 = 1285) and
        // pays 100 points.
        GameScreen.achievementFlags = 5;
        op(157, -1, -1, -1);
        assertEquals(100, GameScreen.currentScore);
        assertEquals(5 | 1 << 8 | 1 << 10, GameScreen.achievementFlags);
        GameScreen.gameState = 0;
        op(157, -1, -1, -1);
        assertEquals(100, GameScreen.currentScore);
    }

    @Test
    public void leavingALevelMarksItDoneAndQueuesTheNext() {
        GameScreen.levelIndex = 3;
        GameScreen.statsLocked = false;
        // Level 3 is done, so save byte 29 + 3 - 1 = 31 becomes 1; statsLocked is cleared first so
        // the stats are written.
        op(114, 4, 0, 0);
        assertEquals(1, GameScreen.saveData[29 + 3 - 1]);
        assertEquals(4, GameScreen.levelIndex);
        assertEquals(17, GameScreen.stateAfterLoad);
        assertEquals(3, GameScreen.pendingScreenMode);
        assertEquals("levels below 7 show the mission-complete screen", 23, GameScreen.nextState);
        // Level 8 is the last level, so leaving it goes to state 24, with 4 as the next state.
        GameScreen.levelIndex = 8;
        op(114, 50, 0, 0);
        assertEquals("after the last level the portal follows", 24, GameScreen.stateAfterLoad);
        assertEquals(4, GameScreen.nextState);
    }

    @Test
    public void cinematicTracksRunTheirKeyframesAndHandPlayBack() {
        // cinematic 5 of the training camp takes a checkpoint at its marker unit
        op(100, 0, 5, -1);
        assertEquals(2, GameScreen.gameState);
        assertTrue(GameScreen.cinematicPlaying);
        // Ten steps are enough for the track to reach its checkpoint key; the checkpoint x, 100,
        // is stored shifted left by 8.
        Level.runCinematic(10);
        assertTrue(GameScreen.checkpointReached);
        assertEquals(100 << 8, GameScreen.checkpointPosition[0]);
        assertEquals(3, GameScreen.gameState);
        // State 3 is the transition that ends the cinematic; finishing it returns play to state 0
        // and clears cinematicPlaying.
        Level.call("finishTransition");
        assertEquals(0, GameScreen.gameState);
        assertFalse(GameScreen.cinematicPlaying);
    }

    @Test
    public void aChoiceDialogOffersItsRowsAndStartsTheChosenScript() {
        // Cinematic 2 opens a dialog after one step: state 5, two rows, and row 1 holds 4 in its
        // second slot.
        op(100, 0, 2, -1);
        Level.runCinematic(1);
        assertEquals(5, GameScreen.gameState);
        assertEquals(2, GameScreen.optionCount);
        assertNotNull(GameScreen.dialogSpeaker);
        assertEquals(4, GameScreen.dialogOptions[1][1]);
    }

    @Test
    public void operationsOnAUnitTheLevelLacksAreSkippedAndTheRestOfTheEntryRuns() {
        GameScreen.checkpointReached = false;
        // Opcode 136 sets a checkpoint at a unit; no unit 999 exists, so nothing is set.
        op(136, 999, 0, -1);
        assertFalse("no checkpoint at a missing unit", GameScreen.checkpointReached);
        // one cinematic, key 77, with one track bound to unit 999; its entry at frame 0 runs ops
        // 21, 22, 23 and 24 on that unit, then 38 adds 7 to the score; the entry at frame 2 moves
        // the unit again
        byte[] table = {1, 77, 0, 1, 2, 0, (byte) 0xE7, 3, 2, 0,
                0, 0, 5, 21, 10, 0, 20, 0, 22, 1, 23, 1, 0, 0, 0, 24, 1, 0, 0, 0, 38, (byte) 152, 0, 7, 0,
                2, 0, 1, 21, 10, 0, 20, 0};
        Level.call("loadCinematicTable", (Object) table);
        // Marks track 0 as not running before it is stepped by hand.
        Level.call("setTrackState", 0, false);
        // runTrackStep returns false while the track still has steps left; here it does so three
        // times.
        for (int i = 0; i < 3; i++) {
            assertFalse(((Boolean) Level.call("runTrackStep", 0)).booleanValue());
        }
        // The fourth step returns true; by then the frame 0 entry has run its score opcode even
        // though its unit operations found no unit.
        assertTrue((Boolean) Level.call("runTrackStep", 0));
        assertEquals(7, GameScreen.currentScore);
    }
}
