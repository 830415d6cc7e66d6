/*
 * Plays a new game in the running MIDlet: starting it, walking the player with arrow keys,
 * answering a dialog, spending ammo, dying before and after checkpoints, using the pause menu,
 * finishing the first level, and continuing or restarting from the save. The tests share one game
 * in one JVM and run in name order, so each begins where the last left the player. The pixel
 * points given to walkTo and walkPath are places on these levels' maps. weapon[1] drops with each
 * shot, weapon[2] is the round count that the save and checkpoints give back, and grenades[1]
 * counts grenades.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game played through the training camp into the next chapter. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    private static void waitForPlay() {
        // A level load ends on the loading screen, state 4, waiting for a key. FIRE then enters
        // play, state 17.
        Phone.waitFor("the level to load", () -> GameScreen.screenState == 4 && GameScreen.awaitingInput, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(17);
    }

    /** Pause menu, restart from the save, yes: the level unloads and the main menu opens. */
    private static void restartToMainMenu() {
        // Entry 40 of the pause menu, state 10, asks before restarting, and UP moves to yes. The
        // unload shows the loading screen again and needs a key before the main menu, state 6,
        // opens.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(10);
        Phone.select(40);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the unload", () -> GameScreen.screenState == 4 && GameScreen.awaitingInput, 20000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void a_newGameLoadsTheFirstLevelAfterItsLoadingScreen() {
        Phone.toMainMenu();
        // With no game saved, the first entry is 42, a new game, which opens the difficulty list,
        // state 14. FIRE keeps the preselected difficulty, 2.
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        Phone.press(Phone.FIRE);
        Phone.waitForState(4);
        assertEquals("the level loading screen shows the level's hint", 1, GameScreen.loadingScreenType);
        // The load runs in 41 steps on a loading screen of type 1.
        assertEquals(41, GameScreen.loadStepCount);
        assertEquals(2, GameScreen.difficulty);
        waitForPlay();
        assertEquals(0, GameScreen.levelIndex);
        assertEquals("the intro message", 1, GameScreen.gameState);
        // Two FIREs page the intro message away before play starts, game state 0.
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameScreen.gameState == 0, 3000);
        assertEquals("the level's music is asked for", 1, GameScreen.currentTrack);
        // One shot and one grenade spend ammo, so the second new game can show that it starts full
        // again.
        Phone.press(Phone.FIRE);
        Phone.press('0');
        Phone.frames(2);
        restartToMainMenu();
        Phone.select(42);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the new-game question", () -> GameScreen.dialogOpen && GameScreen.dialogTextId == 38, 3000);
        // A game exists now, so a new game asks question 38 first. UP and then FIRE answers yes.
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertEquals("a second new game starts with a new game's rounds", 90, GameScreen.player.weapon[2]);
        assertEquals(3, GameScreen.player.grenades[1]);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        Phone.waitFor("play", () -> GameScreen.gameState == 0, 3000);
    }

    @Test
    public void b_thePlayerWalksAndWallsStopIt() {
        int x = GameScreen.player.posX;
        // Holding DOWN for 50 frames moves the player straight down until the crates stop it at y
        // 110, with x unchanged.
        Phone.hold(Phone.DOWN, 50);
        assertEquals("the crates below stop the feet", 110, GameScreen.player.posY >> 8);
        assertEquals(x, GameScreen.player.posX);
        // Near the player's start the camera stays at x 0 and does not move past the map's left
        // edge.
        assertEquals("the camera stays on the map", 0, GameScreen.camera.posX);
        // Walking back up puts the player where the next test's walk begins.
        Phone.walkTo(24, 60);
    }

    @Test
    public void c_aDialogChoiceRunsItsScript() {
        // Reaching 46,40 starts the sergeant's dialog, game state 5, with two options.
        Phone.walkTo(46, 40);
        Phone.waitFor("the sergeant's question", () -> GameScreen.gameState == 5, 5000);
        assertEquals(2, GameScreen.optionCount);
        // The second option answers with a message, game state 1, and then asks again. The first
        // option gives the closing answer, so the dialog repeats until the first option is chosen.
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> GameScreen.gameState == 1, 3000);
        assertTrue(GameScreen.currentMessage.startsWith("Targets fight back"));
        Phone.press(Phone.FIRE);
        Phone.waitFor("the question again", () -> GameScreen.gameState == 5, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the answer", () -> GameScreen.gameState == 1, 3000);
        assertTrue(GameScreen.currentMessage.startsWith("Good."));
        Phone.skipScripts();
    }

    @Test
    public void d_a_firingAndGrenadesUseAmmoShownOnTheHud() {
        // One shot takes one from weapon[1], and the '0' key throws a grenade, taking grenades[1]
        // from 3 to 2.
        short loaded = GameScreen.player.weapon[1];
        Phone.press(Phone.FIRE);
        Phone.frames(2);
        assertEquals(loaded - 1, GameScreen.player.weapon[1]);
        Phone.press('0');
        Phone.frames(2);
        assertEquals(2, GameScreen.player.grenades[1]);
    }

    @Test
    public void d_b_thenADeathBeforeAnyCheckpointRestartsTheLevelWithItsStartingAmmo() {
        // A nonzero score shows that a death before any checkpoint resets it to 0, along with
        // position and ammo.
        GameScreen.currentScore = 30;
        Phone.dieAndRestart();
        // The level start is x 24 pixels, stored as 24 << 8 because posX has eight fractional
        // bits.
        assertEquals(24 << 8, GameScreen.player.posX);
        assertEquals(90, GameScreen.player.weapon[2]);
        assertEquals(3, GameScreen.player.grenades[1]);
        assertEquals(0, GameScreen.currentScore);
        Phone.skipScripts();
    }

    @Test
    public void e_afterADeathPlayRestartsAtTheCheckpoint() {
        // The checkpoint lies on the way from 48,110 to 100,110. Its rounds and score are read
        // once its scripts are done.
        Phone.walkPath(new int[][]{{48, 110}, {100, 110}});
        Phone.waitFor("the checkpoint", () -> GameScreen.checkpointReached, 5000);
        Phone.skipScripts();
        short reserve = GameScreen.player.weapon[2];
        int score = GameScreen.currentScore;
        Phone.walkPath(new int[][]{{100, 60}});
        // The walk and shot come after the checkpoint, so values that match below must come from
        // what the checkpoint kept.
        Phone.press(Phone.FIRE);
        Phone.dieAndRestart();
        Phone.frames(2);
        assertEquals(GameScreen.checkpointPosition[0], GameScreen.player.posX);
        assertEquals(GameScreen.checkpointPosition[1], GameScreen.player.posY);
        assertEquals("the ammo of the checkpoint", reserve, GameScreen.player.weapon[2]);
        assertEquals(score, GameScreen.currentScore);
        // Health comes back full, at maxHp.
        assertEquals(GameScreen.player.maxHp, GameScreen.player.health);
        Phone.skipScripts();
    }

    @Test
    public void f_thePauseMenuResumesAndOpensOptionsAndHelp() {
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(10);
        // FIRE on the first pause entry resumes play, and the second entry opens state 11. The
        // right soft key returns from each sub-screen to the pause menu.
        Phone.press(Phone.FIRE);
        Phone.waitForState(17);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(10);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitForState(11);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(10);
        Phone.select(49);
        Phone.press(Phone.FIRE);
        Phone.waitForState(13);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(10);
        // The right soft key in the pause menu itself returns to play.
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(17);
    }

    @Test
    public void g_theLevelsScriptEndsItAndTheNextOneLoads() throws Exception {
        // Setting every soldier's health to 0 keeps fights from stopping the walk to the exit.
        for (Unit u = Unit.head; u != null; u = u.next) {
            if (u.kind == Unit.SOLDIER) {
                u.health = 0;
            }
        }
        Phone.walkPath(new int[][]{{100, 48}, {150, 48}, {150, 100}, {160, 110}, {230, 110}, {240, 124}});
        Phone.skipScripts();
        // Reaching the exit runs the level's script, which sets save byte 56, the byte the unlock
        // cheat sets, and writes the record before state 23.
        Phone.waitForState(23);
        assertEquals(1, GameScreen.saveData[56]);
        assertEquals("the record keeps the unlocked chapter", 1, MathUtil.loadRecord(RecordStore.listRecordStores()[0])[56]);
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertEquals(1, GameScreen.levelIndex);
        // The level text bank now comes from pack entry 3, so id 253 reads TRADER.
        assertEquals("TRADER", GameScreen.getText(253));
    }

    @Test
    public void h_continueLoadsTheLevelTheSaveSaysComesNext() {
        // Name order runs this test before h_then, so the continue happens before the rounds
        // check.
        Unit before = GameScreen.player;
        Phone.skipScripts();
        Phone.frames(12);
        restartToMainMenu();
        // With a save present, the menu opens with continue, 70, selected.
        assertEquals(70, GameScreen.entryList[GameScreen.selectedIndex] & 0xFFFFFFF);
        Phone.press(Phone.FIRE);
        waitForPlay();
        assertEquals(1, GameScreen.levelIndex);
        // Loading makes a new player unit instead of keeping the old one.
        assertNotSame(before, GameScreen.player);
    }

    @Test
    public void h_thenARestartFromTheSaveGivesBackTheRoundsTheLevelStartedWith() {
        Phone.skipScripts();
        // These are the rounds at the level's start. Three shots, eight frames apart, change the
        // ammo before the restart.
        short start = GameScreen.player.weapon[2];
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.FIRE);
            Phone.frames(8);
        }
        restartToMainMenu();
        // a difficulty saved from the menu leaves no rounds in the save
        Phone.select(48);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        Phone.select(56);
        Phone.press(Phone.FIRE);
        Phone.waitForState(14);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the confirmation", () -> GameScreen.dialogOpen, 3000);
        Phone.press(Phone.FIRE);
        Phone.waitForState(8);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitForState(6);
        Phone.select(70);
        Phone.press(Phone.FIRE);
        waitForPlay();
        // Continuing gives back the rounds the level started with, even though the difficulty was
        // saved after them.
        assertEquals(start, GameScreen.player.weapon[2]);
    }

    @Test
    public void i_aCheckpointsOwnScriptRunsAgainAfterARestart() {
        Phone.skipScripts();
        for (Unit u = Unit.head; u != null; u = u.next) {
            // Soldiers and attackers are cleared so nothing stops the walk to the radio mast.
            if (u.kind == Unit.SOLDIER || u.kind == Unit.ATTACKER) {
                u.health = 0;
            }
        }
        Phone.walkPath(new int[][]{{100, 88}, {248, 88}, {248, 60}});
        Phone.waitFor("the radio mast's checkpoint", () -> GameScreen.checkpointReached, 5000);
        Phone.skipScripts();
        // Dying after the checkpoint restarts play there and runs the checkpoint's script again.
        Phone.dieAndRestart();
        Phone.skipScripts();
        boolean exitOpen = false;
        for (Unit u = Unit.head; u != null; u = u.next) {
            // An active DORMANT unit is what the check takes as the open exit.
            exitOpen |= u.kind == Unit.DORMANT && u.active;
        }
        assertTrue("the checkpoint's script opened the exit again", exitOpen);
    }
}
