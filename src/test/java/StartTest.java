/*
 * Drives the started game through the device's key presses and waits, from the first screen to the
 * main menu, then checks the menu keys and the save record. Tests run in name order because each
 * one depends on the state the previous one left: b starts on the menu that a reached, and c reads
 * the record store the start wrote. The waits poll the game's state fields with time limits.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the MIDlet starts the game; the keys, and the save record it keeps. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_startGoesThroughIntroBootLoaderAndTitleToTheMenu() {
        Phone.start();
        Phone.waitForState(2);
        // State 2 shows the logo animation, and by then the text pack is loaded.
        assertTrue(GameScreen.logoAnim != null);
        assertEquals("the text pack is read", "NEW GAME", GameScreen.getText(42));
        GameScreen.stateTime = 18601;
        Phone.waitForState(4);
        // Loading counts 27 steps before the title state, 3.
        assertEquals(27, GameScreen.loadStepCount);
        Phone.waitForState(3);
        // The sound question is dialog text 24; down then fire choose yes.
        Phone.waitFor("the sound question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 24, 5000);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> !GameScreen.dialogOpen, 3000);
        assertEquals("yes turns the sound on", 1, GameScreen.saveData[1]);
        assertTrue(GameScreen.soundEnabled);
        assertEquals("and asks for the menu music", 0, GameScreen.currentTrack);
        // One more fire leaves the title for the main menu, state 6.
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void b_digitAndSoftKeysMapToTheirActions() {
        assertEquals(0, GameScreen.selectedIndex);
        // Entry 1 is hidden, so 8 moves from 0 straight to 2; 2 moves back up to 0.
        Phone.press('8');
        assertEquals("8 moves down, over the hidden entry", 2, GameScreen.selectedIndex);
        Phone.press('2');
        assertEquals(0, GameScreen.selectedIndex);
        // 5 selects entry 0, which opens state 14; the right soft key goes back to the menu and
        // the left one selects again.
        Phone.press('5');
        Phone.waitForState(14);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitForState(14);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
    }

    @Test
    public void c_theSaveRecordIsWrittenReadBackAndRebuiltWhenItsLengthIsWrong() throws Exception {
        // The start created exactly one record store; its record is 69 bytes long.
        String name = RecordStore.listRecordStores()[0];
        assertEquals(69, MathUtil.loadRecord(name).length);
        Level.call("writeSaveByte", 3, 0);
        assertEquals(0, MathUtil.loadRecord(name)[3]);
        // A 10-byte record has the wrong length, so the next save byte write rebuilds a full
        // 69-byte record.
        MathUtil.saveRecord(name, new byte[10]);
        Level.call("writeSaveByte", 3, 0);
        assertEquals(69, MathUtil.loadRecord(name).length);
        // With no data in memory, loadSaveData reads the record back into a 69-byte array.
        GameScreen.saveData = null;
        Level.call("loadSaveData");
        assertEquals(69, GameScreen.saveData.length);
    }
}
