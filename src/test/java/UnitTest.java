/*
 * Checks the units that Level.load(0) builds from the training camp records: the camera, the
 * player, zones, enemies and pickups, then their moves, fights, damage, pickups and the ammo kept
 * in the save. play advances the unit logic frame by frame in the game's own order, with a fixed
 * 100 ms per frame. Unit positions and bounds are fixed point with 8 fraction bits, so a pixel
 * value is shifted left by 8. Several tests read or set static fields shared by all units, such as
 * the ammo bank and the score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** Units built from the level records, their moves, fights and the ammo the save keeps. */
public class UnitTest {
    private Unit player;

    @Before
    public void trainingCamp() {
        Level.load(0);
        player = GameScreen.player;
        // A fixed 100 ms per frame makes frame counts in timed tests, such as the reload,
        // repeatable.
        MathUtil.frameDelta = 100;
    }

    /**
     * Walks the unit list from Unit.head through next and returns the first unit of that kind, or
     * null when there is none.
     */
    private static Unit first(int kind) {
        for (Unit u = Unit.head; u != null; u = u.next) {
            if (u.kind == kind) {
                return u;
            }
        }
        return null;
    }

    /** Runs the units' play logic for some frames. */
    private static void play(int frames) {
        for (int i = 0; i < frames; i++) {
            // The frame counter goes up first, then the active and all units update, and dead
            // units are unlinked last, so a unit killed this frame is removed only after every
            // update has run.
            GameScreen.frameCount++;
            Unit.updateActive();
            Unit.updateAll();
            Unit.removeDead();
        }
    }

    @Test
    public void recordsBuildTheCameraThePlayerAndZones() {
        assertEquals(3, GameScreen.camera.kind);
        // The camera answers to id -1; an id no unit has gives null.
        assertSame(GameScreen.camera, Unit.findById(-1));
        assertEquals(0, player.kind);
        // x 24 in fixed point; the player starts with weapon 5 and 30 rounds in the magazine.
        assertEquals(24 << 8, player.posX);
        assertEquals(5, player.weapon[0]);
        assertEquals(30, player.weapon[1]);
        Unit zone = first(Unit.TRIGGER);
        // The zone's right edge, x 8 + 32 = 40.
        assertEquals((8 + 32) << 8, zone.bounds[2]);
        assertNull(Unit.findById(999));
        // a cinematic prop takes the track's unit id and registers itself for the track
        GameScreen.trackProps = new Unit[3];
        // Here slot 1 in trackProps and id 77 both come from the record.
        Unit prop = Unit.create(new int[]{2, 1, 0, 0, 0, 77});
        assertSame(prop, GameScreen.trackProps[1]);
        assertEquals(77, prop.id);
        // A record with a negative kind still makes a unit of that kind.
        assertEquals(-8, Unit.create(new int[]{-8, 0, 0, 0}).kind);
    }

    @Test
    public void moveTowardsLandsExactlyOnTheTarget() {
        Unit camera = GameScreen.camera;
        for (int i = 0; i < 40; i++) {
            // Forty steps bring the smoothed move onto the exact target, with no leftover from
            // rounding.
            camera.moveTowards(12345, -678, Updatable.CAMERA_SMOOTH);
        }
        assertEquals(12345, camera.posX);
        assertEquals(-678, camera.posY);
        // After event 22 the camera no longer follows moveTowards until a script releases it.
        camera.handleEvent(22, -1);
        camera.moveTowards(0, 0, Updatable.CAMERA_FAST);
        assertEquals("a script owns the camera", 12345, camera.posX);
    }

    @Test
    public void wallsOfTheCollisionMapStopTheFeet() {
        // the fence runs down column 8 (x 64..71) from row 4 to row 12
        player.setPosition(60 << 8, 60 << 8);
        assertFalse(player.tryMove(2 << 8, 0));
        assertTrue(player.tryMove(-(2 << 8), 0));
        assertTrue(GameScreen.isFreeTile(7, 7));
        assertFalse(GameScreen.isFreeTile(8, 7));
        assertFalse("off the map is solid", GameScreen.isFreeTile(-1, 3));
    }

    @Test
    public void firingUsesRoundsAndAnEmptyMagazineReloads() {
        player.setPosition(120 << 8, 60 << 8);
        // One round in the magazine: one shot empties it, and the player's total drops from 90 to
        // 89 while the bank keeps 90.
        player.weapon[1] = 1;
        player.action = Unit.FIRE;
        play(1);
        assertEquals(0, player.weapon[1]);
        assertEquals(89, player.weapon[2]);
        assertEquals("the bank keeps the level's start", 90, Unit.ammoLeft[5]);
        play(3);
        // Firing with an empty magazine starts a reload instead; 11 frames of 100 ms complete it
        // and refill the magazine to 30.
        player.action = Unit.FIRE;
        play(1);
        assertTrue(Unit.isReloading(player.weapon));
        assertEquals(Unit.RELOAD, player.action);
        play(11);
        assertFalse(Unit.isReloading(player.weapon));
        assertEquals(30, player.weapon[1]);
        // With the magazine and the reserve both at 0, firing switches to weapon 1.
        player.weapon[1] = 0;
        player.weapon[2] = 0;
        player.action = Unit.FIRE;
        play(1);
        assertEquals("with nothing left the pistol is drawn", 1, player.weapon[0]);
    }

    @Test
    public void shotsAndGrenadesBeatEnemiesForPoints() {
        Unit soldier = first(Unit.SOLDIER);
        // The player stands 30 pixels above the soldier and faces direction 4, which puts the
        // soldier in the line of fire.
        player.setPosition(soldier.posX, soldier.posY - (30 << 8));
        player.direction = 4;
        int hp = soldier.health;
        player.action = Unit.FIRE;
        play(1);
        assertEquals(hp - Unit.statValue(5, 0), soldier.health);
        soldier.health = 1;
        // Five frames pass before the next shot, and at 1 health that shot kills: 10 points and
        // achievement bit 0.
        play(5);
        player.action = Unit.FIRE;
        play(1);
        assertEquals(Unit.DEAD, soldier.action);
        assertEquals(10, GameScreen.currentScore);
        assertEquals(1, GameScreen.achievementFlags & 1);
        // After 20 frames the dead soldier is no longer in the list.
        play(20);
        assertFalse(Unit.head == soldier || first(Unit.SOLDIER) == soldier);
        Unit other = first(Unit.SOLDIER);
        player.setPosition(other.posX, other.posY - (40 << 8));
        player.direction = 4;
        player.action = Unit.THROW;
        play(1);
        // The throw takes one grenade of three; ten frames later the blast has hurt the second
        // soldier.
        assertEquals(2, player.grenades[1]);
        play(10);
        assertTrue("the blast hurts units around it", other.health < other.maxHp);
    }

    @Test
    public void thePlayerIsHurtHealsAndDies() {
        // 1000 minus 300 leaves 700, and the wound sets a regeneration delay of 40.
        player.hurt(300, false);
        assertEquals(700, player.health);
        assertEquals(40, GameScreen.regenDelay);
        // Healing stops at maxHp.
        player.heal(1000);
        assertEquals(player.maxHp, player.health);
        // Damage beyond the remaining health kills: the unit is dead, the static dead flag is set,
        // and the restart sequence is queued.
        player.hurt(5000, false);
        assertEquals(Unit.DEAD, player.action);
        assertTrue(Unit.dead);
        assertTrue("the death sequence starts", GameScreen.deathRestartPending);
        assertFalse(GameScreen.playerAlive);
    }

    @Test
    public void pickupsAndTriggersFireWhenThePlayerReachesThem() {
        Unit ammo = first(Unit.PICKUP);
        // Standing on the ammo pickup adds 30 to the bank (90 to 120) and removes the pickup.
        player.setPosition(ammo.posX, ammo.posY);
        play(1);
        assertEquals(120, Unit.ammoLeft[5]);
        assertTrue(ammo != first(Unit.PICKUP));
        Unit zone = first(Unit.TRIGGER);
        // 256 is one pixel in fixed point, so the player stands just inside the zone's top-left
        // corner.
        player.setPosition(zone.bounds[0] + 256, zone.bounds[1] + 256);
        play(1);
        assertEquals("the zone started its cinematic", 2, GameScreen.gameState);
    }

    @Test
    public void ammoIsPackedIntoTheSaveAndReadBack() {
        Unit.ammoLeft[5] = 30;
        Unit.ammoLeft[2] = 3;
        Unit.ammoLeft[8] = 5;
        player.weapon[0] = 5;
        player.weapon[2] = 30;
        // The bank counts and the held weapon fit in one int; unpacking writes the three counts
        // back into the zeroed bank.
        int packed = (Integer) Level.call("packWeaponState");
        assertEquals(62915408, packed);
        Unit.ammoLeft[5] = 0;
        Unit.ammoLeft[2] = 0;
        Unit.ammoLeft[8] = 0;
        Level.call("unpackWeaponState", packed);
        assertEquals(30, Unit.ammoLeft[5]);
        assertEquals(3, Unit.ammoLeft[2]);
        assertEquals(5, Unit.ammoLeft[8]);
    }

    @Test
    public void aCheckpointRestoresItsAmmoScoreAndPlace() {
        Unit marker = first(Unit.WALL);
        GameScreen.currentScore = 40;
        // Opcode 136 at the marker records a checkpoint that holds the score of 40, the ammo and
        // the marker's place.
        GameScreen.executeOpcode(136, marker.id, 0, -1, -1);
        player.weapon[1] = 0;
        player.weapon[2] = 0;
        Unit.ammoLeft[5] = 0;
        player.grenades[1] = 0;
        GameScreen.currentScore = 5;
        player.setPosition(0, 0);
        // Restoring brings back the marker position, the 90 rounds, the 3 grenades and the score
        // of 40, even though all of them were changed after the checkpoint.
        Level.call("restoreSavedState");
        assertEquals(marker.posX, player.posX);
        assertEquals(90, player.weapon[2]);
        assertEquals(3, player.grenades[1]);
        assertEquals(40, GameScreen.currentScore);
    }
}
