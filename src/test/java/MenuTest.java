/*
 * Drives the running game through its main menu and the screens it opens, pressing keys through
 * Phone and checking GameScreen's static state after each step. The tests share one game in one
 * JVM and run in name order, so each starts where the last left off, mostly on the main menu in
 * state 6. Later tests also depend on what the cheats and options wrote to the save. Entry values
 * are text ids, and the top bit of an entry marks it hidden.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The main menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Masking with 0xFFFFFFF drops the hidden flag and the other top bits, leaving the entry's
     * text id.
     */
    private static int entry() {
        return GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF;
    }

    private static void select(int id) {
        Phone.select(id);
    }

    private static void type(String keys) {
        for (char c : keys.toCharArray()) {
            Phone.press(c);
        }
    }

    @Test
    public void a_theMainMenuHidesAndRemovesEntriesAndWraps() {
        Phone.toMainMenu();
        // Only the first itemCount slots are compared, since the array can be longer than the
        // list.
        int[] entries = Arrays.copyOf(GameScreen.entryList, GameScreen.itemCount);
        assertArrayEquals("continue is removed without a game; chapters is hidden",
                new int[]{42, 41 | Integer.MIN_VALUE, 44, 48, 49, 51, 54}, entries);
        // From the first entry, 42, UP wraps to the last, 54.
        Phone.press(Phone.UP);
        assertEquals(54, entry());
        // DOWN wraps from 54 back to 42, then passes over the hidden 41 and lands on 44, so a
        // hidden entry can't be selected.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(44, entry());
        assertEquals(0, GameScreen.leftSoftKeyLabel);
    }

    @Test
    public void b_helpPagesSkipFiveAndSixAndGoBack() {
        select(49);
        // Help is state 13, and selectedIndex is its page.
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals(4, GameScreen.selectedIndex);
        // Pages 5 and 6 are skipped both ways: RIGHT from 4 goes to 7, and LEFT from 7 goes back
        // to 4.
        Phone.press(Phone.RIGHT);
        assertEquals(7, GameScreen.selectedIndex);
        Phone.press(Phone.LEFT);
        assertEquals(4, GameScreen.selectedIndex);
        // The right soft key returns to the main menu, state 6, which the next test starts from.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void c_aboutShowsTheVersionInPages() {
        select(51);
        Phone.press(Phone.FIRE);
        Phone.waitForState(18);
        assertTrue(GameScreen.dialogWrappedText.startsWith("VERSION 1.0.0"));
        // A scroll limit above 0 means the text needs more than one page. RIGHT and LEFT move
        // messageScroll by one.
        assertTrue(GameScreen.messageScrollLimit > 0);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.messageScroll);
        Phone.press(Phone.LEFT);
        assertEquals(0, GameScreen.messageScroll);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void d_moreGamesOpensThePortalAndAKeyLeavesIt() {
        // The selection is still on 51 from the last test, so three UPs pass 49 and 48 to reach
        // 44.
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        assertEquals(44, entry());
        Phone.press(Phone.FIRE);
        Phone.waitForState(24);
        // The portal screen, state 24, goes back to the menu on a key.
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void e_soundAndVibrationChoicesTakeEffectAndAreSaved() throws Exception {
        select(48);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        // With no game saved, the difficulty entry 56 carries the hidden flag.
        assertEquals("difficulty is hidden without a game", 56 | Integer.MIN_VALUE, GameScreen.entryList[2]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(9);
        // The choice list opens on the current setting. Sound is off here, so OFF at index 1 is
        // preselected and UP picks the other choice.
        assertEquals("sound is off: OFF is preselected", 1, GameScreen.selectedIndex);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        assertTrue(GameScreen.soundEnabled);
        // Each choice is written to saveData at once: byte 1 for sound, byte 3 for the next
        // option.
        assertEquals(1, GameScreen.saveData[1]);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(9);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        assertEquals(0, GameScreen.saveData[3]);
        // Reading the first record store back shows that the byte reached storage, not only
        // memory.
        assertEquals(0, MathUtil.loadRecord(RecordStore.listRecordStores()[0])[3]);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void f_unlockNextCheatOpensTheFirstChapterAndLockedOnesDoNotStart() {
        // Digits typed on the main menu form a cheat code. This one sets save byte 56 and opens a
        // dialog that names the chapter.
        type("232848");
        assertEquals(1, GameScreen.saveData[56]);
        assertEquals("TRAINING CAMP is now unlocked!", GameScreen.dialogRawText);
        Phone.press(Phone.FIRE);
        // Chapters, entry 41, was hidden in the first test. select can reach it only because
        // unlocking a chapter made it selectable.
        select(41);
        Phone.press(Phone.FIRE);
        Phone.waitForState(7);
        assertEquals(0, GameScreen.selectedChapter);
        assertEquals(0, GameScreen.leftSoftKeyLabel);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameScreen.selectedChapter);
        // Moving onto the locked chapter 1 sets the left soft key label to -1, and FIRE there
        // leaves the chapter list open.
        assertEquals("no select label on a locked chapter", -1, GameScreen.leftSoftKeyLabel);
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals(7, GameScreen.screenState);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void g_unlockAllCheatSavesAndANewGameThenAsksFirst() throws Exception {
        // This code sets save bytes 29 to 36 and writes the record, which from now on counts as a
        // saved game.
        type("624120");
        for (int b = 29; b <= 36; b++) {
            assertEquals(1, GameScreen.saveData[b]);
        }
        assertEquals(GameScreen.getText(98), GameScreen.dialogRawText);
        assertEquals(1, MathUtil.loadRecord(RecordStore.listRecordStores()[0])[36]);
        Phone.press(Phone.FIRE);
        // Entry 70 at the top, with no hidden flag, is the continue entry that the first test
        // found removed.
        assertEquals("a game exists now: continue is offered", 70, GameScreen.entryList[0]);
        select(42);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new-game question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 38, 3000);
        // FIRE without moving takes the preselected answer, no. The later questions need UP before
        // FIRE to answer yes.
        Phone.press(Phone.FIRE);
        Phone.frames(3);
        assertEquals("no keeps the menu", 6, GameScreen.screenState);
    }

    @Test
    public void h_difficultyIsConfirmedAndEraseRebuildsTheSave() {
        select(48);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        // Difficulty, 56, is no longer hidden because the last test left a saved game.
        select(56);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the confirmation", () -> GameScreen.dialogOpen, 3000);
        assertEquals("Difficulty set to NORMAL.", GameScreen.dialogRawText);
        // Save byte 8 holds the difficulty, and NORMAL is stored as 2.
        assertEquals(2, GameScreen.saveData[8]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        select(63);
        // Zeroing the rounds first lets the check below show that erasing restored the new-game
        // amount of 3.
        Unit.ammoLeft[2] = 0;
        Phone.press(Phone.FIRE);
        Phone.waitFor("the erase question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 66, 3000);
        // UP moves from the preselected answer to yes.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the erased message", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 67, 3000);
        // The chapter unlocked by the cheat is gone from the rebuilt save.
        assertEquals(0, GameScreen.saveData[56]);
        assertEquals("an earlier game's rounds give way to a new game's", 3, Unit.ammoLeft[2]);
        Phone.press(Phone.FIRE);
        // After erasing, the game goes back through state 3, the state Phone.toMainMenu passes
        // through, and one FIRE returns to state 6.
        Phone.waitForState(3);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void i_exitAsksAndYesEndsTheMidlet() {
        select(54);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 35, 3000);
        Phone.press(Phone.UP);
        // Keys are sent directly because Phone.press waits for two frames, which never come once
        // the MIDlet ends.
        int frame = GameScreen.frameCount;
        Phone.screen().keyPressed(Phone.FIRE);
        Phone.screen().keyReleased(Phone.FIRE);
        try {
            Thread.sleep(600);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        int last = GameScreen.frameCount;
        // At most two frames may finish after the key. The second sleep then shows that the count
        // has stopped.
        assertTrue(last <= frame + 2);
        try {
            Thread.sleep(500);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        assertEquals("the frame loop has ended", last, GameScreen.frameCount);
    }
}
